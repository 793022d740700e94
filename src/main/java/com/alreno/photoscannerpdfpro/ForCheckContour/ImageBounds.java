/*
 * Fits an image of a given size into a view with its aspect ratio kept, centred along the spare
 * axis. It records the fitted size, the origin as a local coordinate system, the scale factors,
 * and an outer rectangle plus an inner one inset by 4 px. clampPoint pins a point to the fitted
 * area and tells a ForTouch which axes were clamped, isOutside tests the same area, and getCorners
 * returns its four corners. setup must run first because every method reads fields it sets.
 */
package com.alreno.photoscannerpdfpro.ForCheckContour;

import android.graphics.RectF;

import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.LSC;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

public class ImageBounds {

    public int viewWidth, viewHeight;
    int imageWidth, imageHeight;
    public float imageAspect;
    public float viewAspect;
    boolean fitWidth;
    public int scaledWidth;
    public int scaledHeight;
    public float fitScaleX,fitScaleY;
    public RectF innerRect=new RectF();
    public RectF outerRect=new RectF();
    public LSC coordSystem=new LSC();
    /**
     * Scratch point reused by clampPoint and isOutside.
     */
    Vector2d localPoint=new Vector2d();

    public ImageBounds(){}
    public void setup(int p_width,int p_height,int imgW, int imgH)
    {
        viewWidth=p_width;
        viewHeight=p_height;
        imageWidth=imgW;
        imageHeight=imgH;
        imageAspect = (float)imageWidth/imageHeight;
        viewAspect = (float)viewWidth/viewHeight;
        // Fits by width when the image is relatively wider than the view. A 2000x1000 image
        // (aspect 2) in a 1080x1920 view (0.5625) gets scaledHeight 540 and origin y (1920-540)/2
        // = 690.
        fitWidth = imageAspect>=viewAspect;
        if(fitWidth){

            //fitted picture
            scaledHeight = (int)(viewWidth * (1/imageAspect));
            coordSystem.origin.setV(0,(viewHeight - scaledHeight)/2);
            coordSystem.xAxis.setV(1,0);
            coordSystem.yAxis.setV(0,1);
            coordSystem.findoriginToLSC();
            scaledWidth = viewWidth;
        }else{
            // Otherwise it fits by height and centres horizontally; integer division may leave the
            // origin one pixel left of exact centre.
            scaledWidth = (int)(viewHeight * imageAspect);
            coordSystem.origin.setV((viewWidth - scaledWidth)/2,0);
            coordSystem.xAxis.setV(1,0);
            coordSystem.yAxis.setV(0,1);
            coordSystem.findoriginToLSC();
            scaledHeight = viewHeight;
        }
        // Displayed pixels per image pixel on each axis.
        fitScaleX=(float) scaledWidth /imageWidth;
        fitScaleY=(float) scaledHeight /imageHeight;
        innerRect.set(coordSystem.origin.x,coordSystem.origin.y,coordSystem.origin.x+scaledWidth,coordSystem.origin.y+scaledHeight);
        outerRect.set(innerRect);
        innerRect.left+=4;
        innerRect.right-=4;
        innerRect.top+=4;
        innerRect.bottom-=4;
    }

    /**
     * Moves the rectangle without resizing it so it lies within 0..imageWidth by 0..imageHeight,
     * and zeroes the matching center component for each side it moves. Because the right and
     * bottom checks run last, a rectangle larger than the image ends aligned to the right and
     * bottom edges.
     */
    public void clampRect(RectF r,Vector2d center)
    {
        if(r.left<0)
        {
            r.right-=r.left;
            r.left=0;
            center.x=0;
        }
        if(r.top<0)
        {
            r.bottom-=r.top;
            r.top=0;
            center.y=0;
        }
        if(r.bottom>imageHeight)
        {
            r.top+=(imageHeight-r.bottom);
            r.bottom=imageHeight;
            center.y=0;
        }
        if(r.right>imageWidth)
        {
            r.left+=(imageWidth-r.right);
            r.right=imageWidth;
            center.x=0;
        }
    }
    /**
     * Clamps the point in place to the fitted area in local coordinates. When a ForTouch is given,
     * each axis flag is set true if that axis was clamped and false otherwise; null is allowed.
     */
    public void clampPoint(Vector2d point,ForTouch touch_to_boundsSynch)
    {
        coordSystem.pointToLocalSC(point,localPoint);
        //clamp x
        if(localPoint.x<0)
        {
            if (touch_to_boundsSynch!=null)
                touch_to_boundsSynch.canSetZoomRegime_X=true;
            localPoint.x=0;
        }
        else
        if(localPoint.x>scaledWidth)
        {
            if (touch_to_boundsSynch!=null)
                touch_to_boundsSynch.canSetZoomRegime_X=true;
            localPoint.x=scaledWidth;
        }
        else
            if (touch_to_boundsSynch!=null)
                touch_to_boundsSynch.canSetZoomRegime_X=false;

        //clamp y
        if(localPoint.y<0)
        {
            if (touch_to_boundsSynch!=null)
                touch_to_boundsSynch.canSetZoomRegime_Y =true;
            localPoint.y=0;
        }
        else
        if(localPoint.y>scaledHeight)
        {
            if (touch_to_boundsSynch!=null)
                touch_to_boundsSynch.canSetZoomRegime_Y =true;
            localPoint.y=scaledHeight;
        }
        else
            if (touch_to_boundsSynch!=null)
                touch_to_boundsSynch.canSetZoomRegime_Y =false;
        coordSystem.pointToGlobalSC(localPoint,point);
    }

    //get Image-bounds corners
    public void getCorners(Vector2d[] corners)
    {
        corners[0].setV(coordSystem.origin);//c0
        corners[1].setV(coordSystem.origin.x+scaledWidth,coordSystem.origin.y);//c1
        corners[2].setV(coordSystem.origin.x+scaledWidth,coordSystem.origin.y+scaledHeight);//c2
        corners[3].setV(coordSystem.origin.x,coordSystem.origin.y+scaledHeight);//c3
    }

    /**
     * Points lying exactly on an edge count as inside.
     */
    public boolean isOutside(Vector2d point)
    {
        coordSystem.pointToLocalSC(point,localPoint);
        return
                localPoint.x<0||
                        localPoint.x>scaledWidth||
                        localPoint.y<0||
                        localPoint.y>scaledHeight;
    }

}
