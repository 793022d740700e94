package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

import boofcv.struct.image.GrayU8;

import org.opencv.core.Mat;

/**
 * Looks for the border across each edge node: it samples the edge image along the normal, within
 * window pixels on both sides, and moves the node to the strongest response. A node is good when
 * that response stands out against the strongest one of the whole edge.
 */
public class PointClassifier {

    /**
     * Half-length of the search across the edge, in image pixels; set on every call to the smaller
     * image side divided by divisor, so line fitting can scale its tolerances by it.
     */
    public static float window = 6f;
    public static int divisor = 40;

    private static final float RELATIVE_THRESHOLD = 0.25f;

    private interface EdgeImage {
        double get(int x, int y);
    }

    public static int classifyPoints(Vector2d[] nodes, boolean[] isGoods, double[] values, Vector2d norm, final Mat img, boolean onlyMarked) {
        return classify(nodes, isGoods, values, norm, new EdgeImage() {
            @Override
            public double get(int x, int y) {
                return img.get(y, x)[0];
            }
        }, img.cols(), img.rows(), onlyMarked);
    }

    public static int classifyPoints(Vector2d[] nodes, boolean[] isGoods, double[] values, Vector2d norm, final GrayU8 img, boolean onlyMarked) {
        return classify(nodes, isGoods, values, norm, new EdgeImage() {
            @Override
            public double get(int x, int y) {
                return img.get(x, y);
            }
        }, img.getWidth(), img.getHeight(), onlyMarked);
    }

    /**
     * With onlyMarked, nodes not flagged on entry stay bad; otherwise every node is examined.
     * Returns the number of good nodes.
     */
    private static int classify(Vector2d[] nodes, boolean[] isGoods, double[] values, Vector2d norm,
                                EdgeImage image, int width, int height, boolean onlyMarked) {
        window = Math.max(2f, Math.min(width, height) / (float) divisor);
        int steps = (int) Math.ceil(window);
        Vector2d unitNorm = norm.normalizeVector();

        double[] response = new double[nodes.length];
        int[] offset = new int[nodes.length];
        double strongest = 0;
        for (int i = 0; i < nodes.length; i++) {
            response[i] = -1;
            if (onlyMarked && !isGoods[i]) continue;
            for (int k = -steps; k <= steps; k++) {
                float x = nodes[i].x + k * unitNorm.x;
                float y = nodes[i].y + k * unitNorm.y;
                if (x < 0 || y < 0 || x > width - 1 || y > height - 1) continue;
                double v = image.get((int) x, (int) y);
                // ties keep the sample nearest the node
                if (v > response[i] || (v == response[i] && Math.abs(k) < Math.abs(offset[i]))) {
                    response[i] = v;
                    offset[i] = k;
                }
            }
            strongest = Math.max(strongest, response[i]);
        }

        double threshold = RELATIVE_THRESHOLD * strongest;
        int count = 0;
        for (int i = 0; i < nodes.length; i++) {
            boolean good = response[i] > 0 && response[i] >= threshold;
            if (good) {
                nodes[i].add(offset[i] * unitNorm.x, offset[i] * unitNorm.y);
                count++;
            }
            isGoods[i] = good;
            if (values != null) values[i] = good ? response[i] : 0;
        }
        return count;
    }
}
