/*
 * Finds which corner or edge midpoint of a ws by hs rectangle with its origin at (0,0) lies
 * nearest a point. It returns that index and the distance together in a NearestResult.
 */
package com.alreno.photoscannerpdfpro.Utils;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

public class NearestSideFinder {
    public static class NearestResult{
        public int index;
        public float distance;
        public NearestResult(int i, float d){
            index=i; distance=d;
        }
    }
    // corners in order (0,0), (ws,0), (ws,hs), (0,hs); ties go to the lower index
    public static NearestResult nearestCorner(Vector2d v, int ws, int hs) {
        float l0 = v.distance(0F, 0F);
        float w = ws;
        float l1 = v.distance(w, 0F);
        float h = hs;
        float l2 = v.distance(w, h);
        float l3 = v.distance(0F, h);
        if (l0 <= l1 && l0 <= l2 && l0 <= l3) {return new NearestResult(0, l0);}
        if (l1 <= l0 && l1 <= l2 && l1 <= l3) {return new NearestResult(1, l1);}
        if (l2 <= l0 && l2 <= l1 && l2 <= l3) {return new NearestResult(2, l2);}
        return new NearestResult(3, l3);
    }
    // edge midpoints in order top, right, bottom, left; ties go to the lower index
    public static NearestResult nearestEdge(Vector2d v, int ws, int hs) {
        // Integer division happens before the float conversion, so an odd width such as 1081 gives
        // 540, not 540.5; the same holds for halfH.
        float halfW = ws / 2;
        float l0 = v.distance(halfW, 0F);
        float halfH = hs / 2;
        float l1 = v.distance(ws, halfH);
        float l2 = v.distance(halfW, hs);
        float l3 = v.distance(0F, halfH);
        if (l0 <= l1 && l0 <= l2 && l0 <= l3) {return new NearestResult(0, l0);}
        if (l1 <= l0 && l1 <= l2 && l1 <= l3) {return new NearestResult(1, l1);}
        if (l2 <= l0 && l2 <= l1 && l2 <= l3) {return new NearestResult(2, l2);}
        return new NearestResult(3, l3);
    }
}
