/*
 * Lets the user mark the part of an image to run OCR on, before a language is chosen. onCreate
 * reads the original image path and an id from the intent, decodes that file at full size into the
 * shared Dimensions.bmp, and builds its display copy for OCRCropView to draw. Apply crops
 * Dimensions.bmp with the view's markers, rebuilds the display copy, then opens
 * OCRLanguageActivity in OCR mode and finishes. That activity returns here with the same path and
 * id, so the original image can be loaded again. While LoadingUtils.isLoading is set, the back
 * key, the toolbar title and both buttons do nothing.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.CustomActivities.AdBannerAndToolbarActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.export.BitmapLoader;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class OCRCropActivity extends AdBannerAndToolbarActivity {

    OCRCropView ocrView;

    /**
     * Extra holding the file path of the full image. It is read in onCreate and passed on to
     * OCRLanguageActivity.
     */
    public static final String ORIGINAL_IMAGE_PATH_KEY = "ocr crop original image";//original bitmap
    public static final String IMAGE_ID_KEY = "image id";//id to check

    /**
     * Static, so it outlives this instance. Each onCreate overwrites it, and sets it to null when
     * the intent has no extras.
     */
    private static String path_to_original_image = null;
    /**
     * Passed unchanged to OCRLanguageActivity along with the path.
     */
    public static int image_id;

    private ProgressDialog progressDialogLoading;


    /**
     * Reloads the full image from disk into Dimensions.bmp. This replaces any bitmap cropped
     * earlier. The first Runnable decodes the file and rebuilds the display bitmap; the second
     * refreshes the view.
     */
    private void restore_original_image(){
        LoadingUtils.runWithLoadingView(ocrView, new Runnable() {
            @Override
            public void run() {
                // decodeOptions is a shared static object, so any sample size left by other code
                // is reset here. A value of 1 gives a full-size decode, and inMutable asks for a
                // bitmap that can be edited.
                BitmapLoader.decodeOptions.inSampleSize = 1;
                BitmapLoader.decodeOptions.inMutable = true;
                Dimensions.bmp = BitmapFactory.decodeFile(path_to_original_image, BitmapLoader.decodeOptions);
                Dimensions.createBitmapForDisplaying();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Resetting initiated makes the next OCRCropView.onDraw fit the grip points to the
                // new display bitmap instead of keeping the old positions.
                ocrView.initiated = false;// to initiate gripPoints again with bmpForDisplaying
                ocrView.setVisibility(View.VISIBLE);
                ocrView.invalidate();
            }
        });
    }

    private void setListeners() {

        // toolbar_tv comes from the base activity and can be null, in which case no title listener
        // is set.
        if (toolbar_tv != null)
            toolbar_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a loading run is in progress.
                    if (LoadingUtils.isLoading) return;
                    finish();
                }
            });

        ((BcgButtonView)findViewById(R.id.back_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                if (LoadingUtils.isLoading) return;
                finish();
            }
        });

        ((BcgButtonView)findViewById(R.id.apply_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                if (LoadingUtils.isLoading) return;
                LoadingUtils.runWithLoadingView(ocrView, new Runnable() {
                    @Override
                    public void run() {
                        // The cropped result replaces Dimensions.bmp, so later screens see only
                        // the chosen area. The display copy is rebuilt from it.
                        Dimensions.bmp = ocrView.crop_bmp(Dimensions.bmp);
                        Dimensions.createBitmapForDisplaying();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        ocrView.setVisibility(View.INVISIBLE);

                        Intent intent = new Intent(OCRCropActivity.this, OCRLanguageActivity.class);
                        // START_FROM_OCR makes the language screen go on to recognition on apply
                        // and come back here on back. The path and id are forwarded for that
                        // return trip.
                        intent.putExtra(OCRLanguageActivity.START_FROM, OCRLanguageActivity.START_FROM_OCR);
                        intent.putExtra(OCRLanguageActivity.ORIGINAL_IMAGE_PATH_KEY, path_to_original_image);
                        intent.putExtra(OCRLanguageActivity.IMAGE_ID_KEY, image_id);

                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result reloads the original image, whatever the request code. Other
        // results leave the current bitmap as it is.
        if(resultCode == RESULT_CANCELED)
            restore_original_image();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // finish() does not leave onCreate, so the layout setup below still runs. With a null
        // path, no image is loaded.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            path_to_original_image = bundle.getString(ORIGINAL_IMAGE_PATH_KEY);
            image_id = bundle.getInt(IMAGE_ID_KEY);
        }
        else{
            path_to_original_image = null;
            ToastHelper.showResToastOnUiWithDuration(this, R.string.error, Toast.LENGTH_SHORT);
            finish();
        }

        setContentView(R.layout.ocr_crop_activity_layout);

        ocrView = findViewById(R.id.ocr_crop_view);
        // This text is drawn centred on the crop area as a hint.
        ocrView.setText(getString(R.string.text_area));

        toolbar = findViewById(R.id.toolbar);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int H = dm.heightPixels;
        final int W = dm.widthPixels;
        LinearLayout bottomLayout = findViewById(R.id.bottom_layout);
        // The bottom bar height is a fixed share of the screen height, CameraAlrenoActivity.bottomPanelRatio, so
        // it matches the camera screen's bar.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (H * CameraAlrenoActivity.bottomPanelRatio));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(lp);

        progressDialogLoading = new ProgressDialog(this);
        progressDialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogLoading.setCancelable(false);
        progressDialogLoading.setMessage(getString(R.string.loading));

        setListeners();

        // The image is only loaded when a path arrived in the extras.
        if(path_to_original_image != null)
            restore_original_image();

        // MultyPageOCRActivity.THIS is a static reference. If it is set, that screen is finished
        // so it does not stay behind this one.
        if(MultyPageOCRActivity.THIS != null)
            MultyPageOCRActivity.THIS.finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While loading, the back key is consumed so the activity stays open.
        if ( keyCode == KeyEvent.KEYCODE_BACK && LoadingUtils.isLoading ) return true;

        return super.onKeyDown(keyCode, event);
    }

}
