/*
 * Shows the pages of one scanned document in a horizontal pager with a "current/total" counter,
 * and offers page actions: OCR, editing, restoring the original capture, deleting, renaming the
 * document and sharing. The page list lives in DocumentSession.pages. onCreate reads the document
 * id and page index from the Intent, then onCreateInit builds the layout, adapter and listeners;
 * onCreateInit runs again after a rename. OCR, edit and single-page share first wait for the
 * current PagerView to finish its high-quality bitmap load on the thread pool, and only then act.
 * A CustomMenu with a translucent touchInterceptor layer behind it forms the pop-up menu, and most
 * buttons close that menu first instead of running their own action.
 */
package com.alreno.photoscannerpdfpro.ForSlider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.Archive.ArchiveActivity;
import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.CustomActivities.ActivityForPurchases;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.EditOCRTextActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForShareDocuments.ShareDocumentActivityNew;
import com.alreno.photoscannerpdfpro.ForShareDocuments.ShareView;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraHelper;
import com.alreno.photoscannerpdfpro.OCRmanaging.MultyPageOCRActivity;
import com.alreno.photoscannerpdfpro.OCRmanaging.OCRCropActivity;
import com.alreno.photoscannerpdfpro.PhotoEditor.PhotoEditorActivity;
import com.alreno.photoscannerpdfpro.PageItem;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.UI.CustomMenu;
import com.alreno.photoscannerpdfpro.Utils.CapturedPhotoProcessor;
import com.alreno.photoscannerpdfpro.Utils.MenuTinter;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;
import com.alreno.photoscannerpdfpro.export.BitmapLoader;
import com.alreno.photoscannerpdfpro.export.TextFormatter;

import java.io.File;

/**
 * Public static fields (This, pager, pagerAdapter, shareView, beautifulLoadingBar) hold the most
 * recently created instance's objects, so a new instance overwrites them; onDestroy clears
 * shareView only when it still belongs to this instance.
 */
public class PagerActivity extends ActivityForPurchases {

    /**
     * Shared display name of the open document. onCreateInit overwrites it from
     * AppFolders.newDocumentName, and tapping the document info row seeds the rename dialog with
     * it.
     */
    static public String currentDocumentName = "New Doc";
    public TextView documentName;
    public TextView documentDate;

    /**
     * Counter view reading "current/total", with a 1-based current page; onCreateInit and
     * update_page_number_tv both write it.
     */
    public static TextView pagerPageNumber;

