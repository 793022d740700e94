/*
 * Builds a quadrilateral from four edges by intersecting each pair of consecutive edges into a
 * corner, then decides whether the shape is plausible and scores it. The constructor runs
 * searchCorners first, which fills corners, the side vectors, the side lengths and the perimeter.
 * It then runs calculateContourPars, which reads those arrays to reject the shape or, if every
 * check passes, to compute its area. A failed check or any exception in either step leaves isGood
 * false. The two density methods are called separately afterwards and reuse corners, sides,
 * dirs_normalized and perimeter, so they depend on a construction that got through searchCorners.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.Structures;

import boofcv.struct.image.GrayU8;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.LineIntersector;

import georegression.struct.point.Point2D_I32;

import java.util.List;

public class Contour_from_4_edges {
    public List<Edge> edges;
    public float area, perimeter, sobel_density, canny_density;
    public boolean isGood;
    public Vector2d[] corners;

    private float[] sides, angles;
    private Vector2d[] dirs, dirs_normalized;
    public int w, h;
    private float average_sobel_nodes_density;

    // constructor
    public Contour_from_4_edges(List<Edge> edges, int orig_w, int orig_h) {
        w = orig_w;
        h = orig_h;
        // Sets how many sample points each pixel of side length gets in both density methods. For
        // a 1000-pixel image this is 0.05, so a 200-pixel side gets a step of 1/(0.05·200+1) =
        // 1/11.
        average_sobel_nodes_density = 50f / (Math.max(orig_w, orig_h));
        this.edges = edges;
        isGood = true;   // initially suppose, that contour is good
        // Order matters, because calculateContourPars reads arrays that only searchCorners builds.
        // Exceptions from either call, such as an edge list with fewer than four entries, are
        // caught here and mark the contour bad.
        try {
            searchCorners();
            calculateContourPars();
        } catch (Exception e) {
            e.printStackTrace();
            isGood = false;   // contour isn't good
        }
    }

    // check whether the point lies outside the image
    private boolean is_out_of_range(Vector2d v) {
        // Both bounds are inclusive, so a corner exactly at x == w or y == h still counts as
        // inside.
        boolean x_isOut = (v.x < 0 || v.x > w), y_isOut = (v.y < 0 || v.y > h);
        return x_isOut || y_isOut;
    }

    // calculate parameters for contour
    public void calculateContourPars() {
        // check for intersections of all edges
        for (int i=0; i< sides.length; i++) {
            // corners has four entries, the same count as sides, so this loop checks every corner.
            // A null intersection rejects the contour.
            if (corners[i] == null)  {
                isGood = false;
                return;
            }
        }

        //check for out of range corners
        for (int i=0; i< sides.length; i++) {
            if (is_out_of_range(corners[i])) {
                isGood = false;
                return;
            }
        }

        // exclude too small contours
        float image_smallest_size = Math.min(w, h);
        // Every side must be at least 30% of the shorter image dimension; for a 640×480 image that
        // is 144 pixels.
        float too_small_contour_side = 0.3f * image_smallest_size;
        for (int i=0; i < sides.length; i++) {
            if (sides[i] < too_small_contour_side) {
                isGood = false;
                return;
            }
        }
        // exclude too "rectangular" contours
        float ratio = 3;
        // Each unordered pair of sides is compared once. With ratio 3, sides of 100 and 350 give
        // 0.29, which is below 1/3, so the shape is rejected.
        for (int i=0; i< sides.length; i++) {
            for (int j=i+1; j< sides.length; j++) {
                float side_ratio = sides[i] / sides[j];
                if(side_ratio > ratio || side_ratio < (1 / ratio)) {
                    isGood = false;
                    return;
                }
            }
        }

        // calculate angles between edges
        angles = new float[]
                {   (float) (Math.PI - Math.acos(dirs_normalized[0].scalarMultiplie(dirs_normalized[1]))),
                        (float) (Math.PI - Math.acos(dirs_normalized[1].scalarMultiplie(dirs_normalized[2]))),
                        (float) (Math.PI - Math.acos(dirs_normalized[2].scalarMultiplie(dirs_normalized[3]))),
                        (float) (Math.PI - Math.acos(dirs_normalized[3].scalarMultiplie(dirs_normalized[0])))    };

        // exclude too sharp angles
        float pi_angle = (float) (Math.PI / 6);
        // dirs[i] points from corner i+1 back to corner i, and dirs[i+1] points into corner i+1.
        // The interior angle at corner i+1 is therefore PI minus the acos of scalarMultiplie on
        // the two unit directions. For a rectangle this gives PI/2 at every corner. Any angle
        // under 30 degrees rejects the shape.
        if(angles[0] < pi_angle || angles[1] < pi_angle || angles[2] < pi_angle || angles[3] < pi_angle)  {
            isGood = false;
            return;
        }

        // calculate area
        int triangle_area = 2;
        // Splits the quadrilateral along the diagonal from corner 1 to corner 3 into triangles
        // (0,1,3) and (2,1,3). Each vectorMutliply term covers one triangle's parallelogram.
        // Taking absolute values, adding them and halving gives the area.
        area = ((float) Math.abs(
                (corners[1].subtract(corners[0])).vectorMutliply(corners[3].subtract(corners[0] ))
        ) + (float) Math.abs(
                (corners[1].subtract(corners[2])).vectorMutliply(corners[3].subtract(corners[2] ))
        )) / triangle_area;

    }

    /********************Sobel density**********************/

    // calculate sobel density
    public void calculateSobelDensity(GrayU8 sobel) {
        // Sums Sobel values sampled along all four sides and divides by the perimeter. Because the
        // sample count grows with side length, this stops larger contours from scoring higher just
        // for having more samples.
        float total_sum = 0;
        for (int i = 0; i< dirs.length; i++) {
            float _step_ = 1f / (average_sobel_nodes_density * sides[i] + 1);
            // sum sobel values at sample points along the side
            for (float k = 0;  k < 1 + 0.5 * _step_; k += _step_) {
                // The bound k < 1 + 0.5·step lets the float loop reach k ≈ 1 despite rounding, so
                // both ends of each side are sampled. The next-corner index wraps from 3 to 0 to
                // close the shape.
                Vector2d int_point = corners[i].ratioPoint(corners[i + 1 == dirs.length ? 0 : i + 1], k);
                try {
                    // In BoofCV, get throws for coordinates outside the image, so an off-image
                    // sample is logged and adds nothing.
                    total_sum += (float) sobel.get((int) int_point.x, (int) int_point.y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        this.sobel_density = total_sum / perimeter;
    }

    /********************Canny density**********************/

    // calculate canny density
    public void calculate_canny_density(GrayU8 canny) {
        // Half-width, in pixels, of the band searched across each side.
        int t2 = 3;
        int total_sum = 0;
        for (int i = 0; i< dirs.length; i++) {
            float _step_ = 1f / (average_sobel_nodes_density * sides[i] + 1);
            // count sample points along the side that have a canny pixel nearby across the side
            for (float k = 0;  k < 1 + 0.5 * _step_; k += _step_) {
                Vector2d max_canny_searching_vector = corners[i].ratioPoint(corners[i + 1 == dirs.length ? 0 : i + 1], k);
                // Offsets q run from -3 to 2.5 in half-pixel steps along the vector from
                // getNormVector, so each sample checks up to 12 positions across the side.
                Vector2d perpendicular_vector = dirs_normalized[i].getNormVector();

                for (float q = -t2; q < t2; q += 0.5f) {
                    try {
                        Point2D_I32 canny_point = new Point2D_I32((int) (max_canny_searching_vector.x + q * perpendicular_vector.x),
                                (int) (max_canny_searching_vector.y + q * perpendicular_vector.y));
                        if(canny.get(canny_point.x, canny_point.y) > 0) {
                            total_sum++;
                            // Stopping at the first hit means each sample point adds at most 1.
                            // canny_density is therefore the number of supported samples per unit
                            // of perimeter.
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        this.canny_density = (float) total_sum / perimeter;
    }

    /*******************************************************************Searching corners****************************************************************/

    // search corners
    public void searchCorners() {
        // number of edges
        int num = 4;

        // finding corners: corner i is the intersection of edge i and the next edge
        corners = new Vector2d[num];
        int next;
        for (int i = 0; i < corners.length; i++) {
            next = i + 1;
            if(next==corners.length)
                next = 0;
            // Corner i joins edge i to edge (i+1) mod 4, so the edges must be given in order
            // around the shape; corners[3] closes edge 3 back to edge 0. Side i runs from corner i
            // to corner i+1, and its length becomes sides[i].
            corners[i] = LineIntersector.intersect(edges.get(i), edges.get(next));
        }

        // direction vectors of lines corresponding to sides
        dirs = new Vector2d[]
                { corners[0].subtract(corners[1]),
                        corners[1].subtract(corners[2]),
                        corners[2].subtract(corners[3]),
                        corners[3].subtract(corners[0])    };

        // normalized direction vectors
        dirs_normalized = new Vector2d[dirs.length];
        // These unit directions feed the angle test and the cross-side search in
        // calculate_canny_density.
        for (int i=0; i<dirs.length; i++)
            dirs_normalized[i] = dirs[i].normalizeVector();

        // lengths of sides
        sides = new float[]
                {   dirs[0].length(),
                        dirs[1].length(),
                        dirs[2].length(),
                        dirs[3].length() };

        // sides sum
        perimeter = sides[0] + sides[1] + sides[2] + sides[3];
    }

}
