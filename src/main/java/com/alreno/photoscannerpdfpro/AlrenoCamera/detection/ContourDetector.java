package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.graphics.Bitmap;

import boofcv.android.ConvertBitmap;
import boofcv.struct.image.GrayU8;

import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.preprocessing.ScanPreprocessor;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.Utils.CornerSorter;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Finds the page in a still image: the image is scaled down, turned into an edge map by
 * ScanPreprocessor (which also closes the outline of a page cut by the image border) and searched
 * for a convex quadrilateral by CcdDetector.
 */
public class ContourDetector {

    /**
     * Longer side of the image the search runs on.
     */
    private static final int DETECTION_SIZE = 400;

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

        Contour contour = new CcdDetector(width, height).detectContour(gray, edges, null);
        if (contour == null) return null;

        CornerSorter.sortContourCorners(contour, width, height);
        Vector2d[] corners = contour.getPointers();
        for (Vector2d corner : corners) corner.multiplyScalar(1f / scale);
        return corners;
    }
}
