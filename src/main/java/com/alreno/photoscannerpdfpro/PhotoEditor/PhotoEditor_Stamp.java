/*
 * Lets the user place a stamp image over the displayed photo inside a rounded frame, move it,
 * resize it with three handles, and pinch, pan or double-tap to zoom the preview. Every frame is
 * drawn from the four corner points in angles. setStampBitmap must run before the first draw,
 * because rescaleTextArea and draw both read stampBMP. draw lazily attaches the zoomer and creates
 * signArea, and onSizeChanged forces that to happen again. apply maps the corners from screen
 * space to the original bitmap in the background, paints the full-size stamp into Dimensions.bmp
 * and then rebuilds the display bitmap.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alreno.photoscannerpdfpro.ForCheckContour.ZoomController;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.export.BitmapLoader;

/**
 * Touch events reach the handle and area hit tests only after draw has laid out signArea and the
 * handle rectangles, since those are filled while drawing.
 */
public class PhotoEditor_Stamp implements PhotoEditorDrawAndTouchInterface {
    private PhotoEditorDrawAndTouchInterface.OnFinish onFinishListener;

    /**
     * Preview stamp that is stretched into signArea on screen; apply sets it to null once the
     * stamp has been printed.
     */
    private Bitmap stampBMP;
    /**
     * File path that printStampToBMP decodes at full resolution, so the printed stamp does not
     * come from the smaller preview bitmap.
     */
    private String pathToOriginalBMP;

    /**
     * Half sizes of the two bar handles: the vertical handle is 60 wide and 20 tall, and the
     * horizontal one is 20 wide and 60 tall.
     */
    final private static float halfWidthRectScale = 30, halfHeightRectScale = 10;
    /**
     * Gap in screen pixels between the stamp rectangle and the rounded frame drawn around it.
     */
    final private static int offsetFrameTextDraw = 50;
    /**
     * Used as the side of each corner's bounding square, so the visible rounded corner has a
     * radius of 35, not 70.
     */
    final private static float radiusOfArc = 70;

    private int countTouches = 0;
    /**
     * Slot 0 takes the first finger and slot 1 the second; each slot's index is the finger's
     * pointer index within the current MotionEvent.
     */
    private ForTouch[] touches = new ForTouch[2];  //массив из двух элементов, содержит служебную информацию о касаниях к экрану

    /**
     * Corner order is 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; scaleOfTextArea
     * swaps corners to keep that order after a flip.
     */
    private Vector2d[] angles = new Vector2d[4], anglesDrawTextFrame = new Vector2d[4];    //массивы, хранящие координаты созданной рамки с текстом
    /**
     * Rectangle from corner 0 to corner 2; it is recomputed before each use and stays null until
     * the first draw calls initPars.
     */
    private RectF signArea;

    private ZoomController _zoomer = new ZoomController();  // own Zoom-Machine
    /**
     * Bounding squares of the four rounded corners, indexed clockwise from the top-right corner.
     */
    private RectF[] forArcs = new RectF[4];

    /**
     * Filled by drawTextFrame on every draw and read by searchNearCircleOfScale, so the hit areas
     * always match the last drawn frame.
     */
    private RectF scaleAreaRect = new RectF(), vertScaleRect = new RectF(), horizScaleRect = new RectF();

    enum TypeOfScaling {HORIZOZNTAL, VERTICAL, HORIZONTAL_AND_VERTICAL}

    /**
     * Set only when a touch lands on a handle, and read by scaleOfTextArea while that finger
     * moves.
     */
    TypeOfScaling currentScaleType;

    private Path textAreaPath = null, scaleAreaPath = null;

    /**
     * Reused buffer for the current finger position, so no new vector is allocated on each move
     * event.
     */
    Vector2d newPos = new Vector2d();
    /**
     * Guards initiated, which draw reads and onSizeChanged clears.
     */
    Object lock_init = new Object();
    private boolean initiated = false;
    /**
     * Volatile because onPreExecute and setStampBitmap write it while draw reads it; while it is
     * true, draw shows only the photo.
     */
    private volatile boolean applying = false;

