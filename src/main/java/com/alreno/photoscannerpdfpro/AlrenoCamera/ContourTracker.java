package com.alreno.photoscannerpdfpro.AlrenoCamera;

import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;

/**
 * Steadies the contour between frames: when a new contour matches the previous one (same shape,
 * corners close together) their corners are averaged, so small jitter of the detection does not
 * move the outline; a contour that does not match starts over.
 */
public class ContourTracker {

    private Contour previous;

    public Contour processContour(Contour contour) {
        if (contour == null) return null;
        if (previous != null && matches(contour, previous)) {
            contour.merge(previous);
            contour.calculateLengthsAndAngles();
            contour.calculateArea();
        }
        previous = new Contour(contour);
        return contour;
    }

    /**
     * Corners must lie within a tenth of the side of a square of the same area.
     */
    public static boolean matches(Contour contour, Contour other) {
        if (other.area <= 0 || !contour.isVerySimilar(other)) return false;
        float tolerance = 0.1f * (float) Math.sqrt(other.area);
        return contour.p1.distance(other.p1) < tolerance && contour.p2.distance(other.p2) < tolerance
                && contour.p3.distance(other.p3) < tolerance && contour.p4.distance(other.p4) < tolerance;
    }
}
