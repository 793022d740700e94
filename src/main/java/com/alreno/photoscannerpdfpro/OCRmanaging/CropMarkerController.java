/*
 * Lets the user frame a crop area on a bitmap shown in a view. Four corners in view coordinates
 * are drawn as an outlined rectangle, with square markers at the corners and edge midpoints, and
 * the area outside is dimmed. initPars must run once the view has a size, before draw,
 * touchListener or crop_bmp, because it creates the corner, midpoint and touch-slot vectors they
 * all read. touchListener tracks up to two fingers: on press it searches for the nearest marker,
 * and on drag it moves that marker step by step, clamped to the image bounds held by
 * _boundsChecker, then rechecks the loop after every move. crop_bmp maps the corners into bitmap
 * pixels and cuts that rectangle out.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForCheckContour.ImageBounds;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class CropMarkerController {
    /**
     * Holds where the image sits in the view: innerRect for drawing, plus a local system whose
     * origin maps to bitmap pixel (0,0) and whose extent is scaledWidth by scaledHeight, with
     * conversions between it and view coordinates.
     */
    ImageBounds _boundsChecker = new ImageBounds();

    /**
     * Half-sides in pixels of the solid marker squares and of the larger translucent grab squares
     * drawn behind them; both are set in initPars.
     */
    private int radius, radiusAlfa;
    private float  radiusChangeRegimeDraw;
    private boolean isBadLoop;
    /**
     * One slot per tracked finger; a third simultaneous finger finds no free slot and is ignored.
     */
    private ForTouch[] touches = new ForTouch[2];

    private Vector2d[] centersLines =  new Vector2d[4];//центры сторон (для 2 режима масштабирования)
    private Vector2d centerArea = new Vector2d();//центр площади карты

    private boolean newDevice = Build.VERSION.SDK_INT > 17;//для проверки версии устройства

    private boolean canMessToast = true;//чтоб тосты показывать

    /**
     * Corners in view coordinates; the code treats 0 as top-left, 1 top-right, 2 bottom-right and
     * 3 bottom-left, as the inset in initPars and the edge cases in secondRegimeMoveCentralMarker
     * show.
     */
    public Vector2d[] angles = new Vector2d[4];//четыре угла
    View view;
    private Paint paintEdges = new Paint();
    private Paint paintAngles;
    private Paint paintAnglesAlfa;
    private Paint paintAlphaWhite,paintDomainNotCute;//для остального серого облака

    private Vector2d center = new Vector2d();

    Vector2d newPos = new Vector2d();
    /**
     * Scratch vector holding a corner in the local image system while it is bounds-checked.
     */
    Vector2d touchForNewSC = new Vector2d();

    /**
     * Reused every frame and rebuilt from the corners in drawContour.
     */
    private Path quadrangle;
    Bitmap bmp;
//---------------------------------------------------------------------------------------

    public boolean isBadLoop() {
        // Set by badLoopVerify after each move: true while the corners fail the turn test of
        // isExistZachlesty, false once a move restores them.
        return isBadLoop;
    }

    /**
     * _color tints the edges, markers and fallback fill; the black dimming paint does not depend
     * on it.
     */
    public CropMarkerController(int _color){
        //paint for edges
        paintEdges.setColor(_color);
        paintEdges.setStrokeWidth(4);
        paintEdges.setAlpha(255);
        paintEdges.setAntiAlias(true);

        //paint for angles
        paintAngles = new Paint();
        paintAngles.setColor(_color);
        paintAngles.setAntiAlias(true);
        paintAngles.setAlpha(255);

        paintAnglesAlfa = new Paint();
        paintAnglesAlfa.setColor(_color);
        paintAnglesAlfa.setAntiAlias(true);
        paintAnglesAlfa.setAlpha(120);

        //для клиппинга
        paintAlphaWhite = new Paint();
        paintAlphaWhite.setColor(_color);
        paintAlphaWhite.setAlpha(50);

        paintDomainNotCute = new Paint();
        paintDomainNotCute.setColor(android.graphics.Color.BLACK);
        paintDomainNotCute.setAlpha(150);

        quadrangle = new Path();
    }

    private Vector2d[] get_markers_in_bmp_cs(Bitmap bmp){
        Vector2d[] res = new Vector2d[4];
        // Converts view pixels to bitmap pixels per axis; e.g. a 2000-pixel-wide bitmap shown 800
        // pixels wide gives scaleX 2.5.
        float scaleX = (float) bmp.getWidth()/ _boundsChecker.scaledWidth, scaleY = (float) bmp.getHeight()/ _boundsChecker.scaledHeight;
        for(int i=0; i<4; i++){
            // Made relative to the image origin first, so a corner 100 view pixels right of it
            // lands at bitmap x 250 with the scale above.
            res[i] = new Vector2d(angles[i].subtract(_boundsChecker.coordSystem.origin));
            res[i].multiplyScalar(scaleX, scaleY);
        }
        return res;
    }
