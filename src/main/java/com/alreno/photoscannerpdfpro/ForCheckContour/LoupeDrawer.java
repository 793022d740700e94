/*
 * Draws a circular magnifier for the corner or side-centre point that the current touch is nearest
 * to. placeLoupe picks one of eight spots by the view's corners or edge midpoints, switching to
 * the opposite spot when the point is close to the nearest corner or edge, and stores the result
 * in frame. draw then copies a small window of margined_image around the point, maps it through
 * the screen rotation, paints it into the circular frame, and overlays a cross and a ring bitmap.
 * Nothing is drawn until setTouch supplies an active touch.
 */
package com.alreno.photoscannerpdfpro.ForCheckContour;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.Utils.NearestSideFinder;

public class LoupeDrawer {
    /**
     * Four corner placements and four edge-midpoint placements inside the view.
     */
    public enum LoupePosition {
        LEFT_UP, RIGHT_UP, RIGHT_DOWN, LEFT_DOWN, LEFT_CENTER, RIGHT_CENTER, TOP_CENTER, BOTTOM_CENTER;
    }
    /**
     * Kept between calls, so if the nearest-side index is outside 0..3 the previous placement is
     * reused.
     */
    LoupePosition position = LoupePosition.LEFT_UP;
    Vector2d touchOffset = new Vector2d();
    /**
     * Square loupe area in unrotated view coordinates; written by placeLoupe and read by draw in
     * the same call.
     */
    private Rect frame;
    /**
     * Static, so every instance shares these paints and each constructor call reconfigures them.
     */
    static Paint ringPaint = new Paint(AppData.accentColor), crossPaint = new Paint();
    ForTouch touch;

    public LoupeDrawer(){
        crossPaint = new Paint();
        crossPaint.setColor(AppData.accentColor);
        crossPaint.setStrokeWidth(8);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(AppData.accentColor);
        ringPaint.setStrokeWidth(12);
        ringPaint.setAntiAlias(true);
    }

    /**
     * Rotates the two corner points about the origin, then reorders the mapped coordinates so left
     * <= right and top <= bottom still hold. Only 0, -90, -180 and -270 are handled; any other
     * angle returns an empty Rect.
     */
    private Rect rotateRect(int angle, Rect rect) {
        Rect res = new Rect();
        float[] tmp = new float[]{rect.left, rect.top, rect.right, rect.bottom};
        Matrix m = new Matrix();
        m.setRotate(angle);
        m.mapPoints(tmp);
        // Independent ifs rather than else-if; at most one matches, since the angle tests are
        // mutually exclusive.
        if (angle == 0) {
            res.set((int) tmp[0], (int) tmp[1], (int) tmp[2], (int) tmp[3]);
        } if (angle == -90) {
            res.set((int) tmp[0], (int) tmp[3], (int) tmp[2], (int) tmp[1]);
        } if (angle == -180) {
            res.set((int) tmp[2], (int) tmp[3], (int) tmp[0], (int) tmp[1]);
        } if (angle == -270) {
            res.set((int) tmp[2], (int) tmp[1], (int) tmp[0], (int) tmp[3]);
        }
        return res;
    }

