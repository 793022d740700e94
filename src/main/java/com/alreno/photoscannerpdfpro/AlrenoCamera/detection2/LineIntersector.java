package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2;

import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Edge;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

import georegression.struct.line.LineParametric2D_F32;

/**
 * Intersection of two infinite lines, each given by a point and a direction. Parallel lines have
 * no intersection and give null.
 */
public class LineIntersector {

    public static Vector2d intersect(LineParametric2D_F32 a, LineParametric2D_F32 b) {
        return intersect(a.p.x, a.p.y, a.slope.x, a.slope.y, b.p.x, b.p.y, b.slope.x, b.slope.y);
    }

    /**
     * The edges are extended to full lines through their start points.
     */
    public static Vector2d intersect(Edge a, Edge b) {
        return intersect(a.start.x, a.start.y, a.dir.x, a.dir.y, b.start.x, b.start.y, b.dir.x, b.dir.y);
    }

    private static Vector2d intersect(float ax, float ay, float adx, float ady,
                                      float bx, float by, float bdx, float bdy) {
        // a + t*da = b + s*db, solved with 2D cross products
        float denominator = adx * bdy - ady * bdx;
        if (Math.abs(denominator) < 1e-9f * (Math.abs(adx) + Math.abs(ady)) * (Math.abs(bdx) + Math.abs(bdy))
                || denominator == 0f)
            return null;
        float t = ((bx - ax) * bdy - (by - ay) * bdx) / denominator;
        return new Vector2d(ax + t * adx, ay + t * ady);
    }
}