//-----------------------------------------------------------------------------------------------

    //проверка, существуют ли "заплетения" в нашей петле
    private static boolean isExistZachlesty (Vector2d[] mas){
        // Each block takes one corner as pivot (1, 2, 3, then 0) and applies Vector2d.cross to the
        // edge leaving it and the edge arriving at it; a corner lying on a straight line gives
        // product 0 and so also fails.
        Vector2d last = mas[2];// set as base-vector
        Vector2d first = mas[1];
        float scl_prod_1 = last.subtract(first).cross( first.subtract(mas[0]));

        last = mas[3];// set as base-vector
        first = mas[2];
        float scl_prod_2 = last.subtract(first).cross( first.subtract(mas[1]));

        last = mas[0];// set as base-vector
        first = mas[3];
        float scl_prod_3 = last.subtract(first).cross( first.subtract(mas[2]));

        last = mas[1];// set as base-vector
        first = mas[0];
        float scl_prod_4 = last.subtract(first).cross( first.subtract(mas[3]));

        // the loop is bad as soon as any turn is not negative
        if(scl_prod_1>=0||
                scl_prod_2>=0||
                scl_prod_3>=0||
                scl_prod_4>=0){
            return true;
        }

        return false;
    }


    // 1 режим выявления ближайшего угла
    private void searchNearCircleFirstRegim(float x, float y, ForTouch touchFinger) {
        Vector2d vec;
        float   r1,r2,r3,r4;
        boolean OK = false;

        // Squared distances keep the same order as distances, so no square root is needed.
        vec = angles[0].subtract(x,y);
        r1 = vec.NormSqr();

        vec = angles[1].subtract(x,y);
        r2 = vec.NormSqr();

        vec = angles[2].subtract(x,y);
        r3 = vec.NormSqr();

        vec = angles[3].subtract(x,y);
        r4 = vec.NormSqr();

        // Stored here so the first ACTION_MOVE measures its delta from the press point.
        touchFinger.oldTouchPos.setV(x,y);

        // The two blocks pick the smallest of r1..r4. E.g. with 9, 4, 1, 16: r1 > r2 but r2 > r3,
        // so the first block fails; then r3 <= r1 and r3 is smallest, so corner 2 wins. Falling
        // through both blocks means r4 is smallest.
        if(r1 <= r2){
            OK = (r1 <= r3) && (r1 <= r4);
            if (OK) {
                touchFinger.ID_nearAngle = 0;
                return;
            }
    }else{
            OK = (r2 <= r3) && (r2 <= r4);
            if (OK) {
                touchFinger.ID_nearAngle = 1;
                return;
            }
    }

        if(r3 <= r1){
            OK = (r3 <= r2) && (r3 <= r4);
            if (OK) {
                touchFinger.ID_nearAngle = 2;
                return;
            }
        }else{
            OK = (r1 <= r2) && (r1 <= r4);
            if (OK) {
                touchFinger.ID_nearAngle = 0;
                return;
            }
        }

        touchFinger.ID_nearAngle = 3;
    }

    private void searchNearCircleSecondRegim(float x, float y,ForTouch touchFinger){
        searchNearCircleFirstRegim(x,y,touchFinger);
        //grab radius of an edge's central marker: a fifth of the edge length
        float sqr_dist_1 = (angles[0].subtract(angles[1])).NormSqr()/25;
        float sqr_dist_2 = (angles[1].subtract(angles[2])).NormSqr()/25;
        float sqr_dist_3 = (angles[2].subtract(angles[3])).NormSqr()/25;
        float sqr_dist_4 = (angles[3].subtract(angles[0])).NormSqr()/25;

        // The first edge whose midpoint is close enough wins, checked 0 to 3. E.g. an edge 500
        // pixels long gives a threshold of 10000, a 100-pixel radius. Midpoints come from the last
        // drawContour call.
        if((centersLines[0].subtract(x,y)).NormSqr() < sqr_dist_1){
            touchFinger.isAngleNearlyCenter = false;
            touchFinger.ID_nearCenter = 0;
            return;
        }
        if((centersLines[1].subtract(x,y)).NormSqr() < sqr_dist_2){
            touchFinger.isAngleNearlyCenter = false;
            touchFinger.ID_nearCenter = 1;
            return;
        }
        if((centersLines[2].subtract(x,y)).NormSqr() < sqr_dist_3){
            touchFinger.isAngleNearlyCenter = false;
            touchFinger.ID_nearCenter = 2;
            return;
        }
        if((centersLines[3].subtract(x,y)).NormSqr() < sqr_dist_4){
            touchFinger.isAngleNearlyCenter = false;
            touchFinger.ID_nearCenter = 3;
            return;
        }
        // No midpoint was hit, so the finger drives the corner chosen above; ID_nearCenter keeps
        // whatever value it had.
        touchFinger.isAngleNearlyCenter = true;
    }

    private void secondRegimeMoveCentralMarker(ForTouch touchFinger){
        // Tests where the corner with the same index as the edge (its first endpoint) would land
        // after the move, in local image coordinates.
        touchForNewSC.setV(_boundsChecker.coordSystem.pointToLocalSC(angles[touchFinger.ID_nearCenter].addReturnVector2d(touchFinger.deltaTranslation)));

        // an edge is moved only while it stays inside the image bounds
        switch (touchFinger.ID_nearCenter) {
            // Top and bottom edges shift both endpoints in y, left and right edges in x, so the
            // rectangle stays axis-aligned. Each case checks only its own outer bound: top against
            // 0, right against scaledWidth, bottom against scaledHeight, left against 0.
            case 0:
                if (touchForNewSC.y > 0) {
                    // canSetZoomRegime_X and _Y are true only while this finger is held back by a
                    // bound.
                    touchFinger.canSetZoomRegime_Y = false;
                    angles[0].y += touchFinger.deltaTranslation.y;
                    angles[1].y += touchFinger.deltaTranslation.y;
                } else {
                    touchFinger.canSetZoomRegime_Y = true;
                }
                break;
            case 1:
                if (touchForNewSC.x < _boundsChecker.scaledWidth) {
                    touchFinger.canSetZoomRegime_X = false;
                    angles[1].x += touchFinger.deltaTranslation.x;
                    angles[2].x += touchFinger.deltaTranslation.x;
                } else {
                    touchFinger.canSetZoomRegime_X = true;
                }
                break;
            case 2:
                if (touchForNewSC.y < _boundsChecker.scaledHeight) {
                    touchFinger.canSetZoomRegime_Y = false;
                    angles[2].y += touchFinger.deltaTranslation.y;
                    angles[3].y += touchFinger.deltaTranslation.y;
                } else {
                    touchFinger.canSetZoomRegime_Y = true;
                }
                break;
            case 3:
                if (touchForNewSC.x > 0) {
                    touchFinger.canSetZoomRegime_X = false;
                    angles[3].x += touchFinger.deltaTranslation.x;
                    angles[0].x += touchFinger.deltaTranslation.x;
                } else {
                    touchFinger.canSetZoomRegime_X = true;
                }
                break;
        }
    }

    private void secondRegimeTouchMove(float x, float y, ForTouch touchFinger){
        // Finger motion since the last event, applied as an increment rather than as an absolute
        // position.
        touchFinger.deltaTranslation.setV(x-touchFinger.oldTouchPos.x,y-touchFinger.oldTouchPos.y);

        if (touchFinger.isAngleNearlyCenter){
            // Corner mode moves the corner first, then clamps it into [0, scaledWidth] by [0,
            // scaledHeight] in local coordinates.
            angles[touchFinger.ID_nearAngle].add(touchFinger.deltaTranslation);
            touchForNewSC.setV(_boundsChecker.coordSystem.pointToLocalSC(angles[touchFinger.ID_nearAngle]));
            //ограничиваем углы рисунка, чтоб не вышли за ограничения
            if (touchForNewSC.x < 0) {
                // E.g. a corner pushed to local x -15 is pinned to 0 and flags X as blocked; the
                // finger can keep going, but the corner stays on the bound.
                touchFinger.canSetZoomRegime_X = true;
                touchForNewSC.x = 0;
            } else if (touchForNewSC.x > _boundsChecker.scaledWidth) {
                touchFinger.canSetZoomRegime_X = true;
                touchForNewSC.x = _boundsChecker.scaledWidth;
            } else {
                touchFinger.canSetZoomRegime_X = false;
            }
            if (touchForNewSC.y < 0) {
                touchFinger.canSetZoomRegime_Y = true;
                touchForNewSC.y = 0;
            } else if (touchForNewSC.y > _boundsChecker.scaledHeight) {
                touchFinger.canSetZoomRegime_Y = true;
                touchForNewSC.y = _boundsChecker.scaledHeight;
            } else {
                touchFinger.canSetZoomRegime_Y = false;
            }
            // Written back in view coordinates, so drawing and hit tests keep using one system.
            angles[touchFinger.ID_nearAngle].setV(_boundsChecker.coordSystem.pointToGlobalSC(touchForNewSC));

            // neighbouring corners follow, so the contour stays a rectangle
            if (touchFinger.ID_nearAngle == 0) {
                // Corner 0 shares its y with corner 1 (top edge) and its x with corner 3 (left
                // edge); the other branches mirror this.
                angles[1].y = angles[0].y;  angles[3].x = angles[0].x;
            }
            else if (touchFinger.ID_nearAngle == 1) {
                angles[0].y = angles[1].y;  angles[2].x = angles[1].x;
            }
            else if (touchFinger.ID_nearAngle == 2) {
                angles[3].y = angles[2].y;  angles[1].x = angles[2].x;
            }
            else {
                angles[2].y = angles[3].y;  angles[0].x = angles[3].x;
            }
        }else{
            secondRegimeMoveCentralMarker(touchFinger);
        }
        // Must follow the move, so the next delta covers only new motion.
        touchFinger.oldTouchPos.setV(x, y);
        // Runs after every move, whether of a corner or an edge.
        badLoopVerify();
    }

    private void badLoopVerify(){
        // canMessToast makes this a two-state switch: a toast and recolour happen only on the
        // change from good to bad (red) or from bad to good (blue), not on every move.
        if(isExistZachlesty(angles)){
            isBadLoop = true;
            if (canMessToast) {
                ToastHelper.showTextToastWithDuration(view.getContext(),view.getContext().getString(R.string.messageBadLoop), Toast.LENGTH_SHORT);
                setColorForPaint(Dimensions.redForExeptionsMarkers);
                canMessToast = false;
            }
        }else{
            isBadLoop = false;
            if(!canMessToast) {
                ToastHelper.showTextToastWithDuration(view.getContext(),view.getContext().getString(R.string.messageGoodLoop), Toast.LENGTH_SHORT);
                setColorForPaint(Dimensions.colorBlueAndroid);
                canMessToast = true;
            }
        }
    }

    // функция для изменения цвета у paints
    private void setColorForPaint(int newColor){
        // Paint.setColor also replaces alpha, so the translucent grab paint must have its alpha
        // set again afterwards; paintAlphaWhite and the dimming paint keep their colours.
        paintAngles.setColor(newColor);

        paintEdges.setAlpha(255);
        paintEdges.setColor(newColor);
        paintEdges.setAlpha(255);

        paintAnglesAlfa.setColor(newColor);
        paintAnglesAlfa.setAlpha(120);
    }

