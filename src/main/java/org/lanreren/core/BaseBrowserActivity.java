/*
 * Presents a file browser with a Browse tab listing directories and a Recent tab listing
 * previously opened documents, and uses it either to pick PDF or JPG files for import or to choose
 * a folder for saving pages, documents, text or default storage paths. The static stateOfBrowse
 * must be set before launch; it picks the action bar variant, how a row tap behaves and which
 * branch the accept button runs. Subclasses supply the file filter, the two import handlers and
 * how a chosen document is shown. The current directory lives in the BrowserAdapter and changes
 * only through setCurrentDir, which also copies the path into the toolbar title. Many fields are
 * static, so their values are shared with other screens and outlive a single instance.
 */
package org.lanreren.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.CustomActivities.AdBannerAndToolbarActivity;
import com.alreno.photoscannerpdfpro.EditOCRTextActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.export.FileNameGenerator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.lanreren.core.presentation.BrowserAdapter;
import org.lanreren.core.presentation.UriBrowserAdapter;

/**
 * Abstract base for the browser screens; concrete subclasses decide which files are listed, what
 * importing does and how a document opens.
 */
public abstract class BaseBrowserActivity extends AdBannerAndToolbarActivity {
    /**
     * Modes the browser can run in. IMPORT_* modes let files be checked and imported, SAVE_* and
     * CHOOSE_* modes treat the current directory as the answer, and CLOSE or CLOSE_MULTI are the
     * states left behind after a save from the slider.
     */
    public enum nameOftargetUseBrowser {
        CLOSE,
        CLOSE_MULTI,
        IMPORT_PDF,
        IMPORT_JPG,
        SAVE_PDF_PAGE_FROM_EDIT,
        SAVE_JPG_PAGE_FROM_EDIT,
        SAVE_PDF_DOCUMENT,
        SAVE_JPG_PAGE_FROM_SLIDER,
        SAVE_MULTIJPG_FROM_SLIDER,
        SAVE_TXT,
        CHOOSE_PDF_PATH_FROM_SETTINGS,
        CHOOSE_IMAGE_SAVE_PATH_FROM_SETTINGS,
    }

    /**
     * Bundle key under which onSaveInstanceState stores the absolute path of the current
     * directory, read back in onPostCreate.
     */
    private static final String CURRENT_DIRECTORY = "currentDirectory";

    /**
     * Holds the current directory, the listed files and both check states (checkedItems for delete
     * mode, checkedForImportItems for import mode).
     */
    private BrowserAdapter adapter;
    private UriBrowserAdapter recentAdapter;
    private ViewerPreferences viewerPreferences;

    /**
     * Shared mode flag written by the launching screen. accept_dir_btn_implementation switches on
     * it, and a switch on a null enum throws NullPointerException, so it must be set before the
     * accept button is pressed.
     */
    public static nameOftargetUseBrowser stateOfBrowse;
    /**
     * Filled in onCreate from the EXTRA_STREAM list of the launching intent; only the
     * SAVE_MULTIJPG_FROM_SLIDER branch reads it.
     */
    public static ArrayList<Uri> pdfDocumentPathList = null;
    private Uri pdfDocumentPath = null;
    /**
     * Base name for saved files, for example "Invoice" becomes "Invoice.pdf" or "Invoice.jpg".
     * onCreate overwrites it with EXTRA_SUBJECT, and getStringExtra returns null when that extra
     * is absent, so the default does not survive a launch without a subject.
     */
    public static String pdfDocName = "new.pdf";

    public ListView browseList = null;

    // module for delete or check items
    public boolean selectionFlag = true;
    /**
     * Row tap handling depends on mode. In delete-check mode a tap toggles the row's check; in
     * import-check mode a tap on a row that has an entry in checkedForImportItems toggles its
     * import check; otherwise directories are entered and plain files are opened only in the
     * import modes.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (!adapter.isShowCheckItems) {
                // Only positions that already have an entry in the map can be toggled; a null
                // entry falls through to normal navigation, so such a row still opens or enters.
                if (adapter.isShowCheckItemsForImport && adapter.checkedForImportItems.get(position) != null) {
                    checkSelectedItemForImport(position);
                }else{
                    final File file = ((BrowserAdapter)parent.getAdapter()).getItem(position);
                    // Entering a directory hides the accept button in import mode before the
                    // listing is replaced.
                    if (file.isDirectory()) {
                        if (stateOfBrowse == nameOftargetUseBrowser.IMPORT_PDF || stateOfBrowse == nameOftargetUseBrowser.IMPORT_JPG) {
                            hideAcceptAndResetBtns();
                        }
                        setCurrentDir(file);
                    } else {
                        if (stateOfBrowse == nameOftargetUseBrowser.IMPORT_PDF || stateOfBrowse == nameOftargetUseBrowser.IMPORT_JPG) {
                            showDocument(file);
                        } else {
                            // Outside the import modes files cannot be picked, because every save
                            // and choose mode expects a directory.
                            showMessage(getResources().getString(R.string.messageCantSelectFile), Gravity.TOP, Toast.LENGTH_SHORT);
                        }
                    }
                }
            }else{
                checkSelectedItem(position);
            }
        }
    };

    /**
     * Display metrics filled in onCreate and kept static so other code can read the screen size
     * without a Context.
     */
    public static DisplayMetrics metrics;
    /**
     * Runs during construction, before onCreate and before any subclass field initializers, so a
     * subclass createFileFilter must not rely on its own fields or on anything set up in onCreate.
     */
    protected final FileFilter filter = createFileFilter();