    /**
     * Finishing the caller after starting the pager takes it off the back stack, so leaving the
     * pager goes through returnToArchive or another explicit target rather than back to the
     * caller.
     */
    public static void startActivityFrom(Activity activity) {
        Intent intent = startActivityFromIntent(activity);

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the pager on the last page of the session. With 5 pages, SELECTED_ID is 4. With an
     * empty list it is -1, and onCreate then shows an error toast and finishes. The caller's
     * simple class name goes into "came from".
     */
    public static Intent startActivityFromIntent(Activity activity) {
        Intent intent = new Intent(activity, PagerActivity.class);

        intent.putExtra("came from", activity.getClass().getSimpleName());
        intent.putExtra("doc id", DocumentSession.docId);
        intent.putExtra(PagerActivity.SELECTED_ID, DocumentSession.pages.size() - 1);

        return intent;
    }

    //buttons for functions
    public BcgButtonView shareButton, addButton;

    //animations of the share view
    public Animation shareViewAnimationUpView, shareViewAnimationHideView;

    /**
     * Intent key for the page index to show first; onCreate reads it, and start_camera_activity
     * passes it on to the camera.
     */
    public static final String SELECTED_ID = "SELECTED_ID";
    public static ShareView shareView;
    public static PagerActivity This;
    /**
     * Rebuilt and overwritten by each createBeautifulLoadingBar call; hideBeautifulBar cancels
     * whichever dialog it currently points to.
     */
    public static AlertDialog beautifulLoadingBar;

    /**
     * Page index from the Intent, refreshed when a swipe settles; onCreateInit,
     * adjustPagerPaddingsOnChange and start_camera_activity all use it.
     */
    int selected_image_id;

    public static CustomViewPager pager;
    public static PagerAdapter pagerAdapter;

    /**
     * Horizontal padding in pixels that adjustPagerPaddings computes; adjustPagerPaddingsOnChange
     * reuses the stored value without recomputing it.
     */
    public int pagerPadding = 0;
    public RelativeLayout touchInterceptor;   //it need to execute some operation when some layout is in front

    private ProgressDialog progressDialogLoading;
    private OnFinishBoolListener finish_package_init;

    /**
     * Index into DocumentArchive.documents. It supplies the date label and, when the last page is
     * deleted, names the document whose files are removed.
     */
    int doc_id;

    ///////////////////////////////////// MORE_MENU /////////////////////////////////////
    CustomMenu more_menu_layout;
    /////////////////////////////////////////////////////////////////////////////////////

    private void start_ocr_btn_implementation() {
        final int ocr_page_id = pager.getCurrentItem();
        final PagerView pagerView = PagerAdapter.get(ocr_page_id);
        // The finish code fc is not inspected, so the crop OCR screen opens whatever the outcome
        // of the high-quality load.
        pagerView.setOnFinishLoadHQbmpListener(new PagerView.OnFinishLoadHQbmp() {
            @Override
            public void onFinish(PagerView pv, PagerView.FinishCode fc) {
                // The index used below is read from the pager when the button was pressed, so a
                // swipe in between does not change which page is sent.
                Intent intent_adapted = new Intent(PagerActivity.this, OCRCropActivity.class);
                intent_adapted.putExtra("ocr crop original image", DocumentSession.pages.get(ocr_page_id).getImagePath());
                intent_adapted.putExtra("image id", ocr_page_id);
                startActivity(intent_adapted);
            }
        });
        // The listener is registered before the wait task starts, so the callback is already in
        // place by the time the task can report completion.
        pagerView.new waitLoadHQbmp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the multi-page OCR screen with no extras. finish is not called, so the pager stays
     * beneath it.
     */
    private void start_multipageocr_btn_implementation() {
        Intent intent = new Intent(PagerActivity.this, MultyPageOCRActivity.class);
        startActivity(intent);
    }

    private void edit_btn_implementation() {
        final PagerView pagerView = PagerAdapter.get(pager.getCurrentItem());
        pagerView.setOnFinishLoadHQbmpListener(new PagerView.OnFinishLoadHQbmp() {
            @Override
            public void onFinish(PagerView pv, PagerView.FinishCode fc) {
                Intent intent = new Intent(PagerActivity.this, PhotoEditorActivity.class);
                // Unlike the OCR path, the page index is read when the load finishes. A swipe
                // during the wait therefore changes which page is edited.
                intent.putExtra("slected id photo editor", pager.getCurrentItem());
                AppData.logError( "id for edit", Integer.toString(pager.getCurrentItem()) );
                intent.putExtra("came from", PagerActivity.class.getSimpleName());
                // Request code 1 brings control back to onActivityResult, which checks
                // PhotoEditorActivity.isChangedImage to decide how to refresh the page.
                startActivityForResult(intent, 1);
            }
        });
        pagerView.new waitLoadHQbmp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives the page id from the PagerView OCR-text button registered in onCreateInit. The page
     * id selects both the text file to read and the "ocr text id" extra.
     */
    private void edit_ocr_btn_impl(int ocr_id) {
        Intent editOCR_intent = new Intent(this, EditOCRTextActivity.class);
        // The OCR text for this page is read here, before the editor starts, and is
        // passed as an extra.
        editOCR_intent.putExtra("ocr text", TextFormatter.readText(AppFolders.getOcrTextPath(ocr_id)));
        editOCR_intent.putExtra("ocr text id", ocr_id);
        editOCR_intent.putExtra("came from", PagerActivity.class.getSimpleName());
        startActivity(editOCR_intent);
    }

    private void gallery_btn_implementation() {
        final PagerView pagerView = PagerAdapter.get(pager.getCurrentItem());
        pagerView.setOnFinishLoadHQbmpListener(new PagerView.OnFinishLoadHQbmp() {
            @Override
            public void onFinish(PagerView pv, PagerView.FinishCode fc) {
            }
        });
        pagerView.new waitLoadHQbmp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void camera_btn_implementation() {
        final PagerView pagerView = PagerAdapter.get(pager.getCurrentItem());
        pagerView.setOnFinishLoadHQbmpListener(new PagerView.OnFinishLoadHQbmp() {
            @Override
            public void onFinish(PagerView pv, PagerView.FinishCode fc) {
                finish();
            }
        });
        pagerView.new waitLoadHQbmp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void home_btn_implementation() {
        finish();
    }

    /**
     * Waits for the current page's high-quality bitmap, then opens the share panel with singlePage
     * set to false, which lets the settling swipe handler keep the file size current.
     */
    private void one_page_share() {
        final PagerView pagerView = PagerAdapter.get(pager.getCurrentItem());
        pagerView.setOnFinishLoadHQbmpListener(new PagerView.OnFinishLoadHQbmp() {
            @Override
            public void onFinish(PagerView pv, PagerView.FinishCode fc) {
                showShareView(false);
            }
        });
        pagerView.new waitLoadHQbmp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void all_pages_share() {
        final PagerView pagerView = PagerAdapter.get(pager.getCurrentItem());
        pagerView.setOnFinishLoadHQbmpListener(new PagerView.OnFinishLoadHQbmp() {
            @Override
            public void onFinish(PagerView pv, PagerView.FinishCode fc) {
                Intent shareIntent = new Intent(PagerActivity.this, ShareDocumentActivityNew.class);
                final int[] pageIds = new int[pagerAdapter.getCount()];
                for (int i = 0; i < pageIds.length; i++) {
                    pageIds[i] = i;
                }
                shareIntent.putExtra("page ids", pageIds);
                shareIntent.putExtra("came for", ShareDocumentActivityNew.ShareOrigin.PAGER_ALL_IMAGES);
                PagerActivity.this.startActivity(shareIntent);
            }
        });
        pagerView.new waitLoadHQbmp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void check_ocr_btn_state() {
        if (PagerActivity.pager == null || PagerAdapter.registeredFragments == null)
            return;

        AppFolders.ocrTextExists(PagerActivity.pager.getCurrentItem());
        PagerAdapter.get(PagerActivity.pager.getCurrentItem());
    }


    void showPopUpOpenMenu(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.popupopenmenu);
        CameraHelper.forceShowMenuIcons(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.openPDF:
                    case R.id.openJPGbrowse:
                    case R.id.openJPGgallery:
                        finish();
                        return true;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Each top-bar button handler first checks whether the more-menu is open. If it is, the
     * handler closes the menu, hides the dim layer and returns, so that tap only dismisses the
     * menu.
     */
    private void setListeners() {
        findViewById(R.id.doc_info_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (more_menu_layout.is_showed()) {
                    more_menu_layout.toggle_visibility();
                    if (touchInterceptor.getVisibility() == View.VISIBLE)
                        touchInterceptor.setVisibility(View.INVISIBLE);
                    return;
                }
                // With no menu open, a tap on the name and date row opens the rename dialog seeded
                // with the current name.
                showRenameProjectDialog(currentDocumentName);
            }
        });

        BcgButtonView more_btn = (BcgButtonView) findViewById(R.id.more_btn);
        more_btn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // Opening the menu shows the dim layer at alpha 0.5 and fades it in from 0 over
                // 100 ms. Closing hides the layer at once, without animation.
                if (!more_menu_layout.is_showed()) {
                    more_menu_layout.toggle_visibility();
                    touchInterceptor.setVisibility(View.VISIBLE);
                    touchInterceptor.setAlpha(0.5f);
                    Animation alphaAnimation = new AlphaAnimation(0.0f, 0.5f);
                    alphaAnimation.setInterpolator(new LinearInterpolator());
                    alphaAnimation.setDuration(100);
                    touchInterceptor.startAnimation(alphaAnimation);
                } else {
                    more_menu_layout.toggle_visibility();
                    touchInterceptor.setVisibility(View.INVISIBLE);
                }
            }
        });


        ////////////////////////////// ORC ACTIONS //////////////////////////////
        BcgButtonView ocrButton = (BcgButtonView) findViewById(R.id.ocr_btn);
        ocrButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                if (more_menu_layout.is_showed()) {
                    more_menu_layout.toggle_visibility();
                    if (touchInterceptor.getVisibility() == View.VISIBLE)
                        touchInterceptor.setVisibility(View.INVISIBLE);
                    return;
                }
                // A one-page document goes straight to crop OCR on the current page; two or more
                // pages go to the multi-page OCR screen.
                if (PagerActivity.pagerAdapter.getCount() == 1) {
                    start_ocr_btn_implementation();
                } else {
                    start_multipageocr_btn_implementation();
                }
            }
        });
        ////////////////////////////////////////////////////////////////////////

        BcgButtonView backButton = (BcgButtonView) findViewById(R.id.back_btn);
        backButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                if (more_menu_layout.is_showed()) {
                    more_menu_layout.toggle_visibility();
                    if (touchInterceptor.getVisibility() == View.VISIBLE)
                        touchInterceptor.setVisibility(View.INVISIBLE);
                    return;
                }
                returnToArchive();
            }
        });

        BcgButtonView uploadToCloudButton = (BcgButtonView) findViewById(R.id.send_to_cloud_btn);
        uploadToCloudButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // This button opens the document's grid screen and finishes the pager; it does not
                // check the menu state first.
                returnToGridView();
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // The view is fetched when the scroll state changes. By SCROLL_STATE_IDLE,
                // getCurrentItem already names the page the swipe landed on.
                final PagerView pagerView = PagerAdapter.get(pager.getCurrentItem());
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        AppData.logError( AppData.logTag, "SCROLL_STATE_DRAGGING" );
                        // Marks the pager as moving while the finger drags; SCROLL_STATE_IDLE sets
                        // the flag back to true before images are reloaded.
                        CustomViewPager.isIdle = false;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        AppData.logError(AppData.logTag, "SCROLL_STATE_IDLE");

                        int pl = pager.getPaddingLeft();
                        int pr = pager.getPaddingRight();
                        AppData.logError( AppData.logTag, "Padding right = " + pr );
                        AppData.logError( AppData.logTag, "Padding left = " + pl );

                        CustomViewPager.isIdle = true;
                        // Once the pager is idle, it reloads slider images. The current page's
                        // flags are then reset and the page redrawn, so it rebuilds its bitmap
                        // state instead of keeping what it showed during the swipe.
                        pager.loadImageForSlider();

                        pagerView.clearValues();
                        pagerView.initiated = false;
                        pagerView.isCurrentBMP = false;
                        pagerView.log_test_isCurrentBMP("(SCROLL_STATE_IDLE)");
                        pagerView.invalidate();

                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        // While settling, getCurrentItem already returns the target page, so the
                        // counter updates before the animation ends. For example, a swipe from
                        // index 1 to 2 of 4 shows "3/4".
                        selected_image_id = pager.getCurrentItem();
                        update_page_number_tv();
                        // The file size is refreshed only when the share panel was opened with
                        // singlePage false; the value then follows the page being viewed.
                        if (!shareView.singlePage)
                            shareView.updateFileSize();
                        AppData.logError( AppData.logTag, "SCROLL_STATE_SETTLING " );
                        CustomViewPager.isIdle = false;
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        // The listeners above refer to more_menu_layout and touchInterceptor, which are assigned
        // only here. This is safe because those listeners run on user input after setListeners has
        // returned.
        more_menu_layout = (CustomMenu) findViewById(R.id.more_actions_slider_menu);
        touchInterceptor = (RelativeLayout) findViewById(R.id.touchInterceptor);
        // Tapping the dim layer outside the menu closes the menu and hides the layer. When the
        // menu is already closed, the tap does nothing.
        touchInterceptor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (more_menu_layout.is_showed()) {
                    more_menu_layout.toggle_visibility();
                    touchInterceptor.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Each menu item starts its action and then toggles the menu closed. The OCR entry always
        // uses the crop flow on the current page, even in a multi-page document.
        LinearLayout ocrMenuButton = (LinearLayout) more_menu_layout.findViewById(R.id.ocrButton);
        ocrMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start_ocr_btn_implementation();
                more_menu_layout.toggle_visibility();
            }
        });
        // Deleting opens a confirmation dialog; the menu closes straight away, and the dialog's
        // buttons later hide the dim layer.
        LinearLayout deleteButton = (LinearLayout) more_menu_layout.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrentPage();
                more_menu_layout.toggle_visibility();
            }
        });
        LinearLayout editButton = (LinearLayout) more_menu_layout.findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_btn_implementation();
                more_menu_layout.toggle_visibility();
            }
        });
        LinearLayout restoreButton = (LinearLayout) more_menu_layout.findViewById(R.id.restoreButton);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForRestore();
                more_menu_layout.toggle_visibility();
            }
        });
        LinearLayout sharePageButton = (LinearLayout) more_menu_layout.findViewById(R.id.sharePageButton);
        sharePageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                one_page_share();
                more_menu_layout.toggle_visibility();
            }
        });
    }

    /**
     * Removes the page at position from disk and from the session, then renumbers the later pages
     * so file names match indices again. Example with pages 0–3 and position 1: the files 001.jpg,
     * th001.jpg and the original 001.jpg are deleted, pages 2 and 3 become 1 and 2, and their
     * files are renamed to match.
     */
    private void deletePage(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle));
        // The message shows a 1-based number, so index 2 reads "#3".
        builder = builder.setMessage(getBaseContext().getString(R.string.messageIsYouLikeDeletePage) + " #" + Integer.toString(position + 1) + " ?");
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String path = DocumentSession.pages.get(position).getImagePath();
                    File file = new File(path);
                    file.delete();

                    path = DocumentSession.pages.get(position).getThumbnailPath();

                    file = new File(path);
                    file.delete();
                    // Originals are looked up by index alone, so the same %03d numbering has to be
                    // kept in step when pages shift.
                    String orig_path = AppFolders.originalDir + String.format("%03d.jpg", position);
                    file = new File(orig_path);
                    file.delete();

                    // The entry is removed before the shift loop, so index i now holds the page
                    // that used to be at i+1 and still has the old file names.
                    DocumentSession.pages.remove(position);

                    // shift the remaining pages and their thumbnails down by one index
                    for (int i = position; i < DocumentSession.pages.size(); i++) {
                        // The new path is stored on the page item before the file is renamed. The
                        // item then points at the new name even if renameTo fails.
                        path = DocumentSession.pages.get(i).getImagePath();
                        file = new File(path);
                        String new_path = AppFolders.currentDocumentPath + String.format("%03d.jpg", i);
                        File new_file = new File(new_path);

                        DocumentSession.pages.get(i).setImagePath(AppFolders.currentDocumentPath + String.format("%03d.jpg", i));
                        file.renameTo(new_file);

                        path = DocumentSession.pages.get(i).getThumbnailPath();
                        file = new File(path);
                        new_path = AppFolders.currentDocumentPath + String.format("th%03d.jpg", i);
                        new_file = new File(new_path);

                        DocumentSession.pages.get(i).setThumbnailPath(AppFolders.currentDocumentPath + String.format("th%03d.jpg", i));

                        file.renameTo(new_file);

                        DocumentSession.pages.get(i).setIndex(i);

                    }

                    // Originals are renamed from i+1 to i, in ascending order, so each target name
                    // has already been freed. In the example, 002.jpg becomes 001.jpg, then
                    // 003.jpg becomes 002.jpg.
                    for (int i = position; i < DocumentSession.pages.size(); i++) {
                        orig_path = AppFolders.originalDir + String.format("%03d.jpg", i + 1);
                        file = new File(orig_path);
                        String new_orig_path = AppFolders.originalDir + String.format("%03d.jpg", i);
                        File new_orig_file = new File(new_orig_path);
                        file.renameTo(new_orig_file);
                    }

                    // The adapter drops the page before the session is saved and the paddings are
                    // reapplied, and both of those read the already shortened page list.
                    pagerAdapter.deletePage(position);

                    DocumentSession.saveSession();

                    adjustPagerPaddingsOnChange();

                    // When no page remains, the whole document's files are deleted and control
                    // returns to the archive; otherwise the counter, the adapter and the dim layer
                    // are refreshed.
                    if (pagerAdapter.getCount() == 0) {
                        DocumentArchive.deleteDocumentFiles(DocumentArchive.documents.get(doc_id).getName());
                        returnToArchive();
                    } else {
                        update_page_number_tv();
                        pagerAdapter.notifyDataSetChanged();
                        touchInterceptor.setVisibility(View.INVISIBLE);
                    }

                } catch (NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }

            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                touchInterceptor.setVisibility(View.INVISIBLE);
            }
        }).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is cleared here so the first onCreateInit takes the adjustPagerPaddings branch;
        // the rename callback sets it to true before it calls onCreateInit again.
        super.onCreate(savedInstanceState);

        cameAfterRename = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras default to -1. The selected index is checked below; the doc id is copied
            // into DocumentSession.docId unchecked.
            selected_image_id = intent.getIntExtra(SELECTED_ID, -1);
            doc_id = intent.getIntExtra("doc id", -1);
            DocumentSession.docId = doc_id;
        }else {
            AppData.logError( AppData.logTag, "Intent is null " +  getClass().getSimpleName() );
        }
        // A negative index, for example from an empty session via startActivityFromIntent, ends
        // the activity before any view is built.
        if (selected_image_id < 0) {
            ToastHelper.showTextToastOnUi( this, "Error of slider loading (id of selected image < 0)" );
            finish();
            return;
        }

        // The static This must be set before onCreateInit, because the share view, Glide loading
        // and the rate dialog guard all go through it.
        This = this;

        //load animations for the share view
        shareViewAnimationUpView = AnimationUtils.loadAnimation(This, R.anim.bottom_up);
        shareViewAnimationHideView = AnimationUtils.loadAnimation(This, R.anim.hide);
        // When the hide animation ends, the share panel and the dim layer are made invisible. This
        // lets every path that only starts this animation close the panel completely.
        shareViewAnimationHideView.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareView.setVisibility(View.INVISIBLE);
                touchInterceptor.setVisibility(View.INVISIBLE);
            }
        });

