/*
 * Represents a 2D line segment by its endpoints, a direction and a length, and provides helpers
 * for drawing, testing parallelism and finding intersections. The point-based constructors and
 * scale_and_translate all rebuild dir as end minus start and set length from
 * normalizeAndRetLength. isParallel, getLine and is_cross_by_line read that stored dir, so it must
 * be kept in step whenever the endpoints move.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.Structures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

import georegression.struct.line.LineParametric2D_F32;
import georegression.struct.point.Point2D_F32;
import georegression.struct.point.Vector2D_F32;

import java.io.Serializable;
import java.util.List;

public class Edge implements Serializable {
    public Vector2d start, end, dir;
    public float length;

    public Edge(float x1, float y1, float x2, float y2) {
        start = new Vector2d(x1, y1);
        end = new Vector2d(x2, y2);
        dir = end.subtract(start);
        // dir starts as end minus start, and normalizeAndRetLength's return value is stored as the
        // segment length.
        length = dir.normalizeAndRetLength();
    }


    public Edge(Vector2d start, Vector2d end) {
        if(this.start == null) this.start = new Vector2d(start);
        else this.start.setV(start);
        if(this.end == null) this.end = new Vector2d(end);
        else this.end.setV(end);
        dir = this.end.subtract(this.start);
        length = dir.normalizeAndRetLength();
    }


    public Edge(Edge iEdge) {
        this.start = new Vector2d(iEdge.start);
        this.end = new Vector2d(iEdge.end);
        dir = new Vector2d(iEdge.dir);
        // length is copied rather than recomputed, so it stays consistent with the copied dir.
        length = iEdge.length;
    }

    /********************************************************************DRAW EDGES ON CANVAS*************************************************************************/

    // draw edges on canvas
    public static void draw(List<Edge> edges, Canvas canvas) {draw(edges, canvas, 1, 1);}
    /**
     * main_img_scale_x scales each start point and small_img_scale_x scales each end point. The
     * two-argument overload passes 1 for both, so it draws raw coordinates.
     */
    public static void draw(List<Edge> edges, Canvas canvas, float main_img_scale_x, float small_img_scale_x) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setStrokeWidth(10);

        // colors cycle through ids 0..6
        int id = 0;
        for(Edge edge: edges)    {
            p.setColor(getColorFromId(id));
            canvas.drawLine(main_img_scale_x * edge.start.x, main_img_scale_x * edge.start.y,
                    small_img_scale_x * edge.end.x, small_img_scale_x * edge.end.y,
                    p);
            // id runs from 0 through 6 before resetting, so colors repeat every seven edges: red,
            // green, blue, cyan, black, yellow, then white from the default case.
            if(id > 5)    id = 0;
            else    id++;
        }
    }

    public static int getColorFromId(int line_id) {
        switch (line_id) {
            case 0:
                return Color.RED;
            case 1:
                return Color.GREEN;
            case 2:
                return Color.BLUE;
            case 3:
                return Color.CYAN;
            case 4:
                return Color.BLACK;
            case 5:
                return Color.YELLOW;

                default:    return Color.WHITE;
        }
    }



    /*******************************************************************************************************************************************************
     *******************************************************Find intersection and get upper intersected line********************************************
     *******************************************************************************************************************************************************/

    // check if two lines are parallel (angle below about 20 degrees)
    public static boolean isParallel(Edge edge1, Edge edge2) {
        // The absolute value makes edges that point in opposite directions count as parallel too.
        return Math.abs(edge1.dir.scalarMultiplie(edge2.dir)) > 0.9397f;
    }

    public LineParametric2D_F32 getLine() {
        LineParametric2D_F32 line =  new LineParametric2D_F32();
        line.p = new Point2D_F32(start.x, start.y);
        // The line's origin is start and its slope is this edge's stored dir, so parameter values
        // along it are in units of dir's length.
        line.slope = new Vector2D_F32(dir.x, dir.y);
        return line;
    }

    // intersect with line
    public Vector2d get_intersection_and_correct(Vector2d p, Vector2d o_dir) {
        // slope coefficient of line 2
        float K2 = o_dir.x / o_dir.y; // K = a / b

        // parameter t of the intersection point on this edge
        float t =  ((start.y - p.y) * K2 - start.x + p.x) / (dir.x - dir.y * K2);

        // find a point and correct start of the current edge
        return start.addReturnVector2d(dir.multiplyScalarRet(t));
    }

    // return point if intersect
    public Vector2d is_cross_by_line(Vector2d p, Vector2d o_dir) {
        // Pairs whose absolute direction product exceeds 0.7071, the cosine of 45 degrees, are
        // rejected before solving.
        float cos_epsilon = Math.abs(o_dir.normalizeVector().scalarMultiplie(dir));
        double bound = 0.7071;
        // Below, the other line is written as X - p.x = K2·(Y - p.y). Substituting X = start.x +
        // t·dir.x and Y = start.y + t·dir.y and solving gives t. u is the matching position along
        // o_dir measured from p, and both t and u must lie in [0, 1] for a crossing.
        if (cos_epsilon > bound) return null; // almost parallel lines

        // slope coefficient of line 2
        float K2 = o_dir.x / o_dir.y; // K = a / b

        // parameter t of the intersection point on this edge
        float t =  ((start.y - p.y) * K2 - start.x + p.x) / (dir.x - dir.y * K2);

        // parameter u of the intersection point on the other line
        float u =  ( start.x + dir.x * t - p.x) / o_dir.x;

        //return result of intersection
        if(u > 1 || u < 0 || t > 1 || t < 0)  return null;
        else
            return start.addReturnVector2d(dir.multiplyScalarRet(t));
    }

    /**
     * Scaling is applied before the offset, so dx and dy are in output units; with scale 2 and dx
     * 10, x = 5 becomes 20.
     */
    public void scale_and_translate(float scale_x, float scale_y, float dx, float dy) {
        start.multiplyScalar(scale_x, scale_y);
        end.multiplyScalar(scale_x, scale_y);
        start.offset(dx, dy);
        end.offset(dx, dy);
        // dir and length are rebuilt from the moved endpoints, because unequal scale_x and scale_y
        // change the direction as well as the length.
        dir = end.subtract(start);
        length = dir.normalizeAndRetLength();
    }
}
