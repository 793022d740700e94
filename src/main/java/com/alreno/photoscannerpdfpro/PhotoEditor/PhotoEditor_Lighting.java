/*
 * Adjusts brightness and contrast with two sliders, previewing live through a colour-matrix paint
 * and baking the result into the working bitmap only on apply. Slider changes recompute the matrix
 * and invalidate the editor view, whose draw paints the display bitmap through filterPaint. The
 * first draw after showing or resizing resets both sliders to their midpoint, which yields the
 * identity matrix. apply makes Dimensions.bmp mutable if needed and redraws it through the same
 * paint on a background thread, and the back key first resets unapplied slider changes.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.R;

public class PhotoEditor_Lighting implements PhotoEditorDrawAndTouchInterface {

    /**
     * Used both for the live preview in draw and for the bake in apply, so the saved result
     * matches what was shown.
     */
    Paint filterPaint = new Paint();
    ColorMatrix cm = new ColorMatrix();
    float[] cmd = new float[20];
    /**
     * Matrix inputs: lastBrightness is the brightness slider's offset, lastContrast the RGB scale,
     * and brightnessForContrast an extra offset from the contrast slider that is subtracted from
     * the brightness.
     */
    float lastBrightness;
    float lastContrast;
    float brightnessForContrast;

    /**
     * Builds a 4x5 matrix that multiplies red, green and blue by lastContrast and adds
     * lastBrightness - brightnessForContrast to each, leaving alpha unchanged; a new filter is
     * created each time so the paint picks up the new values.
     */
    private void setColorMatrix(){
        cmd[0] = lastContrast; cmd[1] = 0; cmd[2] = 0; cmd[3] = 0; cmd[4] = lastBrightness - brightnessForContrast;

        cmd[5] = 0; cmd[6] = lastContrast; cmd[7] = 0; cmd[8] = 0; cmd[9] = lastBrightness - brightnessForContrast;

        cmd[10] = 0; cmd[11] = 0; cmd[12] = lastContrast; cmd[13] = 0; cmd[14] = lastBrightness - brightnessForContrast;

        cmd[15] = 0; cmd[16] = 0; cmd[17] = 0; cmd[18] = 1; cmd[19] = 0.0f;
        cm.set(cmd);
        filterPaint.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Two linear pieces meeting at 50: progress 20 gives 20/50 = 0.4, 50 gives 1.0, 75 gives
     * (75-25)/25 = 2.0 and 100 gives 3.0. The extra offset is (progress-50)*3, so at 100 each
     * channel becomes 3x - 150 plus brightness, and at 0 every channel becomes 150 plus
     * brightness.
     */
    private void calculateNewContrast(int progress) {
        float cntr;
        if(progress>50)
            cntr = ((float)progress - 25.0f) / 25.0f;
        else
            cntr = (float)progress / 50.0f;
        lastContrast = cntr;
        brightnessForContrast = (float)(progress - 50)*3;
        setColorMatrix();
    }
    private void setDefaultContrast(){
        // setProgress only fires the listener when the value changes; the explicit call below also
        // covers a slider already at 50.
        ContrastBar.setProgress(50);
        lastContrast = 1;
        calculateNewContrast(50);
    }

    private void calculateNewBrightness(int progress){
        // Slider 0..100 maps to an offset of -150..150 per colour channel, e.g. progress 60 gives
        // +30.
        float bright = (progress-50)*3;
        lastBrightness = bright;
        setColorMatrix();
    }
    private void setDefaultBrightness(){
        BrightnessBar.setProgress(50);
        lastBrightness = 0;
        calculateNewBrightness(50);
    }

    private boolean isSetDefaultProgress(){
        // Both sliders at 50 means the identity matrix, so apply and the back key treat it as no
        // change.
        return BrightnessBar.getProgress() == 50 && ContrastBar.getProgress() == 50;
    }
    /**
     * Ends with contrast 1 and both offsets 0, the identity matrix, whatever listeners setProgress
     * has fired on the way.
     */
    private void setDefaultContrastBrightness(){
        ContrastBar.setProgress(50);
        BrightnessBar.setProgress(50);
        lastContrast = 1;
        lastBrightness = 0;
        brightnessForContrast = 0;
        calculateNewBrightness(50);
        calculateNewContrast(50);
    }

    private OnFinish onFinishListener;

    @Override
    public void setOnFinishListener(PhotoEditorDrawAndTouchInterface.OnFinish i) {
        onFinishListener = i;
    }

    @Override
    public void showOwnUI() {
        // Makes the next draw reset both sliders, so each visit to this tool starts from an
        // unmodified preview.
        initiated = false;
        UIlayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideOwnUI() {
        UIlayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean touchListener(MotionEvent event) {
        return false;
    }

    @Override
    public void apply() {
        // Nothing to bake at the midpoint, so finish immediately without marking the image as
        // changed.
        if(isSetDefaultProgress()) {
            onFinishListener.onFinish(1);
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                PhotoEditorActivity.isChangedImage = true;
                PhotoEditorActivity.This.showBeautifulBar();
            }

            @Override
            protected Void doInBackground(Void... v) {
                // Drawing through a Canvas needs a mutable bitmap, so an immutable one is replaced
                // by an ARGB_8888 copy first.
                if (!Dimensions.bmp.isMutable())
                    Dimensions.bmp = Dimensions.bmp.copy(Bitmap.Config.ARGB_8888, true);
                // Bakes the matrix into the full-resolution bitmap by drawing it over itself
                // through filterPaint; the display copy is then rebuilt from the result.
                new Canvas(Dimensions.bmp).drawBitmap(Dimensions.bmp, 0, 0, filterPaint);
                Dimensions.createBitmapForDisplaying();
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                onFinishListener.onFinish(1);
                PhotoEditorActivity.hideBeautifulBar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean initiated;
    Object lock_init = new Object();
    @Override
    public void draw(Canvas c) {
        synchronized (lock_init){
            if(!initiated) {
                // Set before initPars because resetting the sliders fires listeners that
                // invalidate the view; the redraw they cause then skips reinitialising.
                initiated = true;
                initPars();
            }
        }

        // The preview is drawn through filterPaint, so Dimensions.bmp itself stays unchanged until
        // apply.
        c.drawBitmap(Dimensions.bmpForDisplaying, null, PhotoEditorView._boundsChecker.innerRect, filterPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        synchronized (lock_init){
            initiated = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first undoes unapplied slider changes and consumes the key; only with both sliders
        // at default is it left to the caller.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(!isSetDefaultProgress()){
                setDefaultContrastBrightness();
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }








    private void initInterface(RelativeLayout UIlayout) {
        this.UIlayout = UIlayout;

        defaultBrightness   = (RelativeLayout)PhotoEditorActivity.This.findViewById(R.id.pe_lighting_default_brightness);
        defaultContrast     = (RelativeLayout)PhotoEditorActivity.This.findViewById(R.id.pe_lighting_default_contrast);
        BrightnessBar       = (SeekBar)PhotoEditorActivity.This.findViewById(R.id.pe_lighting_brightness);
        ContrastBar         = (SeekBar)PhotoEditorActivity.This.findViewById(R.id.pe_lighting_contrast);

        // These listeners do nothing themselves; they give performClick in the touch listeners a
        // target, while the reset happens on ACTION_UP.
        defaultBrightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        defaultContrast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Press highlights the button; release clears the highlight, resets brightness only and
        // redraws. Other touch actions are not handled.
        defaultBrightness.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(PhotoEditorActivity.touch_down_color);
                        v.performClick();
                        return true;

                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        setDefaultBrightness();
                        PhotoEditorView.view.invalidate();
                        return true;
                }
                return false;
            }
        });
        defaultContrast.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(PhotoEditorView.view.getResources().getColor(R.color.color_accent_pressed));
                        v.performClick();
                        return true;

                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        setDefaultContrast();
                        PhotoEditorView.view.invalidate();
                        return true;
                }
                return false;
            }
        });

        // fromUser is ignored, so programmatic setProgress calls also recompute the matrix and
        // redraw the preview.
        ContrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calculateNewContrast(progress);
                PhotoEditorView.view.invalidate();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        BrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calculateNewBrightness(progress);
                PhotoEditorView.view.invalidate();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
    /**
     * Runs from the first draw after construction, showing or resizing.
     */
    private void initPars(){
        setDefaultContrastBrightness();
    }

    private SeekBar BrightnessBar;
    private SeekBar ContrastBar;
    private RelativeLayout defaultBrightness;
    private RelativeLayout defaultContrast;
    private RelativeLayout UIlayout;
    /**
     * Looks up the sliders through the editor activity, so its layout must already be inflated;
     * slider state is set later by draw.
     */
    public PhotoEditor_Lighting(RelativeLayout UIlayout){
        initInterface(UIlayout);
        initiated = false;
    }
}