    /**
     * Handed to gestureDetector so a double tap toggles the zoom; onDown returns true so the
     * detector keeps following the gesture and can recognise the second tap.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // A tap that arrives during a zoom animation is consumed without starting a new one.
            if (_zoomer.isAnimating) return true;
            if (_zoomer.isZoomed)
                _zoomer.animateReset();
            else
                _zoomer.animateZoomTo(event.getX(), event.getY(),
                        PhotoEditorView._boundsChecker.scaledWidth,
                        PhotoEditorView._boundsChecker.scaledHeight,
                        PhotoEditorView._boundsChecker.coordSystem.origin, 10);
            return true;
        }
    }

    private GestureDetector gestureDetector;

    public PhotoEditor_Stamp() {
        // PhotoEditorView.view must already exist, because its context and resources are read here
        // and when the paints are set up.
        gestureDetector = new GestureDetector(PhotoEditorView.view.getContext(), new GestureListener());

        paintBackgrSign = new Paint();                                //creating paint for background sign
        paintBackgrSign.setColor(Color.LTGRAY);                    //making grey color
        paintBackgrSign.setAlpha(255);                        //setting alpha

        scaleAreaPaint = new Paint();
        scaleAreaPaint.setAntiAlias(true);
        scaleAreaPaint.setColor(PhotoEditorView.view.getResources().getColor(R.color.green_dark));
        scaleAreaPaint.setStyle(Paint.Style.STROKE);  //setting type
        scaleAreaPaint.setStrokeWidth(5);

        scaleXYareaPaint = new Paint(scaleAreaPaint);
        scaleXYareaPaint.setStyle(Paint.Style.FILL);  //setting type

        // Translucent white that is painted over everything outside the rounded frame, dimming the
        // rest of the photo.
        paintDomainNotCute = new Paint();                                //creating paint for the area outside the frame
        paintDomainNotCute.setColor(Color.WHITE);                    //making white color
        paintDomainNotCute.setAlpha(50);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setColor(PhotoEditorView.view.getResources().getColor(R.color.green_dark));
        framePaint.setStyle(Paint.Style.STROKE);  //setting type
        framePaint.setStrokeWidth(5);

        textAreaPath = new Path();
        scaleAreaPath = new Path();

        // The corner vectors and rectangles are allocated once here and mutated in place
        // afterwards, so the draw and touch paths do not allocate them.
        for (int i = 0; i < touches.length; i++) {     //инициализируем и сбрасываем в начало все переменные
            touches[i] = new ForTouch();
            touches[i].clearValues();
        }
        for (int i = 0; i < angles.length; i++) {
            angles[i] = new Vector2d();
            anglesDrawTextFrame[i] = new Vector2d();
            forArcs[i] = new RectF();
        }
    }

    private Paint paintBackgrSign;
    private Paint scaleAreaPaint, scaleXYareaPaint;
    private Paint paintDomainNotCute;
    private Paint framePaint;

    /**
     * Builds the rounded frame, the corner scaling handle and the two bar handles on every draw,
     * and stores their geometry for hit testing.
     */
    private void drawTextFrame(Canvas canvas) {
        signArea.set(angles[0].x, angles[0].y, angles[2].x, angles[2].y);

        // The outer frame is the stamp rectangle pushed out by 50 on each side; with a 40 px gap
        // between stamp corners, the frame corners end up 140 apart.
        anglesDrawTextFrame[0].setV(angles[0].x - offsetFrameTextDraw, angles[0].y - offsetFrameTextDraw);
        anglesDrawTextFrame[1].setV(angles[1].x + offsetFrameTextDraw, angles[1].y - offsetFrameTextDraw);
        anglesDrawTextFrame[2].setV(angles[2].x + offsetFrameTextDraw, angles[2].y + offsetFrameTextDraw);
        anglesDrawTextFrame[3].setV(angles[3].x - offsetFrameTextDraw, angles[3].y + offsetFrameTextDraw);

        //***************** рисование рамки *********************

        forArcs[0].set(anglesDrawTextFrame[1].x - radiusOfArc, anglesDrawTextFrame[1].y, anglesDrawTextFrame[1].x, anglesDrawTextFrame[1].y + radiusOfArc);
        forArcs[1].set(anglesDrawTextFrame[2].x - radiusOfArc, anglesDrawTextFrame[2].y - radiusOfArc, anglesDrawTextFrame[2].x, anglesDrawTextFrame[2].y);
        forArcs[2].set(anglesDrawTextFrame[3].x, anglesDrawTextFrame[3].y - radiusOfArc, anglesDrawTextFrame[3].x + radiusOfArc, anglesDrawTextFrame[3].y);
        forArcs[3].set(anglesDrawTextFrame[0].x, anglesDrawTextFrame[0].y, anglesDrawTextFrame[0].x + radiusOfArc, anglesDrawTextFrame[0].y + radiusOfArc);


        // Each straight side starts and ends 35 from a frame corner, where the matching quarter
        // arc in forArcs takes over, giving rounded corners.
        textAreaPath.reset();
        textAreaPath.moveTo(anglesDrawTextFrame[0].x + radiusOfArc / 2, anglesDrawTextFrame[0].y);
        textAreaPath.lineTo(anglesDrawTextFrame[1].x - radiusOfArc / 2, anglesDrawTextFrame[1].y);
        textAreaPath.arcTo(forArcs[0], 270, 90);
        textAreaPath.lineTo(anglesDrawTextFrame[2].x, anglesDrawTextFrame[2].y - radiusOfArc / 2);
        textAreaPath.arcTo(forArcs[1], 0, 90);
        textAreaPath.lineTo(anglesDrawTextFrame[3].x + radiusOfArc / 2, anglesDrawTextFrame[3].y);
        textAreaPath.arcTo(forArcs[2], 90, 90);
        textAreaPath.lineTo(anglesDrawTextFrame[0].x, anglesDrawTextFrame[0].y + radiusOfArc / 2);
        textAreaPath.arcTo(forArcs[3], 180, 90);
        textAreaPath.close();

        canvas.drawPath(textAreaPath, framePaint);

        // The corner handle sits 15 pixels down and right of the frame's bottom-right corner; the
        // in-place shift is safe because the next draw recomputes both values.
        scaleAreaPath.reset();

        anglesDrawTextFrame[2].add(15, 15);
        forArcs[1].left += 15;
        forArcs[1].right += 15;
        forArcs[1].top += 15;
        forArcs[1].bottom += 15;

        scaleAreaPath.moveTo(anglesDrawTextFrame[2].x, anglesDrawTextFrame[2].y - radiusOfArc / 2);
        scaleAreaPath.arcTo(forArcs[1], 0, 90);

        // Circle of radius 35 centred on the shifted corner. Its width of 70 is also the touch
        // radius that searchNearCircleOfScale uses for this handle.
        scaleAreaRect.set(anglesDrawTextFrame[2].x - radiusOfArc / 2, anglesDrawTextFrame[2].y - radiusOfArc / 2, anglesDrawTextFrame[2].x + radiusOfArc / 2, anglesDrawTextFrame[2].y + radiusOfArc / 2);
        // The negative sweep draws 270 degrees counter-clockwise from the circle's left point, so
        // the handle outline joins the quarter arc just drawn.
        scaleAreaPath.arcTo(scaleAreaRect, 180, -270);

        scaleAreaPath.close();

        canvas.drawPath(scaleAreaPath, scaleAreaPaint);

        // 60 by 20 bar centred on the middle of the frame's top edge; dragging it moves the top
        // edge up or down.
        vertScaleRect.set(
                (anglesDrawTextFrame[0].x + anglesDrawTextFrame[1].x) * 0.5f - halfWidthRectScale, anglesDrawTextFrame[0].y - halfHeightRectScale,
                (anglesDrawTextFrame[0].x + anglesDrawTextFrame[1].x) * 0.5f + halfWidthRectScale, anglesDrawTextFrame[0].y + halfHeightRectScale
        );

        // 20 by 60 bar centred on the middle of the frame's left edge; dragging it moves the left
        // edge sideways.
        horizScaleRect.set(
                anglesDrawTextFrame[0].x - halfHeightRectScale, (anglesDrawTextFrame[0].y + anglesDrawTextFrame[3].y) * 0.5f - halfWidthRectScale,
                anglesDrawTextFrame[0].x + halfHeightRectScale, (anglesDrawTextFrame[0].y + anglesDrawTextFrame[3].y) * 0.5f + halfWidthRectScale
        );

        canvas.drawRect(vertScaleRect, scaleXYareaPaint);
        canvas.drawRect(horizScaleRect, scaleXYareaPaint);

        // The DIFFERENCE clip leaves only the area outside the rounded frame, so drawPaint dims
        // that area and not the stamp.
        canvas.clipPath(textAreaPath, Region.Op.DIFFERENCE);
        canvas.drawPaint(paintDomainNotCute);
    }

