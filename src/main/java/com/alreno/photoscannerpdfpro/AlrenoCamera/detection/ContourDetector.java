package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.graphics.Bitmap;

import boofcv.alg.filter.basic.GrayImageOps;
import boofcv.alg.filter.binary.BinaryImageOps;
import boofcv.android.ConvertBitmap;
import boofcv.factory.shape.ConfigPolygonDetector;
import boofcv.struct.ConnectRule;
import boofcv.struct.image.GrayU8;

import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.gradient.SobelGradient;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.preprocessing.ScanPreprocessor;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.Utils.CornerSorter;

import georegression.struct.point.Point2D_I32;
import georegression.struct.shapes.Polygon2D_F64;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the page in a still image: the image is scaled down, turned into an edge map by
 * ScanPreprocessor (which also closes the outline of a page cut by the image border) and searched
 * for the convex quadrilateral that passes the contour check and lies on the strongest edges.
 */
public class ContourDetector {

    /**
     * Longer side of the image the search runs on.
     */
    private static final int DETECTION_SIZE = 400;

    /**
     * Share of the image area above which a polygon is taken for the drawn border.
     */
    private static final double MAX_AREA_FRACTION = 0.95;

    /**
     * Corners in pixels of the given bitmap, ordered top-left, top-right, bottom-right,
     * bottom-left, or null when no page is found.
     */
    public static Vector2d[] detectCorners(Bitmap bitmap) {
        nu.pattern.OpenCV.loadLocally();

        float scale = Math.min(1f, DETECTION_SIZE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);

        GrayU8 gray = ConvertBitmap.bitmapToGray(small, new GrayU8(width, height), null);
        Mat grayMat = new Mat(height, width, CvType.CV_8UC1);
        grayMat.put(0, 0, gray.getData());
        Mat edgeMat = new Mat(height, width, CvType.CV_8UC1);
        ScanPreprocessor.enhanceDocument(grayMat, edgeMat);
        GrayU8 edges = new GrayU8(width, height);
        edgeMat.get(0, 0, edges.getData());

        Mat sobelMat = new Mat(height, width, CvType.CV_8UC1);
        new SobelGradient(width, height).computeEdges(grayMat, sobelMat);
        GrayU8 sobel = new GrayU8(width, height);
        sobelMat.get(0, 0, sobel.getData());
        grayMat.release();
        edgeMat.release();
        sobelMat.release();

        // Same polygon search as CcdDetector. The outline ScanPreprocessor draws along the image
        // border is no page, so polygons covering nearly the whole image are passed over; of the
        // rest the one lying on the strongest edges wins, which is the page's own outline and not
        // the outer rim of the dark band the threshold leaves around a light page.
        ConfigPolygonDetector config = new ConfigPolygonDetector(4, 4);
        config.convex = true;
        config.canTouchBorder = true;
        PolygonDetector<GrayU8> polygonDetector = PolygonDetector.polygon(config, GrayU8.class);
        // A page cut by the image border closes with the drawn outline into one edge line with the
        // page inside as a hole, so the inner contours are offered as well.
        List<boofcv.alg.filter.binary.Contour> contours = new ArrayList<>();
        for (boofcv.alg.filter.binary.Contour found : BinaryImageOps.contour(edges, ConnectRule.EIGHT, null)) {
            contours.add(found);
            for (List<Point2D_I32> hole : found.internal) {
                boofcv.alg.filter.binary.Contour inner = new boofcv.alg.filter.binary.Contour();
                inner.external = hole;
                contours.add(inner);
            }
        }
        polygonDetector.detect(GrayImageOps.invert(gray, 255, null), contours);
        Contour contour = null;
        double bestStrength = 0;
        for (Polygon2D_F64 polygon : polygonDetector.getPolygons().toList()) {
            if (polygon.areaSimple() > MAX_AREA_FRACTION * width * height) continue;
            Vector2d[] vertices = new Vector2d[4];
            for (int i = 0; i < 4; i++) vertices[i] = new Vector2d(polygon.get(i).x, polygon.get(i).y);
            Contour candidate = new Contour(vertices, width, height);
            if (!candidate.checkContour(width, height)) continue;
            double strength = edgeStrength(vertices, sobel);
            if (strength > bestStrength) {
                bestStrength = strength;
                contour = candidate;
            }
        }
        if (contour == null) return null;

        CornerSorter.sortContourCorners(contour, width, height);
        Vector2d[] corners = contour.getPointers();
        for (Vector2d corner : corners) corner.multiplyScalar(1f / scale);
        return corners;
    }

    /**
     * Sum of the gradient image sampled every pixel along the four sides.
     */
    private static double edgeStrength(Vector2d[] vertices, GrayU8 sobel) {
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            Vector2d from = vertices[i], to = vertices[(i + 1) % 4];
            int samples = Math.max(1, (int) from.distance(to));
            for (int k = 0; k <= samples; k++) {
                Vector2d p = from.ratioPoint(to, k / (float) samples);
                int x = Math.min(sobel.width - 1, Math.max(0, (int) p.x));
                int y = Math.min(sobel.height - 1, Math.max(0, (int) p.y));
                sum += sobel.get(x, y);
            }
        }
        return sum;
    }
}