// -----------------------------------------------------------------------------------------

        onCreateInit();
    }

    /**
     * Chooses how onCreateInit sets paddings. False recomputes them from page sizes; true
     * reapplies the stored pagerPadding and jumps back to selected_image_id.
     */
    public boolean cameAfterRename = false;

    // for creating activity after rename doc
    public void onCreateInit() {

        // Called from onCreate and again after a successful rename. Each call replaces the content
        // view, then re-finds the views and re-registers the listeners on the new layout.
        setContentView(R.layout.pager_layout_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        documentName = (TextView) findViewById(R.id.doc_info_layout).findViewById(R.id.documentName);
        documentDate = (TextView) findViewById(R.id.doc_info_layout).findViewById(R.id.documentDate);

        // The displayed name comes from AppFolders.newDocumentName, which the rename path also
        // reads after renaming.
        currentDocumentName = AppFolders.newDocumentName;
        documentName.setText(currentDocumentName);
        documentDate.setText(DocumentArchive.documents.get(doc_id).getLabel());

        // Re-enabled here and in onActivityResult; other screens may turn swiping off through this
        // static flag.
        CustomViewPager.swipeable = true;

//------------------------------ Share view ------------------------------
        shareView = (ShareView) findViewById(R.id.shareView);
        shareView.hostActivity = This;
        shareView.fileName = currentDocumentName;
        // Touching the see-through part of the share panel starts the hide animation. Returning
        // false leaves the touch unconsumed for other handlers.
        shareView.findViewById(R.id.transparentPartView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (shareView.getVisibility() == View.VISIBLE) {
                    shareView.startAnimation(shareViewAnimationHideView);
                }

                return false;
            }
        });

