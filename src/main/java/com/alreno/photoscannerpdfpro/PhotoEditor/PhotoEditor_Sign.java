/*
 * Lets the user draw a signature and stamp it onto the photo being edited, in two states. In
 * SIGN_CREATE, single-finger touches go to a StrokePainter drawn over a light-gray full-view
 * background. apply() then renders the strokes into a view-sized bitmap and switches to
 * SIGN_PLACEMENT. In that state the bitmap is shown inside a rectangle over the photo, and the
 * user can drag it, resize it by handles, or pinch, pan and double-tap to zoom the photo. A second
 * apply() converts the rectangle's four corners from view to full-image pixels on a background
 * thread, draws the stroke path into Dimensions.bmp and calls the finish listener. draw() lazily
 * re-initialises whenever initiated is false, and lock_init guards the initialisation flag, the
 * corners and signBMP between the UI thread and the background task.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alreno.photoscannerpdfpro.ForCheckContour.ZoomController;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.drawing.StrokePainter;

/**
 * Implements the editor's draw-and-touch contract; the hosting view forwards draw, touch, key and
 * size events here and calls apply() to confirm each step.
 */
public class PhotoEditor_Sign implements PhotoEditorDrawAndTouchInterface {

    private PhotoEditorDrawAndTouchInterface.OnFinish onFinishListener;

    /**
     * Which handle is being dragged: HORIZOZNTAL moves the left edge (x of corners 0 and 3),
     * VERTICAL moves the top edge (y of corners 0 and 1), and HORIZONTAL_AND_VERTICAL moves the
     * corner named by the touch's ID_nearAngle.
     */
    enum TypeOfScaling {
        HORIZOZNTAL, VERTICAL, HORIZONTAL_AND_VERTICAL
    }

    /**
     * Set on touch-down by searchNearCircleOfScale and read on each move by scaleOfTextArea.
     */
    TypeOfScaling currentScaleType;

    enum State {
        SIGN_CREATE, SIGN_PLACEMENT
    }

    private State currentState;

    /**
     * Pointer count of the most recent motion event; two or more pointers switch even the drawing
     * state into gesture handling.
     */
    private int countTouches = 0;
    /**
     * Two tracking slots; each records the pointer index it follows, its last position and whether
     * it grabbed the frame for moving or scaling.
     */
    private ForTouch[] touches = new ForTouch[2];
    private boolean initiated;
    private static final int defTextSize = 80;
    /**
     * Side of the square bounding each rounded frame corner, so the corner radius is 35, matching
     * the 35-pixel insets used when building the frame path.
     */
    private static final float radiusOfArc = 70.0f;
    /**
     * The two edge handles are 60 by 20 bars: the one on the top edge is wide, the one on the left
     * edge is tall.
     */
    private static final float halfWidthRectScale = 30.0f, halfHeightRectScale = 10.0f;
    /**
     * The visible frame is drawn 50 pixels outside the signature rectangle on every side.
     */
    private static final int offsetFrameTextDraw = 50;
    /**
     * Arc bounds for the frame corners, in the order top-right, bottom-right, bottom-left,
     * top-left, matching the clockwise path.
     */
    private RectF[] forArcs = new RectF[4];
    /**
     * Rectangle from corner 0 to corner 2; it is reset from the corners before each draw, so touch
     * hit-tests use the last drawn position.
     */
    private RectF signArea;
    /**
     * Corners of the signature rectangle: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left,
     * in view pixels until printSignToBMP converts them. anglesDrawTextFrame holds the same
     * corners pushed outward for the frame.
     */
    private Vector2d[] angles = new Vector2d[4], anglesDrawTextFrame = new Vector2d[4];
    private ZoomController _zoomer = new ZoomController();
    /**
     * Hit areas of the corner knob and the two edge bars, rebuilt in drawTextFrame; touch-down
     * tests against where they were last drawn.
     */
    private RectF scaleAreaRect = new RectF(), vertScaleRect = new RectF(), horizScaleRect = new RectF();
    private Path textAreaPath = null, scaleAreaPath = null;

    private StrokePainter _signatureView;

    private Rect backgroudForSignCreate;
    private Paint paintBackgrSign;

    private Paint scaleAreaPaint, scaleXYareaPaint;
    private Paint paintDomainNotCute;
    private Paint framePaint;

    /**
     * Reused on every move event to avoid allocating a vector per pointer.
     */
    Vector2d newPos = new Vector2d();

    /**
     * Serialises re-initialisation, the background print step and drawing of signBMP.
     */
    Object lock_init = new Object();

