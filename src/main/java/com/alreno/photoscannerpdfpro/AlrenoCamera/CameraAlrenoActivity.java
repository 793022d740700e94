/*
 * Runs a document-scanning camera screen on the legacy android.hardware.Camera API. It opens the
 * back camera, hands the preview to a detector that tracks page contours or barcodes, and turns a
 * shutter press into a capture that carries the latest contour only while it is still fresh.
 * Startup runs onCreate → initDisplayMetrics → initViews, and initViews binds every view, installs
 * listeners and calls initCamera. onPause releases the camera through the detector, and onResume
 * rebuilds everything through initViews. Much state is static (camera, parameters, sizes,
 * captureMode, capturing, instance, dialogs) and is shared with helpers such as CameraHelper. The
 * capture mode (single, batch, batch apply, barcode) decides which toolbar buttons are active.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.vision.barcode.Barcode;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Archive.ArchiveActivity;
import com.alreno.photoscannerpdfpro.CustomActivities.ActivityForPurchases;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForBarcodeDetection.BarcodeActivity;
import com.alreno.photoscannerpdfpro.ForBarcodeDetection.BarcodeGraphic;
import com.alreno.photoscannerpdfpro.ForBarcodeDetection.GraphicOverlay;
import com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.ForStartScreen.LaunchActivity3;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Views.ContourView;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Views.MyGLSurfaceView;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.CameraController;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.UI.TakePictureBtn;
import com.alreno.photoscannerpdfpro.Utils.CapturedPhotoProcessor;
import com.alreno.photoscannerpdfpro.Utils.FileUtils;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;
import com.alreno.photoscannerpdfpro.Utils.ViewFadeHelper;

import java.lang.reflect.Method;

/**
 * Also serves as a TextureView.SurfaceTextureListener. An available texture reopens the camera
 * through initCamera, and a destroyed texture stops the detector.
 */
public class CameraAlrenoActivity extends ActivityForPurchases implements TextureView.SurfaceTextureListener {

    // a detected contour older than this is not used for the shot
    private static final long SCAN_TIMEOUT = 1500L;

    /**
     * Built by showLoadingDialog and closed by hideProgress or toggleTorchAndResumePreview; each
     * new showLoadingDialog call replaces the reference.
     */
    public static AlertDialog loadingLogoDialog;

    /**
     * Recomputed on every takePicture call. It is true only when the detector has a non-null
     * contour younger than SCAN_TIMEOUT.
     */
    public static boolean contourFound;

    ProgressBar largeProgress;

    /**
     * Wall-clock milliseconds of the latest onResume.
     */
    public long resumeTime;


    /**
     * Copied from contourView's size at the end of initCamera and used as the full-frame default
     * corners; volatile so a write on one thread is seen by readers on others.
     */
    public volatile int previewWidth = 0, previewHeight = 0;

    /**
     * capturing blocks a second capture while one is running and keeps initCamera's background
     * task from restarting the preview. onCreate, initViews and the failure path of takePicture
     * clear it.
     */
    public static boolean isStarted;
    /**
     * onResume rebuilds the views only when the last recorded stage is ON_PAUSE, so the first
     * resume after onCreate does not initialise everything twice.
     */
    enum LifecycleStage { ON_CREATE, ON_PAUSE};
    public static volatile boolean capturing;
    public static volatile boolean isBusy;
    /**
     * Filled by initDisplayMetrics before initViews runs; used for the bottom panel height and the
     * filter dialog width.
     */
    public static int screenWidth, screenHeight;
    /**
     * Fraction of the screen height given to the bottom panel; for example, a 1920 px tall screen
     * gives (int)(1920 × 0.197) = 378 px.
     */
    public static float bottomPanelRatio = 0.197f;
    private GraphicOverlay<BarcodeGraphic> barcodeOverlay;
    public static int defaultRotation = 90;

    /**
     * Static so CameraHelper and other screens can reach the open camera; replaced by each
     * successful initCamera.
     */
    public static Camera camera;
    public static Camera.Parameters cameraParameters;
    /**
     * Read by initCamera and updatePreviewAspect; updatePreviewAspect does nothing while
     * previewSize is null.
     */
    public static Camera.Size previewSize, pictureSize;

    /**
     * Static; initViews rebinds it, and it is also passed to CameraHelper indirectly through its
     * width and height at capture time.
     */
    public static ContourView contourView;
    public MyGLSurfaceView glView;

    /**
     * Records only ON_CREATE or ON_PAUSE; onResume checks it to decide whether to call initViews
     * again.
     */
    CameraAlrenoActivity.LifecycleStage lifecycleStage;


    /**
     * Set in onCreate and used as the context for dialogs, toasts and the CheckContourActivity
     * intent.
     */
    public static CameraAlrenoActivity instance;
    public static ProgressDialog loadingDialog;

    /**
     * Both come from the starting intent (default -1) and are handed back to PagerActivity when
     * Back returns there.
     */
    int selectedId;
    int docId;

    /**
     * Corners run clockwise from the top-left. initCamera resets them to the whole preview; for a
     * 1080×1500 view that gives (0,0), (1080,0), (1080,1500), (0,1500).
     */
    public Vector2d[] contourCorners = new Vector2d[4];
    /**
     * Owns preview processing. initCamera starts it, releaseDetector and onDestroy stop it,
     * onPause releases the camera through it, and the QR button toggles its barcode mode.
     */
    private CameraController contourDetector = new CameraController();

     ImageView batchImageView, effectImageView;
     ProgressBar indeterminateProgress;


    public CapturedPhotoProcessor bitmapFiles = new CapturedPhotoProcessor();

    /**
     * Never null: String.valueOf turns a missing "came from" extra into the text null, so the
     * isEmpty and contentEquals calls do not throw.
     */
    public String cameFrom = "";
    /**
     * Toggled by the auto-shot row and stored under "AutoShotNew".
     */
    public static boolean autoShotEnabled;
    /**
     * Reset to 0 whenever initViews runs.
     */
    public  static int filterIndex = 0;
    /**
     * Reset in onCreate and shown as text by showBatchApply.
     */
    public static int batchCount = 0;
    /**
     * Child index of the radio button last checked in the filter dialog; it is written to settings
     * only when Apply is pressed.
     */
    public  int pendingFilter = 0;



