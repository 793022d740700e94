package com.alreno.photoscannerpdfpro.AlrenoCamera.Structures;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.LineIntersector;

import georegression.struct.line.LineParametric2D_F32;

/**
 * An edge placed on an image of size w x h:
 * its line is clipped by the image borders to get start and end points.
 */
public class Edge_On_Image extends Edge {

    /**
     * Image size, set by the constructor before the frame sides are built.
     */
    public int h, w;
    /**
     * Per-instance frame sides; unlike Edge2D_in_src, edges of different images do not share them.
     */
    private static final int nNodes = 50;
    LineParametric2D_F32
            leftSide = new LineParametric2D_F32(),
            rightSide = new LineParametric2D_F32(),
            upSide = new LineParametric2D_F32(),
            downSide = new LineParametric2D_F32();

    /**
     * Builds the edge from an existing one on an image of size w x h
     * and finds where its line crosses the image borders
     */
    public Edge_On_Image (Edge e, int w, int h) {
        super(e);
        this.w = w;
        this.h = h;
        initScreenLines();
        // Replaces start and end with the clipped points; with fewer than two valid intersections
        // they keep their previous values.
        searchStartAndEndPoints(getLine(), start, end);
        length = end.distance(start);
    }
    private boolean checkPoint(Vector2d point){
        // A null is treated as a point outside, which covers an intersection that was not found.
        if (point == null) return false;
        if (point.x<-0.1f)
            return false;
        if (point.x > w +0.1f)
            return false;
        if (point.y<-0.1f)
            return false;
        if (point.y > h +0.1f)
            return false;
        return true;
    }

    /**
     * check is it border line or not
     * @return true if both a and b lie on the same side of the frame
     */
    private boolean check_border_line (Vector2d a, Vector2d b) {
        if (is_coincide_with_line (a, leftSide) && is_coincide_with_line (b, leftSide))
            return true;
        if (is_coincide_with_line (a, rightSide) && is_coincide_with_line (b, rightSide))
            return true;
        if (is_coincide_with_line (a, upSide) && is_coincide_with_line (b, upSide))
            return true;
        if (is_coincide_with_line (a, downSide) && is_coincide_with_line (b, downSide))
            return true;
        return false;
    }

    /**
     * Создание сторон границ для рисования
     */
    private void initScreenLines (){
        leftSide.p.set(0, 0);
        leftSide.slope.set(0, 1);

        rightSide.p.set(w, h);
        rightSide.slope.set(0, -1);

        upSide.p.set(w, 0);
        upSide.slope.set(-1, 0);

        downSide.p.set(0, h);
        downSide.slope.set(1, 0);
    }
    /**
     * Проверка точки на принадлежность линии
     * @param p Vector2d
     * @param line LineParametric2D_F32
     * @return true (false) если точка принадлежит (не принадлежит) линии
     */
    private boolean is_coincide_with_line (Vector2d p, LineParametric2D_F32 line)
    {
        Vector2d pl = p.subtract(line.p.x, line.p.y).normalizeVector();
        double a = pl.scalarMultiplie(line.slope.x, line.slope.y);
        // Points within 0.0001 of parallel to the side count as lying on it; the comparison is
        // done on direction only, not on distance.
        return Math.abs(Math.abs(a)-1)<0.0001;
    }
    private void searchStartAndEndPoints (LineParametric2D_F32 _line, Vector2d startPoint, Vector2d endPoint){
        Vector2d[] intersectionPoints = new Vector2d[4];
        intersectionPoints[0] = LineIntersector.intersect(_line,leftSide);
        intersectionPoints[1] = LineIntersector.intersect(_line,rightSide);
        intersectionPoints[2] = LineIntersector.intersect(_line, upSide);
        intersectionPoints[3] = LineIntersector.intersect(_line, downSide);


        // The first valid crossing in the order left, right, top, bottom becomes the start and the
        // last becomes the end.
        boolean isTakenStart = true;
        if(!checkPoint(intersectionPoints[0])) intersectionPoints[0] = null;
        if(!checkPoint(intersectionPoints[1])) intersectionPoints[1] = null;
        if(!checkPoint(intersectionPoints[2])) intersectionPoints[2] = null;
        if(!checkPoint(intersectionPoints[3])) intersectionPoints[3] = null;

        for(int i = 0; i< 4; i++) {
            if (intersectionPoints[i] != null) {
                if (isTakenStart) {
                    startPoint.setV(intersectionPoints[i]);
                    isTakenStart = false;
                } else endPoint.setV(intersectionPoints[i]);
            }
        }
    }

}
