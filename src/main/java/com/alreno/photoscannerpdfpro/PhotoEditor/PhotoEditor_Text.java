/*
 * Lets the user place a single line of text on the photo being edited, fit it to a resizable
 * frame, and burn it into the full-resolution bitmap. The text box is kept as four screen-space
 * corners in angles, and each draw pass reads them to render the photo, the text, the frame with
 * its scale handles, and the letterbox bars. touchListener routes touches by what they first hit:
 * the corner knob or an edge bar resizes the box, the box interior moves it, and anything else
 * pans or pinch-zooms through ZoomController. A long press on the box opens the shared
 * CustomEditText with the soft keyboard, and a TextWatcher keeps the typed text and the
 * placeholder apart. apply() maps the baseline corner and text size from screen pixels into
 * Dimensions.bmp on a background task, then reports completion through the OnFinish listener.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForCheckContour.ZoomController;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Most state is shared with the static PhotoEditorView.view and its _boundsChecker, so this tool
 * only works while that view is set up and measured. initPars must run before touch handling,
 * because the hit rectangles are filled in by draw.
 */
public class PhotoEditor_Text implements PhotoEditorDrawAndTouchInterface {

    /**
     * Half sizes of the two edge scale bars, which makes each bar 60 by 20 px. The
     * vertical-scaling bar lies along the top frame edge and the horizontal-scaling bar along the
     * left edge.
     */
    static final private float halfWidthRectScale = 30.0f, halfHeightRectScale = 10.0f;

    /**
     * Text size in px used for the placeholder and after every reset to defaults.
     */
    static private final int defTextSize = 80;

    private float widthAreaText, heightAreaText;

    /**
     * NOTHING while idle, MOVE or SCALE while a finger drags the box, INPUTING while the keyboard
     * is open; touchListener ignores touches in INPUTING.
     */
    public TextStates stateOftextArea;

    /**
     * areaOfText is the hit rectangle for moving and is rebuilt from corners 0 and 2 on every
     * frame draw. The three other rectangles are the scale handles' hit areas, computed in
     * drawTextFrame and read by searchNearCircleOfScale.
     */
    private RectF areaOfText, scaleAreaRect = new RectF(), vertScaleRect = new RectF(), horizScaleRect = new RectF();

    private TextWatcher textChangeListener;

    LinearLayout UIlayout;
    BcgButtonView colorBtn, increaseBtn, decreaseBtn;

    private CustomEditText textEditArea;

    private Paint textPaint, framePaint, scaleAreaPaint, scaleXYareaPaint, paintDomainNotCute, blackPaintForBordRect;
    private Path textAreaPath, scaleAreaPath;

    /**
     * The drawn frame sits this many px outside the text box on every side.
     */
    private static final int offsetFrameTextDraw = 50;
    /**
     * Side length of the square each corner arc is drawn in, so the frame corners get a radius of
     * half this, 35 px.
     */
    private static final float radiusOfArc = 70.0f;

    /**
     * Arc rectangles for the frame corners in order top-right, bottom-right, bottom-left,
     * top-left.
     */
    private RectF forArcs[] = new RectF[4];

    /**
     * Limits the hint about the keyboard to one toast per initPars run.
     */
    private boolean isShowToast;

    /**
     * Guards the check-and-set of initiated in draw, so initPars runs once per activation.
     */
    Object lock_init = new Object();
    private boolean initiated;

    private String defaultText, textInput;

    /**
     * Pointer count of the latest event, used to choose pinch over pan and to ignore a third
     * finger.
     */
    int countTouches = 0;

    /**
     * Two slots for the first two pointers; each slot's index is the pointer index inside the
     * current MotionEvent and is renumbered when pointers go down or up.
     */
    private ForTouch touches[] = new ForTouch[]{
            new ForTouch(), new ForTouch()
    };

    /**
     * Corners of the text box in screen px: 0 top-left, 1 top-right, 2 bottom-right, 3
     * bottom-left. Text is drawn with its baseline starting at corner 3, so that corner is the
     * anchor every refit keeps.
     */
    private Vector2d angles[] = new Vector2d[]{
            new Vector2d(), new Vector2d(),
            new Vector2d(), new Vector2d()
    };

    /**
     * Corners of the drawn frame, the text box pushed out by offsetFrameTextDraw on each side.
     */
    private Vector2d anglesDrawTextFrame[] = new Vector2d[]{
            new Vector2d(), new Vector2d(),
            new Vector2d(), new Vector2d()
    };

    /**
     * Bars covering the parts of the view outside the image; they are drawn last so nothing spills
     * over them.
     */
    private RectF blackRects[] = new RectF[]{
            new RectF(), new RectF()
    };

    private OnFinish onFinishListener;

    /**
     * Zoom and pan state shared by drawing, panning and the mapping to bitmap coordinates in
     * printTextToBitmap.
     */
    ZoomController _zoomer = new ZoomController();

    enum TextStates {
        NOTHING, MOVE, SCALE, INPUTING;
    }

    enum TypeOfScaling {
        HORIZOZNTAL, VERTICAL, HORIZONTAL_AND_VERTICAL;
    }

    /**
     * Set by searchNearCircleOfScale when a handle is hit and read by scaleOfTextArea for every
     * move of that drag.
     */
    TypeOfScaling currentScaleType;

    GestureDetector gestureDetector;

