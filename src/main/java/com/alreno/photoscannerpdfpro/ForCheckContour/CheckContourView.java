/*
 * Shows the display bitmap with an editable four-corner contour and builds its working state on
 * the first draw after each size change. That build loads the saved contour from SettingsStore,
 * scales it to the view, hands it to ContourManager and creates a RotationAnimator over
 * Dimensions.bmpForDisplaying. Touches go to ContourManager, and the rotate calls start the
 * animator's background thread, so isBusy reports whether either one is still working. saveContour
 * maps the corners back to an unrotated, view-sized frame before storing them. correctPerspective
 * and rotateBitmap then apply the contour and the rotation to the full-resolution Dimensions.bmp.
 */
package com.alreno.photoscannerpdfpro.ForCheckContour;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alreno.photoscannerpdfpro.ForDimensions.ContourManager;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.PerspectiveCorrector;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.GeneralView;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;


public class CheckContourView extends GeneralView implements View.OnTouchListener
{
    //lock guarding parameter initialization
    Object initLock=new Object();

    //scale of the saved contour to the view
    float scaleX;
    float scaleY;
    /**
     * Four corners in view pixels, rebuilt by each loadContour; the default order is top-left,
     * top-right, bottom-right, bottom-left.
     */
    private Vector2d[] contour;
    ContourManager contourManager=new ContourManager(AppData.accentColor, ContourManager.SHAPE_MODE.ARBITRARY);
    RotationAnimator rotationAnimator;


