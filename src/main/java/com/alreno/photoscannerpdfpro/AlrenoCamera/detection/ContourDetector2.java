/*
 * Finds the largest convex quadrilateral in a grayscale frame using BoofCV. detect binarizes the
 * image with an Otsu threshold, removes point noise and labels contours, then gives those contours
 * and the inverted image to a four-sided polygon detector. Small polygons are dropped, the rest
 * are sorted largest first, and the largest becomes a Contour that must pass its own check.
 * detectAsync runs detect on a thread pool and uses the inherited busy flag to skip frames while a
 * run is in flight.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.graphics.Canvas;
import android.os.AsyncTask;

import boofcv.abst.filter.binary.InputToBinary;
import boofcv.alg.filter.basic.GrayImageOps;
import boofcv.alg.filter.binary.BinaryImageOps;
import boofcv.alg.filter.binary.Contour;
import boofcv.alg.filter.binary.GThresholdImageOps;
import boofcv.alg.filter.binary.LinearContourLabelChang2004;
import boofcv.alg.filter.binary.ThresholdImageOps;
import boofcv.factory.filter.binary.FactoryThresholdBinary;
import boofcv.factory.shape.ConfigPolygonDetector;
import boofcv.struct.ConnectRule;
import boofcv.struct.image.GrayS32;
import boofcv.struct.image.GrayU8;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnContourListener;

import georegression.struct.point.Point2D_F64;
import georegression.struct.shapes.Polygon2D_F64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContourDetector2 extends BaseDetector {
    private InputToBinary<GrayU8> binarizer =
            FactoryThresholdBinary.globalOtsu(0, 255, true, GrayU8.class);
    private LinearContourLabelChang2004 contourLabeler = new LinearContourLabelChang2004(ConnectRule.FOUR);
    private LinearContourLabelChang2004 holeLabeler = new LinearContourLabelChang2004(ConnectRule.FOUR);
    private GrayU8 binaryImage;
    private GrayS32 labelImage;
    private GrayU8 spareImage;
    private GrayU8 invertedImage;
    private GrayU8 denoisedImage;
    private PolygonDetector<GrayU8> polygonDetector;

    public ContourDetector2(int width, int height) {
        super("BoofCV WCD", AppData.accentColor, width, height);

        binaryImage = new GrayU8(width, height);
        labelImage = new GrayS32(width, height);
        spareImage = new GrayU8(width, height);
        invertedImage = new GrayU8(width, height);
        denoisedImage = new GrayU8(width, height);

        // Minimum and maximum side counts are both 4, so only quadrilaterals are reported; concave
        // shapes are rejected, and shapes may touch the image border.
        ConfigPolygonDetector polygonConfig = new ConfigPolygonDetector(4, 4);
        polygonConfig.convex = true;
        polygonConfig.canTouchBorder = true;
        polygonConfig.minContourImageWidthFraction = 0.5;
        polygonDetector = PolygonDetector.polygon(polygonConfig, GrayU8.class);
    }

    private List<Contour> findContours(GrayU8 image) {
        int threshold = GThresholdImageOps.computeOtsu(image, 0, 255);

        // Binarizing the image.
        ThresholdImageOps.threshold(image, binaryImage, threshold, false);

        // Finding objects and holes and labeling them.
        BinaryImageOps.removePointNoise(binaryImage, denoisedImage);
        // Labels four-connected regions of the denoised binary image into labelImage; the contours
        // returned are the ones the polygon detector fits.
        holeLabeler.process(denoisedImage, labelImage);
        return holeLabeler.getContours().toList();
    }

    public com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour detect(GrayU8 image, Canvas canvas) {
        startFrame();
        long contourRetrievalTime = System.currentTimeMillis();
        List<Contour> contours = findContours(image);
        long ctm = (System.currentTimeMillis() - contourRetrievalTime);
        AppData.logError(AppData.testTimeTag, "contours finding = " + ctm);

        long polygonRetrievalTime = System.currentTimeMillis();
        // The polygon detector gets the inverted grayscale image alongside the precomputed
        // contours, so dark and bright are swapped relative to the input.
        GrayImageOps.invert(image, 255, invertedImage);
        polygonDetector.detect(invertedImage, contours);
        long ptm = (System.currentTimeMillis() - polygonRetrievalTime);
        AppData.logError(AppData.testTimeTag, "poly detection = " + ptm);

        long postprocessingTime = System.currentTimeMillis();
        List<Polygon2D_F64> polygons = polygonDetector.getPolygons().toList();
        drawPolygons(canvas, polygons);
        // Minimum area is the square of a quarter of the detector's shorter side: at 320x240 that
        // is (240/4)^2 = 3600 square pixels, and only polygons with a larger area are kept.
        float contourArea = (float) Math.pow(Math.min(width, height) / 4f, 2);
        List<Polygon2D_F64> validPolygons = new ArrayList<>();
        for (Polygon2D_F64 poly : polygons) {
            if (poly.areaSimple() > contourArea) {
                validPolygons.add(poly);
            }
        }
        // largest area first
        Collections.sort(validPolygons, new Comparator<Polygon2D_F64>() {
            float areaFirst;
            float areaSecond;

            @Override
            public int compare(Polygon2D_F64 first, Polygon2D_F64 second) {
                areaFirst = (float) first.areaSimple();
                areaSecond = (float) second.areaSimple();
                double res = areaFirst - areaSecond;
                // Returning -1 when the first area is larger puts bigger polygons first; areas are
                // compared as floats, so near-equal areas can tie at 0.
                return (res > 0d) ? -1 : ((res < 0d) ? 1 : 0);
            }
        });
        long ppt = (System.currentTimeMillis() - postprocessingTime);
        AppData.logError(AppData.testTimeTag, "postprocessing = " + ppt);

        long correctionTime = System.currentTimeMillis();
        // The frame timer stops here, so building and checking the Contour below is not counted in
        // the frame time.
        endFrame();
        com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour bestContour = null;
        if (validPolygons.size() > 0) {
            // Reading vertices 0 to 3 relies on the detector being configured for exactly four
            // sides.
            Polygon2D_F64 polygon = validPolygons.get(0);
            Point2D_F64 point0 = polygon.get(0);
            Point2D_F64 point1 = polygon.get(1);
            Point2D_F64 point2 = polygon.get(2);
            Point2D_F64 point3 = polygon.get(3);
            Vector2d[] newVectors = {
                    new Vector2d(point0.x, point0.y),
                    new Vector2d(point1.x, point1.y),
                    new Vector2d(point2.x, point2.y),
                    new Vector2d(point3.x, point3.y)};
            com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour contour =
                    new com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour(newVectors,
                            image.getWidth(), image.getHeight());
            // Null is returned when no polygon passes the area filter or when the built Contour
            // fails checkContour.
            if (contour.checkContour(image.getWidth(), image.getHeight()))
                bestContour = contour;
        }
        return bestContour;
    }

    public void detectAsync(final GrayU8 image, final Canvas canvas, final OnContourListener listener) {
        // Calls arriving while a previous detection is still busy are dropped, not queued.
        if (busy) return;

        new AsyncTask<Void, Integer, com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour>() {
            protected com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour doInBackground(Void... nothings) {
                return detect(image, canvas);
            }

            protected void onPostExecute(com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour result) {
                // Listeners hear only about non-null results, given with the detector's width and
                // height; busy is cleared either way.
                if (result != null && listener != null)
                    listener.onContourChanged(result, width, height);
                busy = false;
            }

            @Override
            protected void onCancelled() {
                busy = false;
            }

            @Override
            protected void onPreExecute() {
                // Runs before the background work is submitted, so busy is already true when
                // executeOnExecutor returns.
                busy = true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