//------------------------------------------------------------------

    private void drawContour(Canvas canvas) {
        // The clip set further down must not outlive this call; restore at the end drops it.
        canvas.save();
        // compute centers of the edges
        angles[0].ratioPoint(angles[1],0.5f, centersLines[0]);
        angles[1].ratioPoint(angles[2],0.5f, centersLines[1]);
        angles[2].ratioPoint(angles[3],0.5f, centersLines[2]);
        angles[3].ratioPoint(angles[0],0.5f, centersLines[3]);

        //draw to canvas
        canvas.drawLine(angles[0].x, angles[0].y, angles[1].x, angles[1].y, paintEdges);
        canvas.drawLine(angles[1].x, angles[1].y, angles[2].x, angles[2].y, paintEdges);
        canvas.drawLine(angles[2].x, angles[2].y, angles[3].x, angles[3].y, paintEdges);
        canvas.drawLine(angles[3].x, angles[3].y, angles[0].x, angles[0].y, paintEdges);


        //прозрачные квадраты для зоны захвата

        canvas.drawRect( angles[0].x-radiusAlfa,  angles[0].y-radiusAlfa,  angles[0].x+radiusAlfa,  angles[0].y+radiusAlfa, paintAnglesAlfa);
        canvas.drawRect( angles[1].x-radiusAlfa,  angles[1].y-radiusAlfa,  angles[1].x+radiusAlfa,  angles[1].y+radiusAlfa, paintAnglesAlfa);
        canvas.drawRect( angles[2].x-radiusAlfa,  angles[2].y-radiusAlfa,  angles[2].x+radiusAlfa,  angles[2].y+radiusAlfa, paintAnglesAlfa);
        canvas.drawRect( angles[3].x-radiusAlfa,  angles[3].y-radiusAlfa,  angles[3].x+radiusAlfa,  angles[3].y+radiusAlfa, paintAnglesAlfa);

        // Grab squares are 2*radiusAlfa wide, centred on each corner and midpoint, and drawn
        // before the solid markers so those end up on top.
        canvas.drawRect(centersLines[0].x - radiusAlfa,  centersLines[0].y -radiusAlfa,  centersLines[0].x + radiusAlfa,  centersLines[0].y + radiusAlfa, paintAnglesAlfa);
        canvas.drawRect(centersLines[1].x - radiusAlfa,  centersLines[1].y -radiusAlfa,  centersLines[1].x + radiusAlfa,  centersLines[1].y + radiusAlfa, paintAnglesAlfa);
        canvas.drawRect(centersLines[2].x - radiusAlfa,  centersLines[2].y -radiusAlfa,  centersLines[2].x + radiusAlfa,  centersLines[2].y + radiusAlfa, paintAnglesAlfa);
        canvas.drawRect(centersLines[3].x - radiusAlfa,  centersLines[3].y -radiusAlfa,  centersLines[3].x + radiusAlfa,  centersLines[3].y + radiusAlfa, paintAnglesAlfa);

        //точки углов
        canvas.drawRect( angles[0].x-radius,  angles[0].y-radius,  angles[0].x+radius,  angles[0].y+radius, paintAngles);
        canvas.drawRect( angles[1].x-radius,  angles[1].y-radius,  angles[1].x+radius,  angles[1].y+radius, paintAngles);
        canvas.drawRect( angles[2].x-radius,  angles[2].y-radius,  angles[2].x+radius,  angles[2].y+radius, paintAngles);
        canvas.drawRect( angles[3].x-radius,  angles[3].y-radius,  angles[3].x+radius,  angles[3].y+radius, paintAngles);

        //точки линий
        canvas.drawRect(centersLines[0].x - radius,  centersLines[0].y -radius,  centersLines[0].x + radius,  centersLines[0].y + radius, paintAngles);
        canvas.drawRect(centersLines[1].x - radius,  centersLines[1].y -radius,  centersLines[1].x + radius,  centersLines[1].y + radius, paintAngles);
        canvas.drawRect(centersLines[2].x - radius,  centersLines[2].y -radius,  centersLines[2].x + radius,  centersLines[2].y + radius, paintAngles);
        canvas.drawRect(centersLines[3].x - radius,  centersLines[3].y -radius,  centersLines[3].x + radius,  centersLines[3].y + radius, paintAngles);

       // Outline rebuilt each frame from the current corners.
       quadrangle.reset();
       quadrangle.moveTo(angles[0].x,angles[0].y);
       quadrangle.lineTo(angles[1].x,angles[1].y);
       quadrangle.lineTo(angles[2].x,angles[2].y);
       quadrangle.lineTo(angles[3].x,angles[3].y);
       quadrangle.close();
        // On API 18 and above, everything outside the outline gets translucent black, which also
        // dims the outer halves of the markers already drawn. Older devices instead tint the
        // inside with the alpha-50 paint.
        if (newDevice){
            canvas.clipPath(quadrangle, Region.Op.DIFFERENCE);
            canvas.drawPaint(paintDomainNotCute);
        }else{//полупрозрачный слой
            canvas.drawPath(quadrangle,paintAlphaWhite);
        }
        canvas.restore();
    }

    //метод рисует само изображение с границами и углами
    public void draw(Canvas canvas){
        // Nothing is drawn before initPars has supplied a bitmap.
        if (_boundsChecker == null) return;
        if(bmp == null) return;

        // A null source rectangle means the whole bitmap, stretched into innerRect.
        canvas.drawBitmap(bmp, null, _boundsChecker.innerRect,null);

        drawContour(canvas);
    }

    public Bitmap crop_bmp(Bitmap source){
        Vector2d[] mas = get_markers_in_bmp_cs(source);
        // Corner 0 gives the top-left, the top edge (0 to 1) the width and the right edge (1 to 2)
        // the height. The casts truncate toward zero, e.g. 250.9 becomes 250.
        int x =   (int)mas[0].x,
            y =   (int)mas[0].y,
            width =  (int)(mas[1].x - mas[0].x),
            height = (int)(mas[2].y - mas[1].y);
        // A full-size frame returns the source object itself rather than a new bitmap.
        if (width == source.getWidth() && height == source.getHeight()) return source;
        // Bitmap.createBitmap throws IllegalArgumentException if the rectangle runs outside the
        // source or if width or height is not positive.
        return Bitmap.createBitmap(source, x, y, width, height);
    }
