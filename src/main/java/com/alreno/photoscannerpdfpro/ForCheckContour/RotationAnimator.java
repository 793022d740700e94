/*
 * Animates a quarter turn of the displayed image, and of the contour when one is present, on a
 * background thread. Each of 150 steps turns 0.6 degrees and blends the fit scale from the current
 * orientation to the swapped one. Each step writes into the static sharedMatrix and posts a
 * message so the handler invalidates the view on the thread that created this object. When the
 * turn ends, rotation is 0, 90, 180 or 270, bitmapWidth and bitmapHeight match the turned image,
 * and rotating is cleared.
 */
package com.alreno.photoscannerpdfpro.ForCheckContour;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alreno.photoscannerpdfpro.ForDimensions.ContourManager;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.PhotoEditor.PhotoEditorView;

import java.util.concurrent.TimeUnit;

public class RotationAnimator {

    View view;
    Bitmap bitmap;
    ContourManager contourManager;
    private Matrix matrix = new Matrix();
    public int rotation;
    boolean clockwise;
    public volatile boolean rotating;
    public int bitmapWidth;
    public int bitmapHeight;
    boolean useWidthFit;
    private boolean hasContour=true;
    /**
     * Static, so it is shared by every instance; each constructor resets it to the unrotated fit.
     */
    public static Matrix sharedMatrix=new Matrix();

    /**
     * Handler() binds to the looper of the creating thread, so invalidate runs there instead of on
     * the animation thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 0:{
                    view.invalidate();
                }
            }
        }
    };

    public RotationAnimator(View p_view,Bitmap p_bitmap,ContourManager p_ContManager) {

        view=p_view;
        bitmap=p_bitmap;
        contourManager=p_ContManager;

        setInitialMatrix(ContourManager._boundsChecker);
    }

    public RotationAnimator(PhotoEditorView p_view,Bitmap p_bitmap) {

        hasContour=false;
        view=p_view;
        bitmap=p_bitmap;

        setInitialMatrix(PhotoEditorView._boundsChecker);
    }


    /**
     * Returns the factor that fits width by height inside the view, by width when relatively wider
     * and by height otherwise, and records which in useWidthFit. A 2000x1000 bitmap in a 1000x1600
     * view gives 0.5.
     */
    private float computeScale(int width, int height) {
        //if image can be streched to fit in the view-ratio - then fit width
        useWidthFit=(float)width/height>(float)view.getWidth()/view.getHeight();
        if(useWidthFit)
            return (float)view.getWidth()/width;
        else
            return (float)view.getHeight()/height;
    }


    /**
     * Scales the bitmap to fit and moves it to the bounds origin, so the bounds must already be
     * set up; the rotation starts at 0.
     */
    private void setInitialMatrix(ImageBounds p_boundsChecker) {
        bitmapWidth = (int)bitmap.getWidth();
        bitmapHeight = (int)bitmap.getHeight();
        float scale = computeScale(bitmapWidth,bitmapHeight);
        sharedMatrix.setScale(scale,scale);
        sharedMatrix.postTranslate(p_boundsChecker.coordSystem.origin.x,p_boundsChecker.coordSystem.origin.y);
        rotation=0;
    }


