package com.alreno.photoscannerpdfpro.export;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decodes page images from files. decodeOptions is shared: callers set its fields before their own
 * decodes, so later decodes with it inherit them.
 */
public class BitmapLoader {

    public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Decodes the file at full size, mutable, and turns it upright by its EXIF orientation; null if
     * the file can't be decoded.
     */
    public static Bitmap loadOriented(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        if (bmp == null)
            return null;

        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degrees == 0)
            return bmp;

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        if (rotated != bmp)
            bmp.recycle();
        return rotated;
    }

    /**
     * Decodes the file mutable at full size, halving the size again after each OutOfMemoryError;
     * null if it can't be decoded at 1/16 either.
     */
    public static Bitmap loadWithRetry(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        for (int sample = 1; sample <= 16; sample *= 2) {
            options.inSampleSize = sample;
            try {
                return BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        }
        return null;
    }
}
