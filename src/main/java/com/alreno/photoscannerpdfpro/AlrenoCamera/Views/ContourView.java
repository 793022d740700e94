package com.alreno.photoscannerpdfpro.AlrenoCamera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

/**
 * Overlay of the camera preview with the preview's aspect ratio, so view pixels map onto frame
 * pixels by one scale. It outlines the camera screen's contourCorners while the contour is shown,
 * and in barcode mode a square viewfinder in the middle.
 */
public class ContourView extends View {

    private int previewWidth, previewHeight;
    private boolean barcodeMode;
    private boolean contourShown;
    private CameraAlrenoActivity cameraActivity;

    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ContourView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contourPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setStrokeWidth(6f);
        contourPaint.setColor(AppData.accentColor != 0 ? AppData.accentColor : Color.BLUE);
        finderPaint.setStyle(Paint.Style.STROKE);
        finderPaint.setStrokeWidth(4f);
        finderPaint.setColor(Color.WHITE);
    }

    /**
     * Size of the preview frames as displayed; the view takes the full width and the height of
     * that aspect ratio.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (previewWidth > 0 && previewHeight > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width * previewHeight / previewWidth);
        }
    }

    public void set_current_mode(boolean barcodeMode) {
        this.barcodeMode = barcodeMode;
        invalidate();
    }

    public void showContour(boolean show) {
        contourShown = show;
        invalidate();
    }

    public void setCameraClass(CameraAlrenoActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    /**
     * Hides the contour until it is shown again.
     */
    public void reset() {
        contourShown = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barcodeMode) {
            float side = 0.6f * Math.min(getWidth(), getHeight());
            float left = 0.5f * (getWidth() - side), top = 0.5f * (getHeight() - side);
            canvas.drawRect(left, top, left + side, top + side, finderPaint);
            return;
        }
        if (!contourShown || cameraActivity == null) return;
        Vector2d[] corners = cameraActivity.contourCorners;
        if (corners == null || corners[0] == null) return;
        path.reset();
        path.moveTo(corners[0].x, corners[0].y);
        for (int i = 1; i < corners.length; i++) path.lineTo(corners[i].x, corners[i].y);
        path.close();
        canvas.drawPath(path, contourPaint);
    }
}
