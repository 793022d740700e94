/*
 * Lets the user change the aspect ratio of the edited bitmap by stretching it, without cropping. A
 * centered rectangle, stored as four corners in angles, holds the target ratio. A fixed ratio
 * picked from the options strip resets it through setNewRatio, while free mode (-1) draws it with
 * four edge-midpoint handles that touchListener drags, keeping its area constant. Each draw turns
 * the rectangle's width-to-height ratio into reciprocal x and y scale factors, so the preview
 * keeps its area while taking the new shape; apply repeats that on Dimensions.bmp off the UI
 * thread. The first draw after construction, showOwnUI or a size change reruns initPars.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;

public class PhotoEditor_Scale implements PhotoEditorDrawAndTouchInterface {

    private HorizontalScrollView optionsScrollView;

    /**
     * Radius in view pixels around an edge midpoint within which ACTION_DOWN grabs that handle; it
     * is squared before comparing with squared distances.
     */
    private final float critical_distance = 100.0f;

    // params according ratios
    private final float domain_scaled_rect_ratio = 0.333f;
    /**
     * In free mode the rectangle's width and height must stay between 15% and 70% of the scaled
     * view dimensions, checked by checkNewRect on each drag step.
     */
    private final float max_critical_scaled_rect_ratio = 0.7f;
    private final float min_critical_scaled_rect_ratio = 0.15f;
    /**
     * Largest allowed side ratio in free mode: width/height and height/width must both stay at or
     * below 3.
     */
    private final float max_ratio = 3.0f;

    /**
     * Handle marker sizes in pixels: each edge midpoint gets a 40 px stem pointing outward and a
     * 30 px crossbar across its end.
     */
    private final int length_norm_edge = 40;
    private final int length_paral_edge = 30;
    /**
     * Entry i lies halfway from angles[i] to angles[(i+1)%4], so 0 is the top edge, 1 right, 2
     * bottom and 3 left.
     */
    private Vector2d[] centersLines;

    /**
     * Holds either -1 for free mode or the width/height ratio being previewed; draw and
     * touchListener both branch on whether it equals -1.
     */
    private float currentRatio;

    /**
     * A single tracked pointer; additional pointers are consumed by touchListener but never
     * tracked.
     */
    private ForTouch[] touches = new ForTouch[1];
    private boolean isShowingToast;

    private final int count_number = 4;
    private Path quadrangle;
    /**
     * Corners in the order top-left, top-right, bottom-right, bottom-left; every resize keeps this
     * order and keeps the rectangle centered.
     */
    public Vector2d[] angles = new Vector2d[count_number];
    private Paint paintEdges, paintAngles, paintAnglesAlfa,paintContourPath;
    /**
     * area_scaled_rect is the area held constant while dragging; initPars and each fixed ratio in
     * setNewRatio reset it.
     */
    private float area_scaled_rect,min_width,max_width,min_height,max_height;

    private int radius;
    private int radiusAlfa;
    /**
     * Width/height of the displayed bitmap at init, the reference against which the stretch
     * factors are measured.
     */
    float bmpRatio;

    // -1: free ratio, -2: original bitmap ratio
    private float[] ratioItems = new float[]{-1,-2,0.70706f,1.4143f,0.63061f,1.58577f,1,(float)1/2,(float)2/1};

    Matrix bitmapScaleMatrix = new Matrix();

    Vector2d newPos = new Vector2d();

    /**
     * Highlights an option while pressed and, on release, selects the ratio whose list position
     * matches the tapped item's label.
     */
    private View.OnTouchListener item_listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:{
                    v.setBackgroundColor(PhotoEditorActivity.touch_down_color);
                }
                break;
                case MotionEvent.ACTION_SCROLL:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_MOVE:{
                    v.setBackgroundColor(PhotoEditorActivity.default_color);
                }
                break;
                case MotionEvent.ACTION_UP:{
                    v.setBackgroundColor(PhotoEditorActivity.default_color);
                    v.performClick();
                    // Each item is expected to be a RelativeLayout whose first child is the label
                    // TextView; the label is then matched by text, not by view index.
                    String item_name = ((TextView)((RelativeLayout)v).getChildAt(0)).getText().toString();
                    int ID = getIDfromName(item_name);
                    setNewRatio(ID);
                }
                break;
                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Counts only odd-index children of the strip's LinearLayout, the same ones initInterface
     * wires up. Example: the item at child index 5 yields 2, selecting ratioItems[2]. An unmatched
     * label returns 0, which selects free mode; duplicate labels resolve to the first match.
     */
    private int getIDfromName(String item_name) {
        LinearLayout linearLayout = (LinearLayout) optionsScrollView.getChildAt(0);
        int output = 0;
        for (int i=1;i<linearLayout.getChildCount();i+=2){
            RelativeLayout cur_item = (RelativeLayout) linearLayout.getChildAt(i);
            String cut_item_name = ((TextView)cur_item.getChildAt(0)).getText().toString();
            if (cut_item_name.contentEquals(item_name)) return output;
            output++;
        }
        return 0;
    }

    /**
     * Only odd-index children receive listeners; even-index children stay untouched.
     */
    private void initInterface(HorizontalScrollView scrollView) {
        optionsScrollView = scrollView;
        LinearLayout linearLayout = (LinearLayout) optionsScrollView.getChildAt(0);
        for (int i=0;i<linearLayout.getChildCount();i++){
            if (i%2!=0){
                linearLayout.getChildAt(i).setOnTouchListener(item_listener);
                linearLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        }
    }

    /**
     * All paints share one theme color: a 6 px outline stroke, opaque 8 px handles and a
     * translucent handle backing at alpha 120. The rectangle is not built here because it needs
     * the view's scaled bounds; initPars runs on the first draw instead.
     */
    public PhotoEditor_Scale(HorizontalScrollView scrollView) {
        initInterface(scrollView);
        initiated = false;

        centersLines = new Vector2d[count_number];

        int color = PhotoEditorView.view.getResources().getColor(R.color.green_dark);

        paintEdges = new Paint();
        paintEdges.setColor(color);
        paintEdges.setStrokeWidth(4);
        paintEdges.setAlpha(255);
        paintEdges.setAntiAlias(true);

        paintAngles = new Paint();
        paintAngles.setColor(color);
        paintAngles.setAntiAlias(true);
        paintAngles.setAlpha(255);
        paintAngles.setStrokeWidth(8);

        paintAnglesAlfa = new Paint();
        paintAnglesAlfa.setColor(color);
        paintAnglesAlfa.setAntiAlias(true);
        paintAnglesAlfa.setAlpha(120);

        paintContourPath = new Paint();
        paintContourPath.setColor(color);
        paintContourPath.setAntiAlias(true);
        paintContourPath.setStrokeWidth(6);
        paintContourPath.setStyle(Paint.Style.STROKE);

        quadrangle = new Path();
    }

    /**
     * Starts from one third of the scaled view's width and height, then shrinks one side to the
     * bitmap's aspect. Example: scaled 900x1500 gives 300x500; with bmpRatio 1.5 above viewAspect,
     * height becomes 300/1.5 = 200. The rectangle is centered from coordSystem.origin, and
     * currentRatio starts at the bitmap ratio, so free mode stays off until chosen.
     */
    private void initPars() {
        isShowingToast = false;

        float width = PhotoEditorView._boundsChecker.scaledWidth * domain_scaled_rect_ratio;
        float height = PhotoEditorView._boundsChecker.scaledHeight * domain_scaled_rect_ratio;
        float sub_x, sub_y;
        bmpRatio = (float)Dimensions.bmpForDisplaying.getWidth()/Dimensions.bmpForDisplaying.getHeight();
        if (bmpRatio>PhotoEditorView._boundsChecker.viewAspect){
            height = width/bmpRatio;
        }
        else {
            width = height*bmpRatio;
        }
        currentRatio = bmpRatio;
        sub_x = (PhotoEditorView._boundsChecker.scaledWidth - width) * 0.5f;
        sub_y = (PhotoEditorView._boundsChecker.scaledHeight - height) * 0.5f;

        area_scaled_rect = width * height;
        min_width = PhotoEditorView._boundsChecker.scaledWidth*min_critical_scaled_rect_ratio;
        min_height = PhotoEditorView._boundsChecker.scaledHeight*min_critical_scaled_rect_ratio;
        max_width = PhotoEditorView._boundsChecker.scaledWidth*max_critical_scaled_rect_ratio;
        max_height = PhotoEditorView._boundsChecker.scaledHeight*max_critical_scaled_rect_ratio;

        angles[0] = PhotoEditorView._boundsChecker.coordSystem.origin.addReturnVector2d(new Vector2d(sub_x, sub_y));
        angles[1] = new Vector2d(angles[0].x + width, angles[0].y);
        angles[2] = new Vector2d(angles[0].x + width, angles[0].y + height);
        angles[3] = new Vector2d(angles[0].x, angles[0].y + height);

        // Midpoints are filled here so hit-testing works even before the first contour draw.
        for (int i = 0; i < centersLines.length; i++) {
            centersLines[i] = new Vector2d();
        }

        angles[0].ratioPoint(angles[1], 0.5f, centersLines[0]);
        angles[1].ratioPoint(angles[2], 0.5f, centersLines[1]);
        angles[2].ratioPoint(angles[3], 0.5f, centersLines[2]);
        angles[3].ratioPoint(angles[0], 0.5f, centersLines[3]);

        for (int i = 0; i < touches.length; i++) {
            touches[i] = new ForTouch();
            touches[i].clearValues();
        }
        StringBuilder stringBuilder = new StringBuilder(String.valueOf(Dimensions.bmp.getWidth()));
        stringBuilder.substring(0,Math.min(stringBuilder.length(),4));

        stringBuilder = new StringBuilder(String.valueOf(Dimensions.bmp.getHeight()));
        stringBuilder.substring(0,Math.min(stringBuilder.length(),4));
    }

    /**
     * Midpoints are recomputed every frame because drags move only the corners, and searchNearNode
     * reads these midpoints on the next touch.
     */
    private void drawContour(Canvas canvas) {
        angles[0].ratioPoint(angles[1], 0.5f, centersLines[0]);
        angles[1].ratioPoint(angles[2], 0.5f, centersLines[1]);
        angles[2].ratioPoint(angles[3], 0.5f, centersLines[2]);
        angles[3].ratioPoint(angles[0], 0.5f, centersLines[3]);

        quadrangle.reset();
        quadrangle.moveTo(angles[0].x,angles[0].y);
        quadrangle.lineTo(angles[1].x,angles[1].y);
        quadrangle.lineTo(angles[2].x,angles[2].y);
        quadrangle.lineTo(angles[3].x,angles[3].y);
        quadrangle.close();

        // Draws the outline, then a translucent and an opaque square at each midpoint, then a
        // T-shaped marker pointing outward from each edge.
        canvas.drawPath(quadrangle,paintContourPath);
        canvas.drawRect(centersLines[0].x - radiusAlfa, centersLines[0].y - radiusAlfa, centersLines[0].x + radiusAlfa, centersLines[0].y + radiusAlfa, paintAnglesAlfa);
        canvas.drawRect(centersLines[1].x - radiusAlfa, centersLines[1].y - radiusAlfa, centersLines[1].x + radiusAlfa, centersLines[1].y + radiusAlfa, paintAnglesAlfa);
        canvas.drawRect(centersLines[2].x - radiusAlfa, centersLines[2].y - radiusAlfa, centersLines[2].x + radiusAlfa, centersLines[2].y + radiusAlfa, paintAnglesAlfa);
        canvas.drawRect(centersLines[3].x - radiusAlfa, centersLines[3].y - radiusAlfa, centersLines[3].x + radiusAlfa, centersLines[3].y + radiusAlfa, paintAnglesAlfa);

        canvas.drawRect(centersLines[0].x - radius, centersLines[0].y - radius, centersLines[0].x + radius, centersLines[0].y + radius, paintAngles);
        canvas.drawRect(centersLines[1].x - radius, centersLines[1].y - radius, centersLines[1].x + radius, centersLines[1].y + radius, paintAngles);
        canvas.drawRect(centersLines[2].x - radius, centersLines[2].y - radius, centersLines[2].x + radius, centersLines[2].y + radius, paintAngles);
        canvas.drawRect(centersLines[3].x - radius, centersLines[3].y - radius, centersLines[3].x + radius, centersLines[3].y + radius, paintAngles);

        // Stems point away from the rectangle: up from the top edge, right, down, then left.
        canvas.drawLine(centersLines[0].x, centersLines[0].y, centersLines[0].x, centersLines[0].y - length_norm_edge, paintAngles);
        canvas.drawLine(centersLines[1].x, centersLines[1].y, centersLines[1].x + length_norm_edge, centersLines[1].y, paintAngles);
        canvas.drawLine(centersLines[2].x, centersLines[2].y, centersLines[2].x, centersLines[2].y + length_norm_edge, paintAngles);
        canvas.drawLine(centersLines[3].x, centersLines[3].y, centersLines[3].x - length_norm_edge, centersLines[3].y, paintAngles);

        canvas.drawLine(centersLines[0].x + length_paral_edge * 0.5f, centersLines[0].y - length_norm_edge, centersLines[0].x - length_paral_edge * 0.5f, centersLines[0].y - length_norm_edge, paintAngles);
        canvas.drawLine(centersLines[1].x + length_norm_edge, centersLines[1].y - length_paral_edge * 0.5f, centersLines[1].x + length_norm_edge, centersLines[1].y + length_paral_edge * 0.5f, paintAngles);
        canvas.drawLine(centersLines[2].x + length_paral_edge * 0.5f, centersLines[2].y + length_norm_edge, centersLines[2].x - length_paral_edge * 0.5f, centersLines[2].y + length_norm_edge, paintAngles);
        canvas.drawLine(centersLines[3].x - length_norm_edge, centersLines[3].y - length_paral_edge * 0.5f, centersLines[3].x - length_norm_edge, centersLines[3].y + length_paral_edge * 0.5f, paintAngles);
    }

    /**
     * Records the touch point and stores the index of the midpoint with the smallest squared
     * distance. The nested comparisons find the minimum of four values, with ties going to the
     * lower index, e.g. equal distances to 0 and 1 choose 0.
     */
    private void searchNearNode(float current_x, float current_y, ForTouch touch) {
        float[] distances = new float[count_number];
        int minID = 0;

        for (int i = 0; i < distances.length; i++) {
            distances[i] = centersLines[i].subtract(current_x, current_y).NormSqr();
        }

        touch.oldTouchPos.setV(current_x, current_y);

        if (distances[0] > distances[1]) {
            if (distances[1] > distances[2])
                if (distances[2] > distances[3])
                    minID = 3;
                else minID = 2;
            else if (distances[1] > distances[3]) minID = 3;
            else minID = 1;
        } else if (distances[0] > distances[2]) {
            if (distances[2] > distances[3]) minID = 3;
            else minID = 2;
        } else if (distances[0] > distances[3]) {
            minID = 3;
        } else minID = 0;

        touch.ID_nearCenter = minID;
    }

    /**
     * The dragged axis follows the pointer delta and the other side becomes area divided by the
     * new side. Each corner moves by half of each change, so opposite edges move together.
     * Example, top handle: height 500, width 300, area 150000, dy -50 gives height 550 and width
     * about 272.7; top and bottom each move out 25, left and right each move in about 13.6.
     */
    private void secondRegimeTouchMove(float current_x, float current_y, ForTouch touch) {
        float new_width, new_height, addX_wp, addY_hp;

        touch.deltaTranslation.setV(current_x - touch.oldTouchPos.x, current_y - touch.oldTouchPos.y);
        switch (touch.ID_nearCenter) {
            case 0:
                new_height = Math.abs(angles[3].y - angles[0].y - touch.deltaTranslation.y);
                new_width  = area_scaled_rect/new_height;
                // A rejected step returns before oldTouchPos is updated, so the next move is
                // measured from the last accepted position.
                if(!checkNewRect(new_width,new_height)) return;
                addX_wp = new_width - (Math.abs(angles[1].x - angles[0].x));

                addY_hp = touch.deltaTranslation.y;

                angles[0].add(-0.5f * addX_wp, 0.5f * addY_hp);
                angles[1].add(0.5f * addX_wp, 0.5f * addY_hp);
                angles[2].add(0.5f * addX_wp, -0.5f * addY_hp);
                angles[3].add(-0.5f * addX_wp, -0.5f * addY_hp);
                break;
            case 1:
                // Right handle: positive dx widens, and addY_hp is how much the height shrinks,
                // split between top and bottom.
                new_width = Math.abs(angles[1].x - angles[0].x + touch.deltaTranslation.x);
                new_height = area_scaled_rect/new_width;
                if(!checkNewRect(new_width,new_height)) return;
                addX_wp = touch.deltaTranslation.x;

                addY_hp = Math.abs(angles[3].y - angles[0].y) - new_height;

                angles[0].add(-0.5f * addX_wp,  0.5f * addY_hp);
                angles[1].add(0.5f * addX_wp,  0.5f * addY_hp);
                angles[2].add(0.5f * addX_wp, -0.5f * addY_hp);
                angles[3].add(-0.5f * addX_wp, -0.5f * addY_hp);
                break;
            case 2:
                // Bottom handle: positive dy grows the height.
                new_height = Math.abs(angles[3].y - angles[0].y + touch.deltaTranslation.y);
                new_width  = area_scaled_rect/new_height;
                if(!checkNewRect(new_width,new_height)) return;
                addX_wp = new_width - (Math.abs(angles[1].x - angles[0].x));

                addY_hp = touch.deltaTranslation.y;

                angles[0].add(-0.5f * addX_wp, -0.5f * addY_hp);
                angles[1].add(0.5f * addX_wp, -0.5f * addY_hp);
                angles[2].add(0.5f * addX_wp, 0.5f * addY_hp);
                angles[3].add(-0.5f * addX_wp, 0.5f * addY_hp);
                break;
            case 3:
                // Left handle: negative dx widens, moving the left edge out by half of it and the
                // right edge by the other half.
                new_width = Math.abs(angles[1].x - angles[0].x - touch.deltaTranslation.x);
                new_height = area_scaled_rect/new_width;
                if(!checkNewRect(new_width,new_height)) return;
                addX_wp = touch.deltaTranslation.x;

                addY_hp = new_height - Math.abs(angles[3].y - angles[0].y);

                angles[0].add(0.5f * addX_wp,  -0.5f * addY_hp);
                angles[1].add(-0.5f * addX_wp,  -0.5f * addY_hp);
                angles[2].add(-0.5f * addX_wp, 0.5f * addY_hp);
                angles[3].add(0.5f * addX_wp, 0.5f * addY_hp);
                break;
        }

        touch.oldTouchPos.setV(current_x, current_y);
    }

    private void setNewBMPdimensionsToTextFields(int width,int height){
        StringBuilder stringBuilder = new StringBuilder(String.valueOf(width));
        stringBuilder.substring(0,Math.min(stringBuilder.length(),4));
        stringBuilder = new StringBuilder(String.valueOf(height));
        stringBuilder.substring(0,Math.min(stringBuilder.length(),4));
    }

    private OnFinish onFinishListener;
    @Override
    public void setOnFinishListener(OnFinish listener) {
        onFinishListener = listener;
    }

    @Override
    public void draw(Canvas canvas) {
        // initPars needs the view's bounds, so it runs lazily here under lock_init, once each time
        // initiated is cleared.
        synchronized (lock_init) {
            if (!initiated) {
                initPars();
                initiated = true;
            }
        }
        // The matrix is rebuilt every frame from the current corners, so both drags and fixed
        // ratios show in the preview.
        calculateMatrixForBMP();
        canvas.drawBitmap(Dimensions.bmpForDisplaying,bitmapScaleMatrix,null);
        // Outline and handles appear only in free mode.
        if (currentRatio == -1)
            drawContour(canvas);
    }

    /**
     * Stretch factors whose product is 1 keep the bitmap's area while its aspect becomes
     * bmpRatio*scaleProp^2 = new_ratio. Example: bmpRatio 1.5 and new_ratio 0.6 give scaleProp
     * sqrt(0.4), about 0.632, so 3000x2000 becomes about 1897x3162. The stretched size is then
     * fitted to the view and centered.
     */
    private void calculateMatrixForBMP(){
        float new_ratio = Math.abs(angles[1].x - angles[0].x)/Math.abs(angles[3].y - angles[0].y);
        float scaleProp = (float) Math.sqrt((float)new_ratio/bmpRatio);
        float scaleAx = scaleProp, scaleAy = 1/scaleProp;

        setNewBMPdimensionsToTextFields((int)(Dimensions.bmp.getWidth()*scaleAx),(int)(Dimensions.bmp.getHeight()*scaleAy));

        float newBitmapPseudoWidth = Dimensions.bmpForDisplaying.getWidth()*scaleAx;
        float newBitmapPseudoHeight = Dimensions.bmpForDisplaying.getHeight()*scaleAy;

        float pseudoDestWidth;
        float pseudoDestHeight;

        // A shape wider than the view fills the view width; otherwise it fills the view height.
        if (new_ratio > PhotoEditorView._boundsChecker.viewAspect) {
            pseudoDestWidth = PhotoEditorView.view.getWidth();
            pseudoDestHeight = pseudoDestWidth / new_ratio;
        } else {
            pseudoDestHeight = PhotoEditorView.view.getHeight();
            pseudoDestWidth = new_ratio * pseudoDestHeight;
        }

        // Folds the fit into the stretch factors so the bitmap is drawn exactly pseudoDestWidth by
        // pseudoDestHeight.
        scaleAx*=pseudoDestWidth/newBitmapPseudoWidth;
        scaleAy*=pseudoDestHeight/newBitmapPseudoHeight;

        bitmapScaleMatrix.reset();
        // Scales about the bitmap's center, then moves that center to the view's center.
        bitmapScaleMatrix.setTranslate(-0.5f*Dimensions.bmpForDisplaying.getWidth(),-0.5f*Dimensions.bmpForDisplaying.getHeight());
        bitmapScaleMatrix.postScale(scaleAx,scaleAy);
        bitmapScaleMatrix.postTranslate(PhotoEditorView.view.getWidth()*0.5f,PhotoEditorView.view.getHeight()*0.5f);
    }

    @Override
    public void hideOwnUI(){
        optionsScrollView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showOwnUI(){
        // Forces initPars on the next draw, so reopening the tool starts from a fresh rectangle at
        // the bitmap's own ratio.
        initiated = false;
        optionsScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * draw and onSizeChanged take this lock around reads and writes of initiated.
     */
    Object lock_init = new Object();
    private boolean initiated;

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        synchronized (lock_init) {
            initiated = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Works only in free mode and otherwise returns false without consuming the event. A touch
     * becomes active only if it lands within critical_distance of the nearest midpoint, and moves
     * then read the pointer index saved at ACTION_DOWN.
     */
    @Override
    public boolean touchListener(MotionEvent event) {
        if (currentRatio!=-1)
            return false;
        int pointerCount = event.getPointerCount();

        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                searchNearNode(event.getX(), event.getY(), touches[0]);
                if (centersLines[touches[0].ID_nearCenter].subtract(event.getX(), event.getY()).NormSqr() < critical_distance * critical_distance) {
                    touches[0].index = index;
                    touches[0].isActive = true;
                }
                else touches[0].isActive = false;
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (touches[0].isActive){
                    touches[0].clearValues();
                    PhotoEditorView.view.invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touches[0].isActive){
                    secondRegimeTouchMove(event.getX(touches[0].index), event.getY(touches[0].index), touches[0]);
                    PhotoEditorView.view.invalidate();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Both sides must lie within the 15% to 70% bounds and the aspect between 1/3 and 3. Example:
     * 600x150 has ratio 4 and is rejected even when both sides fit.
     */
    boolean checkNewRect(float new_width, float new_height){
        if(min_height > new_height || new_height > max_height || min_width > new_width || new_width > max_width){
            return false;
        }
        else {
            float new_ratio = new_width/new_height;
            return !(new_ratio > max_ratio || 1/new_ratio > max_ratio);
        }
    }

    /**
     * Free mode keeps the current rectangle and only enables the handles. Any other choice, with
     * -2 turned into the displayed bitmap's ratio, is fitted to the full view, cut to one third
     * per side and centered in the scaled bounds; its area becomes the constant for later free
     * drags.
     */
    private void setNewRatio(int ID){
        currentRatio = ratioItems[ID];
        if (currentRatio==-1){

        } else {
            if (currentRatio==-2) currentRatio = (float)Dimensions.bmpForDisplaying.getWidth()/ Dimensions.bmpForDisplaying.getHeight();
            AppData.logError(AppData.logTag,"setNewRatio = " + String.valueOf(currentRatio));
            float width = 0;
            float height = 0;
            // Example: ratio 2 above viewAspect in a 1080 px wide view gives 1080x540, then about
            // 359.6x179.8 after the one-third cut.
            if (currentRatio>PhotoEditorView._boundsChecker.viewAspect){
                width = PhotoEditorView.view.getWidth();
                height = width/currentRatio;
            }
            else {
                height = PhotoEditorView.view.getHeight();
                width = currentRatio*height;
            }
            // Scaling both sides by one factor keeps the ratio; the dependent side is re-derived
            // using the same viewAspect test as above.
            width = width * domain_scaled_rect_ratio;
            height = height * domain_scaled_rect_ratio;
            if (currentRatio>PhotoEditorView._boundsChecker.viewAspect){
                height = width/currentRatio;
            }
            else {
                width = currentRatio*height;
            }
            float sub_x, sub_y;
            area_scaled_rect = width * height;
            sub_x = (PhotoEditorView._boundsChecker.scaledWidth - width) * 0.5f;
            sub_y = (PhotoEditorView._boundsChecker.scaledHeight - height) * 0.5f;
            angles[0] = PhotoEditorView._boundsChecker.coordSystem.origin.addReturnVector2d(new Vector2d(sub_x, sub_y));
            angles[1] = new Vector2d(angles[0].x + width, angles[0].y);
            angles[2] = new Vector2d(angles[0].x + width, angles[0].y + height);
            angles[3] = new Vector2d(angles[0].x, angles[0].y + height);
        }
        PhotoEditorView.view.invalidate();
    }

    /**
     * Computes the same reciprocal factors as calculateMatrixForBMP, replaces Dimensions.bmp with
     * a resized copy and rebuilds the display bitmap on a background thread. Afterwards, on the UI
     * thread, it notifies the listener with 1 and hides the progress bar.
     */
    @Override
    public void apply() {
        final AsyncTask<Void,Void,Void> apply_task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                PhotoEditorActivity.isChangedImage = true;
                PhotoEditorActivity.This.showBeautifulBar();
            }

            @Override
            protected Void doInBackground(Void... params) {
                float new_ratio = Math.abs(angles[1].x - angles[0].x)/Math.abs(angles[3].y - angles[0].y);
                float scaleProp = (float) Math.sqrt((float)new_ratio/bmpRatio);
                float scaleAx = scaleProp, scaleAy = 1/scaleProp;
                // New sizes are truncated to int, and filter false makes createScaledBitmap sample
                // without bilinear filtering.
                Dimensions.bmp = Bitmap.createScaledBitmap(Dimensions.bmp,(int)(Dimensions.bmp.getWidth()*scaleAx),(int)(Dimensions.bmp.getHeight()*scaleAy),false);
                Dimensions.createBitmapForDisplaying();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onFinishListener.onFinish(1);
                PhotoEditorActivity.hideBeautifulBar();
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // behind them on the serial executor.
        apply_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
