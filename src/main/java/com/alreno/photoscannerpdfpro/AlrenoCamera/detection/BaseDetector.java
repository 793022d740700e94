/*
 * Provides shared timing and drawing for frame detectors. A subclass calls startFrame before and
 * endFrame after each frame's work; endFrame records that frame's wall-clock time and drives a
 * stopwatch, and the is* checks then judge the frame from those figures. drawPolygons outlines
 * polygons on a canvas with a stroke paint built once in the constructor.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.Utils.Stopwatch;

import georegression.struct.shapes.Polygon2D_F64;

import java.util.List;

public class BaseDetector {
    public int width;
    public int height;
    /**
     * Set and cleared by subclasses around background work; volatile so a value written on one
     * thread is seen on another.
     */
    public volatile boolean busy;
    private long startTime;
    private long elapsedTime;
    Paint paint;
    private String name;
    private Stopwatch fpsMonitor;

    public BaseDetector(String name, int color, int width, int height) {
        this.width = width;
        this.height = height;
        this.paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3f);
        this.name = name;
        this.fpsMonitor = new Stopwatch(AppData.testTimeTag + " " + name, 20);
        this.busy = false;
    }

    public void drawPolygons(Canvas canvas, List<Polygon2D_F64> polygons) {
        if (canvas != null) {
            int canvasWidth = canvas.getWidth();
            int drawingWidth = width;

            int canvasHeight = canvas.getHeight();
            int drawingHeight = height;

            float mappingXRatio = 1;
            float mappingYRatio = 1;

            canvas.save();
            canvas.scale(mappingXRatio, mappingYRatio);
            try {
                for (Polygon2D_F64 polygon : polygons) {
                    // Empty polygons are skipped; every other polygon becomes a closed path from
                    // its first vertex through the rest and back, so a four-point polygon draws
                    // four edges.
                    if (polygon.size() < 1) continue;
                    Path path = new Path();
                    path.moveTo((float) polygon.get(0).x, (float) polygon.get(0).y);
                    for (int i = 1; i < polygon.size(); i++) {
                        path.lineTo((float) polygon.get(i).x, (float) polygon.get(i).y);
                    }
                    path.close();
                    canvas.drawPath(path, this.paint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            canvas.restore();
        }
    }

    public void startFrame() {
        startTime = System.currentTimeMillis();
        fpsMonitor.start();
    }

    public void endFrame() {
        fpsMonitor.finishRun();

        // Milliseconds since the last startFrame; calling endFrame with no prior startFrame
        // measures from a start of zero or from a stale start.
        elapsedTime = System.currentTimeMillis() - startTime;
        AppData.logError(AppData.testTimeTag, name + " frame time = " + elapsedTime);
    }

    public boolean isFrameOnTime() {
        return !isFrameSlow() && !isFpsLow();
    }

    public boolean isFrameSlow() {
        // A frame counts as slow above 100 ms, judged on the time stored by the latest endFrame.
        return (elapsedTime > 100);
    }

    public boolean isFpsLow() {
        return (fpsMonitor.isFinished() && fpsMonitor.lastAverage > 40);
    }

}
