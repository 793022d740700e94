/*
 * Implements the eraser tool of the photo editor: the user draws marker strokes over the displayed
 * bitmap, with pinch, pan and double-tap zoom. Touches go through touchListener, which decides
 * between painting and zooming from the paint/zoom switch and a 150 ms hold threshold. Pending
 * strokes live in paintPaths and are drawn on every draw call. apply() first prints them into the
 * display bitmap and stores them as a layer in layerPaths, then replays every layer onto the
 * full-size Dimensions.bmp in a background task. The back key undoes strokes one at a time and
 * then discards printed layers.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForCheckContour.ImageBounds;
import com.alreno.photoscannerpdfpro.ForCheckContour.ZoomController;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoEditor_Eraser implements PhotoEditorDrawAndTouchInterface {
    /**
     * How the current gesture is read: NOT_DEFINED after each down or up, PAINT once a single
     * finger has been held past limitTime or a second finger lands after it, ZOOM when a second
     * finger lands sooner or the switch is in zoom mode.
     */
    enum TouchRegime{
        NOT_DEFINED,
        PAINT,
        ZOOM
    }

    private ZoomController _zoomer = new ZoomController();
    /**
     * Null until the first ACTION_DOWN; draw only compares it with PAINT, so null acts like "not
     * painting".
     */
    TouchRegime touchRegime;
    /**
     * Set once printToDisplayBMPtask finishes, even after an error; the back key and apply() use
     * it to know that layers were burned into the display bitmap.
     */
    boolean isHavePrinted;
    private BcgButtonView increaseBtn, decreaseBtn;
    private LinearLayout UIlayout, layoutZoomSwitch;
    private Paint blackPaintForBordRect;
    private TextView switchText;
    private SwitchCompat paintZoomSwitch;
    /**
     * Two bars covering the view outside the fitted image, top/bottom or left/right; their sizes
     * are set in initPars.
     */
    private RectF[] blackRects = new RectF[2];
    /**
     * Set by draw the first time the regime becomes PAINT; while true, apply() only prints pending
     * strokes to the display bitmap instead of finishing.
     */
    boolean isPrintToDisplayRegime;

    int countTouches = 0;
    /**
     * Slot 0 always holds the first finger, slot 1 holds a second one; a third pointer is ignored.
     */
    private ForTouch []touches = new ForTouch[2];
    /**
     * Strokes not yet printed; changes made during touch handling and the background printing
     * tasks happen under lock_paths, because draw iterates the list.
     */
    List<PaintPathData> paintPaths = new ArrayList<>();
    List<List<PaintPathData>> layerPaths = new ArrayList<>();      //массив из состояний полотна с маркерами
    /**
     * Stroke being extended by moveMarker, and also the template whose settings are copied into
     * each new stroke on ACTION_DOWN.
     */
    PaintPathData currentPathData;
    /**
     * Milliseconds a single finger must stay down before its movement counts as painting; shorter
     * touches in paint mode are dropped as taps.
     */
    private final short limitTime = 150;
    /**
     * Initialisation waits for the first draw because it needs the view size and bounds;
     * onSizeChanged and showOwnUI clear it to force a redo.
     */
    private boolean initiated;
    /**
     * Reused for every pinch step instead of allocating a vector per move event.
     */
    Vector2d newPos = new Vector2d();
    Object lock_init = new Object();
    final Object lock_paths = new Object();

    private OnFinish onFinishListener;

    private GestureDetector gestureDetector;
    /**
     * onDown must return true so the detector keeps following the gesture and can report double
     * taps.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps during a running animation are ignored; otherwise they toggle between
            // zooming in around the tap point and resetting the zoom.
            if (_zoomer.isAnimating) return true;
            if (_zoomer.isZoomed) {
                _zoomer.animateReset();
            } else {
                _zoomer.animateZoomTo(e.getX(), e.getY(), PhotoEditorView._boundsChecker.scaledWidth, PhotoEditorView._boundsChecker.scaledHeight, PhotoEditorView._boundsChecker.coordSystem.origin, 10);
            }
            return true;
        }

    }

    // constructor:
    public PhotoEditor_Eraser(LinearLayout UI){
        // PhotoEditorView.view and PhotoEditorActivity.This must already exist, because both UI
        // lookup and the GestureDetector context come from them.
        initInterface(UI);
        initiated = false;
        gestureDetector = new GestureDetector(PhotoEditorView.view.getContext(), new GestureListener());

        blackPaintForBordRect = new Paint();
        blackPaintForBordRect.setAntiAlias(true);
        blackPaintForBordRect.setColor(Color.BLACK);
        blackPaintForBordRect.setAlpha(255);
        // Empty rectangles here; their real extents depend on the view and image sizes known only
        // in initPars.
        for(int ii=0; ii < blackRects.length; ii++)
            blackRects[ii] = new RectF();

        for (int ii = 0; ii < touches.length; ii++) {
            touches[ii] = new ForTouch();
            touches[ii].clearValues();
        }
    }
    /**
     * The switch and its label are found in the activity, not in the passed panel; checked means
     * paint, unchecked means zoom, and tapping the surrounding layout flips it.
     */
    private void initInterface(LinearLayout UIlayout){               // инициализация UI панели
        this.UIlayout = UIlayout;
        increaseBtn = (BcgButtonView) UIlayout.findViewById(R.id.increaseBtn);
        decreaseBtn = (BcgButtonView) UIlayout.findViewById(R.id.reduceBtn);
        layoutZoomSwitch = (LinearLayout) PhotoEditorActivity.This.findViewById(R.id.pe_switch_layout);
        switchText = (TextView) PhotoEditorActivity.This.findViewById(R.id.switch_text_view);
        paintZoomSwitch = (SwitchCompat) PhotoEditorActivity.This.findViewById(R.id.pe_switch_paint);
        paintZoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchText.setText(isChecked ? "paint" : "zoom");
            }
        });
        layoutZoomSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paintZoomSwitch.setChecked(!paintZoomSwitch.isChecked());
            }
        });
        increaseBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                // increase and reduce act on currentPathData, so the new setting carries into
                // strokes started later.
                increase();
                PhotoEditorView.view.invalidate();
            }
        });
        decreaseBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                reduce();
                PhotoEditorView.view.invalidate();
            }
        });
    }

    private void initPars(){
        // Every re-initialisation starts in paint mode.
        paintZoomSwitch.setChecked(true);

        // The zoomer works in display-bitmap pixels, so it is attached with the size of
        // bmpForDisplaying.
        _zoomer.attachWithSource(PhotoEditorView.view, Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), PhotoEditorView._boundsChecker, ZoomController.ZoomSource.PHOTO_EDITOR_ERASER);

        currentPathData = new PaintPathData(-1, false);
        currentPathData.clear();

        // A wider-than-view image fills the width and gets bars above and below; otherwise bars go
        // left and right. Example: origin.y 500, scaledHeight 1000, view height 2000 gives bars
        // 0–500 and 1500–2000.
        if(PhotoEditorView._boundsChecker.imageAspect > PhotoEditorView._boundsChecker.viewAspect) {
            blackRects[0].set(0, 0, PhotoEditorView.view.getWidth(), PhotoEditorView._boundsChecker.coordSystem.origin.y);
            blackRects[1].set(0, PhotoEditorView._boundsChecker.coordSystem.origin.y + PhotoEditorView._boundsChecker.scaledHeight, PhotoEditorView.view.getWidth(), PhotoEditorView.view.getHeight());
        }
        else {
            blackRects[0].set(0, 0, PhotoEditorView._boundsChecker.coordSystem.origin.x, PhotoEditorView.view.getHeight());
            blackRects[1].set(PhotoEditorView._boundsChecker.coordSystem.origin.x + PhotoEditorView._boundsChecker.scaledWidth, 0, PhotoEditorView.view.getWidth(), PhotoEditorView.view.getHeight());
        }

    }

    @Override
    public void draw(Canvas canvas) {

        // Done under lock_init so the reset from onSizeChanged and the lazy setup here cannot
        // interleave.
        synchronized (lock_init) {
            if (!initiated) {
                initPars();                        // инициализация
                initiated = true;
            }
        }

        // Strokes are stored in view coordinates, so both the zoomed preview and the plain fitted
        // bitmap draw them the same way on top.
        if (_zoomer.isZoomed) {
            _zoomer.drawPreview(Dimensions.bmpForDisplaying, canvas, PhotoEditorView._boundsChecker.outerRect, PhotoEditorView._boundsChecker.innerRect);

            synchronized (lock_paths) {
                for (PaintPathData pathData : paintPaths)
                    pathData.draw(canvas);
            }
        }
        else {
            canvas.drawBitmap(Dimensions.bmpForDisplaying, null, PhotoEditorView._boundsChecker.innerRect, null);

            synchronized (lock_paths) {
                for (PaintPathData pathData : paintPaths)
                    pathData.draw(canvas);
            }
        }

        // Bars are painted after the strokes so that any part of a stroke outside the image is
        // hidden.
        for(int ii=0; ii < blackRects.length; ii++)
            canvas.drawRect(blackRects[ii], blackPaintForBordRect);

        // The title switch happens once per painting session: the first PAINT frame sets the
        // print-to-bitmap title and the early return avoids repeating it; the Apply title comes
        // back only when no pending strokes remain.
        if(touchRegime == TouchRegime.PAINT){
            if(isPrintToDisplayRegime)return;
            isPrintToDisplayRegime = true;
            PhotoEditorActivity.This.set_new_title(R.string.printMarkerToBitmap);
        }
        else if(paintPaths.isEmpty() && isPrintToDisplayRegime){
            isPrintToDisplayRegime = false;
            PhotoEditorActivity.This.set_new_title(R.string.Apply);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back undoes in order: the newest pending stroke first; when none remain but layers were
        // printed, all layers are dropped and the display bitmap is rebuilt; otherwise false lets
        // the caller handle back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A non-clear result guarantees paintPaths is non-empty, which remove_next relies on.
            if (!is_clear_curr_layer()) {
                remove_next();
            }
            else if(isHavePrinted){
                remove_all_layers();
                Dimensions.createBitmapForDisplaying();
                isHavePrinted = false;
            }
            else
                return false;

            PhotoEditorView.view.invalidate();
            return true;
        }
        return false;
    }

    private void increase(){
        currentPathData.increase();
        PhotoEditorView.view.invalidate();
    }
    private void reduce(){
        currentPathData.reduce();
        PhotoEditorView.view.invalidate();
    }
    private void moveMarker(float x, float y, ForTouch touch, boolean onTouchDown){
        currentPathData.path.lineTo(x, y);
        touch.deltaTranslation.setV(x - touch.oldTouchPos.x, y - touch.oldTouchPos.y);
        touch.oldTouchPos.setV(x, y);
    }

    @Override
    public boolean touchListener(MotionEvent touchEvent) {
        // Every event is fed to the gesture detector first so double taps are seen even while
        // painting.
        countTouches = touchEvent.getPointerCount();
        gestureDetector.onTouchEvent(touchEvent);
        int touchIndex = touchEvent.getActionIndex();
        switch (touchEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            {
                // A new gesture always occupies slot 0, and its start time is what the 150 ms
                // regime decision measures against.
                touches[0].index = touchIndex;
                touches[0].isActive = true;
                touches[0].oldTouchPos.setV(touchEvent.getX(touchIndex), touchEvent.getY(touchIndex));
                touches[0].startTimeTouch = System.currentTimeMillis();

                // In paint mode a copy of the current stroke's settings is appended and becomes
                // the current stroke; the swap is locked because draw iterates paintPaths.
                if(paintZoomSwitch.isChecked()){
                    synchronized (lock_paths) {
                        paintPaths.add(new PaintPathData(currentPathData));
                        currentPathData = paintPaths.get(paintPaths.size() - 1);
                    }
                    currentPathData.path.moveTo(touchEvent.getX(touchIndex), touchEvent.getY(touchIndex));
                }

                touchRegime = TouchRegime.NOT_DEFINED;

                return true;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // Example: a single finger moving 200 ms after touch-down promotes the regime to
                // PAINT; at 100 ms it stays NOT_DEFINED, though the stroke is still extended.
                if(paintZoomSwitch.isChecked() && countTouches == 1 && touchRegime == TouchRegime.NOT_DEFINED && System.currentTimeMillis() - touches[0].startTimeTouch > limitTime){
                    touchRegime = TouchRegime.PAINT;
                }

                for (int ii = 0; ii < touches.length; ii++) {
                    if (touches[ii].isActive && touches[ii].canTouchMove) {
                        if(paintZoomSwitch.isChecked()){
                            // While the paint switch is on, every non-zoom movement of the first
                            // finger extends the current stroke, even when the regime is not yet decided.
                            if(touchRegime != TouchRegime.ZOOM){
                                if(ii == 0) moveMarker(touchEvent.getX(touches[ii].index), touchEvent.getY(touches[ii].index), touches[ii], false);
                            }
                            else if (countTouches == 2){
                                // The pinch centre is the midpoint of both fingers' previous
                                // positions; afterwards the viewport is clamped back inside the
                                // image bounds.
                                newPos.setV(touchEvent.getX(touches[ii].index), touchEvent.getY(touches[ii].index));
                                _zoomer.applyPinch(touches[ii], touches[0].oldTouchPos.addReturnVector2d(touches[1].oldTouchPos).divideScalarRetVec(2), newPos);
                                PhotoEditorView._boundsChecker.clampRect(_zoomer.viewport, touches[ii].deltaTranslation);
                            }
                        }
                        else {
                            if (touchRegime == TouchRegime.ZOOM && countTouches == 2) {
                                newPos.setV(touchEvent.getX(touches[ii].index), touchEvent.getY(touches[ii].index));
                                _zoomer.applyPinch(touches[ii], touches[0].oldTouchPos.addReturnVector2d(touches[1].oldTouchPos).divideScalarRetVec(2), newPos);
                                PhotoEditorView._boundsChecker.clampRect(_zoomer.viewport, touches[ii].deltaTranslation);
                            } else {
                                // Panning in zoom mode: the finger delta in view pixels is scaled
                                // into viewport units, e.g. viewport width 250, scaledWidth 1000
                                // and a 40 px move pan by 10.
                                Vector2d delta = new Vector2d(touchEvent.getX(touches[ii].index), touchEvent.getY(touches[ii].index));
                                touches[ii].deltaTranslation.setV(delta.subtract(touches[ii].oldTouchPos));
                                touches[ii].oldTouchPos.setV(delta);
                                touches[ii].deltaTranslation.multiplyScalar(_zoomer.viewport.width() / PhotoEditorView._boundsChecker.scaledWidth, _zoomer.viewport.height() / PhotoEditorView._boundsChecker.scaledHeight);
                                _zoomer.pan(touches[ii].deltaTranslation);
                                PhotoEditorView._boundsChecker.clampRect(_zoomer.viewport, touches[ii].deltaTranslation);
                            }
                        }
                        PhotoEditorView.view.invalidate();
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            {
                // A paint-mode touch released within 150 ms is treated as a tap, and its fresh
                // stroke is removed so taps and double taps leave no dots.
                if(paintZoomSwitch.isChecked() && (touchRegime == TouchRegime.PAINT || touchRegime == TouchRegime.NOT_DEFINED)){
                    if(System.currentTimeMillis() - touches[0].startTimeTouch < limitTime){
                        deteleFreshPath();
                    }
                }

                touchRegime = TouchRegime.NOT_DEFINED;

                if (touches[0].isActive) touches[0].clearValues();
                if (touches[1].isActive) touches[1].clearValues();

                PhotoEditorView.view.invalidate();

                return true;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Only the second finger is handled. If the first finger has been down at least
                // 150 ms, painting continues and the second finger does not zoom; if not, the
                // fresh stroke is discarded and zooming starts.
                if(countTouches < 3) {
                    if(paintZoomSwitch.isChecked()){
                        if(System.currentTimeMillis() - touches[0].startTimeTouch >= limitTime){
                            touchRegime = TouchRegime.PAINT;
                        }
                        else{
                            deteleFreshPath();
                            touchRegime = TouchRegime.ZOOM;
                        }
                    }
                    else{
                        touchRegime = TouchRegime.ZOOM;
                    }
                    for (int ii = 0; ii < touches.length; ii++) {
                        if (!touches[ii].isActive) {
                            // When the new pointer takes index 0, the pointer already down moves
                            // to index 1 in the event, so slot 1's stored index follows it.
                            if(touchIndex == 0) touches[1].index = 1;
                            touches[ii].index = touchIndex;
                            touches[ii].isActive = true;
                            touches[ii].oldTouchPos.setV(touchEvent.getX(touchIndex), touchEvent.getY(touchIndex));
                            break;
                        }
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                if(countTouches < 3) {
                    for (int ii = 0; ii < touches.length; ii++) {
                        // The lifted pointer's slot is freed; if it had index 0, the remaining
                        // pointer becomes index 0, which slot 1 mirrors.
                        if (touches[ii].index == touchIndex) {
                            touches[ii].clearValues();
                            if(touchIndex == 0) touches[1].index = 0;
                            break;
                        }
                    }
                }
                return true;
            }

            // Returning false for other actions, such as cancel, leaves them to the caller.
            default: return false;
        }
    }

    /**
     * Also true for an empty list, which is how "nothing pending" is detected.
     */
    private boolean is_clear_curr_layer(){
        for(PaintPathData pathData : paintPaths){
            if(!pathData.isClear())
                return false;
        }
        return true;
    }
    /**
     * Drops printed layers and pending strokes alike; the fresh current stroke is not added to
     * paintPaths until the next touch-down.
     */
    private void remove_all_layers(){
        layerPaths.clear();
        paintPaths.clear();
        currentPathData = new PaintPathData(-1, false);
    }
    private void remove_next(){
        paintPaths.remove(paintPaths.size() - 1);
    }
    /**
     * Moves the pending list itself into layerPaths and starts a new one; the new current stroke
     * copies the last stroke's settings. With an empty list get(-1) throws
     * IndexOutOfBoundsException, which the calling tasks catch.
     */
    private void remove_curr_layer(){
        layerPaths.add(paintPaths);
        currentPathData = new PaintPathData(paintPaths.get(paintPaths.size() - 1));
        paintPaths = new ArrayList<>();
    }
    /**
     * The previous stroke, or a default one when none is left, becomes current so that later
     * strokes copy its settings, then the newest stroke is removed.
     */
    private void deteleFreshPath(){
        synchronized(lock_paths) {
            currentPathData = paintPaths.size() > 1 ? paintPaths.get(paintPaths.size() - 2) : new PaintPathData(-1, false);
            if(paintPaths.size() > 0)
                paintPaths.remove(paintPaths.size() - 1);
        }
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // Bars and zoomer attachment depend on the view size, so the next draw re-runs initPars.
        synchronized (lock_init) {
            initiated = false;
        }
    }

    @Override
    public void apply() {
        // Three outcomes: print pending strokes to the display bitmap; finish at once when nothing
        // was drawn or printed; or burn everything into the full-size bitmap and then finish.
        if(isPrintToDisplayRegime){
            new printToDisplayBMPtask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            if(is_clear_curr_layer() && !isHavePrinted) {
                onFinishListener.onFinish(1);
            }
            else {
                new printToBMPtask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
    private class printToBMPtask extends AsyncTask<Void, Void, Void> {
        boolean isExistError;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isExistError = false;
            // The image is flagged as changed before any work, so the flag is set even if printing
            // fails.
            PhotoEditorActivity.isChangedImage = true;
            PhotoEditorActivity.This.showBeautifulBar();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                synchronized (lock_paths) {
                    // strokes not yet printed to the display bitmap become a layer first
                    if (!is_clear_curr_layer()) { printMarkToDisplayBMP(); remove_curr_layer(); }
                }
                printMarkToBMP();
                remove_all_layers();
                // After the full-size bitmap holds all strokes, the layers are no longer needed
                // and the display copy is rebuilt from it.
                Dimensions.createBitmapForDisplaying();
            }
            catch (Exception e){
                e.printStackTrace();
                isExistError = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            PhotoEditorActivity.hideBeautifulBar();
            if(isExistError){
                ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(), "Printing Error", Toast.LENGTH_SHORT);
            }
            // The listener is called whether or not printing failed.
            onFinishListener.onFinish(1);
        }
    }
    private class printToDisplayBMPtask extends AsyncTask<Void, Void, Void> {
        boolean isExistError;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PhotoEditorActivity.This.showBeautifulBar();
            isExistError = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                synchronized (lock_paths) {
                    printMarkToDisplayBMP();
                    remove_curr_layer();
                }
            }
            catch (Exception e){
                e.printStackTrace();
                isExistError = true;
                // On failure the display bitmap is rebuilt, so a partly printed state is not left
                // on screen.
                Dimensions.createBitmapForDisplaying();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set even when printing failed, which later lets back or apply treat layers as
            // printed.
            if(!isHavePrinted) isHavePrinted = true;
            PhotoEditorActivity.hideBeautifulBar();
            if(isExistError){
                ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(), "Printing Error", Toast.LENGTH_SHORT);
            }

            PhotoEditorView.view.invalidate();
        }
    }
    private void printMarkToBMP(){
        // A Canvas can only draw into a mutable bitmap, so an immutable one is first replaced by a
        // mutable ARGB_8888 copy.
        if(!Dimensions.bmp.isMutable())Dimensions.bmp = Dimensions.bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(Dimensions.bmp);

        // print all layers -->
        for(List<PaintPathData> pathDataList : layerPaths){
            for(PaintPathData pathData : pathDataList) {
                float k, b_x, b_y, k_display;
                // k and b_x form the linear map x·k + b_x from view to bitmap. Without zoom:
                // origin.x 40, scaledWidth 1000 and bmp width 4000 give k 4 and b_x -160, so view
                // x 540 lands at 2000.
                if (pathData.zoomRect != null) {
                    k         = pathData.zoomRect.width() / PhotoEditorView._boundsChecker.scaledWidth;
                    k_display = pathData.zoomRect.height() / PhotoEditorView._boundsChecker.scaledHeight;
                    b_x       = -PhotoEditorView._boundsChecker.coordSystem.origin.x * k + pathData.zoomRect.left;
                    b_y       = -PhotoEditorView._boundsChecker.coordSystem.origin.y * k_display + pathData.zoomRect.top;

                    // The zoomed map goes first to display-bitmap pixels and then scales by the
                    // full/display size ratio; the float cast avoids integer division. Example:
                    // viewport left 200, width 500, scaledWidth 1000, origin.x 40 gives k 0.5 and
                    // b_x 180, then ×2 gives 1 and 360.
                    k         *= (float) Dimensions.bmp.getWidth() / Dimensions.bmpForDisplaying.getWidth();
                    k_display *= (float) Dimensions.bmp.getHeight() / Dimensions.bmpForDisplaying.getHeight();
                    b_x       *= (float) Dimensions.bmp.getWidth() / Dimensions.bmpForDisplaying.getWidth();
                    b_y       *= (float) Dimensions.bmp.getHeight() / Dimensions.bmpForDisplaying.getHeight();
                } else {
                    k = (float) Dimensions.bmp.getWidth() / PhotoEditorView._boundsChecker.scaledWidth;
                    k_display = (float) Dimensions.bmp.getHeight() / PhotoEditorView._boundsChecker.scaledHeight;
                    b_x = -PhotoEditorView._boundsChecker.coordSystem.origin.x * k;
                    b_y = -PhotoEditorView._boundsChecker.coordSystem.origin.y * k_display;
                }
                pathData.transformAndDrawPathToRect(canvas, k, k_display, b_x, b_y);
            }
        }
        // print all layers <<--

    }
    private void printMarkToDisplayBMP(){
        // Same mutability requirement as in printMarkToBMP, this time for the display bitmap.
        if(!Dimensions.bmpForDisplaying.isMutable())Dimensions.bmpForDisplaying = Dimensions.bmpForDisplaying.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(Dimensions.bmpForDisplaying);

        float k, k_y, b_x, b_y;
        // While zoomed, strokes map through the current viewport, and each stroke saves that
        // viewport so printMarkToBMP can redo the mapping at full resolution.
        if(_zoomer.isZoomed){
            k = _zoomer.viewport.width() / PhotoEditorView._boundsChecker.scaledWidth;
            k_y = _zoomer.viewport.height() / PhotoEditorView._boundsChecker.scaledHeight;
            b_x = -PhotoEditorView._boundsChecker.coordSystem.origin.x * k + _zoomer.viewport.left;
            b_y = -PhotoEditorView._boundsChecker.coordSystem.origin.y * k_y + _zoomer.viewport.top;

            for(PaintPathData pathData : paintPaths) {
                pathData.transformAndDrawPathToRect(canvas, k, k_y, b_x, b_y);
                pathData.saveZoomedState(_zoomer.viewport);
            }
        }
        else {
            // Unzoomed strokes save a null state, which selects the plain fitted mapping in
            // printMarkToBMP.
            k = (float) Dimensions.bmpForDisplaying.getWidth() / PhotoEditorView._boundsChecker.scaledWidth;
            k_y = (float) Dimensions.bmpForDisplaying.getHeight() / PhotoEditorView._boundsChecker.scaledHeight;
            b_x = -PhotoEditorView._boundsChecker.coordSystem.origin.x * k;
            b_y = -PhotoEditorView._boundsChecker.coordSystem.origin.y * k_y;

            for (PaintPathData pathData : paintPaths) {
                pathData.transformAndDrawPathToRect(canvas, k, k_y, b_x, b_y);
                pathData.saveZoomedState(null);
            }
        }

    }

    @Override
    public void setOnFinishListener(OnFinish onFinishListener) {
        // apply() and the printing tasks call this listener without a check, so it must be set
        // before apply runs.
        this.onFinishListener = onFinishListener;
    }

    @Override
    public void showOwnUI() {
        // Re-shown tools re-run initPars on the next draw, which turns the switch back to paint
        // mode and resets the current stroke.
        initiated = false;
        layoutZoomSwitch.setVisibility(View.VISIBLE);
        paintZoomSwitch.setVisibility(View.VISIBLE);
        UIlayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideOwnUI() {
        layoutZoomSwitch.setVisibility(View.INVISIBLE);
        paintZoomSwitch.setVisibility(View.INVISIBLE);
        UIlayout.setVisibility(View.INVISIBLE);
    }
}