//-----------------------------------------------------------------------------------------------------------------------------

    public Vector2d get_center(){
        // Midpoint of the diagonal from corner 0 to corner 2, written into one shared vector that
        // each call overwrites.
        center.setV(angles[0].addReturnVector2d(angles[2]).divideScalarRetVec(2.0f));
        return center;
    }

    public void initPars(Bitmap bmp, View view, boolean customCorners){
        // The view must already be laid out, because its width and height size the bounds, the
        // inset and the marker radius.
        this.bmp = bmp;
        this.view = view;

        _boundsChecker.setup(view.getWidth(), view.getHeight(),bmp.getWidth(), bmp.getHeight());

        // Fresh vectors on each call, then filled with the image corners by getCorners.
        for(int i=0; i<angles.length; i++) angles[i]= new Vector2d();
        _boundsChecker.getCorners(angles);

        if(customCorners){
            // Optional inset of a sixteenth of the shorter view side, moving each corner inward;
            // e.g. a 1080x1920 view gives 67 pixels by integer division.
            int offset = Math.min(view.getWidth(), view.getHeight())/16;
            angles[0].add(offset, offset);
            angles[1].add(-offset, offset);
            angles[2].add(-offset, -offset);
            angles[3].add(offset, -offset);
        }

        // Midpoints keep their initial value until the first drawContour fills them, so hit tests
        // rely on a draw having happened.
        for(int i=0; i<centersLines.length; i++) centersLines[i] = new Vector2d();
        for(int i = 0; i<touches.length; i++) {
            touches[i] = new ForTouch();
            touches[i].clearValues();
        }

        // E.g. a width of 1080 gives radius 9, radiusAlfa 27 and radiusChangeRegimeDraw 35.1.
        radius = view.getWidth()/120;
        radiusAlfa = radius*3;

        radiusChangeRegimeDraw = radiusAlfa*1.3f;

        centerArea.setV((angles[0].x + angles[1].x + angles[2].x + angles[3].x)/4,
                (angles[0].y + angles[1].y + angles[2].y + angles[3].y)/4 );
    }


    public boolean touchListener(MotionEvent event) {
        int ptrs = event.getPointerCount();
        // Index of the pointer that went down or up; it is stored in each ForTouch and used later
        // to read that finger's coordinates.
        int ptrID = event.getActionIndex();
        int actionCode = event.getActionMasked();

        switch (actionCode) {
            case (MotionEvent.ACTION_DOWN):
                // The first finger always takes slot 0; the search also records its start
                // position.
                touches[0].index = ptrID;
                touches[0].isActive = true;

                touches[0].startTimeTouch = System.currentTimeMillis();
                searchNearCircleSecondRegim(event.getX(), event.getY(), touches[0]);
                return true;

            case (MotionEvent.ACTION_UP): {
                // The last finger has lifted, so both slots are cleared and the next press starts
                // fresh.
                if (touches[0].isActive) {
                    touches[0].clearValues();
                }

                if(touches[1].isActive){

                    touches[1].clearValues();
                }

                view.invalidate();
                return true;
            }

            case (MotionEvent.ACTION_POINTER_UP): {
                // MotionEvent shifts the indices above a lifted pointer down by one, so when index
                // 0 lifts, slot 1 is moved to index 0.
                for (int i = 0; i < touches.length; i++) {
                    if(touches[i].index == ptrID) {
                        touches[i].clearValues();
                        if (ptrID == 0) {
                            touches[1].index = 0;
                        }
                        break;
                    }
                }
                view.invalidate();
                return true;
            }


            case MotionEvent.ACTION_POINTER_DOWN:
                int idNewActiveTouch = -1;
                for (int i = 0; i < touches.length; i++) {
                    if(touches[i].isActive){
                        continue;
                    }else{
                        // When the new finger arrives at index 0, MotionEvent shifts the finger
                        // already down to index 1, so slot 1 is updated to match.
                        if(ptrID == 0) touches[1].index = 1;
                        touches[i].index = ptrID;
                        touches[i].isActive = true;
                        idNewActiveTouch = i;
                        touches[i].startTimeTouch = System.currentTimeMillis();
                        touches[i].oldTouchPos.setV(event.getX(ptrID),event.getY(ptrID));
                        break;
                    }
                }

                // If both slots are active, idNewActiveTouch stays -1, and the new pointer is
                // not tracked.
                if (idNewActiveTouch >= 0)
                    searchNearCircleSecondRegim(event.getX(ptrID), event.getY(ptrID), touches[idNewActiveTouch]);

                return true;



            case (MotionEvent.ACTION_MOVE):
                for (int i = 0; i < touches.length; i++) {
                    // Each active finger moves its own marker, reading its coordinates by the
                    // stored pointer index.
                    if (touches[i].isActive && touches[i].canTouchMove) {
                        secondRegimeTouchMove(event.getX(touches[i].index), event.getY(touches[i].index), touches[i]);
                    }
                }
                view.invalidate();
                return true;

            default:
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
        }// end switch
    }// end method
}