    private void initPars() {
        // Binds the zoomer to the size of the current display bitmap; after onSizeChanged the next
        // draw calls this again.
        _zoomer.attachWithSource(PhotoEditorView.view, Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), PhotoEditorView._boundsChecker, ZoomController.ZoomSource.PHOTO_EDITOR_STAMP);

        // Allocated here, not in the constructor; draw and drawTextFrame reset it from the corners
        // on each frame.
        signArea = new RectF(angles[0].x, angles[0].y, angles[2].x, angles[2].y);
    }

    /**
     * Strict comparisons, so a touch exactly on the border counts as a miss; the rectangle has to
     * be ordered left to right and top to bottom.
     */
    private boolean isHitToAreaRect(RectF areaRect, float touchX, float touchY) {
        return areaRect.left < touchX && touchX < areaRect.right && areaRect.top < touchY && touchY < areaRect.bottom;
    }

    private void moveOfAreaText(float touchX, float touchY, ForTouch thisTouch) {     //перемещение всех точек и самой текстовой области

        // The movement since the last event is added to all four corners, so the rectangle keeps
        // its size; storing the new position stops the same movement being applied twice.
        thisTouch.deltaTranslation.setV(touchX - thisTouch.oldTouchPos.x, touchY - thisTouch.oldTouchPos.y);

        for (int i = 0; i < 4; i++)
            angles[i].add(thisTouch.deltaTranslation);

        thisTouch.oldTouchPos.setV(touchX, touchY);
    }


    /**
     * This method prints stamp to given Original Bitmap BMP
     * It does this with usage of resized on display Bitmap, corners-points of stamp and original Bitmap
     */
    private void printStampToBMP() {
        // A Canvas can only draw into a mutable bitmap, so an immutable source is replaced by a
        // mutable ARGB_8888 copy.
        if (!Dimensions.bmp.isMutable())
            Dimensions.bmp = Dimensions.bmp.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvasBMP = new Canvas(Dimensions.bmp);

        // The corners are rewritten in place into original bitmap coordinates, so they are no
        // longer screen positions afterwards; draw skips them while applying is true, and
        // setStampBitmap rebuilds them.
        if (_zoomer.isZoomed) {
            // Screen offsets from the image origin are scaled by the viewport size over the
            // on-screen size and shifted by the viewport corner. For example, with a viewport
            // width of 500, scaledWidth 1000, viewport.left 200 and origin.x 40, a corner at
            // screen x 540 maps to 500 * 0.5 + 200 = 450.
            float scaleXImage = _zoomer.viewport.width() / PhotoEditorView._boundsChecker.scaledWidth;
            float scaleYImage = _zoomer.viewport.height() / PhotoEditorView._boundsChecker.scaledHeight;
            float FUCK_tlx = _zoomer.viewport.left;
            float FUCK_tly = _zoomer.viewport.top;

            for (int i = 0; i < 4; i++) {
                angles[i].subtractVoid(PhotoEditorView._boundsChecker.coordSystem.origin);
                angles[i].multiplyScalar(scaleXImage, scaleYImage);
                angles[i].add(FUCK_tlx, FUCK_tly);
            }

            // A second step scales from display bitmap units to the original bitmap; with widths
            // of 3000 and 1500, the 450 from the step above becomes 900.
            float scaleX_x = (float) Dimensions.bmp.getWidth() / Dimensions.bmpForDisplaying.getWidth();
            float scaleX_y = (float) Dimensions.bmp.getHeight() / Dimensions.bmpForDisplaying.getHeight();

            for (int i = 0; i < 4; i++) {
                angles[i].multiplyScalar(scaleX_x, scaleX_y);
            }
        } else {
            // Without zoom, the whole image fills scaledWidth, so one scale factor is enough: with
            // a bitmap width of 3000, scaledWidth 1000 and origin.x 40, screen x 540 maps to (540
            // - 40) * 3 = 1500.
            float scaleXImage = (float) Dimensions.bmp.getWidth() / PhotoEditorView._boundsChecker.scaledWidth;
            float scaleYImage = (float) Dimensions.bmp.getHeight() / PhotoEditorView._boundsChecker.scaledHeight;

            for (int i = 0; i < 4; i++) {
                angles[i].subtractVoid(PhotoEditorView._boundsChecker.coordSystem.origin);
                angles[i].multiplyScalar(scaleXImage, scaleYImage);
            }
        }

        signArea.set(angles[0].x, angles[0].y, angles[2].x, angles[2].y);

        // These writes change the decode options that BitmapLoader shares and leave them that way;
        // inSampleSize 1 decodes the stamp without downsampling.
        BitmapLoader.decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapLoader.decodeOptions.inSampleSize = 1;
        Bitmap scaledStampBMP = BitmapFactory.decodeFile(pathToOriginalBMP, BitmapLoader.decodeOptions);

        // With a null source rectangle, the whole stamp is stretched into signArea, so the printed
        // aspect ratio follows the frame, not the stamp file.
        canvasBMP.drawBitmap(scaledStampBMP, null, signArea, null);
    }

    /**
     * Fits the stamp inside 30% of the on-screen image size while keeping its aspect ratio, and
     * centres it on the view.
     */
    private void rescaleTextArea() {

        float max_W = PhotoEditorView._boundsChecker.scaledWidth * 0.3f;         //здесь переменные, связанные с расчетами и обновлением координат и углов текстовой области
        float max_H = PhotoEditorView._boundsChecker.scaledHeight * 0.3f;          //здесь переменные, связанные с расчетами и обновлением координат и углов текстовой области
        float current_W, current_H;            //здесь переменные, связанные с расчетами и обновлением координат и углов текстовой области

        float ratioBMP = (float) stampBMP.getWidth() / stampBMP.getHeight();

        // For a 1000 by 800 image, a 400 by 200 stamp (ratio 2) becomes 300 by 150, and a 200 by
        // 400 stamp (ratio 0.5) becomes 120 by 240; a square stamp takes the height branch.
        if (ratioBMP > 1) {
            current_W = max_W;
            current_H = max_W / ratioBMP;
        } else {
            current_W = max_H * ratioBMP;
            current_H = max_H;
        }

        // Corner 2 is set first at the view centre plus half the size; the other corners are
        // derived from it by moving left and up.
        angles[2].setV(
                PhotoEditorView.view.getWidth()  * 0.5f + current_W * 0.5f,
                PhotoEditorView.view.getHeight() * 0.5f + current_H * 0.5f
        );

        angles[3].setV(angles[2].addReturnVector2d(-current_W, 0));

        angles[0].setV(angles[3].addReturnVector2d(0, -current_H));

        angles[1].setV(angles[2].addReturnVector2d(0, -current_H));
    }

    /**
     * Corner dragging moves the chosen corner freely, the horizontal bar moves only the left edge,
     * and the vertical bar moves only the top edge.
     */
    private void scaleOfTextArea(float touchX, float touchY, ForTouch thisTouch) {    //функция скалирования(масштабирования) текстовой области
        //работает как для угла текстовой области, так и для отдельных сторон

        thisTouch.deltaTranslation.setV(touchX - thisTouch.oldTouchPos.x, touchY - thisTouch.oldTouchPos.y);


        switch (currentScaleType) {
            case HORIZONTAL_AND_VERTICAL:
                angles[thisTouch.ID_nearAngle].add(thisTouch.deltaTranslation);
                break;
            case HORIZOZNTAL:
                angles[0].add(thisTouch.deltaTranslation.x, 0);
                angles[3].add(thisTouch.deltaTranslation.x, 0);
                break;
            case VERTICAL:
                angles[0].add(0, thisTouch.deltaTranslation.y);
                angles[1].add(0, thisTouch.deltaTranslation.y);
                break;
        }

        // Re-aligns the two neighbours of the touched corner so the four points stay an
        // axis-aligned rectangle. For corner 2, corner 3 takes its y and corner 1 takes its x.
        if (thisTouch.ID_nearAngle == 0) {
            angles[1].y = angles[0].y;
            angles[3].x = angles[0].x;
        } else if (thisTouch.ID_nearAngle == 1) {
            angles[0].y = angles[1].y;
            angles[2].x = angles[1].x;
        } else if (thisTouch.ID_nearAngle == 2) {
            angles[3].y = angles[2].y;
            angles[1].x = angles[2].x;
        } else {
            angles[2].y = angles[3].y;
            angles[0].x = angles[3].x;
        }

        // If a drag pushes one edge past the opposite one, the rows or the columns are swapped so
        // that corner 0 stays top-left. Only one of the two swaps can run in a single call.
        Vector2d temp;

        if (angles[0].y > angles[3].y) {                //если рамку перевернули по вертикали
            temp = new Vector2d();
            temp.setV(angles[0]);

            angles[0].setV(angles[3]);
            angles[3].setV(temp);

            temp.setV(angles[1]);
            angles[1].setV(angles[2]);
            angles[2].setV(temp);
        } else if (angles[0].x > angles[1].x) {          //если рамку отразили по горизонтали
            temp = new Vector2d();
            temp.setV(angles[0]);

            angles[0].setV(angles[1]);
            angles[1].setV(temp);

            temp.setV(angles[3]);
            angles[3].setV(angles[2]);
            angles[2].setV(temp);
        }

        // Storing the position after the update makes the next move event add only its own
        // movement.
        thisTouch.oldTouchPos.setV(touchX, touchY);
    }


    /**
     * Checks the corner handle first, then the vertical bar, then the horizontal bar, so where hit
     * zones overlap the corner handle wins.
     */
    private boolean searchNearCircleOfScale(float touchX, float touchY, ForTouch thisTouch) {
        Vector2d touchV = new Vector2d(touchX, touchY);
        TypeOfScaling scaleType;

        // Hit radius 70 around the corner handle; the bars use 1.56 times their 60 length squared,
        // which is a radius of 75 around their centres.
        if (touchV.sqrDistance(scaleAreaRect.centerX(), scaleAreaRect.centerY()) < scaleAreaRect.width() * scaleAreaRect.width()) {
            scaleType = TypeOfScaling.HORIZONTAL_AND_VERTICAL;
            // Only the corner handle sets ID_nearAngle. A bar touch keeps the value the touch
            // already had, and scaleOfTextArea's neighbour fix-up then uses that value.
            thisTouch.ID_nearAngle = 2;
        } else if (touchV.sqrDistance(vertScaleRect.centerX(), vertScaleRect.centerY()) < 1.56f * vertScaleRect.width() * vertScaleRect.width()) {
            scaleType = TypeOfScaling.VERTICAL;
        } else if (touchV.sqrDistance(horizScaleRect.centerX(), horizScaleRect.centerY()) < 1.56f * horizScaleRect.height() * horizScaleRect.height()) {
            scaleType = TypeOfScaling.HORIZOZNTAL;
        } else
            return false;

        currentScaleType = scaleType;

        return true;
    }

    private void touchDownListnerForAreaText(float touchX, float touchY, ForTouch thisTouch, MotionEvent event) {       //слушатель нажатия пальца

        //проверка на место нажатия пальца - близ маркеров масштабирования или в пределах текущей текстовой области

        if (searchNearCircleOfScale(touchX, touchY, thisTouch)) {
            // A handle hit takes priority over a hit inside the stamp, so a touch near the handle
            // scales rather than moves; a touch that hits neither falls through to zooming and
            // panning.
            thisTouch.isScaleTextArea = true;
        } else if (isHitToAreaRect(signArea, touchX, touchY)) {
            thisTouch.isMoveTextArea = true;
        }
    }







    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Clearing the flag makes the next draw call initPars again, so the zoomer is re-attached
        // to the new view size.
        synchronized (lock_init) {
            initiated = false;
        }
    }


    @Override
    public void apply() {
        // Runs on THREAD_POOL_EXECUTOR, so the bitmap work happens off the UI thread and does not
        // queue behind other serial AsyncTasks.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Set on the UI thread before the background work starts, so draw stops using the
                // corners and stampBMP before printStampToBMP changes them.
                applying = true;
                PhotoEditorActivity.isChangedImage = true;
                PhotoEditorActivity.This.showBeautifulBar();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                printStampToBMP();
                // Releases the preview. draw() skips the stamp and frame while applying.
                stampBMP = null;

                // Rebuilds the display bitmap from the edited Dimensions.bmp, so the preview now
                // shows the printed stamp.
                Dimensions.createBitmapForDisplaying();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Needs setOnFinishListener to have been called, since the listener is used
                // without a null check.
                onFinishListener.onFinish(1);

                PhotoEditorActivity.hideBeautifulBar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void showOwnUI() {

    }

    @Override
    public void hideOwnUI() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Manages at most two fingers. A finger that starts on a handle or on the stamp edits the
     * frame; otherwise one finger pans a zoomed image and two fingers pinch.
     */
    @Override
    public boolean touchListener(final MotionEvent event) {       //touch-обработчик событий

        countTouches = event.getPointerCount();

        // The gesture detector sees every event first, so double taps work whatever the stamp
        // editing does.
        gestureDetector.onTouchEvent(event);

        int pointerIndex = event.getActionIndex();
        int action = event.getActionMasked();

        switch (action) {

            // The first finger always takes slot 0, and the down point decides whether this finger
            // moves, scales or pans.
            case MotionEvent.ACTION_DOWN:
                touches[0].index = pointerIndex;
                touches[0].isActive = true;
                touches[0].oldTouchPos.setV(event.getX(pointerIndex), event.getY(pointerIndex));

                touchDownListnerForAreaText(event.getX(pointerIndex), event.getY(pointerIndex), touches[0], event);

                break;

            // A third or later finger is ignored. For the second finger, the first free slot
            // records its pointer index.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (countTouches < 3) {
                    for (int i = 0; i < touches.length; i++) {
                        if (!touches[i].isActive) {
                            // If the new finger took pointer index 0, the finger already down now
                            // has index 1, so slot 1's stored index is updated to keep reading the
                            // right coordinates.
                            if (pointerIndex == 0) touches[1].index = 1;

                            touches[i].index = pointerIndex;
                            touches[i].isActive = true;
                            touches[i].oldTouchPos.setV(event.getX(pointerIndex), event.getY(pointerIndex));

                            i = touches.length;
                        }
                    }

                    // The slot is picked by pointer index, which is 0 or 1 here because fewer than
                    // three pointers are down.
                    touchDownListnerForAreaText(event.getX(pointerIndex), event.getY(pointerIndex), touches[pointerIndex], event);
                }

                return true;

            // Clears the slot of the finger that lifted; if that was index 0, the remaining finger
            // moves to index 0, so slot 1's stored index follows it.
            case MotionEvent.ACTION_POINTER_UP:
                if (countTouches < 3)
                    for (int i = 0; i < touches.length; i++) {
                        if (touches[i].index == pointerIndex) {
                            touches[i].clearValues();
                            if (pointerIndex == 0) touches[1].index = 0;
                            i = touches.length;
                        }
                    }
                return true;

            // When the last finger lifts, both slots are cleared so the next gesture starts fresh.
            case MotionEvent.ACTION_UP:
                if (touches[0].isActive) touches[0].clearValues();
                if (touches[1].isActive) touches[1].clearValues();
                break;

            // Only slots that are active and have canTouchMove set are processed.
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < touches.length; i++)
                    if (touches[i].isActive && touches[i].canTouchMove) {

                        if (!touches[i].isMoveTextArea && !touches[i].isScaleTextArea) {
                            // With two fingers, each finger's new position is pinched about the
                            // midpoint of the two stored positions, and clampRect then keeps the
                            // viewport inside the image.
                            if( countTouches > 1) {
                                newPos.setV(event.getX(touches[i].index), event.getY(touches[i].index));

                                _zoomer.applyPinch(touches[i], touches[0].oldTouchPos.addReturnVector2d(touches[1].oldTouchPos).divideScalarRetVec(2), newPos);
                                PhotoEditorView._boundsChecker.clampRect(_zoomer.viewport, touches[i].deltaTranslation);
                            } else {
                                newPos.setV(event.getX(touches[i].index), event.getY(touches[i].index));

                                // The swipe is measured against the stored position; when the
                                // image is not zoomed, the loop skips panning, the stored position
                                // and the invalidate.
                                touches[i].deltaTranslation.setV(newPos.subtract(touches[i].oldTouchPos));

                                if (!_zoomer.isZoomed) continue;

                                // Screen pixels are converted to viewport units: with a viewport
                                // width of 500 and scaledWidth 1000, a 20 pixel swipe pans by 10.
                                touches[i].deltaTranslation.multiplyScalar(_zoomer.viewport.width() / PhotoEditorView._boundsChecker.scaledWidth, _zoomer.viewport.height() / PhotoEditorView._boundsChecker.scaledHeight);
                                _zoomer.pan(touches[i].deltaTranslation);
                                PhotoEditorView._boundsChecker.clampRect(_zoomer.viewport, touches[i].deltaTranslation);

                                touches[i].oldTouchPos.setV(newPos);
                            }
                        } else {

                            if (touches[i].isMoveTextArea) {
                                moveOfAreaText(event.getX(touches[i].index), event.getY(touches[i].index), touches[i]);
                            } else {
                                scaleOfTextArea(event.getX(touches[i].index), event.getY(touches[i].index), touches[i]);
                            }
                        }

                        // Redraws after each finger's update, so the frame follows the finger
                        // during the gesture.
                        PhotoEditorView.view.invalidate();

                    }

                // Pointer and move events return here and skip the final invalidate, which only
                // down and up events reach.
                return true;

            default:
                return false;

        }

        PhotoEditorView.view.invalidate();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The one-time setup runs inside draw, because it needs the laid-out view and the display
        // bitmap size.
        synchronized (lock_init) {
            if (!initiated) {
                initPars();
                initiated = true;
            }
        }

        // The photo is drawn first, either the zoomed viewport into the bounds rectangles or the
        // whole image into innerRect, so the stamp and frame appear on top.
        if (_zoomer.isZoomed)
            _zoomer.drawPreview(Dimensions.bmpForDisplaying, canvas, PhotoEditorView._boundsChecker.outerRect, PhotoEditorView._boundsChecker.innerRect);
        else
            canvas.drawBitmap(Dimensions.bmpForDisplaying, null, PhotoEditorView._boundsChecker.innerRect, null);


        // While applying, the corners are in original bitmap coordinates and stampBMP may already
        // be null, so only the photo is drawn.
        if (applying) return;

        // The stamp is stretched to the current corners before drawTextFrame draws the frame,
        // handles and dimming around it.
        signArea.set(angles[0].x, angles[0].y, angles[2].x, angles[2].y);
        canvas.drawBitmap(stampBMP, null, signArea, null);

        drawTextFrame(canvas);
    }


    @Override
    public void setOnFinishListener(PhotoEditorDrawAndTouchInterface.OnFinish onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * Resets applying so draw shows the stamp again, and re-centres and resizes the frame for the
     * new stamp's aspect ratio.
     */
    public void setStampBitmap(Bitmap stampBMP, String pathToOriginalBMP) {
        this.stampBMP = stampBMP;
        this.pathToOriginalBMP = pathToOriginalBMP;
        applying = false;

        // This overwrites corners that apply left in original bitmap coordinates, so the frame is
        // back in screen space before the next draw.
        rescaleTextArea();
        PhotoEditorView.view.invalidate();
    }
}
