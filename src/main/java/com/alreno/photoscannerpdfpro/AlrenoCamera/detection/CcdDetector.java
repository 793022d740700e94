/*
 * Finds a document-like quadrilateral in one frame. Outer contours are traced in an edge image,
 * and a polygon detector fits convex four-sided shapes to them using the inverted gray image.
 * Shapes no larger than a quarter of the shorter side squared are dropped, and the largest one
 * left becomes a Contour if it passes checkContour. detectAsync runs the same work on the
 * AsyncTask pool and reports a non-null result on the main thread, with the volatile detecting
 * flag making calls that arrive during a run return at once.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;

import boofcv.alg.filter.basic.GrayImageOps;
import boofcv.alg.filter.binary.BinaryImageOps;
import boofcv.factory.shape.ConfigPolygonDetector;
import boofcv.struct.ConnectRule;
import boofcv.struct.image.GrayU8;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnContourListener;

import georegression.struct.point.Point2D_F64;
import georegression.struct.shapes.Polygon2D_F64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CcdDetector extends BaseDetector {

    /**
     * Static, so every instance shares the size set by the most recently constructed detector;
     * detectAsync reports these values to its listener.
     */
    private static int imageWidth;
    private static int imageHeight;
    private Bitmap bitmap;
    private PolygonDetector<GrayU8> polygonDetector;

    /**
     * True from onPreExecute until the result is delivered or the task is cancelled; it is written
     * from the calling thread and the main thread, hence volatile.
     */
    public volatile boolean detecting;

    public CcdDetector(int imageWidth, int imageHeight) {
        super("BoofCV CCD", 0xFFFF0000, imageWidth, imageHeight);
        setupDetector(imageWidth, imageHeight);
    }

    private void setupDetector(int imageWidth, int imageHeight) {
        CcdDetector.imageWidth = imageWidth;
        CcdDetector.imageHeight = imageHeight;
        bitmap = Bitmap.createBitmap(CcdDetector.imageWidth, CcdDetector.imageHeight, Bitmap.Config.ARGB_8888);
        // Four is both the minimum and maximum side count, so only quadrilaterals are reported;
        // canTouchBorder keeps shapes that reach the image edge.
        ConfigPolygonDetector detectorConfig = new ConfigPolygonDetector(4, 4);
        detectorConfig.convex = true;
        detectorConfig.canTouchBorder = true;
        polygonDetector = PolygonDetector.polygon(detectorConfig, GrayU8.class);
        detecting = false;
    }

    /**
     * Synchronous; returns null when no polygon passes the area filter or the chosen one fails
     * checkContour. cannyImage is traced as a binary edge map and grayImage supplies intensities
     * for fitting.
     */
    public Contour detectContour(GrayU8 grayImage, GrayU8 cannyImage, Canvas canvas) {
        startFrame();
        long startContours = System.currentTimeMillis();
        List<boofcv.alg.filter.binary.Contour> contours =
                BinaryImageOps.contour(cannyImage, ConnectRule.EIGHT, null);
        AppData.logError(AppData.testTimeTag, "contours detection = " + (System.currentTimeMillis() - startContours));
        long startInverting = System.currentTimeMillis();
        // Each pixel becomes 255 minus its value; with a null output a new image is allocated, so
        // grayImage itself is left unchanged.
        GrayU8 inverted = GrayImageOps.invert(grayImage, 255, null);
        AppData.logError(AppData.testTimeTag, "gray invertion = " + (System.currentTimeMillis() - startInverting));
        long startPolygons = System.currentTimeMillis();
        polygonDetector.detect(inverted, contours);
        AppData.logError(AppData.testTimeTag, "polygons from contours = " + (System.currentTimeMillis() - startPolygons));
        long startFilter = System.currentTimeMillis();
        List<Polygon2D_F64> polygons = polygonDetector.getPolygons().toList();
        // Every detected polygon is drawn, including those the area filter below removes.
        drawPolygons(canvas, polygons);
        // The square of a quarter of the shorter side, e.g. 640x480 gives (480/4)^2 = 14400; a
        // polygon must exceed it strictly.
        float minPolyArea = (float) Math.pow((float) Math.min(imageWidth, imageHeight) / 4f, 2f);
        List<Polygon2D_F64> areaFiltered = new ArrayList<>();
        for (Polygon2D_F64 polygon : polygons) {
            if (polygon.areaSimple() > minPolyArea) {
                areaFiltered.add(polygon);
            }
        }
        // largest area first
        Collections.sort(areaFiltered, new Comparator() {
            float innerPolyArea, outerPolyArea;
            public int compareAreas(Polygon2D_F64 polygon, Polygon2D_F64 other) {
                innerPolyArea = (float) polygon.areaSimple();
                outerPolyArea = (float) other.areaSimple();
                return Float.compare(outerPolyArea, innerPolyArea);
            }
            @Override public int compare(Object o, Object o2) { return compareAreas((Polygon2D_F64) o, (Polygon2D_F64) o2); }
        });
        AppData.logError(AppData.testTimeTag, "postprocessing = " + (System.currentTimeMillis() - startFilter));
        long finished = System.currentTimeMillis();
        endFrame();
        Contour result = null;
        // Index 0 is the largest polygon after the sort; four vertices cover it because the
        // detector was limited to four sides.
        if (areaFiltered.size() > 0) {
            Polygon2D_F64 poly = areaFiltered.get(0);
            Point2D_F64[] points = {poly.get(0), poly.get(1), poly.get(2), poly.get(3)};
            Vector2d[] contour = {
                    new Vector2d(points[0].x, points[0].y),
                    new Vector2d(points[1].x, points[1].y),
                    new Vector2d(points[2].x, points[2].y),
                    new Vector2d(points[3].x, points[3].y),
            };
            // Contour dimensions come from grayImage, not the static fields, so the two agree only
            // when the frame matches the constructor size.
            int width = grayImage.getWidth();
            int height = grayImage.getHeight();
            result = new Contour(contour, width, height);
            if (!result.checkContour(width, height)) result = null;
        }
        return result;
    }

    /**
     * The images and canvas are captured and read on a pool thread, so callers pass copies they
     * will not refill.
     */
    public void detectAsync(final GrayU8 gray_image, final GrayU8 canny_image, final Canvas canvas, final OnContourListener listener) {
        if(detecting) return;
        new AsyncTask<GrayU8, Void, Contour>() {
            @Override
            protected Contour doInBackground(GrayU8... strings) {
                return detectContour(gray_image, canny_image, canvas);
            }

            @Override
            protected void onPostExecute(Contour contour) {
                deliverContour(contour);
            }

            // Runs on the main thread; a null result is not reported, but the flag is still
            // cleared so the next call can start a run.
            private void deliverContour(Contour contour) {
                if (contour != null && listener!= null) {
                    listener.onContourChanged(contour, imageWidth, imageHeight);
                }
                detecting = false;
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the thread calling executeOnExecutor, so the flag is
                // already set when detectAsync returns.
                detecting = true;
            }

            @Override
            protected void onCancelled() {
                detecting = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gray_image);
    }
}