    /**
     * Sizes the loupe from the smaller view dimension and picks its placement from the nearest
     * edge (side handles) or nearest corner (corner handles). If the point lies within diag_len of
     * that edge or corner, the loupe moves to the opposite spot so it does not cover the point.
     */
    private void placeLoupe(Vector2d position_v,
                            int IDrect, boolean is_center,
                            ImageBounds image_bounds){
        int a, b;
        a = image_bounds.viewWidth;
        b = image_bounds.viewHeight;
        // Example: a 1000x800 view gives base_size 240, diag_len = sqrt(2*240²)*0.9 ≈ 305.5 and
        // OFFSET 30.
        float base_size = .3f * Math.min(a, b), base_size2 = base_size*base_size;
        float diag_len = (float) (Math.sqrt(base_size2 + base_size2) * .9f);
        int OFFSET = (int) (base_size / 8);
        ///  place loupe at nearest place

        NearestSideFinder.NearestResult nearestSide;
        if (is_center) {
            nearestSide = NearestSideFinder.nearestEdge(position_v, a, b);
            if (nearestSide.index==0) {
                position = LoupePosition.TOP_CENTER;
                if(nearestSide.distance<diag_len) {
                    position = LoupePosition.BOTTOM_CENTER;
                }
            } else if (nearestSide.index == 1) {
                position = LoupePosition.RIGHT_CENTER;
                if(nearestSide.distance<diag_len) {
                    position = LoupePosition.LEFT_CENTER;
                }
            } else if (nearestSide.index == 2) {
                position = LoupePosition.BOTTOM_CENTER;
                if(nearestSide.distance<diag_len) {
                    position = LoupePosition.TOP_CENTER;
                }
            } else if (nearestSide.index == 3) {
                position = LoupePosition.LEFT_CENTER;
                if(nearestSide.distance<diag_len) {
                    position = LoupePosition.RIGHT_CENTER;
                }
            }
        } else {
            // With the 1000x800 example, a corner at index 0 at distance 100 (< 305.5) gives
            // LEFT_DOWN; at distance 400 it stays LEFT_UP.
            nearestSide = NearestSideFinder.nearestCorner(position_v, a, b);
            if (nearestSide.index==0) {
                position = LoupePosition.LEFT_UP;
                if(nearestSide.distance<diag_len) {
                    position = LoupePosition.LEFT_DOWN;
                }
            } else if (nearestSide.index == 1) {
                position = LoupePosition.RIGHT_UP;
                if(nearestSide.distance<diag_len) {
                    position = LoupePosition.RIGHT_DOWN;
                }
            } else if (nearestSide.index == 2) {
                position = LoupePosition.RIGHT_DOWN;
                if(nearestSide.distance<diag_len) {
                    position = LoupePosition.RIGHT_UP;
                }
            } else if (nearestSide.index == 3) {
                position = LoupePosition.LEFT_DOWN;
                if(nearestSide.distance<diag_len) {
                    position = LoupePosition.LEFT_UP;
                }
            }
        }

        // Side is truncated to int; it is used for both width and height, so the frame is square.
        int side = (int) base_size;
        frame = new Rect(0,0, side, side);

        // Each case pushes the square to its edge, then insets it by OFFSET. For example,
        // LEFT_DOWN in 1000x800 gives (30, 530, 270, 770).
        switch (position){
            /// corners: L/R ( U/D )---> *
            case LEFT_UP:
            {
                frame.offset(0, 0);
                frame.offset(OFFSET, OFFSET);
                break;
            }
            case RIGHT_UP:
            {
                frame.offset(a-side, 0);
                frame.offset(-OFFSET, OFFSET);
                break;
            }
            case RIGHT_DOWN:
            {
                frame.offset(a-side, b-side);
                frame.offset(-OFFSET, -OFFSET);
                break;
            }
            case LEFT_DOWN:
            {
                frame.offset(0, b-side);
                frame.offset(OFFSET, -OFFSET);
                break;
            }
            /// sides: L/R/T/B ( C )---> *
            case LEFT_CENTER:
            {
                frame.offset(0, (b-side)/2);
                frame.offset(OFFSET, 0);
                break;
            }
            case RIGHT_CENTER:
            {
                frame.offset(a-side, (b-side)/2);
                frame.offset(-OFFSET, 0);
                break;
            }
            case TOP_CENTER:
            {
                frame.offset((a-side)/2, 0);
                frame.offset(0, OFFSET);
                break;
            }
            case BOTTOM_CENTER:
            {
                frame.offset((a-side)/2, b-side);
                frame.offset(0, -OFFSET);
                break;
            }
            default:break;
        }
    }

