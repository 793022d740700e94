/*
 * Keeps a zoom viewport (a RectF in view pixels) that selects which part of a view's content is
 * shown, and changes it from touch input. Pinch and one-finger drag change it directly on the UI
 * thread. Double tap starts a background thread that animates it toward a fixed zoom around the
 * tap or back to the full view, and each frame posts a redraw through a Handler. The draw methods
 * turn the viewport into a source rect or a matrix and print the zoom factor. attachWithSource or
 * attach must run first, because they supply the view, the sizes, the ImageBounds and the gesture
 * detector. Swiping in the pager is switched off while zoomed or pinching through the static
 * CustomViewPager.swipeable flag.
 */
package com.alreno.photoscannerpdfpro.ForCheckContour;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForSlider.CustomViewPager;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

import java.util.concurrent.TimeUnit;

public class ZoomController {
    //Zooming/draging values
    private static Paint borderPaint = new Paint(), textPaint = new Paint();
    private static int TEXT_SIZE = 60;
    /**
     * The label is drawn TEXT_SIZE+20 = 80 px right of the preview's left edge, with its baseline
     * TEXT_SIZE-2 = 58 px below the top. The centre alignment makes the x value the middle of the
     * text.
     */
    private static int labelOffsetX = TEXT_SIZE+20, labelOffsetY = TEXT_SIZE-2;
    /**
     * Each animation runs this many steps with a 1 ms sleep per step, so one pass takes at least
     * 150 ms plus the scheduling delay.
     */
    private static final long animZoomDur = 150L; // animation frames
    static {
        borderPaint.setStrokeWidth(10);
        borderPaint.setColor(Dimensions.colorBlueAndroid);
        borderPaint.setAlpha(200);
        borderPaint.setAntiAlias(true);

        textPaint.setColor(Dimensions.colorBlueAndroid);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha(200);
    }


    /**
     * Target zoom factor for animateZoomTo. The half-size of the target viewport is
     * width/(2*scale).
     */
    private float scale; // Current scale
    public int zoomerId;
    /**
     * Slot 0 is filled on the first finger down and slot 1 on the second. Each slot stores the
     * pointer index used to read the event's coordinates.
     */
    ForTouch[] touches = new ForTouch[2]; // up to 2 touches
    /**
     * Supplies the image aspect ratio, the scaled size, the coordinate origin and clampRect. Touch
     * handling and applyZoom dereference it, so it must be attached before use.
     */
    ImageBounds contour; // Reference to the base bounds
    private Rect viewRect = new Rect();

    //Viewport coordinates in screen
    public int viewWidth, viewHeight;
    /**
     * Written by the animation threads and by the UI thread. The volatile keyword covers only the
     * reference, not the four edge values.
     */
    public volatile RectF viewport = new RectF();
    public boolean isZoomed;
    public volatile boolean isAnimating;

    /**
     * pivot stores the raw double-tap point. focusOffset is that point mapped to view pixels and
     * then clamped to become the centre of the target viewport.
     */
    private Vector2d pivot = new Vector2d(), focusOffset = new Vector2d(); //Works with zoom, move, scroll

    private View view; // Reference to the view

    /**
     * Stored by attachWithSource and not read by any of the methods here.
     */
    private ZoomSource source; // Where this zoom instance is used

