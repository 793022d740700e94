// Stand-in for tess-two's com.googlecode.leptonica.android.ReadFile (its natives are Android-only).
// Copies an Android Bitmap into a new 32 bpp Leptonica PIX of the served org.bytedeco:leptonica package.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import org.bytedeco.leptonica.PIX;

import static org.bytedeco.leptonica.global.leptonica.pixCreate;
import static org.bytedeco.leptonica.global.leptonica.pixGetData;

public class ReadFile {
    public static Pix readBitmap(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        // Leptonica's 32 bpp word is R G B A from the high byte down.
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            argb[i] = (c << 8) | (c >>> 24);
        }
        PIX pix = pixCreate(w, h, 32);
        pixGetData(pix).put(argb, 0, argb.length);
        return new Pix(pix);
    }
}