// -----------------------------------------------------------------------------------------

        progressDialogLoading = new ProgressDialog(this);
        progressDialogLoading.setProgressStyle(0);
        progressDialogLoading.setCancelable(false);
        progressDialogLoading.setMessage(getString(R.string.loading));

        // Registers two static callbacks on PagerView. The first opens the OCR text editor for the
        // given page id. The second ignores its argument and runs crop OCR on the page the pager
        // currently shows.
        PagerView.setOcrBtnsClickListeners(new PagerView.OnOCRbtnClickListener() {
            @Override
            public void onClick(final int ocr_id) {
                edit_ocr_btn_impl(ocr_id);
            }
        }, new PagerView.OnOCRbtnClickListener() {
            @Override
            public void onClick(final int i) {
                start_ocr_btn_implementation();
            }
        });

        setTitle(R.string.to_home);

        try {
            // If creating the pager or adapter throws, the activity shows an error toast and is
            // asked to finish.
            pager = (CustomViewPager) findViewById(R.id.sliderPagerActivity);
            pagerAdapter = new PagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);

        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.showErrorToast(this);
            finish();
        }
        // With no page list this finishes and returns before the pages.size() call below.
        if (DocumentSession.pages == null) {
            ToastHelper.showErrorToast(this);
            finish();
            return;
        }


        // ViewPager keeps this many pages on each side of the current one alive, so a limit equal
        // to the page count keeps every page of the document created.
        pager.setOffscreenPageLimit(DocumentSession.pages.size());

        // --===-- Setup listeners --===--
        setListeners();

        pagerPageNumber = (TextView) findViewById(R.id.pagerPageNumber);
        pagerPageNumber.setVisibility(View.VISIBLE);

        // The starting page is set before paddings are applied; adjustPagerPaddings does its work
        // later in a posted runnable.
        pager.setCurrentItem(selected_image_id);
        if (!cameAfterRename)
            adjustPagerPaddings();
        else
            adjustPagerPaddingsOnChange();

        // The flag is marked idle before the first image load, the same order the
        // SCROLL_STATE_IDLE handler uses after a swipe.
        CustomViewPager.isIdle = true;
        pager.loadImageForSlider();

        if (pagerPageNumber.getVisibility() == View.INVISIBLE) {
            pagerPageNumber.setVisibility(View.VISIBLE);
        }
        // Shows a 1-based index over the page count; index 0 of 3 pages reads "1/3".
        pagerPageNumber.setText(Integer.toString(selected_image_id + 1) + "/" + Integer.toString(DocumentSession.pages.size()));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        // The bottom panel's height is the screen height times the camera screen's
        // bottomPanelRatio, so both screens use the same proportion.
        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * CameraAlrenoActivity.bottomPanelRatio));
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(bottomLayoutParams);
        //
        addButton = (BcgButtonView) bottomLayout.findViewById(R.id.add_btn);
        addButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // Opens the camera for this document and finishes the pager.
                start_camera_activity();
            }
        });
        shareButton = (BcgButtonView) bottomLayout.findViewById(R.id.share_btn);
        shareButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // The bottom share button opens the panel with singlePage true; if the panel is
                // already visible, the same call closes it.
                showShareView(true);
            }
        });

        // Reset at the end so a later rename has to set the flag again before calling this method.
        cameAfterRename = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_pager, menu);
        // Items are tinted after inflation and before the superclass call returns the menu for
        // display.
        MenuTinter.tint(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer PagerActivity may already have replaced the static shareView. The context check
        // clears the field only when it still holds this instance's view.
        if (shareView != null && shareView.getContext() == this) shareView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Share targets are reloaded on each resume and the grid is rebuilt, so targets installed
        // or removed while the activity was paused are reflected.
        AppData.refreshShareItems(this);
        shareView.populateGrid(This, (LinearLayout) shareView.findViewById(R.id.scroll_layout), AppData.shareItems);


        check_ocr_btn_state();

        //refresh the current pager item
        try {
            // The page is refreshed as in the idle-swipe handler, without clearValues. A failure
            // is only logged, so the rest of onResume still runs.
            PagerView pagerView = PagerAdapter.get(pager.getCurrentItem());

            pagerView.initiated = false;
            pagerView.isCurrentBMP = false;
            pagerView.log_test_isCurrentBMP("(onResume)");

            pager.loadImageForSlider();
        } catch (Exception e) {
            AppData.logError(AppData.logTag, "refresh current pager item in onResume ERROR");
            e.printStackTrace();
        }
        // Returning from editor, OCR or share screens brings back a clean screen: the share panel,
        // the menu and the dim layer are all closed here.
        pagerAdapter.notifyDataSetChanged();

        //hide all dialogs
        if (shareView.getVisibility() == View.VISIBLE) {
            shareView.startAnimation(shareViewAnimationHideView);
        }
        if (more_menu_layout.is_showed()) {
            more_menu_layout.toggle_visibility();
            if (touchInterceptor.getVisibility() == View.VISIBLE)
                touchInterceptor.setVisibility(View.INVISIBLE);
        }
        if (touchInterceptor.getVisibility() == View.VISIBLE)
            touchInterceptor.setVisibility(View.INVISIBLE);

        boolean x = SettingsStore.ratePrompted;
        Log.e("rate", Boolean.toString(x));

        // The rate prompt appears only when ShareView.canShare is set, AppData.isInitialized is
        // false and the stored ratePrompted flag is false. canShare is cleared before posting, so
        // later resumes skip the prompt until canShare is set again.
        if (ShareView.canShare) {
            if (!AppData.isInitialized && !x) {
                ShareView.canShare = false;
                // The dialog is posted 50 ms after onResume on a Handler created here on the UI
                // thread, rather than shown inside onResume itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRateUsDialog();
                    }
                }, 50);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shareView.getVisibility() == View.VISIBLE) {
                shareView.startAnimation(shareViewAnimationHideView);
                return true;
            } else if (more_menu_layout.is_showed()) {
                more_menu_layout.toggle_visibility();
                touchInterceptor.setVisibility(View.INVISIBLE);
                return true;
            }

            returnToArchive();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Converts using the horizontal physical dpi over the 160 dpi baseline, not the display
     * density. With an xdpi of 320, 40 dp gives Math.round(40 × 2) = 80 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Sizes the side padding so the neighbouring pages peek in at the edges. The calculation is
     * posted to the pager so it reads the pager's width and height when the runnable runs, not
     * during onCreateInit.
     */
    public void adjustPagerPaddings() {
        if (DocumentSession.pages.size() < 1)
            return;

        pager.post(new Runnable() {
            @Override
            public void run() {
                pagerPadding = 0;
                final int de_fault_padding = dpToPx(40);
                float base_ratio = (float) pager.getHeight() / (float) pager.getWidth();
                float hight_ratio = 0.0f;

                // Finds the tallest height-to-width ratio among all pages, since one shared
                // padding has to fit the tallest page.
                for (int i = 0; i < DocumentSession.pages.size(); i++) {
                    float cur_ratio = (float) DocumentSession.pages.get(i).getHeight() / (float) DocumentSession.pages.get(i).getWidth();
                    if (cur_ratio > hight_ratio) {
                        hight_ratio = cur_ratio;
                    }
                }

                // Example: a pager of 1080×1500 has a base ratio of 1.39. If the tallest page
                // ratio is 1.5, the padding is (1080 − 1500/1.5)/2 = 40 px, and it is raised to
                // the dpToPx(40) minimum when that is larger. If no page is taller than the pager,
                // the minimum is used directly.
                if (!(hight_ratio <= base_ratio)) {
                    pagerPadding = (int) (pager.getWidth() - pager.getHeight() / hight_ratio);
                    pagerPadding /= 2;
                    if (pagerPadding < de_fault_padding)
                        pagerPadding = de_fault_padding;
                } else {
                    pagerPadding = de_fault_padding;
                }

                // A single page gets no side padding, so it fills the full width.
                if (DocumentSession.pages.size() == 1) {
                    pagerPadding = 0;
                }

                // Disabling clipToPadding lets adjacent pages draw inside the padding; the 20 dp
                // margin separates them.
                pager.setClipToPadding(false);
                pager.setPadding(pagerPadding, 0, pagerPadding, 0);
                pager.setPageMargin(dpToPx(20));
            }
        });
    }

    /**
     * Reapplies the stored padding without waiting for layout. Only the one-page case is
     * recalculated, to zero. The pager then returns to selected_image_id.
     */
    public void adjustPagerPaddingsOnChange() {
        if (DocumentSession.pages.size() < 1)
            return;
        Log.e("call", "pagerOnChange");
        if (DocumentSession.pages.size() == 1) {
            pagerPadding = 0;
        }

        pager.setClipToPadding(false);
        pager.setPadding(pagerPadding, 0, pagerPadding, 0);
        pager.setPageMargin(dpToPx(20));
        pager.setCurrentItem(selected_image_id);
    }

    private void update_page_number_tv() {
        // Reads the live pager position and session size, so it stays correct after deletions and
        // swipes.
        pagerPageNumber.setText(Integer.toString(pager.getCurrentItem() + 1) +
                "/" + Integer.toString(DocumentSession.pages.size()));
    }

    public void returnToGridView() {
        // Opens the document grid screen for the same doc id and finishes the pager.
        Intent intent = new Intent(getApplicationContext(), DocumentActivity.class);
        intent.putExtra("doc id", doc_id);

        startActivity(intent);
        finish();
    }

    public void returnToArchive() {
        // Opens the archive and finishes the pager. The delete, back and key paths all leave
        // through here.
        startActivity(new Intent(this, ArchiveActivity.class));

        finish();
    }

    private void start_camera_activity() {
        // Hands the camera the selected index and doc id, so it can return to this document, then
        // finishes the pager.
        Intent cameraIntent = new Intent(this, CameraAlrenoActivity.class);
        cameraIntent.putExtra("came from", PagerActivity.class.getSimpleName());
        cameraIntent.putExtra(SELECTED_ID, selected_image_id);
        cameraIntent.putExtra("doc id", doc_id);
        PagerActivity.this.startActivity(cameraIntent);
        finish();
    }

    //============================== FOR SHARE RATE ===============================

    public void showRateUsDialog() {
        // Builds the rate prompt with a custom layout. The dialog cannot be cancelled, so the user
        // must pick a button or tap the layout.
        android.view.LayoutInflater inflater = LayoutInflater.from(this);
        final View layout = inflater.inflate(R.layout.rate_us_layout, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle));
        final AlertDialog rateDialog =
                builder.setTitle(R.string.rateApp)
                        .setMessage(R.string.rateAppMessage)
                        .setIcon(R.drawable.prime_scanner_72)
                        .setView(layout)

                        .setCancelable(false)

                        .setPositiveButton(R.string.fivestars, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                registerRateEvent();
                            }
                        })
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining sets AppData.isInitialized, which the condition in
                                // onResume checks to keep the prompt from reappearing.
                                AppData.isInitialized = true;

                            }
                        })

                        .create();

        // A tap anywhere on the custom layout counts as choosing to rate, and dismisses the dialog
        // by hand because no button closed it.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerRateEvent();
                rateDialog.dismiss();
            }
        });

        // The dialog shows only while the current instance is alive and not finishing, since the
        // call is delayed after onResume.
        if (This != null && !This.isFinishing()) {
            rateDialog.show();
        }
    }

    /**
     * Records the rating in memory and in settings, then opens the app's store page through the
     * market URI scheme. If no activity handles that scheme, it opens the same listing over http
     * instead.
     */
    public void registerRateEvent() {
        AppData.isInitialized = true;
        SettingsStore.saveBoolean("Rate", true);
        SettingsStore.ratePrompted = true;
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY, NEW_DOCUMENT and MULTIPLE_TASK open the store in its own task, which is not
        // kept in history once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    /**
     * Overwrites the current page image with its saved original, then refreshes the page. The page
     * index is read in onPreExecute on the UI thread, so a swipe during the background work cannot
     * change which page is restored.
     */
    private void restoreOriginalImage() {
        final AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {

            int current_item_id;
            PageItem currentImageItem;
            PagerView currentPagerView;
            boolean isHaveError;

            @Override
            protected void onPreExecute() {
                showBeautifulBar();
                isHaveError = false;
                current_item_id = pager.getCurrentItem();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Loads the oriented original from originalDir using the same %03d index naming,
                // writes it over the page image, updates the page item, then prepares the display
                // bitmap. Any exception sets the error flag instead of escaping the task.
                try {
                    currentImageItem = DocumentSession.pages.get(current_item_id);
                    currentPagerView = PagerAdapter.get(current_item_id);

                    Dimensions.bmp = BitmapLoader.loadOriented(AppFolders.originalDir + String.format("%03d.jpg",
                            current_item_id));
                    CapturedPhotoProcessor.saveBitmapToFile(Dimensions.bmp, currentImageItem.getImagePath());
                    CapturedPhotoProcessor.writePage(Dimensions.bmp, currentImageItem);
                    currentPagerView.privateBMP = currentImageItem.getBitmap();

                    Dimensions.createBitmapForDisplaying();

                } catch (Exception e) {
                    e.printStackTrace();
                    isHaveError = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideBeautifulBar();
                touchInterceptor.setVisibility(View.INVISIBLE);

                // On failure the view is only redrawn. On success it is marked as holding a
                // current bitmap, with initiated cleared, so the restored image is drawn.
                if (isHaveError) {
                    ToastHelper.showTextToastOnUiWithDuration(This, "Restore image Error !", Toast.LENGTH_LONG);
                    currentPagerView.invalidate();
                } else {
                    currentPagerView.initiated = false;
                    currentPagerView.isCurrentBMP = true;
                    currentPagerView.log_test_isCurrentBMP("(restoreOriginalImage)");
                    PagerAdapter.get(current_item_id).invalidate();
                    ToastHelper.showTextToastOnUiWithGravity(PagerActivity.this, getString(R.string.image_restored), Gravity.CENTER);
                }
            }
        };
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Confirms a restore. Yes runs restoreOriginalImage, which hides the dim layer when it
     * finishes; No hides the dim layer itself.
     */
    void showDialogForRestore() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(PagerActivity.this, R.style.AlertDialogRenameStyle));
        AlertDialog dialog = builder
                .setTitle(R.string.restoreOriginalDialogTitle)
                .setMessage(R.string.restoreOriginalDialogMessage)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreOriginalImage();
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        touchInterceptor.setVisibility(View.INVISIBLE);
                    }
                })
                .create();
        dialog.show();
    }

    public void showRenameProjectDialog(final String old_name) {
        android.view.LayoutInflater inflater = LayoutInflater.from(PagerActivity.this);
        final View added_layout = inflater.inflate(R.layout.editvaluemenutext, null);
        final EditText et = (EditText) added_layout.findViewById(R.id.colorSection).findViewById(R.id.objectName);
        // The cursor goes to the end of the old name, and select-all-on-focus lets typing replace
        // the whole name.
        et.setText(old_name);
        et.setSelection(et.getText().length());
        et.setSelectAllOnFocus(true);
        AlertDialog renameDialog;
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(PagerActivity.this, R.style.AlertDialogRenameStyle));

        renameDialog = builder.setView(added_layout)
                .setPositiveButton(R.string.action_rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String new_name = et.getText().toString();

                        // The rename runs asynchronously. When the callback reports false, the
                        // screen is rebuilt through onCreateInit with cameAfterRename set, so the
                        // current page and padding are kept, and the new name is shown in the
                        // header and share panel.
                        DocumentArchive.renameDocumentFiles(PagerActivity.this, old_name, new_name, new OnFinishBoolListener() {
                            @Override
                            public void onFinish(boolean result) {
                                if (!result) {
                                    pagerAdapter.notifyDataSetChanged();
                                    cameAfterRename = true;
                                    onCreateInit();
                                    documentName.setText(AppFolders.newDocumentName);
                                    shareView.fileName = AppFolders.newDocumentName;
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        renameDialog.setCancelable(true);
        // The transparent window background lets the custom layout supply the dialog's visible
        // shape.
        renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        renameDialog.show();
        // The focus flags are cleared after show, and the soft input is set to stay visible, so
        // the keyboard opens with the name field ready to edit.
        renameDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Toggles the share panel. Opening sets the current-page share mode and the singlePage flag,
     * refreshes the size, then makes the scroll area twice the height of one grid layer, scrolled
     * to the top. Closing runs the hide animation, whose listener makes the panel invisible.
     */
    public void showShareView(boolean singlePage) {
        if (shareView.getVisibility() == View.INVISIBLE) {
            shareView.shareMode = shareView.modeCurrentPage;
            shareView.singlePage = singlePage;
            shareView.updateFileSize();

            ScrollView scrollView = (ScrollView) shareView.findViewById(R.id.shareGrid);
            shareView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            int curWeight = 2;

            lp.height = curWeight * shareView.gridLayer.getHeight();
            scrollView.setLayoutParams(lp);
            scrollView.scrollTo(0, 0);
        } else {
            shareView.startAnimation(shareViewAnimationHideView);
            touchInterceptor.setVisibility(View.INVISIBLE);
        }
    }

    /////////////////////// Beautiful Loading Bar ///////////////////////
    public static void hideKeyboard(Activity activity) {
        // When nothing has focus, a new unattached View stands in so there is still a window token
        // to pass to the input method manager.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null)
            currentFocusedView = new View(activity);
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    /**
     * Each call inflates a new dialog and replaces the static beautifulLoadingBar reference. Glide
     * plays the raw GIF in the centre image.
     */
    public void createBeautifulLoadingBar() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View logoAnimation = inflater.inflate(R.layout.loadinglogolayout, null);
        ImageView centralAnimation = (ImageView) logoAnimation.findViewById(R.id.centralAnimation);

        com.bumptech.glide.Glide.with(This).load(Integer.valueOf(R.raw.loadinggif)).into(centralAnimation);
        AlertDialog.Builder beautifulLoadingBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, null));

        beautifulLoadingBar = beautifulLoadingBuilder
                .setView(logoAnimation)
                .create();

        beautifulLoadingBar.setCancelable(true);
        beautifulLoadingBar.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        beautifulLoadingBar.show();

        // The attributes are set after show, copied from the live window, so the dialog sits
        // centred at a fixed 110 dp square.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(beautifulLoadingBar.getWindow().getAttributes());
        lp.gravity = Gravity.CENTER;
        lp.width = dpToPx(110);
        lp.height = dpToPx(110);
        beautifulLoadingBar.getWindow().setAttributes(lp);
    }

    /**
     * Skips creating the dialog when the current instance is gone or finishing, because showing a
     * dialog then would fail.
     */
    public void showBeautifulBar() {
        if (This != null && !This.isFinishing())
            createBeautifulLoadingBar();
    }

    /**
     * Cancels only the most recently created bar, and only while it is showing; repeated calls are
     * harmless.
     */
    public void hideBeautifulBar() {
        if (beautifulLoadingBar != null && beautifulLoadingBar.isShowing())
            beautifulLoadingBar.cancel();
    }

    public void hideMoreButtons() {
        // Closes the more-menu and its dim layer when open; it does nothing otherwise.
        if (more_menu_layout.is_showed()) {
            more_menu_layout.toggle_visibility();
            if (touchInterceptor.getVisibility() == View.VISIBLE)
                touchInterceptor.setVisibility(View.INVISIBLE);
        }
    }

    public void deleteCurrentPage() {
        // Deletes whichever page is on screen, after the confirmation dialog in deletePage.
        deletePage(pager.getCurrentItem());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////// ON ACTIVITY RESULT

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles every result the same way, whatever the request code. The edited flag is read
        // and then cleared, so only one return triggers a reload.
        super.onActivityResult(requestCode, resultCode, data);

        AppData.logError(AppData.logTag, "onActivityResult (PagerActivity)");

        PagerView pagerView = PagerAdapter.get(pager.getCurrentItem());
        // After an edit the view is marked stale and the slider images are reloaded. Without an
        // edit, the view keeps its bitmap and is marked current.
        if (PhotoEditorActivity.isChangedImage) {
            PhotoEditorActivity.isChangedImage = false;
            pagerView.isCurrentBMP = false;
            pagerView.log_test_isCurrentBMP("(onActivityResult)");
            pagerView.initiated = false;
            pagerView.invalidate();
            PagerActivity.pager.loadImageForSlider();
        } else {
            pagerView.initiated = false;
            pagerView.isCurrentBMP = true;
            pagerView.log_test_isCurrentBMP("(onActivityResult)");
            pagerView.invalidate();
        }

        // Swiping is turned back on on return, in case another screen turned off the shared flag.
        CustomViewPager.swipeable = true;
    }

}