    public enum ZoomSource {
        PAGER, CHECK_CONTOUR_ACTIVITY, SHARE_IMAGE_ACTIVITY,
        PHOTO_EDITOR_ERASER, PHOTO_EDITOR_FILTERS, PHOTO_EDITOR_PAINT,
        PHOTO_EDITOR_SIGN, PHOTO_EDITOR_STAMP, PHOTO_EDITOR_TEXT, PHOTO_EDITOR_VIEW
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this controller.
     * Message 0 from the animation threads therefore runs view.invalidate() on that thread,
     * normally the UI thread.
     */
    Handler redrawHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 0:
                    view.invalidate();
                    break;
            }
        }
    };

    public GestureDetector gestureDetector; // Detects double taps

    /**
     * Sets both touch slots to their cleared state. The view, sizes and viewport stay unset until
     * attachWithSource or attach is called.
     */
    public ZoomController() {
        for (int i = 0; i < touches.length; i++) {
            touches[i] = new ForTouch();
            touches[i].clearValues();
        }

        isZoomed = false;
        isAnimating = false;
        // Resets the shared static border paint's colour each time an instance is built.
        borderPaint.setColor(Dimensions.colorBlueAndroid);
    }

    /**
     * Moves each edge of the viewport back to the view's edges in equal steps on a worker thread.
     * At the end it calls resetViewport, which clears isAnimating and isZoomed.
     */
    public void animateReset(){
        isAnimating = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // calculate reset animation part
                float toLeft = ((float)(viewport.left)/animZoomDur); // pixels per frame
                float toRight = ((float)(viewWidth-viewport.right)/animZoomDur);
                float toTop = ((float)(viewport.top)/animZoomDur);
                float toBottom = ((float)(viewHeight-viewport.bottom)/animZoomDur);
                // Summed floats drift a little from the exact edges. The resetViewport call after
                // the loop snaps them to 0 and the view size.
                for (long frame = 0; frame < animZoomDur; ++frame){
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } // sleep to make a frame time~=1ms
                    // animate
                    viewport.left -= toLeft;
                    viewport.right += toRight;
                    viewport.top -= toTop;
                    viewport.bottom += toBottom;
                    redrawHandler.sendEmptyMessage(0);
                }
                resetViewport();
                // Swiping is re-enabled only when a pager instance exists.
                if(PagerActivity.pager!=null)
                    CustomViewPager.swipeable = true;
            }
        })
                .start();
    }
    /**
     * touch_scale is a relative factor such as 1.1. It is added to the current absolute scale,
     * which is viewWidth divided by the viewport width. The viewport then shrinks or grows around
     * its own centre.
     */
    public void applyZoom(float touch_scale) {
        float top = viewport.top, left = viewport.left, right = viewport.right, bottom = viewport.bottom;

        // Example: viewWidth 1000, viewport width 500 (scale 2), touch_scale 1.1 gives 2 + 0.1 =
        // 2.1. The new width is 1000/2.1 ≈ 476.2, so each side moves inward by about 11.9 px.
        float globalScale = (viewWidth / viewport.width()) + (touch_scale - 1.0f);

        float eff_width = viewWidth / globalScale;
        float aspectRatio = contour.imageAspect;
        // The height comes from the image aspect ratio, not from the current viewport height.
        // Every zoom step therefore forces the viewport to the image's proportions.
        float eff_height = eff_width * (1.0f / aspectRatio);

        float width_delta = (viewport.width() - eff_width) / 2.0f;
        float height_delta = (viewport.height() - eff_height) / 2.0f;

        if (globalScale > 1.0f) {
            // Zooming in stops once the viewport is narrower than a tenth of the view, which
            // limits zoom to about 10x. The last step may overshoot that limit a little.
            if (viewport.width() > viewWidth / 10) {
                left += width_delta;
                right -= width_delta;
                top += height_delta;
                bottom -= height_delta;
                isZoomed = true;
            }
        } else {
            left += width_delta;
            right -= width_delta;
            top += height_delta;
            bottom -= height_delta;
            // Проверяем, выходит ли изображение за границы; если да,
            // отключаем свайп, иначе сбрасываем масштаб
            boolean outX1 = left > 0;
            boolean outX2 = right < viewWidth;
            boolean outY2 = bottom < viewHeight;
            boolean outY1 = top > 0;
            boolean out = (outX1 || outX2 || outY1 || outY2);
            // The view resets to full size (not zoomed) when no edge lies inside the view, or when
            // the viewport already spans the full height or the full width. Otherwise part of the
            // view is uncovered, and pager swiping is turned off.
            if (!out || (!outY1 && !outY2) || (!outX1 && !outX2))
            {
                isZoomed = false;
                left = 0;
                right = viewWidth;
                top = 0;
                bottom = viewHeight;
            }
            else
            {
                if (PagerActivity.pager != null && CustomViewPager.swipeable){
                    CustomViewPager.swipeable = false;
                }
            }
        }

        // All edges are written together at the end, so the checks above work on local copies and
        // never on a half-updated viewport.
        viewport.left = left;
        viewport.right = right;
        viewport.top = top;
        viewport.bottom = bottom;
    }

    /**
     * Turns off pager swiping, maps the tap point from contour coordinates to view pixels, and
     * animates to a viewport that is 1/zoomd of the current size. The animation runs on a worker
     * thread.
     */
    public void animateZoomTo(float mX, float mY, int contourWidth, int contourHeight, Vector2d originalTransf, int zoomd)
    {
        if(PagerActivity.pager!=null)
            CustomViewPager.swipeable = false;
        isAnimating = true;

        pivot.setV(mX, mY);
        scale = zoomd;
        float x = mX - originalTransf.x;
        float y = mY - originalTransf.y;

        // Example: tap x=500 with origin x=100 and contourWidth 800 on a 1000 px view gives
        // (500-100)*1000/800 = 500.
        x = x * this.viewWidth / contourWidth;
        y = y * this.viewHeight / contourHeight;

        focusOffset.setV(x, y);
        isZoomed = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                float width = viewport.width();
                float height = viewport.height();
                // half-size of the target viewport
                float vw2 = width / (2 * scale);
                float vh2 = height / (2 * scale);

                // These checks move the centre so the target rect lies inside the view. Example:
                // viewWidth 1000, scale 10 gives vw2=50. A centre x of 20 is moved to 50, so the
                // target is 0 to 100.
                if (focusOffset.x + vw2 > viewWidth)
                {
                    focusOffset.x = (viewWidth - vw2);
                }
                if (focusOffset.x - vw2 < 0)
                {
                    focusOffset.x = vw2;
                }

                if (focusOffset.y + vh2 > viewHeight)
                {
                    focusOffset.y = (viewHeight - vh2);
                }
                if (focusOffset.y - vh2 < 0)
                {
                    focusOffset.y = vh2;
                }

                // calculate the zooming animation part
                float toLeft = ((focusOffset.x-vw2)/animZoomDur);
                // The step sizes are measured from the view's edges to the target edges, which
                // assumes the viewport starts at the full view.
                float toRight = (((float)viewWidth-(focusOffset.x+vw2))/animZoomDur);
                float toTop = ((focusOffset.y-vh2)/animZoomDur);
                float toBottom = (((float)viewHeight-(focusOffset.y+vh2))/animZoomDur);

                for (long frame = 0; frame < animZoomDur; ++frame){
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // animate
                    viewport.left += toLeft;
                    viewport.right -= toRight;
                    viewport.top += toTop;
                    viewport.bottom -= toBottom;

                    redrawHandler.sendEmptyMessage(0);
                }

                // The edges are snapped to whole-pixel targets so that the float drift from the
                // steps does not remain. isAnimating is cleared only after the snap, so touch
                // moves stay blocked until it completes.
                viewport.left = (int) (focusOffset.x-vw2);
                viewport.right = (int) (focusOffset.x+vw2);
                viewport.top = (int) (focusOffset.y -vh2);
                viewport.bottom = (int) (focusOffset.y+vh2);
                isAnimating = false;
            }
        }).start();
    }

    /**
     * draws the image in given rect with preview border
     * @param ct canvas
     * @param toRect where to draw
     */
    public void drawPreview(Bitmap bitmap, Canvas ct, RectF borderRect, RectF toRect){
        // The viewport edges are cast to ints and used directly as the bitmap source rect. This
        // matches only when the bitmap has the same pixel size as the view.
        ct.drawRect(borderRect, borderPaint);
        bitmapSrcRect.set((int) viewport.left, (int) viewport.top, (int) viewport.right, (int) viewport.bottom);
        ct.drawBitmap(bitmap, bitmapSrcRect, toRect, null);

        // The zoom label is the bitmap width over the viewport width, cut to 5 characters. For
        // example, 1000/300 gives "x3.3333333", shown as "x3.33".
        String zoomStr = "x" + String.valueOf(bitmap.getWidth() / viewport.width());
        ct.drawText(zoomStr.substring(0, Math.min(5, zoomStr.length())), toRect.left+labelOffsetX, toRect.top+labelOffsetY, textPaint);
    }
    /**
     * Draws the whole bitmap through a matrix instead of a source rect, so that rotation can be
     * applied.
     */
    public void drawRotatedPreview(Bitmap bitmap, Canvas ct, RectF borderRect, RectF toRect, int orgWidth, int orgHeight, int angle){
        // The first factor is orgWidth/viewport.width. Multiplied by scaledWidth/orgWidth it
        // becomes scaledWidth/viewport.width.
        float square_Scale = orgWidth / viewport.width();

        drawMatrix.reset();
        // The matrix centres the bitmap on the origin so that the scale and rotation act about its
        // middle. It then moves the scaled org-sized rect to the centre of the view.
        drawMatrix.setTranslate(-0.5f * bitmap.getWidth(), -0.5f * bitmap.getHeight());
        square_Scale *= contour.scaledWidth / (float) orgWidth;
        drawMatrix.postScale(square_Scale, square_Scale);
        drawMatrix.postRotate(angle);
        drawMatrix.postTranslate(0.5f * orgWidth * square_Scale, 0.5f * orgHeight * square_Scale);
        drawMatrix.postTranslate(0.5f * ( view.getWidth() - square_Scale * orgWidth ), 0.5f * ( view.getHeight() - square_Scale * orgHeight ) );
        float negHalfScale = - square_Scale * 0.5f;
        // This shifts the image so that the viewport's centre lands at the view's centre. Example:
        // orgWidth 1000, left 200, right 600 gives 200-400 = -200, a shift of 100*scale. That is
        // the 500-400 gap between the centres.
        drawMatrix.postTranslate(negHalfScale * (viewport.left - (orgWidth - viewport.right) ), negHalfScale * (viewport.top - (orgHeight - viewport.bottom) ) );
        ct.drawRect(borderRect, borderPaint);
        ct.drawBitmap(bitmap, drawMatrix, null);

        String zoomStr = "x" + String.valueOf(bitmap.getWidth() / viewport.width());
        ct.drawText(zoomStr.substring(0, Math.min(5, zoomStr.length())), toRect.left+labelOffsetX, toRect.top+labelOffsetY, textPaint);
    }

    /**
     * Reused by the draw and touch methods to avoid allocating on each frame or event.
     */
    Rect bitmapSrcRect = new Rect();
    Matrix drawMatrix = new Matrix();
    Vector2d currentTouch = new Vector2d();
    Vector2d midpoint = new Vector2d();

    /**
     * Updates the viewport if the view was resized (Rotation of the device or other)
     * @param view where this Zoom instance will be attached
     * @param viewWidth new view's width
     * @param viewHeight new view's height
     * @param contour main image metadata (basic bound of the image)
     */
    public void attach(View view, int viewWidth, int viewHeight, ImageBounds contour) {
        this.contour = contour;
        this.view = view;

        float wNew = viewWidth;
        float hNew = viewHeight;
        // Change vp size if view size changed
        float wRatio = wNew / this.viewWidth;
        float hRatio = hNew / this.viewHeight;
        // Each edge is scaled by the new size divided by the old size. The old size comes from the
        // earlier attach, so the viewport keeps the same relative region after a resize or
        // rotation.
        viewport.set(viewport.left * wRatio, viewport.top * hRatio, viewport.right * wRatio, viewport.bottom * hRatio);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        // Unlike attachWithSource, this keeps an existing detector and does not reset the zoom
        // state.
        if (gestureDetector == null)
            gestureDetector = new GestureDetector(view.getContext(), new GestureListener());

        viewRect = new Rect(0, 0, this.view.getWidth(), this.view.getHeight());

        AppData.logError(AppData.logTag, "(Zoomer static_init HQ with id = " + String.valueOf(zoomerId) + ") image ratio = " + String.valueOf(wNew / hNew));
    }

    /**
     * Creates the a viewport if the view with it was created for the first time
     * @param view where this Zoom instance will be attached
     * @param viewWidth view's width
     * @param viewHeight view's height
     * @param contour main image metadata (basic bound of the image)
     * @param source the place from where the zoomer was called
     */
    public void attachWithSource(View view, int viewWidth, int viewHeight, ImageBounds contour, ZoomSource source){
        this.contour = contour;
        this.source = source;
        this.isZoomed = false;
        this.isAnimating = false;

        this.view = view;

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        /** Init housekeeping values **/
        try {
            // A new detector is built on each call. If building it fails, the error is printed and
            // the field keeps its previous value.
            this.gestureDetector = new GestureDetector(view.getContext(), new GestureListener());
        } catch (Exception e){
            e.printStackTrace();
        }

        viewRect = new Rect(0, 0, this.view.getWidth(), this.view.getHeight());

        // The viewport starts as the whole view, which is scale 1 and not zoomed.
        viewport.set(0, 0, this.viewWidth, this.viewHeight); // Setup viewport with whole view size

        scale = 1.0f;

        AppData.logError(AppData.logTag, "(Zoomer static_init with id = " + String.valueOf(zoomerId) + ") image ratio = " + String.valueOf((float) viewWidth / viewHeight));
    }

    /**
     * Zooms by the ratio of this finger's distance from the midpoint now to its distance before.
     * For example, 110 px now against 100 px before gives 1.1. The finger's movement and new
     * position are then recorded for the next event.
     */
    public void applyPinch(ForTouch touch, Vector2d midPoint, Vector2d currentTouch)
    {
        float scale = currentTouch.distance(midPoint) / touch.oldTouchPos.distance(midPoint);
        applyZoom(scale);

        touch.deltaTranslation.setV(currentTouch.subtract(touch.oldTouchPos));
        touch.oldTouchPos.setV(currentTouch);
    }

    /**
     * The viewport moves against the finger, so the content appears to follow it.
     */
    public void pan(Vector2d delta) {
        viewport.offset(-delta.x, -delta.y);
    }


    /**
     * Records whether a second finger went down during the current gesture, so that lifting all
     * fingers can re-enable swiping.
     */
    private boolean isMultiTouch = false;
    public boolean handleTouch(MotionEvent event, ImageBounds contour)
    {
        int pointerCount = event.getPointerCount();
        int pointerIndex = event.getActionIndex();
        // Any multi-finger contact turns off pager swiping straight away, even before the pinch
        // changes the viewport.
        if(PagerActivity.pager!=null && pointerCount >= 2 ) {
            CustomViewPager.swipeable = false;
            view.invalidate();
        }
        /** First handoff to gesture s **/
        if (this.gestureDetector != null)
            gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN: /** It sends an event with index 0 irrespective of the finger if even a single finger touched screen **/
                isMultiTouch = false;
                // The first finger always goes into slot 0, and the midpoint starts at its
                // position.
                touches[0].index = pointerIndex; touches[0].isActive = true; touches[0].startTimeTouch = System.currentTimeMillis();

                midpoint.setV(event.getX(pointerIndex), event.getY(pointerIndex));
                touches[0].oldTouchPos.setV(event.getX(pointerIndex), event.getY(pointerIndex));

                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                /** It sends an event with index 1 if more than one finger touched screen **/
                for (int i = 0; i < touches.length; i++) {
                    if (!touches[i].isActive) {
                        // When the new pointer takes index 0, the existing pointer moves to index
                        // 1, so slot 1's stored index is updated to match.
                        if (pointerIndex == 0) touches[1].index = 1;
                        touches[i].index = pointerIndex;
                        touches[i].isActive = true;
                        touches[i].startTimeTouch = System.currentTimeMillis();

                        touches[i].oldTouchPos.setV(event.getX(pointerIndex), event.getY(pointerIndex));
                        break;
                    }
                }
                /** touch more than 1 finger **/
                isMultiTouch = true;
                // The new midpoint is the average of the previous midpoint and the new finger.
                // With two fingers that is their centre.
                midpoint.add(event.getX(pointerIndex), event.getY(pointerIndex));
                // the zooming center
                midpoint.divideScalar(2);

                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored while an animation thread owns the viewport.
                if (isAnimating) return true;
                for (int i = 0; i < touches.length; i++)
                {
                    if (touches[i].isActive && touches[i].canTouchMove)
                    {
                        // With two or more pointers down, each active slot applies its own pinch,
                        // so applyZoom runs once per finger on each move event.
                        if (pointerCount > 1){
                            currentTouch.setV(event.getX(touches[i].index), event.getY(touches[i].index));
                            applyPinch(touches[i], midpoint, currentTouch);
                            contour.clampRect(viewport, touches[i].deltaTranslation);
                        }
                        else {
                            currentTouch.setV(event.getX(touches[i].index), event.getY(touches[i].index));
                            touches[i].deltaTranslation.setV(currentTouch.subtract(touches[i].oldTouchPos));

                            // Panning only while zoomed in
                            if (!isZoomed) {
                                // When not zoomed, a drag neither updates oldTouchPos nor redraws.
                                // The pager keeps the swipe gesture.
                                continue;
                            }
                            // The finger delta in screen pixels is converted to viewport units by
                            // the ratio of viewport size to scaled image size before panning.
                            touches[i].deltaTranslation.multiplyScalar(viewport.width() / contour.scaledWidth, viewport.height() / contour.scaledHeight);
                            pan(touches[i].deltaTranslation);
                            contour.clampRect(viewport, touches[i].deltaTranslation);
                            touches[i].oldTouchPos.setV(currentTouch);
                        }
                        view.invalidate();
                    }
                }
                // The midpoint is rebuilt from the active touches and divided by their count.
                midpoint.setV(0, 0);
                int activeTouches = 0;
                for (int i = 0; i < touches.length; i++)
                    if (touches[i].isActive && touches[i].canTouchMove) {
                        midpoint.add(touches[i].oldTouchPos);
                        activeTouches++;
                    }

                // With no active touches the division is skipped and the midpoint stays at (0,0).
                if (activeTouches > 0) midpoint.divideScalar(activeTouches);// the zooming center
                return true;
            case MotionEvent.ACTION_UP: // No more touches
                // Both slots are cleared on the final lift, whatever pointers were tracked.
                if (touches[0].isActive) touches[0].clearValues();
                if (touches[1].isActive) touches[1].clearValues();
                // Swiping would be enabled
                if(isMultiTouch) {
                    // After a pinch that ended at full view, pager swiping is turned back on. A
                    // still-zoomed view keeps it off.
                    if(!isZoomed && PagerActivity.pager!=null && !CustomViewPager.swipeable)
                        CustomViewPager.swipeable = true;
                    isMultiTouch = false;
                }
                view.invalidate();
                return true;
            // POINTER UP - if one finger still remains
            case MotionEvent.ACTION_POINTER_UP:
                // Loop through the touches register
                for (int i = 0; i < touches.length; i++)
                {
                    // Which has this index
                    if (touches[i].index == pointerIndex)
                    {
                        touches[i].clearValues();
                        // When pointer 0 lifts, the remaining pointer shifts down to index 0, so
                        // slot 1's stored index is moved to 0.
                        if (pointerIndex == 0) touches[1].index = 0;
                        break;
                    }
                }
                view.invalidate();
                return true;
        }
        return false;
    }

    /** Reset the viewport **/
    public void resetViewport()
    {
        // Sets the exact full-view viewport and clears both flags. animateReset calls it at the
        // end of its animation.
        viewport.left = 0;
        viewport.right = viewWidth;
        viewport.top = 0;
        viewport.bottom = viewHeight;
        isZoomed = false;
        isAnimating = false;
    }

    /** Overlay gesture detection (for double tap) **/
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Taps during an animation are consumed and ignored. Otherwise a double tap toggles
            // between a 10x zoom at the tap point and the full view.
            if (isAnimating) return true;
            if (isZoomed) // Zoom out Double tap (while already Zoomed in)
                animateReset();
            // Zoom in Double TAP, resets the zoom factor and pivot points
            else
                animateZoomTo(event.getX(), event.getY(), contour.scaledWidth, contour.scaledHeight, contour.coordSystem.origin, 10);

            return true;
        }
        @Override
        public boolean onDown(MotionEvent event) {
            // The returned value becomes the detector's result for the down event.
            return true; // Mandatory return (!)
        }
    }

}
