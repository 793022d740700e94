/*
 * Holds process-wide static state for image processing: the RenderScript context and its scripts,
 * the allocation type builder, the in and out allocations, the working bitmaps, the marker colors,
 * and the shared WorkWithPoints instance that PerspectiveCorrector configures and reads.
 * initialize_renderscript must run before any RenderScript conversion, because those paths use
 * mRS, mScript, mScriptParall and builderType directly. Because every field is static, all callers
 * share one set of allocations and one WorkWithPoints.
 */
package com.alreno.photoscannerpdfpro.ForDimensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.SaturationEnhancer;
import com.alreno.photoscannerpdfpro.ScriptC_imageConversion;
import com.alreno.photoscannerpdfpro.ScriptC_imageConversionParall;
import com.alreno.photoscannerpdfpro.Utils.BitmapSizeLimits;

public class Dimensions {
    public static float moveCoeff = 0.6f;
    public static int colorBlueAndroid;
    public static int redForExeptionsMarkers;
    public static int idCurrImage;
    public static SaturationEnhancer enhSaturWithoutBCG;
    /**
     * Equals 297/210, the height-to-width ratio of an A4 sheet; it is passed on to
     * WorkWithPoints.SetBeginSettings.
     */
    public static float A4 = 1.4142857f;

    public static RenderScript mRS;
    public static ScriptC_imageConversion mScript;
    public static ScriptC_imageConversionParall mScriptParall;

    public static Bitmap bmp, bmpForDisplaying;

    public static Type.Builder builderType;

    public static Allocation mInAllocation, mOutAllocation;

    public static int canvasMaxBitmapHeightDim;
    public static int canvasMaxBitmapWidthDim;

    public Dimensions(){
        initiated = false;
    }

    /**
     * Scales by the factor from BitmapSizeLimits, and the casts truncate; for example, a factor of
     * 0.5 on a 4001x3000 bitmap gives 2000x1500. Filtering is off, so the scaling uses
     * nearest-neighbour sampling.
     */
    public static Bitmap createBitmapForDisplaying(Bitmap bmp){
        float megapixelScale = BitmapSizeLimits.getMegapixelScale(bmp);
        return Bitmap.createScaledBitmap(bmp, (int)(megapixelScale*bmp.getWidth()), (int)(megapixelScale*bmp.getHeight()), false);
    }

    /**
     * Same scaling, but it reads the static bmp, which must already be set, and stores the result
     * in bmpForDisplaying.
     */
    public static void createBitmapForDisplaying(){
        float megapixelScale = BitmapSizeLimits.getMegapixelScale(bmp);
        Dimensions.bmpForDisplaying = Bitmap.createScaledBitmap(bmp, (int)(megapixelScale*bmp.getWidth()), (int)(megapixelScale*bmp.getHeight()), false);
    }

    /**
     * One shared instance: its settings and xPixelsSize/yPixelsSize persist between calls, so size
     * prediction and conversion run against the same state.
     */
    public static WorkWithPoints w = new WorkWithPoints();
    public boolean initiated;

    /**
     * Objects are created only when still null, so repeated calls reuse them; the two colors are
     * reloaded from resources on every call.
     */
    public static void initialize_renderscript(Context context){
        if(mRS==null)
            mRS = RenderScript.create(context);

        colorBlueAndroid = context.getResources().getColor(R.color.blueAndroid);
        redForExeptionsMarkers = context.getResources().getColor(R.color.redExMarkers);

        if(mScript == null)
            mScript = new ScriptC_imageConversion(mRS);

        // Built once with an RGBA_8888 element and no mipmaps; each conversion overwrites its X
        // and Y before creating an output type.
        if (builderType == null){
            builderType = new Type.Builder(mRS, Element.RGBA_8888(mRS));
            builderType.setMipmaps(false);
        }

        if(mScriptParall == null)
            mScriptParall = new ScriptC_imageConversionParall(mRS);

        if(enhSaturWithoutBCG==null)
            enhSaturWithoutBCG = new SaturationEnhancer(mRS);
    }
}
