/*
 * Keeps an editable four-corner contour over the displayed bitmap, draws it with corner,
 * edge-midpoint and center markers, and turns touch events into corner drags, edge drags,
 * whole-contour shifts or pinch and pan of a zoomed preview. initialize must run before draw or
 * touchListener, because it creates the corner, midpoint and touch-slot objects and stores the
 * view that later invalidate calls and toasts use. drawContour recomputes the edge midpoints and
 * the center on every frame, and searchNearCircleSecondRegim reads those values on touch-down to
 * choose move_mode. ACTION_MOVE then sends each step to the arbitrary movers or the rectangle
 * movers according to shape_mode. After each marker move, badLoopVerify checks the turning
 * direction of the quadrilateral and recolors the stroke paints.
 */
package com.alreno.photoscannerpdfpro.ForDimensions;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForCheckContour.ImageBounds;
import com.alreno.photoscannerpdfpro.ForCheckContour.ContourUtils;
import com.alreno.photoscannerpdfpro.ForCheckContour.RotationAnimator;
import com.alreno.photoscannerpdfpro.ForCheckContour.ZoomController;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.PhotoEditor.PhotoEditorView;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class ContourManager {

    /**
     * Only paintEdges and paintAngles are recolored later, by setColorForPaint; the rest keep the
     * colors set in the constructor.
     */
    private Paint paintEdges, paintAngles , paintAnglesBcg, paintDomainNotCute;
    private Paint paintAlphaWhite;
    private Paint paintAim;
    private Paint paintForTextRegions;
    /**
     * In arbitrary mode a dragged corner moves by this fraction of the finger step, so a 40 px
     * finger move shifts the corner 20 px.
     */
    private static final float coeff_for_markers = 0.5f;

    // radiuses of smart-markers
    private int radius;
    /**
     * After initialize, radius and radiusAlfa are equal: a 1080 px wide view gives 1080/120 = 9,
     * times 3 = 27 for both.
     */
    private int radiusAlfa;
    /**
     * radiusChangeRegime is twice radiusChangeRegimeDraw, e.g. 27 * 1.3 * 2 = 70.2 px; a
     * touch-down within it of centerArea starts a whole-contour move.
     */
    private float radiusChangeRegime, radiusChangeRegimeDraw;

    private View view;

    private Path quadrangle;

    /**
     * Static, so every instance shares one checker; initialize and afterRotate each call setup on
     * it with the current view and bitmap sizes.
     */
    public static ImageBounds _boundsChecker = new ImageBounds();
    /**
     * True while the corners sit on the image bounds after toggle_markers, false while they follow
     * the stored contour.
     */
    private boolean markersInBounds;

    /**
     * Corners in view coordinates, in order around the quadrilateral; edge i runs from corner i to
     * corner i+1 (wrapping 3 to 0). The entries stay null until initialize.
     */
    public Vector2d[] angles = new Vector2d[4];
    /**
     * Copy of the corners as first placed; markersToContour restores from it, and rotation
     * transforms it together with angles.
     */
    private Vector2d[] original_angles = new Vector2d[4];
    /**
     * Edge markers, one per edge. drawContour rewrites them each frame, so a touch-down hit test
     * uses the positions from the last drawn frame.
     */
    private Vector2d[] centersLines = new Vector2d[4];
    private Vector2d centerArea = new Vector2d();
    /**
     * Unit vector from the touched edge marker toward the opposite edge marker, chosen on
     * touch-down and used by firstRegimeMoveCentralMarker.
     */
    private Vector2d dirMoveCenterMarker = new Vector2d();
    /**
     * cos and cos1 are the dot products of dirMoveCenterMarker with dirSupp and dirSupp1, the unit
     * directions of the two sides next to the dragged edge.
     */
    private float cos, cos1;
    private Vector2d dirSupp = new Vector2d();
    private Vector2d dirSupp1 = new Vector2d();

    private int prime_color;

    /**
     * While isZoomed is set, draw shows only the zoomed preview and touch moves pan or pinch
     * instead of moving markers.
     */
    ZoomController _zoomer = new ZoomController();

    /**
     * Set up in initialize with the same view and bitmap sizes as _boundsChecker.
     */
    public ImageBounds _initBoundsChecker = new ImageBounds();


    public boolean newDevice = Build.VERSION.SDK_INT > 17;

    /**
     * ALL_CONTOUR shifts every corner, ANGLE drags one corner, CENTRAL drags one edge through its
     * midpoint marker.
     */
    enum Move_Mode {ALL_CONTOUR, ANGLE, CENTRAL}

    /**
     * Null until the first touch-down; ACTION_MOVE then takes the marker branch because null never
     * equals ALL_CONTOUR.
     */
    private Move_Mode move_mode;

    /**
     * Two pointer slots, so at most two fingers are tracked; initialize creates the objects.
     */
    private TouchesWithZoom[] touches = new TouchesWithZoom[2];

    /**
     * ARBITRARY routes moves to the firstRegime methods; RECTANGLE routes them to the secondRegime
     * methods, which keep neighboring corners sharing x or y.
     */
    public enum SHAPE_MODE{
        ARBITRARY,
        RECTANGLE
    }
    private SHAPE_MODE shape_mode;
    /**
     * Only configures paints and the path; geometry, view and touch slots come from initialize.
     */
    public ContourManager(int prime_color, SHAPE_MODE shape_mode) {
        this.prime_color = prime_color;
        this.shape_mode = shape_mode;

        paintEdges = new Paint();
        paintEdges.setColor(this.prime_color);
        paintEdges.setStrokeWidth(8);
        paintEdges.setAlpha(255);
        paintEdges.setAntiAlias(true);

        paintAngles = new Paint();
        paintAngles.setColor(this.prime_color);
        paintAngles.setAntiAlias(true);
        paintAngles.setStyle(Paint.Style.STROKE);
        paintAngles.setStrokeWidth(4);

        paintAnglesBcg = new Paint();
        paintAnglesBcg.setColor(Color.WHITE);
        paintAnglesBcg.setAntiAlias(true);
        paintAnglesBcg.setStyle(Paint.Style.FILL);


        paintDomainNotCute = new Paint();
        paintDomainNotCute.setColor(Color.BLACK);
        paintDomainNotCute.setAlpha(150);


        paintAlphaWhite = new Paint();
        paintAlphaWhite.setColor(this.prime_color);
        paintAlphaWhite.setAlpha(50);

        paintAim = new Paint();
        paintAim.setColor(this.prime_color);
        paintAim.setStrokeWidth(5);

        paintForTextRegions = new Paint();
        paintForTextRegions.setColor(Color.BLACK);
        paintForTextRegions.setStyle(Paint.Style.STROKE);
        paintForTextRegions.setStrokeWidth(3);

        quadrangle = new Path();

    }

    /**
     * Midpoints are computed before any drawing because their markers are drawn here. White filled
     * disks go down before the stroked rings, so every marker sits on an opaque patch over the
     * edge lines.
     */
    private void drawContour(Canvas canvas){
        canvas.save();

        // Each edge's point at ratio 0.5 is written into centersLines; corners (0,0) and (100,0)
        // give (50,0).
        angles[0].ratioPoint(angles[1], 0.5f , centersLines[0]);
        angles[1].ratioPoint(angles[2], 0.5f, centersLines[1]);
        angles[2].ratioPoint(angles[3], 0.5f, centersLines[2]);
        angles[3].ratioPoint(angles[0], 0.5f, centersLines[3]);

        // draw paper-shape contour
        canvas.drawLine(angles[0].x,angles[0].y,angles[1].x,angles[1].y, paintEdges);
        canvas.drawLine(angles[1].x,angles[1].y,angles[2].x,angles[2].y, paintEdges);
        canvas.drawLine(angles[2].x,angles[2].y,angles[3].x,angles[3].y, paintEdges);
        canvas.drawLine(angles[3].x,angles[3].y,angles[0].x,angles[0].y, paintEdges);

        // draw background white circles & central zone for marker
        canvas.drawCircle(angles[0].x, angles[0].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(angles[1].x, angles[1].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(angles[2].x, angles[2].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(angles[3].x, angles[3].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centersLines[0].x, centersLines[0].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centersLines[1].x, centersLines[1].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centersLines[2].x, centersLines[2].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centersLines[3].x, centersLines[3].y, radiusAlfa, paintAnglesBcg);

        // draw markers
        canvas.drawCircle(angles[0].x,angles[0].y, radius, paintAngles);
        canvas.drawCircle(angles[1].x,angles[1].y, radius, paintAngles);
        canvas.drawCircle(angles[2].x,angles[2].y, radius, paintAngles);
        canvas.drawCircle(angles[3].x,angles[3].y, radius, paintAngles);

        canvas.drawCircle(centersLines[0].x,centersLines[0].y, radius, paintAngles);
        canvas.drawCircle(centersLines[1].x,centersLines[1].y, radius, paintAngles);
        canvas.drawCircle(centersLines[2].x,centersLines[2].y, radius, paintAngles);
        canvas.drawCircle(centersLines[3].x,centersLines[3].y, radius, paintAngles);

        // The center handle is the plain average of the four corners: (0,0), (100,0), (100,60),
        // (0,60) give (50,30).
        centerArea.setV((angles[0].x+angles[1].x+angles[2].x+angles[3].x)/4.f,
                (angles[0].y+angles[1].y+angles[2].y+angles[3].y)/4.f);
        canvas.drawCircle(centerArea.x,centerArea.y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centerArea.x,centerArea.y, radius, paintAngles);

        canvas.restore();
    }
    /**
     * Only active slots draw their magnified area, and each receives the full corner and midpoint
     * arrays along with the shared bounds.
     */
    private void drawIncreasedViewForMarker(Canvas canvas, int bitmapWidth, int bitmapHeight, int rotation) {
        // draw zoomed view of area near smart-marker
        if(touches[0].isActive)
            touches[0].touch_zoom_area.draw(
                    canvas,
                    Dimensions.bmpForDisplaying,
                    angles,
                    centersLines,
                    _boundsChecker,
                    bitmapWidth, bitmapHeight,
                    rotation
            );
        if(touches[1].isActive)
            touches[1].touch_zoom_area.draw(
                    canvas,
                    Dimensions.bmpForDisplaying,
                    angles,
                    centersLines,
                    _boundsChecker,
                    bitmapWidth, bitmapHeight,
                    rotation
            );

    }

    /**
     * The sizes come from Dimensions.bmpForDisplaying rather than from the parameters, and
     * rotation is fixed at 0, so the bitmap is stretched unrotated into innerRect.
     */
    public void draw(Canvas canvas, int bitmapWidth, int bitmapHeight){
        int bitmapWidthTemp = Dimensions.bmpForDisplaying.getWidth();
        int bitmapHeightTemp = Dimensions.bmpForDisplaying.getHeight();
        int rotation = 0;

        // Any exception while drawing is logged and printed; the frame is left as far as it got
        // instead of the error propagating.
        try {
            // While zoomed, neither the contour nor the markers are drawn.
            if (_zoomer.isZoomed) {
                _zoomer.drawRotatedPreview(
                        Dimensions.bmpForDisplaying,
                        canvas,
                        _boundsChecker.outerRect,
                        _boundsChecker.innerRect,
                        bitmapWidthTemp, bitmapHeightTemp,
                        rotation
                );
            } else {
                canvas.drawBitmap(Dimensions.bmpForDisplaying, null, _boundsChecker.innerRect, null);

                drawContour(canvas);
                drawIncreasedViewForMarker(canvas, bitmapWidthTemp, bitmapHeightTemp, rotation);

            }
        }catch (Exception e){
            AppData.logError(AppData.logTag, "Error in draw (PaperContour)");
            e.printStackTrace();
        }

    }
    /**
     * Used while a rotation runs: the bitmap is drawn through the animator's shared matrix, and
     * the lock keeps other code that locks the same matrix from changing it mid-draw.
     */
    public void draw(Canvas canvas, RotationAnimator animationWorker) {
        try {
            if (_zoomer.isZoomed) {
                _zoomer.drawRotatedPreview(
                        Dimensions.bmpForDisplaying,
                        canvas,
                        _boundsChecker.outerRect,
                        _boundsChecker.innerRect,
                        animationWorker.bitmapWidth, animationWorker.bitmapHeight,
                        animationWorker.rotation
                );
            } else {
                synchronized (RotationAnimator.sharedMatrix) {
                    canvas.drawBitmap(Dimensions.bmpForDisplaying, RotationAnimator.sharedMatrix, null);
                }
                drawContour(canvas);
                drawIncreasedViewForMarker(canvas, animationWorker.bitmapWidth, animationWorker.bitmapHeight, animationWorker.rotation);
            }
        }catch (Exception e){
            AppData.logError(AppData.logTag, "Error in draw (PaperContour)");
            e.printStackTrace();
        }
    }

    /**
     * Scratch vectors reused across events. middlePoint holds the average of the tracked finger
     * positions, and touchForNewSC holds a corner in the image-local system for rectangle mode.
     */
    Vector2d newPos = new Vector2d(), middlePoint = new Vector2d(), touchForNewSC = new Vector2d();

    /**
     * True while the contour is valid; it flips on each transition so the bad and good toasts and
     * the color change appear once per change rather than on every move.
     */
    private boolean canMessToast = true;
    /**
     * A contour that stays bad across many moves keeps isBadLoop true but shows only the first
     * toast; the accent color returns only when it becomes valid again.
     */
    private void badLoopVerify(){
        if (isExistZachlesty(angles)) {
            isBadLoop = true;
            if (canMessToast) {
                ToastHelper.showTextToastWithDuration(view.getContext(), view.getContext().getString(R.string.messageBadLoop), Toast.LENGTH_SHORT);
                setColorForPaint(Dimensions.redForExeptionsMarkers);
                canMessToast = false;
            }
        } else {
            isBadLoop = false;
            if (!canMessToast) {
                ToastHelper.showTextToastWithDuration(view.getContext(), view.getContext().getString(R.string.messageGoodLoop), Toast.LENGTH_SHORT);
                setColorForPaint(view.getContext().getResources().getColor(R.color.new_accent));
                canMessToast = true;
            }
        }
    }
    /**
     * The gesture detector sees every event first and its exceptions are swallowed. Actions not
     * listed return false; handled ones return true.
     */
    public boolean touchListener(MotionEvent event){
        // zoom module
        if(_zoomer!=null&&_zoomer.gestureDetector!=null) {
            try{
                _zoomer.gestureDetector.onTouchEvent(event);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        int pointers_count = event.getPointerCount();
        int indexPointer = event.getActionIndex();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // pointer #1
                touches[0].index = indexPointer;
                touches[0].isActive = true;
                touches[0].startTimeTouch = System.currentTimeMillis();

                // middle point of all points on touch display
                middlePoint.setV(event.getX(indexPointer), event.getY(indexPointer));

                // Unzoomed, the touch-down hit-tests the markers to choose move_mode; zoomed, it
                // only records the start for panning.
                if(!_zoomer.isZoomed) {
                    searchNearCircleSecondRegim(event.getX(), event.getY(), touches[0]);
                }
                else
                    touches[0].oldTouchPos.setV(event.getX(indexPointer), event.getY(indexPointer));
            }
            break;

            case MotionEvent.ACTION_MOVE: {

                // The whole-contour move follows only the primary pointer, via getX() and getY()
                // without an index.
                if(move_mode==Move_Mode.ALL_CONTOUR){
                    allContourMoveMode(event.getX(), event.getY(), touches[0]);
                }else {

                    // shifting only though marker on contour
                    if(!_zoomer.isZoomed) {
                        // Each active slot that may move drives its own marker, using its stored
                        // pointer index.
                        for (int p = 0; p < touches.length; p++)
                            if(touches[p].isActive&&touches[p].canTouchMove) {
                                if (shape_mode == SHAPE_MODE.ARBITRARY) {
                                    firstRegimeTouchMove(event.getX(touches[p].index), event.getY(touches[p].index), touches[p]);
                                } else {
                                    secondRegimeTouchMove(event.getX(touches[p].index), event.getY(touches[p].index), touches[p]);
                                }
                            }
                    }

                    // pinch-to-zoom module
                    if((pointers_count>=2||_zoomer.isZoomed) && !_zoomer.isAnimating){

                        // Stays true only if every active movable slot hit the image border on x
                        // or y during its last marker move, so dragging a marker past the edge
                        // hands the gesture to zoom. With no such slot it stays true, but the loop
                        // below then does nothing.
                        boolean canNotTouchTouch = true;

                        if(!_zoomer.isZoomed) {
                            for (int p = 0; p < touches.length; p++)
                                if (touches[p].isActive&&touches[p].canTouchMove) {
                                    canNotTouchTouch &= touches[p].canSetZoomRegime_X || touches[p].canSetZoomRegime_Y;
                                }
                        }
                        else
                            canNotTouchTouch = false;

                        if(canNotTouchTouch||_zoomer.isZoomed) {

                            for (int d = 0; d < touches.length; d++)
                                if (touches[d].isActive&&touches[d].canTouchMove) {

                                    // The border flags are cleared so this hand-over happens once
                                    // per crossing.
                                    if (canNotTouchTouch) {
                                        touches[d].canSetZoomRegime_X = false;
                                        touches[d].canSetZoomRegime_Y = false;
                                    }
                                    if (pointers_count > 1) {
                                        // two and more pointers on touch display

                                        // accept new position
                                        if(canNotTouchTouch){
                                            newPos.setV(touches[d].oldTouchPos);
                                            touches[d].oldTouchPos.setV(touches[d].oldTouchPos.subtract(touches[d].deltaTranslation));
                                        }
                                        else
                                            newPos.setV(event.getX(touches[d].index), event.getY(touches[d].index));

                                        // apply pinch-to-zoom
                                        _zoomer.applyPinch(touches[d], middlePoint, newPos);

                                        // The viewport is passed to the bounds checker after every
                                        // pinch step.
                                        _boundsChecker.clampRect(_zoomer.viewport, touches[d].deltaTranslation);


                                    } else {
                                        if(canNotTouchTouch) {
                                            // one pointer on touch display: step back to the previous position
                                            newPos.setV(touches[d].oldTouchPos);
                                            touches[d].oldTouchPos.setV(touches[d].oldTouchPos.subtract(touches[d].deltaTranslation));
                                        }else {
                                            // accept new position
                                            newPos.setV(event.getX(touches[d].index), event.getY(touches[d].index));

                                            // difference between previous position and now
                                            touches[d].deltaTranslation.setV(newPos.subtract(touches[d].oldTouchPos));
                                        }
                                        // Unzoomed with one finger there is nothing to pan, so the
                                        // rest, including this slot's invalidate, is skipped.
                                        if(!_zoomer.isZoomed) continue;

                                        // multiply on factor
                                        touches[d].deltaTranslation.multiplyScalar(_zoomer.viewport.width()/ _boundsChecker.scaledWidth,
                                                _zoomer.viewport.height()/_boundsChecker.scaledHeight);

                                        // try shift through zoomed image area
                                         _zoomer.pan(touches[d].deltaTranslation);

                                        _boundsChecker.clampRect(_zoomer.viewport, touches[d].deltaTranslation);

                                        // Stored after panning so the next delta is measured from
                                        // this event.
                                        touches[d].oldTouchPos.setV(newPos);

                                    }
                                    // invalidate painter
                                    view.invalidate();
                                }
                        }
                    }


                    // recalculate middle point for shifting markers
                    middlePoint.setV(0, 0);
                    // Only active movable slots count toward the average; the guard prevents
                    // division by zero when none qualify.
                    int activeTouches = 0;
                    for (int u = 0; u < touches.length; u++) {
                        if(!touches[u].isActive||!touches[u].canTouchMove) continue;
                        middlePoint.add(touches[u].oldTouchPos);
                        activeTouches++;
                    }
                    // Divided by the count of pointers that contribute.
                    if (activeTouches > 0) middlePoint.divideScalar(activeTouches);
                }

            } break;

            // The last finger lifted. In ALL_CONTOUR mode only slot 0 is cleared and no redraw is
            // requested; move_mode is chosen again on the next unzoomed touch-down.
            case MotionEvent.ACTION_UP: {
                if(move_mode==Move_Mode.ALL_CONTOUR){
                    touches[0].clearValues();
                    break;
                }

                if(touches[0].isActive) {
                    touches[0].clearValues();
                }

                // second pointer (if exist)
                if(touches[1].isActive) {
                    touches[1].clearValues();
                }

                // Magnifiers are removed only when unzoomed, matching where they were attached.
                if(!_zoomer.isZoomed){
                    touches[0].touch_zoom_area.removeTouch(null);
                    touches[1].touch_zoom_area.removeTouch(null);
                }

                view.invalidate();
            } break;

            // Fills the first free slot; if both slots are busy, newTouchIndex stays -1 and no hit
            // test runs.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if(move_mode==Move_Mode.ALL_CONTOUR) break;
                // pinter, which has been placed on touch display
                int newTouchIndex = -1;
                for (int i = 0; i < touches.length; i++) {
                    if(!touches[i].isActive){
                        // When the new pointer arrives at index 0, slot 1 is set to index 1 before
                        // the free slot takes index 0.
                        if(indexPointer==0)
                            touches[1].index = 1;
                        touches[i].index = indexPointer;
                        touches[i].isActive = true;
                        touches[i].startTimeTouch = System.currentTimeMillis();
                        touches[i].oldTouchPos.setV(event.getX(indexPointer), event.getY(indexPointer));
                        newTouchIndex = i;
                        // Setting i to the length ends the loop after the first free slot.
                        i = touches.length;
                    }
                }
                if(!_zoomer.isZoomed && newTouchIndex >= 0)
                    searchNearCircleSecondRegim(event.getX(indexPointer), event.getY(indexPointer), touches[newTouchIndex]);
                // Averages the previous middle with the new finger: (100,200) and (300,400) give
                // (200,300).
                middlePoint.add(event.getX(indexPointer), event.getY(indexPointer));
                middlePoint.divideScalar(2);
            } break;

            // Clears the slot whose stored index matches the lifted pointer; when index 0 lifts,
            // slot 1 is renumbered to 0 afterwards.
            case MotionEvent.ACTION_POINTER_UP: {
                if(move_mode==Move_Mode.ALL_CONTOUR) break;
                // pointer, which has been taken up from touch display
                for (int i = 0; i < touches.length; i++) {
                    if(touches[i].index==indexPointer) {
                        if(!_zoomer.isZoomed) {
                            touches[i].touch_zoom_area.removeTouch(touches[i]);
                            touches[i].touch_zoom_area.removeTouch(touches[i]);
                        }
                        touches[i].clearValues();
                        if(indexPointer==0)
                            touches[1].index = 0;
                        i = touches.length;
                    }
                }
                view.invalidate();
            } break;

            default:
                return false;
        }
        return true;
    }

    /**
     * The shift is applied only if all four shifted corners stay inside the bounds, otherwise the
     * contour stays put. oldTouchPos updates either way, so a rejected step is dropped rather than
     * carried into the next event.
     */
    private void allContourMoveMode(float x, float y, ForTouch tch) {
        //get delta translate
        Vector2d deltaTranslateAll = new Vector2d(x - tch.oldTouchPos.x, y - tch.oldTouchPos.y);

        if (!_boundsChecker.isOutside(angles[0].addReturnVector2d(deltaTranslateAll))&&
                !_boundsChecker.isOutside(angles[1].addReturnVector2d(deltaTranslateAll))&&
                !_boundsChecker.isOutside(angles[2].addReturnVector2d(deltaTranslateAll))&&
                !_boundsChecker.isOutside(angles[3].addReturnVector2d(deltaTranslateAll))) {
            for(int k = 0; k < 4; k++)
                angles[k].add(deltaTranslateAll);
        }

        tch.deltaTranslation.setV(deltaTranslateAll);
        tch.oldTouchPos.setV(x,y);
        view.invalidate();
    }
    /**
     * Picks the nearest corner by comparing squared distances. Equal distances fall to the lower
     * index in most branches. Distances 10, 4, 9, 16: L1 > L2, L2 ≤ L3, L2 ≤ L4, so corner 1 is
     * chosen.
     */
    private void searchNearCircleFirstRegim(float x, float y, ForTouch tch) {
        float L1 = angles[0].subtract(x,y).NormSqr();
        float L2 = angles[1].subtract(x,y).NormSqr();
        float L3 = angles[2].subtract(x,y).NormSqr();
        float L4 = angles[3].subtract(x,y).NormSqr();
        tch.oldTouchPos.setV(x, y);

        if (L1 > L2) {
            if (!(L2 > L3)) {
                if (!(L2 > L4)) {
                    tch.ID_nearAngle = 1;
                } else tch.ID_nearAngle = 3;
            } else if (!(L3 > L4)) {
                    tch.ID_nearAngle = 2;
            } else tch.ID_nearAngle = 3;
        } else if (!(L1 > L3)) {
            if (!(L1 > L4)) {
                tch.ID_nearAngle = 0;
            } else tch.ID_nearAngle = 3;
        } else if (!(L3 > L4)) {
                tch.ID_nearAngle = 2;
        } else tch.ID_nearAngle = 3;
    }

    // SMART-DOTS (check if touch area are stand near Smart Dots)
    private void searchNearCircleSecondRegim(float x, float y, TouchesWithZoom touch){

        if(original_angles != null
                && centerArea.subtract(x,y).NormSqr() < radiusChangeRegime * radiusChangeRegime ){

            touch.oldTouchPos.setV(x,y);

            move_mode = Move_Mode.ALL_CONTOUR;
            touch.canTouchMove = false;
            view.invalidate();
            return;
        }

        searchNearCircleFirstRegim(x, y, touch);
        // An edge marker counts as hit within one fifth of its edge length: a 200 px edge gives
        // 40000/25 = 1600, which is a 40 px radius.
        float L1 = angles[0].subtract(angles[1]).NormSqr()/25;
        float L2 = angles[1].subtract(angles[2]).NormSqr()/25;
        float L3 = angles[2].subtract(angles[3]).NormSqr()/25;
        float L4 = angles[3].subtract(angles[0]).NormSqr()/25;


        if (centersLines[0].subtract(x, y).NormSqr() < L1) {
            move_mode = Move_Mode.CENTRAL;
            touch.isAngleNearlyCenter = false;
            touch.ID_nearCenter = 0;
            // For edge 0 the drag axis points toward edge 2's midpoint. The corners it moves slide
            // along sides 1→2 and 0→3, and the cosines record how much of the axis motion each
            // side receives.
            dirMoveCenterMarker.setV(centersLines[2].subtract(centersLines[0]));
            dirMoveCenterMarker.normalize();
            dirSupp.setV((angles[2].subtract(angles[1])).normalizeVector());
            cos = dirSupp.scalarMultiplie(dirMoveCenterMarker);
            dirSupp1.setV((angles[3].subtract(angles[0])).normalizeVector());
            cos1 = dirSupp1.scalarMultiplie(dirMoveCenterMarker);
        } else if (centersLines[1].subtract(x, y).NormSqr() < L2) {
            move_mode = Move_Mode.CENTRAL;
            touch.isAngleNearlyCenter = false;
            touch.ID_nearCenter = 1;
            dirMoveCenterMarker.setV(centersLines[3].subtract(centersLines[1]));
            dirMoveCenterMarker.normalize();
            dirSupp.setV((angles[3].subtract(angles[2])).normalizeVector());
            cos = dirSupp.scalarMultiplie(dirMoveCenterMarker);
            dirSupp1.setV((angles[0].subtract(angles[1])).normalizeVector());
            cos1 = dirSupp1.scalarMultiplie(dirMoveCenterMarker);
        } else if (centersLines[2].subtract(x, y).NormSqr() < L3) {
            move_mode = Move_Mode.CENTRAL;
            touch.isAngleNearlyCenter = false;
            touch.ID_nearCenter = 2;
            dirMoveCenterMarker.setV(centersLines[0].subtract(centersLines[2]));
            dirMoveCenterMarker.normalize();
            dirSupp.setV((angles[0].subtract(angles[3])).normalizeVector());
            cos = dirSupp.scalarMultiplie(dirMoveCenterMarker);
            dirSupp1.setV((angles[1].subtract(angles[2])).normalizeVector());
            cos1 = dirSupp1.scalarMultiplie(dirMoveCenterMarker);
        }  else if (centersLines[3].subtract(x, y).NormSqr() < L4) {
            move_mode = Move_Mode.CENTRAL;
            touch.isAngleNearlyCenter = false;
            touch.ID_nearCenter = 3;
            dirMoveCenterMarker.setV(centersLines[1].subtract(centersLines[3]));
            dirMoveCenterMarker.normalize();
            dirSupp.setV((angles[1].subtract(angles[0])).normalizeVector());
            cos = dirSupp.scalarMultiplie(dirMoveCenterMarker);
            dirSupp1.setV((angles[2].subtract(angles[3])).normalizeVector());
            cos1 = dirSupp1.scalarMultiplie(dirMoveCenterMarker);
        } else {
            // No edge marker was near, so the corner picked by searchNearCircleFirstRegim is
            // dragged.
            move_mode = Move_Mode.ANGLE;
            touch.isAngleNearlyCenter = true;
        }

        // Corner and edge touches get a magnifier; only the center-handle path skips it.
        touch.touch_zoom_area.setTouch(touch);

    }

    // rectangle mode: corners stay axis-aligned in the image coordinate system
    private void secondRegimeTouchMove(float x, float y, ForTouch tch) {

        tch.deltaTranslation.setV(x - tch.oldTouchPos.x, y - tch.oldTouchPos.y);


        if (tch.isAngleNearlyCenter) {

            angles[tch.ID_nearAngle].add(tch.deltaTranslation);
            touchForNewSC.setV(PhotoEditorView._boundsChecker.coordSystem.pointToLocalSC(angles[tch.ID_nearAngle]));

            if (touchForNewSC.x < 0) {
                tch.canSetZoomRegime_X = true;
                touchForNewSC.x = 0;
            } else if (touchForNewSC.x > PhotoEditorView._boundsChecker.scaledWidth) {
                tch.canSetZoomRegime_X = true;
                touchForNewSC.x = PhotoEditorView._boundsChecker.scaledWidth;
            } else tch.canSetZoomRegime_X = false;
            if(touchForNewSC.y < 0) {
                tch.canSetZoomRegime_Y = true;
                touchForNewSC.y = 0;
            } else if (touchForNewSC.y > PhotoEditorView._boundsChecker.scaledHeight) {
                tch.canSetZoomRegime_Y = true;
                touchForNewSC.y = PhotoEditorView._boundsChecker.scaledHeight;
            } else tch.canSetZoomRegime_Y = false;

            angles[tch.ID_nearAngle].setV(PhotoEditorView._boundsChecker.coordSystem.pointToGlobalSC(touchForNewSC));

            // Dragging corner 0 to (120,80) sets corner 1's y to 80 and corner 3's x to 120, so
            // the edges meeting at corner 0 keep sharing coordinates with their neighbors.
            if (tch.ID_nearAngle == 0) {// 0
                angles[1].y = angles[0].y;
                angles[3].x = angles[0].x;
            } else if (tch.ID_nearAngle == 1) {// 1
                angles[0].y = angles[1].y;
                angles[2].x = angles[1].x;
            } else if (tch.ID_nearAngle == 2) {// 2
                angles[3].y = angles[2].y;
                angles[1].x = angles[2].x;
            } else {// 3
                angles[2].y = angles[3].y;
                angles[0].x = angles[3].x;
            }


        } else {
            // move the central marker - changes width and height of the contour
            secondRegimeMoveCentralMarker(tch);
        }


        tch.oldTouchPos.setV(x, y);

        // check the contour for self-intersection
        badLoopVerify();

        view.invalidate();
    }

    /**
     * Each edge moves along one axis only. The bound is tested on the corner with the edge's index
     * shifted by the delta, and at or past the limit the step is refused and the matching zoom
     * flag is set.
     */
    private void secondRegimeMoveCentralMarker(ForTouch tch) {
        touchForNewSC.setV(PhotoEditorView._boundsChecker.coordSystem.pointToLocalSC(angles[tch.ID_nearCenter].addReturnVector2d(tch.deltaTranslation)));

        switch (tch.ID_nearCenter) {
            case 0:
                if (touchForNewSC.y <= 0) {
                    tch.canSetZoomRegime_Y = true;
                    return;
                }else tch.canSetZoomRegime_Y = false;
                // shift both corners of this edge
                angles[0].y += tch.deltaTranslation.y;
                angles[1].y += tch.deltaTranslation.y;
                break;
            case 1:
                if (touchForNewSC.x >= PhotoEditorView._boundsChecker.scaledWidth) {
                    tch.canSetZoomRegime_X = true;
                    return;
                }
                else tch.canSetZoomRegime_X = false;
                // shift both corners of this edge
                angles[1].x += tch.deltaTranslation.x;
                angles[2].x += tch.deltaTranslation.x;
                break;
            case 2:
                if (touchForNewSC.y >= PhotoEditorView._boundsChecker.scaledHeight) {
                    tch.canSetZoomRegime_Y = true;
                    return;
                }
                else tch.canSetZoomRegime_Y = false;
                // shift both corners of this edge
                angles[2].y += tch.deltaTranslation.y;
                angles[3].y += tch.deltaTranslation.y;
                break;
            case 3:
                if (touchForNewSC.x <= 0) {
                    tch.canSetZoomRegime_X = true;
                    return;
                }
                else tch.canSetZoomRegime_X = false;
                // shift both corners of this edge
                angles[0].x += tch.deltaTranslation.x;
                angles[3].x += tch.deltaTranslation.x;
                break;
        }
    }

    /**
     * The finger step is projected onto the drag axis to give the scalar newXY, and each corner of
     * the dragged edge slides along its adjacent side by cos or cos1 times newXY. With a side
     * direction of (0,1), an axis of (0,1) and a step of (3,10), newXY is 10 and that corner moves
     * (0,10). Nothing moves while isFindLine is set; otherwise all four corners are then clamped.
     */
    private void firstRegimeMoveCentralMarker(ForTouch tch) {
        Vector2d centerMarker = centersLines[tch.ID_nearCenter];

        //Projecting translate on central marker axis
        float newXY = tch.deltaTranslation.scalarMultiplie(dirMoveCenterMarker);
        tch.deltaTranslation.normalizedByLengthVector(newXY);
        tch.dr.add(tch.deltaTranslation);
        if (!tch.isFindLine) {

            if (tch.ID_nearCenter == 0) {
                angles[1].add(dirSupp.multiplyScalarRet(cos * newXY));
                angles[0].add(dirSupp1.multiplyScalarRet(cos1 * newXY));
            } else if (tch.ID_nearCenter == 1) {
                angles[2].add(dirSupp.multiplyScalarRet(cos * newXY));
                angles[1].add(dirSupp1.multiplyScalarRet(cos1 * newXY));
            } else if (tch.ID_nearCenter == 2) {
                angles[3].add(dirSupp.multiplyScalarRet(cos * newXY));
                angles[2].add(dirSupp1.multiplyScalarRet(cos1 * newXY));
            } else  {
                angles[0].add(dirSupp.multiplyScalarRet(cos * newXY));
                angles[3].add(dirSupp1.multiplyScalarRet(cos1 * newXY));
            }

            // bounds check
            for (int k = 0; k < 4; k++)
                _boundsChecker.clampPoint(angles[k], tch);
        }
    }
    /**
     * oldTouchPos takes the full finger position while the corner moved only half the step, so the
     * corner keeps lagging the finger: 40 px of finger travel gives 20 px of corner travel.
     */
    private void firstRegimeTouchMove(float x, float y, ForTouch tch) {
        tch.deltaTranslation.setV(x - tch.oldTouchPos.x, y - tch.oldTouchPos.y);


        if (tch.isAngleNearlyCenter) {

            angles[tch.ID_nearAngle].add(tch.deltaTranslation.multiplyScalarRet(coeff_for_markers));
            _boundsChecker.clampPoint(angles[tch.ID_nearAngle], tch);

        } else {
            // move the central marker - changes width and height of the contour
            // dirSupp - defines which side is changed
            firstRegimeMoveCentralMarker(tch);
        }


        tch.oldTouchPos.setV(x, y);

        // check the contour for self-intersection
        badLoopVerify();

        view.invalidate();
    }

    /**
     * Takes the cross product at each of the four turns. The contour counts as valid only if all
     * four are strictly negative; any zero, as with collinear or coincident corners, or any
     * positive value marks it bad, so the opposite winding is also reported bad.
     */
    public static boolean isExistZachlesty(Vector2d[] qq){
        float result1 = qq[2].subtract(qq[1]).cross(qq[1].subtract(qq[0]));
        float result2 = qq[3].subtract(qq[2]).cross(qq[2].subtract(qq[1]));
        float result3 = qq[0].subtract(qq[3]).cross(qq[3].subtract(qq[2]));
        float result4 = qq[1].subtract(qq[0]).cross(qq[0].subtract(qq[3]));
        return result1 >= 0 || result2 >= 0 || result3 >= 0 || result4 >= 0;
    }

    /**
     * Meant to follow beforeRotate: both corner sets are rotated, then the bounds and zoomer are
     * rebuilt for the new bitmap size.
     */
    public void afterRotate(boolean clockwise, int bitmapWidth, int bitmapHeight) {
        ContourUtils.rotatePointSets(angles, original_angles, clockwise);
        _boundsChecker.setup(view.getWidth(), view.getHeight(),bitmapWidth, bitmapHeight);
        _zoomer.attachWithSource(
                view,
                 bitmapWidth, bitmapHeight,
                 _boundsChecker,
                ZoomController.ZoomSource.CHECK_CONTOUR_ACTIVITY
        );
    }

    /**
     * Resets zoom and passes the corners to normalizePoints with the bounds as they stand before
     * rotation changes them.
     */
    public void beforeRotate(int bitmapWidth, int bitmapHeight) {
        _zoomer.resetViewport();
        ContourUtils.normalizePoints(angles, original_angles, bitmapWidth, bitmapHeight, _boundsChecker);
    }

    /**
     * Snaps the corners through getCorners, the same call initialize uses when no points are
     * given.
     */
    private void markersToBounds(){
        _boundsChecker.getCorners(angles);
    }

    /**
     * Copies values, so later drags do not alter the stored originals.
     */
    private void markersToContour(){
        if(original_angles ==null) {
            ToastHelper.showResToastWithDuration(view.getContext(), R.string.null_contour, Toast.LENGTH_SHORT);
            return;
        }

        for(int k = 0; k < angles.length; k++)
            angles[k].setV(original_angles[k]);
    }
    /**
     * Each call flips between the stored contour and the image bounds, then rechecks validity,
     * which may toast and recolor.
     */
    public void toggle_markers(){
        if(markersInBounds){
            markersToContour();
            markersInBounds = false;
        }else{
            markersToBounds();
            markersInBounds = true;
        }
        badLoopVerify();
    }
    public boolean get_markers_mode() {
        return markersInBounds;
    }


    /**
     * Bounds are set up before the points are converted because scaledWidth, scaledHeight and
     * origin are read below. Given points are scaled and shifted through multiplyScalar and add on
     * the caller's own vectors, and only the first four are used.
     */
    public void initialize(View view_, Vector2d[] original_points) {

        AppData.logError(AppData.logTag, "START of contour static_init");

        _initBoundsChecker.setup(view_.getWidth(), view_.getHeight(),
                Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight());
        _boundsChecker.setup(view_.getWidth(), view_.getHeight(), Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight());
        _zoomer.attachWithSource(
                view_,
                Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(),
                _boundsChecker,
                ZoomController.ZoomSource.CHECK_CONTOUR_ACTIVITY
        );

        // view receives the invalidate calls and toasts of this instance.
        view = view_;

        if(original_points != null){
            // Maps view-sized units onto the scaled image: a 1080 px view with a scaledWidth of
            // 900 gives k_w ≈ 0.833, so x = 540 becomes 450 plus origin.x.
            float k_w = (float) _boundsChecker.scaledWidth / view.getWidth();
            float k_h = (float) _boundsChecker.scaledHeight / view.getHeight();
            for (int k = 0; k < original_points.length; k++) {
                original_points[k].multiplyScalar(k_w, k_h);
                original_points[k].add(_boundsChecker.coordSystem.origin);
            }
            for (int k = 0; k < angles.length; k++)
                angles[k] = new Vector2d(original_points[k]);

        }else {
            for (int k = 0; k < angles.length; k++)
                angles[k] = new Vector2d();
            _boundsChecker.getCorners(angles);
        }
        // Originals are separate copies, so dragging angles leaves them unchanged.
        for (int k = 0; k < angles.length; k++)
            original_angles[k] = new Vector2d(angles[k]);

        for (int k = 0; k < centersLines.length; k++)
            centersLines[k] = new Vector2d();

        // New touch slots replace any from an earlier initialize.
        for (int i = 0; i < touches.length; i++) {
            touches[i] = new TouchesWithZoom();
            touches[i].clearValues();
        }


        // The assignment inside the expression sets radius to width/120 only briefly; the next
        // line makes it equal to radiusAlfa.
        radiusAlfa = (radius = view.getWidth() / 120)*3;
        radius = radiusAlfa;
        radiusChangeRegimeDraw = radiusAlfa*1.3f;
        radiusChangeRegime = radiusChangeRegimeDraw*2;
        // Resets the stroke colors to the primary color.
        setColorForPaint(prime_color);
        markersInBounds = false;

        centerArea.setV((angles[0].x+angles[1].x+angles[2].x+angles[3].x)/4.f,
                (angles[0].y+angles[1].y+angles[2].y+angles[3].y)/4.f);

        AppData.logError(AppData.logTag, "END of contour static_init");

    }



    /**
     * Written by badLoopVerify after every marker move and toggle.
     */
    public boolean isBadLoop;
    /**
     * The matrix is applied to both the live corners and the stored originals.
     */
    public void rotateAngles(Matrix matrix) {
        ContourUtils.transformPoints(matrix, angles, original_angles);
    }

    /**
     * True while the zoom animation runs, the same condition that blocks pinch and pan in
     * touchListener.
     */
    public boolean isProgress() {
        return _zoomer.isAnimating;
    }

    /**
     * The argument is used directly as a color value; only the edge and marker stroke paints
     * change.
     */
    private void setColorForPaint(int resID) {
        paintAngles.setColor(resID);
        paintEdges.setColor(resID);
    }


    /**
     * Read on each ACTION_MOVE, so a change affects the next move step.
     */
    public void setShape_mode(SHAPE_MODE shape_mode_) {
        shape_mode = shape_mode_;
    }
}
