package com.alreno.photoscannerpdfpro.ForBarcodeDetection;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.List;

/**
 * View over the camera preview that draws the graphics of detected barcodes and reports each
 * detection to its listener. Graphics get their positions in preview-frame pixels and map them
 * to view pixels through scaleX and scaleY.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    public interface onBarcodeDetected {
        void onDetected(Barcode barcode);
    }

    /**
     * Something drawn on the overlay.
     */
    public static abstract class Graphic {
        protected final GraphicOverlay<?> overlay;

        protected Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        protected float translateX(float x) {
            return x * overlay.widthScale;
        }

        protected float translateY(float y) {
            return y * overlay.heightScale;
        }
    }

    private final Object lock = new Object();
    private final List<T> graphics = new ArrayList<>();
    private onBarcodeDetected barcodeListener;

    private int previewWidth, previewHeight;
    private int aspectWidth, aspectHeight;
    private float widthScale = 1f, heightScale = 1f;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBarcodeListener(onBarcodeDetected listener) {
        barcodeListener = listener;
    }

    /**
     * Size of the frames, as displayed (a portrait display gets the sensor width and height
     * swapped); the facing is kept for mirrored front cameras, which this screen does not use.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
        postInvalidate();
    }

    /**
     * The overlay keeps the preview's aspect ratio: it takes the full width and a height to match.
     */
    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectWidth > 0 && aspectHeight > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width * aspectHeight / aspectWidth);
        }
    }

    /**
     * Shows the graphic of a barcode found in a frame and reports the barcode.
     */
    public void add(T graphic, Barcode barcode) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
        if (barcodeListener != null) barcodeListener.onDetected(barcode);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (previewWidth > 0 && previewHeight > 0) {
                widthScale = (float) getWidth() / previewWidth;
                heightScale = (float) getHeight() / previewHeight;
            }
            for (T graphic : graphics) graphic.draw(canvas);
        }
    }
}
