package com.alreno.photoscannerpdfpro.AlrenoCamera.contours;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

/**
 * Drops edge nodes that sit on a bend of the found border, such as the nodes near a page corner
 * that the classifier pulled onto the neighbouring side.
 */
public class PointFilter {

    /**
     * A good node is dropped when it lies farther than half the node spacing dl from the chord
     * between its nearest good neighbours. Nodes without a good neighbour on both sides are kept.
     */
    public static void pruneCorners(Vector2d[] nodes, boolean[] isGoods, float dl) {
        int n = nodes.length;
        boolean[] drop = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (!isGoods[i]) continue;
            int prev = i - 1;
            while (prev >= 0 && !isGoods[prev]) prev--;
            int next = i + 1;
            while (next < n && !isGoods[next]) next++;
            if (prev < 0 || next >= n) continue;
            Vector2d chord = nodes[next].subtract(nodes[prev]);
            float chordLength = chord.length();
            if (chordLength == 0f) continue;
            float deviation = Math.abs(chord.cross(nodes[i].subtract(nodes[prev]))) / chordLength;
            drop[i] = deviation > 0.5f * dl;
        }
        for (int i = 0; i < n; i++)
            if (drop[i]) isGoods[i] = false;
    }
}
