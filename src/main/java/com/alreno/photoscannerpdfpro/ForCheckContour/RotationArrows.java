/*
 * Builds four arrow shapes spaced a quarter turn apart around a centre point, with three
 * anti-aliased paints in the same blue and a 6 px stroke on the line and stroke paints. An Arrow
 * holds a start, an end, a 40 px direction and two 25 px head vectors turned 30 degrees either
 * side of it. buildArrows creates one arrow, turns it 45 degrees, and derives the other three by
 * repeated 90-degree rotations about the centre.
 */
package com.alreno.photoscannerpdfpro.ForCheckContour;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

public class RotationArrows {
    Paint linePaint=new Paint();
    Paint strokePaint=new Paint();
    Paint fillPaint=new Paint();
    Vector2d center=new Vector2d();
    Arrow[] arrows=new Arrow[4];

    public RotationArrows(){
        fillPaint.setColor(Dimensions.colorBlueAndroid);
        strokePaint.setColor(Dimensions.colorBlueAndroid);
        linePaint.setColor(Dimensions.colorBlueAndroid);
        strokePaint.setStrokeWidth(6);
        linePaint.setStrokeWidth(6);
        fillPaint.setAntiAlias(true);
        strokePaint.setAntiAlias(true);
        linePaint.setAntiAlias(true);
    }

    /**
     * Rotates about (0,0) by degrees and returns a new vector, leaving v unchanged.
     */
    public static Vector2d rotateVector(Vector2d v,float p_Angle)
    {
        Matrix m=new Matrix();
        float[] p=new float[]{v.x,v.y};
        m.setRotate(p_Angle);
        m.mapPoints(p);
        return new Vector2d(p[0],p[1]);
    }

    class Arrow
    {
        Vector2d start=new Vector2d();
        Vector2d end=new Vector2d();
        Vector2d direction=new Vector2d();
        Vector2d headLeft=new Vector2d();
        Vector2d headRight=new Vector2d();
        public Arrow(){}
        /**
         * s = (130,100) and e = (170,100) give direction (40,0), with the heads as 25 px vectors
         * at +30 and -30 degrees from it.
         */
        public void setEndpoints(Vector2d s,Vector2d e)
        {
            start.setV(s);
            end.setV(e);
            direction.setV(e.subtract(s));
            direction.normalize();
            direction.multiplyScalar(40);
            headLeft.setV(rotateVector(direction,30));
            headRight.setV(rotateVector(direction,-30));
            headLeft.normalize();
            headLeft.multiplyScalar(25);
            headRight.normalize();
            headRight.multiplyScalar(25);
        }

        /**
         * The start is rotated about center, and the end is placed 40 px further out along the ray
         * from center rather than along the old direction. A start 30 px right of center turned 90
         * degrees lands 30 px below it, with its end 70 px below.
         */
        public Arrow rotated(float p_Angle, Vector2d center)
        {
            Arrow rot=new Arrow();
            rot.direction.setV(rotateVector(direction,p_Angle));
            rot.headLeft.setV(rotateVector(headLeft,p_Angle));
            rot.headRight.setV(rotateVector(headRight,p_Angle));
            Vector2d tempV=new Vector2d(rotateVector(start.subtract(center),p_Angle));
            rot.start=center.addReturnVector2d(tempV);
            tempV.normalize();
            tempV.multiplyScalar(40);
            rot.end=rot.start.addReturnVector2d(tempV);
            return rot;
        }
    }

    /**
     * Each arrow starts 30 px from the centre, and the first is turned to 45 degrees, so the four
     * sit at 45, 135, 225 and 315 degrees.
     */
    public void buildArrows(Vector2d p_center)
    {
        center.setV(p_center);
        arrows[0]=new Arrow();
        arrows[0].setEndpoints(p_center.addReturnVector2d(new Vector2d(30,0)),p_center.addReturnVector2d(new Vector2d(70,0)));
        arrows[0]=arrows[0].rotated(45,center);
        arrows[1]=arrows[0].rotated(90,center);
        arrows[2]=arrows[1].rotated(90,center);
        arrows[3]=arrows[2].rotated(90,center);
    }
}
