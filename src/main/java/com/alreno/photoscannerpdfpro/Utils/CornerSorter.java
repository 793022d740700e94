/*
 * Puts four quadrilateral corners into a fixed order by sorting them on their polar angle around a
 * center, then swapping neighbours in pairs. sortContourCorners uses the contour's own center.
 * Once the corners are reassigned, it recomputes the contour's lengths, angles, screen-center
 * distance and area. sortQuadCorners computes the center as the corner average and rewrites the
 * caller's vectors in place.
 */
package com.alreno.photoscannerpdfpro.Utils;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CornerSorter {
    public static void sortContourCorners(final Contour contour, int ws, int hs) {

        final Vector2d center = new Vector2d(contour._center);
        // Copies are sorted, so the contour's original vectors are not reordered; the fields are
        // replaced after sorting.
        Vector2d[] corners = new Vector2d[]{new Vector2d(contour.p1), new Vector2d(contour.p2), new Vector2d(contour.p3), new Vector2d(contour.p4)};
        // orders the corners by descending polar angle around the center
        Collections.sort(Arrays.asList(corners), new Comparator() {
            double angle1, angle2;

            public int compareAngles(Vector2d p1, Vector2d p2) {
                double res, a1, a2;

                Vector2d vA;
                Vector2d vB;
                vA = p1.subtract(center).normalizeVector();
                vB = p2.subtract(center).normalizeVector();

                // atan2 gives degrees in -180..180, and adding 360 to negatives maps each angle
                // into [0, 360). The ordering therefore runs from just below 360 down to 0, with
                // the cut on the positive x axis.
                a1 = (float) (Math.atan2(vA.y, vA.x) * 180 / Math.PI);
                a2 = (float) (Math.atan2(vB.y, vB.x) * 180 / Math.PI);

                if (a1 < 0) {
                    a1 += 360;
                }
                if (a2 < 0) {
                    a2 += 360;
                }

                res = a1 - a2;
                angle1 = a1;
                angle2 = a2;
                if (res < 0) {
                    return 1;
                }
                if (res == 0) return 0;
                return -1;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareAngles((Vector2d) o1, (Vector2d) o2);
            }
        });
        // Uses the same pairwise swap as sortQuadCorners. The recalculations must follow the swap
        // so lengths, angles, distance and area describe the new order; ws and hs are passed on
        // for the distance to the screen center.
        contour.p1 = corners[1];
        contour.p2 = corners[0];
        contour.p3 = corners[3];
        contour.p4 = corners[2];
        contour.calculateLengthsAndAngles();
        contour.calculateDistanceToCenterOfScreen(ws, hs);
        contour.calculateArea();
    }
    /**
     * Expects exactly four corners, because the sum is scaled by 1/4 and indices 0 to 3 are
     * written. Example: corners (1,-1), (-1,-1), (-1,1), (1,1) around center (0,0) have angles
     * 315, 225, 135 and 45. They are sorted in that order and come out as (-1,-1), (1,-1), (1,1),
     * (-1,1).
     */
    public static void sortQuadCorners(Vector2d[] corners){
        final Vector2d center = new Vector2d();
        for (int i = 0; i < corners.length; i++) {
            center.add(corners[i]);
        }
        center.multiplyScalar(1/4F); // to find center
        // The list is over a cloned array, so sorting does not reorder the caller's array, though
        // it holds the same vector objects.
        final List<Vector2d> cornersList = Arrays.asList(corners.clone());
        // orders the corners by descending polar angle around the center
        Collections.sort(cornersList, new Comparator() {
            double angle1, angle2;

            public int compareAngles(Vector2d p1, Vector2d p2) {
                double res, a1, a2;

                Vector2d vA;
                Vector2d vB;
                vA = p1.subtract(center).normalizeVector();
                vB = p2.subtract(center).normalizeVector();

                a1 = (float) (Math.atan2(vA.y, vA.x) * 180 / Math.PI);
                a2 = (float) (Math.atan2(vB.y, vB.x) * 180 / Math.PI);

                if (a1 < 0) {
                    a1 += 360;
                }
                if (a2 < 0) {
                    a2 += 360;
                }

                res = a1 - a2;
                angle1 = a1;
                angle2 = a2;
                if (res < 0) {
                    return 1;
                }
                if (res == 0) return 0;
                return -1;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareAngles((Vector2d) o1, (Vector2d) o2);
            }
        });

        // sorted in such sequence:
        //     pt2________pt1
        //      |          |
        //      |          |
        //      |          |
        //     pt3________pt4

        // swap the corners of each pair, giving the order 2, 1, 4, 3 of the sorted sequence
        final Vector2d sorted0 = new Vector2d(cornersList.get(0));
        final Vector2d sorted1 = new Vector2d(cornersList.get(1));
        final Vector2d sorted2 = new Vector2d(cornersList.get(2));
        final Vector2d sorted3 = new Vector2d(cornersList.get(3));
        // All four values were copied first because the list entries are the very objects in
        // corners. Writing one before reading the rest would overwrite a corner still needed.
        corners[0].setV(sorted1);
        corners[1].setV(sorted0);
        corners[2].setV(sorted3);
        corners[3].setV(sorted2);
    }
}
