/*
 * Lets the user place text, a signature image and freehand pen or highlighter strokes on the page
 * bitmap (Dimensions.portraitBitmap or landscapeBitmap, chosen by isPortrait), with pinch zoom and
 * one-finger panning of the displayed page. Touch events go through onTouch into startTouch,
 * moveCorner, resizeCorner, extendStroke or scaleAndPan, which change the shared corners,
 * visibleRect and path arrays; draw then renders the page and the active tool from that same state
 * whenever the page view is invalidated. setupView runs lazily inside the first draw call, and
 * later code that reads textRect, viewWidth, viewHeight or frame depends on it having run.
 * applyText, applyPenStrokes, applyHighlightStrokes and RenderTask map canvas coordinates through
 * the frame origin and visibleRect into bitmap pixels, draw into the page bitmap itself, refresh
 * the scaled preview and set dirty.
 */
package com.alreno.photoscannerpdfpro.ForEditTextImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.EditModeView;
import com.alreno.photoscannerpdfpro.ForDimensions.CoordinateFrame;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ScaleFactor;
import com.alreno.photoscannerpdfpro.ForDimensions.TouchPointer;
import com.alreno.photoscannerpdfpro.MainScreen;
import com.alreno.photoscannerpdfpro.R;

import java.util.concurrent.TimeUnit;

import yuku.ambilwarna.AmbilWarnaDialog;

//Control center for text edit mode
public class EditTextImage {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final float PINCH_ZOOM_GAIN = 1.3f;

    /**
     * Selects which axes a handle drag changes in resizeCorner; hitTestHandles sets VERTICAL for
     * the top bar, HORIZOZNTAL for the left bar and HORIZONTAL_AND_VERTICAL for the round handle
     * at the bottom-right corner.
     */
    enum horizVert{
        HORIZOZNTAL,
        VERTICAL,
        HORIZONTAL_AND_VERTICAL,
    };

    /**
     * Assigned by initPaints to the most recently constructed instance, giving static access to
     * that instance.
     */
    public static EditTextImage current = null;

    // ===========================================================
    // Fields
    // ===========================================================

    //dims of the frame
    float frameWidth, frameHeight;

    //dims of box
    private float boxWidth, boxHeight, margin;

    /**
     * Size in canvas pixels of the page bitmap once setupView has fitted it into the canvas with
     * its aspect ratio kept; bitmap size divided by these values converts canvas distances into
     * bitmap pixels.
     */
    private int viewWidth, viewHeight;

    /**
     * Size of the surface passed to the first draw call; renderSignatureBitmap also creates its
     * bitmap at this size, and RenderTask divides the box size by it.
     */
    private int canvasWidth, canvasHeight;

    //used to lock aspect ratio
    private float aspectRatio;

    /**
     * Receives every event from onTouch before the hand-written handling, so double tap and long
     * press work in every tool mode.
     */
    GestureDetector gestureDetector;

    /**
     * Written by hitTestHandles and read by resizeCorner; it keeps its last value between touches.
     */
    horizVert dragMode;

    /**
     * The border and highlight paints are stroked at twice this width.
     */
    private float baseStroke = 1.5f;

    /**
     * Scratch rectangle allocated once in initPaints.
     */
    private RectF tempRect;
    private Paint framePaint;
    private Paint borderPaint;
    private Paint highlightPaint;
    private Paint faintPaint;
    private Paint textPaint;
    private Paint transparentPaint;

    //dims everything outside the handle frame
    private Paint dimPaint;

    /**
     * Stroke for the round handle at the bottom-right corner, in the same resource colour as the
     * frame outline.
     */
    private Paint frameStrokePaint;

    /**
     * A copy of frameStrokePaint switched to FILL, used to paint the top and left handle bars.
     */
    private Paint frameFillPaint;

    /**
     * Fixed once in setupView; scaleAndPan multiplies it with the visible width and the pinch
     * coefficient to get the size of each zoom step.
     */
    private float dragScale;

    /**
     * True while visibleRect shows only part of the bitmap; draw then uses visibleRect as the
     * source rectangle, and the apply methods add the visibleRect origin when mapping into the
     * bitmap.
     */
    private boolean isZoomed = false;

    /**
     * Picks the portrait or landscape page bitmap in every method that reads or draws on the page.
     */
    public boolean isPortrait = true;

    //current state of frame
    public int touchState;

    /**
     * setupView registers a text watcher on this field, so it has to be assigned before the first
     * draw; onLongPress positions it over the box.
     */
    public EditText editText;
    /**
     * Box bounds in canvas coordinates; created in setupView, refreshed from corners by drawFrame,
     * hit-tested by startTouch and mapped into the bitmap by RenderTask.
     */
    private RectF textRect;
    /**
     * Set to true whenever text, strokes or an image have been drawn into the page bitmap.
     */
    public boolean dirty = false;
    /**
     * Canvas-sized render of the signature made by renderSignatureBitmap; in sign mode draw
     * stretches it into textRect.
     */
    public Bitmap renderedBitmap = null;

    /**
     * Chooses the RenderTask branch: true draws the signature path, false decodes the image at
     * MainScreen.selectedPath into the box.
     */
    public boolean drawWithSignature;

    /**
     * Created in initPaints; receives touches and draws itself while signatureMode is set.
     */
    public SignatureTool signatureTool = null;

    /**
     * Kept so that each new toast cancels the one still showing.
     */
    public Toast toast;

    /**
     * The two bars left outside the fitted image (above and below, or left and right), set in
     * setupView and filled by drawMask.
     */
    private RectF[] maskRects = new RectF[2];

    /**
     * False until the first draw call has run setupView.
     */
    public boolean initialized=false;

    //Current highlighter width
    private float highlighterWidth = 25f;

    //Current pen width
    private float penWidth = 25f;

    /**
     * Paint for colour-mode pen strokes, translucent red by default.
     */
    private Paint penPaint;
    /**
     * Paint for brush-mode strokes, opaque white by default.
     */
    private Paint highlighterPaint;
    /**
     * One pen path per pointer slot; the index matches the slot in pointers.
     */
    private Path[] penPaths = new Path[2];
    /**
     * Two scratch rectangles allocated in initPaints.
     */
    private final RectF[] tempRects = new RectF[2];

    /**
     * Opaque paint in the frame colour, set up in initPaints.
     */
    private Paint accentPaint;
    /**
     * One highlighter path per pointer slot, indexed like pointers.
     */
    private Path[] highlightPaths = new Path[2];

    private float diagonalHint = 21.21318f;

    //spare corner storage
    private ScaleFactor[] spareCorners = new ScaleFactor[4];

    /**
     * Current text; starts as the default string resource and, while the keyboard editor is open,
     * draw copies it from editText on every frame.
     */
    public String text = "";

    /**
     * Reusable metrics holder for the text paint.
     */
    Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    //lineup of ordered corners, normally, they are ordered as in coordinate frame, i.e pointed up, but it is not a rule
    private ScaleFactor[] corners = new ScaleFactor[4];

    //current number of fingers on screen
    int pointerCount = 0;
    /**
     * Two finger slots; fingers beyond the second are ignored by the ACTION_POINTER_DOWN and
     * ACTION_POINTER_UP branches.
     */
    private TouchPointer[] pointers = new TouchPointer[2];

    /**
     * Static flag; while set, draw shows only the signature tool on a grey background and onTouch
     * passes single-finger events to that tool.
     */
    public static boolean signatureMode;
    /**
     * Light grey fill drawn across the whole canvas behind the signature tool.
     */
    private Paint backgroundPaint;
    /**
     * Static value that draw compares with the edited text to decide whether to show the save
     * button.
     */
    public static String previousText;
    /**
     * Whole-canvas rectangle, filled with backgroundPaint in signature mode; set in setupView.
     */
    private Rect bounds;
    /**
     * Horizontal gap computed by computeBoxSize as half the free width, so a box placed that far
     * from the right edge is centred in the view.
     */
    float insetX;
    /**
     * Vertical gap computed by computeBoxSize as half the free height, used the same way as
     * insetX.
     */
    float insetY;
    //== HANDLES
    //rectangle around the box, offset by the handle inset
    private ScaleFactor[] outerCorners = new ScaleFactor[4];
    //to account for the inset of handles
    private int handleOffset = 50;

    //arc bounds for the handles
    private RectF[] arcRects = new RectF[4];

    //bounds of the rotate handle circle
    private RectF arcBounds = new RectF();
    /**
     * Rounded rectangle around the box, rebuilt on every drawHandles call; it is stroked as the
     * outline and then used as a clip so everything outside it is dimmed.
     */
    private Path framePath = null;
    /**
     * Outline of the round bottom-right handle, rebuilt on every drawHandles call.
     */
    private Path rotateHandlePath = null;
    /**
     * Stroke used for the rounded outline of the box.
     */
    private Paint handlePaint = null;

    /**
     * Side length of the square that bounds each rounded corner, so the corner radius is half
     * this.
     */
    private float handleSize = 70;

    /**
     * Pinch centre used by scaleAndPan, set on the first finger down and updated when a second
     * finger lands or fingers move.
     */
    ScaleFactor midPoint = new ScaleFactor();
    /**
     * Scratch point holding the current finger position during ACTION_MOVE.
     */
    ScaleFactor pointerPos = new ScaleFactor();

    /**
     * Size value kept alongside the text size fields.
     */
    private float defaultSize = 80;

    //handles for scaling
    float handleLength = 30f;
    /**
     * handleLength is half the length of a handle bar along its edge and handleThickness half its
     * thickness, so the default bars are 60 by 20 pixels.
     */
    float handleThickness = 10f;

    //font size
    int textSize = 80;

    //handles for scaling
    RectF topHandle = new RectF();
    /**
     * Bar centred on the left edge of the outer frame, rebuilt on every drawHandles call and
     * hit-tested by hitTestHandles.
     */
    RectF leftHandle = new RectF();

    // ==========================================================
    // ===PANNING/SCROLLING
    // ==========================================================

    private RectF displayRect = new RectF();

    /**
     * Copy of displayRect as set up by setupView.
     */
    private RectF initialRect = new RectF();

    /**
     * Part of the page bitmap currently shown, in bitmap pixels; it covers the whole bitmap when
     * not zoomed and is changed by scaleAndPan, panning and the two animations.
     */
    private RectF visibleRect = new RectF();

    //the current view
    private Rect sourceRect = new Rect();

    /**
     * These four flags are cleared at the start of each scaleAndPan call and set when a zoom-out
     * reaches that bitmap edge.
     */
    private boolean hitRight = false;
    private boolean hitLeft = false;
    private boolean hitTop = false;
    private boolean hitBottom = false;

    /**
     * Coordinate frame with its origin at the top-left of the fitted image and unit axes; toLocal
     * and toGlobal convert corners between canvas and view coordinates.
     */
    private CoordinateFrame frame = new CoordinateFrame();

    // ===========================================================
    // Constructors
    // ===========================================================

    public EditTextImage(final Context context, final AttributeSet attrs) {
        // Only paints and buffers are built here; view layout waits for the first draw, when the
        // canvas size is known.
        initPaints(context);
    }

