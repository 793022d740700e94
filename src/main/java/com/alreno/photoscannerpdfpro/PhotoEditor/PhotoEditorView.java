/*
 * Custom view that shows the editing bitmap from Dimensions, either fitted into the bounds
 * helper's inner rectangle or through the zoom controller when zoomed. While a regime is
 * installed, drawing and touches go to it instead. Otherwise the view sets up the shared bounds
 * and zoom helpers lazily, on the first draw after creation or after a size change.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alreno.photoscannerpdfpro.ForCheckContour.ImageBounds;
import com.alreno.photoscannerpdfpro.ForCheckContour.ZoomController;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;

public class PhotoEditorView extends View
        implements View.OnTouchListener {
    public static PhotoEditorView view;
    public static ImageBounds
            _boundsChecker = new ImageBounds();                                                             //helper for validating the coordinates
    public static ZoomController _zoomer = new ZoomController();

    public PhotoEditorRegime currentRegime = null;

    public boolean initiated = false;
    Object lock_init = new Object();

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Kept in a static field so editing modes can reach the active view for invalidation,
        // sizes and context.
        view = this;

        setOnTouchListener(this);
    }

    void initPars(){
        _boundsChecker.setup(getWidth(), getHeight(), Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight());
        _zoomer.attachWithSource(this, Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), _boundsChecker, ZoomController.ZoomSource.PHOTO_EDITOR_VIEW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(_boundsChecker==null || _zoomer==null || Dimensions.bmpForDisplaying==null) return;

        // An installed regime draws everything itself, so the bounds and zoom setup below is
        // skipped while it is active.
        if(currentRegime!=null){
            currentRegime.draw(canvas);
            return;
        }

        synchronized (lock_init) {
            if (!initiated) {
                initPars();
                initiated = true;
            }
        }

        if (_zoomer.isZoomed) {
            _zoomer.drawPreview(Dimensions.bmpForDisplaying, canvas, _boundsChecker.outerRect, _boundsChecker.innerRect);
        } else {
            canvas.drawBitmap(Dimensions.bmpForDisplaying, null, _boundsChecker.innerRect, null);
        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {

        synchronized (lock_init) {
            if(currentRegime!=null){
                currentRegime.onSizeChanged(w,h,oldW,oldH);
            }

            // Forces initPars to rerun against the new width and height on the next plain draw.
            initiated = false;
            invalidate();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(currentRegime!=null){
            return currentRegime.touchListener(event);
        }

        // Without a regime, touches drive pan and zoom of the displayed bitmap.
        return _zoomer.handleTouch(event, _boundsChecker);
    }

    public void setDrawableAndTouchRegime(PhotoEditorRegime regime) {
        currentRegime = regime;
    }
}