    /**
     * Builds paints, paths and the gesture detector only; the text box geometry is left for
     * initPars, which runs on the first draw because it needs the view's size and bounds.
     */
    public PhotoEditor_Text(final CustomEditText _textEditArea, View _viewUI, final LinearLayout UILayout) {

        initInterface(_textEditArea, UILayout);

        initiated = false;

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(defTextSize);

        textPaint.setAntiAlias(true);

        scaleAreaPaint = new Paint();
        scaleAreaPaint.setAntiAlias(true);
        scaleAreaPaint.setColor(PhotoEditorView.view.getResources().getColor(R.color.green_dark));
        scaleAreaPaint.setStyle(Paint.Style.STROKE);
        scaleAreaPaint.setStrokeWidth(5.0f);

        scaleXYareaPaint = new Paint(scaleAreaPaint);
        scaleXYareaPaint.setStyle(Paint.Style.FILL);

        paintDomainNotCute = new Paint();
        paintDomainNotCute.setColor(Color.WHITE);
        paintDomainNotCute.setAlpha(50);

        blackPaintForBordRect = new Paint();
        blackPaintForBordRect.setAntiAlias(true);
        blackPaintForBordRect.setColor(Color.BLACK);
        blackPaintForBordRect.setAlpha(255);

        for (int i = 0; i < blackRects.length; i++) {
            blackRects[i] = new RectF();
        }

        textAreaPath = new Path();
        scaleAreaPath = new Path();

        // Double tap and long press come from this detector, which touchListener feeds with every
        // event.
        gestureDetector = new GestureDetector(PhotoEditorView.view.getContext(), new GestureListener());

        defaultText = PhotoEditorView.view.getContext().getString(R.string.defaulttextinsignmode);

        for (int i = 0; i < touches.length; i++) {
            touches[i] = new ForTouch();
            touches[i].clearValues();
        }
        for (int i = 0; i < angles.length; i++) {
            angles[i] = new Vector2d();
            anglesDrawTextFrame[i] = new Vector2d();
            forArcs[i] = new RectF();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        synchronized (lock_init) {
        }
    }

    @Override
    public void setOnFinishListener(OnFinish onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    @Override
    public void showOwnUI() {
        // Clearing initiated makes the next draw rerun initPars, which restores the default text
        // and box and reattaches the zoomer.
        initiated = false;
        UIlayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideOwnUI() {
        UIlayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the three buttons and builds the TextWatcher; the watcher is only attached to the edit
     * field later, in initPars.
     */
    private void initInterface(final CustomEditText _textEditArea, LinearLayout layout) {
        textEditArea = _textEditArea;
        UIlayout = layout;
        textEditArea.set_owner(this);

        colorBtn = (BcgButtonView) UIlayout.findViewById(R.id.colorBtn);

        increaseBtn = (BcgButtonView) UIlayout.findViewById(R.id.increaseBtn);
        decreaseBtn = (BcgButtonView) UIlayout.findViewById(R.id.reduceBtn);

        increaseBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                increase();
            }
        });
        decreaseBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                decrease();
            }
        });

        colorBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                showDialogForColorSelect();
            }
        });

        textChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // strips the placeholder text once the user starts typing
            @Override
            public void afterTextChanged(Editable s) {
                // The placeholder itself passes unchanged, which is also what lets
                // clearCurrentText set it without the watcher interfering.
                String defaultText = PhotoEditorView.view.getContext().getResources().getString(R.string.defaulttextinsignmode);
                String chooseText = textEditArea.getText().toString();
                if (defaultText.contentEquals(chooseText)) return;
                // Any text but the placeholder is drawn opaque: alpha 255 replaces the translucent
                // 180 used for the placeholder.
                textPaint.setAlpha(255);
                // The placeholder with its last character missing means the user pressed backspace
                // on it, so the box is emptied.
                if (chooseText.contentEquals(defaultText.substring(0, defaultText.length() - 1))) {
                    textEditArea.setText("");
                    return;
                }
                // Text still containing the placeholder keeps only what follows its first
                // placeholder-length characters: with a 4-character placeholder and one character
                // typed after it, the 5-character text is cut to that one character. The setText
                // call re-enters this watcher, which then finds no placeholder.
                if (chooseText.contains(defaultText)) {
                    textEditArea.setText(chooseText.subSequence(defaultText.length(), chooseText.length()));
                }
                PhotoEditorView.view.invalidate();
            }
        };
    }

    float mViewWidth, mViewHeight;

    /**
     * Makes the text's ink height fill the box height. Measuring at a reference size of 100 px and
     * scaling gives the target size: a measured height of 75 px and a box 60 px tall give 100 * 60
     * / 75 = 80 px.
     */
    private void adjustTextSize() {
        textPaint.setTextSize(100.0f);
        textPaint.setTextScaleX(1.0f);
        // An empty text is measured as "a" so there is still a height to divide by.
        textPaint.getTextBounds(textInput.length() > 0 ? textInput : "a", 0, textInput.length() > 0 ? textInput.length() : 1, bounds);
        int h;
        h = bounds.bottom - bounds.top;
        float s = 1.0f * mViewHeight / h;
        float element = 100.0f;
        textPaint.setTextSize(s * element);
    }

    @Override
    public void draw(Canvas canvas) {
        // initPars runs here, on the first draw after construction or showOwnUI, so it sees the
        // view's final size and the bounds checker's layout.
        synchronized (lock_init) {
            if (!initiated) {
                initPars();
                initiated = true;
            }
        }

        // When zoomed, only the viewport part of the display bitmap is shown; otherwise the whole
        // display bitmap is stretched into the image rectangle.
        if (_zoomer.isZoomed) {
            _zoomer.drawPreview(Dimensions.bmpForDisplaying, canvas, PhotoEditorView._boundsChecker.outerRect, PhotoEditorView._boundsChecker.innerRect);
        } else {
            canvas.drawBitmap(Dimensions.bmpForDisplaying, null, PhotoEditorView._boundsChecker.innerRect, null);
        }

        // drawText draws the frame itself as well, and the frame call that follows draws it once
        // more.
        drawText(canvas);
        drawTextFrame(canvas);

        // The letterbox bars go on last so text or frame dragged past the image edge is hidden
        // there.
        for (int i = 0; i < blackRects.length; i++) {
            canvas.drawRect(blackRects[i], blackPaintForBordRect);
        }
    }

    /**
     * Text is drawn with its baseline starting at the bottom-left corner.
     */
    private void drawText(Canvas canvas) {
        if (stateOftextArea == TextStates.INPUTING) {
            textInput = textEditArea.getText().toString();

            // While typing, the box is refit to the text at the current size each frame, so the
            // box grows and shrinks with the text rather than the text being squeezed.
            if (textInput.length() > 0 && !textInput.contentEquals(defaultText))
                rescalingTextAboutInput();

            if (textInput.length() > 0) canvas.drawText(textInput, angles[3].x, angles[3].y, textPaint);

        } else {
            if (textInput.length() > 0) canvas.drawText(textInput, angles[3].x, angles[3].y, textPaint);
        }
        drawTextFrame(canvas);
    }

    private void drawTextFrame(Canvas canvas) {
        // The move hit rectangle follows the box's top-left and bottom-right corners.
        areaOfText.set(angles[0].x, angles[0].y, angles[2].x, angles[2].y);

        anglesDrawTextFrame[0].setV(angles[0].x - offsetFrameTextDraw, angles[0].y - offsetFrameTextDraw);
        anglesDrawTextFrame[1].setV(angles[1].x + offsetFrameTextDraw, angles[1].y - offsetFrameTextDraw);
        anglesDrawTextFrame[2].setV(angles[2].x + offsetFrameTextDraw, angles[2].y + offsetFrameTextDraw);
        anglesDrawTextFrame[3].setV(angles[3].x - offsetFrameTextDraw, angles[3].y + offsetFrameTextDraw);

        // Each arc rectangle is a 70 px square placed inside one frame corner, so an arc drawn in
        // it rounds that corner with a 35 px radius.
        forArcs[0].set(
                anglesDrawTextFrame[1].x - radiusOfArc,
                anglesDrawTextFrame[1].y,
                anglesDrawTextFrame[1].x,
                anglesDrawTextFrame[1].y + radiusOfArc

        );
        forArcs[1].set(
                anglesDrawTextFrame[2].x - radiusOfArc,
                anglesDrawTextFrame[2].y - radiusOfArc,
                anglesDrawTextFrame[2].x,
                anglesDrawTextFrame[2].y
        );
        forArcs[2].set(
                anglesDrawTextFrame[3].x,
                anglesDrawTextFrame[3].y - radiusOfArc,
                anglesDrawTextFrame[3].x + radiusOfArc,
                anglesDrawTextFrame[3].y
        );
        forArcs[3].set(
                anglesDrawTextFrame[0].x,
                anglesDrawTextFrame[0].y,
                anglesDrawTextFrame[0].x + radiusOfArc,
                anglesDrawTextFrame[0].y + radiusOfArc
        );

        // The path runs clockwise: along the top edge, around the top-right corner, down the right
        // edge and so on. Each arcTo adds a straight line to its arc's start, which is what draws
        // the straight edges between the rounded corners.
        textAreaPath.reset();
        textAreaPath.moveTo(anglesDrawTextFrame[0].x + radiusOfArc / 2.0f, anglesDrawTextFrame[0].y);
        textAreaPath.lineTo(anglesDrawTextFrame[1].x - radiusOfArc / 2.0f, anglesDrawTextFrame[1].y);
        textAreaPath.arcTo(forArcs[0], 270.0f, 90.0f);
        textAreaPath.lineTo(anglesDrawTextFrame[2].x, anglesDrawTextFrame[2].y - radiusOfArc / 2.0f);
        textAreaPath.arcTo(forArcs[1], 0.0f, 90.0f);
        textAreaPath.lineTo(anglesDrawTextFrame[3].x + radiusOfArc / 2.0f, anglesDrawTextFrame[3].y);
        textAreaPath.arcTo(forArcs[2], 90.0f, 90.0f);
        textAreaPath.lineTo(anglesDrawTextFrame[0].x, anglesDrawTextFrame[0].y + radiusOfArc / 2.0f);
        textAreaPath.arcTo(forArcs[3], 180.0f, 90.0f);
        textAreaPath.close();

        canvas.drawPath(textAreaPath, framePaint);

        scaleAreaPath.reset();

        // The knob is offset 15 px outward from the frame's bottom-right corner; the matching arc
        // rectangle is moved by the same amount so the knob's quarter arc stays parallel to the
        // frame corner.
        anglesDrawTextFrame[2].add(15.0f, 15.0f);
        {
            forArcs[1].left += 15.0f;
            forArcs[1].right += 15.0f;
            forArcs[1].top += 15.0f;
            forArcs[1].bottom += 15.0f;
        }

        // The knob is a quarter arc hugging the corner plus a three-quarter circle of radius 35
        // centred on the offset corner; the negative sweep runs from the circle's left point
        // through its bottom and right to its top.
        scaleAreaPath.moveTo(anglesDrawTextFrame[2].x, anglesDrawTextFrame[2].y - radiusOfArc / 2.0f);
        scaleAreaPath.arcTo(forArcs[1], 0.0f, 90.0f);


        // This square is also the hit area of the corner knob in searchNearCircleOfScale.
        scaleAreaRect.set(
                anglesDrawTextFrame[2].x - radiusOfArc / 2.0f,
                anglesDrawTextFrame[2].y - radiusOfArc / 2.0f,
                anglesDrawTextFrame[2].x + radiusOfArc / 2.0f,
                anglesDrawTextFrame[2].y + radiusOfArc / 2.0f
        );

        scaleAreaPath.arcTo(scaleAreaRect, 180.0f, -270.0f);

        scaleAreaPath.close();

        canvas.drawPath(scaleAreaPath, scaleAreaPaint);

        // A 60 by 20 px bar centred on the middle of the frame's top edge; dragging it moves the
        // top edge.
        vertScaleRect.set(
                0.5f * (anglesDrawTextFrame[0].x + anglesDrawTextFrame[1].x) - halfWidthRectScale,
                anglesDrawTextFrame[0].y - halfHeightRectScale,
                0.5f * (anglesDrawTextFrame[0].x + anglesDrawTextFrame[1].x) + halfWidthRectScale,
                anglesDrawTextFrame[0].y + halfHeightRectScale
        );
        // A 20 by 60 px bar centred on the middle of the frame's left edge; dragging it moves the
        // left edge.
        horizScaleRect.set(
                anglesDrawTextFrame[0].x - halfHeightRectScale,
                0.5f * (anglesDrawTextFrame[0].y + anglesDrawTextFrame[3].y) - halfWidthRectScale,
                anglesDrawTextFrame[0].x + halfHeightRectScale,
                0.5f * (anglesDrawTextFrame[0].y + anglesDrawTextFrame[3].y) + halfWidthRectScale
        );

        canvas.drawRect(vertScaleRect, scaleXYareaPaint);
        canvas.drawRect(horizScaleRect, scaleXYareaPaint);

        // dim everything outside the text frame
        canvas.clipPath(textAreaPath, Region.Op.DIFFERENCE);
        // The canvas is not saved and restored around the clip, so the clip stays in force for
        // anything drawn on this canvas afterwards.
        canvas.drawPaint(paintDomainNotCute);
    }

    /**
     * Leaves typing mode; an empty, whitespace-only or placeholder text restores the default box
     * and placeholder.
     */
    public void close_soft_keyboard() {
        stateOftextArea = TextStates.NOTHING;
        if (textInput.length() <= 0 || textInput.trim().length() <= 0 || textInput.contentEquals(defaultText))
            setDefaultParamsOfText();
        if (textEditArea.getVisibility() == View.VISIBLE) textEditArea.setVisibility(View.INVISIBLE);
        PhotoEditorView.view.invalidate();
    }

    /**
     * Steps the size by deltaTextSize while it is under 200 px, so a fitted size such as 198 px
     * can end at 203 px; the box is then refit around the text with corner 3 kept.
     */
    public void increaseText() {
        if (textInput.length() <= 0) return;
        textPaint.setTextSize(
                textPaint.getTextSize() < 200.0f ?
                        textPaint.getTextSize() + deltaTextSize :
                        textPaint.getTextSize()
        );
        rescaleRectAfterIncreaseOrReduceText();
        PhotoEditorView.view.invalidate();
    }

    /**
     * Steps down by deltaTextSize while above 10 px, so the smallest result lies just above 5 px;
     * the box is then refit as in increaseText.
     */
    public void reduceText() {
        if (textInput.length() <= 0) return;
        textPaint.setTextSize(
                textPaint.getTextSize() > 10.0f ?
                        textPaint.getTextSize() - deltaTextSize :
                        textPaint.getTextSize()
        );
        rescaleRectAfterIncreaseOrReduceText();
        PhotoEditorView.view.invalidate();
    }

    private void increase() {
        increaseText();
    }

    private void decrease() {
        reduceText();
    }

    Vector2d newPos = new Vector2d();
    private Vector2d touchForNewSC = new Vector2d();

    /**
     * Step in px applied by the size buttons.
     */
    private float deltaTextSize = 5.0f;

    /**
     * Returns false, leaving the event unhandled, while typing or for unlisted actions, and true
     * otherwise.
     */
    @Override
    public boolean touchListener(MotionEvent event) {
        countTouches = event.getPointerCount();

        // The gesture detector sees every event, including those during typing, so double tap zoom
        // and long press work in every state.
        gestureDetector.onTouchEvent(event);

        if (stateOftextArea != TextStates.INPUTING) {

            int indUp = event.getActionIndex();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A first finger always takes slot 0 and is hit-tested against the handles and
                    // the box.
                    touches[0].index = indUp;
                    touches[0].isActive = true;
                    touches[0].oldTouchPos.setV(event.getX(indUp), event.getY(indUp));

                    touchDownListnerForAreaText(event.getX(indUp), event.getY(indUp), touches[0], event);

                    PhotoEditorView.view.invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The new pointer takes the first free slot. When it lands at index 0, the
                    // pointer already down is pushed to index 1, so slot 1's index is updated
                    // before the new slot is filled in.
                    for (int i = 0; i < touches.length; i++) {
                        if (!touches[i].isActive) {
                            if (indUp == 0) touches[1].index = 1;
                            touches[i].index = indUp;
                            touches[i].isActive = true;
                            touches[i].oldTouchPos.setV(event.getX(indUp), event.getY(indUp));
                            break;
                        }
                    }

                    // Only the first two pointers are tracked; a third finger is ignored.
                    if (countTouches < 3)
                        touchDownListnerForAreaText(event.getX(indUp), event.getY(indUp), touches[indUp], event);

                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing after a move of the box shows, once per activation, a hint about
                    // opening the keyboard.
                    if ((stateOftextArea != TextStates.INPUTING) && (touches[0].isMoveTextArea || touches[1].isMoveTextArea)) {
                        if (!isShowToast) {
                            ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(), PhotoEditorView.view.getContext().getResources().getString(R.string.messageShowKeyboard), Toast.LENGTH_LONG);
                            isShowToast = true;
                        }
                    }

                    // Lifting the last finger ends any move or scale and clears both slots.
                    if (touches[0].isActive) touches[0].clearValues();
                    if (touches[1].isActive) touches[1].clearValues();
                    if (stateOftextArea != TextStates.INPUTING) stateOftextArea = TextStates.NOTHING;

                    PhotoEditorView.view.invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (countTouches < 3) {
                        for (int i = 0; i < touches.length; i++) {
                            if (touches[i].index == indUp) {
                                touches[i].clearValues();
                                // Lifting the pointer at index 0 shifts the remaining pointer down
                                // to index 0, so slot 1 is renumbered to match.
                                if (indUp == 0) touches[1].index = 0;
                                break;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each active slot drives the box if its touch began on a handle or the box;
                    // otherwise it drives the view.
                    for (int i = 0; i < touches.length; i++) {
                        if (touches[i].isActive && touches[i].canTouchMove) {
                            if (touches[i].isMoveTextArea || touches[i].isScaleTextArea) {
                                if (touches[i].isMoveTextArea)
                                    moveOfAreaText(event.getX(touches[i].index), event.getY(touches[i].index), touches[i]);
                                else
                                    scaleOfTextArea(event.getX(touches[i].index), event.getY(touches[i].index), touches[i]);
                            } else {
                                if (countTouches > 1) {
                                    newPos.setV(event.getX(touches[i].index), event.getY(touches[i].index));
                                    // Two fingers pinch-zoom around the midpoint of the two slots'
                                    // last positions, and the viewport is then clamped to the
                                    // image.
                                    _zoomer.applyPinch(touches[i], touches[0].oldTouchPos.addReturnVector2d(touches[1].oldTouchPos).divideScalarRetVec(2.f), newPos);
                                    PhotoEditorView._boundsChecker.clampRect(_zoomer.viewport, touches[i].deltaTranslation);
                                } else {
                                    newPos.setV(event.getX(touches[i].index), event.getY(touches[i].index));
                                    touches[i].deltaTranslation.setV(newPos.subtract(touches[i].oldTouchPos));
                                    if (_zoomer.isZoomed) {
                                        // A screen drag is converted to viewport units by the
                                        // viewport-to-screen ratio: with a 500-unit viewport shown
                                        // 1000 px wide, a 100 px drag pans 50 units.
                                        touches[i].deltaTranslation.multiplyScalar(_zoomer.viewport.width() / PhotoEditorView._boundsChecker.scaledWidth, _zoomer.viewport.height() / PhotoEditorView._boundsChecker.scaledHeight);
                                        _zoomer.pan(touches[i].deltaTranslation);
                                        PhotoEditorView._boundsChecker.clampRect(_zoomer.viewport, touches[i].deltaTranslation);
                                        touches[i].oldTouchPos.setV(newPos);
                                    } else {
                                        // One finger on an unzoomed image has nothing to pan, so
                                        // the redraw is skipped.
                                        continue;
                                    }
                                }
                            }

                            PhotoEditorView.view.invalidate();
                        }
                    }
                    break;

                default:
                    return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        AppData.logError(AppData.logTag, "onKeyDown (PhotoEditor_Text");

        // Back returns false when no text was typed, and otherwise discards the typed text,
        // restores the defaults and returns true; other keys return true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean result = cancelChangesAboutTextInput();
            if (result) return false;
            else
                return true;
        }
        return true;
    }

    private void showDialogForColorSelect() {
        showColorMapForText();
    }

    /**
     * The scale handles are tested before the box, so a touch near a handle resizes; a touch that
     * hits neither leaves the state unchanged and falls through to pan or zoom.
     */
    private void touchDownListnerForAreaText(final float x, final float y, ForTouch touch, MotionEvent event) {
        if (searchNearCircleOfScale(x, y, touch)) {
            stateOftextArea = TextStates.SCALE;
            touch.isScaleTextArea = true;
        } else if (isHitToAreaRect(areaOfText, x, y)) {
            stateOftextArea = TextStates.MOVE;
            touch.isMoveTextArea = true;
        }
    }

    /**
     * Strict comparisons: a point exactly on an edge is a miss.
     */
    private boolean isHitToAreaRect(RectF rect, float x, float y) {
        return rect.left < x && x < rect.right && rect.top < y && y < rect.bottom;
    }

    /**
     * Adds the finger's travel since the last event to all four corners, so the box moves without
     * changing size.
     */
    private void moveOfAreaText(final float x, final float y, ForTouch touch) {
        touch.deltaTranslation.setV(x - touch.oldTouchPos.x, y - touch.oldTouchPos.y);
        for (int i = 0; i < 4; i++) {
            angles[i].add(touch.deltaTranslation);
        }

        touch.oldTouchPos.setV(x, y);
    }

    /**
     * Moves an edge or corner by the finger's travel, realigns the neighbouring corners so the box
     * stays an axis-aligned rectangle, reorders the corners if the box was turned inside out, then
     * refits the text into the new box.
     */
    private void scaleOfTextArea(final float x, final float y, ForTouch touch) {
        touch.deltaTranslation.setV(x - touch.oldTouchPos.x, y - touch.oldTouchPos.y);

        // VERTICAL moves the top edge, HORIZOZNTAL the left edge, and HORIZONTAL_AND_VERTICAL the
        // corner in ID_nearAngle, which is 2 (bottom-right) for the knob.
        switch (currentScaleType) {
            case VERTICAL:
                angles[0].add(0, touch.deltaTranslation.y);
                angles[1].add(0, touch.deltaTranslation.y);
                break;
            case HORIZOZNTAL:
                angles[0].add(touch.deltaTranslation.x, 0);
                angles[3].add(touch.deltaTranslation.x, 0);
                break;
            case HORIZONTAL_AND_VERTICAL:
                angles[touch.ID_nearAngle].add(touch.deltaTranslation);
                break;
            default:
                break;
        }

        // The two corners sharing an edge with the moved corner take its y and x, so a corner drag
        // stretches both adjacent edges.
        if (touch.ID_nearAngle == 0) {
            angles[1].y = angles[0].y;
            angles[3].x = angles[0].x;
        } else if (touch.ID_nearAngle == 1) {
            angles[0].y = angles[1].y;
            angles[2].x = angles[1].x;
        } else if (touch.ID_nearAngle == 2) {
            angles[3].y = angles[2].y;
            angles[1].x = angles[2].x;
        } else {
            angles[2].y = angles[3].y;
            angles[0].x = angles[3].x;
        }

        // Dragging the top edge below the bottom swaps the top and bottom rows; else dragging the
        // left edge past the right swaps the columns. Only one swap happens per event, and corner
        // 0 stays top-left afterwards.
        if (angles[0].y > angles[3].y) {
            Vector2d t = new Vector2d();
            t.setV(angles[0]);
            angles[0].setV(angles[3]);
            angles[3].setV(t);
            t.setV(angles[1]);
            angles[1].setV(angles[2]);
            angles[2].setV(t);
        } else if (angles[0].x > angles[1].x) {
            Vector2d t = new Vector2d();
            t.setV(angles[0]);
            angles[0].setV(angles[1]);
            angles[1].setV(t);
            t.setV(angles[3]);
            angles[3].setV(angles[2]);
            angles[2].setV(t);
        }

        // Distances from corner 0 to corner 1 and from corner 1 to corner 2, that is the box width
        // and height.
        widthAreaText = angles[0].subtract(angles[1]).Norm();
        heightAreaText = angles[1].subtract(angles[2]).Norm();

        touch.oldTouchPos.setV(x, y);

        // Fits the text's height and width to the box rather than the box to the text.
        if (textInput.length() > 0) rescaleTextForScalingRect();
    }

    /**
     * Resets the tool for a new session: hint flag, zoom attachment, default text and box,
     * letterbox bars and idle state.
     */
    private void initPars() {
        isShowToast = false;

        textEditArea.addTextChangedListener(textChangeListener);
        // The zoomer is sized to the display bitmap, so its viewport is in that bitmap's pixels.
        _zoomer.attachWithSource(PhotoEditorView.view, Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), PhotoEditorView._boundsChecker, ZoomController.ZoomSource.PHOTO_EDITOR_TEXT);

        setDefaultParamsOfText();

        // An image proportionally wider than the view leaves bands above and below it; otherwise
        // the bands are on the left and right. Each bar spans from the view edge to the image's
        // scaled edge.
        if (PhotoEditorView._boundsChecker.imageAspect > PhotoEditorView._boundsChecker.viewAspect) {
            blackRects[0].set(0, 0, PhotoEditorView.view.getWidth(), PhotoEditorView._boundsChecker.coordSystem.origin.y);
            blackRects[1].set(
                    0,
                    PhotoEditorView._boundsChecker.coordSystem.origin.y + PhotoEditorView._boundsChecker.scaledHeight,
                    PhotoEditorView.view.getWidth(),
                    PhotoEditorView.view.getHeight()
            );
        } else {
            blackRects[0].set(0, 0, PhotoEditorView._boundsChecker.coordSystem.origin.x, PhotoEditorView.view.getHeight());
            blackRects[1].set(
                    PhotoEditorView._boundsChecker.coordSystem.origin.x + PhotoEditorView._boundsChecker.scaledWidth,
                    0,
                    PhotoEditorView.view.getWidth(),
                    PhotoEditorView.view.getHeight()
            );
        }

        // Hit rectangle of the refitted default box.
        areaOfText = new RectF(angles[0].x, angles[0].y, angles[2].x, angles[2].y);

        stateOftextArea = TextStates.NOTHING;
    }

    /**
     * Sets a box half the scaled image's width and a tenth of its height centred in the view, then
     * clearCurrentText refits it around the placeholder, keeping only its bottom-left corner. With
     * a 1000 by 800 image area in a 1080 by 1920 view, the box is 500 by 80 and corner 3 lands at
     * (290, 1000).
     */
    public void setDefaultParamsOfText() {
        widthAreaText = PhotoEditorView._boundsChecker.scaledWidth * 0.5f;
        heightAreaText = PhotoEditorView._boundsChecker.scaledHeight * 0.1f;

        angles[2].setV(
                PhotoEditorView.view.getWidth() * 0.5f + 0.5f * widthAreaText,
                PhotoEditorView.view.getHeight() * 0.5f + 0.5f * heightAreaText
        );

        angles[3].setV(angles[2].x - widthAreaText, angles[2].y);
        angles[0].setV(angles[3].x, angles[3].y - heightAreaText);
        angles[1].setV(angles[2].x, angles[2].y - heightAreaText);

        areaOfText = new RectF(angles[0].x, angles[0].y, angles[2].x, angles[2].y);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextScaleX(1.0f);
        textPaint.setTextSize(defTextSize);
        // The placeholder is drawn at alpha 180 so it reads as a hint; the TextWatcher makes typed
        // text opaque.
        textPaint.setAlpha(180);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setColor(PhotoEditorView.view.getResources().getColor(R.color.green_dark));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(5.0f);

        clearCurrentText();
    }

    /**
     * Puts the placeholder in both the stored text and the edit field, then fits the box to the
     * placeholder at the current size.
     */
    public void clearCurrentText() {
        textInput = PhotoEditorView.view.getContext().getString(R.string.defaulttextinsignmode);
        textEditArea.setText(textInput);
        rescalingTextAboutInput();
    }

    /**
     * Box width and height are taken from corner 0 to corner 1 and from corner 0 to corner 3. Size
     * is set before horizontal scale because adjustTextScale measures at the new size.
     */
    private void rescaleTextForScalingRect() {
        mViewWidth = angles[0].subtract(angles[1]).Norm();
        mViewHeight = angles[0].subtract(angles[3]).Norm();
        adjustTextSize();
        if (textInput.length() > 0) {
            adjustTextScale();
        }
    }

    Rect rectOfOneSign = new Rect();

    /**
     * Rebuilds corners 0, 1 and 2 around the text's measured bounds, keeping corner 3. Spaces are
     * counted as the width of "a" each at the current size: " hi " with "a" 20 px wide and "hi" 40
     * px wide gives a box 80 px wide.
     */
    private void rescalingTextAboutInput() {
        textPaint.setTextAlign(Paint.Align.LEFT);

        textPaint.getTextBounds(textInput, 0, textInput.length(), bounds);

        float offset_x = 0.0f, offset_x_inv = 0.0f;

        // leading spaces
        boolean flag = true;
        for (int i = 0; i < textInput.length(); i++) {
            if (flag) {
                if (textInput.charAt(i) == ' ') {
                    textPaint.getTextBounds("a", 0, 1, rectOfOneSign);
                    offset_x += rectOfOneSign.width();
                } else flag = false;
            } else break;
        }

        // trailing spaces
        flag = true;
        // An all-space text has already been counted by the leading loop, so skipping this loop
        // keeps its spaces from being counted twice.
        if (textInput.trim().length() > 0) {
            for (int i = textInput.length() - 1; i >= 0; i--) {
                if (flag) {
                    if (textInput.charAt(i) == ' ') {
                        textPaint.getTextBounds("a", 0, 1, rectOfOneSign);
                        offset_x_inv += rectOfOneSign.width();
                    } else flag = false;
                } else break;
            }
        }

        // The top edge sits one bounds height above the baseline at corner 3, and the right
        // corners sit the full counted width to its right.
        angles[0].setV(angles[3].x, angles[3].y - bounds.height());
        angles[1].setV(angles[0].x + offset_x + bounds.width() + offset_x_inv, angles[0].y);
        angles[2].setV(angles[3].x + offset_x + bounds.width() + offset_x_inv, angles[3].y);
    }

    private void rescaleRectAfterIncreaseOrReduceText() {
        rescalingTextAboutInput();
    }

    /**
     * Returns true and sets currentScaleType when the point is near a handle; the corner knob is
     * tried first, then the top bar, then the left bar. Handle positions come from the last
     * drawTextFrame call.
     */
    private boolean searchNearCircleOfScale(final float x, final float y, ForTouch touch) {
        Vector2d pos = new Vector2d(x, y);
        // The corner knob responds within its own width (70 px) of its centre. The bars respond
        // within 1.25 times their long side, because 1.56 is 1.25 squared: 75 px for either bar.
        if (pos.sqrDistance(scaleAreaRect.centerX(), scaleAreaRect.centerY()) < scaleAreaRect.width() * scaleAreaRect.width()) {
            currentScaleType = TypeOfScaling.HORIZONTAL_AND_VERTICAL;
            touch.ID_nearAngle = 2;
        }
        else if (pos.sqrDistance(vertScaleRect.centerX(), vertScaleRect.centerY()) < 1.56f * vertScaleRect.width() * vertScaleRect.width()){
            currentScaleType = TypeOfScaling.VERTICAL;
        }
        else if (pos.sqrDistance(horizScaleRect.centerX(), horizScaleRect.centerY()) < 1.56f * horizScaleRect.height() * horizScaleRect.height()){
            currentScaleType = TypeOfScaling.HORIZOZNTAL;
        }
        else return false;

        return true;
    }

    /**
     * A confirmed colour replaces the text colour; cancel leaves it unchanged.
     */
    public void showColorMapForText() {

        AmbilWarnaDialog dialog = new AmbilWarnaDialog(PhotoEditorView.view.getContext(), textPaint.getColor(), true, new AmbilWarnaDialog.OnAmbilWarnaListener() {

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                textPaint.setColor(color);
                PhotoEditorView.view.invalidate();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });

        dialog.show();
    }

    Rect bounds = new Rect();

    /**
     * Stretches the text horizontally to the box width: text measuring 200 px wide in a 300 px box
     * gets scale 1.5.
     */
    void adjustTextScale() {
        textPaint.setTextScaleX(1.0f);
        textPaint.getTextBounds(textInput, 0, textInput.length(), bounds);
        int w;
        w = bounds.right - bounds.left;
        float s = 1.0f * mViewWidth / w;
        float element = 1.0f;
        textPaint.setTextScaleX(s * element);
    }

    @Override
    public void apply() {
        // Nothing but the placeholder means nothing to draw, so the tool finishes at once without
        // touching the bitmap.
        if (textInput.contentEquals(defaultText)) {
            onFinishListener.onFinish(1);
            return;
        }

        // The bitmap work runs on the thread pool; the progress bar is shown before it and hidden
        // after it, and the finish callback runs on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                PhotoEditorActivity.isChangedImage = true;
                PhotoEditorActivity.This.showBeautifulBar();
            }

            @Override
            protected Void doInBackground(Void... params) {
                printTextToBitmap();
                Dimensions.createBitmapForDisplaying();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onFinishListener.onFinish(1);
                PhotoEditorActivity.hideBeautifulBar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void printTextToBitmap() {
        if (textInput.isEmpty()) return;

        // Drawing needs a mutable bitmap, so an immutable one is replaced by a mutable ARGB_8888
        // copy.
        if (!Dimensions.bmp.isMutable()) {
            Dimensions.bmp = Dimensions.bmp.copy(Bitmap.Config.ARGB_8888, true);
        }

        Canvas canvas = new Canvas(Dimensions.bmp);

        float destTextSize = 0, xs = 0, ys = 0, xt = 0, yt = 0, sx = 0, sy = 0;

        // Maps the baseline start at corner 3 into full-resolution bitmap pixels and finds the
        // screen-to-bitmap scale factors that then size the text.
        if (_zoomer.isZoomed) {
            // When zoomed, the screen offset from the image origin is scaled into the viewport and
            // added to its top-left corner, giving a position in display-bitmap pixels.
            xs = _zoomer.viewport.left + (angles[3].x - PhotoEditorView._boundsChecker.coordSystem.origin.x) * (_zoomer.viewport.width() / PhotoEditorView._boundsChecker.scaledWidth);
            ys = _zoomer.viewport.top + (angles[3].y - PhotoEditorView._boundsChecker.coordSystem.origin.y) * (_zoomer.viewport.height() / PhotoEditorView._boundsChecker.scaledHeight);

            // Display-bitmap pixels are then scaled up to full-resolution pixels.
            xt = xs * (1.0f * Dimensions.bmp.getWidth() / Dimensions.bmpForDisplaying.getWidth());
            yt = ys * (1.0f * Dimensions.bmp.getHeight() / Dimensions.bmpForDisplaying.getHeight());

            sx = _zoomer.viewport.width() / PhotoEditorView._boundsChecker.scaledWidth;
            sy = _zoomer.viewport.height() / PhotoEditorView._boundsChecker.scaledHeight;

            // From here xs and ys hold scale factors: viewport units per screen px times full
            // pixels per display pixel.
            xs = sx * (1.0f * Dimensions.bmp.getWidth() / Dimensions.bmpForDisplaying.getWidth());
            ys = sy * (1.0f * Dimensions.bmp.getHeight() / Dimensions.bmpForDisplaying.getHeight());
        } else {
            // Unzoomed, one scaled-image px maps to bmp width over scaledWidth full pixels: a 4000
            // px bitmap shown 1000 px wide gives 4, so a baseline 200 px right of the origin lands
            // at x 800.
            sx = (float) Dimensions.bmp.getWidth() / PhotoEditorView._boundsChecker.scaledWidth;
            sy = (float) Dimensions.bmp.getHeight() / PhotoEditorView._boundsChecker.scaledHeight;
            xt = (-PhotoEditorView._boundsChecker.coordSystem.origin.x + angles[3].x) * sx;
            yt = (-PhotoEditorView._boundsChecker.coordSystem.origin.y + angles[3].y) * sy;
            xs = sx;
            ys = sy;
        }

        // The text size is scaled by the mean of the two factors; the horizontal text scale is a
        // ratio and carries over unchanged.
        destTextSize = textPaint.getTextSize() * (xs + ys) / 2.0f;

        textPaint.setTextSize(destTextSize);

        canvas.drawText(textInput, xt, yt, textPaint);
        // Resets the placeholder after printing; any exception from that reset is dropped, leaving
        // the drawn bitmap as it is.
        try {
            clearCurrentText();
        }catch (Exception e){

        }
    }

    /**
     * Returns true when nothing was typed, and otherwise restores the default text and box and
     * returns false.
     */
    public boolean cancelChangesAboutTextInput() {
        if (
                textInput.contentEquals("") ||
                        textInput.contentEquals(PhotoEditorView.view.getContext().getString(R.string.defaulttextinsignmode))
                ) {
            return true;
        }
        setDefaultParamsOfText();
        PhotoEditorView.view.invalidate();

        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap during a zoom animation is consumed without effect; otherwise it
            // toggles between the reset view and zooming in on the tap point.
            if (_zoomer.isAnimating) return true;
            if (_zoomer.isZoomed) {
                _zoomer.animateReset();
            } else {
                _zoomer.animateZoomTo(e.getX(), e.getY(), PhotoEditorView._boundsChecker.scaledWidth, PhotoEditorView._boundsChecker.scaledHeight, PhotoEditorView._boundsChecker.coordSystem.origin, 10);
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Only a long press that began on the box opens typing, since MOVE is set on touch
            // down and cleared on release.
            if (stateOftextArea == TextStates.MOVE) {
                // The edit field is placed at the box's bottom-left corner through its margins,
                // which needs RelativeLayout params.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textEditArea.getLayoutParams();
                lp.leftMargin = (int) angles[3].x;
                lp.topMargin = (int) angles[3].y;
                textEditArea.setLayoutParams(lp);

                textEditArea.setBackgroundColor(0);
                if (textEditArea.getVisibility() == View.INVISIBLE)
                    textEditArea.setVisibility(View.VISIBLE);
                textEditArea.setFocusable(true);
                textEditArea.setFocusableInTouchMode(true);
                textEditArea.setHorizontalFadingEdgeEnabled(false);
                // Select-all runs only for texts longer than one character.
                if (textInput != null && textInput.length() > 1) {
                    textEditArea.selectAll();
                }
                textEditArea.setSelectAllOnFocus(true);
                textEditArea.setTextColor(PhotoEditorView.view.getContext().getResources().getColor(R.color.green_dark));
                textEditArea.requestFocus();
                textEditArea.setCursorVisible(true);
                InputMethodManager imm = (InputMethodManager) PhotoEditorActivity.This.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textEditArea, InputMethodManager.SHOW_FORCED);
                // INPUTING makes touchListener ignore touches and makes drawText read the edit
                // field every frame.
                stateOftextArea = TextStates.INPUTING;
                // The current text is fitted into the current box once here; after that, typing
                // refits the box to the text.
                rescaleTextForScalingRect();
                PhotoEditorView.view.invalidate();
            }
        }
    }

}