    /**
     * Keeps corners[3] (the bottom-left corner, also the text baseline in draw) fixed and rebuilds
     * the other three corners from the text measured at the current paint size, so the box hugs
     * the text.
     */
    private void layoutText(){
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Stops the scan at the first character that is not a space.
        boolean again = true;
        //measure leftside padding
        float leftPad = 0;
        // Each leading space adds the measured width of "a" to the padding, for example two
        // leading spaces add two such widths.
        for(int i = 0; i<text.length()&&again; i++){
            if(text.charAt(i)==' ') {
                textPaint.getTextBounds("a", 0, 1, charBounds);
                leftPad += charBounds.width();
            }
            else
                again = false;
        }
        // Trailing spaces are padded the same way, scanning from the end.
        float rightPad = 0;
        // Skipped when the text is blank, so a text made only of spaces is padded once by the
        // leading scan and not twice; for "  hi " the left pad is two widths of "a" and the right
        // pad one.
        if(text.trim().length()>0) {
            again = true;
            for (int i = text.length() - 1; i >= 0 && again; i--) {
                if (text.charAt(i) == ' ') {
                    textPaint.getTextBounds("a", 0, 1, charBounds);
                    rightPad += charBounds.width();
                } else
                    again = false;
            }
        }
        // corners[0] sits above corners[3] by the text height, and corners[1] and corners[2] sit
        // to the right by left pad plus text width plus right pad, keeping the order top-left,
        // top-right, bottom-right, bottom-left.
        corners[0].set(corners[3].x, corners[3].y - textBounds.height());
        corners[1].set(corners[0].x + leftPad + textBounds.width() + rightPad, corners[0].y);
        corners[2].set(corners[3].x + leftPad + textBounds.width() + rightPad, corners[3].y);
    }


    // ===========================================================
    // GRAPHICS
    // ===========================================================

