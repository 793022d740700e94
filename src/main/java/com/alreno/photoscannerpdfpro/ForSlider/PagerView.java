/*
 * Draws one page bitmap with pan and zoom; ImageBounds holds the fitted rectangles and
 * ZoomController handles gestures and zoomed drawing. It starts on its own preview bitmap.
 * setHighQualityBMP switches it to the shared Dimensions.bmpForDisplaying and refits bounds and
 * zoom to that bitmap's size. Layout work is lazy: onSizeChanged and the fragment clear initiated,
 * and the next onDraw recomputes bounds under lock_init. waitLoadHQbmp shows the progress bar
 * while polling for the switch and reports the outcome to a listener.
 */
package com.alreno.photoscannerpdfpro.ForSlider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.alreno.photoscannerpdfpro.ForCheckContour.ImageBounds;
import com.alreno.photoscannerpdfpro.ForCheckContour.ZoomController;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

import java.util.concurrent.TimeUnit;

public class PagerView extends View{

    public ImageBounds _boundsChecker = new ImageBounds();
    ZoomController _zoomer = new ZoomController();

    public ProgressBar progressBar;

    public int id;
    public Bitmap privateBMP;
    /**
     * When true, drawing and layout use Dimensions.bmpForDisplaying instead of privateBMP;
     * volatile because waitLoadHQbmp polls it from a worker thread.
     */
    public volatile boolean isCurrentBMP;

    public boolean initiated;

    Object lock_init = new Object();

    public enum FinishCode{
        NORMALLY,
        WITH_INTERRUPTION
    }
    public interface OnFinishLoadHQbmp{
        void onFinish(PagerView me, FinishCode code);
    }
    private OnFinishLoadHQbmp onFinishLoadHQbmpListener;

    public interface OnFinishInvalidate{
        void onFinish(PagerView me);
    }
    private OnFinishInvalidate onFinishInvalidate;

    /**
     * Translucent blue, with alpha 120 of 255, about 47% opacity.
     */
    private Paint rectOCRpaint = new Paint();
    private boolean have_ocr;

    public boolean canDrawOCRrect;

    //constructors

    public PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rectOCRpaint.setColor(Dimensions.colorBlueAndroid);
        rectOCRpaint.setAntiAlias(true);
        rectOCRpaint.setAlpha(120);

        isCurrentBMP = false;
        log_test_isCurrentBMP("(PagerView constructor)");
    }

    public boolean forTouchListener(MotionEvent event){
        if(_zoomer == null) return false;
        return _zoomer.handleTouch(event, _boundsChecker);
    }

    static OnOCRbtnClickListener ocr_edit_click_listener;
    static OnOCRbtnClickListener ocr_start_click_listener;

    /**
     * Static, so one pair of listeners serves every page.
     */
    public static void setOcrBtnsClickListeners(OnOCRbtnClickListener ocr_edit_click_listener, OnOCRbtnClickListener ocr_start_click_listener){
        PagerView.ocr_edit_click_listener = ocr_edit_click_listener;
        PagerView.ocr_start_click_listener = ocr_start_click_listener;
    }

    public interface OnOCRbtnClickListener{
        void onClick(int id);
    }

    public void setOnFinishInvalidateListener(OnFinishInvalidate onFinishInvalidate) {
        this.onFinishInvalidate = onFinishInvalidate;
    }

    public void setOnFinishLoadHQbmpListener(OnFinishLoadHQbmp onFinishLoadHQbmpListener) {
        this.onFinishLoadHQbmpListener = onFinishLoadHQbmpListener;
    }

    public void setID(int id) {
        this._zoomer.zoomerId = id;
    }

    /**
     * Makes the next draw use privateBMP again.
     */
    public void clearValues(){
        isCurrentBMP = false;
        log_test_isCurrentBMP("(clearValues)");
    }

    void initPars()
    {
        // Must pick the same bitmap as onDraw so the bounds match what is drawn; the bitmap must
        // be non-null, which onDraw checks before calling this.
        Bitmap bmp = isCurrentBMP ? Dimensions.bmpForDisplaying : privateBMP;

        _boundsChecker.setup(getWidth(), getHeight(), bmp.getWidth(), bmp.getHeight());
        _zoomer.attachWithSource(this, bmp.getWidth(), bmp.getHeight(), _boundsChecker, ZoomController.ZoomSource.PAGER);
    }

    public class waitLoadHQbmp extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Polls every 50 ms for up to 3000 ms, at most 60 checks, and stops early once
            // setHighQualityBMP has set isCurrentBMP.
            long timeout = 3000; // 3 seconds
            while(!isCurrentBMP && timeout > 0){
                try {
                    TimeUnit.MILLISECONDS.sleep(50);
                    timeout -= 50;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressBar.setVisibility(INVISIBLE);
            // Needs progressBar and the finish listener to be set; WITH_INTERRUPTION means the 3 s
            // wait ran out before the switch happened.
            if(isCurrentBMP)
                onFinishLoadHQbmpListener.onFinish(PagerView.this, FinishCode.NORMALLY);
            else
                onFinishLoadHQbmpListener.onFinish(PagerView.this, FinishCode.WITH_INTERRUPTION);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(VISIBLE);
        }
    }

    public void setHighQualityBMP(){

        // Waits in 100 ms steps until any zoom animation has ended before swapping the bitmap and
        // its bounds.
        while (_zoomer.isAnimating)
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        isCurrentBMP = true;
        log_test_isCurrentBMP("(setHighQualityBMP)");
        // Bounds and zoom are rebuilt here from the display bitmap's size, so initiated stays true
        // and onDraw does not recompute them.
        _boundsChecker.setup(getWidth(), getHeight(), Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight());
        _zoomer.attach(this, Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), _boundsChecker);

        invalidate();
    }

    public void log_test_isCurrentBMP(String location){
        String isCurrentBmpTestTag = AppData.isCurrentBmpTestTag;
        String entry = "id = " + id + ", isCurrentBMP = " + isCurrentBMP + location;
        AppData.logError(isCurrentBmpTestTag, entry);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        log_test_isCurrentBMP("(onDraw)");
        Bitmap bmp = isCurrentBMP ? Dimensions.bmpForDisplaying : privateBMP;

        if (_boundsChecker == null || _zoomer == null || bmp == null)            return;

        // initPars runs once per size; onSizeChanged clears initiated under the same lock.
        synchronized (lock_init){
            if(!initiated){
                initPars();
                initiated = true;
            }
        }


        // When zoomed, the controller draws the visible part using the outer and inner rects;
        // otherwise the whole bitmap is scaled into innerRect.
        if (_zoomer.isZoomed)
            _zoomer.drawPreview(bmp, canvas, _boundsChecker.outerRect, _boundsChecker.innerRect);
        else
            canvas.drawBitmap(bmp, null, _boundsChecker.innerRect, null);

        // Called after every draw, not just the first.
        if(onFinishInvalidate != null) {
            onFinishInvalidate.onFinish(PagerView.this);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        synchronized (lock_init){
            // New dimensions make the fitted bounds stale, so the next draw recalculates them;
            // swiping is also turned back on for all pagers.
            initiated = false;
            CustomViewPager.swipeable = true;
            invalidate();
        }
    }
}
