/*
 * Applies one of four document filters to a camera bitmap through native Leptonica-based routines
 * and, for the colour variants, a RenderScript kernel. Each path converts the bitmap into a Pix,
 * runs a native call that returns a new native image handle, wraps it, converts it back to a
 * Bitmap and recycles both Pix objects. The black-and-white paths return that new bitmap. The
 * colour paths instead feed it to the kernel alongside the original image and write the kernel
 * output back into the caller's bitmap. They rely on the shared RenderScript context, script and
 * allocations held in Dimensions, reassigning its in and out allocations on every call.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.OCRmanaging.OCRcontrollerNew;

public class AutofilterProcessor {
    static boolean enabled=true;
    /**
     * Any type outside the four handled cases returns the input bitmap unchanged.
     */
    public static Bitmap applyAutofilter(AppData.AutofilterType _type, Bitmap bitmap){
        switch (_type) {
            case BW:
                return toBw(bitmap);
            case COLOUR:
                return toColour(bitmap);
            case BW_DEWARPED:
                return toDewarpedBw(bitmap);
            case COLOUR_DEWARPED:
                return toDewarpedColour(bitmap);
            default:
                return bitmap;
        }
    }
    public static Bitmap toBw(Bitmap bitmap2bw) {
        AppData.logError(AppData.logTag, "start BW");
        long t = System.currentTimeMillis();
        Pix readed = ReadFile.readBitmap(bitmap2bw);
        // The native call returns a raw handle, which the Pix constructor takes over so it can be
        // recycled below.
        long raw_pix = OCRcontrollerNew.nativeBinarize(readed);
        Pix bw_pix = new Pix(raw_pix);
        Bitmap result = WriteFile.writeBitmap(bw_pix);
        // Both native images are freed once the Bitmap copy exists; the input bitmap is left
        // untouched.
        readed.recycle();
        bw_pix.recycle();
        AppData.logError(AppData.logTag, "BW: " + (System.currentTimeMillis() - t) + " mills");
        return result;
    }
    public static Bitmap toColour(Bitmap bitmap) {
        AppData.logError(AppData.logTag, "start Colour");
        long t = System.currentTimeMillis();

        Pix readed = ReadFile.readBitmap(bitmap);
        // This binarized copy is a per-pixel input to the saturation kernel, not the result.
        Pix bw_pix = new Pix(OCRcontrollerNew.nativeBinarize(readed));
        Bitmap bmp = WriteFile.writeBitmap(bw_pix);
        readed.recycle();
        bw_pix.recycle();
        Allocation enhanced = Allocation.createFromBitmap(Dimensions.mRS, bmp);
        float mult = 35;
        // The kernel gets the same fixed strength on every call.
        Dimensions.enhSaturWithoutBCG.setMultiplier(mult);

        // The original colour pixels become the script's source allocation. The output allocation
        // is created with the same type, so its size and format match the input bitmap for the
        // copy below.
        Dimensions.mInAllocation = Allocation.createFromBitmap(Dimensions.mRS, bitmap, Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);
        Dimensions.mOutAllocation = Allocation.createTyped(Dimensions.mRS, Dimensions.mInAllocation.getType());
        Dimensions.enhSaturWithoutBCG.setSourceAllocation(Dimensions.mInAllocation);
        Dimensions.enhSaturWithoutBCG.runKernel(enhanced, Dimensions.mOutAllocation);

        // Waits for the kernel to complete before its output is read back.
        Dimensions.mRS.finish();
        // Overwrites the input bitmap's pixels; the method returns that same object rather than a
        // new one.
        Dimensions.mOutAllocation.copyTo(bitmap);

        AppData.logError(AppData.logTag, "Colour: " + (System.currentTimeMillis() - t) + " mills");

        return bitmap;
    }
    public static Bitmap toDewarpedColour(Bitmap bitmap2bw) {
        AppData.logError(AppData.logTag, "start ColourDewarped");
        long t = System.currentTimeMillis();
        Pix readed = ReadFile.readBitmap(bitmap2bw);
        // Same flow as toColour, except the kernel's second input comes from nativeOCRbook instead
        // of nativeBinarize.
        long raw_pix = OCRcontrollerNew.nativeOCRbook(readed, false);
        Pix bw_pix = new Pix(raw_pix);
        Bitmap bmp = WriteFile.writeBitmap(bw_pix);
        readed.recycle();
        bw_pix.recycle();
        Allocation enhanced = Allocation.createFromBitmap(Dimensions.mRS, bmp);
        float mult = 35;
        Dimensions.enhSaturWithoutBCG.setMultiplier(mult);

        Dimensions.mInAllocation = Allocation.createFromBitmap(Dimensions.mRS, bitmap2bw, Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);
        Dimensions.mOutAllocation = Allocation.createTyped(Dimensions.mRS, Dimensions.mInAllocation.getType());
        Dimensions.enhSaturWithoutBCG.setSourceAllocation(Dimensions.mInAllocation);
        Dimensions.enhSaturWithoutBCG.runKernel(enhanced, Dimensions.mOutAllocation);

        Dimensions.mRS.finish();
        Dimensions.mOutAllocation.copyTo(bitmap2bw);

        AppData.logError(AppData.logTag, "ColourDewarped: " + (System.currentTimeMillis() - t) + " mills");

        return bitmap2bw;
    }
    public static Bitmap toDewarpedBw(Bitmap bitmap2bw) {
        AppData.logError(AppData.logTag, "start BW dewarped");
        long t = System.currentTimeMillis();
        Pix readed = ReadFile.readBitmap(bitmap2bw);
        // Like toBw but uses nativeOCRbook; it returns a new bitmap and leaves the input
        // unchanged.
        long raw_pix = OCRcontrollerNew.nativeOCRbook(readed, false);
        Pix bw_pix = new Pix(raw_pix);
        Bitmap result = WriteFile.writeBitmap(bw_pix);
        readed.recycle();
        bw_pix.recycle();
        AppData.logError(AppData.logTag, "BW dewarped: " + (System.currentTimeMillis() - t) + " mills");
        return result;
    }
}
