/*
 * Static helpers that move contour points between coordinate frames, using static buffers shared
 * across all calls. normalizePoints fills srcPoints, and optionally auxPoints, with points taken
 * relative to an ImageBounds origin and rescaled to a given size. transformPoints maps those
 * stored points through a Matrix into the caller's arrays, so it needs a prior normalizePoints
 * covering at least as many points. rotatePoints cycles four corner values to renumber them after
 * a quarter turn.
 */
package com.alreno.photoscannerpdfpro.ForCheckContour;

import android.graphics.Matrix;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

public class ContourUtils {
    static Vector2d[] srcPoints = new Vector2d[4];
    static Vector2d[] auxPoints = new Vector2d[4];
    /**
     * Reused for every mapPoints call; it holds one point at a time.
     */
    static float[] mapBuffer = new float[2];

    public static void transformPoints(Matrix matrix, Vector2d[] p_Pnts, Vector2d[] p_auxPnts) {
        for (int i = 0; i < p_Pnts.length; ++i) {
            mapBuffer[0] = srcPoints[i].x;
            mapBuffer[1] = srcPoints[i].y;
            matrix.mapPoints(mapBuffer);
            p_Pnts[i].setV(mapBuffer[0], mapBuffer[1]);
            if (p_auxPnts!=null) {
                mapBuffer[0] = auxPoints[i].x;
                mapBuffer[1] = auxPoints[i].y;
                matrix.mapPoints(mapBuffer);
                p_auxPnts[i].setV(mapBuffer[0], mapBuffer[1]);
            }
        }
    }

    /**
     * Copies values between the existing objects rather than swapping references. Clockwise moves
     * each point to the next index, with 3 wrapping to 0; otherwise each index takes its
     * successor's value, with 0 wrapping to 3. Only indices 0 to 3 move.
     */
    public static void rotatePoints(Vector2d[] points, boolean clockwise) {
        Vector2d tmp=null;
        if(clockwise)
        {
            tmp = new Vector2d(points[3]);
            points[3].setV(points[2]);
            points[2].setV(points[1]);
            points[1].setV(points[0]);
            points[0].setV(tmp);
        }
        else
        {
            tmp = new Vector2d(points[0]);
            points[0].setV(points[1]);
            points[1].setV(points[2]);
            points[2].setV(points[3]);
            points[3].setV(tmp);
        }
    }

    public static void normalizePoints(Vector2d[] p_Pnts, Vector2d[] p_auxPnts, int boundsWidth, int boundsHeight, ImageBounds p_boundsChecker) {
        for (int i = 0; i < p_Pnts.length; ++i) {
            // With origin (0,100), scaled size 500x500 and bounds 1000x1000, the point (250,350)
            // is stored as (500,500).
            srcPoints[i] = new Vector2d(p_Pnts[i].subtract(p_boundsChecker.coordSystem.origin));
            srcPoints[i].multiplyScalar((float)boundsWidth/p_boundsChecker.scaledWidth, (float)boundsHeight /p_boundsChecker.scaledHeight);
            if (p_auxPnts!=null) {
                auxPoints[i] = new Vector2d(p_auxPnts[i].subtract(p_boundsChecker.coordSystem.origin));
                auxPoints[i].multiplyScalar((float)boundsWidth/p_boundsChecker.scaledWidth, (float)boundsHeight /p_boundsChecker.scaledHeight);
            }
        }
    }

    /**
     * Both sets turn in the same direction so paired entries keep matching indices; aux may be
     * null.
     */
    public static void rotatePointSets(Vector2d[] sources, Vector2d[] aux, boolean clockwise) {
        rotatePoints(sources, clockwise);
        if (aux != null) {
            rotatePoints(aux, clockwise);
        }
    }
}