    /**
     * Each frame: places the loupe, builds a screen-space window around the handle, clips that
     * window to the screen, maps it into margined_image pixels through the rotation, and draws it
     * magnified into the circular frame.
     */
    public void draw(final Canvas canvas,
                     final Bitmap margined_image,
                     Vector2d[] corners, Vector2d[] side_centers,
                     ImageBounds image_bounds,
                     int screen_a, int screen_b, int screenRotation){
        if (touch==null)
            return;
        if (!touch.isActive)
            return;

        // isAngleNearlyCenter selects the corner array and its index; otherwise the side-centre
        // array is used and placeLoupe is told it is a side handle.
        int touchID = touch.isAngleNearlyCenter ? touch.ID_nearAngle : touch.ID_nearCenter;
        placeLoupe(touch.isAngleNearlyCenter ? corners[touchID] : side_centers[touchID],
                touchID, !touch.isAngleNearlyCenter, image_bounds);

        // Handle position relative to the image's coordinate-system origin, later scaled to screen
        // units.
        if(touch.isAngleNearlyCenter)
            touchOffset.setV(corners[touch.ID_nearAngle].subtract(image_bounds.coordSystem.origin));
        else
            touchOffset.setV(side_centers[touch.ID_nearCenter].subtract(image_bounds.coordSystem.origin));

        float scaleY = ((float) screen_b) / ((float) image_bounds.imageHeight);
        float scaleX = ((float) screen_a) / ((float) image_bounds.imageWidth);

        int l, t, b, r;
        // The window is half-extent frame.width()/2*scale/2 around the scaled handle, with the
        // division done in int first. Example: frame 240, scale 0.5 gives a 60-pixel window shown
        // in a 240-pixel frame, so 4x magnification.
        l = (int) (touchOffset.x*scaleX - frame.width()/2*scaleX/2);
        t = (int) (touchOffset.y*scaleY - frame.height()/2*scaleY/2);
        b = (int) (touchOffset.y*scaleY+frame.height()/2*scaleY/2);
        r = (int) (touchOffset.x*scaleX+frame.width()/2*scaleX/2);

        Vector2d offset = new Vector2d(0,0);

        // Checks only the window's size against the screen, not its position; position is
        // corrected below.
        boolean isInImage = (((r-l)<screen_a)&&((r-l)>0)) && (((b-t)<screen_b)&&((b-t)>0));

        // source bounds are clipped to the screen, l/t/r/b become the destination bounds
        int srcL = l, srcT = t, srcR = r, srcB = b;
        // When the window crosses a screen edge, the destination is shifted fully back on screen
        // while the source keeps only the on-screen part. Example: l = -20, r = 80 gives src 0..80
        // and dst 0..100.
        if(isInImage) {
            if(l<0) {
                offset.add((float) l*frame.width()/(r-l), 0);
                int tmp = r-l;
                srcL = 0;
                l = 0;
                r = tmp;
            } else
            if(r>screen_a) {
                int d = r-screen_a;
                offset.add((float) d*frame.width()/(r-l), 0);
                l = l-d;
                r = screen_a;
                srcR = screen_a;
            }
            if(t<0) {
                offset.add(0, (float) t*frame.height()/(b-t));
                int tmp = b-t;
                srcT = 0;
                t = 0;
                b = tmp;
            } else
            if(b>screen_b) {
                int d = b-screen_b;
                offset.add(0, (float) d*frame.height()/(b-t));
                t = t-d;
                b = screen_b;
                srcB = screen_b;
            }
        }
        // Screen coordinates are centred on the screen, rotated back by the screen rotation, then
        // recentred on margined_image, so screen and bitmap pixels are assumed to map 1:1 around
        // their centres.
        Rect src_r = rotateRect(-screenRotation, new Rect((int) (srcL-0.5f*screen_a), (int) (srcT-0.5f*screen_b), (int) (srcR-0.5f*screen_a), (int) (srcB-0.5f*screen_b)));
        src_r.left = (int) (src_r.left+0.5f*margined_image.getWidth());
        src_r.right = (int) (src_r.right+0.5f*margined_image.getWidth());
        src_r.top = (int) (src_r.top+0.5f*margined_image.getHeight());
        src_r.bottom = (int) (src_r.bottom+0.5f*margined_image.getHeight());

        // ! rotate coordinates !
        Rect dst_r = rotateRect(-screenRotation, new Rect((int) (l-0.5f*screen_a), (int) (t-0.5f*screen_b), (int) (r-0.5f*screen_a), (int) (b-0.5f*screen_b)));
        dst_r.left = (int) (dst_r.left+0.5f*margined_image.getWidth());
        dst_r.right = (int) (dst_r.right+0.5f*margined_image.getWidth());
        dst_r.top = (int) (dst_r.top+0.5f*margined_image.getHeight());
        dst_r.bottom = (int) (dst_r.bottom+0.5f*margined_image.getHeight());

        canvas.save();
        canvas.rotate(screenRotation);

        // Rotated by the inverse of the canvas rotation, so after canvas.rotate it lands back on
        // this.frame on screen.
        Rect frame = rotateRect(-screenRotation, this.frame);

        // draw image part
        Path path = new Path();
        // Clipping to a circle of radius half the frame width makes the loupe round.
        path.addCircle(frame.centerX(),frame.centerY(),.5f*frame.width(), Path.Direction.CCW);
        canvas.clipPath(path);
        // dst_r must have positive size here, because createBitmap rejects zero dimensions; the
        // black fill shows wherever the window fell off screen.
        Bitmap bitmap_to_draw = Bitmap.createBitmap(dst_r.width(), dst_r.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bitmap_to_draw);
        canvas1.drawColor(Color.BLACK);
        // Aligns the clipped source by its right/bottom edge. In the l = -20 example, dx = 20, so
        // the first 20 columns stay black and the handle stays centred.
        int dx = dst_r.right - src_r.right;
        int dy = dst_r.bottom - src_r.bottom;
        canvas1.drawBitmap(margined_image,
                src_r,
                new Rect(dx, dy, src_r.width() + dx, src_r.height() + dy),
                null);
        canvas.drawBitmap(bitmap_to_draw,
                null,
                frame,
                null);


        canvas.restore();

        //draw cross
        int crossLen = frame.width()/12;
        offset.setV(0,0);
        canvas.drawLine(offset.x + (float)this.frame.centerX()-crossLen, offset.y + (float)this.frame.centerY(),
                (float)offset.x + this.frame.centerX()+crossLen, offset.y + (float)this.frame.centerY(), crossPaint);
        canvas.drawLine(offset.x + (float)this.frame.centerX(), offset.y + (float)this.frame.centerY()-crossLen,
                offset.x + (float)this.frame.centerX(), offset.y + (float)this.frame.centerY()+crossLen, crossPaint);

        //draw ring
        canvas.save();
        // Enlarges the ring bitmap about the frame centre so it extends past the clipped image.
        // For example, a 240-pixel frame gives a ring about 277 pixels wide.
        float scaleVal = 1.1538f;
        canvas.scale(scaleVal, scaleVal, this.frame.centerX(), this.frame.centerY());
        canvas.drawBitmap(AppData.scaleBitmap, null, this.frame, null);

        canvas.restore();
    }

    public void setTouch(ForTouch touch){
        this.touch = touch;
    }
    /**
     * A null argument always clears the touch; otherwise the touch is cleared only when the stored
     * touch has the same index.
     */
    public void removeTouch(ForTouch touch){
        if (touch==null){
            this.touch = null;
            return;
        }
        if (this.touch!=null){
            if (this.touch.index ==  touch.index)
                this.touch = null;
        }
    }

}
