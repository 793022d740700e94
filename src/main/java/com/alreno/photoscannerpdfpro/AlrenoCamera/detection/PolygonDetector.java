/*
 * Turns already traced contours into polygons. Build it through polygon(), call detect once per
 * frame, then read getPolygons before the next detect. Each contour runs through the same chain of
 * tests, and any failed test drops it with continue. The working buffers and the result queue are
 * fields reused on every call, so one detector must not serve two threads at once.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import boofcv.alg.filter.binary.Contour;
import boofcv.alg.shapes.polygon.RefineBinaryPolygon;
import boofcv.alg.shapes.polyline.MinimizeEnergyPrune;
import boofcv.alg.shapes.polyline.RefinePolyLineCorner;
import boofcv.alg.shapes.polyline.SplitMergeLineFitLoop;
import boofcv.factory.shape.ConfigPolygonDetector;
import boofcv.factory.shape.ConfigRefinePolygonCornersToImage;
import boofcv.factory.shape.ConfigRefinePolygonLineToImage;
import boofcv.factory.shape.FactoryShapeDetector;
import boofcv.struct.image.ImageGray;

import georegression.struct.point.Point2D_I32;
import georegression.struct.shapes.Polygon2D_F64;

import org.ddogleg.struct.FastQueue;
import org.ddogleg.struct.GrowQueue_I32;

import java.util.List;

/**
 * Fits polygons to contours that were already found, following BoofCV's binary polygon detector:
 * split-and-merge line fitting, corner improvement and pruning, then the side count, convexity,
 * size and border rules of the configuration, and a sub-pixel refinement of the edges against the
 * gray image.
 */
public class PolygonDetector<T extends ImageGray<T>> {

    private final int minSides, maxSides;
    private final double minContourFraction;
    private final boolean convex, canTouchBorder, outputClockwise;
    private final SplitMergeLineFitLoop fitPolygon;
    private final RefinePolyLineCorner improveContour = new RefinePolyLineCorner(true);
    private final MinimizeEnergyPrune pruner;
    private final RefineBinaryPolygon<T> refinePolygon;

    /**
     * Scratch state reused for each contour. pruned holds indexes into the contour's point list,
     * and workPoly and refinedPoly are overwritten per contour. found recycles its polygon
     * instances through grow().
     */
    private final GrowQueue_I32 pruned = new GrowQueue_I32();
    private final Polygon2D_F64 workPoly = new Polygon2D_F64();
    private final Polygon2D_F64 refinedPoly = new Polygon2D_F64();
    private final FastQueue<Polygon2D_F64> found = new FastQueue<>(Polygon2D_F64.class, true);

    private PolygonDetector(ConfigPolygonDetector config, Class<T> imageType) {
        config.checkValidity();
        minSides = config.minimumSides;
        maxSides = config.maximumSides;
        minContourFraction = config.minContourImageWidthFraction;
        convex = config.convex;
        canTouchBorder = config.canTouchBorder;
        outputClockwise = config.clockwise;
        fitPolygon = new SplitMergeLineFitLoop(config.contour2Poly_splitFraction,
                config.contour2Poly_minimumSideFraction, config.contour2Poly_iterations);
        // Fits needing more breaks than this are dropped at the split check in detect. For
        // example, maxSides 4 gives ceil(6.0) = 6 splits.
        fitPolygon.setAbortSplits((int) Math.ceil(maxSides * 1.5));
        pruner = new MinimizeEnergyPrune(config.splitPenalty);
        // The refiner is picked by the runtime type of config.refine. Any other type, or null,
        // leaves refinement off, and detect then keeps the pixel-level corners.
        if (config.refine instanceof ConfigRefinePolygonLineToImage)
            refinePolygon = FactoryShapeDetector.refinePolygon((ConfigRefinePolygonLineToImage) config.refine, imageType);
        else if (config.refine instanceof ConfigRefinePolygonCornersToImage)
            refinePolygon = FactoryShapeDetector.refinePolygon((ConfigRefinePolygonCornersToImage) config.refine, imageType);
        else
            refinePolygon = null;
    }

    public static <T extends ImageGray<T>> PolygonDetector<T> polygon(ConfigPolygonDetector config, Class<T> imageType) {
        return new PolygonDetector<>(config, imageType);
    }

    /**
     * Replaces the found polygons with those fitted to the given contours; the contours must come
     * from an image of the same size as gray.
     */
    public void detect(T gray, List<Contour> contours) {
        found.reset();
        // The int cast truncates. With a fraction of 0.05 and width 640 this gives 32 contour
        // points, and the area floor is (32 / 4)^2 = 64 square pixels.
        int minimumContour = (int) (minContourFraction * gray.width);
        double minimumArea = Math.pow(minimumContour / 4.0, 2);
        // The refiner samples this image, so it must be set before any refine call below.
        if (refinePolygon != null) refinePolygon.setImage(gray);

        for (Contour contour : contours) {
            List<Point2D_I32> points = contour.external;
            // At least 3 points are needed for a polygon, even when the width fraction yields
            // fewer.
            if (points.size() < Math.max(minimumContour, 3)) continue;
            if (!canTouchBorder && touchesBorder(points, gray.width, gray.height)) continue;
            if (!fitPolygon.process(points)) continue;
            GrowQueue_I32 splits = fitPolygon.getSplits();
            if (splits.size() > fitPolygon.getAbortSplits()) continue;
            // Moves the split corners to better contour points; if this fails, the contour is
            // skipped.
            if (!improveContour.fit(points, splits)) continue;
            // Writes the surviving corner indexes into pruned. Its size is the side count tested
            // next.
            pruner.prune(points, splits, pruned);
            if (pruned.size() < minSides || pruned.size() > maxSides) continue;

            // Vertexes take the contour's integer pixel positions at the pruned indexes, in
            // contour order.
            workPoly.vertexes.resize(pruned.size());
            for (int i = 0; i < pruned.size(); i++) {
                Point2D_I32 p = points.get(pruned.get(i));
                workPoly.get(i).set(p.x, p.y);
            }
            if (convex && !workPoly.isConvex()) continue;
            if (workPoly.areaSimple() < minimumArea) continue;

            if (refinePolygon != null) {
                // The output polygon must already hold as many vertexes as the input, because
                // refine writes into it.
                refinedPoly.vertexes.resize(pruned.size());
                if (!refinePolygon.refine(workPoly, points, pruned, refinedPoly)) continue;
                workPoly.set(refinedPoly);
            }
            // Flips whenever the winding differs from the one asked for. Wanting clockwise and
            // finding CCW flips, and wanting CCW and finding clockwise flips too.
            if (outputClockwise == workPoly.isCCW()) workPoly.flip();
            // set copies the vertexes into the recycled queue entry, so workPoly can be reused for
            // the next contour.
            found.grow().set(workPoly);
        }
    }

    /**
     * Returns the internal queue itself, so its contents are replaced by the next detect.
     */
    public FastQueue<Polygon2D_F64> getPolygons() {
        return found;
    }

    /**
     * A point counts as touching when it lies in the first or last row or column.
     */
    private static boolean touchesBorder(List<Point2D_I32> points, int width, int height) {
        for (Point2D_I32 p : points)
            if (p.x == 0 || p.y == 0 || p.x == width - 1 || p.y == height - 1) return true;
        return false;
    }
}
