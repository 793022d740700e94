/*
 * Shows the finished page image in a ShareView and sends the user on from there. From this screen
 * the user can save the page and open the pager, share it, go back to the camera, import more
 * pages, edit the image in the photo editor, or run OCR over it. The current bitmap is the static
 * Dimensions.image, and each way out first writes it to disk through FileHelper before it starts
 * or finishes other activities. The LoadState field blocks actions while an edited bitmap is being
 * reloaded after PhotoEditorActivity returns, and a back press during that reload only takes
 * effect once the reload ends. While ocrManager.running is true, the back, title, done and share
 * controls all ask for a cancel instead of doing their usual action.
 */
package com.alreno.photoscannerpdfpro.ForShareView;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.EditModeView;
import com.alreno.photoscannerpdfpro.EditOCRTextActivity;
import com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForFilters.FilterActivity;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.GalleryView;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.AlrenoCamera.MenuHelper;
import com.alreno.photoscannerpdfpro.MainScreen;
import com.alreno.photoscannerpdfpro.NewApiAlrenoCamera.NewApiAlrenoCameraActivity;
import com.alreno.photoscannerpdfpro.PDFSettingsView;
import com.alreno.photoscannerpdfpro.PhotoEditor.PhotoEditorActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.ShareDocumentActivity;
import com.alreno.photoscannerpdfpro.Utils.BlueLineAnimator;
import com.alreno.photoscannerpdfpro.Utils.ConnectivityHelper;
import com.alreno.photoscannerpdfpro.Utils.FileHelper;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.ocr.OcrSession;

import java.util.concurrent.TimeUnit;

public class ShareImageActivity extends AppCompatActivity {

    ShareView shareView;
    FloatingActionButton doneButton, shareButton;
    private TextView titleView;
    /**
     * Static reference set in onCreate, so that finishOtherActivities and returnToCamera can call
     * finish on this screen through the class.
     */
    public static ShareImageActivity instance;
    public static boolean returnedFromEditor;
    /**
     * Path of the temporary JPEG that is handed to the photo editor and decoded again by
     * restoreBitmap; it is set in onCreate.
     */
    public static String imagePath;

    /**
     * Holds the running and canBeCancelled flags that every click and key handler here checks
     * before it does its normal action.
     */
    private OcrManager ocrManager = new OcrManager();

    ProgressDialog progressDialog;

    private BlueLineAnimator blueLineHelper;

    /**
     * START means an edited bitmap is waiting to be reloaded, and FINISH means the screen is idle.
     * WAITING_FINISH_AFTER_INTERRUPTION means back was pressed during START, so the pending task
     * calls leaveScreen when it completes instead of showing the image.
     */
    enum LoadState{
        START,
        FINISH,
        WAITING_FINISH_AFTER_INTERRUPTION
    }
    LoadState state;

    @Override
    public void setTitle(CharSequence title) {
        // The text is kept in the static title field as a String before it is handed to the action
        // bar.
        ShareImageActivity.title = title.toString();
        getSupportActionBar().a(ShareImageActivity.title);
    }

