/*
 * Each graphic holds one barcode and is drawn by the overlay while it holds its lock. The
 * barcode's box arrives in preview-frame pixels, and translateX and translateY turn it into view
 * pixels using the scales the overlay's onDraw recomputes just before drawing.
 */
package com.alreno.photoscannerpdfpro.ForBarcodeDetection;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Frame around a detected barcode, with its value under it.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private final Barcode barcode;
    private final Paint framePaint = new Paint();
    private final Paint textPaint = new Paint();

    public BarcodeGraphic(GraphicOverlay<?> overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;
        framePaint.setColor(Color.GREEN);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4f);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(36f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = barcode.getBoundingBox();
        RectF rect = new RectF(translateX(box.left), translateY(box.top), translateX(box.right), translateY(box.bottom));
        canvas.drawRect(rect, framePaint);
        // drawText takes a baseline, so adding the text size puts the value about one text height
        // below the frame's bottom edge; nothing is written when the barcode has no display value.
        if (barcode.displayValue != null) canvas.drawText(barcode.displayValue, rect.left, rect.bottom + textPaint.getTextSize(), textPaint);
    }
}