    private LinearLayout UIlayout;
    private BcgButtonView backBtn, colorBtn, increaseBtn, decreaseBtn;
    private RelativeLayout bord1, bord2, bord3;
    private GestureDetector gestureDetector;

    /**
     * View-sized bitmap holding the rendered strokes; null until the first apply() and set back to
     * null after printing.
     */
    private Bitmap signBMP;
    /**
     * Sizes the signature rectangle to fit within 30% of the displayed photo's scaled width and
     * height while keeping signBMP's aspect ratio, and centres it in the view. Example: scaled
     * 1000 by 800 and a 1080 by 1920 bitmap give a ratio of 0.5625, so the height stays 240 and
     * the width becomes 135.
     */
    private void rescaleTextArea() {
        float widthTextString, heightTextString;
        widthTextString = PhotoEditorView._boundsChecker.scaledWidth * 0.3f; heightTextString = PhotoEditorView._boundsChecker.scaledHeight * 0.3f;
        final float scaleFromSign = (float)signBMP.getWidth()/(float)signBMP.getHeight();
        if(scaleFromSign>1){
            heightTextString = widthTextString/scaleFromSign;
        }else {
            widthTextString = heightTextString*scaleFromSign;
        }
        // The bottom-right corner is placed half the size right of and below the view centre; the
        // other three corners are derived from it, so the rectangle is centred.
        angles[2].setV(PhotoEditorView.view.getWidth() * 0.5f + widthTextString * 0.5f, PhotoEditorView.view.getHeight() * 0.5f + heightTextString * 0.5f);
        angles[3].setV(angles[2].addReturnVector2d(-widthTextString, 0.0f));
        angles[0].setV(angles[3].addReturnVector2d(0.0f, -heightTextString));
        angles[1].setV(angles[2].addReturnVector2d(0.f, -heightTextString));
    }

    /**
     * Needs PhotoEditorView.view to exist already, since the painter, gesture detector and colours
     * all come from it; every vector and rect that draw uses is allocated here, before any
     * drawing.
     */
    public PhotoEditor_Sign(LinearLayout UIlayout) {
        initInterface(UIlayout);

        initiated = false;
        currentState = State.SIGN_CREATE;
        _signatureView = new StrokePainter(PhotoEditorView.view);
        gestureDetector = new GestureDetector(PhotoEditorView.view.getContext(), new GestureListener());

        paintBackgrSign = new Paint();
        paintBackgrSign.setColor(Color.LTGRAY); paintBackgrSign.setAlpha(255);

        scaleAreaPaint = new Paint();
        scaleAreaPaint.setAntiAlias(true); scaleAreaPaint.setColor(PhotoEditorView.view.getResources().getColor(R.color.green_dark));
        scaleAreaPaint.setStyle(Paint.Style.STROKE); scaleAreaPaint.setStrokeWidth(5.0f);

        scaleXYareaPaint = new Paint(scaleAreaPaint); scaleXYareaPaint.setStyle(Paint.Style.FILL);

        paintDomainNotCute = new Paint(); paintDomainNotCute.setColor(Color.WHITE); paintDomainNotCute.setAlpha(50);

        framePaint = new Paint(); framePaint.setAntiAlias(true); framePaint.setColor(PhotoEditorView.view.getResources().getColor(R.color.green_dark));
        framePaint.setStyle(Paint.Style.STROKE); framePaint.setStrokeWidth(5.0f);

        textAreaPath = new Path(); scaleAreaPath = new Path();

        for(int i = 0; i < touches.length; i++) {
            touches[i] = new ForTouch();
            touches[i].clearValues();
        }
        for(int i = 0; i < angles.length; i++) {
            angles[i] = new Vector2d();
            anglesDrawTextFrame[i] = new Vector2d();
            forArcs[i] = new RectF();
        }
    }

