/*
 * Runs the rotate step of the photo editor. Two option buttons animate a preview turn clockwise or
 * counterclockwise through a RotationAnimator, and draw() paints the display bitmap through the
 * animator's shared matrix. apply() then bakes the rotation into the full bitmap on a background
 * thread. The animator is built lazily on the first draw after construction, a size change or
 * showOwnUI, because it wraps the current view and display bitmap.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForCheckContour.RotationAnimator;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class PhotoEditor_Rotate implements PhotoEditorDrawAndTouchInterface{

    private RelativeLayout optionsLayout;
    private BcgButtonView rotate_p90, rotate_m90;
    private OnFinish onFinishListener;
    private RotationAnimator _rotator;


    /**
     * Guards initiated so that the reset in onSizeChanged and the lazy setup in draw cannot
     * interleave.
     */
    Object lock_init = new Object();
    private boolean initiated;
    //----------------------------------CONSTRUCTOR------------------------------------------------------------------
    public PhotoEditor_Rotate(RelativeLayout _optionsLayout){
        initInterface(_optionsLayout);

        initiated = false;
    }
    //--------------------------------------INIT_INTERFACE_METHODS---------------------------------------------------
    private void initInterface(RelativeLayout _optionsLayout) {
        optionsLayout = _optionsLayout;

        rotate_m90 = (BcgButtonView) optionsLayout.findViewById(R.id.rotate_left_editor_bbv);
        rotate_p90 = (BcgButtonView) optionsLayout.findViewById(R.id.rotate_right_editor_bbv);
        //------------------------------------------------------------------------------------------
        rotate_p90.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // A tap while the animator is still turning is refused with a short toast, so a
                // new turn never starts over a running one. This relies on draw having already
                // created _rotator.
                if(!_rotator.rotating)
                    rotateClockwise();
                else
                    ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(), "waiting...", Toast.LENGTH_SHORT);
            }
        });
        rotate_m90.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                if(!_rotator.rotating)
                rotateCounterClockwise();
                else
                    ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(), "waiting...", Toast.LENGTH_SHORT);
            }
        });
    }
    //----------------------------------INIT_PARAMETERS-------------------------------------------------------
    private void initPars(){
        // Rebuilt each time initiated is cleared, so a new view size or new display bitmap gets a
        // fresh animator instead of one bound to stale dimensions.
        _rotator = new RotationAnimator(PhotoEditorView.view, Dimensions.bmpForDisplaying);
    }
    //-----------------------------------BUTTON_LISTENERS-------------------------------------------------------------
    private void rotateClockwise(){
        _rotator.animateRotation(true);
    }
    private void rotateCounterClockwise(){
        _rotator.animateRotation(false);
    }

    @Override
    public void apply(){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background work, marking the image as edited
                // and showing the progress bar.
                PhotoEditorActivity.isChangedImage = true;

                PhotoEditorActivity.This.showBeautifulBar();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Matrix m = new Matrix();
                // Matrix.setRotate takes degrees, so the animator's accumulated rotation is
                // applied as is.
                m.setRotate(_rotator.rotation);

                // createBitmap with a rotation matrix returns a new bitmap sized to the rotated
                // bounds, so a 4000x3000 image turned a quarter becomes 3000x4000. The display
                // copy is then regenerated from it.
                Dimensions.bmp = Bitmap.createBitmap(Dimensions.bmp, 0, 0, Dimensions.bmp.getWidth(), Dimensions.bmp.getHeight(), m, false);
                Dimensions.createBitmapForDisplaying();


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Reached on the UI thread only after both bitmaps have been replaced, so the
                // listener sees the rotated image.
                onFinishListener.onFinish(1);

                PhotoEditorActivity.hideBeautifulBar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        synchronized (lock_init){
            // Clearing the flag makes the next draw rebuild the animator for the new size.
            initiated = false;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (lock_init){
            if(!initiated) {
                initPars();
                initiated = true;
            }
        }

        // Holds the shared matrix's monitor while drawing, so code that updates it under the same
        // lock cannot change it mid-draw.
        synchronized (RotationAnimator.sharedMatrix){
            canvas.drawBitmap(Dimensions.bmpForDisplaying, RotationAnimator.sharedMatrix, null);
        }
    }

    @Override
    public boolean touchListener(MotionEvent event) {
        // Rotation is driven only by the buttons, so touches on the image are left unconsumed.
        return false;
    }

    @Override
    public void setOnFinishListener(OnFinish onFinish) {
        this.onFinishListener = onFinish;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are not handled here and fall through to the caller.
        return false;
    }

    @Override
    public void showOwnUI() {
        // Reopening the step forces the animator to be recreated on the next draw.
        initiated = false;

        optionsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideOwnUI() {
        optionsLayout.setVisibility(View.INVISIBLE);
    }
}
