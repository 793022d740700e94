/*
 * Lets the user drag a four-corner contour over the displayed photo, then warps the
 * full-resolution bitmap to that quadrilateral. The first draw after construction or after
 * onSizeChanged runs initPars, which seeds the corners from PhotoEditorView._boundsChecker and
 * creates the two touch slots, so draw must run before touchListener gets events. Each drag either
 * moves the nearest corner or slides a whole edge by its midpoint handle, and every move rechecks
 * the contour with badLoopVerify. apply maps the view-space corners to bitmap pixels on a
 * background thread, replaces Dimensions.bmp with the corrected image and reports back through the
 * OnFinish listener.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForCheckContour.RotationArrows;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.ForTouch;
import com.alreno.photoscannerpdfpro.ForDimensions.PerspectiveCorrector;
import com.alreno.photoscannerpdfpro.ForDimensions.TouchesWithZoom;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.PaperFormat.PaperFormatModel;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

/**
 * Marker state belongs to each instance, but angles_copy is static and shared by every instance.
 */
public class PhotoEditor_Perspective {

    private Vector2d[] initContour = null;

    /**
     * One slot per finger, at most two at once; the elements stay null until initPars runs from
     * the first draw.
     */
    private TouchesWithZoom[] touches = new TouchesWithZoom[2];

    private Paint paintEdges;
    private Paint paintDomainNotCute;
    private Paint paintAlphaWhite;
    private Paint paintAim;

    /**
     * Contour corners in view coordinates, in drawing order: each edge joins corner i to corner
     * i+1, and corner 3 closes back to corner 0. apply rewrites these same objects in place to
     * bitmap pixels.
     */
    public Vector2d[] angles = new Vector2d[4];
    /**
     * Scratch corners for getBMPdimensions, so that the size preview never alters the live corners
     * in angles.
     */
    static Vector2d[] angles_copy =new Vector2d[4];
    /**
     * centersLines[i] is the midpoint of the edge from corner i to corner (i+1)%4; drawContour
     * recomputes it on every frame and it serves as the grab handle for that edge.
     */
    private Vector2d[] centersLines = new Vector2d[4];
    private Vector2d centerArea = new Vector2d();

    private int radiusAlfa;
    private int radius;

    private boolean markersInBounds;
    /**
     * cos and cos1, like dirSupp, dirSupp1 and dirMoveCenterMarker, are fields shared by both
     * fingers; each edge grab overwrites them, so the last grab sets how any edge drag moves.
     */
    private float cos;
    private Vector2d dirMoveCenterMarker = new Vector2d();
    private Vector2d dirSupp = new Vector2d();
    private Vector2d dirSupp1 = new Vector2d();
    private float cos1;

    private Path quadrangle;

    private RotationArrows arrows_center = new RotationArrows();

    private PhotoEditorDrawAndTouchInterface.OnFinish onFinishListener;

    public boolean newDevice = (Build.VERSION.SDK_INT>17);

    /**
     * onSizeChanged clears this so that the next draw rebuilds corners and radii from the new
     * bounds.
     */
    public boolean initiated = false;

    static {
        // The elements are created once when the class loads, so getBMPdimensions can call setV on
        // them without allocating.
        for (int i=0;i<4;i++)
            angles_copy[i] = new Vector2d();
    }

    private Paint paintAngles;
    private Paint paintAnglesBcg;

    public boolean isBadLoop;
    /**
     * Flips on each change between a good and a bad contour, so one toast appears per change
     * rather than one per move event.
     */
    private boolean canMessToast = true;