    /**
     * Static views shared across the app; they are declared here but not assigned in the code
     * shown.
     */
    public static View resetBtn;

    public static View SelectAllBtn;
    public static View CreateFolderBtn;

    public static ProgressDialog progressDialogForAll;
    /**
     * Static reference to the most recently created browser, used by dialog callbacks and
     * restartScanner to finish the screen; a newer instance replaces it.
     */
    public static BaseBrowserActivity This;

    /**
     * Static progress bar, declared but not assigned in the code shown.
     */
    public static ProgressBar progressBar;

    /**
     * Root layout of the screen, looked up in onCreate.
     */
    public LinearLayout activityLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser);
        // Static and shared state is reset on each creation so values from an earlier browser
        // session do not leak into this one.
        selectionFlag=true;
        pdfDocumentPath = null;
        pdfDocumentPathList = null;
        setListeners();
        // A local DisplayMetrics that shadows the static field; it only sizes the bottom bar, and
        // the static field is filled separately a few lines down.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        LinearLayout ll = (LinearLayout) findViewById(R.id.bottom_layout);
        // The bottom bar takes a fixed share of the screen height, e.g. a 1920-pixel-high display
        // with a ratio of 0.1 gives a 192-pixel bar pinned to the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, (int)(height*CameraAlrenoActivity.bottomPanelRatio));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ll.setLayoutParams(params);
        activityLayout = (LinearLayout) findViewById(R.id.activityLayout);
        BaseBrowserActivity.metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(BaseBrowserActivity.metrics);
        // Must be assigned before the progress dialog is built, because the dialog uses This as
        // its Context.
        This = this;

        // One spinner dialog shared by everything that needs a loading indicator, including
        // restartScanner.
        progressDialogForAll = new ProgressDialog(This);
        progressDialogForAll.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogForAll.setMessage(getResources().getString(R.string.loading));

        // The floating accept button runs the same handler as apply_btn wired in setListeners.
        acceptDirBtn = (FloatingActionButton) findViewById(R.id.done_btn);
        acceptDirBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept_dir_btn_implementation();
            }
        });

        // Source of the recent-documents list pushed into recentAdapter on every resume.
        viewerPreferences = new ViewerPreferences(this);

        // Both list views are built before the tabs because each tab content factory returns these
        // exact instances rather than inflating new ones.
        browseList =initBrowserListView();
        ListView recentList = initRecentListView();

        TabHost tabHost = (TabHost) findViewById(R.id.browserTabHost);
        // A TabHost found by id must have setup() called before tabs are added, otherwise addTab
        // fails.
        tabHost.setup();

        // Tab for Browser
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Browse");
        tabSpec.setIndicator("Browse");
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return browseList;
            }
        });
        tabHost.addTab(tabSpec);

        // tab for Recents
        tabSpec = tabHost.newTabSpec("Recent");
        tabSpec.setIndicator("Recent");
        final ListView finalRecentList = recentList;
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return finalRecentList;
            }
        });
        tabHost.addTab(tabSpec);

        // Tapping the toolbar title, which shows the current path, goes up one directory like the
        // home button.
        if(toolbar_tv!=null)
            toolbar_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    home_btn_implementation();
                }
            });

        // Picks the action bar and toasts for the current mode; it reads only stateOfBrowse, so it
        // can run before the intent extras are read.
        manageVisibilityLayoutMembers();
        Intent intent = getIntent();

        // The same EXTRA_STREAM key is read both as a single Uri and as a Uri list; single-file
        // save modes use pdfDocumentPath and the multi-JPG mode uses pdfDocumentPathList.
        if(intent != null) {
            pdfDocumentPath = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            pdfDocName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            pdfDocumentPathList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        else{
            AppData.logError(AppData.logTag, "Intent is null " + this.getClass().getSimpleName());
        }
    }

    /**
     * Hides only the floating accept button.
     */
    private void hideAcceptAndResetBtns(){
        acceptDirBtn.setVisibility(View.INVISIBLE);
    }

    public static void showAcceptAndResetBtns(){

    }

    /**
     * Returns true as soon as one listed position is checked for import; positions without a map
     * entry count as unchecked, and an empty listing gives false.
     */
    private boolean isExisCheckImportItem(){
        boolean res = false;
        for(int i=0;i<adapter.getCount() && !res;i++)
            if(adapter.checkedForImportItems.get(i) != null )
                res = adapter.checkedForImportItems.get(i);
        return res;
    }

    /**
     * Import modes get the full action bar with its select and deselect items; every other mode
     * shows a hint to pick a folder and only the add-folder bar.
     */
    private void manageVisibilityLayoutMembers() {
        if (stateOfBrowse == nameOftargetUseBrowser.IMPORT_PDF || stateOfBrowse == nameOftargetUseBrowser.IMPORT_JPG) {
            hideAcceptAndResetBtns();
            This.set_all_action_bar();
        }else{
            ToastHelper.showTextToastOnUiWithGravity(this,getString(R.string.selectFolderToSave),Gravity.CENTER);

            if (stateOfBrowse == nameOftargetUseBrowser.SAVE_PDF_DOCUMENT ||
                    stateOfBrowse == nameOftargetUseBrowser.SAVE_PDF_PAGE_FROM_EDIT ||
                    stateOfBrowse == nameOftargetUseBrowser.SAVE_JPG_PAGE_FROM_EDIT ||
                    stateOfBrowse == nameOftargetUseBrowser.SAVE_TXT ||
                    stateOfBrowse == nameOftargetUseBrowser.SAVE_JPG_PAGE_FROM_SLIDER ||
                    stateOfBrowse == nameOftargetUseBrowser.SAVE_MULTIJPG_FROM_SLIDER) {

            }

            // Runs for every non-import mode, including the CHOOSE_* settings modes.
            This.set_only_add_folder_action_bar();
        }
    }

    /**
     * Builds the Browse tab list backed by a BrowserAdapter that applies the subclass filter,
     * sized to fill the tab frame.
     */
    private ListView initBrowserListView() {
        ListView list = new ListView(this);
        adapter = new BrowserAdapter(this, filter);
        list.setAdapter(adapter);
        list.setOnItemClickListener(onItemClickListener);
        list.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return list;
    }

    /**
     * Builds the Recent tab list; a tap opens the stored Uri through the subclass showDocument in
     * every mode, not only in import modes.
     */
    private ListView initRecentListView() {
        ListView list = new ListView(this);
        recentAdapter = new UriBrowserAdapter();
        list.setAdapter(recentAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                showDocument(((UriBrowserAdapter)parent.getAdapter()).getItem(position));
            }
        });
        list.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return list;
    }

    /**
     * Decides which files the Browse list shows; called from a field initializer, so it runs
     * during construction.
     */
    protected abstract FileFilter createFileFilter();

    /**
     * Receives the checked files of the current directory in list order; the list can be empty if
     * nothing is checked.
     */
    protected abstract void importPDFs(ArrayList<File> pdf);

    /**
     * Same contract as importPDFs, called in IMPORT_JPG mode.
     */
    protected abstract void importJPGs(ArrayList<File> jpg);

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so documents opened elsewhere appear without recreating the
        // screen.
        recentAdapter.setUris(viewerPreferences.getRecent());
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The default start directory is set first and a saved directory from the bundle then
        // overrides it, so a restored screen reopens where it was.
        post_create_init();
        if (savedInstanceState != null) {
            final String currentDir = savedInstanceState.getString(CURRENT_DIRECTORY);
            if (currentDir != null) {
                setCurrentDir(new File(currentDir));
            }
        }
    }

    /**
     * Starts in "/sdcard" when it exists, or in "/" otherwise. When it exists, SAVE_TXT,
     * SAVE_JPG_PAGE_FROM_EDIT and SAVE_PDF_PAGE_FROM_EDIT open their stored setting instead, e.g.
     * a stored "/sdcard/Notes/" for text; a missing setting falls back to "/sdcard".
     */
    private void post_create_init(){
        File toSetDirectory = new File("/sdcard");

        if(toSetDirectory.exists()) {
            if(stateOfBrowse ==nameOftargetUseBrowser.SAVE_TXT)
                toSetDirectory = new File(SettingsStore.getStringSetting("PathToSaveTxt", "/sdcard"));
            else if(stateOfBrowse==nameOftargetUseBrowser.SAVE_JPG_PAGE_FROM_EDIT )
                toSetDirectory = new File(SettingsStore.getStringSetting("PathToSaveImages", "/sdcard"));
            else if(stateOfBrowse==nameOftargetUseBrowser.SAVE_PDF_PAGE_FROM_EDIT)
                toSetDirectory =new File(SettingsStore.getStringSetting("PathToSavePDFdocs", "/sdcard"));
        }
        else{
            toSetDirectory = new File("/");
        }
        setCurrentDir(toSetDirectory);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the absolute path so onPostCreate can restore the directory after recreation.
        outState.putString(CURRENT_DIRECTORY, adapter.getCurrentDirectory().getAbsolutePath());
    }

    /**
     * Maps the checked state to the add-folder-only action bar.
     */
    private void setCheckedButtonsRegime(){
        set_only_add_folder_action_bar();
    }

    /**
     * Maps the unchecked state back to the full action bar.
     */
    private void setUncheckedButtonsRegime(){
        set_all_action_bar();
    }

    private void checkSelectedItem(int position){
        // Position 0 cannot be checked for deletion while the current directory has a parent.
        if(position == 0 && adapter.getCurrentDirectory().getParent() != null) {
            showMessage("You can't choose this folder for delete !", Gravity.TOP, Toast.LENGTH_SHORT);
            return ;
        }
        // A row view is taken from the adapter and its checkbox flipped; the flipped value is
        // stored in checkedItems, and notifyDataSetChanged then redraws the list from that stored
        // state.
        View currView = adapter.getView(position,null, null);
        CheckBox cb = (CheckBox) currView.findViewById(R.id.checkBoxBrowser);
        cb.setChecked(!cb.isChecked());
        adapter.checkedItems[position] = cb.isChecked();

        // Shows the full action bar once any item is checked; nothing here switches it back when
        // the last check is cleared.
        if(isExisCheckItem())
            set_all_action_bar();
        adapter.notifyDataSetChanged();
    }

    private void checkSelectedItemForImport(int position){
        View currView = adapter.getView(position,null, null);
        CheckBox cb = (CheckBox) currView.findViewById(R.id.checkBoxBrowser);
        cb.setChecked(!cb.isChecked());
        // The map entry is written even if it was absent, so this position then counts in
        // isExisCheckImportItem and in the import methods.
        adapter.checkedForImportItems.put(position, cb.isChecked());

        // The accept button is hidden when no import item remains checked.
        if(isExisCheckImportItem())
            showAcceptAndResetBtns();
        else
            hideAcceptAndResetBtns();
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops at the first checked position; checkedItems must hold at least getCount() entries or
     * the loop throws ArrayIndexOutOfBoundsException.
     */
    private boolean isExisCheckItem(){
        boolean res=false;
        for(int i=0;i<adapter.getCount() && !res;i++) {
            res=adapter.checkedItems[i];
        }
        return res;
    }

    /**
     * ab_state is read by onCreateOptionsMenu, where only ALL inflates the browser menu; nothing
     * changes when there is no support action bar.
     */
    public void set_all_action_bar(){
        if(getSupportActionBar()!=null){
            ab_state=Action_Bar_State.ALL;
            getSupportActionBar().invalidateOptionsMenu();
        }
    }

    /**
     * Sets ONLY_ADD_FOLDER, for which onCreateOptionsMenu inflates no browser menu.
     */
    public void set_only_add_folder_action_bar(){
        if(getSupportActionBar()!=null) {
            ab_state=Action_Bar_State.ONLY_ADD_FOLDER;
            getSupportActionBar().invalidateOptionsMenu();
        }
    }
    /**
     * Sets CLEAR, which also inflates no browser menu.
     */
    public void set_clear_action_bar(){
        if(getSupportActionBar()!=null) {
            ab_state=Action_Bar_State.CLEAR;
            getSupportActionBar().invalidateOptionsMenu();
        }
    }

    /**
     * Handler for the on-screen back button. Like onKeyDown, leaving delete mode ends the call;
     * otherwise checked import items are cleared and the exit prompt follows in the same call.
     */
    public void backButtonClick(){
        if(adapter.isShowCheckItems) {
            adapter.isShowCheckItems = false;
            setUncheckedButtonsRegime();
            adapter.notifyDataSetChanged();
            return;
        }
        if(adapter.isShowCheckItemsForImport && isExisCheckImportItem()) {
            hideAcceptAndResetBtns();
            adapter.setDefaultValuesOfImportCheckedBools();
            adapter.notifyDataSetChanged();
        }
        if (!adapter.isShowCheckItems)
            showAlertSureToExit();
    }

    /**
     * Which action bar variant the screen shows; only ALL adds menu items.
     */
    enum Action_Bar_State{
        ALL,
        ONLY_ADD_FOLDER,
        CLEAR
    }

    /**
     * Null until one of the set_ methods runs, and while null onCreateOptionsMenu inflates
     * nothing.
     */
    private Action_Bar_State ab_state;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (ab_state == Action_Bar_State.ALL) {
            inflater.inflate(R.menu.action_bar_browser, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each stage consumes the back key by returning true: first delete mode is left, then
        // checked import items are cleared; only when neither applies is the exit prompt shown,
        // which also consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if(adapter.isShowCheckItems) {
                adapter.isShowCheckItems = false;
                setUncheckedButtonsRegime();
                adapter.notifyDataSetChanged();
                return true;
            }
            if(adapter.isShowCheckItemsForImport && isExisCheckImportItem()) {
                hideAcceptAndResetBtns();
                adapter.setDefaultValuesOfImportCheckedBools();
                adapter.notifyDataSetChanged();
                return true;
            }
            if (!adapter.isShowCheckItems)
                showAlertSureToExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home arrow goes up one directory, or asks to exit at the root.
            case android.R.id.home:                 home_btn_implementation();                      return true;

            // In delete mode this item only leaves delete mode; otherwise it opens the new-folder
            // dialog.
            case R.id.create_new_folder:
                if(adapter.isShowCheckItems) {
                    adapter.isShowCheckItems = !adapter.isShowCheckItems;
                    setUncheckedButtonsRegime();
                    return true;
                }
                else
                    showRenameDialog(toolbar.getRootView());

                return true;
            // Select-all works only in the import modes and leaves selectionFlag untouched.
            case R.id.select_all:
                if(stateOfBrowse == nameOftargetUseBrowser.IMPORT_JPG || stateOfBrowse == nameOftargetUseBrowser.IMPORT_PDF) {
                    adapter.checkAllImportItems();
                    adapter.notifyDataSetChanged();
                }
                return true;
            // Alternates between checking every import item and resetting all import checks,
            // tracked by selectionFlag; outside the import modes the first press does nothing.
            case R.id.deselect:
                if(selectionFlag){
                    if(stateOfBrowse == nameOftargetUseBrowser.IMPORT_JPG || stateOfBrowse == nameOftargetUseBrowser.IMPORT_PDF) {
                        selectionFlag = false;
                        adapter.checkAllImportItems();
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    selectionFlag=true;
                    reset_all_btn_implementation();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Moves to the parent directory, e.g. "/sdcard/Docs" to "/sdcard"; at "/" getParent() is null,
     * so the exit prompt appears instead.
     */
    private void home_btn_implementation(){
        if(adapter.getCurrentDirectory().getParent()!=null) {
            if (stateOfBrowse == nameOftargetUseBrowser.IMPORT_PDF || stateOfBrowse == nameOftargetUseBrowser.IMPORT_JPG) {
                hideAcceptAndResetBtns();
            }
            setCurrentDir(new File(adapter.getCurrentDirectory().getParent()));
            adapter.notifyDataSetChanged();
        }else{
            showAlertSureToExit();
        }
    }

    private void accept_dir_btn_implementation(){
        // Any open camera screen is finished before the chosen action runs, whatever the mode.
        if(CameraAlrenoActivity.instance!=null){
            CameraAlrenoActivity.instance.finish();
        }
        switch (stateOfBrowse) {
            case IMPORT_PDF:
                importPDFs();
                break;
            case IMPORT_JPG:
                importJPGs();
                break;
            case CHOOSE_PDF_PATH_FROM_SETTINGS:
                // On Yes the current directory plus a trailing slash becomes AppFolders.pdfPath,
                // is persisted under "PathToSavePDFdocs", and the browser closes; Cancel changes
                // nothing.
                AlertDialog.Builder silentAlertDialogProcess = new AlertDialog.Builder(This);
                silentAlertDialogProcess.setTitle(R.string.dialogTitleChangeImagePathToSaveSD);
                silentAlertDialogProcess.setMessage(getResources().getString(R.string.dialogMessageResetPDFstorage) + "\n\n" + AppFolders.pdfPath + "\n\n"
                        + getResources().getString(R.string.to) + "\n\n" + adapter.getCurrentDirectory().getAbsolutePath()+"/\n\n?");

                silentAlertDialogProcess.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            AppFolders.pdfPath = adapter.getCurrentDirectory().getAbsolutePath() + "/" ;
                            SettingsStore.saveString("PathToSavePDFdocs", AppFolders.pdfPath);
                            This.finish();
                        }
                        catch (NumberFormatException e){
                            System.out.println("Could not parse " + e);
                        }
                    }
                });
                silentAlertDialogProcess.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                silentAlertDialogProcess.show();
                break;
            case CHOOSE_IMAGE_SAVE_PATH_FROM_SETTINGS:
                // On Restart the current directory plus a slash becomes AppFolders.imagePath and
                // is persisted under "PathToSaveImages"; restartScanner then shows the progress
                // dialog and finishes the browser.
                silentAlertDialogProcess = new AlertDialog.Builder(This);
                silentAlertDialogProcess.setTitle(R.string.dialogTitleChangeImagePathToSaveSD);
                silentAlertDialogProcess.setMessage(getResources().getString(R.string.dialogMessageResetJPGstorage) + "\n\n" + AppFolders.imagePath + "\n\n"
                        + getResources().getString(R.string.to) + "\n\n" + adapter.getCurrentDirectory().getAbsolutePath()+"/\n\n?" +"\n\n" +
                        getResources().getString(R.string.dialogMessageWarningRestart));

                silentAlertDialogProcess.setPositiveButton(R.string.buttonRestart, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            AppFolders.imagePath = adapter.getCurrentDirectory().getAbsolutePath() + "/" ;
                            SettingsStore.saveString("PathToSaveImages", AppFolders.imagePath);
                            new restartScanner().execute();
                        }
                        catch (NumberFormatException e){
                            System.out.println("Could not parse " + e);
                        }
                    }
                });
                silentAlertDialogProcess.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                silentAlertDialogProcess.show();
                break;
            case SAVE_PDF_PAGE_FROM_EDIT:
                // Stores the chosen directory with a trailing slash in a static AppFolders field,
                // reports RESULT_OK and closes.
                AppFolders.ocrLanguageName = adapter.getCurrentDirectory().getAbsolutePath() + "/";
                setResult(RESULT_OK);
                This.finish();
                break;
            case SAVE_JPG_PAGE_FROM_EDIT:
                // Same as the PDF page branch but writes AppFolders.backupPath.
                AppFolders.backupPath = adapter.getCurrentDirectory().getAbsolutePath() + "/";
                setResult(RESULT_OK);
                This.finish();
                break;

            case SAVE_MULTIJPG_FROM_SLIDER:
                // Each Uri is copied into the current directory under its last path segment, e.g.
                // a Uri ending in "page_1.jpg" becomes "<dir>/page_1.jpg". isInDirectory skips
                // names that resolve outside the directory, and an exception on one item is
                // swallowed so the rest still copy.
                if (pdfDocumentPathList != null) {
                    boolean copiedAll = true;
                    for(Uri item : pdfDocumentPathList) {
                        File destination = new File(adapter.getCurrentDirectory().getAbsolutePath() + "/", item.getLastPathSegment());
                        try {
                            if (isInDirectory(adapter.getCurrentDirectory(), destination)) {
                                copy(getContentResolver(), item, destination);
                            }
                        } catch (Exception e) {
                            copiedAll = false;
                        }
                    }

                    // Relists the directory so the new files appear, then scrolls to a row whose
                    // name holds pdfDocName + "_0" and ".jpg"; the loop does not stop, so the last
                    // match wins.
                    setCurrentDir(new File(adapter.getCurrentDirectory().getAbsolutePath() + "/"));
                    adapter.notifyDataSetChanged();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getItem(i).getName().contains(BaseBrowserActivity.pdfDocName+"_0") && adapter.getItem(i).getName().contains(".jpg")) {
                            browseList.setSelection(i);
                        }
                    }
                    if (copiedAll)
                        ToastHelper.showTextToastOnUiWithGravity(this, getString(R.string.saved), Gravity.CENTER);
                    else
                        showMessage("Some images could not be saved", Gravity.TOP, Toast.LENGTH_SHORT);
                }
                setResult(RESULT_OK);
                // The browser stays open after saving; only the mode changes, so a further accept
                // press takes the default branch and closes.
                stateOfBrowse = nameOftargetUseBrowser.CLOSE_MULTI;
                break;

            case SAVE_JPG_PAGE_FROM_SLIDER:
                // Copies the incoming Uri through the ContentResolver to "<current
                // dir>/<pdfDocName>.jpg", overwriting a file of that name; a failed copy shows
                // an error toast instead of the saved one.
                boolean copied = true;
                if (pdfDocumentPath != null) {
                    File srcFile = new File(pdfDocumentPath.getEncodedPath());
                    File destination = new File(adapter.getCurrentDirectory().getAbsolutePath() + "/", BaseBrowserActivity.pdfDocName + ".jpg");
                    try {
                        if (isInDirectory(adapter.getCurrentDirectory(), destination)) {
                            copy(getContentResolver(), pdfDocumentPath, destination);
                        }
                    } catch (Exception e) {
                        copied = false;
                    }

                    setCurrentDir(new File(adapter.getCurrentDirectory().getAbsolutePath() + "/"));
                    adapter.notifyDataSetChanged();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getItem(i).getName().contains(BaseBrowserActivity.pdfDocName) && adapter.getItem(i).getName().contains(".jpg")) {
                            browseList.setSelection(i);
                        }
                    }
                    if (copied)
                        ToastHelper.showTextToastOnUiWithGravity(this, getString(R.string.saved), Gravity.CENTER);
                    else
                        showMessage("Could not save the image", Gravity.TOP, Toast.LENGTH_SHORT);
                }
                if (copied)
                    setResult(RESULT_OK);
                // Stays open, and the next accept press closes via the default branch.
                stateOfBrowse = nameOftargetUseBrowser.CLOSE;
                break;

            case SAVE_PDF_DOCUMENT:
                // Copies the incoming Uri to "<current dir>/<pdfDocName>.pdf", e.g. "Invoice.pdf";
                // a failure is logged and shows an error toast, and the listing is then refreshed
                // and scrolled to the row whose name exactly equals that file name.
                if (pdfDocumentPath != null) {
                    boolean copiedPdf = true;
                    File srcFile = new File(pdfDocumentPath.getEncodedPath());
                    File destination = new File(adapter.getCurrentDirectory().getAbsolutePath() + "/", BaseBrowserActivity.pdfDocName + ".pdf");
                    try {
                        if (isInDirectory(adapter.getCurrentDirectory(), destination)) {
                            copy(getContentResolver(), pdfDocumentPath, destination);
                        }
                    } catch (Exception e) {
                        Log.e("err",e.toString());
                        copiedPdf = false;
                    }

                    setCurrentDir(new File(adapter.getCurrentDirectory().getAbsolutePath() + "/"));
                    adapter.notifyDataSetChanged();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getItem(i).getName().contentEquals(BaseBrowserActivity.pdfDocName + ".pdf")) {
                            browseList.setSelection(i);
                        }
                    }
                    if (copiedPdf)
                        ToastHelper.showTextToastOnUiWithGravity(this, getString(R.string.saved), Gravity.CENTER);
                    else
                        showMessage("Could not save the PDF", Gravity.TOP, Toast.LENGTH_SHORT);
                }
                setResult(RESULT_OK);
                stateOfBrowse = nameOftargetUseBrowser.CLOSE;
                break;

            case SAVE_TXT:
                // The chosen directory is stored in AppFolders.documentName and persisted under
                // "PathToSaveTxt"; the cast needs EditOCRTextActivity.currentActivity to be a live
                // EditOCRTextActivity, otherwise it throws.
                AppFolders.documentName = adapter.getCurrentDirectory().getAbsolutePath() + "/";
                ((EditOCRTextActivity) EditOCRTextActivity.currentActivity).showRenameDialog();
                SettingsStore.saveString("PathToSaveTxt", adapter.getCurrentDirectory().getAbsolutePath() + "/");
                This.finish();
                break;

            default:
                // CLOSE, CLOSE_MULTI and any other mode without its own branch simply close the
                // browser.
                This.finish();
                break;
        }
    }

    /**
     * Import modes clear every import check; the two settings modes offer to restore their default
     * storage path; all other modes do nothing.
     */
    private void reset_all_btn_implementation(){
        switch (stateOfBrowse){
            case IMPORT_PDF:
            case IMPORT_JPG:
                hideAcceptAndResetBtns();
                adapter.setDefaultValuesOfImportCheckedBools();
                adapter.notifyDataSetChanged();
                break;
            case CHOOSE_PDF_PATH_FROM_SETTINGS:
                AlertDialog.Builder silentAlertDialogProcess = new AlertDialog.Builder(This);
                silentAlertDialogProcess = new AlertDialog.Builder(This);
                silentAlertDialogProcess.setTitle(R.string.dialogTitleChangeImagePathToSaveSD);
                silentAlertDialogProcess.setMessage(getResources().getString(R.string.dialogMessageResetPDFstorage) + "\n\n" + AppFolders.pdfPath + "\n\n"
                        + getResources().getString(R.string.to) + "\n\n" + getResources().getString(R.string.defaultPath) + "/\n\n?");

                silentAlertDialogProcess.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Default PDF folder is "<external storage>/<appName> PDFs/", with a
                            // trailing slash.
                            AppFolders.pdfPath = Environment.getExternalStorageDirectory().getPath() + "/" + AppFolders.appName + " PDFs/";
                            SettingsStore.saveString("PathToSavePDFdocs", AppFolders.pdfPath);
                            This.finish();
                        }
                        catch (NumberFormatException e){
                            System.out.println("Could not parse " + e);
                        }
                    }
                });
                silentAlertDialogProcess.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                silentAlertDialogProcess.show();
                break;
            case CHOOSE_IMAGE_SAVE_PATH_FROM_SETTINGS:
                 silentAlertDialogProcess = new AlertDialog.Builder(This);
                 silentAlertDialogProcess.setTitle(R.string.dialogTitleChangeImagePathToSaveSD);
                 silentAlertDialogProcess.setMessage(getResources().getString(R.string.dialogMessageResetJPGstorage) + "\n\n" + AppFolders.imagePath + "\n\n"
                        + getResources().getString(R.string.to) + "\n\n" + getResources().getString(R.string.defaultPath) +"/\n\n?" +"\n\n" +
                        getResources().getString(R.string.dialogMessageWarningRestart));

                 silentAlertDialogProcess.setPositiveButton(R.string.buttonRestart, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         try {
                             // Default image path is the bare external storage path without a
                             // trailing slash, unlike the chosen-folder branch, which appends one.
                             AppFolders.imagePath = Environment.getExternalStorageDirectory().getPath();
                             SettingsStore.saveString("PathToSaveImages", AppFolders.imagePath);
                             new restartScanner().execute();
                         }
                         catch (NumberFormatException e){
                             System.out.println("Could not parse " + e);
                         }
                     }
                 });
                 silentAlertDialogProcess.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {

                     }
                 });
                 silentAlertDialogProcess.show();
                 break;
        }
    }

    /**
     * Shows the shared progress dialog, runs an empty background step and then finishes the
     * browser on the UI thread through the static This.
     */
    public class restartScanner extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialogForAll.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Finishes whichever browser instance This points to, which is the most recently
            // created one.
            progressDialogForAll.dismiss();
            BaseBrowserActivity.This.finish();
        }
    }

    /**
     * Add-button handler, matching the create_new_folder menu item: it leaves delete mode if
     * active, else opens the new-folder dialog.
     */
    public void createFolder(){
        if(adapter.isShowCheckItems) {
            adapter.isShowCheckItems = !adapter.isShowCheckItems;
            setUncheckedButtonsRegime();
        }
        else
            showRenameDialog(toolbar.getRootView());
    }

    public void setListeners(){
        // apply_btn runs the same accept logic as the floating button.
        findViewById(R.id.apply_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept_dir_btn_implementation();
            }
        });

        ((BcgButtonView)findViewById(R.id.back_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View currView) {
                backButtonClick();
            }
        });

        ((BcgButtonView)findViewById(R.id.add_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View currView) {
                createFolder();
            }
        });
    }
 ///////////////////////////////////// import block  //////////////////////////////////////////////////////////////////
    private void importPDFs() {
        // Gathers the files whose import check is true, in list order; positions without a map
        // entry or set to false are skipped.
        ArrayList<File> fileToImport = new ArrayList<File>();
        for (int i=0;i<adapter.getCount();i++) {
            if(adapter.checkedForImportItems.get(i) != null ) {
                if(adapter.checkedForImportItems.get(i))
                    fileToImport.add(adapter.getItem(i));
            }
        }
        importPDFs(fileToImport);
    }

    private void importJPGs() {
        // Same collection as importPDFs, handed to the JPG import hook.
        ArrayList<File> fileToImport = new ArrayList<File>();
        for (int i=0;i<adapter.getCount();i++) {
            if(adapter.checkedForImportItems.get(i) != null ) {
                if(adapter.checkedForImportItems.get(i))
                    fileToImport.add(adapter.getItem(i));
            }
        }
        importJPGs(fileToImport);
    }
 ///////////////////////////////////// delete block  //////////////////////////////////////////////////////////////////

    String logDeletingFiles;
    /**
     * Counters for one delete run, reset together with the log text by setDefaultSettBeforeDel
     * before each run.
     */
    int countSuccesfullyDeleting;
    int countErrorsDeleting;
    private void setDefaultSettBeforeDel(){
        logDeletingFiles ="";
        countErrorsDeleting =0;
        countSuccesfullyDeleting =0;
    }

    /**
     * On Yes every checked item is deleted recursively, delete mode is left, the directory is
     * relisted, and either the error log or a success toast is shown; No changes nothing.
     */
    void showAlertBeforeFilesDeleting(final View currView){
        AlertDialog.Builder silentAlertDialogProcess = new AlertDialog.Builder(currView.getContext());
        silentAlertDialogProcess.setTitle("Confirm the deletion");
        silentAlertDialogProcess.setMessage("Do you really want delete checked folders beyond recovery ?");
        silentAlertDialogProcess.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setDefaultSettBeforeDel();
                for(int i=0;i<adapter.getCount();i++)
                    if(adapter.checkedItems[i]==true)
                        DeleteRecursive(adapter.getItem(i));
                adapter.isShowCheckItems=!adapter.isShowCheckItems;
                setUncheckedButtonsRegime();
                setCurrentDir(adapter.getCurrentDirectory().getAbsoluteFile());
                if(countErrorsDeleting >0)
                    showLogsAfterDeleting(currView);
                else
                    showMessage("Succesfully deleting !", Gravity.TOP, Toast.LENGTH_SHORT);
                AppData.logError("TEST","DELETE CHECKED FOLDERS");
            }
        });
        silentAlertDialogProcess.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        silentAlertDialogProcess.show();
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory. Every file and folder is counted, so a folder holding two files adds
     * three successes.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null)
                for (File child : children)
                    DeleteRecursive(child);
        }

        String fileName =fileOrDirectory.getName();
        String pathToFile=fileOrDirectory.getParent()+"/";
        if(fileOrDirectory.delete()) {
            logDeletingFiles = logDeletingFiles + ( "Succesfully deleting file: " + pathToFile+fileName + "\n" );
            countSuccesfullyDeleting = countSuccesfullyDeleting + 1;
        }
        else {
            logDeletingFiles = logDeletingFiles + ( "Error deleting file: " + pathToFile+fileName + "\n" );
            countErrorsDeleting = countErrorsDeleting + 1;
        }
    }
    AlertDialog dialogForLog;
    /**
     * Shows counts followed by the per-file log; the dialog is kept in dialogForLog so the
     * layout's cancel button can close it.
     */
    void showLogsAfterDeleting(View currentView){
        final View layout = LayoutInflater.from(currentView.getContext()).inflate(R.layout.deletingfilesloglayout, null);
        EditText et1 = (EditText)layout.findViewById(R.id.deletingFilesLogTextView);
        View button = layout.findViewById(R.id.buttonDeletingLogcancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dialogForLog.cancel();
            }
        });

        AlertDialog.Builder silentAlertDialogProcess = new AlertDialog.Builder(currentView.getContext());

        String info = ("Succecfully deleting: " + Integer.toString(countSuccesfullyDeleting) + " files\n");
        String helpInfo = ("With errors deleting: " + Integer.toString(countErrorsDeleting) + " files\n");
        et1.setText(info+helpInfo+logDeletingFiles);
        silentAlertDialogProcess.setView(layout);
        // The title gets an error prefix only when at least one deletion failed.
        silentAlertDialogProcess.setTitle((countErrorsDeleting >0 ? "Existing errors!" :"")+"Deleting files log:");

        dialogForLog = silentAlertDialogProcess.create();
        dialogForLog.show();
    }
 ///////////////////////////////////// create new folder block  /////////////////////////////////////////////////////////

    private void showRenameDialog(View currentView) {
        // The name field is pre-filled with a free folder name from
        // FileNameGenerator.findFreeDirectory, based on "New Folder", within the current
        // directory.
        final View layout = LayoutInflater.from(currentView.getContext()).inflate(R.layout.newdocumentname, null);
        final EditText et1 = (EditText) layout.findViewById(R.id.newDocNameET);
        et1.setTextColor(this.getResources().getColor(android.R.color.white));
        et1.setText(FileNameGenerator.findFreeDirectory(adapter.getCurrentDirectory().getAbsolutePath()+"/", "New Folder"));
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AlertDialogRenameStyle );

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(ctw)
                .setTitle(R.string.messageRenameDocumentTitle)
                .setView(layout)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Creates a single level with mkdir and enters the new folder only if it
                        // now exists; an existing name shows the renaming error toast instead.
                        File newCurrDir = new File(adapter.getCurrentDirectory().getAbsolutePath()+"/" + et1.getText().toString()+"/");
                        if (!newCurrDir.exists()) {
                            newCurrDir.mkdir();
                            if(newCurrDir.exists()){
                                setCurrentDir(newCurrDir);
                            }
                        } else {
                            Toast toast = Toast.makeText(getBaseContext(), R.string.messageRenamingError, Toast.LENGTH_LONG );
                            toast.setGravity(Gravity.BOTTOM, 0,0);
                            toast.show();

                        }
                        // In import mode the accept button is hidden after the dialog, whether or
                        // not a folder was made.
                        if (stateOfBrowse == nameOftargetUseBrowser.IMPORT_PDF || stateOfBrowse == nameOftargetUseBrowser.IMPORT_JPG) {
                            hideAcceptAndResetBtns();

                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dialog.setCancelable(true);
        // A transparent background (colour 0) lets the themed layout show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    /**
     * The only place that changes the directory; it keeps the toolbar title equal to the path the
     * adapter actually reports.
     */
    private void setCurrentDir(File newDir) {
        adapter.setCurrentDirectory(newDir);
        if (toolbar_tv != null)
            toolbar_tv.setText(adapter.getCurrentDirectory().getAbsolutePath());
    }


    /**
     * Wraps a local file as a file Uri for the subclass handler.
     */
    private void showDocument(final File file) {
        showDocument(Uri.fromFile(file));
    }

    protected abstract void showDocument(Uri uri);

    /**
     * Compares canonical paths, so "." and ".." are resolved first: with dir "/sdcard/Docs" the
     * name "../x.pdf" has canonical parent "/sdcard" and gives false. A file at the filesystem
     * root has no parent and also gives false.
     */
    private static boolean isInDirectory(final File dir, final File file) throws IOException {
        final File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Streams the source Uri into destFile in 1024-byte chunks until read returns 0 or -1,
     * truncating any existing file; both streams are closed in finally blocks, the output before
     * the input.
     */
    public static void copy(final ContentResolver contentResolver, final Uri srcFile, final File destFile) throws IOException {
        final InputStream src = contentResolver.openInputStream(srcFile);
        try {
            final OutputStream out = new FileOutputStream(destFile);
            try {
                final byte[] buf = new byte[1024];
                int len;
                while ((len = src.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            src.close();
        }
    }

    /**
     * Asks before leaving; Yes finishes the instance held in This, and No or a cancel keeps the
     * browser open.
     */
    public void showAlertSureToExit(){
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle))
                .setMessage(R.string.sureToExit)
                .setPositiveButton(getBaseContext().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        BaseBrowserActivity.This.finish();
                    }
                })
                .setNegativeButton(getBaseContext().getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) { }
                })
                .create();
        alertDialog.setCancelable(true);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.show();
    }

    /**
     * Static handle to the floating accept button, assigned in onCreate and reused by the hide
     * helper.
     */
    public static FloatingActionButton acceptDirBtn;

    /**
     * Only the text and duration reach ToastHelper; the position argument is not used.
     */
    private void showMessage(String str, int postion, int lengthVisibility) {
        ToastHelper.showTextToastOnUiWithDuration(this,str,lengthVisibility);
    }

}