    private void animateToFullView() {
        // Runs on a new thread that widens visibleRect back to the whole bitmap in 150 steps with
        // a sleep of about one millisecond each, asking for a redraw through redrawHandler after
        // every step.
        final int animationDuration = 150;

        new Thread(new Runnable() {
            public void run() {
                // One step per millisecond of the duration, so 150 steps.
                float steps = animationDuration / 1; //divide to get frame count

                // Target size is the full page bitmap of the current orientation.
                int w = isPortrait?Dimensions.portraitBitmap.getWidth():Dimensions.landscapeBitmap.getWidth();
                int h = isPortrait?Dimensions.portraitBitmap.getHeight():Dimensions.landscapeBitmap.getHeight();

                // Each edge moves a fixed amount per step; for example, a left edge at 300 moves 2
                // pixels per step to reach 0 after 150 steps.
                float dparamLeft = visibleRect.left / steps;
                float dparamRight = (w - visibleRect.right) / steps;
                float dparamTop = visibleRect.top / steps;
                float dparamBottom = (h - visibleRect.bottom) / steps;

                // The loop changes the shared visibleRect from this worker thread while redraws
                // happen on the handler's thread.
                for (long i = 0; i < animationDuration; i += 1) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Left and top move toward 0, right and bottom toward the bitmap size.
                    visibleRect.left -= dparamLeft;
                    visibleRect.right += dparamRight;
                    visibleRect.top -= dparamTop;
                    visibleRect.bottom += dparamBottom;
                    redrawHandler.sendEmptyMessage(0);
                }
                // Final exact assignment removes the float drift left by the repeated additions,
                // then zoom is cleared.
                visibleRect.left = 0;
                visibleRect.right = w;
                visibleRect.top = 0;
                visibleRect.bottom = h;
                isZoomed = false;
            }
        }).start();
    }

    //Fits text box to the given image size
    private void fitBoxToImage(){
        // Keeps the box area while giving it the rendered bitmap's aspect ratio: width is the
        // square root of aspect times area and height is area divided by width; a 400 by 100 box
        // with a 1080 by 1920 bitmap becomes about 150 by 266.7.
        float surfaceArea = boxWidth * boxHeight;
        // Reads renderedBitmap, so renderSignatureBitmap has to have created it first.
        float proportion = ((float) renderedBitmap.getWidth() / (float) renderedBitmap.getHeight());
        boxWidth = (float)Math.sqrt(proportion * surfaceArea);
        boxHeight = surfaceArea / boxWidth;

        // If the new width exceeds the view, width is set to view width minus 10 pixels per side
        // and height follows from the bitmap ratio; the height check runs only when the width
        // already fits.
        if(boxWidth>viewWidth)
        {
            boxWidth = viewWidth-10f*2;
            boxHeight = boxWidth*((float) renderedBitmap.getHeight() / (float) renderedBitmap.getWidth());
        }
        else
        if(boxHeight>viewHeight)
        {
            // Same clamp for height, with the width derived from the bitmap ratio.
            boxHeight = viewHeight-10f*2;
            boxWidth = boxHeight*((float) renderedBitmap.getWidth() / (float) renderedBitmap.getHeight());
        }

        float sideInset = viewWidth/8f;
        float topInset = viewHeight/5f;

        //center the box in the view
        corners[2].set(frame.origin.x + viewWidth * 0.5f+boxWidth*0.5f, frame.origin.y + viewHeight * 0.5f+boxHeight*0.5f);
        // With corners[2] placed half a box right and below the view centre, the other corners are
        // built by translation, which centres the box in the fitted image.
        corners[3].assign(corners[2].translated(-boxWidth, 0));
        corners[0].assign(corners[3].translated(0, -boxHeight));
        corners[1].assign(corners[2].translated(0,-boxHeight));
    }

    /**
     * Rebuilds the box around the text after a text size change.
     */
    private void relayoutText(){
        layoutText();
    }

    /**
     * Box width and height are taken as the lengths of its top and left edges, then the text is
     * fitted to them: height first through the text size, then width through the horizontal scale.
     */
    private void updateTextScale() {
        frameWidth = corners[0].minus(corners[1]).length();
        frameHeight = corners[0].minus(corners[3]).length();

        // Always runs, even for empty text, because fitTextSize measures "a" in that case.
        fitTextSize();

        if (text.length() > 0) {
            fitTextScaleX();
        }
    }

    /**
     * Measures the text at a reference size of 100 with no horizontal scale and scales the size
     * linearly so the text height matches the box height.
     */
    private void fitTextSize(){
        textPaint.setTextSize(100);
        textPaint.setTextScaleX(1.0f);
        if (text.length() > 0)
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        else
            textPaint.getTextBounds("a", 0, 1, textBounds);
        // For empty text this is the height of "a", so an empty box still gets a usable text size.
        int height = textBounds.bottom - textBounds.top;
        // For example, a 60 pixel high box and a text 72 pixels high at size 100 give a size of
        // about 83.3.
        float newSize = 1.0f * frameHeight / height * 100;
        textPaint.setTextSize(newSize);
    }

    /**
     * Built when the instance is created, so it runs invalidate on the thread that created this
     * object; the animation threads post message 0 through it instead of touching the view
     * directly.
     */
    Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    EditModeView.pageView.invalidate();
                    break;
            }
        }
    };

    // Panning

    private boolean unusedFlag = false;

    /**
     * Amount by which the increase and decrease methods change the pen and highlighter widths.
     */
    private float strokeStep = 3f;
    /**
     * Amount by which increaseTextSize and decreaseTextSize change the text size.
     */
    private float textSizeStep = 5f;

    /**
     * Zooms toward a tapped canvas point: it converts the tap into bitmap pixels, then animates
     * visibleRect on a new thread toward a window one fifth of the current visible size, centred
     * on that point.
     */
    private void animatePanTo(final float x, final float y) {
        final int animationDuration = 150;

        // Tap position relative to the top-left of the fitted image.
        float deltaPanX = (x - frame.origin.x) ;
        float deltaPanY = (y - frame.origin.y);

        int w = isPortrait?Dimensions.portraitBitmap.getWidth():Dimensions.landscapeBitmap.getWidth();
        int h = isPortrait?Dimensions.portraitBitmap.getHeight():Dimensions.landscapeBitmap.getHeight();

        // Bitmap-to-view ratio turns the tap into bitmap pixels, which matches the full view this
        // is called from; for a 2000 pixel wide bitmap shown 1000 wide, a tap 300 pixels in gives
        // 600.
        panOffset.set(w * deltaPanX / viewWidth, h * deltaPanY / viewHeight);

        // Set before the thread starts, so draw already uses visibleRect as the source while the
        // animation runs.
        isZoomed = true;


        // A second thread like animateToFullView, narrowing visibleRect in 150 steps.
        new Thread(new Runnable() {
            public void run() {
                // One step per millisecond of the duration.
                float steps = animationDuration / 1; //divide to get frame count

                int w = isPortrait?Dimensions.portraitBitmap.getWidth():Dimensions.landscapeBitmap.getWidth();
                int h = isPortrait?Dimensions.portraitBitmap.getHeight():Dimensions.landscapeBitmap.getHeight();

                //currently visible
                float visWidth = (visibleRect.right-visibleRect.left);
                // Current visible size; the target window is one fifth of it.
                float visHeight = (visibleRect.bottom-visibleRect.top);
                float panDeltaX = visWidth / 10f;
                // These are the target half-sizes; a visible width of 1000 gives a half-width of
                // 100 and a 200 pixel wide target window.
                float panDeltaY = visHeight / 10f;

                //check if exceeding image bounds(0 to w/h)
                if(panOffset.x+panDeltaX>w)
                    panOffset.x = w-panDeltaX;
                // Each pair of checks pulls the centre inward so the window from centre minus
                // half-size to centre plus half-size stays inside 0 to w and 0 to h; with w 2000
                // and half-width 100, a centre at 1950 becomes 1900.
                if(panOffset.x-panDeltaX<0)
                    panOffset.x = panDeltaX;
                if(panOffset.y+panDeltaY>h)
                    panOffset.y = h-panDeltaY;
                if(panOffset.y-panDeltaY<0)
                    panOffset.y = panDeltaY;

                // Per-step amounts measure each edge's travel from the bitmap edge to the target
                // edge, which matches the full-bitmap view that double tap starts this from.
                float dparamLeft = (panOffset.x-panDeltaX) / steps;
                float dparamRight = (w - (panOffset.x+panDeltaX)) / steps;
                float dparamTop = (panOffset.y-panDeltaY) / steps;
                float dparamBottom = (h - (panOffset.y+panDeltaY)) / steps;


                // Each step moves the edges inward and requests a redraw.
                for (long i = 0; i < animationDuration; i += 1) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Left and top move right and down, right and bottom move left and up.
                    visibleRect.left += dparamLeft;
                    visibleRect.right -= dparamRight;
                    visibleRect.top += dparamTop;
                    visibleRect.bottom -= dparamBottom;
                    redrawHandler.sendEmptyMessage(0);
                }

                // Final snap to the target window, truncated to whole bitmap pixels.
                visibleRect.left = (int)(panOffset.x-panDeltaX);
                visibleRect.right = (int)(panOffset.x+panDeltaX);
                visibleRect.top = (int)(panOffset.y-panDeltaY);
                visibleRect.bottom = (int)(panOffset.y+panDeltaY);
            }
        }).start();
    }

    // ===========================================================
    // Box manipulation
    // ===========================================================

    //Moving corners
    private void moveCorner(float x, float y, TouchPointer pointer){

        //buffer translation vector
        pointer.delta.set(x-pointer.position.x,y-pointer.position.y);

        // Outside text style mode every corner is moved and pushed back inside the fitted image;
        // in text style mode the box moves freely.
        if(!EditModeView.textStyleMode)
        {
            // Each corner is moved by the finger delta, then tested in view coordinates.
            for(int i = 0; i<4; i++) {
                //move
                corners[i].add(pointer.delta);
                //express the corner in the coordinate frame
                tempVec.assign(frame.toLocal(corners[i]));

                // When the left side leaves the view, the right corners are placed one box width
                // from the view's left edge so the box keeps its width against that edge.
                if (tempVec.x < 0) {
                    tempVec.x = 0;
                    //right side is aligned together with left
                    corners[1].x = frame.origin.x+boxWidth;
                    corners[2].x = corners[1].x;
                }
                else
                if (tempVec.x > viewWidth) {
                    // When the right side leaves the view, the left corners are placed one box
                    // width inside the view's right edge.
                    tempVec.x = viewWidth;
                    //left side is aligned together with right
                    corners[0].x = frame.origin.x+viewWidth-boxWidth;
                    corners[3].x = corners[0].x;
                }
                // When the top leaves the view, the bottom corners are placed one box height below
                // the view's top edge.
                if (tempVec.y < 0) {
                    tempVec.y = 0;
                    //top is aligned together with bottom
                    corners[2].y = frame.origin.y+boxHeight;
                    corners[3].y = corners[2].y;
                }
                else
                if (tempVec.y > viewHeight) {
                    // When the bottom leaves the view, the top corners are placed one box height
                    // above the view's bottom edge.
                    tempVec.y = viewHeight;
                    //bottom is aligned together with top
                    corners[0].y = frame.origin.y+viewHeight-boxHeight;
                    corners[1].y = corners[0].y;
                }

                // The clamped corner is converted back to canvas coordinates.
                corners[i].assign(frame.toGlobal(tempVec));
            }

            //rectangularise the frame
            corners[3].x=corners[0].x;
        }
        else
            for(int i = 0; i<4; i++) {
                //move
                corners[i].add(pointer.delta);
            }

        // Storing the new position makes the next move's delta relative to this event.
        pointer.position.set(x, y);
    }

    /**
     * Appends a straight segment to the path of the given slot, into the highlighter path when
     * isBrush is true and the pen path otherwise.
     */
    private void extendStroke(float x, float y, TouchPointer pointer, int index, boolean isBrush){
        if(isBrush)
            highlightPaths[index].lineTo(x, y);
        else
            penPaths[index].lineTo(x, y);

        // The delta is kept up to date even though only the path is drawn from.
        pointer.delta.set(x-pointer.position.x,y-pointer.position.y);

        pointer.position.set(x, y);
    }

    /**
     * Handles take priority over the box body: a handle hit sets touchState 2 and resizing, a
     * touch inside textRect sets touchState 1 and dragging, and a touch elsewhere leaves both
     * unchanged.
     */
    private void startTouch(float x, float y, TouchPointer pointer, MotionEvent e){
        if(!hitTestHandles(x, y, pointer))
        {
            // containsPoint excludes the edges, so a touch exactly on the box border does not
            // start a drag.
            if(containsPoint(textRect, x, y))
            {
                touchState = 1;
                pointer.isDragging = true;
            }
        }
        else
        {
            // hitTestHandles has already set dragMode and, for the round handle, the corner index.
            touchState = 2;
            pointer.isResizing = true;
        }
    }

    /**
     * Runs once from the first draw: it hooks the text watcher, fits the page bitmap into the
     * canvas, builds the coordinate frame, display and mask rectangles, places the default box and
     * resets touch state.
     */
    private void setupView(final int width, final int height){
        // The watcher keeps the default placeholder string out of what the user types in the
        // editor.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The default placeholder string, the same resource used by initPaints and
                // resetTextToDefault.
                String defaultText = MainScreen.editModeView.getContext().getResources().getString(R.string.defaulttextinsignmode);

                String textEntered = editText.getText().toString();
                // Nothing happens while the field holds exactly the placeholder.
                if(!defaultText.contentEquals(textEntered)) {
                    // The placeholder minus its last character means the user deleted into it, so
                    // the field is cleared and the text paint becomes fully opaque.
                    String partialText = defaultText.substring(0, defaultText.length() - 1);
                    if (textEntered.contentEquals(partialText)) {
                        // Full alpha replaces the 180 set by resetText.
                        textPaint.setAlpha(255);
                        editText.setText("");
                    } else {
                        if (textEntered.contains(defaultText)) {
                            textPaint.setAlpha(255);
                            // If the placeholder is still present, the field keeps only the
                            // characters after the first placeholder-length characters; with a
                            // placeholder "Text", typing "x" at the end gives "Textx" and leaves
                            // "x". Setting the text calls this watcher again with the shortened
                            // value.
                            editText.setText(textEntered.subSequence(defaultText.length(), textEntered.length()));
                        }

                        // The cursor moves to the end after the replacement.
                        if (editText.getText().length() > 0)
                            editText.setSelection(editText.getText().length());
                        // Redraw so the canvas text follows the field.
                        EditModeView.pageView.invalidate();
                    }
                }
            }
        });

        // The canvas size is fixed from this first call; later draws with other sizes do not
        // recompute the layout.
        canvasWidth = width;
        canvasHeight = height;

        isZoomed = false;
        // Compares bitmap and canvas aspect ratios: a relatively wider bitmap fills the canvas
        // width with bars above and below, otherwise it fills the height with bars left and right.
        float viewAspectRatio = (float)(isPortrait?Dimensions.portraitBitmap.getWidth():Dimensions.landscapeBitmap.getWidth())/(float)(isPortrait?Dimensions.portraitBitmap.getHeight():Dimensions.landscapeBitmap.getHeight());
        float canvasAspectRatio = (float) canvasWidth/ (float) canvasHeight;

        // For a 2000 by 1000 bitmap on a 1080 by 1920 canvas, 2.0 is above 0.5625, so the view
        // becomes 1080 by 540 with its top at 690 and masks covering 0 to 690 and 1230 to 1920.
        if (viewAspectRatio > canvasAspectRatio) {
            viewHeight = (int) (canvasWidth * (isPortrait?Dimensions.portraitBitmap.getHeight():Dimensions.landscapeBitmap.getHeight()) / (isPortrait?Dimensions.portraitBitmap.getWidth():Dimensions.landscapeBitmap.getWidth()));
            viewWidth = canvasWidth;

            //top left
            frame.origin.set(0, (canvasHeight - viewHeight) / 2);

            // Identity axes, so local and global coordinates differ only by the origin.
            frame.xAxis.set(1, 0);
            frame.yAxis.set(0, 1);
            frame.update();

            displayRect.left = 0;
            displayRect.right = canvasWidth;
            displayRect.top = (canvasHeight - viewHeight) / 2;
            displayRect.bottom = (canvasHeight + viewHeight) / 2;
            // Masks cover the canvas above and below the fitted image.
            maskRects[0].set(0, 0, canvasWidth, frame.origin.y);
            maskRects[1].set(0, frame.origin.y + viewHeight, canvasWidth, canvasHeight);
        } else {
            // Height-fitted case: width follows from the bitmap ratio and the image is centred
            // horizontally.
            viewWidth = (int) (canvasHeight * (isPortrait?Dimensions.portraitBitmap.getWidth():Dimensions.landscapeBitmap.getWidth()) / (isPortrait?Dimensions.portraitBitmap.getHeight():Dimensions.landscapeBitmap.getHeight()));
            viewHeight = canvasHeight;
            //top left
            frame.origin.set((canvasWidth-viewWidth)/2,0);
            frame.xAxis.set(1, 0);
            frame.yAxis.set(0, 1);
            frame.update();

            displayRect.left = (canvasWidth - viewWidth) / 2;
            displayRect.right = (canvasWidth + viewWidth) / 2;
            displayRect.top = 0;
            displayRect.bottom = canvasHeight;
            // Masks cover the canvas left and right of the fitted image.
            maskRects[0].set(0, 0, frame.origin.x, canvasHeight);
            maskRects[1].set(frame.origin.x+viewWidth, 0, canvasWidth, canvasHeight);
        }
        // Keeps a copy of the initial display rectangle.
        initialRect.set(displayRect);

        // Starts unzoomed, showing the whole bitmap.
        visibleRect.left = 0;
        visibleRect.top = 0;
        visibleRect.right = (isPortrait?Dimensions.portraitBitmap.getWidth():Dimensions.landscapeBitmap.getWidth());
        visibleRect.bottom = (isPortrait?Dimensions.portraitBitmap.getHeight():Dimensions.landscapeBitmap.getHeight());

        //total size of box in canvas pixels
        computeBoxSize();

        // Placing the bottom-right corner insetX and insetY in from the view's far edges centres
        // the box, because computeBoxSize set each inset to half the free space.
        corners[2].set(frame.origin.x + viewWidth - insetX, frame.origin.y + viewHeight - insetY);
        corners[3].set(corners[2].x - boxWidth, corners[2].y);
        corners[0].set(corners[3].x, corners[3].y - boxHeight);
        corners[1].set(corners[2].x, corners[2].y - boxHeight);

        // A fresh rectangle from the top-left and bottom-right corners; startTouch needs it before
        // any frame has been drawn.
        textRect = new RectF(corners[0].x, corners[0].y, corners[2].x, corners[2].y);

        //initialize dragScale for it to stay constant
        dragScale = 0.0009765625f;
        // Height-to-width ratio of the view, used by scaleAndPan so the visible window keeps the
        // view's proportions while zooming.
        aspectRatio = (float) viewHeight / (float) viewWidth;
        touchState = 0;

        // Reapplies the stored widths, which the apply methods temporarily multiply.
        penPaint.setStrokeWidth(penWidth);
        highlighterPaint.setStrokeWidth(highlighterWidth);

        // Whole-canvas rectangle for the signature mode background.
        bounds.set(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Creates every paint, path, pointer slot and corner buffer, plus the signature tool, so
     * setupView and the touch code can write into them without allocating; it also sets the
     * default text.
     */
    private void initPaints(Context context){
        // Publishes this instance through the static field.
        current = this;

        framePath = new Path();
        rotateHandlePath = new Path();

        framePaint = new Paint();
        framePaint.setColor(Dimensions.frameColor);
        framePaint.setAlpha(100);
        framePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(Dimensions.frameColor);
        borderPaint.setAlpha(255);
        borderPaint.setStrokeWidth(2*baseStroke);
        borderPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.RED);
        highlightPaint.setAlpha(140);
        highlightPaint.setStrokeWidth(2*baseStroke);
        highlightPaint.setAntiAlias(true);

        accentPaint = new Paint();
        accentPaint.setColor(Dimensions.frameColor);
        accentPaint.setAlpha(255);
        accentPaint.setAntiAlias(true);

        faintPaint = new Paint();
        // Copies framePaint and lowers the alpha to 30.
        faintPaint.set(framePaint);
        faintPaint.setAlpha(30);

        // Fully transparent fill paint.
        transparentPaint = new Paint();
        transparentPaint.setColor(Color.RED);
        transparentPaint.setAlpha(0);
        transparentPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        // Starts at the default textSize of 80; fitTextSize and the size buttons change it later.
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        penPaint = new Paint();
        penPaint.setAntiAlias(true);
        penPaint.setColor(Color.RED);
        penPaint.setAlpha(160);
        // Stroke style with round joins, so drawn paths show as lines rather than filled shapes.
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeWidth(penWidth);

        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(context.getResources().getColor(R.color.frameTextSignMode));
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(5);

        // Translucent white painted over everything outside the frame outline.
        dimPaint = new Paint();
        dimPaint.setColor(Color.WHITE);
        dimPaint.setAlpha(50);

        frameStrokePaint = new Paint();
        frameStrokePaint.setAntiAlias(true);
        frameStrokePaint.setColor(context.getResources().getColor(R.color.frameTextSignMode));
        frameStrokePaint.setStyle(Paint.Style.STROKE);
        frameStrokePaint.setStrokeWidth(5);

        // Copying the stroke paint keeps colour and width; only the style changes to FILL.
        frameFillPaint = new Paint(frameStrokePaint);
        frameFillPaint.setStyle(Paint.Style.FILL);

        highlighterPaint = new Paint();
        highlighterPaint.setAntiAlias(true);
        highlighterPaint.setColor(Color.WHITE);
        highlighterPaint.setAlpha(255);
        highlighterPaint.setStyle(Paint.Style.STROKE);
        highlighterPaint.setStrokeJoin(Paint.Join.ROUND);
        highlighterPaint.setStrokeWidth(highlighterWidth);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.BLACK);
        maskPaint.setAlpha(255);

        // Double tap and long press are handled by GestureListener.
        gestureDetector = new GestureDetector(context, new GestureListener());

        // Both finger slots start in their reset state.
        for(int i = 0; i<pointers.length; i++)
        {
            pointers[i] = new TouchPointer();
            pointers[i].reset();
        }
        // The four corner-sized arrays are filled in one loop; each has length 4.
        for(int i = 0; i<corners.length; i++)
        {
            corners[i] = new ScaleFactor();
            spareCorners[i] = new ScaleFactor();
            outerCorners[i] = new ScaleFactor();
            arcRects[i] = new RectF();
        }

        // The two-element arrays (one per finger slot) are filled together.
        for(int i = 0; i<tempRects.length; i++)
        {
            tempRects[i] = new RectF();
            penPaths[i] = new Path();
            highlightPaths[i] = new Path();
        }

        // Mask rectangles are created here and positioned in setupView.
        for(int i = 0; i<maskRects.length; i++)
        {
            maskRects[i] = new RectF();
        }

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.LTGRAY);
        backgroundPaint.setAlpha(255);

        bounds = new Rect();

        //initialize signature tool
        signatureTool = new SignatureTool(EditModeView.pageView);

        // Static, so creating an instance turns signature mode off for all code reading it.
        signatureMode = false;

        tempRect = new RectF();

        // The box starts with the default placeholder string.
        text = context.getResources().getString(R.string.defaulttextinsignmode);

    }

    // ===========================================================
    // Drawing
    // ===========================================================

    private void drawHandles(Canvas canvas){
        // The outer frame is the box grown by handleOffset pixels on each side.
        outerCorners[0].set(corners[0].x-handleOffset, corners[0].y-handleOffset);
        outerCorners[1].set(corners[1].x+handleOffset, corners[1].y-handleOffset);
        outerCorners[2].set(corners[2].x+handleOffset, corners[2].y+handleOffset);
        outerCorners[3].set(corners[3].x-handleOffset, corners[3].y+handleOffset);

        //rounded corners: top right, bottom right, bottom left, top left
        arcRects[0].set(outerCorners[1].x-handleSize, outerCorners[1].y, outerCorners[1].x, outerCorners[1].y+handleSize);
        // Each rounded corner is bounded by a handleSize square placed inside the matching corner
        // of the outer frame.
        arcRects[1].set(outerCorners[2].x-handleSize, outerCorners[2].y-handleSize, outerCorners[2].x, outerCorners[2].y);
        arcRects[2].set(outerCorners[3].x, outerCorners[3].y-handleSize, outerCorners[3].x+handleSize, outerCorners[3].y);
        arcRects[3].set(outerCorners[0].x, outerCorners[0].y, outerCorners[0].x+handleSize, outerCorners[0].y+handleSize);

        // Half the handle size is the corner radius.
        float midHandle = 0.5f*handleSize;
        // The outline is traced clockwise from the top edge: each straight edge is shortened by
        // the radius and each corner adds a 90 degree arc, starting at 270 degrees for the
        // top-right corner.
        framePath.reset();
        framePath.moveTo(outerCorners[0].x+midHandle, outerCorners[0].y);
        framePath.lineTo(outerCorners[1].x - midHandle, outerCorners[1].y);
        framePath.arcTo(arcRects[0], 270f, 90f);
        framePath.lineTo(outerCorners[2].x, outerCorners[2].y - midHandle);
        framePath.arcTo(arcRects[1], 0f, 90f);
        framePath.lineTo(outerCorners[3].x+midHandle, outerCorners[3].y);
        framePath.arcTo(arcRects[2], 90f, 90f);
        framePath.lineTo(outerCorners[0].x, outerCorners[0].y + midHandle);
        framePath.arcTo(arcRects[3], 180f, 90f);
        framePath.close();

        // Strokes the rounded outline.
        canvas.drawPath(framePath, handlePaint);

        //rotate handle

        rotateHandlePath.reset();


        // The bottom-right corner point and its arc rectangle are pushed 15 pixels outward
        // diagonally; both are recomputed at the start of the next call.
        float rotatePadding = 15f;
        outerCorners[2].offset(rotatePadding, rotatePadding);
        arcRects[1].left += rotatePadding;
        arcRects[1].right += rotatePadding;
        arcRects[1].top += rotatePadding;
        arcRects[1].bottom += rotatePadding;

        // Starts at the shifted bottom-right arc and follows its quarter turn.
        rotateHandlePath.moveTo(outerCorners[2].x, outerCorners[2].y - midHandle);
        rotateHandlePath.arcTo(arcRects[1], 0f, 90f);
        // Circle of the handle's radius around the shifted corner; hitTestHandles later reads its
        // centre and width.
        arcBounds.set(outerCorners[2].x - midHandle, outerCorners[2].y - midHandle, outerCorners[2].x + midHandle, outerCorners[2].y + midHandle);
        // The negative sweep draws 270 degrees counter-clockwise from the left point, making three
        // quarters of a circle around the corner.
        rotateHandlePath.arcTo(arcBounds, 180f, -270f);
        rotateHandlePath.close();

        canvas.drawPath(rotateHandlePath, frameStrokePaint);

        // A bar centred on the top edge of the outer frame, twice handleLength long and twice
        // handleThickness thick.
        topHandle.set(0.5f*(outerCorners[0].x+outerCorners[1].x) - handleLength, outerCorners[0].y-handleThickness, 0.5f*(outerCorners[0].x+outerCorners[1].x) + handleLength, outerCorners[0].y+handleThickness);
        // The same bar turned upright and centred on the left edge.
        leftHandle.set(outerCorners[0].x-handleThickness, 0.5f*(outerCorners[0].y+outerCorners[3].y) - handleLength, outerCorners[0].x+handleThickness, 0.5f*(outerCorners[0].y+outerCorners[3].y) + handleLength);
        canvas.drawRect(topHandle, frameFillPaint);
        canvas.drawRect(leftHandle, frameFillPaint);
        // The difference clip stays on the canvas for the rest of this draw call, so the dim layer
        // and drawMask afterwards paint only outside the frame outline.
        canvas.clipPath(framePath, Region.Op.DIFFERENCE);
        // Dims everything outside the frame outline.
        canvas.drawPaint(dimPaint);
    }

    /**
     * Syncs textRect with the corners before drawing, so startTouch and RenderTask see the box as
     * last drawn.
     */
    private void drawFrame(Canvas canvas, boolean visible) {
        textRect.set(corners[0].x, corners[0].y, corners[2].x, corners[2].y);
        drawHandles(canvas);

    }

    //Moves finger and scales at the same time
    private void scaleAndPan(TouchPointer pointer, ScaleFactor pinchMidPoint, ScaleFactor currentPos){
        //coeff prop to zooming intensity
        float k = (currentPos.distanceTo(pinchMidPoint)-pointer.position.distanceTo(pinchMidPoint))/viewWidth;

        // The coefficient is the change in finger distance from the pinch centre as a fraction of
        // the view width: positive when the fingers spread, which zooms in.
        float zoom = (visibleRect.right-visibleRect.left)*dragScale*k;

        // Edge flags only describe the current call.
        hitRight=false;
        hitLeft=false;
        hitTop=false;
        hitBottom=false;

        // Full bitmap size bounds the zoom-out.
        int w = isPortrait?Dimensions.portraitBitmap.getWidth():Dimensions.landscapeBitmap.getWidth();
        int h = isPortrait?Dimensions.portraitBitmap.getHeight():Dimensions.landscapeBitmap.getHeight();

        //if zooming in
        if(zoom>0){
            // Zooming in stops once the window is one twentieth of the bitmap width; for a 2000
            // pixel wide bitmap that is 100 pixels.
            if((visibleRect.right-visibleRect.left)>w/20)
            {
                // Both horizontal edges move inward by the gained zoom amount.
                visibleRect.left+=PINCH_ZOOM_GAIN*zoom;
                visibleRect.right-=zoom*PINCH_ZOOM_GAIN;
                //keeps aspect
                float Offset=(visibleRect.bottom-visibleRect.top-aspectRatio*(visibleRect.right-visibleRect.left))/2;
                // Top and bottom move by half the difference between the current height and
                // aspectRatio times the width; with aspectRatio 0.5, width 1000 and height 520,
                // each moves 10 pixels.
                visibleRect.top+=Offset;
                visibleRect.bottom-=Offset;
                isZoomed = true;
            }
        }
        else {
            // Records whether any edge could still move outward.
            boolean hasSlack = false;
            // zoom is negative here, so adding it moves the left edge outward.
            if(visibleRect.left>0) {
                visibleRect.left += PINCH_ZOOM_GAIN*zoom;
                hasSlack = true;
            }
            else {
                hitLeft=true;
                visibleRect.left = 0;
            }
            // The right edge moves outward until it reaches the bitmap width.
            if(visibleRect.right<w) {
                visibleRect.right -= zoom*PINCH_ZOOM_GAIN;
                hasSlack = true;
            }
            else {
                hitRight=true;
                visibleRect.right = w;
            }

            //keeps aspect
            float Offset=(visibleRect.bottom-visibleRect.top-aspectRatio*(visibleRect.right-visibleRect.left))/2;
            // The same height correction is applied, with top and bottom clamped to the bitmap.
            if(visibleRect.top>0) {
                visibleRect.top += Offset;
                hasSlack = true;
            }
            else {
                hitTop = true;
                visibleRect.top = 0;
            }
            // The bottom edge does not count toward hasSlack.
            if(visibleRect.bottom<h) {
                visibleRect.bottom -= Offset;
            }
            else {
                hitBottom=true;
                visibleRect.bottom = h;
            }
            // When no edge could move, or both opposite edges are pinned, the window snaps to the
            // whole bitmap and zoom ends.
            if(!hasSlack||(hitTop&&hitBottom)||(hitLeft&&hitRight))
            {
                // Leaving zoom makes draw show the whole bitmap again.
                isZoomed=false;
                visibleRect.left = 0;
                visibleRect.right = w;
                visibleRect.top = 0;
                visibleRect.bottom = h;
            }
        }
        // The next pinch step measures distance from this position.
        pointer.delta.assign(currentPos.minus(pointer.position));
        pointer.position.assign(currentPos);
    }

    // ===========================================================
    // Input / Event
    // ===========================================================

    private boolean containsPoint(RectF rect, float x, float y){
        // Strict comparisons: points on an edge count as outside.
        return rect.left<x&&x<rect.right&&rect.top<y&&y<rect.bottom;
    }

    //Resizes the textbox by the dragged handle, also takes transformations into account
    private void resizeCorner(float x, float y, TouchPointer pointer){
        //translation since the last position
        pointer.delta.set(x-pointer.position.x,y-pointer.position.y);
        // The round handle moves the dragged corner on both axes; the left bar moves only the left
        // side (corners 0 and 3) and the top bar only the top side (corners 0 and 1).
        if(dragMode==horizVert.HORIZONTAL_AND_VERTICAL)
            corners[pointer.cornerIndex].add(pointer.delta);
        else
        if(dragMode==horizVert.HORIZOZNTAL){
            corners[0].offset(pointer.delta.x, 0);
            corners[3].offset(pointer.delta.x, 0);
        }
        else
        if(dragMode==horizVert.VERTICAL){
            corners[0].offset(0, pointer.delta.y);
            corners[1].offset(0, pointer.delta.y);
        }

        //keep the dragged corner inside the view
        if(!EditModeView.textStyleMode) {
            // Outside text style mode the dragged corner is clamped to the fitted image in view
            // coordinates.
            tempVec.assign(frame.toLocal(corners[pointer.cornerIndex]));
            if (tempVec.x < 0)
                tempVec.x = 0;
            else if (tempVec.x > viewWidth)
                tempVec.x = viewWidth;
            if (tempVec.y < 0)
                tempVec.y = 0;
            else if (tempVec.y > viewHeight)
                tempVec.y = viewHeight;
            corners[pointer.cornerIndex].assign(frame.toGlobal(tempVec));
        }

        //align the neighbouring corners with the dragged one
        if (pointer.cornerIndex == 0){
            // The two neighbours of the dragged corner take its coordinate on their shared edges,
            // so the box stays an axis-aligned rectangle; for corner 2, corner 3 takes its y and
            // corner 1 its x.
            corners[1].y = corners[0].y;
            corners[3].x = corners[0].x;
        }
        else if (pointer.cornerIndex == 1){
            corners[0].y = corners[1].y;
            corners[2].x = corners[1].x;
        }
        else if (pointer.cornerIndex == 2) {
            corners[3].y = corners[2].y;
            corners[1].x = corners[2].x;
        }
        else {
            corners[2].y = corners[3].y;
            corners[0].x = corners[3].x;
        }

        //reorder corners when the box was flipped
         if(corners[0].y>corners[3].y) {
            // A drag past the opposite edge turns the box upside down, so the top and bottom rows
            // are swapped to keep corner 0 at the top-left; for example a top at 500 below a
            // bottom at 400.
            ScaleFactor sf = new ScaleFactor();
            sf.assign(corners[0]);
            corners[0].assign(corners[3]);
            corners[3].assign(sf);
            sf.assign(corners[1]);
            corners[1].assign(corners[2]);
            corners[2].assign(sf);

        }
        else if(corners[0].x>corners[1].x) {
            // A horizontal flip swaps the left and right columns the same way; only one flip is
            // fixed per call because of the else.
            ScaleFactor sf = new ScaleFactor();
            sf.assign(corners[0]);
            corners[0].assign(corners[1]);
            corners[1].assign(sf);
            sf.assign(corners[3]);
            corners[3].assign(corners[2]);
            corners[2].assign(sf);
        }

        // Box size is refreshed for moveCorner's clamping and RenderTask's zoomed branch.
        boxWidth = corners[0].minus(corners[1]).length();
        boxHeight = corners[1].minus(corners[2]).length();
        // The next delta is measured from this event.
        pointer.position.set(x, y);

        //Update textSize
        if(EditModeView.textStyleMode)
            if(text.length()>0) {
                // In text style mode the text is refitted so it fills the resized box.
                updateTextScale();
            }

    }

    /**
     * Paints the two bars outside the fitted image in opaque black.
     */
    private void drawMask(Canvas canvas){
        for (int i = 0; i < maskRects.length; i++)
            canvas.drawRect(maskRects[i], maskPaint);
    }

    // ===========================================================
    // Methods used in accessing the TextImage
    // ===========================================================

    private Paint maskPaint;

    //Creates toast placed on the shortest screen side
    private void showToastMinSide(String textForToast)
    {
        // Cancels the previous toast so messages do not queue.
        if(toast!=null)
            toast.cancel();
        // The toast uses the page view's context.
        toast = Toast.makeText(EditModeView.pageView.getContext(), textForToast, Toast.LENGTH_SHORT);
        // The bottom offset is toastOffsetRatio times the shorter screen side.
        if (MainScreen.displayMetrics.heightPixels < MainScreen.displayMetrics.widthPixels) {
            toast.setGravity(Gravity.BOTTOM, 0, (int) (Dimensions.toastOffsetRatio * MainScreen.displayMetrics.heightPixels));
        } else {
            toast.setGravity(Gravity.BOTTOM, 0, (int) (Dimensions.toastOffsetRatio * MainScreen.displayMetrics.widthPixels));
        }
        toast.show();
    }

    //Creates toast placed on the longest screen side
    private void showToastMaxSide(String textForToast)
    {
        // Cancels the previous toast so messages do not queue.
        if(toast!=null)
            toast.cancel();
        toast = Toast.makeText(EditModeView.pageView.getContext(), textForToast, Toast.LENGTH_SHORT);
        // The bottom offset is toastOffsetRatio times the longer screen side.
        if (MainScreen.displayMetrics.widthPixels > MainScreen.displayMetrics.heightPixels) {
            toast.setGravity(Gravity.BOTTOM, 0, (int) (Dimensions.toastOffsetRatio * MainScreen.displayMetrics.widthPixels));
        } else {
            toast.setGravity(Gravity.BOTTOM, 0, (int) (Dimensions.toastOffsetRatio * MainScreen.displayMetrics.heightPixels));
        }
        toast.show();
    };

    /**
     * Scratch point for frame.toLocal and frame.toGlobal results.
     */
    private ScaleFactor tempVec = new ScaleFactor();

    /**
     * Target centre in bitmap pixels, written by animatePanTo and read by its thread.
     */
    private ScaleFactor panOffset = new ScaleFactor();

    /**
     * Tests the handles drawn by the last drawHandles call, round handle first; a hit sets
     * dragMode and returns true, a miss returns false and leaves dragMode unchanged.
     */
    private boolean hitTestHandles(float x, float y, TouchPointer pointer){
        // The touch point is tested by squared distance, which avoids a square root.
        ScaleFactor touch = new ScaleFactor(x, y);
        //hit test the rotate handle, then the top and left handles

        if(touch.distanceSquaredTo(arcBounds.centerX(), arcBounds.centerY())<arcBounds.width()*arcBounds.width()) {
            // The round-handle test area has a radius equal to the circle's full width, twice the
            // drawn radius; a hit resizes from corner 2.
            pointer.cornerIndex = 2;
            dragMode = horizVert.HORIZONTAL_AND_VERTICAL;
        }
        else if(touch.distanceSquaredTo(topHandle.centerX(), topHandle.centerY())<topHandle.width()*1.56f*topHandle.width()) {
            // For the top bar the area has a radius of 1.25 times the bar length, since 1.56 is
            // about 1.25 squared; with handleLength 30 that is 75 pixels.
            dragMode = horizVert.VERTICAL;
        }
        else if(touch.distanceSquaredTo(leftHandle.centerX(), leftHandle.centerY())<leftHandle.width()*1.56f*leftHandle.width()) {
            // The left bar is tested with its rectangle width, which is twice handleThickness.
            dragMode = horizVert.HORIZOZNTAL;
        }
        else return false;
        // Only the round handle sets the corner index; the bar branches only set dragMode.
        return true;
    }

    /**
     * Opens a colour dialog seeded with the current text colour; OK applies the new colour and
     * redraws, cancel keeps the old one.
     */
    public void showTextColorPicker(){
        // The dialog uses the page view's context.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(EditModeView.pageView.getContext(), textPaint.getColor(), true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            // The chosen colour replaces the text paint colour for the canvas preview and for
            // applyText.
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // color is the color selected by the user.
                textPaint.setColor(color);
                EditModeView.pageView.invalidate();
            }
        });

        dialog.show();
    }

    //Applies text to main view
    public void applyText(){
        // Empty text draws nothing and leaves dirty unchanged.
        if(text.isEmpty())
            return;
        // The canvas wraps the page bitmap, so the text is drawn straight into it.
        Canvas canvas = new Canvas(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap);

        float scaleWidth;
        float scaleHeight;
        float offsetX;
        float offsetY;

        // When zoomed, one canvas pixel covers visibleRect size divided by view size bitmap
        // pixels, and the window's origin is added.
        if(isZoomed)
        {
            // For a visible window from 500 to 1500 shown in a 500 pixel view, the scale is 2.
            scaleWidth = (visibleRect.width()) / viewWidth;
            scaleHeight = (visibleRect.height()) / viewHeight;
            //Bottom left corner of text
            offsetX = visibleRect.left+(-frame.origin.x+corners[3].x)*scaleWidth;
            // With that scale, a baseline point 100 pixels right of the frame origin lands at 500
            // plus 200, so x is 700.
            offsetY = visibleRect.top+(-frame.origin.y+corners[3].y)*scaleHeight;
        }
        else
        {
            // Unzoomed, the scale is simply bitmap size divided by view size.
            scaleWidth = (float) (isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth()) / viewWidth;
            scaleHeight = (float) (isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight()) / viewHeight;
            //Bottom left corner of text
            offsetX = (-frame.origin.x+corners[3].x)*scaleWidth;
            // The bottom-left corner is used because draw also puts the text baseline there.
            offsetY = (-frame.origin.y+corners[3].y)*scaleHeight;
        }

        //scale the text size by the average of both scales
        textPaint.setTextSize(((scaleHeight + scaleWidth) / 2) * textPaint.getTextSize());

        // The text size was scaled by the average of the two scales so the text keeps its
        // on-screen size relative to the page.
        canvas.drawText(text, offsetX, offsetY, textPaint);

        // The preview is rebuilt from the whole page bitmap scaled by MainScreen.pivotX on both
        // axes, without filtering.
        Dimensions.previewImage.setImageBitmap(Bitmap.createScaledBitmap(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap, (int) ((isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth())*MainScreen.pivotX), (int) ((isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight())*MainScreen.pivotX), false));
        // The box returns to the placeholder after the text is committed.
        resetTextToDefault();
        // Records that the page bitmap has changed.
        dirty = true;

    }

    /**
     * Clears both pen paths and restores the saved width, undoing the multiplication done in
     * applyPenStrokes.
     */
    public void resetStrokes(){
        for(int i = 0; i<penPaths.length; i++)
            penPaths[i].reset();
        // penWidth holds the width chosen with the width buttons.
        penPaint.setStrokeWidth(penWidth);
    }

    //Draws the image and the active tool
    public void draw(Canvas canvas, int width, int height) {

        // The first call only runs setupView and draws the page; tools appear from the next frame.
        if (!initialized) {

            // Canvas size is fixed from this call's width and height.
            setupView(width, height);

            //Initialize by "drawing" for the first time
            canvas.drawBitmap(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap, null, displayRect, null);

            // Later calls take the normal drawing path.
            initialized = true;

        } else {

            // Signature mode replaces the page with a grey background and the signature tool.
            if (signatureMode) {
                // Covers the whole canvas.
                canvas.drawRect(bounds, backgroundPaint);
                signatureTool.draw(canvas);
            } else {
                // Unzoomed, the whole bitmap fills displayRect; zoomed, only visibleRect, cut to
                // whole pixels, is stretched into it.
                if (!isZoomed) {
                    canvas.drawBitmap(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap, null, displayRect, null);
                } else {
                    // visibleRect values are truncated to whole bitmap pixels for the source
                    // rectangle.
                    sourceRect.left = (int) visibleRect.left;
                    sourceRect.right = (int) visibleRect.right;
                    sourceRect.top = (int) visibleRect.top;
                    sourceRect.bottom = (int) visibleRect.bottom;
                    canvas.drawBitmap(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap, sourceRect, displayRect, null);
                }
                // Text style mode draws the text at the box's bottom-left corner and then the
                // frame.
                if (EditModeView.textStyleMode) {
                    // touchState 3 is set by onLongPress while the keyboard editor is open; the
                    // text is re-read from the field on every frame.
                    if (touchState == 3) {
                        text = editText.getText().toString();
                        // A change from previousText relayouts the box around the text, and the
                        // save button is shown only for text that is not blank.
                        if (text.length() > 0 && !text.contentEquals(previousText)) {
                            layoutText();
                            if (text.trim().length() > 0)
                                EditModeView.showSaveButton(false);
                        } else {
                            // Empty or unchanged text hides save and shows back.
                            EditModeView.hideSaveButton();
                            EditModeView.showBackButton();
                        }

                        // Empty text draws no glyphs, only the frame.
                        if (text.length() > 0)
                            canvas.drawText(text, corners[3].x, corners[3].y, textPaint);
                        drawFrame(canvas, false);
                    } else if (text.length() > 0) {
                        canvas.drawText(text, corners[3].x, corners[3].y, textPaint);
                        drawFrame(canvas, true);
                    } else
                        drawFrame(canvas, true);
                } else if (EditModeView.signMode) {
                    // Sign mode stretches the rendered signature into the box before drawing the
                    // frame.
                    textRect.set(corners[0].x, corners[0].y, corners[2].x, corners[2].y);
                    canvas.drawBitmap(renderedBitmap, null, textRect, null);
                    drawFrame(canvas, true);
                } else if (EditModeView.colorMode) {
                    // The save button is shown while any finger is down, then both pen paths are
                    // drawn.
                    if (pointers[0].isDown || pointers[1].isDown)
                        EditModeView.showSaveButton(false);
                    for (int i = 0; i < pointers.length; i++) {
                        canvas.drawPath(penPaths[i], penPaint);
                    }
                } else if (EditModeView.brushMode) {
                    // Same for the highlighter, with the save button flag set to true.
                    if (pointers[0].isDown || pointers[1].isDown)
                        EditModeView.showSaveButton(true);
                    for (int i = 0; i < pointers.length; i++)
                        canvas.drawPath(highlightPaths[i], highlighterPaint);
                }
            }
        }
        // Signature mode skips the masks; elsewhere they hide whatever was drawn outside the
        // fitted image.
        if (!signatureMode)
            drawMask(canvas);
    }

    /**
     * Orientation 0 places the toast by the shorter screen side and 1 by the longer; other values
     * show nothing.
     */
    public void showToast(String text){
        if(MainScreen.orientation==0) {
            showToastMinSide(text);
        }
        if (MainScreen.orientation==1) {
            showToastMaxSide(text);
        }
    }

    //The touch listener
    public boolean onTouch(MotionEvent e) {
        // Captured before dispatch; the move and pointer-down branches read it.
        pointerCount = e.getPointerCount();

        //gesture detector
        gestureDetector.onTouchEvent(e);

        // In signature mode single-finger events go to the signature tool and multi-finger events
        // are not consumed.
        if (signatureMode) {
            // The signature tool's return value is returned as is.
            if (pointerCount < 2)
                return signatureTool.onTouch(e);
        } else {
            // While the keyboard editor is open (touchState 3) only the gesture detector sees
            // touches.
            if (touchState != 3) {
                // The action index is stored in the slots and later passed to getX and getY as a
                // pointer index.
                int actionIndex = e.getActionIndex();
                // Branches on the masked action so pointer-down and pointer-up are told apart from
                // the first down and last up.
                switch (e.getActionMasked()) {
                    //First finger down
                    case MotionEvent.ACTION_DOWN:
                        // Slot 0 records the first finger and its down time.
                        pointers[0].pointerId = actionIndex;
                        pointers[0].isDown = true;
                        pointers[0].downTime = System.currentTimeMillis();
                        // The pinch centre starts at the first finger.
                        midPoint.set(e.getX(actionIndex), e.getY(actionIndex));
                        // The next move's delta is measured from here.
                        pointers[0].position.set(e.getX(actionIndex), e.getY(actionIndex));
                        //start drawing a stroke if in color or brush mode
                        if (EditModeView.textStyleMode || EditModeView.signMode)
                            startTouch(e.getX(actionIndex), e.getY(actionIndex), pointers[0], e);
                        else if (EditModeView.colorMode) {
                            // Colour mode starts a pen stroke at the touch point; brush mode
                            // starts a highlighter stroke.
                            penPaths[0].moveTo(e.getX(actionIndex), e.getY(actionIndex));
                        } else if (EditModeView.brushMode) {
                            highlightPaths[0].moveTo(e.getX(actionIndex), e.getY(actionIndex));
                        }

                        // Redraw so the touch shows at once.
                        EditModeView.pageView.invalidate();
                        return true;

                    // The last finger up resets both slots.
                    case MotionEvent.ACTION_UP:
                        // Only slots still marked down are reset.
                        if (pointers[0].isDown) {
                            pointers[0].reset();
                        }
                        if (pointers[1].isDown) {
                            pointers[1].reset();
                        }

                        //reset state
                        if (touchState != 3)
                            touchState = 0;

                        EditModeView.pageView.invalidate();
                        return true;
                    // Each active slot is dispatched by mode: stroke, box drag or resize, pinch,
                    // or pan.
                    case MotionEvent.ACTION_MOVE:
                        int i;
                        for (i = 0; i < pointers.length; i++) {
                            // Only slots that are down and active take part.
                            if (pointers[i].isDown && pointers[i].isActive) {
                                // Strokes follow the finger in colour and brush modes.
                                if (EditModeView.colorMode) {
                                    extendStroke(e.getX(pointers[i].pointerId), e.getY(pointers[i].pointerId), pointers[i], i, false);
                                    EditModeView.pageView.invalidate();
                                } else if (EditModeView.brushMode) {
                                    extendStroke(e.getX(pointers[i].pointerId), e.getY(pointers[i].pointerId), pointers[i], i, true);
                                    EditModeView.pageView.invalidate();
                                } else {
                                    // A drag or resize started by startTouch takes priority over
                                    // zoom and pan.
                                    if (pointers[i].isDragging || pointers[i].isResizing) {
                                        if (pointers[i].isDragging)
                                            moveCorner(e.getX(pointers[i].pointerId), e.getY(pointers[i].pointerId), pointers[i]);
                                        else
                                            resizeCorner(e.getX(pointers[i].pointerId), e.getY(pointers[i].pointerId), pointers[i]);
                                        EditModeView.pageView.invalidate();
                                    } else if (pointerCount > 1 && touchState != 1 && touchState != 2) {
                                        pointerPos.set(e.getX(pointers[i].pointerId), e.getY(pointers[i].pointerId));
                                        scaleAndPan(pointers[i], midPoint, pointerPos);
                                        EditModeView.pageView.invalidate();
                                    } else {
                                        // A single finger pans the page, and only while zoomed.
                                        pointerPos.set(e.getX(pointers[i].pointerId), e.getY(pointers[i].pointerId));
                                        // Finger movement in canvas pixels since the last event.
                                        pointers[i].delta.assign(pointerPos.minus(pointers[i].position));
                                        // Unzoomed, the whole bitmap is shown and there is nothing
                                        // to pan.
                                        if (isZoomed) {

                                            // Pan limits are the bitmap bounds.
                                            int w = isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth();
                                            int h = isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight();

                                            // If the move would push the left edge below 0, the
                                            // window slides to left 0 keeping its width and the
                                            // horizontal motion is dropped; with left at 20 and a
                                            // delta of 50, right loses 20 and left becomes 0.
                                            if (visibleRect.left - pointers[i].delta.x < 0) {
                                                visibleRect.right -= visibleRect.left;
                                                visibleRect.left = 0;
                                                pointers[i].delta.x = 0;
                                            }

                                            // Same clamp for the top edge.
                                            if(visibleRect.top-pointers[i].delta.y<0)
                                            {
                                                visibleRect.bottom-=visibleRect.top;
                                                visibleRect.top=0;
                                                pointers[i].delta.y=0;
                                            }
                                            // If the bottom would pass the bitmap height, the
                                            // window slides up to end at h and vertical motion is
                                            // dropped.
                                            if (visibleRect.bottom - pointers[i].delta.y > h) {
                                                visibleRect.top += h - visibleRect.bottom;
                                                visibleRect.bottom = h;
                                                pointers[i].delta.y = 0;
                                            }
                                            // If the right would pass the bitmap width, the window
                                            // slides left to end at w and horizontal motion is
                                            // dropped.
                                            if (visibleRect.right - pointers[i].delta.x > w) {
                                                visibleRect.left += w - visibleRect.right;
                                                visibleRect.right = w;
                                                pointers[i].delta.x = 0;
                                            }

                                            // The finger delta is converted into bitmap pixels by
                                            // the visible-to-view ratio; with a 1000 pixel window
                                            // in a 500 pixel view, a 10 pixel finger move becomes
                                            // 20.
                                            pointers[i].delta.multiply((visibleRect.right - visibleRect.left) / viewWidth, (visibleRect.bottom - visibleRect.top) / viewHeight);
                                            // The window moves opposite to the finger so the page
                                            // content follows it.
                                            visibleRect.offset(-pointers[i].delta.x, -pointers[i].delta.y);
                                            pointers[i].position.assign(pointerPos);
                                            EditModeView.pageView.invalidate();
                                        }

                                    }
                                }
                            }
                        }
                        //recalculate mid point
                        if (pointerCount < 3)
                            if (!EditModeView.textStyleMode) {
                                // Outside text and sign modes the pinch centre is rebuilt as the
                                // sum of the active slots' positions divided by two.
                                if (!EditModeView.signMode) {
                                    // Reset before summing.
                                    midPoint.set(0f, 0f);
                                    for (i = 0; i < pointers.length; i++) {
                                        if (pointers[i].isDown && pointers[i].isActive) {
                                            midPoint.add(pointers[i].position);
                                        }
                                    }
                                    // The sum is divided by two whatever the number of active
                                    // slots.
                                    midPoint.divide(2f);
                                }
                            }


                        return true;
                    // A second finger takes the first free slot; with three or more fingers down
                    // the event is ignored.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        //second pointer down
                        if (pointerCount < 3) {
                            //locate available pointer
                            for (int idx = 0; idx < pointers.length; idx++) {
                                // The first slot not marked down is the free one.
                                if (!pointers[idx].isDown) {
                                    //in case first finger was staying
                                    if (actionIndex == 0)
                                        pointers[1].pointerId = 1;

                                    // The new slot stores the finger's action index, down time and
                                    // position.
                                    pointers[idx].pointerId = actionIndex;
                                    pointers[idx].isDown = true;
                                    pointers[idx].downTime = System.currentTimeMillis();
                                    pointers[idx].position.set(e.getX(actionIndex), e.getY(actionIndex));
                                    break;

                                }
                            }

                            // The new finger starts a box gesture, or a stroke in the path whose
                            // index equals the action index.
                            if (EditModeView.textStyleMode || EditModeView.signMode)
                                startTouch(e.getX(actionIndex), e.getY(actionIndex), pointers[actionIndex], e);
                            else if (EditModeView.colorMode) {
                                penPaths[actionIndex].moveTo(e.getX(actionIndex), e.getY(actionIndex));
                                pointers[actionIndex].strokeStarted = true;
                            }
                            // In brush mode the new finger starts a highlighter stroke; otherwise
                            // the pinch centre is updated.
                            if (EditModeView.brushMode) {
                                highlightPaths[actionIndex].moveTo(e.getX(actionIndex), e.getY(actionIndex));
                                pointers[actionIndex].strokeStarted = true;
                            } else {

                                // Adding the new finger's position and halving gives the midpoint
                                // when midPoint held the first finger's position.
                                midPoint.offset(e.getX(actionIndex), e.getY(actionIndex));
                                midPoint.divide(2f);
                            }
                        }
                        return true;
                    // A lifted finger frees the slot whose stored index matches the action index.
                    case MotionEvent.ACTION_POINTER_UP:
                        // With three or more fingers down the event is ignored.
                        if (pointerCount < 3)
                            //pointer lift-up
                            for (int idx = 0; idx < pointers.length; idx++) {
                                // When index 0 lifts, the remaining finger becomes index 0, so
                                // slot 1's stored index is updated to match.
                                if (pointers[idx].pointerId == actionIndex) {
                                    pointers[idx].reset();

                                    //in case first finger was staying
                                    if (actionIndex == 0)
                                        pointers[1].pointerId = 0;

                                    break;
                                }
                            }
                        return true;
                }

            }

        }
        // Events not handled above are not consumed.
        return false;
    }

    /**
     * Clears both highlighter paths and restores the saved width, undoing the multiplication done
     * in applyHighlightStrokes.
     */
    public void resetHighlights(){
        for(int i = 0; i<highlightPaths.length; i++)
            highlightPaths[i].reset();
        highlighterPaint.setStrokeWidth(highlighterWidth);
    }

    /**
     * Setting the field runs the text watcher, which leaves an exact placeholder alone; the box is
     * then rebuilt around the placeholder at the current size.
     */
    public void resetTextToDefault(){
        text = MainScreen.editModeView.getContext().getString(R.string.defaulttextinsignmode);
        editText.setText(text);
        layoutText();
    }

    /**
     * In orientation 1 the box is two fifths of the canvas width by one tenth of its height,
     * otherwise one third by one seventh, each capped by the view size; the insets are half of
     * what remains.
     */
    public void computeBoxSize(){
        // For orientation 0 with a 1080 by 1920 canvas and a 1080 by 540 view, the box is 360 by
        // about 274.3, insetX 360 and insetY about 132.9.
        if(MainScreen.orientation==1) {
            boxWidth = Math.min(canvasWidth / 2.5f, viewWidth);
            boxHeight = Math.min(canvasHeight / 10f, viewHeight);
            margin = canvasWidth/120;
        }
        else
        {
            boxHeight = Math.min(canvasHeight / 7f, viewHeight);
            boxWidth = Math.min(canvasWidth / 3f, viewWidth);
            margin = canvasHeight/120;
        }
        // Half the free space on each axis, so a box placed this far from the view's far edges is
        // centred.
        insetX = (viewWidth-boxWidth)/2;
        insetY = (viewHeight-boxHeight)/2;
    }

    /**
     * Puts a default-sized box back at the centre, resets the text paint and loads the
     * placeholder.
     */
    public void resetText(){
        computeBoxSize();
        corners[2].set(frame.origin.x + viewWidth - insetX, frame.origin.y + viewHeight - insetY);
        corners[3].set(corners[2].x - boxWidth, corners[2].y);
        corners[0].set(corners[3].x, corners[3].y - boxHeight);
        corners[1].set(corners[2].x, corners[2].y - boxHeight);

        textRect = new RectF(corners[0].x, corners[0].y, corners[2].x, corners[2].y);

        // Clears the horizontal stretch left by fitTextScaleX.
        textPaint.setTextScaleX(1f);
        textPaint.setTextSize(textSize);

        // The text stays at alpha 180 until afterTextChanged sets it to 255.
        textPaint.setAlpha(180);

        // layoutText then reshapes the box around the placeholder.
        resetTextToDefault();

        // Nothing has been entered yet, so saving is not offered.
        EditModeView.hideSaveButton();
    }

    /**
     * Same centred placement as resetText, without touching the text or its paint.
     */
    public void layoutBox(){
        computeBoxSize();
        corners[2].set(frame.origin.x + viewWidth - insetX, frame.origin.y + viewHeight - insetY);
        corners[3].set(corners[2].x - boxWidth, corners[2].y);
        corners[0].set(corners[3].x, corners[3].y - boxHeight);
        corners[1].set(corners[2].x, corners[2].y - boxHeight);
    }

    /**
     * Switches to sign mode, then reshapes the box to the rendered signature's aspect ratio.
     */
    public void refitImage(){


        // Mode change comes first, so the next draw uses the sign mode branch.
        EditModeView.enterSignMode();


        // Reads renderedBitmap, so renderSignatureBitmap has to have run before this.
        fitBoxToImage();

        EditModeView.pageView.invalidate();
    }

    /**
     * Starts a RenderTask that draws the box content into the page bitmap off the UI thread.
     */
    public void saveImageAsync(){
        new RenderTask().execute();
    }

    /**
     * onPreExecute shows the busy dialog, the background step draws into the page bitmap, and
     * onPostExecute refreshes the preview and dismisses the dialog.
     */
    class RenderTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread before the background step; dirty is set here, before any drawing.
         */
        @Override
        protected void onPreExecute() {
            EditModeView.busyDialog.setTitle(EditModeView.pageView.getContext().getString(R.string.progressDialogLoading));
            EditModeView.busyDialog.show();
            dirty = true;
        }

        /**
         * Uses the same scale and offset mapping as applyText, based on the top-left of textRect.
         */
        private Void renderInBackground(Void... nothings) {
            // This is a background thread
            Canvas canvas = new Canvas(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap);
            // The signature path is drawn using the box-to-canvas ratio together with the bitmap
            // scale and offset handed to signatureTool.transform.
            if (drawWithSignature) {
                float scaleWidth;
                float scaleHeight;
                float offsetX;
                float offsetY;

                // Zoomed mapping adds the visible window's origin; unzoomed mapping uses only the
                // frame origin.
                if (isZoomed) {
                    scaleWidth = (visibleRect.width()) / viewWidth;
                    scaleHeight = (visibleRect.height()) / viewHeight;
                    //Top left corner of the box
                    offsetX = visibleRect.left + (-frame.origin.x + textRect.left) * scaleWidth;
                    offsetY = visibleRect.top + (-frame.origin.y + textRect.top) * scaleHeight;
                } else {
                    scaleWidth = (float) (isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth()) / viewWidth;
                    scaleHeight = (float) (isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight()) / viewHeight;
                    //Top left corner of the box
                    offsetX = (-frame.origin.x + textRect.left) * scaleWidth;
                    offsetY = (-frame.origin.y + textRect.top) * scaleHeight;
                }

                // The first two arguments are the box size as a fraction of the canvas size.
                signatureTool.transform(textRect.width() / canvasWidth, textRect.height() / canvasHeight, scaleWidth, scaleHeight, offsetX, offsetY);
                // The path is drawn straight into the page bitmap.
                canvas.drawPath(signatureTool.getPath(), signatureTool.getPaint());
            } else {
                // Otherwise the image is decoded and stretched into the box mapped into bitmap
                // pixels.
                RectF destRect = new RectF();

                float scaleWidth;
                float scaleHeight;
                float offsetX;
                float offsetY;

                // Zoomed, the destination starts at the mapped top-left and takes its size from
                // boxWidth and boxHeight.
                if (isZoomed) {

                    scaleWidth = (visibleRect.width()) / viewWidth;
                    scaleHeight = (visibleRect.height()) / viewHeight;
                    //Top left corner of the box
                    offsetX = (-frame.origin.x + textRect.left) * scaleWidth + visibleRect.left;
                    offsetY = (-frame.origin.y + textRect.top) * scaleHeight + visibleRect.top;
                    // Box size converted into bitmap pixels.
                    float width = boxWidth * scaleWidth;
                    float height = boxHeight * scaleHeight;
                    destRect.left = offsetX;
                    destRect.top = offsetY;
                    destRect.right = width + destRect.left;
                    destRect.bottom = height + destRect.top;

                } else {
                    scaleWidth = (float) (isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth()) / viewWidth;
                    scaleHeight = (float) (isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight()) / viewHeight;
                    // Unzoomed, each edge of textRect is mapped on its own from frame origin to
                    // bitmap pixels.
                    destRect.left = scaleWidth * (textRect.left - frame.origin.x);
                    destRect.top = scaleHeight * (textRect.top - frame.origin.y);
                    destRect.right = scaleWidth * (textRect.right - frame.origin.x);
                    destRect.bottom = scaleHeight * (textRect.bottom - frame.origin.y);
                }

                // The options object is the shared EditModeView.decodeOptions, changed in place:
                // full ARGB colour and no subsampling.
                BitmapFactory.Options options = EditModeView.decodeOptions;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 1;
                Bitmap renderBitmap;
                // Decodes the file at MainScreen.selectedPath at full resolution.
                renderBitmap = BitmapFactory.decodeFile(MainScreen.selectedPath, EditModeView.decodeOptions);

                // The whole decoded image is stretched into the destination rectangle.
                canvas.drawBitmap(renderBitmap, null, destRect, null);
            }

            return null;
        }

        /**
         * Runs on the UI thread after rendering.
         */
        private void onRenderFinished(Void nothing) {
            // This is UI thread
            Dimensions.previewImage.setImageBitmap(Bitmap.createScaledBitmap(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap, (int) ((isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth())*MainScreen.pivotX), (int) ((isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight())*MainScreen.pivotX), false));
             // Rendering has finished, so the busy dialog is dismissed.
             EditModeView.busyDialog.dismiss();

            EditModeView.pageView.invalidate();
        }

        // Background boilerplate

        @Override
        protected Void doInBackground(Void... args) {
            // Delegates to the named method so it reads alongside the UI-thread part.
            return renderInBackground(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Delegates to the UI-thread method.
            onRenderFinished(result);
        }

    }



    /**
     * Returns true when there is no signature to discard; otherwise clears it, restores the back
     * button, hides save, dismisses a showing busy dialog and returns false.
     */
    public boolean discardSignature(){
        // An empty signature means the caller may go on.
        if(signatureTool.isEmpty())
            return true;
        else
        {
            // Back is shown and save is hidden because nothing is left to keep.
            EditModeView.showBackButton();
            EditModeView.hideSaveButton();
            signatureTool.clear();
            EditModeView.pageView.invalidate();
            // The busy dialog is dismissed only when it is showing.
            if(EditModeView.busyDialog.isShowing())
                EditModeView.busyDialog.dismiss();
            return false;
        }
    }

    public void undoSignatureStroke(){
        signatureTool.undo();
        EditModeView.pageView.invalidate();
    }

    public void redoSignatureStroke(){
        signatureTool.redo();
        EditModeView.pageView.invalidate();
    }

    /**
     * Returns true when the text is empty or still the placeholder; otherwise resets the text box
     * and buttons and returns false.
     */
    public boolean finishTextEdit() {
        // Both the empty string and the placeholder count as nothing entered.
        if (!(text.contentEquals("") || text.contentEquals(MainScreen.editModeView.getContext().getString(R.string.defaulttextinsignmode)))) {
            EditModeView.showBackButton();
            EditModeView.hideSaveButton();
            resetText();
            EditModeView.pageView.invalidate();
            return false;
        }
        return true;
    }

    /**
     * Opens a colour dialog seeded with the pen colour; OK changes the pen paint and redraws,
     * cancel keeps the old colour.
     */
    public void pickPenColor() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(EditModeView.pageView.getContext(), penPaint.getColor(), true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            public void onOk(AmbilWarnaDialog dialog, int color) {
                // color is the color selected by the user.
                penPaint.setColor(color);
                EditModeView.pageView.invalidate();
            }
        });

        dialog.show();
    }

    public void decreasePenWidth() {
        // Steps down by strokeStep only while the width is above 5, so from 25 the widths go 22,
        // 19 down to 4 and stop there.
        penWidth = penPaint.getStrokeWidth()>5?penPaint.getStrokeWidth()-strokeStep:penPaint.getStrokeWidth();
        penPaint.setStrokeWidth(penWidth);
        EditModeView.pageView.invalidate();
    }

    public void increasePenWidth() {
        // Steps up only while below 150, so from 25 the widths reach 148 and then a last step to
        // 151.
        penWidth = penPaint.getStrokeWidth()<150?penPaint.getStrokeWidth()+strokeStep:penPaint.getStrokeWidth();
        penPaint.setStrokeWidth(penWidth);
        EditModeView.pageView.invalidate();
    }

    /**
     * Same dialog flow for the signature colour.
     */
    public void showSignatureColorPicker()
    {
        // Seeded with the signature tool's current colour.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(EditModeView.pageView.getContext(), signatureTool.getColor(), true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            public void onOk(AmbilWarnaDialog dialog, int color) {
                // color is the color selected by the user.
                signatureTool.setColor(color);
                EditModeView.pageView.invalidate();
            }
        });

        dialog.show();
    }

    public void decreaseHighlighterWidth(){
        // Same lower limit as the pen: steps of 3 down while above 5.
        highlighterWidth = highlighterPaint.getStrokeWidth()>5?highlighterPaint.getStrokeWidth()-strokeStep:highlighterPaint.getStrokeWidth();
        highlighterPaint.setStrokeWidth(highlighterWidth);
        EditModeView.pageView.invalidate();
    }

    public void increaseHighlighterWidth(){
        // Same upper limit as the pen: steps of 3 up while below 150.
        highlighterWidth = highlighterPaint.getStrokeWidth()<150?highlighterPaint.getStrokeWidth()+strokeStep:highlighterPaint.getStrokeWidth();
        highlighterPaint.setStrokeWidth(highlighterWidth);
        EditModeView.pageView.invalidate();
    }

    //Applies pen strokes to main view
    public void applyPenStrokes(){

        // Nothing is drawn when both pen paths are empty, and dirty stays unchanged.
        if(penPaths[0].isEmpty()&&penPaths[1].isEmpty())
            return;
        // The paths are drawn straight into the page bitmap.
        Canvas canvas = new Canvas(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap);

        float scaleWidth;
        float scaleHeight;
        float offsetX;
        float offsetY;

        // Zoomed, the scale comes from visibleRect and the offset adds its origin; unzoomed,
        // bitmap size over view size is used.
        if(isZoomed)
        {
            scaleWidth = (visibleRect.width()) / viewWidth;
            scaleHeight = (visibleRect.height()) / viewHeight;
            //offset of the view origin in image coordinates
            offsetX = visibleRect.left+(-frame.origin.x)*scaleWidth;
            offsetY = visibleRect.top+(-frame.origin.y)*scaleHeight;
        }
        else
        {
            // With a 540 pixel high view of a 1080 pixel high bitmap the vertical scale is 2.
            scaleWidth = (float) (isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth()) / viewWidth;
            scaleHeight = (float) (isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight()) / viewHeight;
            //offset of the view origin in image coordinates
            offsetX = (-frame.origin.x)*scaleWidth;
            offsetY = (-frame.origin.y)*scaleHeight;
        }

        // Maps the paths from canvas pixels to bitmap pixels.
        Matrix matrix = new Matrix();
        // The scale pivots at (0.5, 0.5), which adds half a pixel times one minus the scale on top
        // of the offset below.
        matrix.setScale(scaleWidth, scaleHeight,0.5f,0.5f);
        // Stroke width is multiplied by the average scale; resetStrokes restores penWidth
        // afterwards.
        penPaint.setStrokeWidth(((scaleHeight + scaleWidth) / 2) * penPaint.getStrokeWidth());
        for(int i = 0; i<penPaths.length; i++) {

            penPaths[i].transform(matrix);
            // The paths are changed in place; with origin y 690 and scale 2, a point at y 800 ends
            // at 1600 minus 1380, that is 220.
            penPaths[i].offset(offsetX, offsetY);

            canvas.drawPath(penPaths[i], penPaint);
        }

        Dimensions.previewImage.setImageBitmap(Bitmap.createScaledBitmap(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap, (int) ((isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth())*MainScreen.pivotX), (int) ((isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight())*MainScreen.pivotX), false));
        // The paths are cleared once drawn.
        resetStrokes();
        dirty = true;

    }

    //Applies highlighter strokes to main view
    public void applyHighlightStrokes(){

        // Same mapping as applyPenStrokes, without the check for empty paths.
        Canvas canvas = new Canvas(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap);

        float scaleWidth;
        float scaleHeight;
        float offsetX;
        float offsetY;

        if(isZoomed)
        {
            scaleWidth = (visibleRect.width()) / viewWidth;
            scaleHeight = (visibleRect.height()) / viewHeight;
            //offset of the view origin in image coordinates
            offsetX = visibleRect.left+(-frame.origin.x)*scaleWidth;
            offsetY = visibleRect.top+(-frame.origin.y)*scaleHeight;
        }
        else
        {
            scaleWidth = (float) (isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth()) / viewWidth;
            scaleHeight = (float) (isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight()) / viewHeight;
            //offset of the view origin in image coordinates
            offsetX = (-frame.origin.x)*scaleWidth;
            offsetY = (-frame.origin.y)*scaleHeight;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight, 0.5f, 0.5f);
        // Width scaled by the average scale; resetHighlights restores highlighterWidth afterwards.
        highlighterPaint.setStrokeWidth(((scaleHeight + scaleWidth) / 2) * highlighterPaint.getStrokeWidth());

        for(int i = 0; i<highlightPaths.length; i++) {

            highlightPaths[i].transform(matrix);
            highlightPaths[i].offset(offsetX, offsetY);

            canvas.drawPath(highlightPaths[i], highlighterPaint);
        }

        Dimensions.previewImage.setImageBitmap(Bitmap.createScaledBitmap(isPortrait ? Dimensions.portraitBitmap : Dimensions.landscapeBitmap, (int) ((isPortrait ? Dimensions.portraitBitmap.getWidth() : Dimensions.landscapeBitmap.getWidth())*MainScreen.pivotX), (int) ((isPortrait ? Dimensions.portraitBitmap.getHeight() : Dimensions.landscapeBitmap.getHeight())*MainScreen.pivotX), false));
        // The paths are cleared once drawn.
        resetHighlights();
        dirty = true;
    }

    /**
     * Returns true when there are no pen strokes; otherwise clears them, restores the buttons and
     * returns false.
     */
    public boolean clearPenStrokes() {
        // Strokes in either slot count.
        if(!(penPaths[0].isEmpty()&&penPaths[1].isEmpty())) {
            EditModeView.showBackButton();
            EditModeView.hideSaveButton();
            resetStrokes();
            EditModeView.pageView.invalidate();
            return false;
        }
        return true;
    }

    /**
     * Returns true when there are no highlighter strokes; otherwise clears them, restores the
     * buttons and returns false.
     */
    public boolean clearHighlightStrokes() {
        if(!(highlightPaths[0].isEmpty()&&highlightPaths[1].isEmpty())) {
            EditModeView.showBackButton();
            EditModeView.hideSaveButton();
            resetHighlights();
            EditModeView.pageView.invalidate();
            return false;
        }
        return true;
    }

    /**
     * Renders the signature into a new canvas-sized bitmap and reshapes the box to that bitmap's
     * proportions.
     */
    public void renderSignatureBitmap(){
        // A new bitmap is created on every call.
        renderedBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(renderedBitmap);
        signatureTool.render(canvas, canvasWidth, canvasHeight);
        // fitBoxToImage reads the bitmap just created.
        fitBoxToImage();
    }

    /**
     * Handles double tap (zoom toggle) and long press (open the text editor) for the detector
     * created in initPaints.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true from onDown lets the detector go on to report double taps and long
         * presses.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap zooms out to the full page when zoomed, otherwise zooms in around the
            // tapped point.
            if (isZoomed) {
                animateToFullView();
            } else {
                //zoom to the tapped point
                animatePanTo(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Only a long press during a box drag in text style mode (touchState 1) opens the
            // editor.
            if (!EditModeView.textStyleMode || touchState != 1) return;

            // The cast assumes the field sits in a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)editText.getLayoutParams();

            // The field's top-left margin is set to the box's bottom-left corner in canvas pixels.
            layoutParams.leftMargin = (int) corners[3].x;
            layoutParams.topMargin = (int) corners[3].y;

            editText.setLayoutParams(layoutParams);

            editText.setBackgroundColor(Color.TRANSPARENT);
            // The field is shown only if it was invisible.
            if (editText.getVisibility() == EditText.INVISIBLE)
                editText.setVisibility(EditText.VISIBLE);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setHorizontalFadingEdgeEnabled(false);
            // The cursor goes to the end when the text is longer than one character.
            if (text != null && text.length() > 1)
                editText.setSelection(text.length());

            // Field text uses the frame colour resource.
            editText.setTextColor(MainScreen.editModeView.getContext().getResources().getColor(R.color.frameTextSignMode));

            editText.requestFocus();
            editText.setCursorVisible(true);

            InputMethodManager imm = (InputMethodManager) MainScreen.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard for the field.
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            // touchState 3 makes onTouch ignore touches and makes draw read the text from the
            // field.
            touchState = 3;
            // The text is refitted to the box right away.
            updateTextScale();
            EditModeView.pageView.invalidate();
        }
    }


    /**
     * Grows the text by textSizeStep while the size is below 200, then rebuilds the box around it;
     * 80 becomes 85, and 198 becomes 203 and then stays.
     */
    public void increaseTextSize(){
        if(text.length()>0)
        {
            // The size is only changed when text exists.
            textPaint.setTextSize(textPaint.getTextSize()<200?textPaint.getTextSize()+textSizeStep:textPaint.getTextSize());
            // The box is reshaped to the new text size.
            relayoutText();
            EditModeView.pageView.invalidate();
        }
    }

    public void decreaseTextSize(){
        if(text.length()>0)
        {
            // Shrinks by textSizeStep while the size is above 10, so 12 becomes 7 and then stays.
            textPaint.setTextSize(textPaint.getTextSize()>10?textPaint.getTextSize()-textSizeStep:textPaint.getTextSize());
            relayoutText();
            EditModeView.pageView.invalidate();
        }
    }


    /**
     * Scratch bounds written by layoutText, fitTextSize and fitTextScaleX.
     */
    Rect textBounds = new Rect();
    /**
     * Spare scratch bounds.
     */
    Rect tmpBounds = new Rect();
    /**
     * Width of "a", which layoutText uses for each leading or trailing space.
     */
    Rect charBounds = new Rect();

    /**
     * Measures the text with no stretch and sets the horizontal scale so its width matches
     * frameWidth; a 300 pixel box and 240 pixels of text give 1.25.
     */
    void fitTextScaleX()
    {
        // Measured at scale 1 so the ratio is not affected by a previous stretch.
        textPaint.setTextScaleX(1.0f);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int width = textBounds.right-textBounds.left;
        // frameWidth comes from updateTextScale, which calls this only for text that is not empty.
        float scale = frameWidth / width;
        textPaint.setTextScaleX(scale * 1.0f);
    }

}