    public CheckContourView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        setOnTouchListener(this);
        initiated=false;
    }

    /**
     * Reads view width and height, so it is only meaningful after layout. Saved points are
     * rescaled from the size they were saved at to the current view: saved at 500x1000 with a
     * 1000x2000 view gives scaleX = scaleY = 2, so (100,200) becomes (200,400). With no saved
     * entry the contour is the whole view.
     */
    private void loadContour()
    {
        Vector2d savedContourSize=new Vector2d();
        contour=new Vector2d[4];
        for (int i=0;i<4;++i)
            contour[i]=new Vector2d();

        if(SettingsStore.loadCorners(contour, "contour",savedContourSize))
        {
            scaleX=(float)getWidth()/savedContourSize.x;
            scaleY=(float)getHeight()/savedContourSize.y;
            for (Vector2d p_contour : contour)
                p_contour.multiplyScalar(scaleX, scaleY);
        }
        else
        {
            contour[0].setV(0,0);
            contour[1].setV(getWidth(),0);
            contour[2].setV(getWidth(),getHeight());
            contour[3].setV(0,getHeight());

            scaleX=1;
            scaleY=1;
        }
    }


    /**
     * True when each corner, taken relative to the image origin, is no more than 5 px from the
     * matching image corner. With scaledWidth 800, a local corner 1 at (797,3) is about 4.2 px
     * away and still counts as full.
     */
    private boolean isAtFullBounds()
    {
        Vector2d[] _angles=new Vector2d[4];
        for(int i=0;i<4;++i)
            _angles[i]=contourManager.angles[i].subtract(contourManager._boundsChecker.coordSystem.origin);

        return
                !(_angles[0].subtract(0,0).Norm() > 5) &&
                !(_angles[1].subtract(contourManager._boundsChecker.scaledWidth,0).Norm() > 5) &&
                !(_angles[2].subtract(contourManager._boundsChecker.scaledWidth,contourManager._boundsChecker.scaledHeight).Norm() > 5) &&
                !(_angles[3].subtract(0,contourManager._boundsChecker.scaledHeight).Norm() > 5);

    }

    /**
     * Rewrites contourManager.angles in place into full-resolution bitmap pixels, so the on-screen
     * corners are no longer in view coordinates afterwards. m_Sensors is passed straight through
     * to the corrector, which replaces Dimensions.bmp.
     */
    public void correctPerspective(float m_Sensors)
    {
        //scale contour points to the image dimensional coordinate system
        float W_ = (float) Dimensions.bmp.getWidth();
        // W and H are bitmap pixels per displayed pixel. A 3000-wide bitmap shown 750 wide gives W
        // = 4, so a corner at local x 100 becomes 400.
        float W = W_ / contourManager._boundsChecker.scaledWidth;
        float H_ = (float) Dimensions.bmp.getHeight();
        float H = H_ / contourManager._boundsChecker.scaledHeight;
        for(int i=0;i<contourManager.angles.length;++i) {
            contourManager.angles[i].subtractVoid(contourManager._boundsChecker.coordSystem.origin);
            contourManager.angles[i].multiplyScalar(W,H);
        }

        //start Perspective Correction algorithm
        Dimensions.bmp=PerspectiveCorrector.startPerspectveConversion(Dimensions.bmp,contourManager.angles.clone(),Dimensions.bmp.getWidth(),Dimensions.bmp.getHeight(),m_Sensors);
    }

    public boolean isMarkersMode(){
        if (contourManager!=null)
            return contourManager.get_markers_mode();
        else
            return false;
    }
    public void toggleMarkers()
    {
        if(contourManager!=null) {
            contourManager.toggle_markers();
            invalidate();
        }
    }

    /**
     * Called from onDraw once per size change. The contour must be loaded before
     * ContourManager.initialize, and the animator is created last because its constructor reads
     * the bounds origin from ContourManager._boundsChecker.
     */
    void initParams()
    {
        AppData.logError(AppData.logTag,"START of initPars" );
        loadContour();
        contourManager.initialize(this,contour);
        rotationAnimator=new RotationAnimator(this, Dimensions.bmpForDisplaying,contourManager);
        AppData.logError(AppData.logTag,"END of initPars" );
    }

    /**
     * Returns false until initParams has created the animator. After that it is true while a
     * rotation thread is still running or the contour manager reports progress.
     */
    public boolean isBusy(){
        if (rotationAnimator==null)
            return false;
        if (contourManager==null)
            return false;
        return rotationAnimator.rotating || contourManager.isProgress();
    }


    public void rotateClockwise()
    {
        rotationAnimator.animateRotation(true);
    }



    public void rotateCounterClockwise()
    {
        rotationAnimator.animateRotation(false);
    }


    /**
     * Stores the corners in an unrotated, view-sized frame so loadContour can rescale them for any
     * later view. A contour within 5 px of the whole image returns early, and any earlier saved
     * entry is left as it was.
     */
    public void saveContour()
    {
        //if contour is at full-size - then do nothing
        if(isAtFullBounds())
            return;

        Vector2d[] _corners = new Vector2d[4];

        //transform points with a matrix if image is on angle
        if(rotationAnimator.rotation!=0) {

            //compute one point transform matrix
            Matrix matrix = new Matrix();

            //transform from absolute bounds
            for (int i = 0; i < 4; i++) {
                Vector2d temp = contourManager.angles[i];
                _corners[i] = new Vector2d(temp);
            }

            //translate all points to center of sceen
            matrix.setTranslate(-0.5f * getWidth(), -0.5f * getHeight());

            //reverse rotate them to 0 degrees
            matrix.postRotate(-rotationAnimator.rotation);

            //correct all widths and heights deformations (width->height, height->width)
            float kx = 1, ky = 1;
            // At 90 or 270 degrees the displayed width and height trade places, so kx and ky
            // rescale from the rotated fit back to the initial fit. With an initial fit of
            // 1000x750 and a rotated fit of 562x750, kx = 1000/750 and ky = 750/562.
            if (rotationAnimator.rotation == 90 || rotationAnimator.rotation == 270) {
                kx = contourManager._initBoundsChecker.scaledWidth / contourManager._boundsChecker.scaledHeight;
                ky = contourManager._initBoundsChecker.scaledHeight / contourManager._boundsChecker.scaledWidth;
            }
            matrix.postScale(kx, ky);

            //bring 0 degrees points to absolute bounds
            matrix.postTranslate(0.5f * getWidth(), 0.5f * getHeight());
            // Points are made relative to the initial image origin and then stretched to the full
            // view size. This is the same frame the unrotated branch below produces.
            matrix.postTranslate(-contourManager._initBoundsChecker.coordSystem.origin.x, -contourManager._initBoundsChecker.coordSystem.origin.y);
            matrix.postScale((float) getWidth() / contourManager._initBoundsChecker.scaledWidth, (float) getHeight() / contourManager._initBoundsChecker.scaledHeight);

            float[] srcArray = new float[]{_corners[0].x, _corners[0].y, _corners[1].x, _corners[1].y, _corners[2].x, _corners[2].y, _corners[3].x, _corners[3].y};
            matrix.mapPoints(srcArray);
            // After mapping, the corner indices are cycled counter-clockwise once per quarter turn
            // of the current rotation, for example three times at 270.
            for (int i = 0, j = 0; i < _corners.length; ++i, j += 2)
                _corners[i].setV(srcArray[j], srcArray[j + 1]);

            //rotate the order of points by quarter turns
            for (int i = 0; i < rotationAnimator.rotation / 90; ++i)
                ContourUtils.rotatePoints(_corners, false);

        }
        else{
            //scale and bring to the Origin of new corner-coordinates
            float sx=(float)getWidth()/contourManager._boundsChecker.scaledWidth;
            // With no rotation the same frame comes directly from each corner minus the image
            // origin, scaled by view size over displayed image size.
            float sy=(float)getHeight()/contourManager._boundsChecker.scaledHeight;
            for(int i=0;i<4;++i) {
                Vector2d temp=contourManager.angles[i].subtract(contourManager._boundsChecker.coordSystem.origin);
                _corners[i] = new Vector2d(temp);
                _corners[i].multiplyScalar(sx,sy);
            }
        }

            //save
        SettingsStore.saveCorners(_corners,"contour",getWidth(),getHeight(),true);

    }

    /**
     * On OutOfMemoryError the output is scaled down by half per axis each retry (1, 1/2, 1/4, 1/8).
     * After four failures the bitmap is left unrotated.
     */
    public void rotateBitmap() {

        if (rotationAnimator.rotation == 0 || rotationAnimator.rotation==360)
            return;//if no rotation - return

        //rotate src image
        Matrix mat = new Matrix();
        // The rotation is about the bitmap origin with no translate, because createBitmap with a
        // matrix places the result inside the transformed bounds.
        mat.setRotate(rotationAnimator.rotation);

        int p=0;
        boolean repeat;
        do {
            try {
                repeat=false;
                Matrix scaledMat = new Matrix(mat);
                // 1<<p gives 1, 2, 4, 8, so each retry halves both axes of the output.
                scaledMat.postScale(1f/(1<<p), 1f/(1<<p));
                Dimensions.bmp = Bitmap.createBitmap(Dimensions.bmp, 0, 0, Dimensions.bmp.getWidth(), Dimensions.bmp.getHeight(), scaledMat, false);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                repeat=true;
                ++p;
            }
        }while (repeat&&p<4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(contourManager==null)
            return;

        if (Dimensions.bmpForDisplaying==null)
            return;

        try
        {
            // Building happens here rather than in the constructor because loadContour needs the
            // laid-out size.
            if(!initiated)
            {
                synchronized (initLock) {
                    initParams();
                    initiated = true;
                }
            }

            contourManager.draw(canvas, rotationAnimator);
        }catch (Exception ex)
        {
            // Errors are only logged. If initParams threw, initiated is still false, so the next
            // draw tries the build again.
            AppData.logError(AppData.logTag,"Error in onDraw (CheckContourView)");
        }
    }

    //LAYOUT SizeChanged action
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        AppData.logError(AppData.logTag,"onSizeChanged (CheckContourView)" );
        synchronized (initLock) {
            // The next onDraw then rebuilds the contour from the saved entry, along with the
            // bounds and the animator for the new size.
            initiated = false;
            invalidate();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(contourManager!=null) {
            try
            {
                return contourManager.touchListener(event);
            }
            catch (Exception ex){
                ex.printStackTrace();
                // Returning true still consumes the event after a failure, so later events of the
                // gesture keep coming to this view.
                return true;
            }
        }
        return false;
    }
}