    DisplayMetrics displayMetrics;
    /**
     * Holds the children of settings_layout except its first and last, in layout order;
     * animateSettingsPanel fades them.
     */
    RelativeLayout settingsPanels[];

    TextView batchCountText;

     TextView autoShotText;
    private TakePictureBtn takePictureButton;
     BcgButtonView flashButton;

    // -----------------------
    //     CAMERA MODE ICONS:

    BcgButtonView qrButton, archiveButton, moreButton, batchModeButton, automaticTrimButton, filtersButton, orientationButton, qualityButton, applyBatchButton;
    // ------------------------------------------------------------------------------------------------
    public enum CaptureMode { SINGLE, BATCH, BATCH_APPLY, BARCODE }
    /**
     * Static and set in onCreate from SettingsStore.batchModeEnabled. switchToBatchMode,
     * switchToSingleMode, onQrModeChanged and showBatchApply change it later.
     */
    public static CaptureMode captureMode;

    /**
     * Sets capturing before anything else, so repeated shutter events do nothing until the flag is
     * cleared. In this method only the failure path clears it.
     */
    public void takePicture() {

        if(!capturing) {

            capturing = true;

            // Non-single modes show the logo loader. It is posted through runOnUiThread so the
            // dialog is built on the UI thread whichever thread calls this.
            if (captureMode != CaptureMode.SINGLE) runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingIfAlive();
                }
            });

            Vector2d[] cont = contourDetector.getContourPoints();

            long lastContourTime = contourDetector.getLastContourTime();
            // Example: a contour seen 1000 ms ago gives 1000 < 1500, so it is used if non-null;
            // one seen 2000 ms ago fails the test and the shot is taken with null instead.
            contourFound = ((System.currentTimeMillis() - lastContourTime) < SCAN_TIMEOUT) && (cont != null);

            AppData.logError(AppData.logTag, "take_the_picture, contour is null: " + (cont == null));
            AppData.logError(AppData.logTag, "last_non_null_contour_time: " + lastContourTime);

            try {
                // The helper gets the contour view's size together with either the fresh contour
                // or null.
                CameraHelper.takePictureWithContour(contourView.getWidth(), contourView.getHeight(), contourFound ? cont : null);
            } catch (Exception e) {
                ToastHelper.showResToastOnUiWithDuration(this, R.string.error, Toast.LENGTH_LONG);
                // On failure the detector is stopped, the camera is reopened, and capturing is
                // cleared so the shutter works again.
                releaseDetector();
                initCamera(null);
                capturing = false;
            }
        }
    }



    /**
     * Uses the system display density and truncates; for example, 110 dp at density 2.75 gives
     * 302.5, which becomes 302 px.
     */
    public static int dpToPx(int dp) {return (int)(dp * Resources.getSystem().getDisplayMetrics().density); }

    /**
     * Called from initViews and the capture-failure path with null, and from
     * onSurfaceTextureAvailable with the texture. Each call opens a new camera, configures it,
     * starts the detector, syncs the overlays and then starts the preview on a pool thread.
     */
    private void initCamera(final SurfaceTexture surface) {
        AppData.logError(AppData.logTag, "Start initCamera");

        // Stops any running detector first, so a repeated call does not leave the previous one
        // working on an old camera.
        releaseDetector();

        try {
            // Camera.open() with no argument opens the first back-facing camera; it throws when
            // the camera cannot be opened and returns null when there is none, and both cases end
            // the screen.
            camera = Camera.open();
        }catch (Exception ex) {
            AppData.logError(AppData.logTag, "Error in open camera (CameraAlrenoActivity)");
            ex.printStackTrace();
            showCameraError();
            return;
        }

        if (camera == null) {
            showCameraError();
            return;
        }

        // The display orientation is set before the parameters are read, and configureParameters
        // edits them in memory. Nothing reaches the camera until setParameters, and
        // updateModeIcons runs in between to refresh the flash and mode buttons.
        CameraHelper.setCameraDisplayOrientation(this, CameraHelper.findBackCameraId(), camera);
        cameraParameters = camera.getParameters();
        CameraHelper.configureParameters(cameraParameters, this);
        updateModeIcons();
        camera.setParameters(cameraParameters);
        try {
            // An IllegalStateException from the detector start is treated like a failed open: a
            // toast is shown and the activity finishes.
            contourDetector.start(camera, this, previewSize, barcodeOverlay);
        } catch (IllegalStateException e) {
            showCameraError();
            return;
        }
        contourView.set_current_mode(contourDetector.isBarcodeMode());
        // Height and width are passed to the barcode overlay in swapped order, with a rotation of
        // 0.
        barcodeOverlay.setCameraInfo(previewSize.height, previewSize.width, 0);
        updatePreviewAspect();

        // These read the view's current size, which is 0 before the first layout pass. When
        // initCamera runs from onCreate, the default corners can therefore all collapse to (0,0).
        previewWidth = contourView.getWidth();
        previewHeight = contourView.getHeight();
        contourCorners[0] = new Vector2d(0, 0);
        contourCorners[1] = new Vector2d(previewWidth, 0);
        contourCorners[2] = new Vector2d(previewWidth, previewHeight);
        contourCorners[3] = new Vector2d(0, previewHeight);

        contourView.showContour(false);
        contourView.setCameraClass(this);

        AppData.logError(AppData.logTag, "end initCamera");

        // startPreview runs on AsyncTask.THREAD_POOL_EXECUTOR to keep it off the UI thread. It is
        // skipped while a capture is in progress, and a failure shows the camera error and
        // finishes the screen.
        new AsyncTask<SurfaceTexture, Void, Void>(){
            @Override
            protected Void doInBackground(SurfaceTexture... texture) {

                try {
                    AppData.logError(AppData.logTag, "mCamera.startPreview (initCamera)");
                    if (!capturing) camera.startPreview();
                }catch (Exception e){

                    showCameraError();
                    e.printStackTrace();
                    AppData.logError(AppData.logTag, "Error in start preview task !");

                }

                AppData.logError(AppData.logTag, "after startPreview");

                return null;
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, surface);

    }


    /**
     * Imports an image chosen in the gallery. The path resolved from the URI is stored in
     * AppFolders.ocrLanguageCode, then LoadingUtils.loadImage receives two callbacks. The first
     * opens the contour check, or shows an error when Dimensions.bmp is null. The second writes
     * the bitmap to the next page file.
     */
    private void importUri(Uri uri){

        AppFolders.ocrLanguageCode = FileUtils.getPathFromUri(this, uri);

        LoadingUtils.loadImage(this, uri, new Runnable(){
            @Override
            public void run() {

                if(Dimensions.bmp == null){
                    ToastHelper.showErrorToast(CameraAlrenoActivity.this);
                }else {

                    Dimensions.createBitmapForDisplaying();
                    // Stores null corners under the "contour" key with the loaded bitmap's width
                    // and height before the check screen opens.
                    SettingsStore.saveCorners(null,"contour",Dimensions.bmp.getWidth(),Dimensions.bmp.getHeight(),false);
                    Intent check = new Intent(instance, CheckContourActivity.class);
                    check.putExtra("came from", CameraAlrenoActivity.class.getSimpleName());
                    startActivity(check);
                }
            }

        }, new Runnable(){


            @Override
            public void run() {
                if(Dimensions.bmp != null){
                    // The page path is indexed by the current page count; for example, with 3
                    // pages already in DocumentSession.pages the bitmap goes to index 3, the next
                    // free slot.
                    AppFolders.ocrLanguageCode = AppFolders.getPageImagePath(DocumentSession.pages.size());
                    CapturedPhotoProcessor.saveBitmapToFile(Dimensions.bmp, AppFolders.ocrLanguageCode);
                }
            }

        }, null);
    }


    /**
     * Runs from onCreate and again from onResume after a pause. setContentView recreates every
     * view, so each view field is rebound here, listeners are reinstalled and the camera is
     * reopened. It needs screenHeight from initDisplayMetrics for the bottom panel.
     */
    public void initViews() {

        capturing = false;
        filterIndex = 0;
        setContentView(R.layout.camera_new_3);

        LinearLayout sliding_part = findViewById(R.id.settings_layout);

        // settings_layout must have at least two children, or the array size goes negative. For
        // six children the array holds 4 panels, children 1 to 4.
        settingsPanels = new RelativeLayout[sliding_part.getChildCount() - 2];

        for(int i = 1; i < sliding_part.getChildCount() - 1; i++){
            settingsPanels[i - 1] = (RelativeLayout) sliding_part.getChildAt(i);
        }

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        barcodeOverlay = findViewById(R.id.graphicOverlay);

        takePictureButton =  findViewById(R.id.take_pic_btn);
        glView = findViewById(R.id.OpenGL_filter_view);
        contourView = findViewById(R.id.contourView);

        batchCountText = findViewById(R.id.bach_count_tv);

        applyBatchButton = findViewById(R.id.apply_batch_btn);

        batchImageView =  findViewById(R.id.batch_image_iv);
        indeterminateProgress = findViewById(R.id.progress_bar_ideterminate);
        effectImageView = findViewById(R.id.tp_effect_iv);
        largeProgress = findViewById(R.id.large_pb);

        autoShotText = findViewById(R.id.auto_shot_tv);

        flashButton = findViewById(R.id.flash_btn);
        qrButton = findViewById(R.id.qr_btn);
        filtersButton = findViewById(R.id.automatics_btn);
        orientationButton = findViewById(R.id.orientation_btn);
        batchModeButton = findViewById(R.id.batch_mode_btn);
        qualityButton = findViewById(R.id.quality_btn);
        moreButton = findViewById(R.id.more_btn);
        archiveButton = findViewById(R.id.archive_btn);

        automaticTrimButton = findViewById(R.id.automatic_trim);

        // The icon pair order follows the stored "Autocorrect" flag, so the button shows the
        // current state when the screen is rebuilt.
        if(SettingsStore.getBooleanSetting("Autocorrect", false)){
            automaticTrimButton.setImageResource(R.drawable.auto_crop_on, R.drawable.auto_crop_off_62);
        }else{
            automaticTrimButton.setImageResource(R.drawable.auto_crop_off_62, R.drawable.auto_crop_on);
        }

        automaticTrimButton.set_state(BcgButtonView.STATE.ACTIVE);


        // The stored filter mode is turned into an index, and setFilterIcon writes it back to
        // SettingsStore.autoFilterMode.
        setFilterIcon(AppData.filterTypeToIndex(SettingsStore.autoFilterMode));
        LinearLayout bottom_part = findViewById(R.id.bottom_part);
        // The bottom panel is sized to bottomPanelRatio of the screen height and pinned to the
        // bottom of its RelativeLayout parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * bottomPanelRatio));

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        bottom_part.setLayoutParams(layoutParams);

        setupListeners();

        AppData.logError("surface", "use gl");

        initCamera(null);

        updateAutoShotText();

        // A new cancelable spinner dialog is made each time initViews runs and is dismissed by
        // hideProgress or toggleTorchAndResumePreview.
        loadingDialog = new ProgressDialog(this);

        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        loadingDialog.setCancelable(true);

        loadingDialog.setMessage(getString(R.string.loading));


    }

    /**
     * Fades the captured bitmap in over 500 ms, waits 2000 ms, then fades the shutter overlay from
     * 0.75 to 0 and the bitmap out, each over 500 ms. onFinished fires when the bitmap fade-out
     * ends, about 3000 ms after the start. With a null onFinished the second stage is skipped and
     * the bitmap stays visible.
     */
    public void animateCapturedImage(Bitmap batchBitmap, final AnimatorListenerAdapter onFinished){


        batchImageView.setImageBitmap(batchBitmap);

        batchImageView.setAlpha(0f);

        batchImageView.setVisibility(View.VISIBLE);

        ObjectAnimator oaAlphaImage = ObjectAnimator.ofFloat(batchImageView, "alpha", 0f, 1f);

        oaAlphaImage.setDuration(500);

        final AnimatorSet fadeSet = new AnimatorSet();

        fadeSet.play(oaAlphaImage);

        fadeSet.addListener(new AnimatorListenerAdapter(){

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);


                // The Handler is created on the thread that runs onAnimationEnd, so the delayed
                // fade-out runs on that thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The starting alpha of 0.75 matches where playShutterAnimation leaves the
                        // overlay in batch modes.
                        if(effectImageView != null && onFinished != null) {

                            ObjectAnimator fadeInImage = ObjectAnimator.ofFloat(effectImageView, "alpha", 0.75f, 0f);

                            fadeInImage.setDuration(500);

                            AnimatorSet fadeInSet = new AnimatorSet();

                            fadeInSet.play(fadeInImage);

                            fadeInSet.start();

                            ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(batchImageView, "alpha", 1f, 0f);

                            oaAlpha.setDuration(500);

                            AnimatorSet set2 = new AnimatorSet();

                            set2.play(oaAlpha);

                            set2.addListener(onFinished);

                            set2.start();

                        }

                    }
                },2000);



            }
        });

        fadeSet.start();

    }
    /**
     * Shows a non-cancelable dialog with an animated raw resource loaded by Glide, on a
     * transparent background. After show() the window attributes are copied and only gravity and
     * size are changed, giving a centred 110 dp square.
     */
    public void showLoadingDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View viewInflated = inflater.inflate(R.layout.loadinglogolayout, null);


        Glide.with(instance).load(Integer.valueOf(R.raw.loadinggif)).into((ImageView) viewInflated.findViewById(R.id.centralAnimation));
        loadingLogoDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, null)).setView(viewInflated).create();
        loadingLogoDialog.setCancelable(false);
        loadingLogoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingLogoDialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.copyFrom(loadingLogoDialog.getWindow().getAttributes());

        layoutParams.gravity = Gravity.CENTER;
        int logoMinmal = dpToPx(110);
        layoutParams.width = logoMinmal;
        layoutParams.height = logoMinmal;

        loadingLogoDialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Maps filter indices 0 to 4 to the filter button's icon and writes the matching mode to
     * SettingsStore.autoFilterMode. Any other index still writes the converted mode but leaves the
     * icon as it was.
     */
    public void setFilterIcon(int filterType){

        SettingsStore.autoFilterMode = AppData.indexToFilterType(filterType);
        switch (filterType){
            case 0:
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);
                filtersButton.setImageResource(R.drawable.no_filters_62, R.drawable.no_filters_62);

                break;
            case 1:

                filtersButton.setImageResource(R.drawable.original_active_62, R.drawable.original_active_62);
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);

                break;
            case 2:

                filtersButton.setImageResource(R.drawable.black_and_white_active_62, R.drawable.black_and_white_active_62);
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);

                break;
            case 3:

                filtersButton.setImageResource(R.drawable.color_filter_active_62, R.drawable.color_filter_active_62);
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);

                break;
            case 4:

                filtersButton.setImageResource(R.drawable.black_and_white_correction_text_active_62, R.drawable.black_and_white_correction_text_active_62);
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);

                break;
            default:break;
        }


    }

    /**
     * Showing a dialog for a finishing activity fails with a window token error, so the loader is
     * shown only while the instance is alive.
     */
    public void showLoadingIfAlive(){
        if(instance != null && !instance.isFinishing())showLoadingDialog();
    }



    /**
     * Same mapping as setFilterIcon, plus a toast that joins the auto-filter title with the
     * filter's name. It is called when the filter dialog closes, either way.
     */
    public void showFilterToast(int filter) {

        SettingsStore.autoFilterMode = AppData.indexToFilterType(filter);

        switch (filter) {
            case 0:
                filtersButton.setImageResource(R.drawable.no_filters_62, R.drawable.no_filters_62);
                ToastHelper.showTextToastOnUi(this, getString(R.string.helpAutoFilterIsConnectedTitle) + getString(R.string.Off));
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);
                break;
            case 1:
                filtersButton.setImageResource(R.drawable.original_active_62, R.drawable.original_active_62);
                ToastHelper.showTextToastOnUi(this, getString(R.string.helpAutoFilterIsConnectedTitle) + getString(R.string.filtersOriginal));
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);
                break;
            case 2:
                filtersButton.setImageResource(R.drawable.black_and_white_active_62, R.drawable.black_and_white_active_62);
                ToastHelper.showTextToastOnUi(this, getString(R.string.helpAutoFilterIsConnectedTitle) + getString(R.string.filtersBW));
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);
                break;
            case 3:
                filtersButton.setImageResource(R.drawable.color_filter_active_62, R.drawable.color_filter_active_62);
                ToastHelper.showTextToastOnUi(this, getString(R.string.helpAutoFilterIsConnectedTitle) + getString(R.string.filtersColour));
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);
                break;
            case 4:
                filtersButton.setImageResource(R.drawable.black_and_white_correction_text_active_62, R.drawable.black_and_white_correction_text_active_62);
                ToastHelper.showTextToastOnUi(this, getString(R.string.helpAutoFilterIsConnectedTitle) + getString(R.string.filtersBWdewarped));
                filtersButton.set_state(BcgButtonView.STATE.ACTIVE);
                break;
            default:break;
        }

    }

    // toggles the torch, closes the loading dialogs and restarts the preview
    public void toggleTorchAndResumePreview() {

        // The torch flag is flipped and applied first. The loader dialogs are then closed and the
        // preview restarted; camera must already be open here.
        CameraHelper.torchOn = !CameraHelper.torchOn;
        CameraHelper.applyFlashMode();

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (loadingLogoDialog != null && loadingLogoDialog.isShowing()) {
            loadingLogoDialog.cancel();
        }

        camera.startPreview();

    }

    /**
     * Uses instance as the context and the on-UI toast helper, so it also works from initCamera's
     * background preview task. finish() then ends the screen.
     */
    private void showCameraError() {

        ToastHelper.showResToastOnUiWithDuration(instance, R.string.camera_open_error_title, Toast.LENGTH_LONG);

        finish();

    }

    /**
     * Null-checked so it can run from the capture-failure path, Back and texture destruction
     * alike.
     */
    private void releaseDetector() {
        if (contourDetector != null)
            contourDetector.stop();
    }

    /**
     * Posted to the UI thread. Each call reinstalls the flash listener and chooses the icon from
     * CameraHelper.torchOn. A tap toggles and applies the torch, and the icon is redrawn on the
     * next call, for example through refreshFlashButton.
     */
    private void updateFlashButton() {

        runOnUiThread(new Runnable(){

           @Override
           public void run() {
               // Without flash support the button is hidden; updateModeIcons keeps it hidden.
               if (CameraHelper.flashSupported) {
                   flashButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
                       @Override
                       public void onTouchUp(View view) {
                           CameraHelper.torchOn = !CameraHelper.torchOn;
                           CameraHelper.applyFlashMode();
                       }
                   });
                   if(CameraHelper.torchOn){
                       flashButton.setImageResource(R.drawable.torch_62_active, R.drawable.torch_62_active);
                   }else{
                       flashButton.setImageResource(R.drawable.flash_off_62, R.drawable.flash_off_62_active);
                   }

               } else {
                   flashButton.setVisibility(View.INVISIBLE);
               }
           }
       });

    }

    /**
     * Refreshes the flash button, then on the UI thread makes the hidden toolbar buttons visible
     * again and sets icons and active states from captureMode. The flash button is shown only when
     * flash is supported.
     */
    private void updateModeIcons() {

        updateFlashButton();

        runOnUiThread(new Runnable(){

            @Override
            public void run() {


                AppData.logError(AppData.logTag, "update_ui " + captureMode);

                if(filtersButton.getVisibility() == View.INVISIBLE){
                    filtersButton.setVisibility(View.VISIBLE);
                }
                if(batchModeButton.getVisibility() == View.INVISIBLE){
                    batchModeButton.setVisibility(View.VISIBLE);
                }

                if(automaticTrimButton.getVisibility() == View.INVISIBLE){
                    automaticTrimButton.setVisibility(View.VISIBLE);
                }
                if(CameraHelper.flashSupported && flashButton.getVisibility() == View.INVISIBLE){
                    flashButton.setVisibility(View.VISIBLE);
                }
                if(qrButton.getVisibility() == View.INVISIBLE){
                    qrButton.setVisibility(View.VISIBLE);
                }
                // Only SINGLE and BATCH change the batch button's icon; BATCH_APPLY and BARCODE
                // keep whatever icon it already shows.
                if(captureMode == CaptureMode.SINGLE){
                    batchModeButton.setImageResource(R.drawable.single_mode_62, R.drawable.single_mode_62_active);

                }else if(captureMode == CaptureMode.BATCH ){
                    batchModeButton.setImageResource(R.drawable.batch_mode_62_active, R.drawable.single_mode_62);
                }

                if(captureMode == CaptureMode.BARCODE){
                    qrButton.setImageResource(R.drawable.qr_62_on, R.drawable.qr_62_on_active);
                }else{
                    qrButton.setImageResource(R.drawable.qr_62_off, R.drawable.qr_62_off_active);
                }


                // In barcode mode the QR button ends with this later icon pair, and batch,
                // quality, filters and orientation become inactive, leaving QR as the mode
                // control.
                if(captureMode == CaptureMode.BARCODE){
                     qrButton.setImageResource(R.drawable.qr_62_off_active, R.drawable.qr_62_off);
                    qrButton.set_state(BcgButtonView.STATE.ACTIVE);
                    batchModeButton.set_state(BcgButtonView.STATE.UNACTIVE);
                    qualityButton.set_state(BcgButtonView.STATE.UNACTIVE);
                    filtersButton.set_state(BcgButtonView.STATE.UNACTIVE);
                    orientationButton.set_state(BcgButtonView.STATE.UNACTIVE);
                }else if (captureMode == CaptureMode.BATCH) {
                    batchModeButton.set_state(BcgButtonView.STATE.ACTIVE);
                    qualityButton.set_state(BcgButtonView.STATE.ACTIVE);
                    filtersButton.set_state(BcgButtonView.STATE.ACTIVE);
                    orientationButton.set_state(BcgButtonView.STATE.ACTIVE);
                    qrButton.set_state(BcgButtonView.STATE.ACTIVE);
                }else if(captureMode == CaptureMode.BATCH_APPLY){
                    qualityButton.set_state(BcgButtonView.STATE.ACTIVE);
                    filtersButton.set_state(BcgButtonView.STATE.ACTIVE);
                    orientationButton.set_state(BcgButtonView.STATE.ACTIVE);
                    batchModeButton.set_state(BcgButtonView.STATE.UNACTIVE);
                    qrButton.set_state(BcgButtonView.STATE.UNACTIVE);
                }else{
                    AppData.logError(AppData.logTag, "set single mode icons");
                    batchModeButton.set_state(BcgButtonView.STATE.ACTIVE);
                    qualityButton.set_state(BcgButtonView.STATE.ACTIVE);
                    filtersButton.set_state(BcgButtonView.STATE.ACTIVE);
                    orientationButton.set_state(BcgButtonView.STATE.ACTIVE);
                    qrButton.set_state(BcgButtonView.STATE.ACTIVE);
                }

            }
        });



    }

    /**
     * Sets the auto-shot label from autoShotEnabled and stores the same value under "AutoShotNew".
     */
    private void updateAutoShotText(){

        boolean newState;

        if(autoShotEnabled){
            autoShotText.setText(getString(R.string.auto_shot) + " " + getString(R.string.On));
            newState = true;
        }else{
            autoShotText.setText(getString(R.string.auto_shot) + " " + getString(R.string.Off));
            newState = false;
        }

        SettingsStore.saveBoolean("AutoShotNew", newState);

    }

    /**
     * Visibility is judged from the first panel only. Each panel fades over 100 ms with a 30 ms
     * step of delay; with 4 panels, showing starts them at 0, 30, 60 and 90 ms, and hiding
     * reverses that so the last panel goes first.
     */
    private void animateSettingsPanel(){

        boolean visible = settingsPanels[0].getVisibility() == View.VISIBLE;

        for(int i = 0; i < settingsPanels.length; i++){
            int current_i = visible ? settingsPanels.length - 1 - i : i;
            ViewFadeHelper.toggleFadeVisibility(settingsPanels[i], 100, current_i * 30);

        }

    }


    private void setupListeners(){


        archiveButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                // After a 200 ms delay the archive screen is started and this one finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent newIntent ;

                        if(cameFrom.contentEquals(LaunchActivity3.class.getSimpleName())) {
                            newIntent = new Intent(CameraAlrenoActivity.this, ArchiveActivity.class);
                        }else{
                            newIntent = new Intent(CameraAlrenoActivity.this, ArchiveActivity.class);
                        }

                        startActivity(newIntent);
                        finish();
                    }
                }, 200);
            }
        });

        moreButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {

                showPopUpOpenMenu(view);
            }
        });

        qrButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                AppData.logError(AppData.logTag, "onTouchUp (qr_btn_listener)");
                // Order matters: the detector toggles first, onQrModeChanged then derives
                // captureMode from it, and the contour view and icons follow that new mode before
                // the panel toggles.
                contourDetector.toggleBarcodeMode();

                onQrModeChanged();

                contourView.set_current_mode(contourDetector.isBarcodeMode());

                updateModeIcons();

                animateSettingsPanel();

            }
        });

        batchModeButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                AppData.logError(AppData.logTag, "batch_btn listener " + captureMode );
                // Switches only between SINGLE and BATCH; in BARCODE or BATCH_APPLY the mode stays
                // as it is, but the flag is still saved and the panel still toggles.
                if(captureMode == CaptureMode.SINGLE){

                    switchToBatchMode();

                }else if(captureMode == CaptureMode.BATCH){

                    switchToSingleMode();

                }

                SettingsStore.saveBoolean("BatchModeNew", SettingsStore.batchModeEnabled);

                animateSettingsPanel();
            }

        });

        filtersButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                showFiltersDialog();
            }
        });

        automaticTrimButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {

                // The stored flag is read and its inverse is written both to memory and to
                // storage, so both agree after every tap.
                boolean flag =  SettingsStore.getBooleanSetting("Autocorrect", false);
                SettingsStore.autocorrectEnabled = !flag;
                SettingsStore.saveBoolean("Autocorrect", !flag);

                if(SettingsStore.autocorrectEnabled){
                    automaticTrimButton.setImageResource(R.drawable.auto_crop_on, R.drawable.auto_crop_off_62);
                    automaticTrimButton.set_state(BcgButtonView.STATE.ACTIVE);

                    ToastHelper.showTextToastOnUi(CameraAlrenoActivity.this, getString(R.string.helpAutoCorrPerspIsConnectedTitle) + " " + getString(R.string.On) );

                }else{

                    automaticTrimButton.setImageResource(R.drawable.auto_crop_off_62,  R.drawable.auto_crop_on);
                    automaticTrimButton.set_state(BcgButtonView.STATE.ACTIVE);

                    ToastHelper.showTextToastOnUi(CameraAlrenoActivity.this, getString(R.string.helpAutoCorrPerspIsConnectedTitle) + " " + getString(R.string.Off) );

                }

            }
        });

        orientationButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                ToastHelper.showTextToastOnUi(CameraAlrenoActivity.this, "Orientation btn");
            }
        });

        qualityButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                ToastHelper.showTextToastOnUi(CameraAlrenoActivity.this, "Quality btn");
            }
        });

        ((BcgButtonView)findViewById(R.id.settings_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {

                animateSettingsPanel();

            }
        });

        findViewById(R.id.auto_shot_rl).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips the flag, stores it, and updateAutoShotText redraws the label.
                autoShotEnabled = !autoShotEnabled;

                SettingsStore.saveBoolean("AutoShotNew", autoShotEnabled);

                updateAutoShotText();

            }
        });

        barcodeOverlay.setOnBarcodeListener(new GraphicOverlay.onBarcodeDetected() {
            @Override
            public void onDetected(Barcode barcode) {

                // The barcode is passed through a static field on BarcodeActivity before that
                // activity is started.
                BarcodeActivity._barcode = barcode;
                Intent intent = new Intent(CameraAlrenoActivity.this, BarcodeActivity.class);
                startActivity(intent);


            }
        });
        takePictureButton.setFinishTouchListener(new TakePictureBtn.onFinishTouchListener() {
            @Override
            public void onFinish() {

                // Fires when the shutter button finishes its touch sequence.
                takePicture();

            }
        });

        applyBatchButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {

                PagerActivity.startActivityFrom(CameraAlrenoActivity.this);
            }
        });

    }

    /**
     * Sets the stored batch flag and captureMode together, then refreshes icons and shows a short
     * toast.
     */
    private void switchToBatchMode() {

        SettingsStore.batchModeEnabled = true;

        captureMode = CaptureMode.BATCH;

        updateModeIcons();

        ToastHelper.showResToastOnUiWithDuration(this, R.string.batch_mode, Toast.LENGTH_SHORT);


    }

    /**
     * Dims the shutter to 20% opacity and shows the small spinner; hideProgress undoes both.
     */
    private void showBatchProgress() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                takePictureButton.setAlpha(0.2F);

                indeterminateProgress.setVisibility(View.VISIBLE);

            }
        });

    }

    /**
     * Uses request code 3 (src_jpg_gallery); onActivityResult imports the picked URI.
     */
    private void pickImageFromGallery(){
        Intent in = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(in, src_jpg_gallery);
    }

    /**
     * The JPG browser uses request code 2 and the PDF browser code 1; onActivityResult here acts
     * only on code 3, and other codes reach only the superclass call.
     */
    private void openJpgBrowser(){
        org.lanreren.core.BaseBrowserActivity.stateOfBrowse = org.lanreren.core.BaseBrowserActivity.nameOftargetUseBrowser.IMPORT_JPG;
        org.lanreren.core.MainBrowserActivity.wantShowJPG();
        Intent manageBrowser = new Intent(this, org.lanreren.core.MainBrowserActivity.class);
        startActivityForResult(manageBrowser,2);
    }

    private void openPdfBrowser(){
        org.lanreren.core.BaseBrowserActivity.stateOfBrowse = org.lanreren.core.BaseBrowserActivity.nameOftargetUseBrowser.IMPORT_PDF;
        org.lanreren.core.MainBrowserActivity.wantShowPDF();
        Intent manageBrowser = new Intent(this, org.lanreren.core.MainBrowserActivity.class);
        startActivityForResult(manageBrowser,src_pdf);
    }


    /**
     * Shows a radio list of filters. The listener is set before the current filter's button is
     * checked, so pendingFilter starts at the current index. Cancel redraws the stored icon, Apply
     * saves pendingFilter under "AutoFilter", and dismissal after either shows the filter toast.
     */
    public void showFiltersDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View viewInflated = inflater.inflate(R.layout.filtersdialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setView(viewInflated).setTitle(R.string.action_filters)
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {             //Отмена
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setFilterIcon(AppData.filterTypeToIndex(SettingsStore.autoFilterMode));
                    }
                })
                .setPositiveButton(R.string.Apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsStore.saveInt("AutoFilter", pendingFilter);
                        setFilterIcon(pendingFilter);
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener(){

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showFilterToast(AppData.filterTypeToIndex(SettingsStore.autoFilterMode));
                    }
                })
                .create();

        final RadioGroup radioGroup = (RadioGroup) viewInflated.findViewById(R.id.radios);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId){

                // The radio button's position in the group is the filter index, so the layout must
                // list filters in the same 0 to 4 order as setFilterIcon.
                RadioButton radioButton = (RadioButton)group.findViewById(checkedId);
                if (radioButton.isChecked()){
                    pendingFilter = radioGroup.indexOfChild(radioButton);

                    AppData.logError("current", Integer.toString(pendingFilter));

                }
            }
        });

        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        RadioButton firstButton = ((RadioButton)radioGroup.getChildAt(AppData.filterTypeToIndex(SettingsStore.autoFilterMode)));
        firstButton.setChecked(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        // The dialog takes 80% of the screen width; a 1080 px wide screen gives 864 px.
        layoutParams.width = (int) (screenWidth * 0.8f);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;

        dialog.getWindow().setAttributes(layoutParams);

    }


    /**
     * Announces the barcode state and sets captureMode by priority: barcode first, then batch when
     * the stored batch flag is on, otherwise single.
     */
    public void onQrModeChanged() {

        AppData.logError(AppData.logTag, "change_qr_mode " + contourDetector.isBarcodeMode());

        ToastHelper.showTextToastOnUiWithDuration(this, getString(R.string.qr_mode_is) + " " + getString(contourDetector.isBarcodeMode() ? R.string.On : R.string.Off), Toast.LENGTH_SHORT);

        captureMode = contourDetector.isBarcodeMode() ? CaptureMode.BARCODE : SettingsStore.batchModeEnabled ? CaptureMode.BATCH : CaptureMode.SINGLE;

        AppData.logError(AppData.logTag, "change_qr_mode current_mode = " + captureMode);

    }


    /**
     * Public entry that lets other code redraw the flash button through updateFlashButton.
     */
    public void refreshFlashButton() {

        updateFlashButton();

    }

    /**
     * Mirror of switchToBatchMode: clears the stored batch flag, sets SINGLE, refreshes icons and
     * shows a toast.
     */
    public void switchToSingleMode() {

        SettingsStore.batchModeEnabled = false;

        captureMode = CaptureMode.SINGLE;

        updateModeIcons();

        ToastHelper.showResToastOnUiWithDuration(this, R.string.single_mode, Toast.LENGTH_SHORT);


    }



    /**
     * Request codes for startActivityForResult: 1 for the PDF browser and 3 for the gallery
     * picker.
     */
    static final int src_pdf = 1;
    static final int src_jpg_gallery = 3;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful gallery pick is imported; any other result is left to the superclass.
        if (resultCode == RESULT_OK && requestCode == src_jpg_gallery) {
            importUri(data.getData());
        }
    }


    /**
     * Enters BATCH_APPLY: the apply button and batch count appear in place of the more button, and
     * the icons are refreshed for that mode.
     */
    public void showBatchApply() {

        applyBatchButton.setVisibility(View.VISIBLE);

        moreButton.setVisibility(View.INVISIBLE);

        batchCountText.setVisibility(View.VISIBLE);

        batchCountText.setText(String.valueOf(batchCount));

        captureMode = CaptureMode.BATCH_APPLY;

        updateModeIcons();

    }

    /**
     * Reverses showBatchProgress and closes whichever loader dialog is showing, on the UI thread
     * so background callers can use it.
     */
    public void hideProgress() {

        runOnUiThread(new Runnable () {
            @Override
            public void run() {

                takePictureButton.setAlpha(1f);

                if (loadingDialog != null && loadingDialog.isShowing()) {

                    loadingDialog.dismiss();

                }

                if(loadingLogoDialog != null && loadingLogoDialog.isShowing()){

                    loadingLogoDialog.cancel();

                }

                indeterminateProgress.setVisibility(View.INVISIBLE);

            }

        });


    }

    /**
     * In batch modes it shows the progress state and plays a click. play(fadeOut).after(fadeIn)
     * runs fadeIn (0 to 1 in 100 ms) before fadeOut (1 to 0 in 100 ms). In batch modes the overlay
     * then rises back to 0.75 over 400 ms, 200 ms after the flash, which animateCapturedImage
     * later fades out.
     */
    public void playShutterAnimation() {


        if(captureMode == CaptureMode.BATCH || captureMode == CaptureMode.BATCH_APPLY)showBatchProgress();

        ((AudioManager)this.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(effectImageView, "alpha", 1f, 0f);

        fadeOut.setDuration(100);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(effectImageView, "alpha", 0f, 1f);

        fadeIn.setDuration(100);

        fadeOut.setInterpolator(new AccelerateInterpolator());

        fadeIn.setInterpolator(new DecelerateInterpolator());

        AnimatorSet flashSet = new AnimatorSet();

        flashSet.play(fadeOut).after(fadeIn);

        flashSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if(captureMode == CaptureMode.BATCH || captureMode == CaptureMode.BATCH_APPLY){

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            ObjectAnimator oa1 = ObjectAnimator.ofFloat(effectImageView, "alpha", 0f, .75f);

                            oa1.setDuration(400);

                            AnimatorSet set1 = new AnimatorSet();

                            set1.play(oa1);

                            set1.start();
                        }
                    }, 200);


                }


            }
        });

        flashSet.start();

    }

    /**
     * Null-checked because the view may not be bound yet.
     */
    public void hidePreviewImage() {

        if(batchImageView != null)batchImageView.setVisibility(View.INVISIBLE);

    }

    /**
     * Keeps the screen on, publishes instance, and measures the display and picks captureMode
     * before initViews, which needs both. Intent extras are read after initViews, and the static
     * flags and batch count are reset last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppData.logError(AppData.logTag, "Start OnCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;
        initDisplayMetrics();
        captureMode = SettingsStore.batchModeEnabled ? CaptureMode.BATCH : CaptureMode.SINGLE;
        initViews();
        lifecycleStage = LifecycleStage.ON_CREATE;
        Intent i = getIntent();
        if(i != null){
            // The "came from" tag decides where Back goes; the two ids default to -1 when absent.
            cameFrom = String.valueOf(i.getStringExtra("came from"));
            selectedId = i.getIntExtra("SELECTED_ID", -1);
            docId = i.getIntExtra("doc id", -1);
        }
        AppData.logError(AppData.logTag, "End OnCreate");

        isBusy = false;
        capturing = false;
        isStarted = false;
        CameraAlrenoActivity.batchCount = 0;
    }

    /**
     * Stores the default display's pixel size in the static screenWidth and screenHeight.
     */
    private void initDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }


    /**
     * Stops the detector once the activity is torn down.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (contourDetector != null)
            contourDetector.stop();
    }

    /**
     * Back closes an open settings panel, stops the detector and returns to PagerActivity with the
     * selected and document ids when that is where the screen came from, otherwise to the archive.
     * The method returns false in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if(settingsPanels != null && settingsPanels[0] != null){
                boolean panelVisible = settingsPanels[0].getVisibility() == View.VISIBLE;
                if(panelVisible){
                    animateSettingsPanel();
                }

            }

            releaseDetector();

            Intent intent;

            if(!cameFrom.isEmpty() && cameFrom.contentEquals(PagerActivity.class.getSimpleName())){

                intent = new Intent(this, PagerActivity.class);

                intent.putExtra("SELECTED_ID", selectedId);

                intent.putExtra("doc id", docId);


            }else{

                intent = new Intent(this, ArchiveActivity.class);

            }

            startActivity(intent);

            finish();
        }

        return false;

    }


    /**
     * Releases the camera through the detector and records ON_PAUSE, so the next onResume rebuilds
     * the views and reopens the camera.
     */
    @Override
    public void onPause() {

        super.onPause();

        AppData.logError(AppData.logTag, "onPause");
        isBusy = false;
        lifecycleStage = LifecycleStage.ON_PAUSE;
        if (contourDetector != null) {
            contourDetector.releaseCamera();
        }
    }

    /**
     * Finishes a still-running launch activity, resets the contour overlay and records the resume
     * time. After a pause it rebuilds everything through initViews, then syncs the preview aspect.
     */
    @Override
    public void onResume() {

        super.onResume();

        AppData.logError(AppData.logTag, "onResume");
        if(LaunchActivity3.instance != null)LaunchActivity3.instance.finish();
        contourView.reset();
        resumeTime = System.currentTimeMillis();

        isBusy = false;

        if(lifecycleStage == LifecycleStage.ON_PAUSE){

            initViews();
        }

        updatePreviewAspect();

    }


    /**
     * Opens the camera with the texture whenever one becomes available.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AppData.logError(AppData.logTag, "onSurfaceTextureAvailable");
        initCamera(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning false means the SurfaceTexture is not released automatically by TextureView; only
     * the detector is stopped here.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        AppData.logError(AppData.logTag, "onSurfaceTextureDestroyed in CameraAlrenoActivity");

        releaseDetector();

        return false;

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Runs only when the views, preview size and detector all exist. Orientation value 2 is
     * Configuration.ORIENTATION_LANDSCAPE, which keeps width×height; otherwise they are swapped,
     * so a 1920×1080 preview becomes 1080×1920 in portrait.
     */
    public void updatePreviewAspect() {

        if(contourView != null && barcodeOverlay != null && previewSize != null && contourDetector != null){
            if(getResources().getConfiguration().orientation == 2){
                contourView.setPreviewSize(previewSize.width, previewSize.height);
                barcodeOverlay.setAspectRatio(previewSize.width, previewSize.height);
            }else{
                contourView.setPreviewSize(previewSize.height, previewSize.width);
                barcodeOverlay.setAspectRatio(previewSize.height, previewSize.width);
            }
        }


    }

    // makes the menu show item icons through its hidden setOptionalIconsVisible method
    public static void showOptionalIcons(PopupMenu popupMenu)
    {
        // getDeclaredMethod finds only methods declared on the menu's own runtime class. Any
        // failure is printed, and the menu then shows without icons.
        try {
            Method m = popupMenu.getMenu().getClass().getDeclaredMethod(
                    "setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(popupMenu.getMenu(), true);

        } catch (Exception e)
        {
            e.printStackTrace();

        }
    }


    /**
     * Opens a themed popup whose three items lead to the gallery picker, the JPG browser and the
     * PDF browser. The click listener returns true for any item, so every click counts as handled.
     */
    public void showPopUpOpenMenu(View view)
    {
        ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.CustomPopupTheme);
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.inflate(R.menu.popupopenmenu);
        showOptionalIcons(popupMenu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.openJPGgallery:{
                        pickImageFromGallery();
                        break;
                    }
                    case R.id.openJPGbrowse:{
                        openJpgBrowser();
                        break;
                    }
                    case R.id.openPDF:{
                        openPdfBrowser();
                        break;
                    }
                }

                return true;
            }
        });
        popupMenu.show();
    }


}
