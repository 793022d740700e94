/*
 * Runs the page editing screen of the scanner. It is a RelativeLayout that inflates a landscape or
 * portrait button layout, keeps the page view, filter panel and ten buttons in static fields, and
 * sends taps to cropping, perspective correction, rotation, filters, text and signature tools,
 * OCR, saving and sharing. Heavy work runs on worker threads or AsyncTask subclasses. Results come
 * back through messageHandler or onPostExecute, which refresh the page view and close busyDialog.
 * State is shared with the Dimensions view through its static bitmaps and the pageView has...Edit
 * flags, which decide the bitmap that is saved, shared or recognized. The same buttons change role
 * with editActive and the four mode flags, so every mode switch must go through the matching enter
 * or exit method that swaps icons and visibility.
 */
package com.alreno.photoscannerpdfpro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.af;
import com.a.a.ag;
import com.a.a.ai;
import com.a.a.b.ap;
import com.a.a.b.de;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForEditTextImage.EditTextImage;
import com.alreno.photoscannerpdfpro.ForSlider.CustomViewPager;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.NewApiAlrenoCamera.NewApiAlrenoCameraActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Handles clicks through onClick, while setupButtonListeners also puts a touch listener on each
 * button's getView(); both paths exist side by side.
 */
public class EditModeView extends RelativeLayout implements View.OnClickListener{

    /**
     * Rectangles of OCR result regions. They are cleared, together with ocrResultCount and
     * pageView.drawOcrRegions, whenever recognition ends or is cancelled.
     */
    public static ArrayList<Rect> regions;
    /**
     * Height and width of the bitmap handed to OCR, recorded by OcrStartTask in the background
     * just before recognition starts.
     */
    public static int imageHeight;
    public static int imageWidth;
    /**
     * Set while a page is being opened or recognized for OCR. DownscalePageTask skips its reload
     * while it is true, and LoadAndShowTask and the OCR end paths clear it again.
     */
    public static boolean ocrRequested;

    /**
     * Static view references filled by initViews from the inflated layout. Every static helper
     * below reads them, so they always belong to the EditModeView constructed most recently.
     */
    public static Dimensions pageView;
    public static FilterView filterPanel;
    public static CorrectionRegimeHelpView helpView;

    /**
     * The ten buttons. Their icons, labels and meaning are swapped by the enter and exit methods,
     * so one button can mean capture, text size up or back depending on the flags below.
     */
    public static EditModeButtonView shotButton, saveButton, perspectiveButton, rotateLeftButton, rotateRightButton,
            galleryButton, shareButton, filterButton, rotateCcwButton, cancelButton;

    /**
     * Tool sub-modes inside an edit session. The touch listeners test EditTextImage.signatureMode
     * first and then these flags in a fixed order. clearModeFlags turns all four off when a
     * session starts or ends.
     */
    public static boolean textStyleMode, signMode, colorMode, brushMode;
    /**
     * True from PrepareEditTask.onPreExecute until restoreAfterEdit. While it is set, the touch
     * listeners send taps to the text, signature, pen and marker tools instead of to page
     * operations.
     */
    public static boolean editActive;

    /**
     * Spinner used both as the filter loading indicator and as the OCR running indicator; the OCR
     * progress poller keeps looping while it is visible.
     */
    public static ProgressBar progressBar;

    public static OcrProgressDialog ocrProgressDialog;

    public static ProgressDialog textExtractDialog;

    public static ProgressDialog busyDialog;

    public static ImageView leftImageView,rightImageView;

    /**
     * Label text size in pixels for the portrait layout. initViews recomputes it from the gallery
     * button height; the value here is used only until then.
     */
    public static int buttonTextSize = 100;

    /**
     * Decode options shared by every BitmapFactory call in this class. PdfShareTask changes
     * inSampleSize to 3 and the config to RGB_565 when compressing, so each loader sets config and
     * sample size back before it decodes.
     */
    public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Marks a pending crop or other change. Together with hasEdits and the pageView has...Edit
     * flags it decides whether leaving asks for confirmation and whether the page needs saving.
     */
    public static boolean pendingChanges = false;
    public static boolean hasEdits = false;

    /**
     * Counters kept with the other shared state; ocrResultCount is reset to 0 whenever OCR
     * overlays are cleared.
     */
    public static int tempCounter = 0;
    public static int sessionCounter = 0;
    public static int ocrResultCount = 0;

    /**
     * Path of a test file inside the OCR data folder, built from GalleryView.ocrRootPath and
     * GalleryView.appFolder when the class loads.
     */
    public static String tessdataTestPath = GalleryView.ocrRootPath + "/" + GalleryView.appFolder + "//tessdata/tesseract-ocr/tessdata/test.txt";

    /**
     * Direction of the last preview rotation, true for clockwise. Only a change of direction
     * triggers a pageRotator.setRotate call of +90 or -90. saveRunnable overwrites it from the
     * sign of the final angle.
     */
    public static boolean rotatedCw = false;

    /**
     * Cleared by the static initializer and again by startOcr once recognition has been launched.
     */
    public static boolean ocrStarting;
    private static boolean editInitialized;

    /**
     * Path of the page JPEG written by savePageImage. scanSavedImage hands it to the media
     * scanner.
     */
    public String pageImagePath;
    /**
     * Target of the document export, built by startPdfSave as exportDir + documentName + ".pdf".
     */
    public String pdfPath;
    /**
     * Task handles kept so the OCR flow can be reached from dialogs; startOcr creates
     * ocrStartTask, and OcrStartTask creates ocrRecognizeTask.
     */
    public OcrStartTask ocrStartTask;
    public OcrTask ocrRecognizeTask;
    /**
     * Set by OcrStartTask before recognition. It lets the progress poller switch ocrRunning on
     * only once, at the first tick where progress reaches 30.
     */
    boolean recognizeTaskidle;
    AlertDialog confirmDialog;
    /**
     * Created by confirmCancelOcr while the session is being cancelled, and closed by
     * onRecognitionCancelled.
     */
    public PdfSaveProgressDialog pdfSaveDialog;
    /**
     * True when OCR runs on a page that was already on screen. startOcr clears it when it had to
     * load the page first, and the OCR end paths then hide and shrink that page again.
     */
    private boolean isOcrFromGallery;
    /**
     * True only after recognition has visibly started and before it is cancelled.
     * OcrTask.onPostExecute uses it to tell a finished run from a cancelled one.
     */
    public boolean ocrRunning;
    /**
     * Scales of the image view and the page view taken by prepareEditTransform before the rotation
     * preview shrinks them. resetRotation puts both views back to these values.
     */
    com.alreno.photoscannerpdfpro.ForDimensions.ScaleFactor initialViewScale;
    com.alreno.photoscannerpdfpro.ForDimensions.ScaleFactor initialPageScale;
    SaveFormat saveFormat;
    public com.alreno.photoscannerpdfpro.editing.TextEditor textOverlay;
    public com.alreno.photoscannerpdfpro.editing.DocumentEditor documentEditor;
    com.alreno.photoscannerpdfpro.editing.PageStyle imageStyle;
    public String outputName;
    public String outputTitle;
    String recognizedText;
    /**
     * True when an edit session started with the page hidden. The page then comes from its file
     * rather than from the bitmap on screen, and this flag picks the load, restore and save paths
     * of the edit tasks.
     */
    private boolean editingExisting;
    /**
     * Path of the last JPEG written for sharing. shareCurrentPage and ImageShareTask set it and
     * then pass it to the media scanner and to the share intent.
     */
    private String exportPath;
    /**
     * Holds the path of the intermediate JPEG that PdfShareTask writes before building the export
     * file, not a directory: 001.jpg in camera mode, 000.jpg in gallery mode.
     */
    private String outputDirectory;
    /**
     * Receives the MSG_ codes posted by the perspective and rotation worker threads and applies
     * the results on the UI thread.
     */
    private Handler messageHandler;
    /**
     * Alias of this view used from inner tasks and posted runnables, where the plain this would
     * refer to the inner object.
     */
    private EditModeView self;
    private FilterLoadTask filterTask;
    /**
     * Passed to showOcrCreditsDialog as the start of the credit waiting window.
     */
    private long creditWindowStart;
    private long ocrBeginTime;
    private long lastOcrEndTime;
    private Bitmap ocrBitmap;
    private float currentScale = 0.0f;
    public boolean cutButtonUsed = false;
    /**
     * Guards startPerspectiveCorrection so that only one correction runs at a time. It is cleared
     * when a correction starts and set again by the handler on success or failure.
     */
    private boolean processingIdle = true;
    Toast toast = null;
    private boolean needsRescale = true;
    private boolean pageLoaded = false;
    private boolean bitmapDirty = false;
    private int tmpState = 0;
    private int rotationStepCount = 4;
    public com.alreno.photoscannerpdfpro.ocr.OcrSession ocrSession = null;
    public int pickImageRequestCode = 8;
    /**
     * Default document name. showRenameDialog replaces it with the typed text, and the exported
     * PDF and JPEG file names are built from it.
     */
    public String documentName = "New page";

    /**
     * Message codes for messageHandler: 1 means a corrected image is ready, 2 means a rotation was
     * applied, 3 and 5 show or hide the page preview, and 4 means the correction failed.
     */
    private static final int MSG_IMAGE_UPDATED = 1;
    private static final int MSG_ROTATION_COMPLETE = 2;
    private static final int MSG_PREVIEW_RESET = 3;
    private static final int MSG_CORRECTION_FAILED = 4;
    private static final int MSG_PREVIEW_HIDDEN = 5;

    /**
     * Runs on the worker thread started by startPerspectiveCorrection and calls
     * pageView.applyCorrection. A non-null result posts MSG_IMAGE_UPDATED and a null result posts
     * MSG_CORRECTION_FAILED, so the handler can update views that this thread must not touch.
     */
    private Runnable perspectiveRunnable = new Runnable() {
        public void run() {
            // With a filter mode active and correctionMode 1, this flag makes the handler open the
            // filter panel right after the corrected image is shown.
            if (MainScreen.filterMode != MainScreen.FilterMode.OFF && Dimensions.correctionMode == 1)
                pageView.filterAfterCorrection = true;
            // Camera mode and gallery mode take the same path. When neither flag is set, no
            // message is posted at all.
            if (MainScreen.cameraMode) {
                if (pageView.applyCorrection() != null) {
                    messageHandler.sendEmptyMessage(MSG_IMAGE_UPDATED);
                } else {
                    messageHandler.sendEmptyMessage(MSG_CORRECTION_FAILED);
                }
            } else if (GalleryView.openedFromGallery) {
                if (pageView.applyCorrection() != null) {
                    messageHandler.sendEmptyMessage(MSG_IMAGE_UPDATED);
                } else {
                    messageHandler.sendEmptyMessage(MSG_CORRECTION_FAILED);
                }
            }
        }
    };

    /**
     * Blocks a rotation tap while the previous one is still being applied. The handler sets it
     * again after a saved rotation.
     */
    private boolean allowRotation = true;
    /**
     * Accumulated preview angle in degrees, always a multiple of 90. Reaching +360 or -360 wraps
     * it to 0, and saveRunnable turns the final value into a real rotation of the bitmap.
     */
    private int rotationDegrees = 0;

    /**
     * Runs on a worker thread when Save is tapped after a rotation preview. It turns the preview
     * angle into a new Dimensions.rotationIndex and a step count, rotates the bitmap with
     * pageView.rotate, and then posts MSG_ROTATION_COMPLETE.
     */
    private Runnable saveRunnable = new Runnable() {
        public void run() {
            try {
                // An angle of 0 or a full turn needs no bitmap work, so only the completion
                // message is sent.
                if (Math.abs(rotationDegrees) != 360 && rotationDegrees != 0) {
                    hasEdits = true;
                    // Number of quarter turns; for example, -270 gives 3.
                    int steps = Math.abs(rotationDegrees) / 90;
                    rotatedCw = rotationDegrees > 0;

                    // Clockwise case: the index moves forward by steps - 1, wraps past 3, is
                    // remapped through mapOrientation, and the step count passed on is then taken
                    // from the new index.
                    if (rotatedCw) {
                        // Worked example with index 1 and +90: the index becomes 3, steps drops to
                        // 0, 3 + 0 needs no wrap, mapOrientation(3) is 3, so three steps are
                        // passed on.
                        if (Dimensions.rotationIndex == 1) {
                            Dimensions.rotationIndex = 3;
                            steps--;
                            Dimensions.rotationIndex += steps;
                            if (Dimensions.rotationIndex > 3) {
                                Dimensions.rotationIndex -= 4;
                            }
                            Dimensions.rotationIndex = mapOrientation(Dimensions.rotationIndex);
                            steps = Dimensions.rotationIndex + 1 - 1;
                        } else {
                            steps--;
                            Dimensions.rotationIndex += steps;
                            if (Dimensions.rotationIndex > 3) {
                                Dimensions.rotationIndex -= 4;
                            }
                            Dimensions.rotationIndex = mapOrientation(Dimensions.rotationIndex);
                            steps = Dimensions.rotationIndex + 1;
                        }
                    } else {
                        // Counterclockwise case: only the index moves, by steps - 1, and the
                        // quarter-turn count is kept. For example, -90 leaves the index as it is
                        // and rotates one step.
                        Dimensions.rotationIndex += steps - 1;
                    }

                    // The rotator receives the signed preview angle, and pageView.rotate receives
                    // the step count worked out above.
                    MainScreen.pageRotator.setRotate(rotationDegrees);
                    pageView.rotate(false, steps);
                }

                // Posted whether or not the bitmap changed, so the handler always resets the
                // preview transform, shows the page buttons and closes busyDialog.
                messageHandler.sendEmptyMessage(MSG_ROTATION_COMPLETE);

            } catch (Exception e) {
                Toast toast = Toast.makeText(EditModeView.this.getContext(), e.getMessage(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    /**
     * Closed by setRecognizedText if it is still showing when the recognized text arrives.
     */
    private AlertDialog ocrConfirmDialog = null;

    static {
        // Full 32-bit colour, mutable so that decoded bitmaps can be drawn on, and full resolution
        // because the sample size is 1.
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inPurgeable = true;
        decodeOptions.inScaled = true;
        decodeOptions.inMutable = true;
        decodeOptions.inSampleSize = 1;
        ocrStarting = false;
        editInitialized = true;
    }

    /**
     * Export kinds. The rename dialog picks PDF or JPEG directly by spinner position.
     */
    public enum SaveFormat {SAVE_PDF,SAVE_JPG,SAVE_TXT}

    /**
     * Both constructors build the whole view through initViews, which also overwrites every static
     * view field.
     */
    public EditModeView(Context context) {
        super(context);
        initViews(context);
    }

    public EditModeView(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
        initViews(context);
    }

    /**
     * Turns the page buttons into text style controls. Shot becomes text size up, filter becomes
     * text size down, perspective becomes colour choice, and cancel becomes Back. Save and the
     * extra tool buttons stay hidden until the text is applied.
     */
    public static void enterTextStyleMode(){
        galleryButton.setVisibility(INVISIBLE);
        ((ImageView) shotButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.increaseicon);
        ((ImageView) filterButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.reduce);
        ((ImageView) perspectiveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.coloricon);
        ((TextView) shotButton.findViewById(R.id.textForButton)).setText(R.string.iconIncrease);
        ((TextView) filterButton.findViewById(R.id.textForButton)).setText(R.string.iconReduce);
        ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setText(R.string.iconChooseColor);
        ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);
        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.iconBack);

        cancelButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(INVISIBLE);
        shotButton.setVisibility(VISIBLE);
        perspectiveButton.setVisibility(VISIBLE);
        filterButton.setVisibility(VISIBLE);

        hideExtraButtons();

        textStyleMode = true;
    }

    /**
     * While editing, the rotation, gallery and share buttons act as the tool buttons. These two
     * helpers show or hide them as one group.
     */
    public static void showExtraButtons() {
        rotateLeftButton.setVisibility(View.VISIBLE);
        rotateRightButton.setVisibility(View.VISIBLE);
        rotateCcwButton.setVisibility(View.VISIBLE);
        galleryButton.setVisibility(VISIBLE);
        shareButton.setVisibility(VISIBLE);
    }

    public static void hideExtraButtons(){
        rotateLeftButton.setVisibility(INVISIBLE);
        rotateRightButton.setVisibility(INVISIBLE);
        rotateCcwButton.setVisibility(INVISIBLE);
        galleryButton.setVisibility(INVISIBLE);
        shareButton.setVisibility(INVISIBLE);
    }

    /**
     * In gallery mode the shot button is the page edit toggle handled by togglePageEditing.
     * setShotButtonBack gives it the Back look while a page is open.
     */
    public static void setShotButtonEdit() {
        ((ImageView) shotButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.pdf);
        ((TextView) shotButton.findViewById(R.id.textForButton)).setText(R.string.iconEdit);
    }

    public static void setShotButtonBack() {
        ((ImageView) shotButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);
        ((TextView) shotButton.findViewById(R.id.textForButton)).setText(R.string.iconBack);
    }

    /**
     * Returns from text styling to the tool bar. Tool icons come back, the page buttons are
     * hidden, and Save is shown only when the text layer still has unapplied changes
     * (textImage.dirty).
     */
    public static void exitTextStyleMode(){
        setSignModeIcons();
        showExtraButtons();
        filterButton.setVisibility(INVISIBLE);
        perspectiveButton.setVisibility(INVISIBLE);
        shotButton.setVisibility(INVISIBLE);
        saveButton.setVisibility(pageView.textImage.dirty ? VISIBLE : INVISIBLE);
        cancelButton.setVisibility(VISIBLE);

        textStyleMode = false;
    }

    /**
     * Signature mode keeps Save visible so the signature can be applied, and hides every other
     * page and tool button.
     */
    public static void enterSignMode(){
        galleryButton.setVisibility(INVISIBLE);
        ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);
        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.iconBack);

        cancelButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(VISIBLE);
        shotButton.setVisibility(INVISIBLE);
        perspectiveButton.setVisibility(INVISIBLE);
        filterButton.setVisibility(INVISIBLE);

        hideExtraButtons();

        signMode = true;
    }

    /**
     * Same return path as exitTextStyleMode, used when leaving signature mode.
     */
    public static void exitSignMode(){
        setSignModeIcons();
        showExtraButtons();
        filterButton.setVisibility(INVISIBLE);
        perspectiveButton.setVisibility(INVISIBLE);
        shotButton.setVisibility(INVISIBLE);
        saveButton.setVisibility(pageView.textImage.dirty ? VISIBLE : INVISIBLE);
        cancelButton.setVisibility(VISIBLE);

        signMode = false;
    }

    /**
     * Pen mode reuses shot, filter and perspective as width up, width down and colour choice.
     */
    public static void enterColorMode(){
        galleryButton.setVisibility(INVISIBLE);
        ((ImageView) shotButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.increaseicon);
        ((ImageView) filterButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.reduce);
        ((ImageView) perspectiveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.coloricon);
        ((TextView) shotButton.findViewById(R.id.textForButton)).setText(R.string.iconIncrease);
        ((TextView) filterButton.findViewById(R.id.textForButton)).setText(R.string.iconReduce);
        ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setText(R.string.iconChooseColor);
        ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);
        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.iconBack);

        cancelButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(INVISIBLE);
        shotButton.setVisibility(VISIBLE);
        perspectiveButton.setVisibility(VISIBLE);
        filterButton.setVisibility(VISIBLE);
        hideExtraButtons();
        colorMode = true;
    }

    /**
     * Same return path as the other exit methods, used when leaving pen mode.
     */
    public static void exitColorMode(){
        setSignModeIcons();
        showExtraButtons();
        filterButton.setVisibility(INVISIBLE);
        perspectiveButton.setVisibility(INVISIBLE);
        shotButton.setVisibility(INVISIBLE);
        saveButton.setVisibility(pageView.textImage.dirty ? VISIBLE : INVISIBLE);
        cancelButton.setVisibility(VISIBLE);

        colorMode = false;
    }

    /**
     * Marker mode uses only the two width buttons. Perspective keeps whatever visibility it had
     * before.
     */
    public static void enterBrushMode(){
        galleryButton.setVisibility(INVISIBLE);
        ((ImageView) shotButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.increaseicon);
        ((ImageView) filterButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.reduce);
        ((TextView) shotButton.findViewById(R.id.textForButton)).setText(R.string.iconIncrease);
        ((TextView) filterButton.findViewById(R.id.textForButton)).setText(R.string.iconReduce);
        ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);
        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.iconBack);

        cancelButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(INVISIBLE);
        shotButton.setVisibility(VISIBLE);
        filterButton.setVisibility(VISIBLE);
        hideExtraButtons();
        brushMode = true;
    }

    /**
     * Same return path as the other exit methods, used when leaving marker mode.
     */
    public static void exitBrushMode(){
        setSignModeIcons();
        showExtraButtons();
        filterButton.setVisibility(INVISIBLE);
        perspectiveButton.setVisibility(INVISIBLE);
        shotButton.setVisibility(INVISIBLE);
        saveButton.setVisibility(pageView.textImage.dirty ? VISIBLE : INVISIBLE);
        cancelButton.setVisibility(VISIBLE);

        brushMode = false;
    }

    /**
     * Starts free text insertion. It hides the page image view, relabels Save as Apply and sets
     * EditTextImage.signatureMode, which every touch listener tests before any other mode flag.
     */
    public static void enterTextInsertMode(){
        if(Dimensions.pageImageView.getVisibility()==VISIBLE)
            Dimensions.pageImageView.setVisibility(INVISIBLE);
        galleryButton.setVisibility(INVISIBLE);
        ((ImageView) shotButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.increaseicon);
        ((ImageView) filterButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.reduce);
        ((ImageView) perspectiveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.coloricon);
        ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);
        ((ImageView) saveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.apply);
        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.iconBack);
        ((TextView) shotButton.findViewById(R.id.textForButton)).setText(R.string.iconIncrease);
        ((TextView) filterButton.findViewById(R.id.textForButton)).setText(R.string.iconReduce);
        ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setText(R.string.iconChooseColor);
        ((TextView) saveButton.findViewById(R.id.textForButton)).setText (R.string.Apply);

        cancelButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(INVISIBLE);
        shotButton.setVisibility(VISIBLE);
        perspectiveButton.setVisibility(VISIBLE);
        filterButton.setVisibility(VISIBLE);

        hideExtraButtons();

        EditTextImage.signatureMode= true;
    }

    public static void hideSaveButton(){
        if (saveButton.getVisibility() == View.VISIBLE) saveButton.setVisibility(INVISIBLE);
    }

    /**
     * Shows the page image view again and leaves insertion by way of enterSignMode, so the
     * signature button layout is what comes back.
     */
    public static void exitTextInsertMode(){
        if(Dimensions.pageImageView.getVisibility()==INVISIBLE)
            Dimensions.pageImageView.setVisibility(View.VISIBLE);
        EditTextImage.signatureMode= false;
        enterSignMode();
    }

    /**
     * Offers Apply together with Cancel. showRemoveButton first turns a Back cancel button into a
     * Cancel button.
     */
    public static void showApplyButton() {
        showRemoveButton();
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    public static void hideApplyButton() {
        saveButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a new capture only when MainScreen reports the camera as released. If the camera is
     * not yet available, the request is only recorded in MainScreen.cameraRequested. In both cases
     * this view and the filter panel are hidden and pendingChanges is cleared.
     */
    private void openCamera() {
        if (MainScreen.cameraReleased) {
            hideMainScreenBar();
            if (!MainScreen.cameraAvailable) MainScreen.cameraRequested = true;
            else startCameraCapture();
            setVisibility(INVISIBLE);
            pendingChanges = false;
            filterPanel.setVisibility(INVISIBLE);
            filterPanel.setVisibility(INVISIBLE);
        } else {
            Toast toast = Toast.makeText(getContext(), R.string.messageCameraIsNotReleased, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
    }

    /**
     * Writes the page as a quality-100 JPEG into the export folder and offers it through a share
     * chooser. Camera mode writes 001.jpg and gallery mode writes 000.jpg, both made by formatting
     * the page number with three digits.
     */
    private void shareCurrentPage() {

        File currentDirectory = new File(GalleryView.exportDir);
        if (!currentDirectory.exists()) {
            currentDirectory.mkdirs();
        }

        if (MainScreen.cameraMode) {
            try {

                exportPath = GalleryView.exportDir + String.format("%03d.jpg", 1);
                FileOutputStream filecon = new FileOutputStream(
                        exportPath);
                // The unedited bitmap is used only when no perspective, crop, filter, text or sign
                // edit exists; otherwise the edited copy is used.
                Bitmap temp = !pageView.hasPerspectiveEdit &&
                        !pageView.hasCropEdit && !pageView.hasFilterEdit &&
                        !pageView.hasTextEdit
                        && !pageView.hasSignEdit ? Dimensions.currentBitmap : Dimensions.editedBitmap;
                // When MainScreen.isPro is false, two text lines are drawn in the bottom right
                // corner of a mutable copy, so the bitmap on screen stays unchanged.
                if (!MainScreen.isPro) {
                    temp = temp.copy(Bitmap.Config.ARGB_8888, true);
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    float mPixelDensity = dm.density;
                    Canvas c = new Canvas(temp);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.rgb(61, 61, 61));
                    // Text size follows screen density; for example, density 2.0 gives 40 px.
                    paint.setTextSize((int) (mPixelDensity * 20));
                    paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

                    Rect bounds = new Rect();
                    paint.getTextBounds("***Trial Version***", 0, "***Trial Version***".length(), bounds);
                    // Right-aligned: x is the bitmap width minus the text width, and y is one text
                    // height above the bottom. The second line is drawn one of its own heights
                    // above the first.
                    int x = temp.getWidth() - bounds.width();
                    int y = temp.getHeight() - bounds.height();
                    c.drawText("***Trial Version***", x, y, paint);
                    Rect bounds2 = new Rect();
                    paint.getTextBounds("PDF Scanner FREE", 0, "PDF Scanner FREE".length(), bounds2);
                    x = temp.getWidth() - bounds2.width();
                    c.drawText("PDF Scanner FREE", x, y - bounds2.height(), paint);
                }
                temp.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                filecon.flush();
                filecon.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (GalleryView.openedFromGallery) {
            try {

                exportPath = GalleryView.exportDir + String.format("%03d.jpg", 0);
                FileOutputStream filecon = new FileOutputStream(
                        exportPath);

                // The gallery branch chooses the bitmap without looking at hasSignEdit.
                Bitmap temp = (!pageView.hasPerspectiveEdit &&
                        !pageView.hasCropEdit && !pageView.hasFilterEdit && !pageView.hasTextEdit
                         ? Dimensions.currentBitmap : Dimensions.editedBitmap);
                if (!MainScreen.isPro) {
                    temp = temp.copy(Bitmap.Config.ARGB_8888, true);
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    float mPixelDensity = dm.density;
                    Canvas c = new Canvas(temp);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.rgb(61, 61, 61));
                    paint.setTextSize((int) (mPixelDensity * 20));
                    paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

                    Rect bounds = new Rect();
                    paint.getTextBounds("***Trial Version***", 0, "***Trial Version***".length(), bounds);
                    int x = temp.getWidth() - bounds.width();
                    int y = temp.getHeight() - bounds.height();
                    c.drawText("***Trial Version***", x, y, paint);
                    Rect bounds2 = new Rect();
                    paint.getTextBounds("PDF Scanner FREE", 0, "PDF Scanner FREE".length(), bounds2);
                    x = temp.getWidth() - bounds2.width();
                    c.drawText("PDF Scanner FREE", x, y - bounds2.height(), paint);
                }
                temp.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                filecon.flush();
                filecon.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Registers the file with the media scanner so other apps can see it. MediaScanClient is
        // given the connection so it can start the scan once connected.
        MediaScanClient client = new MediaScanClient(exportPath);
        MediaScannerConnection conn = new MediaScannerConnection(getContext(), client);
        client.attach(conn);
        conn.connect();

        File file = new File(exportPath);
        if (file == null) {
            Toast toast = Toast.makeText(getContext(), "Error 1", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Generic send intent carrying the file URI as EXTRA_STREAM, shown through a chooser
        // titled with iconSendTo.
        Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
        shareImageIntent.setType("*/*");
        Uri uri = Uri.fromFile(file);
        shareImageIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"recipient@mail.example"});
        shareImageIntent.putExtra(Intent.EXTRA_SUBJECT, "New Scan");
        shareImageIntent.putExtra(Intent.EXTRA_TEXT, "");
        shareImageIntent.putExtra(Intent.EXTRA_STREAM, uri);
        GalleryView.activity.startActivity(Intent.createChooser(shareImageIntent, getContext().getString(R.string.iconSendTo)));
    }

    /**
     * Clears OCR overlays, counters and request flags after a cancelled run and records the end
     * time. If the page had been loaded only for OCR in gallery mode, it is put away, shrunk if
     * oversized, and the edited bitmap is dropped.
     */
    private void resetOcrState() {
        progressBar.setVisibility(View.GONE);
        if (regions != null) regions.clear();
        ocrResultCount = 0;
        pageView.drawOcrRegions = false;
        pageView.invalidate();
        ocrRequested = false;
        lastOcrEndTime = System.currentTimeMillis();
        if (GalleryView.openedFromGallery && !isOcrFromGallery) {
            hidePageAndFilters();
            downscaleIfNeeded();
            if(Dimensions.pageImageView.getVisibility()==VISIBLE)
                Dimensions.pageImageView.setVisibility(INVISIBLE);
            if(Dimensions.editedBitmap!=null)
                Dimensions.editedBitmap=null;
        }
    }

    /**
     * Saves through SavePageTask with mode 1 in camera mode or mode 2 in gallery mode. Gallery
     * mode first closes the page and restores the edit look of the shot button.
     */
    private void savePage() {
        if (MainScreen.cameraMode) new SavePageTask().execute(1);
        else if (GalleryView.openedFromGallery) {
            hidePageAndFilters();
            setShotButtonEdit();
            new SavePageTask().execute(2);
        }
    }

    /**
     * Undoes the preview rotation on both views and restores the scales captured by
     * prepareEditTransform, so prepareEditTransform must have run first.
     */
    private void resetRotation() {
        rotationDegrees = 0;
        Dimensions.pageImageView.setRotation(0);
        Dimensions.pageImageView.setScaleX(initialViewScale.scaleX);
        Dimensions.pageImageView.setScaleY(initialViewScale.scaleY);
        pageView.setRotation(0);
        pageView.setScaleX(initialPageScale.scaleX);
        pageView.setScaleY(initialPageScale.scaleY);
    }

    /**
     * The rotation is only a view transform here. The bitmap itself is untouched until
     * saveRunnable runs.
     */
    private void applyRotationTransform() {
        Dimensions.pageImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        Dimensions.pageImageView.setRotation(rotationDegrees);
        pageView.setRotation(rotationDegrees);
    }

    /**
     * Runs once per rotation session, guarded by transformPrepared. It closes the filter panel,
     * keeps the current scales for resetRotation, and shrinks the page so that a quarter turn
     * still fits on screen.
     */
    private void prepareEditTransform() {
        if (!pageView.transformPrepared) {
            pageView.transformPrepared = true;
            if (filterPanel.getVisibility() == VISIBLE) hideFilterPanel(false);
            initialViewScale = new com.alreno.photoscannerpdfpro.ForDimensions.ScaleFactor(Dimensions.pageImageView.getScaleX(), Dimensions.pageImageView.getScaleY());
            initialPageScale = new com.alreno.photoscannerpdfpro.ForDimensions.ScaleFactor(pageView.getScaleX(), pageView.getScaleY());
            // Example: an image view 600 wide and 1000 high gives scale 0.6, while a portrait
            // bitmap of 1500 x 2000 gives 0.75.
            if(MainScreen.orientation==1&&Dimensions.rotationIndex==0) {
               if(!pageView.isPortraitImage){
                   setPageScale((float)Dimensions.pageImageView.getWidth()/Dimensions.pageImageView.getHeight());
               }else{
                   Bitmap bmp = pageView.hasFilterEdit ? Dimensions.editedBitmap : Dimensions.currentBitmap;
                   if(bmp.getHeight()>bmp.getWidth()) setPageScale((float)bmp.getWidth()/bmp.getHeight());
               }
            }
            // Mirror case for orientation 0: the view's height over its width, or the bitmap's
            // height over its width when the bitmap is wider than it is tall.
            if(MainScreen.orientation==0) {
                if(pageView.isPortraitImage){
                    setPageScale((float)Dimensions.pageImageView.getHeight()/Dimensions.pageImageView.getWidth());
                }else{
                    Bitmap bmp = pageView.hasFilterEdit ? Dimensions.editedBitmap : Dimensions.currentBitmap;
                    if(bmp.getWidth()>bmp.getHeight()) setPageScale((float)bmp.getHeight()/bmp.getWidth());
                }
            }
            // Only Save and Cancel stay usable during the rotation preview.
            hideEditButtons();
            pageView.invalidate();
        }
    }

    /**
     * Adds 90 degrees to the preview. For example, four taps go 90, 180, 270 and back to 0. Two
     * taps in opposite directions cancel out to 0.
     */
    private void rotateClockwise() {
        if (!allowRotation) return;
        prepareEditTransform();
        if (!rotatedCw) {
            rotatedCw = true;
            MainScreen.pageRotator.setRotate(90);
        }
        rotationDegrees += 90;
        allowRotation = false;
        applyRotationTransform();
        allowRotation = true;
        if (Math.abs(rotationDegrees) == 360) rotationDegrees = 0;
    }

    /**
     * Swaps 0 and 2 and returns 1, 3 or any other value unchanged; for example, mapOrientation(0)
     * is 2.
     */
    public static int mapOrientation(int n){
        switch (n){
            case 0:
                n = 2;
                break;
            case 1:
                n = 1;
                break;
            case 2:
                n = 0;
                break;
            case 3:
                n = 3;
                break;
        }
        return n;
    }

    /**
     * Fits a client rectangle into a box, keeping its aspect ratio and centring it. With
     * scaleOnly, a client that already fits is not enlarged. The result is written into out when
     * one is given; otherwise a new Rect is returned.
     */
    public static Rect fitRect(int boxWidth, int boxHeight, int clientWidth, int clientHeight, boolean scaleOnly, Rect out) {
        // Example: box 800 x 600 and client 400 x 400 give scale = min(2.0, 1.5) = 1.5. With
        // scaleOnly the client stays 400 x 400 at (200, 100); without it, it becomes 600 x 600 at
        // (100, 0).
        double scale = Math.min((double) boxWidth / (double) clientWidth,
                (double) boxHeight / (double) clientHeight);

        // without upscaling the client keeps its size when it already fits
        int targetHeight = (int)(scaleOnly && !(scale < 1.0) ? clientHeight : clientHeight * scale);
        int targetWidth = (int)(scaleOnly && !(scale < 1.0) ? clientWidth : clientWidth * scale);
        // center within the box
        int targetX = (boxWidth - targetWidth) >> 1;
        int targetY = (boxHeight - targetHeight) >> 1;

        if (out == null)
            out = new Rect(targetX, targetY, targetX + targetWidth,
                    targetY + targetHeight);
        else
            out.set(targetX, targetY, targetX + targetWidth,
                    targetY + targetHeight);
        return out;
    }

    /**
     * Applies one uniform scale to both the image view and the overlay view so that they stay
     * aligned.
     */
    private void setPageScale(float scale){
        Dimensions.pageImageView.setScaleX(scale);
        Dimensions.pageImageView.setScaleY(scale);
        pageView.setScaleX(scale);
        pageView.setScaleY(scale);
    }

    /**
     * Replaces any toast still showing. The bottom offset is based on the shorter screen side; for
     * example, a 1080 x 1920 portrait screen uses 1080 times toastOffsetFactor plus toastOffset.
     */
    private void showToast(String text) {
        if(toast!=null)toast.cancel();
        toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        if (MainScreen.displayMetrics.heightPixels < MainScreen.displayMetrics.widthPixels)
            toast.setGravity(Gravity.BOTTOM, 0, (int) (Dimensions.toastOffsetFactor * MainScreen.displayMetrics.heightPixels+MainScreen.toastOffset));
        else
            toast.setGravity(Gravity.BOTTOM, 0, (int) (Dimensions.toastOffsetFactor * MainScreen.displayMetrics.widthPixels+MainScreen.toastOffset));
        toast.show();
    }

    /**
     * Works like showToast, but the offset is based on the longer screen side.
     */
    private void showErrorToast(String text) {
        if(toast!=null)toast.cancel();
        toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        if (MainScreen.displayMetrics.widthPixels > MainScreen.displayMetrics.heightPixels)
            toast.setGravity(Gravity.BOTTOM, 0, (int) (Dimensions.toastOffsetFactor * MainScreen.displayMetrics.widthPixels+MainScreen.toastOffset));
        else
            toast.setGravity(Gravity.BOTTOM, 0, (int) (Dimensions.toastOffsetFactor * MainScreen.displayMetrics.heightPixels+MainScreen.toastOffset));

        toast.show();
    }

    /**
     * Inflates the layout for MainScreen.orientation and binds all static views. It sizes the side
     * images, help panel and labels from the display metrics, creates the dialogs and
     * messageHandler, and installs the touch listeners.
     */
    private void initViews(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Orientation 1 adds a freshly inflated portrait layout and orientation 0 adds the
        // landscape layout; any other value adds portraitView.
        View portraitView = layoutInflater.inflate(R.layout.editmodelayoutportrait, null, false);
        View layoutView = MainScreen.orientation == 0
                ? layoutInflater.inflate(R.layout.editmodelayout, null, false) : portraitView;
        addView(MainScreen.orientation == 1
                ? layoutInflater.inflate(R.layout.editmodelayoutportrait, null, false) : layoutView);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        // findViewById works here only because the inflated layout has just been added as a child.
        pageView = (Dimensions) findViewById(R.id.emdmsviewMain);
        pageView.textImage.editText = (EditText) findViewById(R.id.textEditArea);
        EditTextImage.previousText = context.getString(R.string.defaulttextinsignmode);
        leftImageView = (ImageView)findViewById(R.id.emIVLeft);
        rightImageView = (ImageView)findViewById(R.id.emIVRight);
        helpView = (CorrectionRegimeHelpView) findViewById(R.id.correctionscreenhelpview);
        helpView.setVisibility(INVISIBLE);

        // Defaults, replaced below for orientations 0 and 1: a help panel 80% of the screen width
        // wide, and side images 8% wide.
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams((int) (dm.widthPixels*0.8f) ,ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams((int) (0.08f*dm.widthPixels) ,ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams imageViewParams2 = new RelativeLayout.LayoutParams((int) (0.08f*dm.widthPixels) ,ViewGroup.LayoutParams.MATCH_PARENT);

        // Orientation 0 puts side images at left and right, each 8% of the longer side, and makes
        // the help panel 80% by 90% of the screen. For example, 1920 x 1080 gives 153 px sides and
        // a 1536 x 972 panel.
        if(MainScreen.orientation == 0){
            if(dm.widthPixels>dm.heightPixels) {
                imageViewParams = new RelativeLayout.LayoutParams((int) (0.08f * dm.widthPixels), ViewGroup.LayoutParams.MATCH_PARENT);
                imageViewParams2 = new RelativeLayout.LayoutParams((int) (0.08f * dm.widthPixels), ViewGroup.LayoutParams.MATCH_PARENT);
                textViewParams = new RelativeLayout.LayoutParams ((int) (dm.widthPixels*0.8f) , (int) (0.9f*dm.heightPixels));
            }
            else {
                imageViewParams = new RelativeLayout.LayoutParams((int) (0.08f * dm.heightPixels), ViewGroup.LayoutParams.MATCH_PARENT);
                imageViewParams2 = new RelativeLayout.LayoutParams((int) (0.08f * dm.heightPixels), ViewGroup.LayoutParams.MATCH_PARENT);
                textViewParams = new RelativeLayout.LayoutParams ((int) (dm.heightPixels*0.8f) , (int) (0.9f*dm.widthPixels));
            }

            imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imageViewParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            helpView.setLayoutParams(textViewParams);

        }
        // Orientation 1 puts strips at top and bottom, each 9% of the longer side, and makes the
        // help panel 90% of the shorter side by 80% of the longer side.
        if(MainScreen.orientation==1) {
            if(dm.widthPixels>dm.heightPixels) {
                imageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.09f * dm.widthPixels));
                imageViewParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.09f * dm.widthPixels));
                textViewParams = new RelativeLayout.LayoutParams ((int) (0.9f*dm.heightPixels) , (int) (dm.widthPixels*0.8f));
            }
            else {
                imageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.09f * dm.heightPixels));
                imageViewParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.09f * dm.heightPixels));
                textViewParams = new RelativeLayout.LayoutParams ((int) (0.9f*dm.widthPixels) , (int) (dm.heightPixels*0.8f));
            }
            imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageViewParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            helpView.setLayoutParams(textViewParams);
        }
        ((TextView)helpView.findViewById(R.id.helpscreentext1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(GalleryView.baseTextSize*0.8f*GalleryView.textScale));
        ((TextView)helpView.findViewById(R.id.helpscreentext2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(GalleryView.baseTextSize*0.8f*GalleryView.textScale));
        ((TextView)helpView.findViewById(R.id.helpscreentext3)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(GalleryView.baseTextSize*0.8f*GalleryView.textScale));
        ((TextView)helpView.findViewById(R.id.helpscreentext4)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(GalleryView.baseTextSize*0.8f*GalleryView.textScale));

        leftImageView.setLayoutParams(imageViewParams);
        rightImageView.setLayoutParams(imageViewParams2);

        shotButton = (EditModeButtonView) findViewById(R.id.emShotBtn);
        shotButton.setOnClickListener(this);
        saveButton = (EditModeButtonView) findViewById(R.id.emSaveBtn);
        saveButton.setOnClickListener(this);
        perspectiveButton = (EditModeButtonView) findViewById(R.id.emPerspectiveBtn);
        perspectiveButton.setOnClickListener(this);
        rotateLeftButton = (EditModeButtonView) findViewById(R.id.emRotationLeftBtn);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton = (EditModeButtonView) findViewById(R.id.emRotationRightBtn);
        rotateRightButton.setOnClickListener(this);
        rotateCcwButton = (EditModeButtonView)findViewById(R.id.emRotationLeftBtnNew);
        rotateCcwButton.setOnClickListener(this);
        cancelButton = (EditModeButtonView)findViewById(R.id.emCancelAllBtn);
        cancelButton.setOnClickListener(this);
        galleryButton = (EditModeButtonView) findViewById(R.id.emGalleryBtn);
        galleryButton.setOnClickListener(this);
        shareButton = (EditModeButtonView) findViewById(R.id.emSharepage);
        shareButton.setOnClickListener(this);
        filterButton = (EditModeButtonView)findViewById(R.id.filterBtn);
        filterButton.setOnClickListener(this);

        filterPanel = (FilterView) findViewById(R.id.filterview);
        filterPanel.setVisibility(INVISIBLE);
        // In portrait the filter strip reuses the bottom strip's layout params, so it lines up
        // with the lower image view.
        if (MainScreen.orientation == 1)
            findViewById(R.id.filtersScrollView).setLayoutParams(imageViewParams2);

        progressBar = (ProgressBar) findViewById(R.id.progressBarFilterItem);
        progressBar.setVisibility(View.INVISIBLE);

        ocrProgressDialog = new OcrProgressDialog(getContext());
        // One spinner dialog reused for every long step; callers set its message before showing
        // it.
        busyDialog = new ProgressDialog(getContext());
        busyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        textExtractDialog = new ProgressDialog(getContext());
        textExtractDialog.setMessage("Extracting text...");
        textExtractDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        self = this;
        // Applies the results of the worker threads on the UI thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_IMAGE_UPDATED:
                        // A crop switches the perspective button to its Crop look for the taps
                        // that follow.
                        if (Dimensions.cropApplied) pendingChanges=true;
                        if(pendingChanges){
                            ((ImageView) perspectiveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.crop);
                            ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setText(R.string.iconCrop);
                        }
                        // Both branches show the corrected bitmap at MainScreen.downscalingFactor;
                        // with filterAfterCorrection set, the filter panel is loaded as well.
                        if (!pageView.filterAfterCorrection) {
                            Dimensions.showBitmap(Dimensions.currentBitmap, MainScreen.downscalingFactor);
                            pageView.invalidate();
                        } else {
                            Dimensions.showBitmap(Dimensions.currentBitmap, MainScreen.downscalingFactor);
                            pageView.invalidate();
                            new FilterLoadTask().execute();
                        }
                        // Lets startPerspectiveCorrection start again.
                        processingIdle = true;
                        busyDialog.dismiss();
                        if (GalleryView.loadingDialog.isShowing()) GalleryView.loadingDialog.cancel();
                        break;
                    // After a saved rotation the views go back to 0 degrees and their first scale,
                    // because the rotation now lives in the bitmap itself.
                    case MSG_ROTATION_COMPLETE:
                        resetRotation();
                        Dimensions.showBitmap(Dimensions.currentBitmap, MainScreen.downscalingFactor);
                        pageView.invalidate();
                        showEditButtons();
                        busyDialog.dismiss();
                        allowRotation = true;
                        if (GalleryView.loadingDialog.isShowing()) GalleryView.loadingDialog.cancel();
                        break;
                    // Shows the page view again and re-enables processing.
                    case MSG_PREVIEW_RESET:
                        pageView.setVisibility(View.VISIBLE);
                        pageView.invalidate();
                        progressBar.setVisibility(View.GONE);
                        processingIdle = true;
                        if (GalleryView.loadingDialog.isShowing()) GalleryView.loadingDialog.cancel();
                        break;
                    // The failure message depends on correctionMode: 1 is perspective and 0 is
                    // cut. The pending filter-after-correction step is dropped.
                    case MSG_CORRECTION_FAILED:
                        processingIdle = true;
                        busyDialog.dismiss();
                        if (Dimensions.correctionMode == 1)
                            showMessage(getContext().getString(R.string.messagePerspConvError));
                        else if (Dimensions.correctionMode == 0)
                            showMessage("Cuting image error !");
                        pageView.filterAfterCorrection = false;
                        if (GalleryView.loadingDialog.isShowing()) GalleryView.loadingDialog.cancel();
                        break;
                    // Hides the page view and re-enables processing.
                    case MSG_PREVIEW_HIDDEN:
                        pageView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                        processingIdle = true;
                        if (GalleryView.loadingDialog.isShowing()) GalleryView.loadingDialog.cancel();
                        break;
                }
            }
        };

        // buttons images update
        ((ImageView) shotButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.photo);
        ((ImageView) saveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.apply);
        ((ImageView) perspectiveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.pdf);
        ((ImageView) rotateLeftButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.p90);
        ((ImageView) rotateCcwButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.m90);
        ((ImageView) rotateRightButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.additional);
        ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);
        ((ImageView)galleryButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.pdf);
        ((ImageView)shareButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.share);
        ((ImageView)filterButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.imageoptions);
        ((TextView) shotButton.findViewById(R.id.textForButton)).setText(R.string.iconCapture);
        ((TextView) saveButton.findViewById(R.id.textForButton)).setText(R.string.iconSave);
        ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setText(R.string.iconPerspective);
        ((TextView) rotateLeftButton.findViewById(R.id.textForButton)).setText(R.string.iconRotatePlus);
        ((TextView) rotateRightButton.findViewById(R.id.textForButton)).setText(R.string.iconEditText);
        ((TextView) rotateCcwButton.findViewById(R.id.textForButton)).setText(R.string.iconRotatePlus);
        ((TextView) galleryButton.findViewById(R.id.textForButton)).setText(MainScreen.ocrButtonText);
        ((TextView) shareButton.findViewById(R.id.textForButton)).setText(R.string.iconShare);
        ((TextView) filterButton.findViewById(R.id.textForButton)).setText(R.string.iconFilters);
        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.Cancel);

        // Portrait labels are 77% of buttonTextScale times the button height; for example, a
        // height of 120 and scale 1.0 give 92 px.
        if (MainScreen.orientation == 1) {
            int temp=-1;
            if(dm.widthPixels > dm.heightPixels)
            temp = (int) (0.07f * dm.widthPixels);
            else
            temp = (int) (0.07f * dm.heightPixels);
            buttonTextSize = (int) (0.77f * MainScreen.buttonTextScale*GalleryView.buttonLayoutParams.height);
            ((TextView) shotButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            ((TextView) saveButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            ((TextView) rotateLeftButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            ((TextView) rotateCcwButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            ((TextView) rotateRightButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            ((TextView) galleryButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            ((TextView) shareButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            ((TextView) filterButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            ((TextView) cancelButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        }

        // Landscape labels are a fifth of 8% of the longer side; for example, 1920 gives 153 / 5 =
        // 30 px.
        if(MainScreen.orientation == 0){
            int temp=-1;
            if(dm.widthPixels > dm.heightPixels) temp = (int) (0.08f*dm.widthPixels);
            else temp = (int) (0.08f*dm.heightPixels);
            ((TextView) shotButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, temp/5);
            ((TextView) saveButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, temp/5);
            ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, temp/5);
            ((TextView) rotateLeftButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, temp/5);
            ((TextView) rotateRightButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, temp/5);
            ((TextView) galleryButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, temp/5);
            ((TextView) shareButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, temp/5);
            ((TextView) filterButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, temp/5);
        }

        if (Build.VERSION.SDK_INT < 11) {
            findViewById(R.id.emHL1).getBackground().setAlpha(-160);
            findViewById(R.id.emHL2).getBackground().setAlpha(-160);
            findViewById(R.id.emHL3).getBackground().setAlpha(-160);
            findViewById(R.id.emHL4).getBackground().setAlpha(-160);
            findViewById(R.id.emHL5).getBackground().setAlpha(-160);
            findViewById(R.id.emHL6).getBackground().setAlpha(-160);
        }

        // Set again because the static decodeOptions may have been changed since the class was
        // loaded.
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inPurgeable = true;
        decodeOptions.inScaled = true;
        setupButtonListeners();
    }

    /**
     * Mirror of rotateClockwise: it subtracts 90, calls setRotate(-90) on a change of direction,
     * and wraps -360 to 0.
     */
    private void rotateCounterClockwise() {
        if (!allowRotation) return;
        prepareEditTransform();
        if (rotatedCw) {
            rotatedCw = false;
            MainScreen.pageRotator.setRotate(-90);
        }
        rotationDegrees -= 90;
        allowRotation = false;
        applyRotationTransform();
        allowRotation = true;
        if (Math.abs(rotationDegrees) == 360) rotationDegrees = 0;
    }

    /**
     * Opens the filter panel after an empty background step, with the progress bar shown in
     * between. Scrolling and pager swipes are turned off as soon as the task is started.
     */
    private void showFilterPanelAsync() {
        hideExtraButtons();
        if (filterPanel.getVisibility() == INVISIBLE) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.setVisibility(VISIBLE);
                }

                @Override
                protected Void doInBackground(Void... args) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    progressBar.setVisibility(INVISIBLE);
                    filterPanel.setVisibility(VISIBLE);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Dimensions.scrollEnabled = false;
            CustomViewPager.swipeEnabled = false;
        }
    }

    /**
     * Opens the panel through FilterLoadTask, or closes it by turning preview off, clearing the
     * filter flags, showing the page view and bringing back the tool buttons.
     */
    private void toggleFilterPanel() {
        if (filterPanel.getVisibility() == INVISIBLE) {
            hideExtraButtons();
            filterTask = new FilterLoadTask();
            filterTask.execute();
        } else {
            Dimensions.filterPreviewActive = false;
            showExtraButtons();
            FilterView.clearFilterFlags();
            if (pageView.getVisibility() == INVISIBLE) pageView.setVisibility(VISIBLE);
            filterPanel.setVisibility(INVISIBLE);
        }
    }

    /**
     * Closes the filters and hides the page view; used whenever an open gallery page is put away.
     */
    private void hidePageAndFilters() {
        if (filterPanel.getVisibility() == VISIBLE) {
            toggleFilterPanel();
        }
        if (pageView.getVisibility() == VISIBLE) pageView.setVisibility(INVISIBLE);
    }

    /**
     * Toggles BrightnessView once, and a second time only when it then reports itself inactive.
     */
    private void resetBrightness() {
        BrightnessView.toggle();
        if (!BrightnessView.isActive()) BrightnessView.toggle();
    }

    /**
     * Hook called after every page load; it has no body.
     */
    private void onPageReady() {
    }

    /**
     * Each listener highlights its button on ACTION_DOWN, and some also open busyDialog then.
     * ACTION_UP restores black and runs the action: the mode flags pick a tool action in an edit
     * session and a page action outside it.
     */
    private void setupButtonListeners() {

        shotButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes DOWN and UP; every other action returns false.
                boolean dispatched = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.BLACK);
                        MainScreen.logFlurryEvent("Edit Btn click from editmodeview");
                        // In an edit session this enlarges the active tool, checking insert text,
                        // pen, marker and text style in that order. With no sub-mode it saves a
                        // snapshot and starts text insertion; in sign mode it does nothing.
                        if (editActive) {
                            if (EditTextImage.signatureMode) pageView.textImage.increaseInsertTextSize();
                            else if (colorMode) pageView.textImage.increasePenWidth();
                            else if (brushMode) pageView.textImage.increaseHighlighterWidth();
                            else if (textStyleMode) pageView.textImage.increaseTextSize();
                            else if (!signMode) {
                                pageView.textImage.saveSnapshot();
                                beginTextInsert();
                            }
                            break;
                        }
                        // Outside an edit session, gallery mode opens or closes the page, while
                        // camera mode refreshes the gallery and opens the camera for a new shot.
                        if (GalleryView.openedFromGallery) togglePageEditing();
                        if (!GalleryView.openedFromGallery) {
                            GalleryView.galleryAdapter.notifyDataSetChanged();
                            hideFilterPanel(true);
                            openCamera();
                        }
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

        saveButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean dispatched = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        // The dialog opens on press so it is already visible while the apply task
                        // runs after release.
                        if(editActive&&(textStyleMode||signMode||colorMode||brushMode)) {
                            busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
                            busyDialog.show();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.BLACK);
                        MainScreen.logFlurryEvent("Save Btn click from editmodeview");
                        // A pending rotation preview takes priority: it is saved on a worker
                        // thread, and saveRunnable then posts MSG_ROTATION_COMPLETE.
                        if (pageView.transformPrepared) {
                            pageView.transformPrepared = false;
                            busyDialog.setMessage(getContext().getString(R.string.messageSave));
                            busyDialog.show();
                            new Thread(saveRunnable).start();
                            break;
                        }
                        // Inserted text is applied in onPostExecute after an empty background
                        // step, and sign mode comes back afterwards.
                        if (EditTextImage.signatureMode) {
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Object o) {
                                    pageView.textImage.applyInsertedText();
                                    exitTextInsertMode();
                                    pageView.invalidate();
                                    busyDialog.dismiss();
                                }
                            }.execute();
                            break;
                        }
                        // With no sub-mode, an edit session is applied through ApplyScaleTask;
                        // otherwise the page is saved. An open gallery page with no change at all
                        // is simply closed, and a hidden page only shows a message.
                        if (!textStyleMode && !signMode && !colorMode && !brushMode) {
                            if (editActive) {
                                new ApplyScaleTask().execute();
                                break;
                            }
                            if (GalleryView.openedFromGallery) {
                                if (pageView.getVisibility() == INVISIBLE) {
                                    showMessage(getResources().getString(R.string.messageNotChangesForSaving));
                                    break;
                                }
                                // Any one of these flags means there is something to save.
                                boolean f = pendingChanges ||
                                        pageView.hasPerspectiveEdit ||
                                        pageView.hasCropEdit || pageView.hasFilterEdit || pageView.hasTextEdit ||
                                        pageView.hasSignEdit || hasEdits;
                                if (!f) {
                                    togglePageEditing();
                                    break;
                                }
                                savePage();
                                break;
                            }
                            savePage();
                            break;
                        }
                        // Each sub-mode applies its layer, returns to the tool bar and closes the
                        // dialog opened on press.
                        if (textStyleMode) {
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Object o) {
                                    pageView.textImage.applyText();
                                    exitTextStyleMode();
                                    pageView.invalidate();
                                    busyDialog.dismiss();
                                }
                            }.execute();
                        } else if (signMode) {
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Object o) {
                                    pageView.textImage.applySignature();
                                    exitSignMode();
                                    busyDialog.dismiss();
                                }
                            }.execute();
                        } else if (colorMode) {
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Object o) {
                                    pageView.textImage.applyPenStrokes();
                                    exitColorMode();
                                    pageView.invalidate();
                                    busyDialog.dismiss();
                                }
                            }.execute();
                        } else if (brushMode) {
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Object o) {
                                    pageView.textImage.applyHighlightStrokes();
                                    exitBrushMode();
                                    pageView.invalidate();
                                    busyDialog.dismiss();
                                }
                            }.execute();
                        }

                        // dirty is read here, before the tasks above have run their onPostExecute.
                        // When it is set, Apply and Cancel are offered.
                        if (pageView.textImage.dirty) new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] objects) {
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Object o) {
                                showApplyButton();
                                pageView.invalidate();
                                busyDialog.dismiss();
                            }
                        }.execute();
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

        filterButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean dispatched = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.BLACK);
                        MainScreen.logFlurryEvent("Filter Btn click from editmodeview");
                        // In an edit session this shrinks the active tool. With no sub-mode it
                        // clears the text, sets the pan keyboard mode and enters text style mode;
                        // in text style mode it shrinks the text.
                        if (editActive) {
                            if (EditTextImage.signatureMode) pageView.textImage.decreaseInsertTextSize();
                            else if (colorMode) pageView.textImage.decreasePenWidth();
                            else if (brushMode) pageView.textImage.decreaseHighlighterWidth();
                            else if (!textStyleMode) {
                                pageView.textImage.showToast(getContext().getString(R.string.messageShowKeyboard));
                                pageView.textImage.resetText();
                                MainScreen.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                enterTextStyleMode();
                                pageView.invalidate();
                            } else {
                                pageView.textImage.decreaseTextSize();
                            }
                            break;
                        }
                        // Outside an edit session, a visible page toggles the filter panel;
                        // otherwise the panel is opened by itself.
                        if (pageView.getVisibility() == View.VISIBLE) {
                            hideExtraButtons();
                            toggleFilterPanel();
                            break;
                        }
                        showFilterPanelAsync();
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

        perspectiveButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean dispatched = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.BLACK);
                        MainScreen.logFlurryEvent("Perspective Btn click from editmodeview");
                        // In an edit session this picks the colour for insert text or text style;
                        // otherwise it enters pen mode, and once in pen mode it picks the pen
                        // colour.
                        if (editActive) {
                            if (EditTextImage.signatureMode) pageView.textImage.pickInsertTextColor();
                            else if (textStyleMode) pageView.textImage.pickTextColor();
                            else if (!colorMode) enterColorMode();
                            else pageView.textImage.pickPenColor();
                            break;
                        }
                        // Perspective correction and cropping need the page to be shown; otherwise
                        // a hint is displayed.
                        if (pageView.getVisibility() == View.VISIBLE) {
                            hideFilterPanel(true);
                            startPerspectiveCorrection();
                            break;
                        }
                        showMessage(getContext().getString(R.string.messagePressEditFirst));
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

        galleryButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean dispatched = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        if(editActive) {
                            busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
                            busyDialog.show();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.BLACK);
                        MainScreen.logFlurryEvent("OCR Btn click from editmodeview");
                        // In an edit session this button enters marker mode after an empty
                        // background step, which also closes the dialog opened on press.
                        if (editActive) {
                            if (!brushMode) {
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] objects) {
                                        return null;
                                    }
                                    @Override
                                    protected void onPostExecute(Object o) {
                                        enterBrushMode();
                                        busyDialog.dismiss();
                                    }
                                }.execute();
                            }
                            break;
                        }
                        // OCR is offered only when the trained data file for
                        // MainScreen.ocrLanguage exists; otherwise the settings view opens so a
                        // language can be set up.
                        if (new File(GalleryView.ocrRootPath + "/" + GalleryView.appFolder + "//tessdata/tesseract-ocr/tessdata/" + MainScreen.ocrLanguage + ".traineddata").exists()) {
                            showOcrPopup(view);
                            break;
                        }
                        GalleryView.pdfSettingsView.open();
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

        shareButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean dispatched = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        if( editActive){
                            busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
                            busyDialog.show();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.BLACK);
                        MainScreen.logFlurryEvent("Share Btn click from editmodeview");
                        // In an edit session this follows the same colour logic as the perspective
                        // button, except that pen mode is entered after an empty background step.
                        if( editActive){
                            if (EditTextImage.signatureMode) pageView.textImage.pickInsertTextColor();
                            else if (textStyleMode) pageView.textImage.pickTextColor();
                            else if (!colorMode) new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] objects) {
                                        return null;
                                    }
                                    @Override
                                    protected void onPostExecute(Object o) {
                                        enterColorMode();
                                        busyDialog.dismiss();
                                    }
                                }.execute();
                            else pageView.textImage.pickPenColor();
                            break;
                        }
                        hideFilterPanel(true);
                        // Outside an edit session, sharing goes through the rename dialog or
                        // through ShareDocumentActivity, chosen by MainScreen.useShareActivity.
                        if (!MainScreen.useShareActivity) {
                            showRenameDialog(R.string.messageTitleSharePDFwriteName);
                        }
                        else {
                            Intent intentshare = new Intent(getContext(), ShareDocumentActivity.class);
                            getContext().startActivity(intentshare);
                        }
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

        rotateLeftButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean dispatched = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        if (editActive) {
                            busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
                            busyDialog.show();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        MainScreen.logFlurryEvent("Rotate clockwise Btn click from editmodeview");
                        view.setBackgroundColor(Color.BLACK);
                        // In an edit session this mirrors the shot button, but text insertion
                        // starts after an empty background step so the dialog opened on press is
                        // seen first.
                        if( editActive){
                            if (EditTextImage.signatureMode) pageView.textImage.increaseInsertTextSize();
                            else if (colorMode) pageView.textImage.increasePenWidth();
                            else if (brushMode) pageView.textImage.increaseHighlighterWidth();
                            else if (textStyleMode) pageView.textImage.increaseTextSize();
                            else if (!signMode) {
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] objects) {
                                        return null;
                                    }
                                    @Override
                                    protected void onPostExecute(Object o) {
                                        pageView.textImage.saveSnapshot();
                                        beginTextInsert();
                                        busyDialog.dismiss();
                                    }
                                }.execute();
                            }
                            break;
                        }
                        // Outside an edit session, a visible page gets a clockwise preview
                        // rotation once the empty background step is done.
                        if (pageView.getVisibility() == View.VISIBLE) {
                            hideFilterPanel(true);
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Object o) {
                                    rotateClockwise();
                                }
                            }.execute();
                            break;
                        }
                        new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] objects) {
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Object o) {
                            }
                        }.execute();
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

        rotateCcwButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean dispatched = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        break;
                    case MotionEvent.ACTION_UP:
                        MainScreen.logFlurryEvent("Rotate counter clockwise Btn click from editmodeview");
                        view.setBackgroundColor(Color.BLACK);
                        // In an edit session this mirrors the shot button, except that with no
                        // sub-mode it opens the system picker to insert an image.
                        if( editActive){
                            if (EditTextImage.signatureMode) pageView.textImage.increaseInsertTextSize();
                            else if (colorMode) pageView.textImage.increasePenWidth();
                            else if (brushMode) pageView.textImage.increaseHighlighterWidth();
                            else if (textStyleMode) pageView.textImage.increaseTextSize();
                            else if (!signMode) {
                                pageView.textImage.saveSnapshot();
                                pickImageFromGallery();
                            }
                            break;
                        }
                        // Outside an edit session, a visible page gets a counterclockwise preview
                        // rotation.
                        if (pageView.getVisibility() == View.VISIBLE) {
                            hideFilterPanel(true);
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    rotateCounterClockwise();
                                }
                            }.execute();
                            break;
                        }
                        new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] objects) {
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Object o) {
                            }
                        }.execute();
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

        rotateRightButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean dispatched = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        // Equivalent to !editActive || !textStyleMode: the dialog opens unless
                        // text style mode is active.
                        if (editActive && !textStyleMode || !editActive) {
                            busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
                            busyDialog.show();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.BLACK);
                        MainScreen.logFlurryEvent("Sign Btn click from editmodeview");
                        // Outside an edit session this button starts editing. A hidden page is
                        // taken from its file (editingExisting), while a shown page is edited as
                        // it is.
                        if(!editActive){
                            hideFilterPanel(true);
                            if (pageView.getVisibility() == INVISIBLE) {
                                editingExisting = true;
                                new PrepareEditTask().execute();
                                break;
                            }
                            editingExisting = false;
                            new PrepareEditTask().execute();
                            break;
                        }
                        // In an edit session this shrinks the active tool, or starts text style
                        // mode when no tool is active.
                        if (EditTextImage.signatureMode) pageView.textImage.decreaseInsertTextSize();
                        else if (colorMode) pageView.textImage.decreasePenWidth();
                        else if (brushMode) pageView.textImage.decreaseHighlighterWidth();
                        else if (!textStyleMode) {
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Object o) {
                                    pageView.textImage.showToast(getContext().getString(R.string.messageShowKeyboard));
                                    pageView.textImage.resetText();
                                    MainScreen.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                    enterTextStyleMode();
                                    pageView.invalidate();
                                    busyDialog.dismiss();
                                }
                            }.execute();
                        } else {
                            pageView.textImage.decreaseTextSize();
                        }
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

        cancelButton.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean dispatched;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        if (editActive&&!textStyleMode&&!signMode&&!colorMode&&!brushMode) {
                            busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
                            busyDialog.show();
                        }
                        dispatched = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.BLACK);
                        MainScreen.logFlurryEvent("Cancel All Btn click from editmodeview");
                        // The cancel button's label serves as its state. A label containing Back
                        // means leave the editor, which happens once confirmExitSaved allows it.
                        if (editActive && ((TextView) cancelButton.findViewById(R.id.textForButton)).getText().toString().contains(getResources().getString(R.string.iconBack))) {
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Object o) {
                                    if(confirmExitSaved())
                                    MainScreen.onBackAction();
                                }
                            }.execute();
                            dispatched = false;
                            break;
                        }
                        // Next in priority: a running OCR asks for cancellation, and a rotation
                        // preview is discarded.
                        if (ocrRunning) {
                            confirmCancelOcr();
                            dispatched = false;
                            break;
                        }
                        if (pageView.transformPrepared) {
                            discardEdit();
                            dispatched = false;
                            break;
                        }
                        // In an edit session, a Cancel label rolls back the current tool. Outside
                        // one, the filter panel shows its undo dialog, with clicks disabled around
                        // the call.
                        if (editActive) {
                            if (!((TextView) cancelButton.findViewById(R.id.textForButton)).getText().toString().contains(getResources().getString(R.string.iconBack))) {
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] objects) {
                                        return null;
                                    }
                                    @Override
                                    protected void onPostExecute(Object o) {
                                        cancelEditing(false);
                                        busyDialog.dismiss();
                                    }
                                }.execute();
                            }
                        } else {
                            filterPanel.clickable = false;
                            filterPanel.showUndoDialog();
                            filterPanel.clickable = true;
                        }
                        dispatched = false;
                        break;
                    default:
                        dispatched = false;
                }
                return dispatched;
            }
        });

    }

    /**
     * Returns to page mode after an edit session with default icons, visible page buttons and the
     * Save icon. It either hides an existing page or shows the edited bitmap again, then clears
     * editActive and the dirty flag.
     */
    private void restoreAfterEdit() {
        enterEditMode();
        setSaveIcon();
        if (editingExisting) {
            if (pageView.getVisibility() == View.VISIBLE) pageView.setVisibility(INVISIBLE);
            if(Dimensions.pageImageView.getVisibility()==VISIBLE)
                Dimensions.pageImageView.setVisibility(INVISIBLE);
        } else {
            Dimensions.showBitmap(pageView.textImage.usesOriginalBitmap ? Dimensions.currentBitmap : Dimensions.editedBitmap, MainScreen.downscalingFactorPager);
        }
        if (pageView.getVisibility() == VISIBLE && GalleryView.openedFromGallery) setShotButtonBack();
        editActive = false;
        pageView.textImage.dirty = false;
    }

    /**
     * Used while OCR runs; setButtonsAllVisible brings every button back when OCR ends.
     */
    private void hideAllButtons() {
        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.Cancel);
        shotButton.setVisibility(INVISIBLE);
        saveButton.setVisibility(INVISIBLE);
        perspectiveButton.setVisibility(INVISIBLE);
        rotateLeftButton.setVisibility(INVISIBLE);
        rotateRightButton.setVisibility(INVISIBLE);
        galleryButton.setVisibility(INVISIBLE);
        shareButton.setVisibility(INVISIBLE);
        filterButton.setVisibility(INVISIBLE);
        rotateCcwButton.setVisibility(INVISIBLE);
    }

    private void setButtonsAllVisible() {
        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.Cancel);
        shotButton.setVisibility(VISIBLE);
        saveButton.setVisibility(VISIBLE);
        perspectiveButton.setVisibility(VISIBLE);
        rotateLeftButton.setVisibility(VISIBLE);
        rotateRightButton.setVisibility(VISIBLE);
        galleryButton.setVisibility(VISIBLE);
        shareButton.setVisibility(VISIBLE);
        filterButton.setVisibility(VISIBLE);
        rotateCcwButton.setVisibility(VISIBLE);
    }

    private static void clearModeFlags(){
        textStyleMode=false;
        signMode=false;
        colorMode=false;
        brushMode=false;
    }

    /**
     * Switches the cancel button back to Back when nothing at all has been changed.
     */
    private void resetIfUnchanged() {
        boolean f = pendingChanges || pageView.hasPerspectiveEdit || pageView.hasCropEdit ||
                pageView.hasFilterEdit || pageView.hasTextEdit || pageView.hasSignEdit || pageView.hasColorEdit || hasEdits;
        if (!f) showBackButton();
    }

    /**
     * Tool icons: rotate-left becomes signature, rotate-ccw becomes stamp, rotate-right becomes
     * insert text, share becomes marker, and gallery becomes eraser. With unapplied changes the
     * cancel button becomes Cancel.
     */
    private static void setSignModeIcons(){
        ((ImageView) rotateLeftButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.signature);
        ((ImageView) rotateCcwButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.stamp);
        ((ImageView) rotateRightButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.addtexticon);
        ((ImageView) shareButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.marker);
        ((ImageView) galleryButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.erasericon);
        ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);

        ((TextView) rotateLeftButton.findViewById(R.id.textForButton)).setText(R.string.iconInsertSign);
        ((TextView) rotateCcwButton.findViewById(R.id.textForButton)).setText(R.string.iconStamp);
        ((TextView) rotateRightButton.findViewById(R.id.textForButton)).setText(R.string.iconInsertText);
        ((TextView) shareButton.findViewById(R.id.textForButton)).setText(R.string.iconTextMarkers);
        ((TextView) galleryButton.findViewById(R.id.textForButton)).setText(R.string.iconClean);
        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.iconBack);

        if(pageView.textImage.dirty)showRemoveButton();
    }

    /**
     * Page mode icons. Perspective shows crop for correctionMode 0, perspective for 1, and
     * otherwise crop with the scale label. The shot button reflects gallery or camera mode.
     */
    private static void setDefaultIcons(){
        ((ImageView) rotateRightButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.additional);
        ((ImageView) rotateLeftButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.p90);
        ((ImageView) rotateCcwButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.m90);
        ((ImageView) saveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.apply);
        ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);

        if (Dimensions.correctionMode == 0)
            ((ImageView) perspectiveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.crop);
        else if (Dimensions.correctionMode == 1)
            ((ImageView) perspectiveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.pdf);
        else
            ((ImageView) perspectiveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.crop);
        ((ImageView) filterButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.imageoptions);
        ((ImageView) shareButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.share);
        ((ImageView) galleryButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.pdf);
        if(GalleryView.openedFromGallery)((ImageView) shotButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.pdf);
        else ((ImageView) shotButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.photo);

        ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.Cancel);
        ((TextView) rotateLeftButton.findViewById(R.id.textForButton)).setText(R.string.iconRotatePlus);
        ((TextView) rotateCcwButton.findViewById(R.id.textForButton)).setText(R.string.iconRotatePlus);
        ((TextView) rotateRightButton.findViewById(R.id.textForButton)).setText(R.string.iconEditText);
        ((TextView) saveButton.findViewById(R.id.textForButton)).setText(R.string.iconSave);

        if (Dimensions.correctionMode == 0)
            ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setText(R.string.iconCrop);
        else if (Dimensions.correctionMode == 1)
            ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setText(R.string.iconPerspective);
        else
            ((TextView) perspectiveButton.findViewById(R.id.textForButton)).setText(R.string.iconScale);
        ((TextView) filterButton.findViewById(R.id.textForButton)).setText(R.string.iconFilters);
        ((TextView) shareButton.findViewById(R.id.textForButton)).setText(R.string.iconShare);
        ((TextView) galleryButton.findViewById(R.id.textForButton)).setText(MainScreen.ocrButtonText);
        if(GalleryView.openedFromGallery)((TextView) shotButton.findViewById(R.id.textForButton)).setText(R.string.iconEdit);
        else ((TextView) shotButton.findViewById(R.id.textForButton)).setText(R.string.iconCapture);
    }

    /**
     * Writes the page JPEG and its thumbnail into pagesDir, named by pageCount for a new page or
     * by currentPage for a gallery page. It then scans the file and appends or updates the page
     * entry.
     */
    private void savePageImage(int mode) {
        try {
            File directory = new File(GalleryView.pagesDir);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            if (!GalleryView.openedFromGallery) {
                // Names use three digits; for example, page 7 becomes 007.jpg with thumbnail
                // th007.jpg.
                pageImagePath = GalleryView.pagesDir + String.format("%03d.jpg", GalleryView.pageCount);
            } else {
                pageImagePath = GalleryView.pagesDir + String.format("%03d.jpg", GalleryView.currentPage);
            }
            Bitmap bitmap;
            // With no edit of any kind, the current bitmap is written as it is.
            if (!pageView.hasPerspectiveEdit && !pageView.hasCropEdit && !pageView.hasFilterEdit && !pageView.hasTextEdit
                    && !pageView.hasSignEdit && !hasEdits && pageView.pendingSignature == null) {
                FileOutputStream filecon = new FileOutputStream(pageImagePath);
                bitmap = Dimensions.currentBitmap;
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                } else {
                    showMessage("Error B1: bitmap is null");
                }
                filecon.flush();
                filecon.close();
            } else {
                FileOutputStream filecon = new FileOutputStream(pageImagePath);
                if (!pageView.hasPerspectiveEdit && !pageView.hasCropEdit && !pageView.hasFilterEdit && !pageView.hasTextEdit) {
                    bitmap = Dimensions.currentBitmap;
                } else {
                    bitmap = Dimensions.editedBitmap;
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                filecon.flush();
                filecon.close();
                // A gallery save (mode 2) makes the edited bitmap the current one.
                if (mode == 2 && GalleryView.openedFromGallery) {
                    Dimensions.currentBitmap = bitmap;
                }
            }
            // The thumbnail scale is 1.5 times the thumb width over the current bitmap's width.
            // For example, thumbWidth 200 and width 2000 give 0.15, so a 2000 x 3000 page becomes
            // 300 x 450.
            float scale = (float) GalleryView.thumbWidth / Dimensions.currentBitmap.getWidth() * 1.5f;
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                    (int) (scale * bitmap.getHeight()), false);
            try {
                String thumbPath = !GalleryView.openedFromGallery
                        ? GalleryView.pagesDir + String.format("th%03d.jpg", GalleryView.pageCount)
                        : GalleryView.pagesDir + String.format("th%03d.jpg", GalleryView.currentPage);
                FileOutputStream thumbStream = new FileOutputStream(thumbPath);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, thumbStream);
                thumbStream.flush();
                thumbStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        scanSavedImage();
        if (!GalleryView.openedFromGallery) {
            // A new page is appended. pages.get(pageCount) then returns the new entry because
            // pageCount equalled the list size before the add.
            GalleryView.pages.addPage(new PageEntry(GalleryView.pageCount,
                    GalleryView.pagesDir + String.format("%03d.jpg", GalleryView.pageCount),
                    GalleryView.pagesDir + String.format("th%03d.jpg", GalleryView.pageCount)));
            ((PageEntry) GalleryView.pages.get(GalleryView.pageCount)).setSize(GalleryView.thumbWidth, GalleryView.thumbHeight);
            // Keeps pageCount equal to the list size.
            GalleryView.pageCount = GalleryView.pages.size();
            // Orientation setting 1 sets the requested orientation back to unspecified after
            // saving.
            if (MainScreen.orientationSetting == 1) {
                MainScreen.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            updatePageFiles(GalleryView.currentPage);
        }
    }

    public static void showSaveButton(boolean show) {
        if (saveButton.getVisibility() == INVISIBLE) saveButton.setVisibility(View.VISIBLE);
    }

    public static void hideEditButtons() {
        shotButton.setVisibility(INVISIBLE);
        perspectiveButton.setVisibility(INVISIBLE);
        galleryButton.setVisibility(INVISIBLE);
        shareButton.setVisibility(INVISIBLE);
        filterButton.setVisibility(INVISIBLE);
        rotateRightButton.setVisibility(INVISIBLE);
    }

    /**
     * Cancel is only ever made visible here, never hidden.
     */
    private static void setButtonsVisibility(int vis) {
        shotButton.setVisibility(vis);
        saveButton.setVisibility(vis);
        perspectiveButton.setVisibility(vis);
        filterButton.setVisibility(vis);
        if (vis != INVISIBLE) cancelButton.setVisibility(vis);
    }

    public static void showEditButtons() {
        setSaveIcon();
        shotButton.setVisibility(View.VISIBLE);
        perspectiveButton.setVisibility(View.VISIBLE);
        galleryButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(VISIBLE);
        rotateRightButton.setVisibility(VISIBLE);
    }

    /**
     * Clears the edit flags after saving or discarding.
     */
    public static void resetEditFlags() {
        pendingChanges = false;
        pageView.hasPerspectiveEdit = false;
        pageView.hasCropEdit = false;
        pageView.hasFilterEdit = false;
        pageView.hasTextEdit = false;
        pageView.hasSignEdit = false;
        pageView.filterEditable = false;
        hasEdits = false;
    }

    /**
     * Switches the cancel button from the Back look to the Cancel look, comparing its label with
     * the localized Back string through MainScreen.editModeView.
     */
    public static void showRemoveButton(){
        if (((TextView) cancelButton.findViewById(R.id.textForButton)).getText().toString().contains(MainScreen.editModeView.getResources().getString(R.string.iconBack))) {
            ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.remove);
            ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.Cancel);
        }
    }

    public static void showBackButton(){
        if (!((TextView) cancelButton.findViewById(R.id.textForButton)).getText().toString().contains(MainScreen.editModeView.getResources().getString(R.string.iconBack))) {
            ((ImageView) cancelButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);
            ((TextView) cancelButton.findViewById(R.id.textForButton)).setText(R.string.iconBack);
        }
    }

    /**
     * Used when a tool session starts: sub-modes off, tool icons on, and the main page buttons
     * hidden.
     */
    public static void leaveEditMode() {
        clearModeFlags();
        setSignModeIcons();
        setButtonsVisibility(INVISIBLE);
    }

    /**
     * Back to page mode: sub-modes off, page icons on, and the page buttons visible.
     */
    public static void enterEditMode() {
        clearModeFlags();
        setDefaultIcons();
        setButtonsVisibility(VISIBLE);
    }

    public static void setSaveIcon() {
        ((ImageView) saveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.save);
    }

    public static void setApplyIcon() {
        ((ImageView) saveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.apply);
    }

    public static void showPerspectiveButton() {
        perspectiveButton.setVisibility(VISIBLE);
    }

    /**
     * Reloads the page at pager resolution when the current bitmap exceeds Dimensions.maxWidth or
     * maxHeight.
     */
    public void downscaleIfNeeded() {
        if (Dimensions.currentBitmap.getHeight() > Dimensions.maxHeight || Dimensions.currentBitmap.getWidth() > Dimensions.maxWidth) {
            needsRescale = true;
            new DownscalePageTask().execute();
        }
    }

    /**
     * Shown when a non-pro user has no OCR credits left. The wait is the rest of
     * MainScreen.ocrCreditInterval since the given start, in whole minutes plus one; for example,
     * 2,600,000 ms left gives 43 + 1 = 44.
     */
    public void showOcrCreditsDialog(long l2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.OCRUpgradeToPro));
        builder.setMessage(getContext().getString(R.string.OCRYouHaveUsedAllPleaseWait)+ " " + Integer.toString((int) (MainScreen.ocrCreditInterval - (System.currentTimeMillis() - l2))/60000 + 1) + " " + getContext().getString(R.string.OCRYouHaveUsedAllMinutes));
        builder.setPositiveButton(getContext().getString(R.string.OCRUpgrade), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getContext().getPackageName();
                try {
                    // Tries a market: link first and falls back to a web link when no activity can
                    // open it.
                    MainScreen.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scannerapp")));
                } catch (ActivityNotFoundException e) {
                    MainScreen.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.scannerapp")));
                }
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.OCRCancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface p1, int p2) {

            }
        });
        builder.show();
    }

    /**
     * Two-item OCR menu: start recognition, or open the settings to change the language.
     */
    void showOcrPopup(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.inflate(R.menu.popupocrmenu);
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            popupMenu.getMenu().getItem(i).setVisible(true);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.startOCR:
                        ocrRequested = true;
                        MainScreen.logFlurryEvent("Run OCR click from editmodeview");
                        startOcr();
                        break;
                    case R.id.changeOCRlanguage:
                        GalleryView.pdfSettingsView.open();
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        popupMenu.show();
    }

    /**
     * Orientation 0 uses the short-side toast and orientation 1 the long-side toast; any other
     * value shows nothing.
     */
    public void showMessage(String text) {
        if (MainScreen.orientation == 0) this.showToast(text);
        if (MainScreen.orientation == 1) this.showErrorToast(text);
    }

    /**
     * useNewCameraApi is cleared just before the check, so the built-in choice always opens
     * CameraAlrenoActivity with request code 15. Otherwise the system capture intent writes to
     * 000.jpg in exportDir with request code 3. isTaskRoot adds the clear-top and single-top
     * flags.
     */
    public void launchCamera(boolean isTaskRoot) {
        if (MainScreen.useBuiltInCamera) {
            MainScreen.useNewCameraApi = false;
            Intent i = new Intent(getContext(), MainScreen.useNewCameraApi ? NewApiAlrenoCameraActivity.class : CameraAlrenoActivity.class);
            if(isTaskRoot)i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            GalleryView.activity.startActivityForResult(i, 15);
        } else {
            Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String capturePath = GalleryView.exportDir + String.format("%03d.jpg", 0);
            photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
            if(isTaskRoot)photoCaptureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            GalleryView.activity.startActivityForResult(photoCaptureIntent, 3);
        }
    }

    /**
     * Starts perspective correction or cutting on a worker thread if the loop is valid and nothing
     * is already running, and returns whether it started.
     */
    public boolean startPerspectiveCorrection() {
        boolean started = false;
        if (!Dimensions.loopValid) {
            showMessage(getContext().getString(R.string.messageImageConvWithBadLoop));
        } else if(processingIdle){
            processingIdle = false;
            if (Dimensions.correctionMode == 1){
                busyDialog.setMessage(getContext().getString(R.string.progressDialogPerspectiveCorrection));
                busyDialog.show();
            } else if (Dimensions.correctionMode == 0){
                busyDialog.setMessage(getContext().getString(R.string.progressDialogCutting));
                busyDialog.show();
            }
            new Thread(perspectiveRunnable).start();
            started = true;
        }
        return started;
    }

    /**
     * Same as launchCamera, without the task flags.
     */
    public void startCameraCapture() {
        if (MainScreen.useBuiltInCamera) {
            MainScreen.useNewCameraApi = false;
            GalleryView.activity.startActivityForResult(new Intent(getContext(), MainScreen.useNewCameraApi ? NewApiAlrenoCameraActivity.class : CameraAlrenoActivity.class), 15);
        } else {
            Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String capturePath = GalleryView.exportDir + String.format("%03d.jpg", 0);
            photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
            GalleryView.activity.startActivityForResult(photoCaptureIntent, 3);
        }
    }

    /**
     * Points the page entry at its standard image and thumbnail paths after an overwrite and
     * resets its thumbnail size.
     */
    public void updatePageFiles(int pageToChange) {
        ((PageEntry) GalleryView.pages.get(pageToChange)).setImagePath(GalleryView.pagesDir + String.format("%03d.jpg", pageToChange));
        ((PageEntry) GalleryView.pages.get(pageToChange)).setThumbPath(GalleryView.pagesDir + String.format("th%03d.jpg", pageToChange));
        ((PageEntry) GalleryView.pages.get(pageToChange)).setSize(GalleryView.thumbWidth, GalleryView.thumbHeight);
    }

    /**
     * Stores the text and refreshes EditOCRTextActivity when an instance exists.
     */
    public void setRecognizedText(String text) {
        if (ocrConfirmDialog != null && ocrConfirmDialog.isShowing()) {
            ocrConfirmDialog.cancel();
        }
        this.recognizedText = text;
        if (EditOCRTextActivity.instance != null) {
            ((EditOCRTextActivity) EditOCRTextActivity.instance).refreshText();
        }
    }

    /**
     * Closes the filter panel by turning preview off and clearing flags. fromPreview also
     * activates BrightnessView when it is not shown. The tool buttons come back unless a rotation
     * preview is active.
     */
    public void hideFilterPanel(boolean fromPreview) {
        if (!pageView.transformPrepared) showExtraButtons();
        if (filterPanel.getVisibility() == View.VISIBLE) {
            if (!fromPreview) {
                Dimensions.filterPreviewActive = false;
                FilterView.clearFilterFlags();
                if (pageView.getVisibility() == INVISIBLE) pageView.setVisibility(VISIBLE);
                filterPanel.setVisibility(INVISIBLE);
            } else {
                Dimensions.filterPreviewActive = false;
                FilterView.clearFilterFlags();
                if(!BrightnessView.shown) BrightnessView.activate();
                if (pageView.getVisibility() == INVISIBLE) pageView.setVisibility(VISIBLE);
                filterPanel.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Chooses the PDF path and the intermediate JPEG path, then builds and shares the file through
     * PdfShareTask.
     */
    public void startPdfSave(){
        File currentDirectory = new File(GalleryView.exportDir);
        if (!currentDirectory.exists()) {
            currentDirectory.mkdirs();
        }
        pdfPath = GalleryView.exportDir + documentName + ".pdf";
        if (MainScreen.cameraMode)
        outputDirectory = GalleryView.exportDir + String.format("%03d.jpg", 1);
        if (GalleryView.openedFromGallery)
        outputDirectory = GalleryView.exportDir + String.format("%03d.jpg", 0);
        new PdfShareTask().execute();
    }

    /**
     * Asks for a name, a format and a size level, and shows an estimated file size. It stores the
     * chosen level in settings and then exports as PDF or JPEG.
     */
    public void showRenameDialog(int titleId) {
        View messageView = LayoutInflater.from(getContext()).inflate(R.layout.renamedocumentimproved, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(titleId);
        builder.setView(messageView);

        final EditText textPicker = (EditText) messageView.findViewById(R.id.newDocumentName);

        //File format
        final Spinner file_format_spinner = (Spinner) messageView.findViewById(R.id.file_format_spinner);
        ArrayAdapter<CharSequence> adapter_format = ArrayAdapter.createFromResource(this.getContext(),
                R.array.formats_array, android.R.layout.simple_spinner_item);
        adapter_format.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        file_format_spinner.setAdapter(adapter_format);

        //File size
        final Spinner file_size_spinner = (Spinner) messageView.findViewById(R.id.file_size_spinner);
        ArrayAdapter<CharSequence> adapter_size = ArrayAdapter.createFromResource(this.getContext(),
                R.array.file_sizes_array, android.R.layout.simple_spinner_item);
        adapter_size.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        file_size_spinner.setAdapter(adapter_size);

        Bitmap myBitmap = !pageView.hasPerspectiveEdit && !pageView.hasCropEdit && !pageView.hasFilterEdit && !pageView.hasTextEdit ? Dimensions.currentBitmap : Dimensions.editedBitmap;
        int h = myBitmap.getHeight();
        // The estimate is width times height divided by 1024 and again by 1024, shown as MB. For
        // example, 2000 x 1500 gives 2.86; levels 1 and 2 scale it by 0.11 and 0.04 to 0.31 and
        // 0.11.
        final float size = 0.0f + myBitmap.getWidth() * h / 1024f;
        String fileSizeValueString = String.format("%.2f", size / 1024f)+" MB";
        final TextView fileSizeValueEditText = (TextView) messageView.findViewById(R.id.fileSizeValue);
        fileSizeValueEditText.setText(fileSizeValueString);
        file_size_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                         // Keeps the adapter seen on the first call, so that
                                                         // call only records it and later calls act.
                                                         protected Adapter initializedAdapter = null;

                                                         @Override
                                                         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                             // the first call comes from attaching the adapter
                                                             if (initializedAdapter != parent.getAdapter()) {
                                                                 initializedAdapter = parent.getAdapter();
                                                             } else {
                                                                 parent.getItemAtPosition(position).toString();
                                                                 // Position 0 is the best level (quality 2, no
                                                                 // compression), 1 is optimal (quality 1, JPEG 90)
                                                                 // and 2 is minimal (quality 0, JPEG 50). Each choice
                                                                 // is saved under Quality and shown in the settings
                                                                 // view.
                                                                 if (position == 0) {
                                                                     GalleryView.quality=2;
                                                                     SharedPreferences.Editor editor = MainScreen.settings.edit();
                                                                     editor.putInt("Quality", 2);
                                                                     editor.apply();
                                                                     GalleryView.compressImages=false;
                                                                     String fileSizeValueString = String.format("%.2f", size / 1024f)+" MB";
                                                                     fileSizeValueEditText.setText(fileSizeValueString);
                                                                     ((TextView) GalleryView.pdfSettingsView.findViewById(R.id.pdfQualityTextView)).setText(R.string.helpTheBest);
                                                                 }
                                                                 if (position == 1) {
                                                                     GalleryView.quality=1;
                                                                     SharedPreferences.Editor editor = MainScreen.settings.edit();
                                                                     editor.putInt("Quality", 1);
                                                                     editor.apply();
                                                                     GalleryView.compressImages=true;
                                                                     GalleryView.jpegQuality=90;
                                                                     String fileSizeValueString = String.format("%.2f", 0.11f*size / 1024f)+" MB";
                                                                     fileSizeValueEditText.setText(fileSizeValueString);
                                                                     ((TextView) GalleryView.pdfSettingsView.findViewById(R.id.pdfQualityTextView)).setText(R.string.helpOptimal);
                                                                 }
                                                                 if (position == 2) {
                                                                     GalleryView.quality=0;
                                                                     SharedPreferences.Editor editor = MainScreen.settings.edit();
                                                                     editor.putInt("Quality", 0);
                                                                     editor.apply();
                                                                     GalleryView.compressImages=true;
                                                                     GalleryView.jpegQuality=50;
                                                                     String fileSizeValueString = String.format("%.2f",0.04f*size / 1024f)+" MB";
                                                                     fileSizeValueEditText.setText(fileSizeValueString);
                                                                     ((TextView) GalleryView.pdfSettingsView.findViewById(R.id.pdfQualityTextView)).setText(R.string.helpMinimalSize);
                                                                 }
                                                             }
                                                         }

                                                         @Override
                                                         public void onNothingSelected(AdapterView<?> parent) {
                                                         }
                                                     }
        );

        // Starts the spinner on the stored level without animation and applies the same
        // compression settings.
        if (GalleryView.quality==2) {
            file_size_spinner.setSelection(0, false);
            GalleryView.compressImages = false;
            fileSizeValueEditText.setText(String.format("%.2f", size / 1024f) + " MB");
        }
        if (GalleryView.quality==1) {
            file_size_spinner.setSelection(1, false);
            GalleryView.compressImages = true;
            GalleryView.jpegQuality = 90;
            fileSizeValueEditText.setText(String.format("%.2f", 0.11f*size / 1024f) + " MB");
        }
        if (GalleryView.quality==0) {
            file_size_spinner.setSelection(2, false);
            GalleryView.compressImages = true;
            GalleryView.jpegQuality = 50;
            fileSizeValueEditText.setText(String.format("%.2f", size * 0.04f / 1024f) + " MB");
        }

        textPicker.setText(GalleryView.docName);

        // Format position 0 exports a PDF and 1 a JPEG. documentName is set first because both
        // paths build file names from it.
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    documentName = textPicker.getText().toString();
                    if (file_format_spinner.getSelectedItemPosition() == 0) {
                        startPdfSave();
                    }
                    if (file_format_spinner.getSelectedItemPosition() == 1) {
                        new ImageShareTask().execute();
                    }
                } catch (NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Rolls back the active tool. In plain edit mode it restores the image snapshot, or goes
     * straight to finishEditSession when restored is true.
     */
    public void cancelEditing(boolean restored) {
        if (EditTextImage.signatureMode) {
            pageView.textImage.cancelInsertedText();
        } else if (!textStyleMode && !signMode && !colorMode && !brushMode) {
            if (!restored) new RestoreEditImageTask().execute();
            else finishEditSession();
        } else if (textStyleMode) {
            pageView.textImage.cancelText();
        } else if (signMode) {
            exitSignMode();
            pageView.invalidate();
        } else if (colorMode) {
            pageView.textImage.clearPenStrokes();
        } else if (brushMode) {
            pageView.textImage.clearHighlightStrokes();
        }
    }

    /**
     * On Yes with OCR still running, it closes the progress dialog, shows the non-cancelable wait
     * dialog, asks the session to cancel, and clears ocrRunning so OcrTask takes its cancelled
     * path.
     */
    public void confirmCancelOcr(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.messageCancelOCRtitle));
        builder.setMessage(getContext().getString(R.string.messageCancelOCRmessage));
        builder.setPositiveButton(getContext().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(ocrRunning){
                    MainScreen.logFlurryEvent("Cancel OCR click from editmodeview");
                    if (ocrProgressDialog.isShowing()) {
                        ocrProgressDialog.dismiss();
                    }
                    pdfSaveDialog = new PdfSaveProgressDialog(getContext());
                    pdfSaveDialog.show();
                    ocrSession.cancel();
                    ocrRunning = false;
                }
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Drops the rotation preview and brings back the page buttons.
     */
    public void discardEdit() {
        setSaveIcon();
        pageView.transformPrepared = false;
        resetRotation();
        showEditButtons();
        pageView.invalidate();
    }

    /**
     * Hides this view and shows the gallery, clearing pendingChanges and setting hasEdits.
     */
    public void exitToGallery() {
        hideMainScreenBar();
        MainScreen.galleryView.setVisibility(View.VISIBLE);
        setVisibility(INVISIBLE);
        if (pageView.getVisibility() == VISIBLE) pageView.setVisibility(INVISIBLE);
        pendingChanges = false;
        hasEdits = true;
        if (GalleryView.openedFromGallery) {
            if (GalleryView.currentPage == GalleryView.pages.size() - 1) {
                if (GalleryView.pages.size() > 1) {
                }
            } else if (GalleryView.currentPage == 0 && GalleryView.pages.size() > 1) {
            }
        }
    }

    public void hideMainScreenBar(){
        MainScreen.dimensions.hide();
        MainScreen.dimensions.setVisibility(INVISIBLE);
    }

    /**
     * Same scanner registration as for shared files, applied to pageImagePath.
     */
    public void scanSavedImage() {
        MediaScanClient client = new MediaScanClient(pageImagePath);
        MediaScannerConnection conn = new MediaScannerConnection(getContext(), client);
        client.attach(conn);
        conn.connect();
    }

    /**
     * Gallery edit toggle, ignored while busyDialog shows. With the page shown, it either asks
     * before discarding changes and then reloads the saved file, or closes the page directly and
     * shrinks the bitmap. With the page hidden, it loads the page through LoadAndShowTask mode 1.
     */
    public void togglePageEditing() {
        if (pageView.getVisibility() == VISIBLE) {
            if (!busyDialog.isShowing()) {
                boolean changed = pendingChanges || pageView.hasPerspectiveEdit || pageView.hasCropEdit || pageView.hasFilterEdit
                        || pageView.hasTextEdit || pageView.hasSignEdit || pageView.hasColorEdit || hasEdits;
                if (changed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.messageExitNoSave);
                    builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                resetEditFlags();
                                hidePageAndFilters();
                                if (Dimensions.pageImageView.getVisibility() == VISIBLE)
                                    Dimensions.pageImageView.setVisibility(INVISIBLE);
                                if (Dimensions.editedBitmap != null)
                                    Dimensions.editedBitmap = null;
                                pageView.loadedForOcr = false;
                                setShotButtonEdit();
                                new DiscardChangesTask().execute();
                            } catch (NumberFormatException nfe) {
                                System.out.println("Could not parse " + nfe);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    setShotButtonEdit();
                    hidePageAndFilters();
                    if (Dimensions.pageImageView.getVisibility() == VISIBLE)
                        Dimensions.pageImageView.setVisibility(INVISIBLE);
                    if (Dimensions.editedBitmap != null)
                        Dimensions.editedBitmap = null;
                    if (Dimensions.previewBitmap != null)
                        Dimensions.previewBitmap = null;
                    // Shrinks the bitmap to pager resolution because the page is no longer being
                    // edited.
                    Dimensions.currentBitmap = Dimensions.downscale(Dimensions.currentBitmap, MainScreen.downscalingFactorPager);
                    onPageReady();
                    pageView.loadedForOcr = false;
                }
            }
        } else {
            showPerspectiveButton();
            ocrRequested = true;
            busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
            busyDialog.show();
            resetBrightness();
            new LoadAndShowTask().execute(1);
        }
    }

    /**
     * Asks the active tool to cancel and returns whether the back action may proceed. Sign mode
     * always returns false after leaving it, and no active tool returns true.
     */
    public boolean confirmExitSaved(){
        boolean result = true;
        if (EditTextImage.signatureMode) {
            result = pageView.textImage.cancelInsertedText();
        } else if (textStyleMode || signMode || colorMode || brushMode) {
            if (textStyleMode) {
                result = pageView.textImage.cancelText();
            } else if (signMode) {
                exitSignMode();
                result = false;
                pageView.invalidate();
            } else if (colorMode) {
                result = pageView.textImage.clearPenStrokes();
            } else if (brushMode) {
                result = pageView.textImage.clearHighlightStrokes();
            }
        }
        return result;
    }

    /**
     * Confirmation before CancelEditTask throws away the edits of the session.
     */
    public void confirmDiscard() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.messageExitNoSave);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    new CancelEditTask().execute();
                } catch (NumberFormatException nfe) {
                }
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Ends the session. Unapplied changes need confirmation first; otherwise page mode comes back
     * and an existing page is reloaded from disk.
     */
    public void finishEditSession() {
        if (pageView.textImage.dirty)
            confirmDiscard();
        else
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return null;
                }
                @Override
                protected void onPreExecute() {
                    enterEditMode();
                }
                @Override
                protected void onPostExecute(Object o) {
                    restoreAfterEdit();
                    if (editingExisting) {
                        new ReloadPageTask().execute();
                    } else {
                        pageView.invalidate();
                        busyDialog.dismiss();
                    }
                }
            }.execute();
    }

    /**
     * Page operations run only with a visible page or in camera mode, while the gallery exit and
     * perspective correction run in every case.
     */
    @Override
    public void onClick(View view) {
        if (pageView.getVisibility() == VISIBLE || MainScreen.cameraMode) {
            switch (view.getId()) {
                case R.id.emRotationRightBtn:
                    hideFilterPanel(true);
                    rotateCounterClockwise();
                    break;
                case R.id.emRotationLeftBtn:
                    hideFilterPanel(true);
                    rotateClockwise();
                    break;
                case R.id.emSharepage:
                    hideFilterPanel(true);
                    shareCurrentPage();
                    break;
                case R.id.filterBtn:
                    toggleFilterPanel();
                    break;
                case R.id.emShotBtn:
                    hideFilterPanel(true);
                    openCamera();
                    break;
                case R.id.emSaveBtn:
                    hideFilterPanel(true);
                    savePage();
                    break;
                default:
                    break;
            }
        }
        switch (view.getId()) {
            case R.id.emGalleryBtn:
                hideFilterPanel(true);
                exitToGallery();
                break;
            case R.id.emPerspectiveBtn:
                hideFilterPanel(true);
                startPerspectiveCorrection();
                break;
            default:
                break;
        }
    }

    /**
     * Hides all buttons and shows the OCR dialog, with the remaining credits for non-pro users. A
     * hidden gallery page is loaded first (LoadAndShowTask mode 0 then starts OcrStartTask);
     * otherwise OcrStartTask starts right away.
     */
    public void startOcr(){
        hideAllButtons();
        ocrBeginTime = System.currentTimeMillis();
        if (!MainScreen.isPro) {
            ocrProgressDialog.setTitle(MainScreen.ocrButtonText + "\n" + getContext().getString(R.string.OCRCreditsLeft) + " " + Integer.toString(MainScreen.ocrCredits));
        } else {
            ocrProgressDialog.setTitle(MainScreen.ocrButtonText);
        }
        ocrProgressDialog.show();
        ocrStarting=false;

        isOcrFromGallery = true;
        pageView.ocrPreparing = true;
        if (GalleryView.openedFromGallery && pageView.getVisibility() == INVISIBLE) {
            pageView.loadedForOcr = true;
            resetBrightness();
            new LoadAndShowTask().execute(0);
            isOcrFromGallery = false;
        }
        else {
            ocrStartTask = new OcrStartTask();
            ocrStartTask.execute();
        }
    }

    /**
     * Returns to the gallery directly when nothing was changed, or after confirmation otherwise.
     * The empty hint is shown when there are no pages.
     */
    public void exitEditModeAfterOcr() {
        if (!pageView.hasPerspectiveEdit && !pageView.hasCropEdit && !pageView.hasFilterEdit && !pageView.hasTextEdit && !pageView.hasSignEdit
                && !hasEdits && pageView.pendingSignature == null && !MainScreen.cameraMode) {
            exitToGallery();
            if (GalleryView.openedFromGallery) GalleryView.galleryAdapter.notifyDataSetChanged();
            if (GalleryView.emptyHint.getVisibility() == INVISIBLE && GalleryView.pageCount == 0) {
                GalleryView.emptyHint.setVisibility(View.VISIBLE);
                MainScreen.hintVisible = true;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.messageExitNoSave);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        hideFilterPanel(true);
                        exitToGallery();
                        if (GalleryView.openedFromGallery) GalleryView.galleryAdapter.notifyDataSetChanged();
                        if (GalleryView.emptyHint.getVisibility() == INVISIBLE && GalleryView.pageCount == 0) {
                            GalleryView.emptyHint.setVisibility(View.VISIBLE);
                            MainScreen.hintVisible = true;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
            });
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Locks the orientation to the current layout before leaving for the image picker, whose
     * result arrives with pickImageRequestCode.
     */
    public void pickImageFromGallery(){
        pageView.textImage.insertingText=false;
        if (MainScreen.orientation == 1)
            MainScreen.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (MainScreen.orientation == 0)
            MainScreen.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        GalleryView.activity.startActivityForResult(Intent.createChooser(intent, "Select Pictures"), pickImageRequestCode);
    }

    /**
     * Starts insertion with signMode set, so leaving insertion returns to signature mode.
     */
    public void beginTextInsert(){
        pageView.textImage.insertingText = true;
        signMode = true;
        enterTextInsertMode();
        pageView.textImage.signatureTool.reset();
        pageView.invalidate();
    }

    /**
     * Reloads the current page from disk and runs detection when autoDetect is on. It shrinks the
     * page to pager resolution, after detection only when downscaleAfterDetect is set.
     */
    class ReloadPageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
            busyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodeOptions.inSampleSize = 1;
            Dimensions.currentBitmap = BitmapFactory.decodeFile(((PageEntry) GalleryView.pages.get(GalleryView.currentPage)).getImagePath(), decodeOptions);
            if (Dimensions.autoDetect) {
                Dimensions.prepareBitmap(true, Dimensions.currentBitmap);
                if (Dimensions.downscaleAfterDetect) {
                    Log.d("TAG", "downscalingFactorPager = " + String.valueOf(MainScreen.downscalingFactorPager));
                    Dimensions.currentBitmap = Dimensions.downscale(Dimensions.currentBitmap, MainScreen.downscalingFactorPager);
                }
            } else {
                Dimensions.currentBitmap = Dimensions.downscale(Dimensions.currentBitmap, MainScreen.downscalingFactorPager);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            self.onPageReady();
            pageLoaded = true;
            busyDialog.dismiss();
        }
    }

    /**
     * Reads back the snapshot written by PrepareEditTask, or the page file for an existing page,
     * into the bitmap the session edited. It then shows Back and clears the layer state.
     */
    class RestoreEditImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busyDialog.setMessage(getContext().getString(R.string.Cancel));
            busyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!editingExisting) {
                // Temp/currentImageForEditText.jpg is the snapshot written when the session
                // started.
                String tempDir = GalleryView.storagePath + "/" + GalleryView.appFolder + "/Temp/";
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decodeOptions.inSampleSize = 1;
                if (pageView.textImage.usesOriginalBitmap) {
                    Dimensions.currentBitmap = BitmapFactory.decodeFile(tempDir + "currentImageForEditText.jpg", decodeOptions);
                } else {
                    Dimensions.editedBitmap = BitmapFactory.decodeFile(tempDir + "currentImageForEditText.jpg", decodeOptions);
                }
            } else {
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decodeOptions.inSampleSize = 1;
                Dimensions.currentBitmap = BitmapFactory.decodeFile(((PageEntry) GalleryView.pages.get(GalleryView.currentPage)).getImagePath(), decodeOptions);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showBackButton();
            hideApplyButton();
            pageView.textImage.dirty = false;
            pageView.textImage.strokesPending = false;
            pageView.invalidate();
            Dimensions.showBitmap(pageView.textImage.usesOriginalBitmap ? Dimensions.currentBitmap : Dimensions.editedBitmap, MainScreen.downscalingFactorPager);
            busyDialog.dismiss();
        }
    }

    /**
     * Same reload as RestoreEditImageTask, but it then leaves the session through
     * restoreAfterEdit.
     */
    class CancelEditTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busyDialog.setMessage(getContext().getString(R.string.Cancel));
            busyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!editingExisting) {
                String tempDir = GalleryView.storagePath + "/" + GalleryView.appFolder + "/Temp/";
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decodeOptions.inSampleSize = 1;
                if (pageView.textImage.usesOriginalBitmap) {
                    Dimensions.currentBitmap = BitmapFactory.decodeFile(tempDir + "currentImageForEditText.jpg", decodeOptions);
                } else {
                    Dimensions.editedBitmap = BitmapFactory.decodeFile(tempDir + "currentImageForEditText.jpg", decodeOptions);
                }
            } else {
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decodeOptions.inSampleSize = 1;
                Dimensions.currentBitmap = BitmapFactory.decodeFile(((PageEntry) GalleryView.pages.get(GalleryView.currentPage)).getImagePath(), decodeOptions);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            resetIfUnchanged();
            restoreAfterEdit();
            if (editingExisting) {
                onPageReady();
            } else {
                pageView.invalidate();
            }
            busyDialog.dismiss();
        }
    }

    /**
     * Applies an edit session. An existing page is saved with mode 5, which swaps no bitmaps, and
     * then shrunk; hasEdits marks the page as changed.
     */
    class ApplyScaleTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busyDialog.setMessage(getContext().getString(R.string.iconSave));
            busyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (editingExisting) {
                savePageImage(5);
                Dimensions.currentBitmap = Dimensions.downscale(Dimensions.currentBitmap, MainScreen.downscalingFactorPager);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (editingExisting) {
                onPageReady();
            }
            restoreAfterEdit();
            hasEdits = true;
            pageView.invalidate();
            busyDialog.dismiss();
        }
    }

    /**
     * Discards gallery changes by reloading the saved page file, shrinking it and resetting the
     * page view.
     */
    class DiscardChangesTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
            busyDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodeOptions.inSampleSize = 1;
            Dimensions.currentBitmap = BitmapFactory.decodeFile(((PageEntry) GalleryView.pages.get(GalleryView.currentPage)).getImagePath(), decodeOptions);
            Dimensions.currentBitmap = Dimensions.downscale(Dimensions.currentBitmap, MainScreen.downscalingFactorPager);
            pageView.reset();
            Dimensions.loadedPage = GalleryView.currentPage;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            self.onPageReady();
            busyDialog.dismiss();
        }
    }

    /**
     * Loads the current page at full resolution and prepares it; mode 0 continues with
     * OcrStartTask and mode 1 closes busyDialog.
     */
    class LoadAndShowTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodeOptions.inSampleSize = 1;
            Dimensions.currentBitmap = BitmapFactory.decodeFile(((PageEntry) GalleryView.pages.get(GalleryView.currentPage)).getImagePath(), decodeOptions);
            Dimensions.loadedPage = GalleryView.currentPage;
            Dimensions.prepareBitmap(true, Dimensions.currentBitmap);
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer mode) {
            pageView.reset();
            if (pageView.getVisibility() == INVISIBLE) pageView.setVisibility(VISIBLE);
            Dimensions.prepareBitmap(true, Dimensions.currentBitmap);
            Dimensions.showBitmap(Dimensions.currentBitmap, MainScreen.downscalingFactorPager);
            if (Dimensions.pageImageView.getVisibility() == INVISIBLE)
                Dimensions.pageImageView.setVisibility(VISIBLE);
            // mode 0: load for OCR, mode 1: load for editing
            if (mode.intValue() != 0) {
                // Any mode other than OCR clears loadedForOcr and redraws.
                pageView.loadedForOcr = false;
                pageView.invalidate();
            }
            if (mode.intValue() == 1) {
                busyDialog.dismiss();
            }
            if (mode.intValue() == 0) {
                new OcrStartTask().execute();
            }
            ocrRequested = false;
        }
    }

    /**
     * Reloads and shrinks the current page unless OCR has been requested, and marks the page as
     * loaded either way.
     */
    class DownscalePageTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                if (!ocrRequested) {
                    int page = GalleryView.currentPage;
                    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    decodeOptions.inSampleSize = 1;
                    Dimensions.currentBitmap = BitmapFactory.decodeFile(((PageEntry) GalleryView.pages.get(GalleryView.currentPage)).getImagePath(), decodeOptions);
                    if (Dimensions.autoDetect) {
                        Dimensions.prepareBitmap(true, Dimensions.currentBitmap);
                        if (Dimensions.downscaleAfterDetect) {
                            Log.d("TAG", "downscalingFactorPager = " + String.valueOf(MainScreen.downscalingFactorPager));
                            Dimensions.currentBitmap = Dimensions.downscale(Dimensions.currentBitmap, MainScreen.downscalingFactorPager);
                        }
                    } else {
                        Dimensions.currentBitmap = Dimensions.downscale(Dimensions.currentBitmap, MainScreen.downscalingFactorPager);
                    }
                    if (page == GalleryView.currentPage) {
                        boolean requested = ocrRequested;
                    }
                }
            } catch (Exception e) {
                return 0;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result.intValue() == 1 || result.intValue() != 2) {
            }
            pageLoaded = true;
        }
    }

    /**
     * Starts an edit session, setting editActive before any background work. An existing page is
     * prepared for editing; otherwise a snapshot of the bitmap to be edited is written to Temp so
     * Cancel can restore it.
     */
    class PrepareEditTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            editActive = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (editingExisting) {
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decodeOptions.inSampleSize = 1;
                Dimensions.currentBitmap = BitmapFactory.decodeFile(((PageEntry) GalleryView.pages.get(GalleryView.currentPage)).getImagePath(), decodeOptions);
                Dimensions.loadedPage = GalleryView.currentPage;
                Dimensions.prepareBitmap(true, Dimensions.currentBitmap);
                pageView.textImage.usesOriginalBitmap = true;
            } else {
                // The original bitmap is edited only when no perspective, crop, filter or text
                // edit exists.
                pageView.textImage.usesOriginalBitmap = !(pageView.hasPerspectiveEdit || pageView.hasCropEdit
                        || pageView.hasFilterEdit || pageView.hasTextEdit);
                // keeps a copy of the page so that editing can be cancelled
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        String tempDir = GalleryView.storagePath + "/" + GalleryView.appFolder + "/Temp/";
                        File directory = new File(tempDir);
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }
                        try {
                            FileOutputStream filecon = new FileOutputStream(tempDir + "currentImageForEditText.jpg");
                            if (!pageView.textImage.usesOriginalBitmap) {
                                Dimensions.editedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                            } else {
                                Dimensions.currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                            }
                            filecon.flush();
                            filecon.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (editingExisting) {
                if (pageView.getVisibility() == INVISIBLE) pageView.setVisibility(VISIBLE);
                if (Dimensions.pageImageView.getVisibility() == INVISIBLE)
                    Dimensions.pageImageView.setVisibility(VISIBLE);
                Dimensions.showBitmap(pageView.textImage.usesOriginalBitmap ? Dimensions.currentBitmap : Dimensions.editedBitmap, MainScreen.downscalingFactorPager);
            }
            setApplyIcon();
            pageView.textImage.strokesPending = false;
            if (pageView.getVisibility() == VISIBLE) pageView.invalidate();
            leaveEditMode();
            busyDialog.dismiss();
        }
    }

    /**
     * Saves on a background thread with the given mode, then updates the gallery, the document
     * record and the page state.
     */
    class SavePageTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busyDialog.setMessage(getContext().getString(R.string.progressDialogSavingImage));
            busyDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            savePageImage(params[0].intValue());
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer mode) {
            super.onPostExecute(mode);
            // For a new page it refreshes the gallery, selects the last page after layout, and
            // sets the document's page count, thumbnail and date, the date taken from the last
            // thumbnail's modification time.
            if (!GalleryView.openedFromGallery) {
                GalleryView.galleryAdapter.notifyDataSetChanged();
                MainScreen.galleryView.refreshPages();
                MainScreen.galleryView.pagesGrid.post(new Runnable() {
                    @Override
                    public void run() {
                        MainScreen.galleryView.pagesGrid.setSelection(GalleryView.pageCount - 1);
                        self.setVisibility(INVISIBLE);
                        showMessage(getContext().getString(R.string.messageSave));
                    }
                });
                if (mode.intValue() == 1) {
                    hideMainScreenBar();
                }
                GalleryView.library.documents.get(GalleryView.currentDocument).setPageCount(GalleryView.pageCount);
                if (GalleryView.pageCount > 0) {
                    GalleryView.library.documents.get(GalleryView.currentDocument)
                            .setThumbPath(GalleryView.pagesDir + String.format("th%03d.jpg", GalleryView.pageCount - 1));
                    GalleryView.library.documents.get(GalleryView.currentDocument).setThumbSize(GalleryView.docThumbWidth, GalleryView.docThumbHeight);
                    GalleryView.library.documents.get(GalleryView.currentDocument)
                            .setDate(new Date(new File(GalleryView.pagesDir + String.format("th%03d.jpg",
                                    GalleryView.pageCount - 1)).lastModified()).toString());
                }
                MainScreen.galleryView.needsRefresh = true;
                busyDialog.dismiss();
            } else {
                // For a gallery page, modes other than 2 and 3 reload the saved file and keep it
                // shown. Mode 2 shrinks an oversized page and hides it.
                if (mode.intValue() != 2 && mode.intValue() != 3) {
                    decodeOptions.inSampleSize = 1;
                    Dimensions.currentBitmap = BitmapFactory.decodeFile(((PageEntry) GalleryView.pages.get(GalleryView.currentPage)).getImagePath(), decodeOptions);
                    Dimensions.prepareBitmap(true, Dimensions.currentBitmap);
                    Dimensions.showBitmap(Dimensions.currentBitmap, MainScreen.downscalingFactor);
                    pageView.reset();
                    pageView.loadedForOcr = false;
                    Dimensions.correctionMode = 0;
                    pageView.invalidate();
                    progressBar.setVisibility(View.GONE);
                    showMessage(getContext().getString(R.string.messageSaveChanges));
                    resetEditFlags();
                    busyDialog.dismiss();
                } else {
                    resetEditFlags();
                    if (mode.intValue() == 2) {
                        if (Dimensions.currentBitmap.getHeight() > Dimensions.maxHeight || Dimensions.currentBitmap.getWidth() > Dimensions.maxWidth) {
                            needsRescale = true;
                            new DownscalePageTask().execute();
                        }
                        if (Dimensions.pageImageView.getVisibility() == VISIBLE)
                            Dimensions.pageImageView.setVisibility(INVISIBLE);
                        self.onPageReady();
                        pageView.loadedForOcr = false;
                    }
                    busyDialog.dismiss();
                }
                hidePageAndFilters();
                if (Dimensions.pageImageView.getVisibility() == VISIBLE)
                    Dimensions.pageImageView.setVisibility(INVISIBLE);
                if (Dimensions.editedBitmap != null)
                    Dimensions.editedBitmap = null;
                if (Dimensions.previewBitmap != null)
                    Dimensions.previewBitmap = null;
            }
            // The empty hint disappears once a page exists.
            if (GalleryView.pageCount == 1) {
                GalleryView.emptyHint.setVisibility(INVISIBLE);
                MainScreen.hintVisible = false;
            }
            if (MainScreen.hintVisible && GalleryView.pageCount > 0) {
                GalleryView.emptyHint.setVisibility(INVISIBLE);
                MainScreen.hintVisible = false;
            }
        }
    }

    /**
     * Opens the filter panel and builds the filter previews in the background. After a correction
     * it preselects the black-and-white document button.
     */
    class FilterLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dimensions.scrollEnabled = false;
            filterPanel.setVisibility(VISIBLE);
            hideExtraButtons();
            FilterView.clearFilterFlags();
            if (pageView.filterAfterCorrection) {
                filterPanel.clickedId = FilterView.blackAndWhiteDocButton.getId();
                filterPanel.toggleFilter(4);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The previews clone bitmaps whenever any edit exists.
            boolean cloneBitmaps = pendingChanges || pageView.hasPerspectiveEdit || pageView.hasCropEdit || pageView.hasFilterEdit
                    || pageView.hasTextEdit || pageView.hasSignEdit || pageView.hasColorEdit || hasEdits;
            pageView.prepareFilterPreviews(cloneBitmaps);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (GalleryView.loadingDialog.isShowing()) GalleryView.loadingDialog.cancel();
        }
    }

    /**
     * Runs recognition on ocrBitmap in the background. onPostExecute treats ocrRunning as the sign
     * that recognition started and was not cancelled.
     */
    class OcrTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (GalleryView.openedFromGallery && pageView.getVisibility() == INVISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Cleared here. Only the progress poller in OcrStartTask sets it, once progress
            // reaches 30.
            ocrRunning = false;
            com.alreno.photoscannerpdfpro.ocr.OcrSession.mode = com.alreno.photoscannerpdfpro.ocr.OcrSession.Mode.ONE_PAGE;
            com.alreno.photoscannerpdfpro.ocr.OcrSession.recognizedText = "";
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each run uses a new session that is prepared, recognizes and is released within this
            // background call.
            ocrSession = new com.alreno.photoscannerpdfpro.ocr.OcrSession();
            ocrSession.setSourceBitmap(ocrBitmap);
            ocrSession.setOcrBitmap(ocrBitmap);
            ocrSession.prepare();
            ocrSession.recognize();
            if (com.alreno.photoscannerpdfpro.ocr.OcrSession.recognizedText == null) {
                Log.e("Text Recogn NULL", "Text Recogn NULL");
            }
            ocrSession.release();
            Log.e("RECOGN", "END OF doInBackground");
            return null;
        }

        void onRecognitionCancelled() {
            resetOcrState();
            Log.e("CANCEL OCR", "I am in OnCancelled method !");
            if (pdfSaveDialog != null && pdfSaveDialog.isShowing()) {
                pdfSaveDialog.cancel();
            }
            if (busyDialog != null && busyDialog.isShowing()) {
                busyDialog.dismiss();
            }
            progressBar.setVisibility(View.GONE);
            setButtonsAllVisible();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (ocrRunning) {
                ocrRunning = false;
                if (confirmDialog != null && confirmDialog.isShowing())
                    confirmDialog.cancel();
                progressBar.setVisibility(View.GONE);
                if (regions != null)
                    regions.clear();
                ocrResultCount = 0;
                pageView.drawOcrRegions = false;
                pageView.invalidate();
                ocrRequested = false;
                // Non-pro users spend one credit and the text goes to a share chooser, while zero
                // credits shows the waiting dialog. Pro users get the editor activity when text
                // exists.
                if (!MainScreen.isPro) {
                    if (MainScreen.ocrCredits >= 1) {
                        MainScreen.ocrCredits--;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("OCRCredits", MainScreen.ocrCredits);
                        editor.apply();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_TEXT, com.alreno.photoscannerpdfpro.ocr.OcrSession.recognizedText);
                        MainScreen.lastShareType = 2;
                        MainScreen.instance.startActivity(Intent.createChooser(intent, getContext().getString(R.string.OCRSendText)));
                    } else if (MainScreen.ocrCredits == 0) {
                        showOcrCreditsDialog(creditWindowStart);
                    }
                } else if (com.alreno.photoscannerpdfpro.ocr.OcrSession.recognizedText != null) {
                    Intent intent = new Intent(getContext(), EditOCRTextActivity.class);
                    getContext().startActivity(intent);
                }
                lastOcrEndTime = System.currentTimeMillis();

                // A page loaded only for OCR is put away again.
                if (GalleryView.openedFromGallery && !isOcrFromGallery) {
                    hidePageAndFilters();
                    downscaleIfNeeded();
                    if(Dimensions.pageImageView.getVisibility()==VISIBLE)
                        Dimensions.pageImageView.setVisibility(INVISIBLE);
                    if(Dimensions.editedBitmap!=null)
                        Dimensions.editedBitmap=null;
                }
                setButtonsAllVisible();
            } else {
                onRecognitionCancelled();
            }
        }
    }

    /**
     * Non-cancelable spinner shown while a cancelled OCR session winds down.
     */
    class PdfSaveProgressDialog extends ProgressDialog{

        public PdfSaveProgressDialog(Context context) {
            super(context);
            setProgressStyle(ProgressDialog.STYLE_SPINNER);
            setMessage(getContext().getString(R.string.messagePDFsaveWaitCancel));
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    private class OcrProgressDialog extends ProgressDialog{

        public OcrProgressDialog(Context context) {
            super(context);
            setMessage(getContext().getString(R.string.OCRAnalyseStructure));
            setProgressStyle(ProgressDialog.STYLE_SPINNER);
            setCanceledOnTouchOutside(false);
            setCancelable(false);
        }

        /**
         * Back during OCR asks for cancellation, because the dialog itself cannot be cancelled.
         */
        @Override
        public void onBackPressed() {
            Log.e("SubProgressDialog", "I am in onBackPressed listener !");
            if(ocrRunning) {
                Log.e("SubProgressDialog", "Want call showCancelRecognizeTaskDialog !");
                confirmCancelOcr();
            }
        }
    }

    /**
     * Picks the bitmap to recognize on a background thread, then starts OcrTask along with a
     * poller that checks progress every 100 ms while the progress bar is visible.
     */
    class OcrStartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Same rule as saving: the edited copy is used only when a perspective, crop, filter
            // or text edit exists.
            ocrBitmap = Dimensions.editedBitmap;
            if (!pageView.hasPerspectiveEdit && !pageView.hasCropEdit && !pageView.hasFilterEdit && !pageView.hasTextEdit) ocrBitmap = Dimensions.currentBitmap;
            else ocrBitmap = Dimensions.editedBitmap;
            imageHeight = ocrBitmap.getHeight();
            imageWidth = ocrBitmap.getWidth();
            recognizeTaskidle = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pageView.ocrPreparing = false;
            pageView.drawOcrRegions = true;
            ocrRecognizeTask = new OcrTask();
            ocrRecognizeTask.execute();
            final Handler handler = new Handler();

            // polls the recognition progress while the progress bar is shown
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            while (progressBar.getVisibility()==VISIBLE) {
                                try {
                                    Thread.sleep(100);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Progress of 30 or more closes the analysis dialog
                                            // and, only the first time, sets ocrRunning.
                                            if(ocrSession!=null&&ocrSession.getProgress()>=30){
                                                if (recognizeTaskidle) {
                                                    recognizeTaskidle = false;
                                                    ocrRunning=true;
                                                }
                                                ocrProgressDialog.dismiss();
                                                pageView.invalidate();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
            ).start();
        }
    }

    /**
     * Writes the page as a JPEG, builds the file at pdfPath from it with the com.a.a classes, and
     * shares it straight to the activity held in GalleryView.shareResolveInfo.
     */
    class PdfShareTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShareDocumentActivity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                FileOutputStream filecon = new FileOutputStream(outputDirectory);
                Bitmap temp = !pageView.hasPerspectiveEdit &&
                        !pageView.hasCropEdit && !pageView.hasFilterEdit &&
                        !pageView.hasTextEdit ? Dimensions.currentBitmap : Dimensions.editedBitmap;
                temp.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                filecon.flush();
                filecon.close();

                try {
                    GalleryView.pdfDocument = new com.a.a.j();
                    GalleryView.pdfWriter = de.a(GalleryView.pdfDocument, new FileOutputStream(pdfPath));

                    // pageFormat values 1 to 10 pick a constant from af; any other value keeps the
                    // previous pageSize.
                    switch (GalleryView.pageFormat) {
                        case 1:
                            GalleryView.pageSize = af.j;
                            break;
                        case 2:
                            GalleryView.pageSize = af.k;
                            break;
                        case 3:
                            GalleryView.pageSize = af.l;
                            break;
                        case 4:
                            GalleryView.pageSize = af.v;
                            break;
                        case 5:
                            GalleryView.pageSize = af.w;
                            break;
                        case 6:
                            GalleryView.pageSize = af.a;
                            break;
                        case 7:
                            GalleryView.pageSize = af.f;
                            break;
                        case 8:
                            GalleryView.pageSize = af.e;
                            break;
                        case 9:
                            GalleryView.pageSize = af.c;
                            break;
                        case 10:
                            GalleryView.pageSize = af.d;
                            break;
                    }
                    // pageOrientation 2 replaces the size with pageSize.Z(), and 1 keeps it.
                    switch (GalleryView.pageOrientation) {
                        case 1:
                            GalleryView.pageSize = GalleryView.pageSize;
                            break;
                        case 2:
                            GalleryView.pageSize = GalleryView.pageSize.Z();
                            break;
                    }

                    com.a.a.s photo1 = com.a.a.s.a(outputDirectory);
                    photo1.d(GalleryView.pageSize.e(), GalleryView.pageSize.X());
                    photo1.a(1);

                    new ai(photo1.X(), photo1.e());

                    GalleryView.pdfDocument.a();
                    ap dc = GalleryView.pdfWriter.f();

                    GalleryView.pdfDocument.a(GalleryView.pageSize);

                    int photoWidth = (int) GalleryView.pageSize.e();
                    int photoHeight = (int) GalleryView.pageSize.X();

                    // Scale mode 1 uses 90% of the page values and 2 uses 80%; other modes use
                    // 100%. For example, 595 gives 535 or 476.
                    switch (GalleryView.pageScaleMode) {
                        case 1:
                            photoWidth = (int)(0.9f * GalleryView.pageSize.e());
                            photoHeight = (int)(0.9f * GalleryView.pageSize.X());
                            break;
                        case 2:
                            photoWidth = (int)(GalleryView.pageSize.e() * 0.8f);
                            photoHeight = (int)(GalleryView.pageSize.X() * 0.8f);
                            break;
                    }

                    Rect drawingRectF = new Rect(0, 0, photoWidth, photoHeight);

                    GalleryView.pdfDocument.c();
                    com.a.a.s pg = com.a.a.s.a(outputDirectory);

                    // Compression re-encodes the bitmap at jpegQuality, 50 or 90, to temp.jpg in
                    // exportDir and uses that file instead. It also changes the shared
                    // decodeOptions.
                    if(GalleryView.compressImages) {
                        decodeOptions.inSampleSize = 3;
                        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                        File directory = new File(GalleryView.exportDir);
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }
                        FileOutputStream compressedFileStream = new FileOutputStream(GalleryView.exportDir+"temp.jpg");
                        switch(GalleryView.jpegQuality){
                            case 50:
                                temp.compress(Bitmap.CompressFormat.JPEG, 50, compressedFileStream);
                                break;
                            case 90:
                                temp.compress(Bitmap.CompressFormat.JPEG, 90, compressedFileStream);
                                break;
                        }

                        compressedFileStream.flush();
                        compressedFileStream.close();
                        pg = com.a.a.s.a(GalleryView.exportDir+"temp.jpg");
                        pg.c(9);
                    }

                    // With autoRotate 1, the image is turned by -90 or 90 when its X() and e()
                    // values disagree with the page orientation, and the values are then passed to
                    // fitRect swapped.
                    if (GalleryView.autoRotate == 1) {
                        if (GalleryView.pageOrientation == 1) {
                            if (pg.X() < pg.e()) {
                                pg.c(-90.0f);
                                drawingRectF = new Rect(0, 0, photoWidth, photoHeight);
                                fitRect(photoWidth, photoHeight, (int) pg.X(), (int) pg.e(), false, drawingRectF);
                            } else {
                                drawingRectF = new Rect(0, 0, photoWidth, photoHeight);
                                fitRect(photoWidth, photoHeight, (int) pg.e(), (int) pg.X(), false, drawingRectF);
                            }
                        }

                        if (GalleryView.pageOrientation == 2) {
                            if (pg.X() > pg.e()) {
                                pg.c(90.0f);
                                drawingRectF = new Rect(0, 0, photoWidth, photoHeight);
                                fitRect(photoWidth, photoHeight, (int) pg.X(), (int) pg.e(), false, drawingRectF);
                            } else {
                                drawingRectF = new Rect(0, 0, photoWidth, photoHeight);
                                fitRect(photoWidth, photoHeight, (int) pg.e(), (int) pg.X(), false, drawingRectF);
                            }
                        }
                    } else {
                        drawingRectF = new Rect(0, 0, photoWidth, photoHeight);
                        fitRect(photoWidth, photoHeight, (int) pg.e(), (int) pg.X(), false, drawingRectF);
                    }

                    GalleryView.pdfDocument.a(GalleryView.pageSize);

                    pg.d(photoWidth, photoHeight);
                    // Offsets the image by half the free space so the fitted rectangle is centred
                    // on the page.
                    pg.a((GalleryView.pageSize.e() - drawingRectF.width()) / 2f, (GalleryView.pageSize.X() - drawingRectF.height()) / 2f);
                    GalleryView.pdfDocument.a((com.a.a.l) pg);

                    // For non-pro users, two fixed text lines are built with o and ag and passed
                    // to com.a.a.b.l.a along with dc.
                    if (!MainScreen.isPro) {
                        com.a.a.o font = new com.a.a.o(2, 21f);
                        ag freeLine = new ag("PDF Scanner FREE", font);
                        ag trialLine = new ag("***Trial Version***", font);
                        com.a.a.b.l.a(dc, 2, freeLine, GalleryView.pageSize.e(), 40f, 0f);
                        com.a.a.b.l.a(dc, 2, trialLine, GalleryView.pageSize.e(), 17f, 0f);
                    }
                } catch (com.a.a.k de) {
                    System.err.println(de.getMessage());
                } catch (IOException ioe) {
                    System.err.println(ioe.getMessage());
                }

                // Called even after com.a.a.k or IOException has been caught above.
                GalleryView.pdfDocument.b();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Scans the new file and sends it to the chosen activity. With openPdfMode 1 it also
            // offers a viewer. ShareDocumentActivity is closed at the end.
            ShareDocumentActivity.progressBar.setVisibility(View.GONE);
            MediaScanClient client = new MediaScanClient(pdfPath);
            MediaScannerConnection conn = new MediaScannerConnection(getContext(), client);
            client.attach(conn);
            conn.connect();

            File file = new File(pdfPath);
            if (file != null) {
                Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                shareImageIntent.setType("*/*");
                Uri uri = Uri.fromFile(file);
                shareImageIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"recipient@mail.example"});
                shareImageIntent.putExtra(Intent.EXTRA_SUBJECT, documentName);
                shareImageIntent.putExtra(Intent.EXTRA_TEXT, "");
                shareImageIntent.putExtra(Intent.EXTRA_STREAM, uri);
                MainScreen.lastShareType=1;
                shareImageIntent.setClassName(GalleryView.shareResolveInfo.activityInfo.packageName, GalleryView.shareResolveInfo.activityInfo.name);
                GalleryView.activity.startActivity(shareImageIntent);
                if (GalleryView.openPdfMode == 1) {
                    Intent showOnPdf = new Intent(Intent.ACTION_VIEW);
                    showOnPdf.setDataAndType(uri, "application/pdf");
                    showOnPdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    GalleryView.activity.startActivity(Intent.createChooser(showOnPdf, getContext().getString(R.string.openPDF)));
                }
            } else {
                Toast toast = Toast.makeText(getContext(), "Error 1", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            ShareDocumentActivity.instance.finish();
        }
    }

    /**
     * Exports a JPEG named after documentName, at quality 100 or at 90 or 50 when compression is
     * on. Camera mode always uses the current bitmap.
     */
    class ImageShareTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShareDocumentActivity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            File currentDirectory = new File(GalleryView.exportDir);
            if (!currentDirectory.exists()) {
                currentDirectory.mkdirs();
            }
            if (MainScreen.cameraMode) {
                try {

                    exportPath = GalleryView.exportDir + documentName + ".jpg";
                    FileOutputStream filecon = new FileOutputStream(
                            exportPath);
                    Bitmap temp = Dimensions.currentBitmap;
                    if (!GalleryView.compressImages)
                        temp.compress(Bitmap.CompressFormat.JPEG, 100, filecon);

                    if (GalleryView.compressImages) {
                        switch (GalleryView.jpegQuality) {
                            case 50:
                                temp.compress(Bitmap.CompressFormat.JPEG, 50, filecon);
                                break;
                            case 90:
                                temp.compress(Bitmap.CompressFormat.JPEG, 90, filecon);
                                break;
                        }
                    }

                    filecon.flush();
                    filecon.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Gallery mode picks the edited copy when a perspective, crop, filter or text edit
            // exists. When both mode flags are set, this write replaces the camera-mode file.
            if (GalleryView.openedFromGallery) {
                try {

                    exportPath = GalleryView.exportDir + documentName + ".jpg";
                    FileOutputStream filecon = new FileOutputStream(
                            exportPath);
                    Bitmap temp = (!pageView.hasPerspectiveEdit &&
                            !pageView.hasCropEdit && !pageView.hasFilterEdit &&
                            !pageView.hasTextEdit) ? Dimensions.currentBitmap : Dimensions.editedBitmap;
                    if (!GalleryView.compressImages)
                        temp.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                    if (GalleryView.compressImages) {
                        switch (GalleryView.jpegQuality) {
                            case 50:
                                temp.compress(Bitmap.CompressFormat.JPEG, 50, filecon);
                                break;
                            case 90:
                                temp.compress(Bitmap.CompressFormat.JPEG, 90, filecon);
                                break;
                        }
                    }
                    filecon.flush();
                    filecon.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Scans the JPEG, sends it straight to the stored share activity, and closes
            // ShareDocumentActivity.
            ShareDocumentActivity.progressBar.setVisibility(View.GONE);
            MediaScanClient client = new MediaScanClient(exportPath);
            MediaScannerConnection conn = new MediaScannerConnection(getContext(), client);
            client.attach(conn);
            conn.connect();

            File file = new File(exportPath);
            if (file != null) {
                Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                shareImageIntent.setType("*/*");
                Uri uri = Uri.fromFile(file);
                shareImageIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"recipient@mail.example"});
                shareImageIntent.putExtra(Intent.EXTRA_SUBJECT, documentName);
                shareImageIntent.putExtra(Intent.EXTRA_TEXT, "");
                shareImageIntent.putExtra(Intent.EXTRA_STREAM, uri);
                MainScreen.lastShareType=2;
                shareImageIntent.setClassName(GalleryView.shareResolveInfo.activityInfo.packageName, GalleryView.shareResolveInfo.activityInfo.name);
                GalleryView.activity.startActivity(shareImageIntent);
            } else {
                Toast toast = Toast.makeText(getContext(), "Error 1", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            ShareDocumentActivity.instance.finish();
        }
    }
}