    public static Toolbar toolbar;
    public static String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.share_activity_layout);

        // One dialog is shared by the done task and the leaveScreen reload task; it can be
        // cancelled, so back may dismiss it early.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.progressDialogLoading));

        //setting new toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        getSupportActionBar().b(true);
        getSupportActionBar().setElevation(4.f);
        getSupportActionBar().a(getResources().getString(R.string.iconBack));

        //getting titleView object
        for(int i=0;i<toolbar.getChildCount();i++){
            View view = toolbar.getChildAt(i);
            if ((view instanceof TextView)) {
                titleView = ((TextView) view);
                break;
            }
        }


        blueLineHelper = new BlueLineAnimator(this, findViewById(R.id.blueLine));

        shareView = findViewById(R.id.shareView_for_share_activity);
        doneButton = findViewById(R.id.done_btn);
        shareButton = findViewById(R.id.share_btn);

        // The progress bar has to be handed to ocrManager before any OCR can start.
        ocrManager.progressBar = (ProgressBar) findViewById(R.id.pb_share_activity);

        setupListeners();

        // The file name is fixed, so every editor or share round trip overwrites the previous
        // temporary copy.
        imagePath = GalleryView.recentPagesPath + "forShareView.jpg";

        // Starting in FINISH enables the camera, gallery, done and share actions right away.
        state = LoadState.FINISH;
        Log.e("TEST", "onCreate (ShareImageActivity)");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // No items are inflated while OCR runs, so the camera, gallery and more actions are
        // missing from any menu that is built during recognition.
        if(!ocrManager.running) inflater.inflate(R.menu.action_bar_share_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // During OCR, home acts as cancel; if canBeCancelled is still false the press is
                // dropped rather than leaving the screen.
                if(ocrManager.running) { if (ocrManager.canBeCancelled) ocrManager.cancel(); }
                else if(state == LoadState.START) state = LoadState.WAITING_FINISH_AFTER_INTERRUPTION;
                else if(state == LoadState.FINISH) leaveScreen();
                break;
            case R.id.camera:
                // Camera and gallery work only in FINISH, so neither one saves Dimensions.image
                // while restoreBitmap may still be replacing it.
                if(state == LoadState.FINISH)returnToCamera();
                break;
            case R.id.gallery:
                if(state == LoadState.FINISH)show_gallery_popup(findViewById(R.id.gallery));
                break;
            case R.id.more:
                // The more popup is not gated by state; its OCR and editor entries use whatever
                // bitmap is current.
                showMorePopup(toolbar.findViewById(R.id.more));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // handle button activities
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Order matters: OCR cancel comes first, then the reload states. A back press in START
        // switches to WAITING_FINISH_AFTER_INTERRUPTION and is consumed, and later presses are
        // consumed too until the pending task calls leaveScreen itself. Keys other than back go
        // straight to super.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) ) {
            if(ocrManager.running) { if (ocrManager.canBeCancelled) ocrManager.cancel(); return true; }
            if(state==LoadState.START) { state = LoadState.WAITING_FINISH_AFTER_INTERRUPTION; return true; }
            if(state==LoadState.WAITING_FINISH_AFTER_INTERRUPTION) return true;
            leaveScreen();
            return true;
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    public void show_more_popup(View view) {

    }

    /**
     * Offers the photo editor or OCR; choosing OCR opens a second popup anchored to the same
     * toolbar view.
     */
    void showMorePopup(final View view){
        final PopupMenu popup;
        popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.popup_in_share_view_action_menu);
        MenuHelper.setupPopup(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()){
                    case R.id.edit_opt_share_view:
                        openPhotoEditor();
                        break;
                    case R.id.ocr_opt_share_view:
                        showOcrPopup(view);
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        });
        popup.show();
    }

    /**
     * Each open option finishes the flow activities and saves the current image to
     * MainScreen.selectedPath, then hands over to GalleryView.
     */
    void show_gallery_popup(View view) {
        final PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.popupopenmenu);
        MenuHelper.setupPopup(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {

                    case R.id.openPDF:
                        openPdf();
                        break;

                    case R.id.openJPGbrowse:
                        openJpgBrowser();
                        break;

                    case R.id.openJPGgallery:
                        openJpgGallery();
                        break;

                    default:
                        result = false;
                }
                return result;
            }
        });
        popup.show();
    }

    void showOcrPopup(View view){
        final PopupMenu popupOCR;
        popupOCR = new PopupMenu(view.getContext(), view);
        popupOCR.inflate(R.menu.popupocrmenu);

        final MenuItem menu_item_startOCR_in_share_view = popupOCR.getMenu().getItem(0);
        String value = menu_item_startOCR_in_share_view.getTitle().toString();

        // Keeps only the first word of the first item's title and appends the current OCR
        // language; for example "Start recognition" with language "English" becomes "Start
        // (English)".
        String[] splitted_string = value.split(" ");
        if(splitted_string != null) value = splitted_string[0];//use first share_word in title
        value += " (" + MainScreen.ocrLanguageName + ")"; //set title
        menu_item_startOCR_in_share_view.setTitle(value);

        // Every item is forced visible, whatever the menu resource sets.
        for (int i = 0; i < popupOCR.getMenu().size(); i++)
            popupOCR.getMenu().getItem(i).setVisible(true);

        popupOCR.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item2) {
                boolean result=true;
                switch (item2.getItemId()){
                    case R.id.startOCR:
                        startOcr();
                        break;
                    case R.id.changeOCRlanguage:
                        // Changing the language registers a listener that starts OCR as soon as
                        // the selection finishes; OcrListener.onFinish clears it again afterwards.
                        GalleryView.pdfSettingsView.setOnFinishLanguageSelectionListener(new PDFSettingsView.OnFinishLanguageSelectionListener() {
                            @Override
                            public void onFinish() {
                                startOcr();
                            }
                        });
                        GalleryView.pdfSettingsView.showLanguageSelector(shareView.getContext());
                        break;
                    default:
                        result=false;
                }
                return result;
            }
        });
        popupOCR.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped completely while OCR runs. Otherwise the blue line animates only when the device
        // is online and this is not the pro version, and the view is redrawn after coming back
        // from another screen.
        if(!ocrManager.running){
            if (!ConnectivityHelper.isOnline(this) || MainScreen.proVersion) {
                blueLineHelper.hide();
                blueLineHelper.stopAnimation();
            }
            else{
                blueLineHelper.show();
                blueLineHelper.startAnimation();
            }
            shareView.invalidate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            toolbar = null;
        }
    }

    void setupListeners(){
        //back button listener
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ocrManager.running){  if (ocrManager.canBeCancelled) ocrManager.cancel(); }
                else if(state == LoadState.START) state = LoadState.WAITING_FINISH_AFTER_INTERRUPTION;
                else if(state == LoadState.FINISH) leaveScreen();
            }
        });

        // OcrListener restores the buttons and the action bar whenever OCR ends.
        ocrManager.setOnFinishListener(new OcrListener());

        // Done saves the page in the background, marks the last page as selected, sets
        // Dimensions.imageSaved and then opens the pager. It does nothing while a reload is
        // pending.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ocrManager.running)  {
                    if (ocrManager.canBeCancelled) ocrManager.cancel();
                }
                else if(state == LoadState.FINISH) {
                    //close screen
                    new AsyncTask<Void,Void,Void>(){
                        boolean writeFailed;
                        @Override
                        protected void onPreExecute() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.show();
                                }
                            });

                        }
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // write new file
                            try {
                                // A failed write is logged and reported, and the task then
                                // neither selects the last page nor opens the pager.
                                FileHelper.writeNewImageToScannerSystem(ShareImageActivity.this, MainScreen.selectedPath, Dimensions.image, true);
                            }
                            catch (Exception e){
                                Log.e("TEST", "Error in writeNewImageToScannerSystem !");
                                e.printStackTrace();
                                writeFailed = true;
                                return null;
                            }
                            // Points at the last index of GalleryView.pages; for example, 5 pages
                            // give index 4, and an empty list gives -1.
                            GalleryView.selectedPosition = GalleryView.pages.size() - 1;
                            Dimensions.imageSaved = true;
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
                                }
                            });
                            if(writeFailed) { ToastHelper.show(getBaseContext(), "save image error", Toast.LENGTH_SHORT); return; }
                            // Runs on the UI thread after the dialog is dismissed; openPager
                            // finishes this activity along with the others.
                            openPager();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ocrManager.running) {  if (ocrManager.canBeCancelled) ocrManager.cancel();  }
                else if(state == LoadState.FINISH) openShareDocument();
            }
        });
    }

    /**
     * Finishes every flow activity that still has a live static instance, including this one; the
     * new-API camera is finished only when MainScreen.useNewCamera is set.
     */
    private void finishOtherActivities() {
        if (FilterActivity.instance != null) FilterActivity.instance.finish();
        if (CheckContourActivity.instance != null) CheckContourActivity.instance.finish();
        if (ShareImageActivity.instance != null) ShareImageActivity.instance.finish();
        if (CameraAlrenoActivity.instance != null) CameraAlrenoActivity.instance.finish();
        if(MainScreen.useNewCamera && NewApiAlrenoCameraActivity.instance != null) NewApiAlrenoCameraActivity.instance.finish();
    }

    /**
     * The image is written back to selectedPath before the camera opens. Only the contour and
     * filter screens are closed here, and this screen is finished last, after openCamera has been
     * called.
     */
    private void returnToCamera() {
        FileHelper.saveImage(MainScreen.selectedPath, Dimensions.image, true);
        if (CheckContourActivity.instance != null) CheckContourActivity.instance.finish();
        if (FilterActivity.instance != null) FilterActivity.instance.finish();
        MainScreen.cameraOpener.openCamera(true);
        if (ShareImageActivity.instance != null) ShareImageActivity.instance.finish();
    }

    private void openJpgGallery() {
        finishOtherActivities();
        FileHelper.saveImage(MainScreen.selectedPath, Dimensions.image, true);
        MainScreen.galleryView.new OpenGalleryTask().execute();
    }

    private void openJpgBrowser() {
        finishOtherActivities();
        FileHelper.saveImage(MainScreen.selectedPath, Dimensions.image, true);
        MainScreen.galleryView.browseJpg();
    }

    private void closeActivity(){
        finish();
    }

    private void openPager() {
        finishOtherActivities();
        startActivity(new Intent(this, PagerActivity.class));
    }

    /**
     * The image is written twice: to imagePath, and back to selectedPath. The share screen is then
     * started in SHARE_VIEW mode before the flow activities, this one included, are finished.
     */
    private void openShareDocument() {
        FileHelper.saveBitmap(Dimensions.image, imagePath);
        ShareDocumentActivity.shareMode = ShareDocumentActivity.ShareMode.SHARE_VIEW;
        FileHelper.saveImage(MainScreen.selectedPath, Dimensions.image, true);

        startActivity(new Intent(this, ShareDocumentActivity.class));
        finishOtherActivities();
    }

    private void openPdf() {
        finishOtherActivities();
        FileHelper.saveImage(MainScreen.selectedPath, Dimensions.image, true);
        MainScreen.galleryView.importPdf();
    }

    /**
     * The editor gets its input through static fields and gets imagePath as its input path.
     * Request code 1 is not checked; onActivityResult looks at PhotoEditorActivity.imageEdited
     * instead.
     */
    private void openPhotoEditor() {
        FileHelper.saveBitmap(Dimensions.image, imagePath);
        PhotoEditorActivity.inputPath = imagePath;
        PhotoEditorActivity.openMode = PhotoEditorActivity.OpenMode.SHARE_VIEW;
        startActivityForResult(new Intent(this, PhotoEditorActivity.class), 1);
    }

    /**
     * With filters off the screen simply closes. With filters on and Dimensions.checkContourOnBack
     * set, the original image is reloaded from selectedPath and CheckContourActivity opens. In
     * every other case the screen just closes.
     */
    private void leaveScreen(){
        if (MainScreen.filterMode == MainScreen.FilterMode.OFF) closeActivity();
        else if(Dimensions.checkContourOnBack) new AsyncTask<Void, Void, Void>() {
            boolean loadFailed;
            @Override
            protected void onPreExecute() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            progressDialog.show();
                    }
                });
                loadFailed = false;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try
                {
                    Dimensions.image = BitmapFactory.decodeFile(MainScreen.selectedPath);
                    Dimensions.updateDisplayImage();
                }
                catch (Exception e){
                    loadFailed = true;
                    e.printStackTrace();
                }
                catch (Error e){
                    loadFailed = true;
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                onLoaded(aVoid);
            }
            private void onLoaded(Void aVoid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
                    }
                });

                // On success CheckContourActivity is told it was not started from the camera and
                // is opened before this screen closes; on failure the screen only closes.
                if(!loadFailed){
                    CheckContourActivity.startedFromCamera = false;
                    startActivity(new Intent(ShareImageActivity.this, CheckContourActivity.class));
                    closeActivity();
                } else closeActivity();

            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else closeActivity();
    }

    /**
     * Hides done and share and puts a cancel label and icon on the action bar. The work is posted
     * through runOnUiThread, so callers on any thread may use it.
     */
    private void showCancelMode(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doneButton.setVisibility(View.INVISIBLE);
                shareButton.setVisibility(View.INVISIBLE);

                getSupportActionBar().a(getResources().getString(R.string.Cancel));
                getSupportActionBar().a(getResources().getDrawable(R.drawable.ic_cancel_small));
                getSupportActionBar().g();
            }
        });

    }
    /**
     * Reverses showCancelMode: the buttons come back, the back label returns and the custom icon
     * is removed.
     */
    private void showDoneMode(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doneButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);

                getSupportActionBar().a(getResources().getString(R.string.iconBack));
                getSupportActionBar().a((Drawable)null);
                getSupportActionBar().g();
            }
        });

    }

    // gives a fast back press up to 300 ms to interrupt before the edited bitmap is restored
    private void waitForBackPress(){
        Log.e("TEST", "waitingFastBackButtonPressed (ShareImageActivity)");
        // Polls every 20 ms for up to 300 ms and stops early once state leaves START. For example,
        // with no back press the counter drops 300, 280 and so on to 0 after 15 sleeps; a press at
        // about 100 ms ends the loop after about 5 sleeps.
        new AsyncTask<Void,Void,Void>(){
            private final long timeoutMs = 300;
            @Override
            protected Void doInBackground(Void... voids) {
                long timeout_counter = timeoutMs;
                while (timeout_counter>0 && state == LoadState.START){
                    try { TimeUnit.MILLISECONDS.sleep(20); timeout_counter -= 20; } catch (InterruptedException e) { e.printStackTrace(); }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                // A back press during the wait leaves the screen; otherwise the edited bitmap is
                // reloaded.
                if(state == LoadState.WAITING_FINISH_AFTER_INTERRUPTION){
                    state = LoadState.FINISH;
                    Log.e("TEST", "interruption of loading task (ShareImageActivity) in waitingFastBackButtonPressed");
                    leaveScreen();
                }
                else restoreBitmap();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void restoreBitmap(){
        new AsyncTask<Void, Void, Void>(){
            boolean decodeFailed;

            @Override
            protected Void doInBackground(Void... voids) {
                decodeFailed = false;
                // These are shared static options on EditModeView, so this full-resolution
                // ARGB_8888 setting stays in place for any later user of them.
                EditModeView.bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                EditModeView.bitmapOptions.inSampleSize = 1;
                String pathForLoadImage = imagePath;
                Log.e("TEST", "pathForLoadImage: "+ pathForLoadImage);
                try {
                    // The state is checked again because back may have been pressed after the wait
                    // ended, and in that case the decode is skipped.
                    if(state != LoadState.WAITING_FINISH_AFTER_INTERRUPTION) {
                        Bitmap decoded = BitmapFactory.decodeFile(pathForLoadImage, EditModeView.bitmapOptions);
                        // BitmapFactory returns null for an unreadable file rather than throwing,
                        // so null is counted as a failure and the previous image is kept.
                        decodeFailed = decoded == null;
                        if (!decodeFailed) {
                            Dimensions.image = decoded;
                            Dimensions.updateDisplayImage();
                        }
                    }
                } catch (RuntimeException e) {
                    decodeFailed = true;
                } catch (OutOfMemoryError e) {
                    decodeFailed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A back press during the decode wins: the result is dropped and the screen is
                // left.
                if(state == LoadState.WAITING_FINISH_AFTER_INTERRUPTION) {
                    Log.e("TEST", "interruption of loading task (ShareImageActivity) in restoreBitmap ");
                    state = LoadState.FINISH;
                    leaveScreen();
                    return;
                }

                state = LoadState.FINISH;

                // On success the view hidden in onActivityResult becomes visible again; on failure
                // it stays hidden and only a toast is shown.
                if(decodeFailed) ToastHelper.show(getBaseContext(), "restore bitmap error", Toast.LENGTH_SHORT);
                else {  shareView.setVisibility(View.VISIBLE); shareView.invalidate(); }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // The static flag decides, not resultCode. An edited image hides the view and starts the
        // back-press window followed by the reload. Otherwise layoutReady is reset so the layout
        // is computed again on the next draw.
        if (PhotoEditorActivity.imageEdited) {
            PhotoEditorActivity.imageEdited = false;

            shareView.setVisibility(View.INVISIBLE);
            state = LoadState.START;
            waitForBackPress();
        }
        else{
            shareView.layoutReady = false;
            shareView.invalidate();
        }

        Log.e("TEST", "onActivityResult (ShareImageActivity)");
    }


    /**
     * For every result the language listener is cleared, the manager is detached, OCR drawing is
     * turned off and done mode comes back. EditOCRTextActivity opens only for NORMALLY with
     * non-null recognized text.
     */
    private class OcrListener implements com.alreno.photoscannerpdfpro.ForShareView.OcrManager.OcrFinishListener{

        @Override
        public void onFinish(OcrManager.OcrResult result) {
            GalleryView.pdfSettingsView.setOnFinishLanguageSelectionListener(null);
            shareView.setOCRmanagerReference(null);
            shareView.ocrEnabled = false;
            shareView.invalidate();
            showDoneMode();
            switch (result){
                case NORMALLY:
                    if(OcrSession.recognizedText != null) startActivity(new Intent(ShareImageActivity.this, EditOCRTextActivity.class));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forces the layout to be computed again, then waits for the next finished onDraw before
     * starting OCR, so the overlay uses fresh geometry. The listener removes itself first so that
     * it fires only once.
     */
    private void startOcr() {
        shareView.layoutReady = false;
        shareView.setOnFinishInvalidateListener(new ShareView.OnFinishInvalidateListener() {
            @Override
            public void onFinished() {
                shareView.setOnFinishInvalidateListener(null);
                shareView.setOCRmanagerReference(ocrManager);

                ocrManager.start(Dimensions.image, shareView, null);
                showCancelMode();
            }
        });
        shareView.invalidate();
    }

}
