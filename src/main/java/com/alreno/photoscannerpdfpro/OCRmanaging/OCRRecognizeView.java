/*
 * Draws the chosen display bitmap, scaled into the bounds held by the shared static
 * _boundsChecker, with the current OCR word highlighted on top. Bounds are computed lazily on the
 * first draw after construction or after a size change. The one-shot listener fires after that
 * draw, so callers can then read innerRect. set_current_word_rect and onDraw share lock_ocr_word,
 * and the bounds flag is guarded by lock_init.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.alreno.photoscannerpdfpro.ForCheckContour.ImageBounds;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.GeneralView;

public class OCRRecognizeView extends GeneralView {

    /**
     * Static, so OCRRecognizeActivity reads innerRect from it directly, and every instance shares
     * one set of bounds.
     */
    public static ImageBounds _boundsChecker = new ImageBounds();

    Object lock_ocr_word = new Object();
    RectF ocr_word_rect = new RectF();
    Paint ocr_word_paint;

    OnInvalidateFinish invalidate_finish_listener = null;

    public OCRRecognizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initiated = false;
        ocr_word_paint = new Paint();
        ocr_word_paint.setColor(Color.parseColor("#FFEB3B"));
        ocr_word_paint.setAntiAlias(true);
    }

    private void initPars(Bitmap img){
        _boundsChecker.setup(getWidth(), getHeight(), img.getWidth(), img.getHeight());
    }

    Object lock_init = new Object();
    @Override
    protected void onDraw(Canvas canvas) {
        if(Dimensions.bmpForDisplaying == null)
            return; //image to display hasn't been chosen
        synchronized (lock_init){
            if (!initiated) {
                initPars(Dimensions.bmpForDisplaying);
                initiated = true;
            }
        }
        canvas.drawBitmap(Dimensions.bmpForDisplaying, null, _boundsChecker.innerRect, null);

        synchronized (lock_ocr_word){
            canvas.drawRect(ocr_word_rect, ocr_word_paint);
        }

        // The listener is cleared after one call, so it runs only after the first draw that gets
        // this far.
        if(invalidate_finish_listener != null){
            invalidate_finish_listener.onFinish();
            invalidate_finish_listener = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        synchronized (lock_init){
            // Forces the next draw to recompute the bounds for the new size.
            initiated = false;
            invalidate();
        }
    }

    public void setOnInvalidateFinishListener(OnInvalidateFinish listener){
        invalidate_finish_listener = listener;
    }

    public interface OnInvalidateFinish{
        public void onFinish();
    }

    /**
     * Arguments come in left, right, top, bottom order, and each is shifted by the coordinate
     * system origin: left 20 with origin x 50 draws at x 70.
     */
    public void set_current_word_rect(float left, float right, float top, float bottom){
        synchronized (lock_ocr_word) {
            ocr_word_rect.set(_boundsChecker.coordSystem.origin.x + left, _boundsChecker.coordSystem.origin.y + top,
                    _boundsChecker.coordSystem.origin.x + right, _boundsChecker.coordSystem.origin.y + bottom);
        }
        invalidate();
    }
}
