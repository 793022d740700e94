/*
 * Implements the paint mode of the photo editor: finger strokes are recorded as PaintPathData
 * paths in view coordinates over the displayed bitmap, and a switch chooses between drawing and
 * pinch or pan zooming through a ZoomController. touchListener builds the paths and drives the
 * zoomer. draw lazily re-runs initPars after a size change or showOwnUI, then paints the image,
 * the paths and black border bars. apply either prints the current strokes into
 * Dimensions.bmpForDisplaying and keeps them as a layer, or replays all layers onto the full
 * Dimensions.bmp and reports through the OnFinish listener. The back key undoes the last unprinted
 * path, or drops every printed layer. All of this relies on the static PhotoEditorView.view,
 * _boundsChecker and PhotoEditorActivity.This being set before construction.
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

import com.alreno.photoscannerpdfpro.ForCheckContour.ZoomController;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import yuku.ambilwarna.AmbilWarnaDialog;

import static com.alreno.photoscannerpdfpro.PhotoEditor.PhotoEditorView._boundsChecker;

public class PhotoEditor_Paint implements PhotoEditorDrawAndTouchInterface {
    // system
    Object lock_init = new Object();
    Object lock_paths = new Object();
    /**
     * When false, the next draw call runs initPars; onSizeChanged and draw change it while holding
     * lock_init.
     */
    private boolean initiated;
    private PhotoEditorDrawAndTouchInterface.OnFinish onFinishListener;
    // UI
    private LinearLayout layoutZoomSwitch;
    private TextView switchText;
    private SwitchCompat paintZoomSwitch;
    /**
     * NOT_DEFINED lasts until a gesture decides it. PAINT is chosen when a single finger keeps
     * moving past 150 ms, or when a second finger lands later than that. ZOOM is chosen when a
     * second finger lands within 150 ms, or whenever the switch is off.
     */
    enum TouchRegime { NOT_DEFINED, PAINT, ZOOM };
    TouchRegime touchRegime;
    private LinearLayout UIlayout;
    private BcgButtonView colorBtn;
    private BcgButtonView increaseBtn;
    private BcgButtonView decreaseBtn;
    // touch params
    private ZoomController _zoomer = new ZoomController();
    /**
     * Pointer count of the most recent event; POINTER_DOWN and POINTER_UP are handled only while
     * it is below 3.
     */
    int countTouches = 0;
    /**
     * Slot 0 is the first finger and slot 1 the second; each slot's index follows the pointer
     * index MotionEvent currently gives that finger.
     */
    private ForTouch[] touches = new ForTouch[2];
    private GestureDetector gestureDetector;

    /**
     * Two bars that cover the view outside the image; initPars computes them and draw paints them
     * after the paths so strokes outside the image stay hidden.
     */
    private RectF[] blackRects = new RectF[2];
    private Paint blackPaintForBordRect;

    // paint
    PaintPathData currentPathData;
    /**
     * Strokes of the current layer that are not yet printed into the display bitmap; while a
     * stroke is drawn its last element is currentPathData. draw, touch handling and the display
     * print hold lock_paths while using this list.
     */
    List<PaintPathData> paintPaths = new ArrayList<>();
    /**
     * Groups of strokes already printed into the display bitmap; printMarkToBMP replays them onto
     * the full-size bitmap.
     */
    List<List<PaintPathData>> layerPaths = new ArrayList<>();

    /**
     * isHavePrinted becomes true after a display print has run. isPrintToDisplayRegime is set by
     * draw once a PAINT gesture is seen, and makes apply print to the display bitmap instead of
     * finishing.
     */
    boolean isHavePrinted, isPrintToDisplayRegime;


    public PhotoEditor_Paint(LinearLayout ui_toolbar){
        initInterface(ui_toolbar);

        // system
        initiated = false;
        isHavePrinted = false;

        // Every touch event is passed to this detector first, so a double tap zooms in either
        // switch position.
        gestureDetector = new GestureDetector(PhotoEditorView.view.getContext(), new GestureListener());

        // settings up extra elements //
        blackPaintForBordRect = new Paint();
        blackPaintForBordRect.setAntiAlias(true); // with Antia
        blackPaintForBordRect.setColor(Color.BLACK);
        blackPaintForBordRect.setAlpha(255);

        for(int i=0; i<blackRects.length;i++) blackRects[i] = new RectF();
        // Both slots start inactive, so the first ACTION_DOWN and ACTION_POINTER_DOWN find a free
        // slot.
        for(int i=0; i<touches.length;i++){ touches[i] = new ForTouch(); touches[i].clearValues(); }
    }


    private void initInterface(LinearLayout ui_layout){
        UIlayout = ui_layout;
        colorBtn = (BcgButtonView) UIlayout.findViewById(R.id.colorBtn);
        increaseBtn = (BcgButtonView) UIlayout.findViewById(R.id.increaseBtn);
        decreaseBtn = (BcgButtonView) UIlayout.findViewById(R.id.reduceBtn);

        layoutZoomSwitch = (LinearLayout) PhotoEditorActivity.This.findViewById(R.id.pe_switch_layout);
        switchText = (TextView) PhotoEditorActivity.This.findViewById(R.id.switch_text_view);
        paintZoomSwitch = (SwitchCompat) PhotoEditorActivity.This.findViewById(R.id.pe_switch_paint);
        // A checked switch means paint mode; touchListener reads isChecked on every event rather
        // than keeping its own copy.
        paintZoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchText.setText( isChecked ? "paint" : "zoom" );
            }
        });
        // Tapping anywhere on the switch row toggles the switch, which in turn updates the label.
        layoutZoomSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paintZoomSwitch.setChecked(!paintZoomSwitch.isChecked());
            }
        });
        increaseBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                increase();
                PhotoEditorView.view.invalidate();
            }
        });
        decreaseBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                reduce();
                PhotoEditorView.view.invalidate();
            }
        });
        colorBtn.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                showDialogForChooseColor();
            }
        });
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a flag is set here; the layout-dependent work runs on the next draw, after the view
        // has its new size.
        synchronized (lock_init) {
            initiated = false; // оповестить 'draw()' о том, что необхоимо включить повторную инициализацию!!!
        }
    }
    /**
     * Resets the switch to paint, re-attaches the zoomer to the display bitmap's size, starts a
     * new red template path, and places the two border bars around the fitted image.
     */
    private void initPars(){
        paintZoomSwitch.setChecked(true);

        _zoomer.attachWithSource(PhotoEditorView.view, Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), PhotoEditorView._boundsChecker, ZoomController.ZoomSource.PHOTO_EDITOR_PAINT);
        currentPathData = new PaintPathData(Color.RED, true);
        currentPathData.clear();

        // calculate cords for each black borders //
        final float viewAspect = _boundsChecker.viewAspect;
        final float imageAspect = _boundsChecker.imageAspect;
        final float left = _boundsChecker.coordSystem.origin.x;
        final float right = left + _boundsChecker.scaledWidth;
        final float top = _boundsChecker.coordSystem.origin.y;
        final float bottom = top + _boundsChecker.scaledHeight;
        // When imageAspect exceeds viewAspect the bars span the full width above top and below
        // bottom; otherwise they span the full height left of left and right of right. Example:
        // view height 1920, top 600 and scaledHeight 720 give bars 0..600 and 1320..1920.
        if (imageAspect > viewAspect) {
            blackRects[0].set(0, 0, PhotoEditorView.view.getWidth(), top);
            blackRects[1].set(0, bottom, PhotoEditorView.view.getWidth(), PhotoEditorView.view.getHeight());
        } else {
            blackRects[0].set(0, 0, left, PhotoEditorView.view.getHeight());
            blackRects[1].set(right, 0, PhotoEditorView.view.getWidth(), PhotoEditorView.view.getHeight());
        }
    }


    @Override
    public boolean touchListener(MotionEvent event) {
        // reqister touch count //
        int actionMask = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        countTouches = event.getPointerCount();

        // Ready for handle gestures
        gestureDetector.onTouchEvent(event);

        switch (actionMask) {
            // The first finger fills slot 0 and stamps the start time used by the 150 ms tests. In
            // paint mode a new path built from currentPathData is appended and becomes current, so
            // each stroke is its own path and can be undone on its own.
            case MotionEvent.ACTION_DOWN:
                touches[0].index = pointerIndex;
                touches[0].isActive = true;

                touches[0].oldTouchPos.setV(event.getX(pointerIndex), event.getY(pointerIndex));
                touches[0].startTimeTouch = System.currentTimeMillis();

                if(paintZoomSwitch.isChecked()) {
                    synchronized (lock_paths) {
                        paintPaths.add(new PaintPathData(currentPathData));
                        currentPathData = paintPaths.get(paintPaths.size() - 1);
                        currentPathData.path.moveTo(event.getX(pointerIndex), event.getY(pointerIndex));
                    }
                }
                touchRegime = TouchRegime.NOT_DEFINED;

                return true;
            // A third or later finger is ignored.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (countTouches < 3) {
                    if(paintZoomSwitch.isChecked()){
                        // проверяем двигался ли палец, либо просто тапнул
                        // если двигался, то переключаемся в режим рисования
                        // если тапнул  - удаляем путь и переключаемся в режим зума
                        if(System.currentTimeMillis() - touches[0].startTimeTouch < 150){
                            deteleFreshPath();
                            touchRegime = TouchRegime.ZOOM;
                        } else {
                            touchRegime = TouchRegime.PAINT;
                        }
                    } else {
                        touchRegime = TouchRegime.ZOOM;
                    }
                    for (int i=0; i<touches.length; i++){
                        if(!touches[i].isActive){
                            // A new pointer inserted at index 0 pushes the finger already down to
                            // index 1, so slot 1's stored index is shifted before the free slot is
                            // filled.
                            if(pointerIndex==0) touches[1].index = 1;
                            touches[i].index = pointerIndex;
                            touches[i].isActive = true;
                            touches[i].oldTouchPos.setV(event.getX(pointerIndex), event.getY(pointerIndex));
                            break;
                        }
                    }
                }
            }
            return true;
            // Frees the slot of the lifted finger. If pointer 0 lifts, the remaining finger
            // becomes index 0, so slot 1 is updated to match.
            case MotionEvent.ACTION_POINTER_UP: {
                if (countTouches < 3) {
                    for (int i=0; i<touches.length; i++){
                        if(touches[i].index==pointerIndex){
                            touches[i].clearValues();
                            if(pointerIndex==0) touches[1].index = 0;
                            break;
                        }
                    }
                }
            }
            return true;
            case MotionEvent.ACTION_UP:
                if(paintZoomSwitch.isChecked()) {
                    // In paint mode a stroke that ends within 150 ms of its start is treated as a
                    // tap, for example part of a double tap, and its path is dropped.
                    if ((touchRegime == TouchRegime.PAINT || touchRegime == TouchRegime.NOT_DEFINED) && (System.currentTimeMillis() - touches[0].startTimeTouch < 150))
                        deteleFreshPath();
                }
                touchRegime = TouchRegime.NOT_DEFINED;

                if (touches[0].isActive) touches[0].clearValues();
                if (touches[1].isActive) touches[1].clearValues();
                PhotoEditorView.view.invalidate();
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A lone finger moving more than 150 ms after touching down commits the gesture to
                // painting; at exactly 150 ms it stays NOT_DEFINED but still draws below.
                if(paintZoomSwitch.isChecked() && countTouches==1 && touchRegime == TouchRegime.NOT_DEFINED && (System.currentTimeMillis() - touches[0].startTimeTouch > 150))
                    touchRegime = TouchRegime.PAINT;

                for(int i=0; i<touches.length;i++) {
                    if (touches[i].isActive && touches[i].canTouchMove) {
                        if(paintZoomSwitch.isChecked()){
                            // In paint mode both PAINT and NOT_DEFINED extend the current path.
                            // ZOOM pinches around the midpoint of the two slots' previous
                            // positions, and clampRect keeps the viewport inside the image bounds.
                            if(touchRegime != TouchRegime.ZOOM) {
                                if(i == 0) moveMarker(event.getX(touches[i].index), event.getY(touches[i].index), touches[i], false);
                            } else if (countTouches == 2) {
                                newPos.setV(event.getX(touches[i].index), event.getY(touches[i].index));
                                _zoomer.applyPinch(touches[i],
                                        touches[0].oldTouchPos.addReturnVector2d(touches[1].oldTouchPos).divideScalarRetVec(2.0f),
                                        newPos);
                                _boundsChecker.clampRect(_zoomer.viewport, touches[i].deltaTranslation);
                            }
                        } else if (touchRegime == TouchRegime.ZOOM && countTouches == 2) {
                            newPos.setV(event.getX(touches[i].index), event.getY(touches[i].index));
                            _zoomer.applyPinch(touches[i],
                                    touches[0].oldTouchPos.addReturnVector2d(touches[1].oldTouchPos).divideScalarRetVec(2.0f),
                                    newPos);
                            _boundsChecker.clampRect(_zoomer.viewport, touches[i].deltaTranslation);
                        } else {
                            // With the switch off and one finger, the finger pans. The screen
                            // delta is scaled by the viewport-to-image size ratio, so a 100 px
                            // drag with a 540 px viewport over a scaledWidth of 1080 pans by 50.
                            Vector2d currentPos = new Vector2d(event.getX(touches[i].index), event.getY(touches[i].index));

                            touches[i].deltaTranslation.setV( currentPos.subtract(touches[i].oldTouchPos) );
                            touches[i].oldTouchPos.setV(currentPos);

                            touches[i].deltaTranslation.multiplyScalar( _zoomer.viewport.width() / _boundsChecker.scaledWidth, _zoomer.viewport.height() / _boundsChecker.scaledHeight );
                            _zoomer.pan(touches[i].deltaTranslation);
                            _boundsChecker.clampRect(_zoomer.viewport, touches[i].deltaTranslation);
                        }

                        PhotoEditorView.view.invalidate();
                    }
                }
            }
            return true;
            default: break;
        }

        return false;
    }
    private final short limitTime = 150;
    /**
     * Shared scratch vector for the new finger position handed to applyPinch.
     */
    Vector2d newPos = new Vector2d();
    /**
     * Appends a line segment in view coordinates to currentPathData and records the finger's delta
     * and last position in its slot.
     */
    private void moveMarker(float eventX, float eventY, ForTouch t, boolean isDragPos){
        synchronized (lock_paths) {
            currentPathData.path.lineTo(eventX, eventY);
        }
        t.deltaTranslation.setV(eventX-t.oldTouchPos.x, eventY-t.oldTouchPos.y);
        t.oldTouchPos.setV(eventX, eventY);
    }

    /**
     * Drops the newest path and makes the previous one current. Example: with 3 paths, index 1
     * becomes current and index 2 is removed. With 1 path, a new red path becomes current and the
     * only path is removed. With none, only the new red path is set.
     */
    private void deteleFreshPath(){
        synchronized (lock_paths) {
            // fall back to the previous path, or a fresh one if there is none //
            currentPathData = paintPaths.size() > 1 ? paintPaths.get(paintPaths.size() - 2) : new PaintPathData(Color.RED, true);
            // delete fresh marker path from array //
            if (paintPaths.size() > 0) {
                paintPaths.remove(paintPaths.size() - 1);
            }
        }
    }
    /**
     * onDown returns true so the detector keeps receiving the rest of the sequence. A double tap
     * resets a zoomed view, and otherwise zooms toward the tap point with the parameter 10.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (_zoomer.isAnimating) return true;
            if (_zoomer.isZoomed) _zoomer.animateReset();
            else
                _zoomer.animateZoomTo(e.getX(), e.getY(),
                        _boundsChecker.scaledWidth, _boundsChecker.scaledHeight,
                        _boundsChecker.coordSystem.origin, 10);
            return true;
        }
    }

    /**
     * True when every unprinted path reports clear, including when the list is empty.
     */
    private boolean is_clear_curr_layer(){
        for(PaintPathData path : paintPaths) if(!path.isClear()) return false;
        return true;
    }
    ////////////// DRAWING //////////////
    @Override
    public void draw(Canvas canvas) {
        // Layout is re-initialised here rather than in onSizeChanged, so it uses the view's
        // current size and the current _boundsChecker values.
        synchronized (lock_init) {
            if (!initiated) { initPars(); initiated = true; }
        }
        // When zoomed the zoomer draws the visible part of the display bitmap; otherwise the whole
        // bitmap is fitted into innerRect. In both cases the paths are drawn in view coordinates
        // on top.
        if(_zoomer.isZoomed) {
            _zoomer.drawPreview(Dimensions.bmpForDisplaying, canvas, _boundsChecker.outerRect, _boundsChecker.innerRect);
            synchronized (lock_paths) {
                for (PaintPathData path : paintPaths) path.draw(canvas);
            }
        } else {
            canvas.drawBitmap(Dimensions.bmpForDisplaying, null, _boundsChecker.innerRect, null);
            synchronized (lock_paths) {
                for (PaintPathData path : paintPaths) path.draw(canvas);
            }
        }

        // draw black (Pillar box) borders //
        for (RectF rect : blackRects) {
            canvas.drawRect(rect, blackPaintForBordRect);
        }

        // The first frame with a PAINT gesture switches apply to printing into the display bitmap
        // and changes the title. The title returns to Apply once the unprinted list is empty
        // again, for example after a display print.
        if(touchRegime == TouchRegime.PAINT){
            if(isPrintToDisplayRegime) return;
            isPrintToDisplayRegime = true;
            PhotoEditorActivity.This.set_new_title(R.string.printMarkerToBitmap);
        } else if(paintPaths.isEmpty() && isPrintToDisplayRegime){
            isPrintToDisplayRegime = false;
            PhotoEditorActivity.This.set_new_title(R.string.Apply);
        }
    }



    ///////////// APPLY AND UNDO /////////////
    @Override
    public void showOwnUI() {
        // Forces initPars on the next draw, so the switch, zoomer and borders are reset each time
        // this mode is shown.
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

    @Override
    public void setOnFinishListener(PhotoEditorDrawAndTouchInterface.OnFinish onFinish) {
        onFinishListener = onFinish;
    }

    @Override
    public void apply(){
        if(isPrintToDisplayRegime){
            new printToDisplayBMPtask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (is_clear_curr_layer() && !isHavePrinted) {
                onFinishListener.onFinish(1);
            } else {
                new printToBMPtask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back first undoes the newest unprinted path. If none is left but layers were printed, it
        // clears all layers and rebuilds the display bitmap through Dimensions. Otherwise it
        // returns false so default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!is_clear_curr_layer()) remove_next();
            else if(isHavePrinted) {
                remove_all_layers();
                Dimensions.createBitmapForDisplaying();

                isHavePrinted = false;
            } else return false;

            PhotoEditorView.view.invalidate();

            return true;
        }
        return false;
    }
    /**
     * onPreExecute marks the image as changed and shows the progress bar on the UI thread. The
     * work runs on the thread pool; any exception is caught and shown as a toast, and onFinish is
     * called even then.
     */
    private class printToBMPtask extends AsyncTask<Void, Void, Void> {
        boolean isExistError;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isExistError = false;

            PhotoEditorActivity.isChangedImage = true;
            PhotoEditorActivity.This.showBeautifulBar();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                synchronized (lock_paths) {
                    // strokes not yet printed to the display bitmap become a layer first
                    if (!is_clear_curr_layer()) { printMarkToDisplayBMP(); remove_curr_layer(); }
                }
                printMarkToBMP();
                remove_all_layers();
                Dimensions.createBitmapForDisplaying();

            } catch(Exception e){
                e.printStackTrace();
                isExistError = true;
            }

            return null;
        }
        @Override
        protected void onPostExecute(final Void result) {
            PhotoEditorActivity.hideBeautifulBar();

            if(isExistError){
                ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(), "Printing Error", Toast.LENGTH_SHORT);
            }
            onFinishListener.onFinish(1);
        }
    }
    /**
     * Prints the unprinted strokes into the display bitmap and moves them into layerPaths. On
     * failure it rebuilds the display bitmap through Dimensions. isHavePrinted is set in both
     * cases, so back can later discard the layers.
     */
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
            try {
                synchronized (lock_paths) {
                    printMarkToDisplayBMP();
                    remove_curr_layer();
                }

            } catch(Exception e) {
                e.printStackTrace();
                isExistError = true;

                Dimensions.createBitmapForDisplaying();
            }

            return null;
        }
        @Override
        protected void onPostExecute(final Void result) {
            if(!isHavePrinted) isHavePrinted = true;

            PhotoEditorActivity.hideBeautifulBar();

            if(isExistError) ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(), "Printing Error", Toast.LENGTH_SHORT);
            else ToastHelper.showResToast(PhotoEditorView.view.getContext(), R.string.printed);
            PhotoEditorView.view.invalidate();
        }
    }


    // methods for layers of marker >>
    private void remove_curr_layer(){
        // The list object itself now belongs to layerPaths, so a new list replaces it instead of
        // clearing it. paintPaths must not be empty here, since get(size - 1) would throw.
        layerPaths.add(paintPaths);
        currentPathData = new PaintPathData(paintPaths.get(paintPaths.size()-1));
        paintPaths = new ArrayList<>();
    }
    private void remove_next(){
        // Callers reach this only when is_clear_curr_layer is false, which means the list is not
        // empty.
        paintPaths.remove(paintPaths.size() - 1);
    }
    private void remove_all_layers(){
        layerPaths.clear();
        paintPaths.clear();
        // Drawing restarts from a new red path, not from the last color or width chosen.
        currentPathData = new PaintPathData(Color.RED, true);
    }
    // << methods for layers of marker




    // ambilWarna >>
    private void showDialogForChooseColor() {
        // The chosen color is set on currentPathData, which is still the newest stroke, so that
        // stroke is recoloured too, and later strokes are built from it.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(PhotoEditorView.view.getContext(), currentPathData.markerPaint.getColor(), true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                currentPathData.markerPaint.setColor(color);
                PhotoEditorView.view.invalidate();
            }
        });
        dialog.show();
    }
    // << ambilWarna



    ///////////// PRE-LOWER UI PARAMETERS /////////////
    private void increase(){
        // Like the color change, this acts on currentPathData and therefore on the newest stroke
        // as well as later ones.
        currentPathData.increase();
        PhotoEditorView.view.invalidate();
    }
    private void reduce(){
        currentPathData.reduce();
        PhotoEditorView.view.invalidate();
    }



    /////////////// PRINTINT TO BMP ///////////////
    private void printMarkToBMP(){
        // A Canvas can draw only into a mutable bitmap, so an immutable one is replaced by a
        // mutable ARGB_8888 copy first.
        if(!Dimensions.bmp.isMutable()) Dimensions.bmp = Dimensions.bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(Dimensions.bmp);

        for(List<PaintPathData> layer: layerPaths){
            for(PaintPathData data: layer){
                final float scaleByX;
                final float scaleByY;
                final float scaleDx;
                final float scaleDy;
                // zoomRect is the viewport saved when the path was printed while zoomed, and it is
                // in display-bitmap coordinates. Its zoom scale and offset go from view to display
                // coordinates, and the bmp-to-display ratio then goes up to full size.
                if(data.zoomRect!=null) {
                    // zoom rect is in display bitmap coordinates; scale it up to the full bitmap
                    final float zoomScaleX = data.zoomRect.width() / _boundsChecker.scaledWidth;
                    final float zoomScaleY = data.zoomRect.height() / _boundsChecker.scaledHeight;
                    final float bmpRatioX = (float) Dimensions.bmp.getWidth() / Dimensions.bmpForDisplaying.getWidth();
                    final float bmpRatioY = (float) Dimensions.bmp.getHeight() / Dimensions.bmpForDisplaying.getHeight();
                    scaleByX = zoomScaleX * bmpRatioX;
                    scaleByY = zoomScaleY * bmpRatioY;
                    scaleDx = (-_boundsChecker.coordSystem.origin.x * zoomScaleX + data.zoomRect.left) * bmpRatioX;
                    scaleDy = (-_boundsChecker.coordSystem.origin.y * zoomScaleY + data.zoomRect.top) * bmpRatioY;
                } else {
                    // Without a zoom the view-to-bitmap scale is applied directly. Example: bmp
                    // width 3000, scaledWidth 1000 and origin x 40 give scaleByX 3 and scaleDx
                    // -120, so origin x times 3 minus 120 is 0, the bitmap's left edge.
                    scaleByX = (float) Dimensions.bmp.getWidth() / _boundsChecker.scaledWidth;
                    scaleByY = (float) Dimensions.bmp.getHeight()/ _boundsChecker.scaledHeight;
                    scaleDx = -_boundsChecker.coordSystem.origin.x * scaleByX;
                    scaleDy = -_boundsChecker.coordSystem.origin.y * scaleByY;
                }
                data.transformAndDrawPathToRect(canvas, scaleByX, scaleByY, scaleDx, scaleDy);
            }
        }
    }
    /**
     * Prints the unprinted paths into the display bitmap, then saves the viewport (or null) in
     * each path so printMarkToBMP can redo the mapping at full resolution.
     */
    private void printMarkToDisplayBMP(){
        if(!Dimensions.bmpForDisplaying.isMutable()) Dimensions.bmpForDisplaying = Dimensions.bmpForDisplaying.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(Dimensions.bmpForDisplaying);

        if(_zoomer.isZoomed) {
            // Example: viewport left 200 and width 270 over a scaledWidth of 1080, with origin x
            // 0, gives scaleByX 0.25 and scaleDx 200, so view x 540 gives 540 × 0.25 + 200 = 335.
            final float scaleByX = _zoomer.viewport.width() / _boundsChecker.scaledWidth;
            final float scaleByY = _zoomer.viewport.height() / _boundsChecker.scaledHeight;
            final float scaleDx = -_boundsChecker.coordSystem.origin.x * scaleByX + _zoomer.viewport.left;
            final float scaleDy = -_boundsChecker.coordSystem.origin.y * scaleByY + _zoomer.viewport.top;
            for(PaintPathData data: paintPaths) {
                data.transformAndDrawPathToRect(canvas, scaleByX, scaleByY, scaleDx, scaleDy);
                data.saveZoomedState(_zoomer.viewport);
            }
        } else {
            final float scaleByX = (float) Dimensions.bmpForDisplaying.getWidth() / _boundsChecker.scaledWidth;
            final float scaleByY = (float) Dimensions.bmpForDisplaying.getHeight() / _boundsChecker.scaledHeight;
            final float scaleDx = -_boundsChecker.coordSystem.origin.x * scaleByX;
            final float scaleDy = -_boundsChecker.coordSystem.origin.y * scaleByY;
            for(PaintPathData data: paintPaths) {
                data.transformAndDrawPathToRect(canvas, scaleByX, scaleByY, scaleDx, scaleDy);
                data.saveZoomedState(null);
            }
        }
    }
}
