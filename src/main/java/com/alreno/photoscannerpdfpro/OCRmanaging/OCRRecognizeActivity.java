/*
 * Runs OCR on the prepared image, shows its progress, then hands the recognized text to the text
 * editor. onCreate lays out the views and starts a chain: image pre-filtering under a loading
 * view, then creation of OCRcontrollerNew and a background wait for ResourceFlag.isOthersLoaded,
 * then start_recognize. The controller reports back through mMessageReceiver, whose handler moves
 * the progress bar, the highlighted word rectangle and the split between the two scan bar views,
 * and on completion exports the text and opens EditOCRTextActivity. Because ocr_controller is
 * created only in start_ocr, every exit path checks it for null before asking it to stop.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.EditOCRTextActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.ForStartScreen.ResourceFlag;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.AlertDialogHelper;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.export.ExportManager;

public class OCRRecognizeActivity extends MonitoredActivity {

    OCRRecognizeView ocrRecognizeView;

    /**
     * Created together with the activity, so its Handler is bound to the thread that constructs
     * the activity, and all controller messages are handled there. start_ocr hands this Messenger
     * to the controller.
     */
    private Messenger mMessageReceiver = new Messenger(new ProgressActivityHandler());
    OCRcontrollerNew ocr_controller;

    private ProgressDialog progressDialogLoading;

    private ProgressDialog ocr_progress_dialog;

    public TextView progressText;
    public ProgressBar horizontalProgress;


    public View scanView1;
    public View scanView2;

    /**
     * Weight share of scanView2 when recognition begins; it is set once the view has been drawn
     * and the image's top edge is known.
     */
    public float percentStart = 0;

    /**
     * Leaves at once when no controller exists yet or it has already stopped; otherwise finish
     * waits until force_cancel has run and calls back.
     */
    private void home_btn_implementation(){
        if(ocr_controller == null){
            finish();
            return;
        }
        if (ocr_controller.mStopped) {
            finish();
            return;
        }
        ocr_controller.force_cancel(ocrRecognizeView, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * The toolbar title exits directly through home_btn_implementation, while the back button
     * first asks for confirmation.
     */
    private void setListeners(){
        if(toolbar_tv != null)
            toolbar_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    home_btn_implementation();
                }
            });
        BcgButtonView back_btn = findViewById(R.id.back_btn);
        back_btn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                showCancelOCRDialog();
            }
        });
    }

    /**
     * start_ocr is passed as the second Runnable, to follow the pre_filtering call that runs under
     * the loading view.
     */
    private void start_image_pre_filtering(){
        LoadingUtils.runWithLoadingView(ocrRecognizeView, new Runnable() {
            @Override
            public void run() {
                OCRcontrollerNew.pre_filtering(false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                start_ocr();
            }
        }, false, null);
    }

    private void start_ocr(){
        // From this point the controller exists, which is why the exit paths test it for null.
        ocr_controller = new OCRcontrollerNew(mMessageReceiver, this);
        LoadingUtils.runWithLoadingView(ocrRecognizeView, new Runnable() {
            @Override
            public void run() {
                AppData.logError(AppData.logTag, "Start lang data waiting");
                long timeout;
                // Polls in 50 ms steps until the other resources are flagged as loaded or 8000 ms
                // have passed; start_recognize is passed to run after this wait.
                for (timeout = 0; !ResourceFlag.isOthersLoaded && timeout < 8000; timeout += 50) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(timeout >= 8000){
                    AppData.logError(AppData.logTag, "lang data waiting error!");
                    throw new RuntimeException();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                ocr_controller.start_recognize();
            }
        });
    }

    @Override
    public String getScreenName() {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the length of the recognition.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ocr_recognize_activity_layout);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        LinearLayout linearLayout = findViewById(R.id.bottom_layout);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int)(height* CameraAlrenoActivity.bottomPanelRatio));
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(relativeParams);

        progressText = findViewById(R.id.progressText);
        horizontalProgress = findViewById(R.id.progress);
        horizontalProgress.setProgress(0);

        scanView1 = findViewById(R.id.scanBarView1);
        scanView2 = findViewById(R.id.scanBarView2);

        progressText.setText("0" + "" + "/100");

        ocrRecognizeView = findViewById(R.id.ocr_recognize_view);
        // OCRRecognizeView calls this once, after its first full draw, when
        // _boundsChecker.innerRect holds the drawn image's bounds.
        ocrRecognizeView.setOnInvalidateFinishListener(new OCRRecognizeView.OnInvalidateFinish() {
            @Override
            public void onFinish() {
                // Works out to innerRect.top as a percentage of the view height: height 1000 and
                // top 100 give (900/1000)*100 = 90, then 100 - 90 = 10, so scanView1 gets weight
                // 90 and scanView2 gets weight 10.
                percentStart = (ocrRecognizeView.getHeight() - OCRRecognizeView._boundsChecker.innerRect.top)/((float) ocrRecognizeView.getHeight())*100;
                percentStart = 100 - percentStart;
                LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 100 - percentStart);
                scanView1.setLayoutParams(param1);
                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, percentStart);
                scanView2.setLayoutParams(param2);
            }
        });

        progressDialogLoading = new ProgressDialog(this);
        progressDialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogLoading.setCancelable(false);
        progressDialogLoading.setMessage(getString(R.string.loading));

        ocr_progress_dialog = new ProgressDialog(this);
        ocr_progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        ocr_progress_dialog.setCancelable(true);
        ocr_progress_dialog.setMessage(getString(R.string.processing));
        ocr_progress_dialog.setProgress(0);


        setListeners();


        start_image_pre_filtering();
    }


    /**
     * Turns controller messages into screen updates; codes 3, 10, 11 and 12 are accepted and
     * ignored. utf8String must be filled by code 8 before code 4 arrives, because code 4 exports
     * it and forwards it.
     */
    private class ProgressActivityHandler extends Handler {
        private boolean mHasStartedOcr = false;
        private int mPreviewWith;
        private int mPreviewHeight;
        private String utf8String;
        private String hocrString;
        int mAccuracy;


        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 3:
                case 10:
                case 11:
                case 12:
                    break;

                case 5:
                    ToastHelper.showTextToastWithDuration(getApplicationContext(), getText(msg.arg1), Toast.LENGTH_LONG);
                    break;

                case 6:
                    // msg.arg1 : percent recognition_complete [0,100]

                    OCRcontrollerNew.can_cancel_ocr = true;
                    float p = msg.arg1;
                    //update bounds of current word
                    Bundle data = msg.getData();
                    // word_box carries the current word's rectangle, which the view then offsets
                    // into its own coordinates.
                    RectF rectF = data.getParcelable("word_box");
                    RectF rectF_local = data.getParcelable("ocr_box");
                    ocrRecognizeView.set_current_word_rect(rectF.left, rectF.right, rectF.top, rectF.bottom);
                    horizontalProgress.setProgress((int)p);
                    progressText.setText(Integer.toString((int)p) + "" + "/100");
                    // The split moves from percentStart at 0% to 100 - percentStart at 100%. With
                    // percentStart 10, p = 50 gives 10 + 80*0.5 = 50, so both views get weight 50,
                    // and p = 100 gives scanView2 weight 90.
                    float percentCrops = percentStart + ((100 - 2*percentStart) * p/100);
                    LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 100 - percentCrops);
                    scanView1.setLayoutParams(param1);
                    LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, percentCrops);
                    scanView2.setLayoutParams(param2);
                    break;

                case 7:
                    // a nonzero value forces the view to recompute its bounds
                    if (((Long) msg.obj).longValue() != 0L) {
                        ocrRecognizeView.initiated = false;
                        ocrRecognizeView.invalidate();
                    }
                    break;

                case 4:
                    // recognition finished
                    AppData.logError(AppData.logTag, "MESSAGE_END flag 1");
                    AppData.logError(AppData.logTag, "MESSAGE_END flag 2");

                    // An image id of -1 skips the export but still opens the editor.
                    if(OCRCropActivity.image_id != -1) {
                        // Id 7 gives the file name ocrTextDir followed by 007.txt.
                        String filename_for_pdf = AppFolders.ocrTextDir + String.format("%03d.txt", OCRCropActivity.image_id);
                        ExportManager.exportPdfWithCallback(OCRRecognizeActivity.this, filename_for_pdf, utf8String, null);
                    }

                    //flag of end
                    AppData.logError(AppData.logTag, "MESSAGE_END flag 3");
                    // The editor receives the text, the image id and this class's simple name as
                    // its origin.
                    Intent intent = new Intent(OCRRecognizeActivity.this, EditOCRTextActivity.class);
                    //fill intent
                    intent.putExtra("ocr text", utf8String);
                    intent.putExtra("ocr text id", OCRCropActivity.image_id);
                    intent.putExtra("came from", OCRRecognizeActivity.class.getSimpleName());

                    //start intent
                    OCRRecognizeActivity.this.startActivity(intent);
                    // Finishing removes this screen, so Back from the editor does not return here.
                    OCRRecognizeActivity.this.finish();
                    break;

                case 8:
                    AppData.logError(AppData.logTag, "MESSAGE_UTF8_TEXT");
                    utf8String = (String) msg.obj;
                    break;

                case 9:
                    hocrString = (String) msg.obj;
                    mAccuracy = msg.arg1;
                    break;

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back is swallowed while a loading view is up, and it asks for confirmation while
                // no controller exists or the controller is still running. Only a stopped
                // controller lets the default Back handling close the screen.
                if(LoadingUtils.isLoading)
                    return true;
                if(ocr_controller == null){
                    showCancelOCRDialog();
                    return true;
                }
                if (!ocr_controller.mStopped) {
                    showCancelOCRDialog();
                    return true;
                }
                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Respond to the action bar's Up/Home button
                home_btn_implementation();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Yes exits through home_btn_implementation, which cancels a running controller first; No only
     * closes the dialog.
     */
    public void showCancelOCRDialog() {
        DialogInterface.OnClickListener yesButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                home_btn_implementation();
            }
        };
        DialogInterface.OnClickListener noButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        };

        AlertDialogHelper.showChoiceDialog(
                this,
                R.string.messageCancelOCRtitle,
                R.string.messageCancelOCRmessage,
                R.string.Yes,
                R.string.No,
                yesButtonClickListener,
                noButtonClickListener,
                null
        );
    }
}