    /**
     * Paints take AppData.accentColor here, but initPars later sets the edge and corner-ring
     * paints to Dimensions.colorBlueAndroid.
     */
    public PhotoEditor_Perspective() {
        int accentColor =  AppData.accentColor;

        paintEdges = new Paint(); paintEdges.setColor(accentColor); paintEdges.setStrokeWidth(8); paintEdges.setAlpha(255); paintEdges.setAntiAlias(true);

        paintAngles = new Paint(); paintAngles.setColor(accentColor); paintAngles.setAntiAlias(true); paintAngles.setStyle(Paint.Style.STROKE); paintAngles.setStrokeWidth(4);
        paintAnglesBcg = new Paint(); paintAnglesBcg.setColor(Color.WHITE); paintAnglesBcg.setAntiAlias(true); paintAnglesBcg.setStyle(Paint.Style.FILL);

        paintDomainNotCute = new Paint(); paintDomainNotCute.setColor(Color.BLACK); paintDomainNotCute.setAlpha(150);
        paintAlphaWhite = new Paint(); paintAlphaWhite.setColor(accentColor); paintAlphaWhite.setAlpha(50);

        paintAim = new Paint(); paintAim.setColor(accentColor); paintAim.setStrokeWidth(5);

        quadrangle = new Path();
    }

    public void setOnFinishListener(PhotoEditorDrawAndTouchInterface.OnFinish onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * Returns false only for actions it does not handle, so other actions go on to the caller.
     * ACTION_DOWN always takes slot 0, and further fingers take the first free slot.
     */
    public boolean touchListener(MotionEvent motionEvent) {
        motionEvent.getPointerCount();
        int action_index = motionEvent.getActionIndex();

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN = FIRST TOUCH
                touches[0].index = action_index;
                touches[0].isActive = true;
                touches[0].startTimeTouch = System.currentTimeMillis();
                searchNearCircleSecondRegim(motionEvent.getX(),motionEvent.getY(), touches[0]);
                break;

            case MotionEvent.ACTION_UP:
                // ACTION_UP = LAST TOUCH UP
                if (touches[0].isActive) { touches[0].clearValues(); }
                if (touches[1].isActive) { touches[1].clearValues(); }
                // On the last finger up, both magnifier areas drop their touch whatever state the
                // slots were in.
                touches[0].touch_zoom_area.removeTouch(null);
                touches[1].touch_zoom_area.removeTouch(null);

                PhotoEditorView.view.invalidate();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // this touch started
                int id = -1;
                // The loop stops after the first free slot by setting i to the length. If both
                // slots are busy, id stays -1 and a third finger is ignored.
                for (int i = 0; i < touches.length; i++) {
                    if (!touches[i].isActive) {
                        // MotionEvent can insert a new pointer at index 0 and shift the earlier
                        // pointers up, so slot 1's stored index is set to 1 before the free slot
                        // is filled.
                        if (action_index==0) {
                            touches[1].index = 1;
                        }

                        touches[i].index = action_index;
                        touches[i].isActive = true;
                        touches[i].startTimeTouch = System.currentTimeMillis();
                        touches[i].oldTouchPos.setV(motionEvent.getX(action_index),motionEvent.getY(action_index));
                        id = i;
                        i = touches.length;
                    }
                }
                if (id >= 0) searchNearCircleSecondRegim(motionEvent.getX(action_index),motionEvent.getY(action_index), touches[id]);
                break;

            case MotionEvent.ACTION_MOVE:
                // ACTION_MOVE
                for (int i = 0; i < touches.length; i++) if (touches[i].isActive && touches[i].canTouchMove) {
                    float touchX = motionEvent.getX(touches[i].index);
                    float touchY = motionEvent.getY(touches[i].index);
                    firstRegimeTouchMove(touchX, touchY, touches[i]);
                }
                PhotoEditorView.view.invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                for (int i = 0; i < touches.length; i++) {
                    // A lifted pointer at index 0 shifts the remaining pointer down to index 0, so
                    // slot 1's index is lowered to match.
                    if (touches[i].index == action_index) {
                        touches[i].touch_zoom_area.removeTouch(touches[i]);
                        touches[i].touch_zoom_area.removeTouch(touches[i]);
                        touches[i].clearValues();

                        if (action_index==0) {
                            touches[1].index = 0;
                        }

                        i = touches.length;
                    }
                }
                PhotoEditorView.view.invalidate();
                break;
            default: return false;
        }
        
        return true;
    }

