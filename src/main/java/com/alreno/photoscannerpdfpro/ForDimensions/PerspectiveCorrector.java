/*
 * Turns a four-corner region of a bitmap into an upright rectangular bitmap.
 * startPerspectveConversion sorts the corners, then either crops directly when all four angles are
 * within one degree of 90, or flips y, configures the shared Dimensions.w and runs one of two
 * RenderScript kernels, depending on whether w reports a parallelogram. getNewBmpDimensions
 * applies the same branching to predict the output size without rendering anything. The static
 * scratch vectors and Dimensions statics are shared, so calls must not overlap.
 */
package com.alreno.photoscannerpdfpro.ForDimensions;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import com.alreno.photoscannerpdfpro.Utils.CornerSorter;

public class PerspectiveCorrector {

    /**
     * Scratch copies, so that getNewBmpDimensions can flip y without changing the caller's
     * corners.
     */
    static Vector2d[] copyAngles=new Vector2d[4]; //copy of the four corner points of the contour
    /**
     * The same instance is returned by every call, so the next call overwrites a result a caller
     * still holds.
     */
    static Vector2d ouDim = new Vector2d();

    static final float maxCosAngleForRectangleCheck = 0.0174524064f;//cosine of 89 degrees

    static{
        for(int i=0;i<4;i++)
            copyAngles[i]=new Vector2d();
    }

