/*
 * Draws Dimensions.displayImage fitted into the view, lets the user zoom it by touch through
 * TouchProcessor, and draws OCR results over it while recognition runs. Layout, meaning the
 * ContourModel geometry and the TouchProcessor set-up, is computed lazily in onDraw whenever
 * layoutReady is false, which size changes and ShareImageActivity both cause. After each draw an
 * optional listener fires; ShareImageActivity uses it to start OCR once a fresh layout exists.
 */
package com.alreno.photoscannerpdfpro.ForShareView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForCheckContour.ContourModel;
import com.alreno.photoscannerpdfpro.ForCheckContour.TouchProcessor;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class ShareView extends View implements View.OnTouchListener{

    private Paint paint;

    /**
     * Guards layoutReady between onDraw and onSizeChanged.
     */
    Object lock = new Object();

    public interface OnFinishInvalidateListener{
        void onFinished();
    }
    private OnFinishInvalidateListener invalidateListener;

    ContourModel contourModel = new ContourModel();
    TouchProcessor touchProcessor = new TouchProcessor();
    public boolean layoutReady = false;
    public boolean ocrEnabled;
    private OcrManager ocrManager;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While OCR runs, touches are not consumed, so the image cannot be zoomed under the
        // overlay.
        if(ocrManager!= null && ocrManager.running) return false;
        try{
            return touchProcessor.processTouch(event, contourModel);
        }
        catch (Exception e){
            ToastHelper.show(getContext(), "Touch processing error", Toast.LENGTH_SHORT);
        }
        return false;

    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);

        paint = new Paint();
        paint.setColor(Dimensions.highlightColor);
        paint.setAntiAlias(true);
        // Alpha 120 out of 255 makes the OCR highlight boxes see-through.
        paint.setAlpha(120);
    }

    void computeLayout(){
        contourModel.update(getWidth(), getHeight(), Dimensions.displayImage.getWidth(), Dimensions.displayImage.getHeight());

        touchProcessor.init(this, Dimensions.displayImage.getWidth(), Dimensions.displayImage.getHeight(), contourModel, TouchProcessor.Mode.SHARE_IMAGE_ACTIVITY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // computeLayout reads the size of displayImage, so drawing stops early until that image
        // exists.
        if(contourModel == null || touchProcessor==null ||
                Dimensions.displayImage == null) return;
        synchronized (lock) {
            if (!layoutReady) { computeLayout(); layoutReady = true; }
        }

        // When zoomed, TouchProcessor draws the zoomRect part of the image; otherwise the whole
        // bitmap is scaled into displayRect.
        if(touchProcessor.zoomed) touchProcessor.draw(Dimensions.displayImage, canvas, contourModel.zoomRect,
                contourModel.displayRect);
        else canvas.drawBitmap(Dimensions.displayImage, null, contourModel.displayRect, null);

        drawOcr(canvas);

        // Fires after every draw until it is cleared; ShareImageActivity's listener clears itself
        // on the first call.
        if(invalidateListener!=null) invalidateListener.onFinished();
    }

    void drawOcr(Canvas canvas){
        // Needs a computed layout. Full-size image dimensions, the offsets and the transform
        // matrix are passed so that results can be mapped onto the displayed image.
        if(ocrEnabled && layoutReady){
            Log.e("TEST", "OCRdraw in ShareView");
            try {
                ocrManager.resultDrawer.drawResults(contourModel.offsetX,
                        contourModel.offsetY,
                        Dimensions.image.getWidth(),
                        Dimensions.image.getHeight(),
                        contourModel.transform.matrix, canvas, paint);
            }catch (Exception e){ e.printStackTrace();Log.e("TEST", "Exception in OCRdraw in ShareView");}

        }
    }

    public void setOCRmanagerReference(OcrManager ocrManager) { this.ocrManager = ocrManager; }
    public void setOnFinishInvalidateListener(OnFinishInvalidateListener listener) { this.invalidateListener = listener; }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        synchronized (lock){
            layoutReady = false;
            invalidate();
        }
    }

}
