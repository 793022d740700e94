/*
 * Holds one freehand stroke: a Path, the Paint it is drawn with, and an optional saved zoom
 * rectangle. Movable strokes are drawn at alpha 160 and fixed ones fully opaque. The width changes
 * in steps of 3 within bounds, and the stroke can be redrawn scaled and shifted onto another
 * canvas.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class PaintPathData {
    public static final float DEF_STROKE_WIDTH_MARKER = 25f;
    public static final float dStrWid = 3f;
    public float STROKE_WIDTH_MARKER = DEF_STROKE_WIDTH_MARKER;
    public Paint markerPaint;
    public RectF zoomRect;

    public Path path = new Path();

    public PaintPathData(int color, boolean isMovemable){
        markerPaint = new Paint();

        markerPaint.setAntiAlias(true);
        markerPaint.setColor(color);
        if(isMovemable)
            markerPaint.setAlpha(160);
        else
            markerPaint.setAlpha(255);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeJoin(Paint.Join.ROUND);
        markerPaint.setStrokeWidth(STROKE_WIDTH_MARKER);

    }
    /**
     * Copies only the paint and width; the new object starts with an empty path and a null
     * zoomRect.
     */
    public PaintPathData(PaintPathData pathData){
        markerPaint = new Paint(pathData.markerPaint);
        STROKE_WIDTH_MARKER = pathData.STROKE_WIDTH_MARKER;
    }

    public void draw(Canvas canvas){
        canvas.drawPath(path, markerPaint);
    }
    public void transformAndDrawPathToRect(Canvas canvas, float scaleX, float scaleY, float dX, float dY){
        Path _path = new Path(path);
        Matrix scaleMatrix = new Matrix();
        Paint _paint = new Paint(markerPaint);
        // Scaling pivots on (0.5, 0.5), so with scaleX 2 a point at x=1 lands at
        // 0.5+2*(1-0.5)=1.5. The width uses the mean scale: 25 with scales 2 and 4 gives 75.
        scaleMatrix.setScale(scaleX, scaleY, .5f, .5f);
        _paint.setStrokeWidth(this.markerPaint.getStrokeWidth()* (scaleX+scaleY)/2.f);
        _path.transform(scaleMatrix);
        _path.offset(dX, dY);
        canvas.drawPath(_path, _paint);
    }

    public void clear(){
        path.reset();
        // STROKE_WIDTH_MARKER keeps its old value here, but increase and reduce read the paint's
        // width, so they start again from 25.
        markerPaint.setStrokeWidth(DEF_STROKE_WIDTH_MARKER);
    }

    public boolean isClear(){
        return path.isEmpty();
    }

    public void increase(){
        // From 25 the width climbs 28, 31 … 148, then 151, and stops there because 151 is not
        // below 150.
        STROKE_WIDTH_MARKER = markerPaint.getStrokeWidth() < 150? markerPaint.getStrokeWidth()+dStrWid: markerPaint.getStrokeWidth();
        markerPaint.setStrokeWidth(STROKE_WIDTH_MARKER);
    }
    public void reduce(){
        // From 25 the width falls 22 … 7, then 4, and stays there because 4 is not above 5.
        STROKE_WIDTH_MARKER = markerPaint.getStrokeWidth() > 5? markerPaint.getStrokeWidth()-dStrWid: markerPaint.getStrokeWidth();
        markerPaint.setStrokeWidth(STROKE_WIDTH_MARKER);
    }
    public void saveZoomedState(RectF zoom){
        // A copy is stored, so later changes to the caller's rect do not move the saved zoom.
        if(zoom == null) zoomRect = null;
        else            zoomRect = new RectF(zoom);
    }
}
