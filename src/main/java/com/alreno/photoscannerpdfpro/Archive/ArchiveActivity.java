/*
 * Shows the scanned documents of one folder as a list or a two-column grid, and handles what the
 * user does with them: opening, renaming, deleting, sorting, searching, and creating or switching
 * folders. The document list lives in the static DocumentArchive.documents. openFolder fills it
 * and refreshList wraps it in adapters; the sort methods then reorder that same list in place and
 * notify whichever adapter is attached. isGridView, mirrored into SettingsStore, picks both the
 * layout manager and the adapter, so every path that builds adapters reads it. Search attaches an
 * adapter over a filtered copy, and starting the camera or opening a document can hand off to
 * another activity and finish this one.
 */
package com.alreno.photoscannerpdfpro.Archive;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.Archive.interfaces.ArchiveSource;
import com.alreno.photoscannerpdfpro.CustomActivities.ToolbarDrawerActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.ForStartScreen.LaunchActivity3;
import com.alreno.photoscannerpdfpro.ForStartScreen.appStarter;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsActivity;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.AlertDialogHelper;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnViewSelectedListener;
import com.alreno.photoscannerpdfpro.Document;
import com.alreno.photoscannerpdfpro.category.DocumentCatalog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArchiveActivity extends ToolbarDrawerActivity implements ArchiveSource {
    public Toolbar toolbar;
    public RelativeLayout sortLayout;
    public ImageView sortIcon;
    public RelativeLayout folderLayout;
    public TextView folderName;
    public NavigationView navigationView;
    private AppCompatSpinner categorySpinner;
    /**
     * Static. setupSearch assigns it once the opening toolbar animation ends, and the item click
     * handler sets it back to null before leaving for the pager screen.
     */
    public static SearchView searchView;
    /**
     * True selects the two-column GridLayoutManager with listAdapter (a GridAdapter); false
     * selects the LinearLayoutManager with gridAdapter (a LinearAdapter). It is read whenever
     * adapters are built and whenever a sort notifies an adapter.
     */
    private boolean isGridView;
    private RecyclerView recyclerView;
    /**
     * Both are created once in onCreate and reused each time the view mode flips; the grid manager
     * has two columns.
     */
    private RecyclerView.LayoutManager gridLayoutManager, linearLayoutManager;
    private LinearAdapter gridAdapter;
    private GridAdapter listAdapter;
    private String currentFolder;
    /**
     * Used only by openFolder, to load a folder's documents asynchronously when thumbnails are
     * requested.
     */
    private DocumentArchive archiveState = new DocumentArchive();
    private MenuItem searchMenuItem;
    /**
     * Static reference to the live instance. onCreate sets it, and onDestroy clears it only while
     * it still points to the instance being destroyed.
     */
    public static Context appContext;
    public static boolean isSearching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_3);
        setRequestedOrientation(1);
        // Empty documents are pruned before the folder is first listed; onResume repeats this each
        // time the screen comes back.
        DocumentSession.removeEmptyDocuments();
        // The view mode is kept under the key "Gridview" and defaults to list mode. It is copied
        // into the shared SettingsStore flag, which callers of openFolder pass back in.
        isGridView = SettingsStore.getBooleanSetting("Gridview", false);
        SettingsStore.isGridView = isGridView;
        appContext = this;
        // sortIcon, folderName and recyclerView must be looked up before the openFolder call
        // below, because refreshList writes the folder label and applySortMethod changes the sort
        // icon and scrolls the list.
        sortIcon = (ImageView) findViewById(R.id.sort_toolbar_method);
        folderLayout = (RelativeLayout) findViewById(R.id.selectFolderLayout);
        folderName = (TextView) findViewById(R.id.folderToolbarName);
        // Reopens the folder used last, which switchFolder saves under this key; "Recent" is used
        // when nothing has been saved.
        currentFolder = SettingsStore.getStringSetting("RecentFolderValue", "Recent");
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(this, 2);
        linearLayoutManager = new LinearLayoutManager(this);
        // Lists the folder straight from DocumentArchive without loading thumbnails; the
        // asynchronous load only runs when the folder changes.
        openFolder(currentFolder, SettingsStore.isGridView, "New Document", false);
        // Spinner items come from DocumentCatalog.categoryNames, the same array that the spinner
        // listener and showFoldersMenu index into.
        ArrayAdapter<String> categoriesTitlesAdapter = new ArrayAdapter<>(this, R.layout.spinnerarchive, DocumentCatalog.categoryNames);
        categoriesTitlesAdapter.setDropDownViewResource(R.layout.spinnerarchive);
        categorySpinner = (AppCompatSpinner) findViewById(R.id.categories_sp);
        categorySpinner.setAdapter(categoriesTitlesAdapter);
        // Starts on the current folder, so the listener's position check can tell a real choice
        // apart from this initial selection.
        categorySpinner.setSelection(DocumentCatalog.indexOfCategory(currentFolder));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        sortLayout = (RelativeLayout) findViewById(R.id.sortLayout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);//not to leave colorized icons
        AppData.logError("onCreate", "yes");
        updateNavMenu();
        initListeners();
    }

    private void initListeners() {
        // Three separate controls all start a new document through startCamera.
        findViewById(R.id.add_page_from_cam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });
        BcgButtonView addDoc = (BcgButtonView) findViewById(R.id.addDocument);
        addDoc.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                startCamera();
            }
        });
        findViewById(R.id.camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortingMenu(v);
            }
        });
        folderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFoldersMenu(v);
            }
        });
        folderLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns true, so the long press is consumed and the normal click handling
                // does not run.
                confirmDeleteFolder(currentFolder, 0);
                return true;
            }
        });
        // Settings and rate open another screen; the other handled items start nothing. The
        // handler returns true for every item.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.nav_archive_settings:
                        Intent intent = new Intent(ArchiveActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.nav_archive_folders:
                        AppData.logError("string", "folders");
                        break;
                    case R.id.nav_archive_rateus:
                        // The market: scheme asks an installed store app to show this package.
                        // NO_HISTORY keeps that screen out of the back stack, and NEW_DOCUMENT
                        // together with MULTIPLE_TASK open it as its own task.
                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // With no app able to handle the market: scheme, the same page is
                            // opened through the web store address.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                        break;
                    case R.id.nav_archive_removeads:

                        break;
                }

                return true;
            }
        });
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
                // The spinner can report a position equal to the current folder, for example its
                // initial selection, so the confirmation is shown only for a different category.
                if(position!=DocumentCatalog.indexOfCategory(currentFolder)){
                    AlertDialogHelper.showTextChoiceDialog(ArchiveActivity.this, "Change category", "Do you want to change categories folder?", R.string.Yes, R.string.No,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Unlike switchFolder, this path does not clear
                                    // DocumentArchive, reset the session or save the folder as
                                    // recent. It only reopens the folder with thumbnail loading.
                                    currentFolder = DocumentCatalog.categoryNames[position];
                                    openFolder(currentFolder, SettingsStore.isGridView, "New Document", true);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // When the grid is shown the list menu resource is inflated, and the other way round.
        // refreshActionBar after a toggle makes this method run again.
        if (isGridView) {
            inflater.inflate(R.menu.action_bar_archive_list_3, menu);
        } else {
            inflater.inflate(R.menu.action_bar_archive_grid_3, menu);
        }
        searchMenuItem = menu.findItem(R.id.search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Expanding search hides sort and add, then plays the opening animation.
                // setupSearch is wired only when that animation ends.
                menu.findItem(R.id.sort).setVisible(false);
                menu.findItem(R.id.add).setVisible(false);
                animateToolbar(1, true, true);
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Acts only while the item still reports itself expanded. Sort comes back, add
                // stays hidden, the toolbar plays its closing animation, and the menu is rebuilt.
                if(searchMenuItem.isActionViewExpanded()){
                    menu.findItem(R.id.sort).setVisible(true);
                    menu.findItem(R.id.add).setVisible(false);
                    animateToolbar(1, false, false);
                    refreshActionBar();
                }
                return true;  // Return true to collapse action view
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the screen directly. confirmExit decides, and returning true stops the
        // default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch (id){
            // This action item switches between grid and list; it does not sort. The flag is
            // flipped, mirrored and stored under "Gridview", a new adapter is built for the new
            // mode, and the menu is rebuilt so its resource is swapped.
            case R.id.sort:
                isGridView = !isGridView;
                SettingsStore.isGridView = isGridView;
                SettingsStore.saveBoolean("Gridview", isGridView);
                rebuildAdapter();
                refreshActionBar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, including right after onCreate, so documents added
        // or removed elsewhere appear. No thumbnail load is requested here.
        DocumentSession.removeEmptyDocuments();
        openFolder(currentFolder, SettingsStore.isGridView, "New Document", false);
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced the static reference, so it is cleared only
        // when it still points to this instance.
        if (appContext == this) {
            appContext = null;
        }
        super.onDestroy();
    }

    /**
     * Sets the shared folder name and new-document name, prepares the folder's directories, then
     * fills the list. With needThumbs the archive loads the folder first and refreshList runs in
     * its callback. Without it, the list is rebuilt at once from whatever
     * DocumentArchive.documents already holds.
     */
    private void openFolder(String name, boolean isGrid, String newDocName, boolean needThumbs) {
        isGridView = isGrid;
        DocumentArchive.folderName = name;
        AppFolders.newDocumentName = newDocName;
        // DocumentArchive.folderName, set above, is what renameDocument and deleteDocumentFiles
        // later build their paths from.
        AppFolders.setupDocumentDirs(this, name);
        if (!needThumbs) {
            refreshList();
        } else {
            archiveState.openDocument(this, name, new OnFinishBoolListener() {
                @Override
                public void onFinish(boolean res) {
                    refreshList();
                }
            });
        }
    }

    /**
     * Used by animateToolbar to mirror the reveal centre in right-to-left layouts.
     */
    private boolean isRtl(Resources res) {
        return (res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Both adapters are rebuilt over the same shared list, so a later toggle or removal sees the
     * same data; only the one matching isGridView is attached. The list is then sorted in place by
     * the stored method, which notifies the attached adapter again, and the menu is rebuilt.
     */
    private void refreshList() {
        listAdapter = new GridAdapter(recyclerView, DocumentArchive.documents);
        listAdapter.setListeners(itemClickListener, itemLongClickListener);
        gridAdapter = new LinearAdapter(recyclerView, DocumentArchive.documents, null);
        gridAdapter.setListeners(itemClickListener, itemLongClickListener);
        recyclerView.setLayoutManager(isGridView ? gridLayoutManager : linearLayoutManager);
        recyclerView.setAdapter(isGridView ? listAdapter : gridAdapter);
        if (isGridView) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.notifyDataSetChanged();
        }
        folderName.setText(currentFolder);
        applySortMethod();
        refreshActionBar();
    }

    private OnViewSelectedListener itemClickListener = new OnViewSelectedListener() {

        @Override
        public void onViewSelected(int position, View view) {
            // position indexes the attached adapter's list, which during a search is a filtered
            // copy. It is therefore mapped back to the shared list with indexOf, which yields -1
            // for a document that is not in that list.
            Document currentDocument = (isGridView ? listAdapter.documents : gridAdapter.documents).get(position);
            DocumentSession.selectedDocumentIndex = DocumentArchive.documents.indexOf(currentDocument);
            AppFolders.updateDocumentPaths(DocumentArchive.folderName, currentDocument);
            // The pager opens only when the load callback reports false; on true this screen stays
            // as it is.
            DocumentSession.loadDocument(ArchiveActivity.this, currentDocument.getPath(), new OnFinishBoolListener() {
                @Override
                public void onFinish(boolean isChanged) {
                    if (isChanged == false) {
                        if(ArchiveActivity.searchView!=null){
                            ArchiveActivity.searchView = null;
                        }
                        Intent intent = new Intent(ArchiveActivity.this, PagerActivity.class);
                        // SELECTED_ID points at the last loaded page: with 4 pages it is 3.
                        intent.putExtra("SELECTED_ID", DocumentSession.pages.size() - 1);
                        intent.putExtra("doc id", DocumentSession.selectedDocumentIndex);
                        startActivity(intent);
                        // finish() removes this screen from the back stack once the pager has been
                        // started.
                        finish();
                    }
                }
            });
        }
    };

    private OnViewSelectedListener itemLongClickListener = new OnViewSelectedListener() {

        @Override
        public void onViewSelected(int position, View view) {
        }
    };

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, which is how the list or grid
     * menu resource gets swapped.
     */
    private void refreshActionBar() {
        getSupportActionBar().invalidateOptionsMenu();
    }

    /**
     * Sorts the shared list in place with DateComparator and then reverses it, giving the reverse
     * of that comparator's order. Only the attached adapter is notified; rebuildAdapter builds a
     * new detached adapter before it is attached again.
     */
    public void sortByTimeNewest() {
        sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_time_waning_96));
        Collections.sort(DocumentArchive.documents, new DateComparator());
        Collections.reverse(DocumentArchive.documents);
        if (isGridView) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Colors the toolbar and status bar, then animates the toolbar in or out. With inAnimation
     * true it plays an opening reveal, or a slide down before Lollipop, and calls setupSearch when
     * that ends. With false it plays a closing reveal, or a fade and slide up, and recolors
     * afterwards. actionButtonCount and showSearch only move the reveal's centre.
     */
    public void animateToolbar(int actionButtonCount, boolean showSearch, boolean inAnimation) {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.new_bcg));
        drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.new_bcg));
        if (inAnimation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The centre x sits to the left of the right edge by the overflow button width
                // when showSearch is set, plus half the action buttons' total width. Example with
                // width 1080, overflow 144 px, button 144 px and count 1: 1080 - 144 - 144*1/2 =
                // 864, and the radius is also 864. Multiplication happens before the integer
                // division.
                int revealStartX = toolbar.getWidth() - (showSearch ?
                        getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material) : 0) -
                        getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) * actionButtonCount / 2;
                int radius = revealStartX;
                // In right-to-left layouts the centre is mirrored, so with the numbers above it
                // becomes 1080 - 864 = 216. The vertical centre is half the toolbar height.
                Animator animator = ViewAnimationUtils.createCircularReveal(toolbar, isRtl(getResources()) ? toolbar.getWidth() - revealStartX : revealStartX, toolbar.getHeight() / 2, 0, radius);
                animator.setDuration(250);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        setupSearch();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animator.start();
            } else {
                // Before Lollipop the toolbar slides down over 220 ms, starting one toolbar height
                // above its place.
                TranslateAnimation animation = new TranslateAnimation(0, 0, -toolbar.getHeight(), 0);
                animation.setDuration(220);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setupSearch();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // clearAnimation drops any animation still running on the toolbar, so the new one
                // starts from its beginning.
                toolbar.clearAnimation();
                toolbar.startAnimation(animation);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int revealStartX = toolbar.getWidth() - (showSearch ?
                        getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material) : 0) -
                        getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) * actionButtonCount / 2;
                int endRadius = revealStartX;
                // The closing reveal shrinks from the same radius to zero around the same centre
                // the opening reveal uses.
                Animator animator = ViewAnimationUtils.createCircularReveal(toolbar, isRtl(getResources()) ? toolbar.getWidth() - revealStartX : revealStartX, toolbar.getHeight() / 2, endRadius, 0);
                animator.setDuration(250);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        toolbar.setBackgroundColor(ContextCompat.getColor(ArchiveActivity.this, R.color.new_bcg));
                        drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(ArchiveActivity.this, R.color.new_bcg));
                    }
                });
                animator.start();
            } else {
                // Closing before Lollipop: the toolbar fades out while sliding up by one toolbar
                // height. The set shares one interpolator, and its 220 ms duration applies to both
                // animations.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                TranslateAnimation translateAnimation = new TranslateAnimation(0,0,0, -toolbar.getHeight());
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(translateAnimation);
                animationSet.setDuration(220);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolbar.setBackgroundColor(ContextCompat.getColor(ArchiveActivity.this, R.color.new_bcg));
                        ;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                toolbar.startAnimation(animationSet);
            }
            // Runs for both closing branches. On Lollipop the reveal listener sets the same color
            // again when the reveal ends.
            drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.new_bcg));
        }
    }

    /**
     * name is used as the document's directory name and viewPosition as its index in the attached
     * adapter's list. Both are passed on to delete or rename.
     */
    public void showItemMenu(View anchorView, final String name, final int viewPosition) {
        Context wrapper = new ContextThemeWrapper(this, R.style.CustomPopupTheme);
        PopupMenu popup = new PopupMenu(wrapper, anchorView);
        popup.getMenuInflater().inflate(R.menu.popupforarchiveitem, popup.getMenu());
        forceMenuIcons(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                switch (i) {
                    case R.id.deleteDoc:
                        confirmDeleteDocument(name, viewPosition);
                        break;
                    case R.id.renameDoc:
                        showRenameDialog(name);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Works depth-first: children are deleted before their directory, because File.delete cannot
     * remove a directory that still has entries. Plain files skip the loop.
     */
    void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Order matters. The old list is emptied and currentFolder set before openFolder starts its
     * asynchronous load. Categories are reloaded after any create or delete the caller has done,
     * the open document session is reset, and the folder is saved as the one to reopen.
     */
    public void switchFolder(String newFolder) {
        DocumentArchive.clearDocuments();
        currentFolder = newFolder;
        openFolder(currentFolder, SettingsStore.isGridView, "New Document", true);
        DocumentCatalog.loadCategories();
        DocumentSession.reset();
        SettingsStore.saveString("RecentFolderValue", currentFolder);
    }

    /**
     * Asks before deleting. On confirm, the row is removed from the list 100 ms later, while the
     * document's three directory trees (Documents, original and OCR) are deleted right away.
     */
    public void confirmDeleteDocument(final String name, final int position) {
        AlertDialog dialog = new AlertDialog.Builder(new
                ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setMessage(getString(R.string.action_delete) + " " + name + "?")
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        removeItemDelayed(gridAdapter.recyclerView, position);
                        deleteDocumentFiles(name);
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.setCancelable(true);
        // Color value 0 makes the dialog window's background fully transparent.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    /**
     * Reached from a long press on the folder label, with the current folder. Confirming deletes
     * the whole Documents/<folder> tree and then switches to "Recent"; only the tree under
     * Documents is deleted here.
     */
    public void confirmDeleteFolder(final String folder, int position) {
        AlertDialog dialog = new AlertDialog.Builder(new
                ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setMessage(getString(R.string.action_delete) + " " + folder + "?")
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File folderFile = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/" + folder);
                        AppData.logError("DIR", folderFile.getAbsolutePath());
                        deleteRecursively(folderFile);
                        switchFolder("Recent");
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    /**
     * It is called from a dialog click, so the Handler posts to the main thread's looper and the
     * removal runs 100 ms later. isGridView is read when the removal runs, which picks the adapter
     * attached at that moment.
     */
    private void removeItemDelayed(final RecyclerView recycler, final int position) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isGridView) {
                    if (gridAdapter != null) {
                        // Both adapters were built over DocumentArchive.documents in refreshList,
                        // so removing here also removes the entry from the shared list. After
                        // showDocuments, the entry is also removed from the shared list explicitly.
                        Document removed = gridAdapter.documents.remove(position);
                        if (gridAdapter.documents != DocumentArchive.documents) {
                            DocumentArchive.documents.remove(removed);
                        }
                        gridAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (listAdapter != null) {
                        Document removed = listAdapter.documents.remove(position);
                        if (listAdapter.documents != DocumentArchive.documents) {
                            DocumentArchive.documents.remove(removed);
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }, 100);
    }

    /**
     * Renames the document's directory under Documents and, with the same old and new names, its
     * OCR and original directories in the current folder. If the target under Documents already
     * exists, nothing is renamed and a message is shown instead. Example in folder Recent:
     * Documents/Recent/Scan 1 becomes Documents/Recent/Invoice, and the OCR and original copies
     * follow.
     */
    public void renameDocument(String oldName, String newName) {
        String oldPathDocument = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/"
                + DocumentArchive.folderName + "/" + oldName;
        String newPathDocument = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/"
                + DocumentArchive.folderName + "/" + newName;
        File oldDocument = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/"
                + DocumentArchive.folderName + "/" + oldName);
        File newDocument = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/"
                + DocumentArchive.folderName + "/" + newName);
        if (!newDocument.exists()) {
            String oldPathOCR = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.ocrFolderName
                    + "/" + DocumentArchive.folderName + "/" + oldName;
            String oldPathOriginal = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.originalFolderName
                    + "/" + DocumentArchive.folderName + "/" + oldName;
            File oldDocumentOCR = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.ocrFolderName
                    + "/" + DocumentArchive.folderName + "/" + oldName);
            File oldDocumentOriginal = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.originalFolderName
                    + "/" + DocumentArchive.folderName + "/" + oldName);
            String newPathOCR = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.ocrFolderName
                    + "/" + DocumentArchive.folderName + "/" + newName;
            String newPathOriginal = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.originalFolderName
                    + "/" + DocumentArchive.folderName + "/" + newName;
            oldDocument.renameTo(newDocument);
            oldDocumentOCR.renameTo(new File(newPathOCR));
            oldDocumentOriginal.renameTo(new File(newPathOriginal));
            // Reopens the current folder through switchFolder, so the list is cleared and loaded
            // again with thumbnails under the new name.
            switchFolder(currentFolder);
        } else {
            showMessage(getString(R.string.folderAlreadyExists));
        }
    }

    /**
     * Before showing, the item for the stored method gets its active icon: method 1 marks item 0,
     * 2 marks item 1, 5 marks item 2 and 6 marks item 3. These indexes must therefore follow the
     * item order of archive_sort_methods. The toolbar sort icon is set to match.
     */
    public void showSortingMenu(View anchorView) {
        Context wrapper = new ContextThemeWrapper(this, R.style.CustomPopupTheme);
        PopupMenu popup = new PopupMenu(wrapper, anchorView);
        popup.getMenuInflater().inflate(R.menu.archive_sort_methods, popup.getMenu());
        int sortMethod = SettingsStore.sortingMethod;
        if (sortMethod == 6) {
            popup.getMenu().getItem(3).setIcon(ContextCompat.getDrawable(this, R.drawable.sort_a_z_ascending_active_96));
            sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_a_z_ascending_96));
        }
        if (sortMethod == 1) {
            popup.getMenu().getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.sort_time_waning_active_96));
            sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_time_waning_96));
        }
        if (sortMethod == 5) {
            popup.getMenu().getItem(2).setIcon(ContextCompat.getDrawable(this, R.drawable.sort_a_z_waning_active_96));
            sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_a_z_waning_96));
        }
        if (sortMethod == 2) {
            sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_time_ascending_96));
            popup.getMenu().getItem(1).setIcon(ContextCompat.getDrawable(this, R.drawable.sort_time_ascending_active_96));
        }
        forceMenuIcons(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Codes 1, 2, 5 and 6 are the ones applySortMethod acts on; any other item
                    // returns without storing or sorting.
                    case R.id.sortByTimeDescending:
                        SettingsStore.sortingMethod = 1;
                        break;
                    case R.id.sortByTimeAscending:
                        SettingsStore.sortingMethod = 2;
                        break;
                    case R.id.sortByNameDescending:
                        SettingsStore.sortingMethod = 5;
                        break;
                    case R.id.sortByNameAscending:
                        SettingsStore.sortingMethod = 6;
                        break;
                    default:
                        return true;
                }
                // Stored under "Sorting Method" before sorting, so the choice is kept in settings.
                // Every later refreshList sorts with the in-memory value.
                SettingsStore.saveInt("Sorting Method", SettingsStore.sortingMethod);
                applySortMethod();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Sorts in DateComparator order without reversing, the counterpart of sortByTimeNewest.
     */
    public void sortByTimeOldest() {
        sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_time_ascending_96));
        Collections.sort(DocumentArchive.documents, new DateComparator());
        if (isGridView) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One document name under three roots: the Documents, original and OCR folders beneath the
     * hidden app folder, each inside the current folder. Each tree is removed with
     * deleteRecursively.
     */
    public void deleteDocumentFiles(String documentName) {
        File fileToDeleteDoc = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/"
                + DocumentArchive.folderName + "/" + documentName);
        File fileToDeleteOriginal = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/"
                + AppFolders.originalFolderName + "/" + DocumentArchive.folderName + "/" + documentName);
        File fileToDeleteOCR = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/"
                + AppFolders.ocrFolderName + "/" + DocumentArchive.folderName + "/" + documentName);
        deleteRecursively(fileToDeleteDoc);
        deleteRecursively(fileToDeleteOriginal);
        deleteRecursively(fileToDeleteOCR);
    }

    /**
     * Builds the menu in code: one item per category, then a final "Add" item. The menu starts
     * empty and items are appended in order, so getItem(i) is the item just added. Picking a
     * category switches to it by its title; Add opens the folder dialog prefilled with "New".
     */
    public void showFoldersMenu(View anchorView) {
        Context wrapper = new ContextThemeWrapper(this, R.style.CustomPopupTheme);
        PopupMenu popup = new PopupMenu(wrapper, anchorView);
        if (DocumentCatalog.categoryNames.length > 0) {
            for (int i = 0; i < DocumentCatalog.categoryNames.length; i++) {
                popup.getMenu().add(DocumentCatalog.categoryNames[i]);
                popup.getMenu().getItem(i).setIcon(ContextCompat.getDrawable(this, R.drawable.archive_nav_folders_72));
                popup.getMenu().getItem(i).setTitle(DocumentCatalog.categoryNames[i]);
                popup.getMenu().getItem(i).setActionView(R.layout.archive_linear_item_3);
                popup.getMenu().getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switchFolder(item.getTitle().toString());
                        return false;
                    }
                });
            }
        }
        popup.getMenu().add("Add");
        popup.getMenu().getItem(popup.getMenu().size()-1).setIcon(ContextCompat.getDrawable(this, R.drawable.folders_add_72));
        popup.getMenu().getItem(popup.getMenu().size()-1).setTitle("Add");
        popup.getMenu().getItem(popup.getMenu().size()-1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showAddFolderDialog("New");
                return false;
            }
        });
        forceMenuIcons(popup);
        popup.show();
    }

    /**
     * setOptionalIconsVisible is looked up by reflection on the menu's runtime class, and
     * getDeclaredMethod finds only methods declared on that exact class. If the lookup or invoke
     * fails, the stack trace is printed and the popup opens without icons.
     */
    public static void forceMenuIcons(PopupMenu menuPopup) {
        // Show icons in popup menu
        try {
            Method method = menuPopup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            method.invoke(menuPopup.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field starts with the given name and the cursor after its last character. An empty entry
     * closes the dialog without creating anything; any other text, including spaces only, goes to
     * createFolder.
     */
    public void showAddFolderDialog(String folderName) {
        View v = LayoutInflater.from(this).inflate(R.layout.editvaluemenutext, null);
        View sectionView = ((View) v.findViewById(R.id.colorSection));
        final EditText input = (EditText) sectionView.findViewById(R.id.objectName);
        input.setText(folderName);
        int endLength = input.getText().length();
        input.setSelection(endLength);
        final AlertDialog dialog = new AlertDialog.Builder(new
                ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setView(v)
                .setPositiveButton(R.string.action_add, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folderNameNewValue = input.getText().toString();
                        if (folderNameNewValue.length() == 0) return;
                        createFolder(folderNameNewValue);
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        // These window changes come after show(), once the dialog's window exists. Clearing
        // NOT_FOCUSABLE and ALT_FOCUSABLE_IM lets the text field take input-method focus, and the
        // soft input mode asks for the keyboard to appear at once.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * mkdirs also creates any missing parent directories, so a name containing "/" yields nested
     * folders. An existing folder is simply opened. Exceptions raised here, including from
     * switchFolder, are shown in a message dialog.
     */
    public void createFolder(String folderName) {
        try {
            String folderPath = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/" + folderName + "/";
            File folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            switchFolder(folderName);
        } catch (Exception ex) {
            showMessage(ex.getMessage());
        }
    }

    /**
     * Single-button dialog, used for rename conflicts and folder creation errors.
     */
    public void showMessage(String message) {
        AlertDialog dialog = new AlertDialog.Builder(new
                ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setMessage(message).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create();
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    /**
     * Each branch sorts the shared list in place and notifies the attached adapter. A stored value
     * other than 1, 2, 5 or 6 leaves the list in its loaded order. The list always scrolls back to
     * the top afterwards.
     */
    public void applySortMethod() {
        int sortMethod = SettingsStore.sortingMethod;
        if (sortMethod == 6) {
            sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_a_z_ascending_96));
            sortByNameAsc();
        }
        if (sortMethod == 1) {
            sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_time_waning_96));
            sortByTimeNewest();
        }

        if (sortMethod == 5) {
            sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_a_z_waning_96));
            sortByNameDesc();
        }
        if (sortMethod == 2) {
            sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_time_ascending_96));
            sortByTimeOldest();
        }
        recyclerView.scrollToPosition(0);
    }

    /**
     * Uses NameComparator order, then reverses it, and switches the sort icon to the descending
     * variant.
     */
    public void sortByNameDesc() {
        sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_a_z_waning_96));
        Collections.sort(DocumentArchive.documents, new NameComparator());
        Collections.reverse(DocumentArchive.documents);
        if (isGridView) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses plain NameComparator order with no reversal.
     */
    public void sortByNameAsc() {
        Collections.sort(DocumentArchive.documents, new NameComparator());
        sortIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sort_a_z_ascending_96));
        if (isGridView) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called with search results. Only the adapter for the current mode is replaced, built over
     * the given list, which may be a filtered copy rather than DocumentArchive.documents. The
     * other adapter keeps its previous list. Clicks on the new adapter map their positions back
     * through indexOf.
     */
    public void showDocuments(List<Document> documents) {
        if (isGridView) {
            listAdapter = new GridAdapter(recyclerView, documents);
        } else {
            gridAdapter = new LinearAdapter(recyclerView, documents, null);
        }
        recyclerView.setLayoutManager(isGridView ? gridLayoutManager : linearLayoutManager);
        recyclerView.setAdapter(isGridView ? listAdapter : gridAdapter);
        if (isGridView) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.notifyDataSetChanged();
        }
        if (isGridView) {
            listAdapter.setListeners(itemClickListener, itemLongClickListener);
        } else {
            gridAdapter.setListeners(itemClickListener, itemLongClickListener);
        }
    }

    /**
     * Prefills the current name with the cursor at its end. The entered text goes to
     * renameDocument unchanged, and renameDocument refuses a name already taken under Documents.
     */
    public void showRenameDialog(final String oldName) {
        View v = LayoutInflater.from(this).inflate(R.layout.editvaluemenutext, null);
        View sectionView = ((View) v.findViewById(R.id.colorSection));
        final EditText input = (EditText) sectionView.findViewById(R.id.objectName);
        input.setText(oldName);
        int endLength = input.getText().length();
        input.setSelection(endLength);
        final AlertDialog dialog = new AlertDialog.Builder(new
                ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setView(v)
                .setPositiveButton(R.string.action_rename, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = input.getText().toString();
                        renameDocument(oldName, newName);
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        // Same keyboard setup as in showAddFolderDialog, again applied after show().
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Creates a new document in DocumentArchive before the camera opens and tags the intent with
     * this class's simple name under "came from". It logs how many milliseconds that preparation
     * took, then finishes this screen.
     */
    public void startCamera() {
        long start = System.currentTimeMillis();
        DocumentArchive.createDocument(this);
        Intent intent=new Intent(this, CameraAlrenoActivity.class);
        intent.putExtra("came from", ArchiveActivity.class.getSimpleName());
        AppData.logError(AppData.logTag, "startNewDocumentWithCamera (" + ArchiveActivity.class.getSimpleName() + ") method time : " + (System.currentTimeMillis() - start));
        startActivity(intent);
        finish();
    }

    /**
     * Finds the remove-ads navigation item, then only logs whether the menu and item were found
     * and the current showTips value. No menu item is changed.
     */
    public void updateNavMenu(){
        if (navigationView != null) {

            Menu nav_Menu = navigationView.getMenu();
            MenuItem nav_item = nav_Menu.findItem(R.id.nav_archive_removeads);
            if (nav_Menu == null) {
                AppData.logError("volo", "null");
            }
            if (nav_item == null) {
                AppData.logError("voloitem", "null");
            }
            AppData.logError("volo", Boolean.toString(SettingsStore.showTips));
            if (nav_item != null) {
                AppData.logError("volo2", Boolean.toString(SettingsStore.showTips));
            }
        }
    }

    /**
     * Runs after a view-mode toggle. Only the adapter for the new mode is rebuilt, over the full
     * shared list, so any search filter is dropped. The layout manager is swapped along with it.
     */
    public void rebuildAdapter() {
        if (isGridView) {
            listAdapter = new GridAdapter(recyclerView, DocumentArchive.documents);
        } else {
            gridAdapter = new LinearAdapter(recyclerView, DocumentArchive.documents, null);
        }
        recyclerView.setLayoutManager(isGridView ? gridLayoutManager : linearLayoutManager);
        recyclerView.setAdapter(isGridView ? listAdapter : gridAdapter);
        if (isGridView) {
            listAdapter.notifyDataSetChanged();
            listAdapter.setListeners(itemClickListener, itemLongClickListener);
        } else {
            gridAdapter.notifyDataSetChanged();
            gridAdapter.setListeners(itemClickListener, itemLongClickListener);
        }
    }

    /**
     * Looks up the search field in the activity layout, not the menu's action view, and keeps it
     * in the static field. If the layout has no such view, only a log line is written.
     */
    public void setupSearch() {

        searchView = (SearchView) findViewById(R.id.search_view);
        if(searchView!=null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    List<Document> foundDocuments = new ArrayList<Document>();
                    if(DocumentArchive.documents!=null&&DocumentArchive.documents.size()>0){
                        for (int i = 0; i < DocumentArchive.documents.size(); i++) {
                            Document document = DocumentArchive.documents.get(i);
                            if (document.getName().toLowerCase().contains(newText.toLowerCase())) {
                                foundDocuments.add(document);
                            }
                        }
                    }
                    showDocuments(foundDocuments);
                    return true;
                }

            });
        }else {
            AppData.logError("null se", "null se");
        }
    }

    /**
     * On Yes, a loaded exit ad is shown and this screen stays open. Otherwise isOnceLoaded is
     * reset, the launch screen is finished if its instance is still set, and this activity
     * finishes. No only closes the dialog.
     */
    public void confirmExit() {
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setMessage(getBaseContext().getString(R.string.sureToExit))
                .setPositiveButton(getBaseContext().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (appStarter.exitInterstitialAd != null) {

                                if (appStarter.exitInterstitialAd.isLoaded()) {

                                    appStarter.exitInterstitialAd.show();
                                } else {

                                    appStarter.isOnceLoaded = false;
                                    if (LaunchActivity3.instance != null) {
                                        LaunchActivity3.instance.finish();
                                    }
                                    finish();

                                }

                            } else {

                                appStarter.isOnceLoaded = false;
                                if (LaunchActivity3.instance != null) {
                                    LaunchActivity3.instance.finish();
                                }
                                finish();
                            }

                        } catch (NumberFormatException e) {
                            System.out.println("Could not parse " + e);
                        }
                    }
                }).setNegativeButton(getBaseContext().getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }
}
