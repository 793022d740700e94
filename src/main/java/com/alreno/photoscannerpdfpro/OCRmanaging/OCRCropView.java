/*
 * Draws the crop markers over Dimensions.bmpForDisplaying with a hint label at the crop area's
 * centre, and passes touches to CropMarkerController. The markers are set up lazily in onDraw,
 * once a display bitmap exists and initiated is false. onSizeChanged clears the flag, and so does
 * OCRCropActivity after it loads a new bitmap. crop_bmp hands the current marker positions to the
 * controller to cut the source bitmap. An optional listener runs once, after the next completed
 * draw.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.GeneralView;

public class OCRCropView extends GeneralView implements View.OnTouchListener {
    /**
     * Padding in pixels between the text bounds and the rounded background box.
     */
    private static final int margin = 16;
    private static final String PREF_OCR_CROP_MARKERS = "OcrCropMarkers";

    private Paint text_paint = new Paint(), text_bcg_paint = new Paint();
    private String text_area_string;

    private CropMarkerController cropMarkerController;

    public interface OnInvalidateFinish{
        void onFinish();
    }
    /**
     * Called at the end of the next onDraw that reaches that point, then cleared, so it fires once
     * per registration.
     */
    OnInvalidateFinish invalidate_finish_listener = null;
    /**
     * Guards initiated so a size change and a draw do not interleave their checks and resets.
     */
    Object lock_init = new Object();

    Rect text_bounds = new Rect();
    RectF rounded_rect = new RectF();

    public OCRCropView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // False makes the first onDraw with a bitmap fit the markers.
        initiated = false;

        // cropping maker controller
        cropMarkerController = new CropMarkerController(Color.BLACK);

        // OCR text hint
        text_paint.setTextSize(70.0f);
        text_paint.setTextSkewX(-0.15f);
        text_paint.setColor(Color.WHITE);

        text_bcg_paint.setAntiAlias(true);
        text_bcg_paint.setColor(Color.parseColor("#33000000"));
        text_bcg_paint.setStyle(Paint.Style.FILL);

        setOnTouchListener(this);
    }
    public void setText(String text_area_string){
        this.text_area_string = text_area_string;
    }

    private void initPars(){
        if(cropMarkerController != null) {
            // Fits the markers to the display bitmap within this view's current size.
            cropMarkerController.initPars(Dimensions.bmpForDisplaying, this, true);
        }
    }
    /**
     * setText must have been called first, because the string's length and bounds are read here.
     */
    private void draw_text(Canvas canvas){
        text_paint.getTextBounds(text_area_string, 0, text_area_string.length(), text_bounds);

        final Vector2d center_point = cropMarkerController.get_center();

        rounded_rect.set(text_bounds.left-margin, text_bounds.top-margin, text_bounds.right+margin,  text_bounds.bottom+margin);
        // The box is centred horizontally on the crop centre, with its top 0.8 of its height above
        // that point. For text bounds from top -52 to bottom 14, the box is 98 high and spans
        // centre-78.4 to centre+19.6. That covers the glyphs, whose baseline sits on the centre.
        rounded_rect.offsetTo(center_point.x-0.5f*rounded_rect.width(), center_point.y-0.8f*rounded_rect.height());

        canvas.drawRoundRect(rounded_rect, rounded_rect.height()/6.0f, rounded_rect.height()/6.0f, text_bcg_paint);
        // Starts the text half its width left of the centre so it is centred, with its baseline on
        // the centre's y.
        canvas.drawText(text_area_string, center_point.x - text_bounds.width()*0.5f, center_point.y, text_paint);
    }

    public Bitmap crop_bmp(final Bitmap src_bmp){
        return cropMarkerController.crop_bmp(src_bmp);
    }
    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn, and marker setup waits, until a display bitmap exists.
        if(Dimensions.bmpForDisplaying==null) return;

        synchronized (lock_init){
            if(!initiated){
                initPars();
                initiated = true;
            }
        }
        if(cropMarkerController != null){
            // background + grip-points
            cropMarkerController.draw(canvas);
            // text
            draw_text(canvas);
        }
        if(invalidate_finish_listener != null) {
            invalidate_finish_listener.onFinish();
            invalidate_finish_listener = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {
        synchronized (lock_init){
            // Marker positions depend on the view size, so they are recomputed on the next draw.
            initiated = false;// to initiate gripPoints again with bmpForDisplaying
            invalidate();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(cropMarkerController!=null) {
            // Any exception from the controller's touch handling is swallowed. The touch is then
            // reported as not consumed.
            try {
                boolean res = cropMarkerController.touchListener(event);
                return res;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public void setOnInvalidateFinishListener(OnInvalidateFinish invalidate_finish_listener){
        this.invalidate_finish_listener = invalidate_finish_listener;
    }
}
