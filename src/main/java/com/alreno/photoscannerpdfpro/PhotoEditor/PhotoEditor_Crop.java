/*
 * Crop mode for the photo editor: the user drags a contour over the displayed bitmap, and the
 * full-size bitmap is then cut to it. Two radio buttons in the options layout switch between an
 * axis-aligned rectangle and a free four-corner shape, and the choice is mirrored in both the
 * contour manager's shape mode and currentRegime. Drawing and touches are handed to the contour
 * manager, which is re-initialized on the next draw whenever a mode switch, a size change or
 * showOwnUI clears initiated. apply does the cut on a background thread, replaces the shared
 * bitmaps and reports finish id 1.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForDimensions.ContourManager;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.PerspectiveCorrector;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.PaperFormat.PaperFormatModel;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class PhotoEditor_Crop
        implements PhotoEditorDrawAndTouchInterface
{

    //region variables

    CurrReg currentRegime;
    ContourManager
            contourManager;

    private Object lock_init = new Object();
    /**
     * Cleared whenever the contour must be rebuilt; draw checks it under lock_init and
     * reinitializes the contour manager once.
     */
    private boolean initiated;

    //ui----------------

    private LinearLayout optionsLayout;

    private RadioButton rectangleCheck, perspectiveCheck;

    private OnFinish onFinishListener;

    //endregion

    enum CurrReg{
        RECT, PERSPECTIVE
    }

    //---------------------------------------------------------------------------------

    public PhotoEditor_Crop(LinearLayout optionsLayout){

        int
                contourSetting = AppData.accentColor;

        // Must run before is_arbitrary_check, which reads the radio button this call looks up.
        initInterface(optionsLayout);
        initiated = false;

        contourManager = new ContourManager(contourSetting,
                is_arbitrary_check() ? ContourManager.SHAPE_MODE.ARBITRARY : ContourManager.SHAPE_MODE.RECTANGLE);

        currentRegime = is_arbitrary_check() ? CurrReg.PERSPECTIVE : CurrReg.RECT;
    }

    private void initInterface(LinearLayout optionsLayout){
        this.optionsLayout = optionsLayout;

        // Fixed layout path: the first child of the options layout holds, as its first child, the
        // two button containers, each with its radio button as first child.
        LinearLayout rgp = (LinearLayout) ((RelativeLayout) this.optionsLayout.getChildAt(0)).getChildAt(0);
        rectangleCheck = (RadioButton) ((RelativeLayout) rgp.getChildAt(0)).getChildAt(0);
        perspectiveCheck = (RadioButton) ((RelativeLayout) rgp.getChildAt(1)).getChildAt(0);

        rectangleCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each button's listener also handles the unchecked state, so turning one
                        // off switches to the other mode.
                        if(isChecked)
                            rectangleCheck();
                        else
                            perspectiveCheck();
                    }
                }
        );
        perspectiveCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked)
                            perspectiveCheck();
                        else
                            rectangleCheck();
                    }
                }
        );
    }

    //---------------------------------------------------------------------------------

    private void initPars(){
        contourManager.initialize(PhotoEditorView.view, null);
    }

    private boolean is_arbitrary_check(){
        return perspectiveCheck.isChecked();
    }

    private void perspectiveCheck(){

        // The isChecked guards stop the listener loop: unchecking rectangle here fires its
        // listener, which calls this method again, but that call finds both buttons already set
        // and changes nothing.
        if(!perspectiveCheck.isChecked())
            perspectiveCheck.setChecked(true);
        if(rectangleCheck.isChecked())
            rectangleCheck.setChecked(false);

        currentRegime = CurrReg.PERSPECTIVE;

        contourManager.setShape_mode(ContourManager.SHAPE_MODE.ARBITRARY);

        initiated = false;
        PhotoEditorView.view.invalidate();
    }

    private void rectangleCheck(){

        if(!rectangleCheck.isChecked())
            rectangleCheck.setChecked(true);
        if(perspectiveCheck.isChecked())
            perspectiveCheck.setChecked(false);

        currentRegime = CurrReg.RECT;

        contourManager.setShape_mode(ContourManager.SHAPE_MODE.RECTANGLE);

        initiated = false;
        PhotoEditorView.view.invalidate();
    }

    //---------------------------------------------------------------------------------

    //region Overrides------------------------------

    @Override
    public void apply() {
        // A crossing contour is refused with a short message, and nothing is changed.
        if(contourManager.isBadLoop){
            ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(), PhotoEditorView.view.getContext().getString(R.string.messageBadLoop), Toast.LENGTH_SHORT);
            return;
        }
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background work.
                PhotoEditorActivity.isChangedImage = true;
                PhotoEditorActivity.This.showBeautifulBar();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // Ratios from the on-screen image size to the full bitmap; for example, a
                // 2000x1000 bitmap shown at 500x250 gives factors 4 and 4.
                float
                        factorX = (float)Dimensions.bmp.getWidth() / PhotoEditorView._boundsChecker.scaledWidth,
                        factorY = (float)Dimensions.bmp.getHeight() / PhotoEditorView._boundsChecker.scaledHeight;

                Vector2d _angles[] = contourManager.angles;

                // move corners from view coordinates to source bitmap coordinates
                for(int i=0; i<_angles.length; i++){
                    // Shifts by the displayed image's origin, then scales; with origin (50,30) and
                    // factor 4, a corner at (150,80) becomes (100,50) and then (400,200). The
                    // contour manager's own corner array is what gets converted here.
                    _angles[i].subtractVoid(PhotoEditorView._boundsChecker.coordSystem.origin);
                    _angles[i].multiplyScalar(factorX, factorY);
                }

                // The rectangle crop takes corner 0 as its top-left, the x distance to corner 1 as
                // width and the y distance to corner 2 as height.
                int
                        x = (int) _angles[0].x,
                        y = (int) _angles[0].y,
                        width = (int) Math.abs(_angles[1].x - _angles[0].x),
                        height = (int) Math.abs(_angles[2].y - _angles[0].y);

                Bitmap out_bmp = null;

                if(currentRegime == CurrReg.PERSPECTIVE){
                    float _format_proportion = PaperFormatModel.getChecked(SettingsStore.paperFormats).getFormatHWratio();
                    // Perspective mode ignores x, y, width and height and warps the four converted
                    // corners to the checked paper format's height-to-width ratio.
                    out_bmp = PerspectiveCorrector.startPerspectveConversion(Dimensions.bmp,
                            contourManager.angles.clone(), Dimensions.bmp.getWidth(), Dimensions.bmp.getHeight(),
                            _format_proportion);
                }else{
                    out_bmp = Bitmap.createBitmap(Dimensions.bmp, x, y, width, height);
                }

                // Replaces the shared source bitmap, then rebuilds the display copy the view draws
                // from.
                Dimensions.bmp = out_bmp;

                Dimensions.createBitmapForDisplaying();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Back on the UI thread; the listener must have been set through
                // setOnFinishListener before apply, and it is called before the progress bar is
                // hidden.
                onFinishListener.onFinish(1);
                PhotoEditorActivity.hideBeautifulBar();

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (lock_init) {
            if(!initiated) {
                initPars();
                initiated = true;
            }

            // Drawn inside the lock so a reset of initiated from onSizeChanged cannot interleave
            // with initialization.
            contourManager.draw(canvas, PhotoEditorView.view.getWidth(), PhotoEditorView.view.getHeight());
        }

    }

    @Override
    public void hideOwnUI() {
        optionsLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        synchronized (lock_init) {
            initiated = false;
        }
    }

    @Override
    public void setOnFinishListener(PhotoEditorDrawAndTouchInterface.OnFinish onFinish_listener){
        onFinishListener = onFinish_listener;
    }

    @Override
    public void showOwnUI() {
        // Forces the contour to be rebuilt when this mode is shown again.
        initiated = false;
        optionsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean touchListener(MotionEvent event){
        return contourManager.touchListener(event);
    }

    //endregion
}
