package com.alreno.photoscannerpdfpro.AlrenoCamera.contours;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the good nodes of an edge into runs of neighbouring nodes and removes the runs too short
 * to belong to a real border.
 */
public class SegmentFilter {

    private static final int MIN_RUN = 3;

    /**
     * Runs shorter than three nodes are cleared; with keepLongestOnly only the longest run stays.
     * Returns the remaining runs as (first index, last index) pairs in x and y.
     */
    public static List<Vector2d> filterSegments(Vector2d[] nodes, boolean[] isGoods, boolean keepLongestOnly) {
        List<Vector2d> runs = new ArrayList<>();
        int n = isGoods.length;
        int i = 0;
        while (i < n) {
            if (!isGoods[i]) { i++; continue; }
            int start = i;
            while (i + 1 < n && isGoods[i + 1]) i++;
            runs.add(new Vector2d(start, i));
            i++;
        }

        Vector2d longest = null;
        for (Vector2d run : runs)
            if (longest == null || run.y - run.x > longest.y - longest.x) longest = run;

        List<Vector2d> kept = new ArrayList<>();
        for (Vector2d run : runs) {
            boolean keep = run.y - run.x + 1 >= MIN_RUN && (!keepLongestOnly || run == longest);
            if (keep) {
                kept.add(run);
            } else {
                for (int k = (int) run.x; k <= (int) run.y; k++) isGoods[k] = false;
            }
        }
        return kept;
    }
}