    /**
     * Looks up the tool's buttons and the three separator layouts; children 3, 5 and 7 are cast to
     * RelativeLayout, so the layout must keep RelativeLayouts at those positions or the cast
     * throws ClassCastException.
     */
    private void initInterface(LinearLayout UIlayout) {
        this.UIlayout = UIlayout;

        backBtn = (BcgButtonView)this.UIlayout.findViewById(R.id.backBtn);
        colorBtn = (BcgButtonView)this.UIlayout.findViewById(R.id.colorBtn);
        increaseBtn = (BcgButtonView)this.UIlayout.findViewById(R.id.increaseBtn);
        decreaseBtn = (BcgButtonView)this.UIlayout.findViewById(R.id.reduceBtn);
        bord1 = (RelativeLayout)this.UIlayout.getChildAt(3);
        bord2 = (RelativeLayout)this.UIlayout.getChildAt(5);
        bord3 = (RelativeLayout)this.UIlayout.getChildAt(7);

        // Back discards the drawn strokes and returns to drawing; signBMP is left as is, but draw
        // ignores it outside the placement state.
        backBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                _signatureView.clear();
                currentState = State.SIGN_CREATE;
                showCreateSignUI();
                PhotoEditorView.view.invalidate();
            }
        });
        increaseBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                _signatureView.increaseStrokeWidth();
                PhotoEditorView.view.invalidate();
            }
        });
        decreaseBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                _signatureView.decreaseStrokeWidth();
                PhotoEditorView.view.invalidate();
            }
        });
        // The colour chooser needs a Context, so the view's context is passed; no invalidate is
        // issued here.
        colorBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                _signatureView.chooseColor(PhotoEditorView.view.getContext());
            }
        });
    }
    /**
     * The drawing state shows the colour and stroke-width controls and hides back;
     * showPlacementSignUI is its exact inverse.
     */
    private void showCreateSignUI() {
        backBtn.setVisibility(View.INVISIBLE);
        colorBtn.setVisibility(View.VISIBLE);
        increaseBtn.setVisibility(View.VISIBLE);
        decreaseBtn.setVisibility(View.VISIBLE);
        bord1.setVisibility(View.VISIBLE);
        bord2.setVisibility(View.VISIBLE);
        bord3.setVisibility(View.VISIBLE);
    }
    private void showPlacementSignUI() {
        backBtn.setVisibility(View.VISIBLE);
        colorBtn.setVisibility(View.INVISIBLE);
        increaseBtn.setVisibility(View.INVISIBLE);
        decreaseBtn.setVisibility(View.INVISIBLE);
        bord1.setVisibility(View.INVISIBLE);
        bord2.setVisibility(View.INVISIBLE);
        bord3.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs from draw when initiated is false, so the view has a size by then; it always returns to
     * the drawing state with no strokes. It attaches the zoomer to the displayed bitmap's size and
     * seeds signArea from the corners, which are all zero until rescaleTextArea runs.
     */
    private void initPars() {
        {
            currentState = State.SIGN_CREATE;
            backgroudForSignCreate = new Rect(0, 0, PhotoEditorView.view.getWidth(), PhotoEditorView.view.getHeight());
            _zoomer.attachWithSource(PhotoEditorView.view, Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), PhotoEditorView._boundsChecker, ZoomController.ZoomSource.PHOTO_EDITOR_SIGN);
            _signatureView.clear();
            signArea = new RectF(angles[0].x, angles[0].y, angles[2].x, angles[2].y);
        }

    }

    /**
     * Draws the rounded frame, the corner knob and the two edge bars around the signature, then
     * dims everything outside the frame; it also rebuilds the handle rectangles that touch-down
     * hit-tests against.
     */
    private void drawTextFrame(Canvas canvas) {

        signArea.set(angles[0].x, angles[0].y, angles[2].x, angles[2].y);

        anglesDrawTextFrame[0].setV(angles[0].x - offsetFrameTextDraw, angles[0].y - offsetFrameTextDraw);
        anglesDrawTextFrame[1].setV(angles[1].x + offsetFrameTextDraw, angles[1].y - offsetFrameTextDraw);
        anglesDrawTextFrame[2].setV(angles[2].x + offsetFrameTextDraw, angles[2].y + offsetFrameTextDraw);
        anglesDrawTextFrame[3].setV(angles[3].x - offsetFrameTextDraw, angles[3].y + offsetFrameTextDraw);

        // Each arc box is a 70 by 70 square tucked inside one frame corner; quarter arcs starting
        // at 270, 0, 90 and 180 degrees with a 90-degree sweep carry the path clockwise round the
        // corners.
        forArcs[0].set(anglesDrawTextFrame[1].x - radiusOfArc, anglesDrawTextFrame[1].y, anglesDrawTextFrame[1].x, anglesDrawTextFrame[1].y + radiusOfArc);
        forArcs[1].set(anglesDrawTextFrame[2].x - radiusOfArc, anglesDrawTextFrame[2].y - radiusOfArc, anglesDrawTextFrame[2].x, anglesDrawTextFrame[2].y);
        forArcs[2].set(anglesDrawTextFrame[3].x, anglesDrawTextFrame[3].y - radiusOfArc, anglesDrawTextFrame[3].x + radiusOfArc, anglesDrawTextFrame[3].y);
        forArcs[3].set(anglesDrawTextFrame[0].x, anglesDrawTextFrame[0].y, anglesDrawTextFrame[0].x + radiusOfArc, anglesDrawTextFrame[0].y + radiusOfArc);

        textAreaPath.reset();
        // Straight edges start and end 35 pixels, half of radiusOfArc, in from each corner so they
        // meet the arcs exactly.
        textAreaPath.moveTo(anglesDrawTextFrame[0].x + 35.0f, anglesDrawTextFrame[0].y);
        textAreaPath.lineTo(anglesDrawTextFrame[1].x - 35.0f, anglesDrawTextFrame[1].y);
        textAreaPath.arcTo(forArcs[0], 270.0f, 90.0f);
        textAreaPath.lineTo(anglesDrawTextFrame[2].x, anglesDrawTextFrame[2].y - 35.0f);
        textAreaPath.arcTo(forArcs[1], 0.0f, 90.0f);
        textAreaPath.lineTo(anglesDrawTextFrame[3].x + 35.0f, anglesDrawTextFrame[3].y);
        textAreaPath.arcTo(forArcs[2], 90.0f, 90.0f);
        textAreaPath.lineTo(anglesDrawTextFrame[0].x, anglesDrawTextFrame[0].y + 35.0f);
        textAreaPath.arcTo(forArcs[3], 180.0f, 90.0f);
        textAreaPath.close();

        canvas.drawPath(textAreaPath, framePaint);

        scaleAreaPath.reset();
        // The bottom-right frame corner and its arc box are shifted 15 pixels diagonally outward
        // to offset the knob; both are recomputed from the corners on the next call, so the shift
        // never accumulates, and the edge bars below read corners 0, 1 and 3, which this does not
        // touch.
        anglesDrawTextFrame[2].add(15.0f, 15.0f);
        forArcs[1].left += 15.0f;
        forArcs[1].right += 15.0f;
        forArcs[1].top += 15.0f;
        forArcs[1].bottom += 15.0f;
        scaleAreaPath.moveTo(anglesDrawTextFrame[2].x, anglesDrawTextFrame[2].y - 35.0f);
        scaleAreaPath.arcTo(forArcs[1], 0.0f, 90.0f);
        // The knob joins the shifted corner arc to a counter-clockwise 270-degree arc of a 70 by
        // 70 circle centred on the shifted corner, ending back at the point the path started from.
        scaleAreaRect.set(anglesDrawTextFrame[2].x - 35.0f, anglesDrawTextFrame[2].y - 35.0f, anglesDrawTextFrame[2].x + 35.0f, anglesDrawTextFrame[2].y + 35.0f);
        scaleAreaPath.arcTo(scaleAreaRect, 180.0f, -270.0f);
        scaleAreaPath.close();

        canvas.drawPath(scaleAreaPath, scaleAreaPaint);

        // The vertical-scaling bar sits centred on the top frame edge and the horizontal one on
        // the left edge, each centred on its edge's midpoint.
        vertScaleRect.set((anglesDrawTextFrame[0].x+anglesDrawTextFrame[1].x)*0.5f-halfWidthRectScale, anglesDrawTextFrame[0].y-halfHeightRectScale, (anglesDrawTextFrame[0].x+anglesDrawTextFrame[1].x)*0.5f+halfWidthRectScale, anglesDrawTextFrame[0].y+ halfHeightRectScale);
        horizScaleRect.set(anglesDrawTextFrame[0].x-halfHeightRectScale, (anglesDrawTextFrame[0].y+anglesDrawTextFrame[3].y)*0.5f-halfWidthRectScale, anglesDrawTextFrame[0].x+halfHeightRectScale, (anglesDrawTextFrame[0].y+anglesDrawTextFrame[3].y)*0.5f+halfWidthRectScale);

        canvas.drawRect(vertScaleRect, scaleXYareaPaint);
        canvas.drawRect(horizScaleRect, scaleXYareaPaint);

        // dim everything outside the frame
        canvas.clipPath(textAreaPath, Region.Op.DIFFERENCE);
        // The DIFFERENCE clip is not restored, so anything drawn after it on this canvas would
        // also be limited to outside the frame; draw calls this method last.
        canvas.drawPaint(paintDomainNotCute);

    }

    /**
     * Strict comparisons, so a point exactly on the border counts as a miss.
     */
    private boolean isHitToAreaRect(RectF areaRec, float x, float y) {
        return areaRec.left < x && x < areaRec.right && areaRec.top < y && y < areaRec.bottom;
    }

    /**
     * Shifts all four corners by the finger's movement since the last event, then stores the new
     * position so each move adds only its own delta. Example: old (100, 200), new (110, 195) moves
     * every corner by (10, -5).
     */
    private void moveOfAreaText(float x, float y, ForTouch touch) {

        touch.deltaTranslation.setV(x - touch.oldTouchPos.x, y - touch.oldTouchPos.y);

        for(int i = 0; i < 4; i++) {
            angles[i].add(touch.deltaTranslation);
        }

        touch.oldTouchPos.setV(x, y);

    }

    /**
     * Burns the signature into the full-resolution image. Canvas requires a mutable bitmap, so an
     * immutable one is first replaced by a mutable ARGB_8888 copy.
     */
    private void printSignToBMP() {
        if(!Dimensions.bmp.isMutable()) {
            Dimensions.bmp = Dimensions.bmp.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(Dimensions.bmp);
        /// transform points to BMP-dimensions
        if(_zoomer.isZoomed) {
            // When zoomed, a corner's offset from the image origin is scaled from screen pixels to
            // viewport units and shifted by the viewport's top-left, giving a position in the
            // displayed bitmap; k1 and k2 then scale that to the full bitmap.
            final float dx = _zoomer.viewport.width()/PhotoEditorView._boundsChecker.scaledWidth, dy = _zoomer.viewport.height()/PhotoEditorView._boundsChecker.scaledHeight;
            final float vx = _zoomer.viewport.left, vy = _zoomer.viewport.top;
            for (int i = 0; i < 4; i++) {
                angles[i].subtractVoid(PhotoEditorView._boundsChecker.coordSystem.origin); // subtract margins
                angles[i].multiplyScalar(dx, dy);
                angles[i].add(vx, vy);
            }
            final float k1 = (float)Dimensions.bmp.getWidth()/(float) Dimensions.bmpForDisplaying.getWidth(), k2 = (float)Dimensions.bmp.getHeight()/(float) Dimensions.bmpForDisplaying.getHeight();
            for (int i = 0; i < 4; i++) {
                angles[i].multiplyScalar(k1, k2);
            }
        }else {
            // Without zoom the displayed image spans scaledWidth by scaledHeight from the origin.
            // Example: bmp 4000 wide, scaledWidth 1000, origin x 40 and a corner at x 540 give
            // (540 - 40) * 4 = 2000.
            final float k1 = (float)Dimensions.bmp.getWidth()/PhotoEditorView._boundsChecker.scaledWidth, k2 = (float)Dimensions.bmp.getHeight()/PhotoEditorView._boundsChecker.scaledHeight;
            for (int i = 0; i < 4; i++) {
                angles[i].subtractVoid(PhotoEditorView._boundsChecker.coordSystem.origin); // subtract margins
                angles[i].multiplyScalar(k1, k2);
            }
        }
        /// transform path by transformed points of BMP-dimensions

        signArea.set(angles[0].x, angles[0].y, angles[2].x, angles[2].y);
        // The strokes were recorded in full-view coordinates, so scaling by rectangle size over
        // view size and offsetting by the rectangle's top-left maps the path into the target area.
        // Example: a 1080-wide view and a 540-wide area halve every x before shifting it by the
        // area's left.
        _signatureView.transform(signArea.width()/PhotoEditorView.view.getWidth(), signArea.height()/PhotoEditorView.view.getHeight(), signArea.left, signArea.top);

        /// draw the transformed path to BMP
        canvas.drawPath(_signatureView.getPath(), _signatureView.getPaint());
    }

    /**
     * Applies the finger's delta to the dragged edge or corner, snaps the neighbouring corners so
     * the four points stay an axis-aligned rectangle, and swaps corners if it turned inside out.
     */
    private void scaleOfTextArea(float x, float y, ForTouch touch) {

        touch.deltaTranslation.setV(x - touch.oldTouchPos.x, y - touch.oldTouchPos.y);

        switch (currentScaleType) {
            case HORIZOZNTAL:
                angles[0].add(touch.deltaTranslation.x, 0.0f); angles[3].add(touch.deltaTranslation.x, 0.0f);
                break;
            case VERTICAL:
                angles[0].add(0.0f, touch.deltaTranslation.y); angles[1].add(0.0f, touch.deltaTranslation.y);
                break;
            case HORIZONTAL_AND_VERTICAL:
                angles[touch.ID_nearAngle].add(touch.deltaTranslation);
                break;
        }

        // The corner named by ID_nearAngle is kept, and the two corners sharing its row and column
        // take its y and x.
        if(touch.ID_nearAngle == 0) {
            angles[1].y = angles[0].y;
            angles[3].x = angles[0].x;
        }else {
            if(touch.ID_nearAngle == 1) {
                angles[0].y = angles[1].y;
                angles[2].x = angles[1].x;
            }else {
                if(touch.ID_nearAngle == 2) {
                    angles[3].y = angles[2].y;
                    angles[1].x = angles[2].x;
                }else {
                    angles[2].y = angles[3].y;
                    angles[0].x = angles[3].x;
                }
            }
        }

        // If the top has been dragged below the bottom, the rows are swapped so corner 0 stays
        // top-left; otherwise a left side past the right side swaps the columns. Example: top y
        // 300 and bottom y 250 swap so the top becomes 250. Only one of the two swaps can happen
        // per move.
        if(angles[0].y > angles[3].y) {
            Vector2d temp = new Vector2d();
            temp.setV(angles[0]);
            angles[0].setV(angles[3]);
            angles[3].setV(temp);
            temp.setV(angles[1]);
            angles[1].setV(angles[2]);
            angles[2].setV(temp);
        }else {
            if(angles[0].x > angles[1].x) {
                Vector2d temp = new Vector2d();
                temp.setV(angles[0]);
                angles[0].setV(angles[1]);
                angles[1].setV(temp);
                temp.setV(angles[3]);
                angles[3].setV(angles[2]);
                angles[2].setV(temp);
            }
        }

        // Stored after the corner update so the next move applies only its own delta.
        touch.oldTouchPos.setV(x, y);
    }

    /**
     * Tests the handles in priority order: corner knob, top bar, left bar. The knob is hit within
     * 70 pixels of its centre, since the squared distance is compared with its width squared; each
     * bar is hit when the squared distance is under 1.56 * 60 * 60 = 5616, about 75 pixels. Only
     * the knob sets ID_nearAngle, always to corner 2.
     */
    private boolean searchNearCircleOfScale(float x, float y, ForTouch touch) {

        Vector2d pos = new Vector2d(x, y);
        if(pos.sqrDistance(scaleAreaRect.centerX(), scaleAreaRect.centerY()) < scaleAreaRect.width()*scaleAreaRect.width()) {
            touch.ID_nearAngle = 2;
            currentScaleType = TypeOfScaling.HORIZONTAL_AND_VERTICAL;
            return true;
        }else {
            if(pos.sqrDistance(vertScaleRect.centerX(), vertScaleRect.centerY()) < (vertScaleRect.width()*1.56f)*vertScaleRect.width()) {
                currentScaleType = TypeOfScaling.VERTICAL;
                return true;
            }else {
                if(pos.sqrDistance(horizScaleRect.centerX(), horizScaleRect.centerY()) < (horizScaleRect.height()*1.56f)*horizScaleRect.height()) {
                    currentScaleType = TypeOfScaling.HORIZOZNTAL;
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Handles take priority over dragging the rectangle; a touch that hits neither sets no flag
     * and is left to panning and pinching in touchListener.
     */
    private void touchDownListnerForAreaText(float x, float y, ForTouch touch, MotionEvent event) {

        if(searchNearCircleOfScale(x, y, touch)) {
            touch.isScaleTextArea = true;
            return;
        }
        if(isHitToAreaRect(signArea, x, y)) {
            touch.isMoveTextArea = true;
            return;
        }

    }

    /**
     * Returning true from onDown keeps the detector tracking the gesture, which it needs in order
     * to recognise double taps.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {

            return true;
        }

        /**
         * A double tap toggles zoom, zooming in about the tap point or resetting the viewport, and
         * is ignored while a zoom animation is still running.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (_zoomer.isAnimating) return true;
            {
                if(_zoomer.isZoomed) {
                    _zoomer.resetViewport();
                }else {
                    _zoomer.animateZoomTo(e.getX(), e.getY(), PhotoEditorView._boundsChecker.scaledWidth, PhotoEditorView._boundsChecker.scaledHeight, PhotoEditorView._boundsChecker.coordSystem.origin, 10);
                }
                return true;
            }
        }

    }

    /**
     * Renders the strokes scaled into a bitmap the size of the view, then sizes and centres the
     * placement rectangle from that bitmap's aspect ratio; draw only shows the signature once this
     * has set signBMP.
     */
    public void createSignBitmap(){
        signBMP = Bitmap.createBitmap(PhotoEditorView.view.getWidth(), PhotoEditorView.view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(signBMP);
        _signatureView.drawScaled(canvas,PhotoEditorView.view.getWidth(),PhotoEditorView.view.getHeight());
        rescaleTextArea();
    }

    /**
     * In the drawing state a single pointer goes straight to the stroke painter; two or more
     * pointers, or any touch during placement, go to the gesture detector and the slot-based move,
     * scale, pinch and pan handling.
     */
    @Override
    public boolean touchListener(MotionEvent event) {
        countTouches = event.getPointerCount();
        if(countTouches > 1 || currentState != State.SIGN_CREATE) {
            gestureDetector.onTouchEvent(event);
            final int index = event.getActionIndex(), action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The first finger always takes slot 0 and is checked against the handles and
                    // the rectangle.
                    touches[0].index = index;
                    touches[0].isActive = true;
                    touches[0].oldTouchPos.setV(event.getX(index), event.getY(index));

                    touchDownListnerForAreaText(event.getX(index), event.getY(index), touches[0], event);

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only a second pointer is tracked; a third or later one is ignored. Setting i
                    // to the array length ends the slot search after the first free slot is
                    // filled.
                    if(countTouches < 3) {
                        for (int i = 0; i < touches.length; i++) {
                            if(!touches[i].isActive) {
                                if(index == 0) touches[1].index = 1;
                                touches[i].index = index;
                                touches[i].isActive = true;
                                touches[i].oldTouchPos.setV(event.getX(index), event.getY(index));
                                i = touches.length;
                            }
                        }

                        touchDownListnerForAreaText(event.getX(index), event.getY(index), touches[index], event);

                    }
                    // Returns before the shared invalidate at the bottom, since nothing has moved
                    // yet.
                    return true;
                case MotionEvent.ACTION_MOVE:

                    // Each active slot either moves or scales the rectangle if it grabbed it on
                    // touch-down; otherwise it pinches the zoom with two pointers, or pans when a
                    // single pointer drags a zoomed photo.
                    for (int i = 0; i < touches.length; i++) {
                        if(touches[i].isActive && touches[i].canTouchMove) {
                            if(touches[i].isMoveTextArea || touches[i].isScaleTextArea) {
                                if(touches[i].isMoveTextArea) {
                                    moveOfAreaText(event.getX(touches[i].index), event.getY(touches[i].index), touches[i]);
                                }else {
                                    scaleOfTextArea(event.getX(touches[i].index), event.getY(touches[i].index), touches[i]);
                                }
                                PhotoEditorView.view.invalidate();
                            }
                            else {
                                if (countTouches > 1) {
                                    newPos.setV(event.getX(touches[i].index), event.getY(touches[i].index));
                                    // The pinch focus is the midpoint of both slots' last
                                    // positions; the viewport is then clamped to the image bounds.
                                    _zoomer.applyPinch(touches[i], touches[0].oldTouchPos.addReturnVector2d(touches[1].oldTouchPos).divideScalarRetVec(2.0f), newPos);

                                    PhotoEditorView._boundsChecker.clampRect(_zoomer.viewport, touches[i].deltaTranslation);
                                } else {
                                    newPos.setV(event.getX(touches[i].index), event.getY(touches[i].index));
                                    touches[i].deltaTranslation.setV(newPos.subtract(touches[i].oldTouchPos));
                                    if (_zoomer.isZoomed) {
                                        // Finger movement is converted from screen pixels to
                                        // viewport units. Example: a 500-wide viewport over a
                                        // 1000-wide display turns a 20-pixel drag into a 10-unit
                                        // pan.
                                        touches[i].deltaTranslation.multiplyScalar(_zoomer.viewport.width() / PhotoEditorView._boundsChecker.scaledWidth, _zoomer.viewport.height() / PhotoEditorView._boundsChecker.scaledHeight);
                                        _zoomer.pan(touches[i].deltaTranslation);
                                        PhotoEditorView._boundsChecker.clampRect(_zoomer.viewport, touches[i].deltaTranslation);
                                        touches[i].oldTouchPos.setV(newPos);
                                    } else {
                                        // With no zoom a one-finger drag outside the rectangle
                                        // does nothing: no pan, no redraw, and its last position
                                        // is left unchanged.
                                        continue;
                                    }
                                }

                                PhotoEditorView.view.invalidate();
                            }
                        }
                    }

                    return true;
                // Clears the slot of the lifted pointer; when pointer 0 lifts, the remaining
                // pointer becomes index 0, so slot 1 is re-pointed to it.
                case MotionEvent.ACTION_POINTER_UP:

                    if(countTouches < 3) {
                        for (int i = 0; i < touches.length; i++) {
                            if(touches[i].index == index) {
                                touches[i].clearValues();
                                if(index == 0) touches[1].index = 0;
                                i = touches.length;
                            }
                        }
                    }

                    return true;
                // The last finger is up, so both slots are cleared and their move and scale flags
                // dropped.
                case MotionEvent.ACTION_UP: {

                    if (touches[0].isActive) {
                        touches[0].clearValues();
                    }
                    if (touches[1].isActive) {
                        touches[1].clearValues();
                    }

                    break;
                }
                // Other actions, such as ACTION_CANCEL, are reported as not handled and leave the
                // slots as they are.
                default:
                    return false;
            }
            PhotoEditorView.view.invalidate();
            return true;
        }
        if(_signatureView.onTouch(event))return true;
        return false;
    }

    /**
     * Any key press while strokes exist clears them; it returns false, so the key is not reported
     * as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(!_signatureView.isEmpty()){
            _signatureView.reset();
            PhotoEditorView.view.invalidate();
        }
        return false;
    }

    /**
     * Re-initialises under the lock when needed, then draws either the drawing surface or the
     * photo with the placed signature. signBMP is read under the same lock the print task uses, so
     * the signature is never stretched over corners that are already in bitmap coordinates.
     */
    @Override
    public void draw(Canvas canvas) {

        synchronized (lock_init) {
            if (!initiated) {
                initPars();
                initiated = true;
            }
        }

        if(currentState == State.SIGN_CREATE){
            canvas.drawRect(backgroudForSignCreate, paintBackgrSign);
            _signatureView.draw(canvas);
        }else {
            if(_zoomer.isZoomed){
                // A zoomed photo is drawn through the zoomer's preview of the visible viewport;
                // otherwise the whole displayed bitmap is stretched into the inner bounds.
                _zoomer.drawPreview(Dimensions.bmpForDisplaying, canvas, PhotoEditorView._boundsChecker.outerRect, PhotoEditorView._boundsChecker.innerRect);
            }else {
                canvas.drawBitmap(Dimensions.bmpForDisplaying, null, PhotoEditorView._boundsChecker.innerRect, null);
            }
            synchronized (lock_init) {
                if(signBMP != null) {
                    signArea.set(angles[0].x, angles[0].y, angles[2].x, angles[2].y);
                    canvas.drawBitmap(signBMP, null, signArea, null);

                    drawTextFrame(canvas);
                }
            }
        }

    }

    /**
     * Forces initPars on the next draw, which returns to the drawing state with an empty
     * signature.
     */
    @Override
    public void onSizeChanged(int screenWidth, int screenHeight, int pictureWidth, int pictureHeight) {
        synchronized (lock_init) {
            initiated = false;
        }
    }

    @Override
    public void setOnFinishListener(PhotoEditorDrawAndTouchInterface.OnFinish onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * Reopening the tool forces the same reset on the next draw and shows the drawing controls.
     */
    @Override
    public void showOwnUI() {
        initiated = false;
        UIlayout.setVisibility(View.VISIBLE);
        showCreateSignUI();
    }

    @Override
    public void hideOwnUI() {
        UIlayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The first call checks for strokes: if there are none it finishes with 1 at once; otherwise
     * it builds the signature bitmap and enters placement. A call during placement prints the
     * signature into the image on a pool thread.
     */
    @Override
    public void apply() {
        if(currentState == State.SIGN_CREATE){
            if(_signatureView.isEmpty()) {
                onFinishListener.onFinish(1);
                return;
            }
            currentState = State.SIGN_PLACEMENT;
            createSignBitmap();
            showPlacementSignUI();
            PhotoEditorView.view.invalidate();
        }else {
            (new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    // Printing and clearing signBMP happen together under the lock, so draw sees
                    // either the untouched view-space corners or no signature at all.
                    synchronized (lock_init) {
                        printSignToBMP();
                        signBMP = null;
                    }
                    // Rebuilt outside the lock so the on-screen bitmap reflects the printed
                    // signature.
                    Dimensions.createBitmapForDisplaying();
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before the background work: marks the image as changed
                    // and shows the activity's progress bar.
                    PhotoEditorActivity.isChangedImage = true;
                    PhotoEditorActivity.This.showBeautifulBar();
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Back on the UI thread, it reports completion with 1 and hides the bar.
                    onFinishListener.onFinish(1);
                    PhotoEditorActivity.hideBeautifulBar();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

}