    public void animateRotation(boolean p_clockwise) {
        // Set before the thread starts so isBusy is true immediately.
        rotating=true;
        clockwise=p_clockwise;
        final boolean isClockwise=p_clockwise;
        if(hasContour)
            contourManager.beforeRotate(bitmapWidth,bitmapHeight);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A second call's thread waits here until the first one finishes, so it starts
                // from the updated rotation and sizes.
                synchronized (bitmap) {
                    float tRot = 150;
                    int direction = (isClockwise) ? 1 : -1; //direction
                    // 90/150 gives 0.6 degrees per step; with 1 ms sleeps a turn takes at least
                    // 150 ms.
                    float deltaRot = direction * (90f / tRot);
                    float curRot = rotation;
                    float absRot = 0;
                    boolean changeSize = curRot == 0 || curRot == 180;
                    float endScale1=0;
                    float endScale2=0;
                    if (changeSize)
                    {        endScale1=computeScale(bitmapWidth,bitmapHeight);
                        endScale2=computeScale(bitmapHeight,bitmapWidth);
                    }
                    else
                    {
                        endScale1=computeScale(bitmapWidth,bitmapHeight);
                        endScale2=computeScale(bitmapHeight,bitmapWidth);
                    }
                    // The scale moves linearly between the two fits: endScale1 0.5 and endScale2
                    // 0.8 give 0.002 per step.
                    float curScale=endScale1;
                    float deltaScale=(endScale2-endScale1)/tRot;
                    for (int t = 0; t < tRot; ++t) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        curRot += deltaRot;
                        absRot += deltaRot;
                        curScale+=deltaScale;
                        synchronized (sharedMatrix) {
                            sharedMatrix.reset();
                            // Centres the bitmap on the origin, scales it, rotates it by the
                            // absolute angle curRot, then moves it to the view centre.
                            sharedMatrix.setTranslate(bitmap.getWidth() * -0.5f, bitmap.getHeight() * -0.5f);//step2
                            sharedMatrix.postScale(curScale,curScale);//step3
                            sharedMatrix.postRotate(curRot);//step4
                            sharedMatrix.postTranslate(view.getWidth() *0.5f, view.getHeight() *0.5f);
                            if (hasContour) {
                                // The contour matrix uses absRot, the angle turned so far in this
                                // turn, together with the size stored before the turn.
                                matrix.reset();
                                matrix.setTranslate(bitmapWidth * -0.5f, bitmapHeight * -0.5f);//step2
                                matrix.postScale(curScale,curScale);//step3
                                matrix.postRotate(absRot);//step4
                                matrix.postTranslate(view.getWidth() * 0.5f, view.getHeight() * 0.5f);

                                contourManager.rotateAngles(matrix);
                            }
                        }
                        handler.sendEmptyMessage(0);
                    }
                    //end correction
                    rotation = (isClockwise) ? rotation == 270 ? 0 : rotation + 90 : rotation <= 0 ? 270 : rotation - 90;
                    // Both matrices are set exactly to the end state, so 150 float increments
                    // cannot leave the image slightly off a right angle.
                    synchronized (sharedMatrix) {
                        sharedMatrix.reset();
                        sharedMatrix.setTranslate(bitmap.getWidth() * -0.5f, bitmap.getHeight() * -0.5f);//step2
                        sharedMatrix.postScale(endScale2,endScale2);//step3
                        sharedMatrix.postRotate(rotation);//step4
                        sharedMatrix.postTranslate(view.getWidth() *0.5f, view.getHeight() *0.5f);

                        if(hasContour)
                        {
                            matrix.reset();
                            matrix.setTranslate(bitmapWidth * -0.5f, bitmapHeight * -0.5f);//step2
                            matrix.postScale(endScale2,endScale2);//step3
                            matrix.postRotate(direction*90);//step4
                            matrix.postTranslate(view.getWidth()*0.5f, view.getHeight()*0.5f);

                            contourManager.rotateAngles(matrix);
                        }
                    }
                    handler.sendEmptyMessage(0);
                    // The sizes swap only when the turn started from 0 or 180, and they are read
                    // from Dimensions.bmpForDisplaying.
                    bitmapWidth = changeSize? Dimensions.bmpForDisplaying.getHeight():Dimensions.bmpForDisplaying.getWidth();
                    bitmapHeight = changeSize? Dimensions.bmpForDisplaying.getWidth():Dimensions.bmpForDisplaying.getHeight();
                    if(hasContour)
                        contourManager.afterRotate(isClockwise,bitmapWidth,bitmapHeight);
                    // Cleared last, after afterRotate, so isBusy stays true until the contour is
                    // final.
                    rotating=false;
                }
            }
        }).start();

    }
}