    private static Bitmap changeAspectRatio(Bitmap source){
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), (int)((float)source.getHeight()*1.5f));
    }

    /**
     * Returns null if anything in the computation throws. For a near-rectangle, the size is the
     * lengths of sides c0→c1 and c1→c2.
     */
    public static Vector2d getNewBmpDimensions(Bitmap bmp, Vector2d[] coordinate_corner, int widthRotatedImage, int heightRotatedImage) {
        try {
            if (isRectangleShape(coordinate_corner)) {
                ouDim.setV(coordinate_corner[1].subtract(coordinate_corner[0]).Norm(), coordinate_corner[2].subtract(coordinate_corner[1]).Norm());
                return ouDim;
            }

            for (int i = 0; i < 4; i++) {
                copyAngles[i].setV(coordinate_corner[i]);
            }
            for (int i = 0; i < 4; i++) {
                // Mirrors y against the contour height; with height 1000, y=200 becomes 800.
                copyAngles[i].y = heightRotatedImage - copyAngles[i].y;
            }

            Dimensions.w.SetBeginSettings(copyAngles[0], copyAngles[1], copyAngles[2], copyAngles[3],
                    0.5f * widthRotatedImage, bmp.getWidth(), bmp.getHeight(), widthRotatedImage, heightRotatedImage, Dimensions.A4);

            // The density is set only in the non-parallelogram case, just as
            // startPerspectveConversion does, so the predicted size matches the rendered one.
            if (!Dimensions.w.isAreParallelogramm)
                Dimensions.w.setDensityImage(true);

            ouDim.setV(Dimensions.w.xPixelsSize, Dimensions.w.yPixelsSize);
            return ouDim;
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Normalised adjacent sides give the cosine of each corner angle as their dot product, and any
     * |cos| above the limit rejects the shape. For example, sides (1,0) and (0.02,1) give about
     * 0.019996 > 0.01745, so the result is false.
     */
    public static boolean isRectangleShape(Vector2d[] coordinate_corner) {
        Vector2d[] _sides = {coordinate_corner[1].subtract(coordinate_corner[0]), coordinate_corner[2].subtract(coordinate_corner[1]), coordinate_corner[3].subtract(coordinate_corner[2]), coordinate_corner[0].subtract(coordinate_corner[3])};
        for(Vector2d _side : _sides)
                _side.normalize();
        if(Math.abs(_sides[0].scalarMultiplie(_sides[1])) > maxCosAngleForRectangleCheck)
            return false;
        if(Math.abs(_sides[1].scalarMultiplie(_sides[2])) > maxCosAngleForRectangleCheck)
            return false;
        if(Math.abs(_sides[2].scalarMultiplie(_sides[3])) > maxCosAngleForRectangleCheck)
            return false;
        if(Math.abs(_sides[3].scalarMultiplie(_sides[0])) > maxCosAngleForRectangleCheck)
            return false;
        return true;
    }

    //Вызов функции для преобразования
    private static Bitmap perspectiveConversion(Bitmap loadbitmap){

        try {
            // The output dimensions come from w, as set earlier by
            // SetBeginSettings/setDensityImage.
            Dimensions.builderType.setX(Dimensions.w.xPixelsSize);
            Dimensions.builderType.setY(Dimensions.w.yPixelsSize);

            Dimensions.mInAllocation = Allocation.createFromBitmap(Dimensions.mRS, loadbitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Dimensions.mInAllocation.syncAll(Allocation.USAGE_SCRIPT);

            //Output Allocation
            Dimensions.mOutAllocation = Allocation.createTyped(Dimensions.mRS, Dimensions.builderType.create());

            //настраиваем параметры для rs script
            Dimensions.mScript.setInAllocation(Dimensions.mInAllocation);
            Dimensions.w.setSettingsToRenderScript(Dimensions.mScript, Dimensions.mRS);

            //перспектива на rs script
            Dimensions.mScript.forEachConversion(Dimensions.mOutAllocation, Dimensions.mOutAllocation);

            // Waits for the queued kernel to finish before the result is copied out.
            Dimensions.mRS.finish();

            // Задаем новый размер и копируем из ранее созданного RS массива в Bitmap
            loadbitmap = Bitmap.createBitmap(Dimensions.w.xPixelsSize, Dimensions.w.yPixelsSize, Bitmap.Config.ARGB_8888);
            Dimensions.mOutAllocation.copyTo(loadbitmap);
            return loadbitmap;
        }catch(Exception err){
            err.printStackTrace();
            return null;
        }
    }

    private static Bitmap perspectiveConversionForParall(Vector2d[] coordinate_corner, Bitmap bmpIn){
        try {
            Dimensions.mInAllocation = Allocation.createFromBitmap(Dimensions.mRS, bmpIn,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Dimensions.mInAllocation.syncAll(Allocation.USAGE_SCRIPT);
            Dimensions.mScriptParall.setInAllocation(Dimensions.mInAllocation);

            // Here the sizes are read from w after this settings call, whereas
            // perspectiveConversion reads them first.
            Dimensions.w.setSettingsToRenderScript(Dimensions.mScriptParall, Dimensions.mRS, coordinate_corner);

            Dimensions.builderType.setX(Dimensions.w.xPixelsSize);
            Dimensions.builderType.setY(Dimensions.w.yPixelsSize);

            Dimensions.mOutAllocation = Allocation.createTyped(Dimensions.mRS, Dimensions.builderType.create());
            Dimensions.mScriptParall.forEachConversion(Dimensions.mOutAllocation, Dimensions.mOutAllocation);

            Dimensions.mRS.finish();

            Bitmap bmpOut = Bitmap.createBitmap(Dimensions.w.xPixelsSize, Dimensions.w.yPixelsSize, Bitmap.Config.ARGB_8888);
            Dimensions.mOutAllocation.copyTo(bmpOut);

            return bmpOut;
        }catch (Exception err){
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Modifies coordinate_corner in place: it is sorted, and on the warp path its y values are
     * flipped.
     */
    public static Bitmap startPerspectveConversion(Bitmap pic_def, Vector2d[] coordinate_corner, int contourWidth, int contourHeight, float A4){
        int widthRotatedImage = contourWidth;
        int heightRotatedImage = contourHeight;

        CornerSorter.sortQuadCorners(coordinate_corner);

        if(isRectangleShape(coordinate_corner)){
            int w = (int)coordinate_corner[1].subtract(coordinate_corner[0]).Norm();
            int h = (int)coordinate_corner[2].subtract(coordinate_corner[1]).Norm();
            // An axis-aligned box anchored at the sorted first corner, with the two side lengths
            // as width and height.
            int x1=(int)coordinate_corner[0].x, x2=x1+w;
            int y1=(int)coordinate_corner[0].y, y2=y1+h;

            // Clamps to the bitmap; for example, x1=-10 with w=500 on a width of 400 gives x1=0
            // and x2=400.
            if(x1<0) x1=0;
            if(x2>pic_def.getWidth()) x2=pic_def.getWidth();
            if(y1<0) y1=0;
            if(y2>pic_def.getHeight()) y2=pic_def.getHeight();

            // When the box covers the whole image, the input bitmap object itself is returned, not
            // a copy.
            if(x1 == 0 && y1 == 0 && x2 == pic_def.getWidth() && y2 == pic_def.getHeight())
                return pic_def;

            return Bitmap.createBitmap(pic_def, x1, y1, x2-x1, y2-y1);
        }

        for (int i = 0; i < 4; i++)
            coordinate_corner[i].y = heightRotatedImage - coordinate_corner[i].y;

        Dimensions.w.SetBeginSettings(coordinate_corner[0],coordinate_corner[1],coordinate_corner[2],coordinate_corner[3],
                0.5f*widthRotatedImage, pic_def.getWidth(), pic_def.getHeight(), widthRotatedImage, contourHeight, A4);

        // A non-parallelogram needs the density step and the full perspective kernel; a
        // parallelogram uses the simpler kernel with the corners.
        if(!Dimensions.w.isAreParallelogramm) {
            Dimensions.w.setDensityImage(true);
            // Параметры перспективы
            return perspectiveConversion(pic_def);
        }
        return perspectiveConversionForParall(coordinate_corner, pic_def);
    }
}