    /**
     * Works on the change since the previous event, not since the grab. In corner mode the change
     * is scaled by Dimensions.moveCoeff and the corner is clamped to the image bounds; otherwise
     * the edge under the finger moves. oldTouchPos is updated last so that the next delta is
     * incremental.
     */
    private void firstRegimeTouchMove(float touchX, float touchY, ForTouch touch) {
        touch.deltaTranslation.setV(touchX - touch.oldTouchPos.x, touchY - touch.oldTouchPos.y);

        if (touch.isAngleNearlyCenter) {
            angles[touch.ID_nearAngle].add(touch.deltaTranslation.multiplyScalarRet(Dimensions.moveCoeff));
            PhotoEditorView._boundsChecker.clampPoint(angles[touch.ID_nearAngle], touch);
        } else {
            firstRegimeMoveCentralMarker(touch);
        }

        badLoopVerify();

        touch.oldTouchPos.setV(touchX, touchY);
        PhotoEditorView.view.invalidate();
    }

    private float radiusChangeRegime;
    private float radiusChangeRegimeDraw;
    Vector2d newPos = new Vector2d();
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        initiated = false;
    }

    /**
     * Keeps only the drag's component along dirMoveCenterMarker, the unit vector from the grabbed
     * midpoint to the opposite midpoint. The edge's two corners then slide along their adjacent
     * sides (dirSupp, dirSupp1), scaled by cos or cos1. Example: for an axis-aligned rectangle
     * with edge 0 grabbed and the opposite edge below it, the direction is (0,1) and cos is 1, so
     * a drag of (5,10) moves corners 0 and 1 by (0,10) and ignores the 5.
     */
    private void firstRegimeMoveCentralMarker(ForTouch touch) {
        float delta_cos_to_supp = cos*touch.deltaTranslation.scalarMultiplie(dirMoveCenterMarker);
        float delta_cos_to_supp1 = cos1*touch.deltaTranslation.scalarMultiplie(dirMoveCenterMarker);

        // dr adds up the whole translation of this touch, apart from the per-event delta.
        touch.dr.add(touch.deltaTranslation);
        // Corners move only while isFindLine is false; after a move all four are clamped, not only
        // the two that moved.
        if (!touch.isFindLine) {
            if (touch.ID_nearCenter==0) {
                angles[1].add(dirSupp.multiplyScalarRet(delta_cos_to_supp));
                angles[0].add(dirSupp1.multiplyScalarRet(delta_cos_to_supp1));
            } else if (touch.ID_nearCenter==1) {
                angles[2].add(dirSupp.multiplyScalarRet(delta_cos_to_supp));
                angles[1].add(dirSupp1.multiplyScalarRet(delta_cos_to_supp1));
            } else if (touch.ID_nearCenter==2) {
                angles[3].add(dirSupp.multiplyScalarRet(delta_cos_to_supp));
                angles[2].add(dirSupp1.multiplyScalarRet(delta_cos_to_supp1));
            } else {
                angles[0].add(dirSupp.multiplyScalarRet(delta_cos_to_supp));
                angles[3].add(dirSupp1.multiplyScalarRet(delta_cos_to_supp1));
            }
            for (int i=0;i<4;i++)
                PhotoEditorView._boundsChecker.clampPoint(angles[i],touch);
        }
    }

    private void markersToBounds() {
        PhotoEditorView._boundsChecker.getCorners(angles);
    }

    private void startContourSearch() {
    }

    /**
     * The midpoints are refreshed before any drawing, so the handles follow the corners. The white
     * fills are all drawn before the stroked rings, so each ring sits on top of its own fill and
     * on any fill it overlaps.
     */
    private void drawContour(Canvas canvas) {
        canvas.save();

        angles[0].ratioPoint(angles[1], 0.5f, centersLines[0]);
        angles[1].ratioPoint(angles[2], 0.5f, centersLines[1]);
        angles[2].ratioPoint(angles[3], 0.5f, centersLines[2]);
        angles[3].ratioPoint(angles[0], 0.5f, centersLines[3]);

        // Draw rectangle
        canvas.drawLine(angles[0].x,angles[0].y,angles[1].x,angles[1].y, paintEdges);
        canvas.drawLine(angles[1].x,angles[1].y,angles[2].x,angles[2].y, paintEdges);
        canvas.drawLine(angles[2].x,angles[2].y,angles[3].x,angles[3].y, paintEdges);
        canvas.drawLine(angles[3].x,angles[3].y,angles[0].x,angles[0].y, paintEdges);

        canvas.drawCircle(angles[0].x, angles[0].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(angles[1].x, angles[1].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(angles[2].x, angles[2].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(angles[3].x, angles[3].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centersLines[0].x, centersLines[0].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centersLines[1].x, centersLines[1].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centersLines[2].x, centersLines[2].y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centersLines[3].x, centersLines[3].y, radiusAlfa, paintAnglesBcg);

        canvas.drawCircle(angles[0].x, angles[0].y, radius, paintAngles);
        canvas.drawCircle(angles[1].x, angles[1].y, radius, paintAngles);
        canvas.drawCircle(angles[2].x, angles[2].y, radius, paintAngles);
        canvas.drawCircle(angles[3].x, angles[3].y, radius, paintAngles);
        canvas.drawCircle(centersLines[0].x, centersLines[0].y, radius, paintAngles);
        canvas.drawCircle(centersLines[1].x, centersLines[1].y, radius, paintAngles);
        canvas.drawCircle(centersLines[2].x, centersLines[2].y, radius, paintAngles);
        canvas.drawCircle(centersLines[3].x, centersLines[3].y, radius, paintAngles);


        // This is the average of the four corners, not the area centroid:
        // (0,0),(100,0),(100,100),(0,100) gives (50,50).
        centerArea.setV((angles[0].x+angles[1].x+angles[2].x+angles[3].x)/4,
                (angles[0].y+angles[1].y+angles[2].y+angles[3].y)/4);

        canvas.drawCircle(centerArea.x, centerArea.y, radiusAlfa, paintAnglesBcg);
        canvas.drawCircle(centerArea.x, centerArea.y, radius, paintAngles);
        canvas.restore();
    }

    /**
     * A magnifier is drawn only for active slots, and it uses the display bitmap's size, not the
     * full-resolution one.
     */
    private void drawIncreasedViewForMarker(Canvas canvas) {
        if (touches[0].isActive) {touches[0].touch_zoom_area.draw(canvas,Dimensions.bmpForDisplaying,angles,centersLines,PhotoEditorView._boundsChecker, Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), 0);}
        if (touches[1].isActive) {touches[1].touch_zoom_area.draw(canvas,Dimensions.bmpForDisplaying,angles,centersLines,PhotoEditorView._boundsChecker, Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), 0);}
    }

    /**
     * Draw order sets the layering: the photo is scaled into innerRect, the contour goes over it,
     * and the magnifiers go on top. drawChecker is not read.
     */
    public void draw(Canvas canvas, int drawChecker) {
        if (!initiated) { initPars();  initiated = true;}

        canvas.drawBitmap(Dimensions.bmpForDisplaying, null, PhotoEditorView._boundsChecker.innerRect, null);
    
        drawContour(canvas);
        drawIncreasedViewForMarker(canvas);
    }

    /**
     * Creates new corner, midpoint and touch objects on each call, so a size change drops any drag
     * in progress.
     */
    private void initPars() {
        AppData.logError(AppData.logTag,"START of PhotoEditor_Perspective static_init");

        for(int i = 0; i< angles.length; i++)
            angles[i] = new Vector2d();
        // The starting contour is the four corners of the displayed image.
        PhotoEditorView._boundsChecker.getCorners(angles);

        for(int i = 0; i< centersLines.length; i++)
            centersLines[i] = new Vector2d();

        for (int i = 0; i< touches.length; i++) {
            touches[i] = new TouchesWithZoom();
            touches[i].clearValues();
        }

        // Both radii end up equal: a view 1080 px wide gives 1080/120 = 9, so radiusAlfa = 27, and
        // radius is then set to 27 as well.
        radius = PhotoEditorView.view.getWidth()/120;
        radiusAlfa = 3*radius;
        radius=radiusAlfa;
        // With radiusAlfa 27, radiusChangeRegimeDraw is 35.1 and radiusChangeRegime is 70.2.
        radiusChangeRegimeDraw = 1.3f*((float) radiusAlfa);
        radiusChangeRegime = 2*radiusChangeRegimeDraw;

        setColorForPaint(Dimensions.colorBlueAndroid);

        markersInBounds = false;

        centerArea.setV((angles[0].x+angles[1].x+angles[2].x+angles[3].x)/4,
                (angles[0].y+angles[1].y+angles[2].y+angles[3].y)/4);
        arrows_center.buildArrows(centerArea);

       AppData.logError(AppData.logTag,"END of PhotoEditor_Perspective static_init");
    }

    /**
     * Recolors and shows a toast only when the state changes, using canMessToast as the memory.
     * isBadLoop follows the shape on every call.
     */
    private void badLoopVerify() {
        if (isExistZachlesty(angles)) { isBadLoop = true;
            if (canMessToast) { ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(),PhotoEditorView.view.getContext().getString(R.string.messageBadLoop),Toast.LENGTH_SHORT);
                setColorForPaint(Dimensions.redForExeptionsMarkers);
                canMessToast = false; }
        } else { isBadLoop = false;
            if (!canMessToast) { ToastHelper.showTextToastWithDuration(PhotoEditorView.view.getContext(),PhotoEditorView.view.getContext().getString(R.string.messageGoodLoop),Toast.LENGTH_SHORT);
                setColorForPaint(Dimensions.colorBlueAndroid);
                canMessToast = true; }
        }
    }

    /**
     * Takes the 2D cross product of each pair of consecutive edges. A contour passes only if all
     * four products are negative. A concave, self-crossing or degenerate shape (a zero product),
     * and one wound the other way round, all count as bad.
     */
    private static boolean isExistZachlesty(Vector2d[] angles) {
        // criterion of disabled area
        float res1 = angles[2].subtract(angles[1]).cross(angles[1].subtract(angles[0]));
        float res2 = angles[3].subtract(angles[2]).cross(angles[2].subtract(angles[1]));
        float res3 = angles[0].subtract(angles[3]).cross(angles[3].subtract(angles[2]));
        float res4 = angles[1].subtract(angles[0]).cross(angles[0].subtract(angles[3]));
        boolean b5 = res1>=0 || res2>=0 || res3>=0;
        boolean b6 = res4>=0;
        return b5 || b6;
    }

    /**
     * Only the edge lines and the corner rings change color; the white fills stay white.
     */
    private void setColorForPaint(int color) {
        paintAngles.setColor(color);
        paintEdges.setColor(color);
    }

    /**
     * Picks the corner with the smallest squared distance through a comparison tree, and keeps the
     * lower index on ties. For distances 400, 100, 900 and 2500 it ends at corner 1. It also
     * records the touch point, so the first move measures from where the finger landed.
     */
    private void searchNearCircleFirstRegim(float touchX, float touchY, ForTouch touch) {
        Vector2d subR0 = angles[0].subtract(touchX,touchY); float distanse0 =  subR0.NormSqr();
        Vector2d subR1 = angles[1].subtract(touchX,touchY); float distanse1 =  subR1.NormSqr();
        Vector2d subR2 = angles[2].subtract(touchX,touchY); float distanse2 =  subR2.NormSqr();
        Vector2d subR3 = angles[3].subtract(touchX,touchY); float distanse3 =  subR3.NormSqr();
        touch.oldTouchPos.setV(touchX,touchY);

        if (distanse0>distanse1) {
            if (distanse1>distanse2)
                if (distanse2>distanse3) {
                    touch.ID_nearAngle = 3;
                } else {
                    touch.ID_nearAngle = 2;
                }
            else if (distanse1>distanse3) {
                touch.ID_nearAngle = 3;
            } else {
                touch.ID_nearAngle = 1;
            }
        } else if (distanse0>distanse2) {
            if (distanse2>distanse3) {
                touch.ID_nearAngle = 3;
            } else {
                touch.ID_nearAngle = 2;
            }
        } else if (distanse0>distanse3) {
            touch.ID_nearAngle = 3;
        } else {
            touch.ID_nearAngle = 0;
        }
    }

    /**
     * The nearest corner is always found first. Each edge handle is then tested in order 0 to 3
     * with a radius one fifth of that edge's length: a 500 px edge gives 250000/25 = 10000, a 100
     * px radius. The first handle hit wins and fixes the slide directions for the whole drag; if
     * none is hit, the touch stays in corner mode.
     */
    private void searchNearCircleSecondRegim (float touchX, float touchY, TouchesWithZoom touch){
        searchNearCircleFirstRegim(touchX, touchY, touch);
        float radiusCircleEnterSqr = (float)(angles[0].subtract(angles[1])).NormSqr()/25;
        float radiusCircleEnterSqr1 = (float)(angles[1].subtract(angles[2])).NormSqr()/25;
        float radiusCircleEnterSqr2 = (float)(angles[2].subtract(angles[3])).NormSqr()/25;
        float radiusCircleEnterSqr3 = (float)(angles[3].subtract(angles[0])).NormSqr()/25;

        if (centersLines[0].subtract(touchX,touchY).NormSqr() < radiusCircleEnterSqr) { touch.isAngleNearlyCenter = false; touch.ID_nearCenter = 0;
                // Edge 0 joins corners 0 and 1. Corner 1 slides along the side toward corner 2,
                // and corner 0 along the side toward corner 3.
                dirMoveCenterMarker.setV((centersLines[2].subtract(centersLines[0]))); dirMoveCenterMarker.normalize();

                dirSupp.setV(angles[2].subtract(angles[1]).normalizeVector());
                cos = dirSupp.scalarMultiplie(dirMoveCenterMarker);
                dirSupp1.setV(angles[3].subtract(angles[0]).normalizeVector());
                cos1 = dirSupp1.scalarMultiplie(dirMoveCenterMarker);
            }
        else if (centersLines[1].subtract(touchX,touchY).NormSqr() < radiusCircleEnterSqr1) { touch.isAngleNearlyCenter = false; touch.ID_nearCenter = 1;
                dirMoveCenterMarker.setV((centersLines[3].subtract(centersLines[1]))); dirMoveCenterMarker.normalize();

                dirSupp.setV(angles[3].subtract(angles[2]).normalizeVector());
                cos = dirSupp.scalarMultiplie(dirMoveCenterMarker);

                dirSupp1.setV(angles[0].subtract(angles[1]).normalizeVector());
                cos1 = dirSupp1.scalarMultiplie(dirMoveCenterMarker);
            }
        else if (centersLines[2].subtract(touchX,touchY).NormSqr() < radiusCircleEnterSqr2) { touch.isAngleNearlyCenter = false; touch.ID_nearCenter = 2;
                dirMoveCenterMarker.setV((centersLines[0].subtract(centersLines[2]))); dirMoveCenterMarker.normalize();

                dirSupp.setV(angles[0].subtract(angles[3]).normalizeVector());
                cos = dirSupp.scalarMultiplie(dirMoveCenterMarker);

                dirSupp1.setV(angles[1].subtract(angles[2]).normalizeVector());
                cos1 = dirSupp1.scalarMultiplie(dirMoveCenterMarker);

            }
        else if (centersLines[3].subtract(touchX,touchY).NormSqr() < radiusCircleEnterSqr3) { touch.isAngleNearlyCenter = false; touch.ID_nearCenter = 3;
                dirMoveCenterMarker.setV((centersLines[1].subtract(centersLines[3]))); dirMoveCenterMarker.normalize();

                dirSupp.setV(angles[1].subtract(angles[0]).normalizeVector());
                cos = dirSupp.scalarMultiplie(dirMoveCenterMarker);

                dirSupp1.setV(angles[2].subtract(angles[3]).normalizeVector());
                cos1 = dirSupp1.scalarMultiplie(dirMoveCenterMarker);
            }

        else touch.isAngleNearlyCenter = true;

        touch.touch_zoom_area.setTouch(touch);
    }

    ///// Контроллер порезки
    public void apply() {
        // onPreExecute and onPostExecute run on the UI thread around the background warp. Because
        // angles are converted in place, they hold bitmap pixels afterwards until initPars runs
        // again.
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected void onPreExecute() {
                PhotoEditorActivity.isChangedImage = true;
                PhotoEditorActivity.This.showBeautifulBar();
            }
            @Override
            protected Void doInBackground(Void... params) {
                // Все угловые точки умножаем на КоэффициентТрансфрмации = Кол-во_Пикселей_в_Битмапе / Кол-во_Пикселей_в_ВьюХолгер
                float TransformationCoeffX = (float) Dimensions.bmp.getWidth() / PhotoEditorView._boundsChecker.scaledWidth;
                float TransformationCoeffY = (float) Dimensions.bmp.getHeight() / PhotoEditorView._boundsChecker.scaledHeight;

                // The view origin is subtracted first, then each axis is scaled separately. With a
                // bitmap 4000 px wide shown 1000 px wide, the X factor is 4, so a corner at view x
                // 150 with origin x 50 becomes (150-50)*4 = 400.
                for(int i=0;i<angles.length;i++) {
                    angles[i].subtractVoid(PhotoEditorView._boundsChecker.coordSystem.origin);
                    angles[i].multiplyScalar(TransformationCoeffX, TransformationCoeffY);
                }


                // The output's height-to-width ratio comes from the paper format chosen in the
                // settings.
                Dimensions.bmp = PerspectiveCorrector.startPerspectveConversion(Dimensions.bmp,
                                                           angles,
                                                           Dimensions.bmp.getWidth(), Dimensions.bmp.getHeight(),
                                                           PaperFormatModel.getChecked(SettingsStore.paperFormats).getFormatHWratio());

                // The display copy is rebuilt from the new bitmap so that the next draw shows the
                // corrected image.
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
    ///// конец Контроллера порезки

    private void getBMPdimensions(TextView view_w, TextView view_h, int countSymbols) {
        // Does the same view-to-pixel mapping as apply but into angles_copy, so the live corners
        // are untouched. Each size is cut to its first countSymbols digits: 12345 with 3 shows
        // "123".
        float TransformationCoefx = ((float) Dimensions.bmp.getWidth())/PhotoEditorView._boundsChecker.scaledWidth,
                TransformationCoefy = ((float) Dimensions.bmp.getHeight())/PhotoEditorView._boundsChecker.scaledHeight;

        for(int i=0;i<angles.length;i++) {
            angles_copy[i].setV(angles[i].subtract(PhotoEditorView._boundsChecker.coordSystem.origin));
            angles_copy[i].multiplyScalar(TransformationCoefx, TransformationCoefy);
        }

        Vector2d new_dimensions = PerspectiveCorrector.getNewBmpDimensions(Dimensions.bmp, angles_copy, Dimensions.bmp.getWidth(),Dimensions.bmp.getHeight());
        int w = (int) new_dimensions.x;
        int h = (int) new_dimensions.y;

        String w_str = String.valueOf(w); w_str = w_str.substring(0, Math.min(w_str.length(), countSymbols));
        String h_str = String.valueOf(h); h_str = h_str.substring(0,Math.min(h_str.length(),countSymbols));
        view_w.setText("w_new: " + w_str);
        view_h.setText("h_new: " + h_str);
    }

}
