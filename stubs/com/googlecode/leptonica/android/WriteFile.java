// Stand-in for tess-two's com.googlecode.leptonica.android.WriteFile (its natives are Android-only).
// Turns a Leptonica PIX of any depth (served org.bytedeco:leptonica) into an opaque ARGB_8888 Bitmap.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import org.bytedeco.leptonica.PIX;

import static org.bytedeco.leptonica.global.leptonica.pixConvertTo32;
import static org.bytedeco.leptonica.global.leptonica.pixDestroy;
import static org.bytedeco.leptonica.global.leptonica.pixGetData;
import static org.bytedeco.leptonica.global.leptonica.pixGetHeight;
import static org.bytedeco.leptonica.global.leptonica.pixGetWidth;

public class WriteFile {
    public static Bitmap writeBitmap(Pix pixs) {
        PIX pix32 = pixConvertTo32(pixs.getPix());
        int w = pixGetWidth(pix32), h = pixGetHeight(pix32);
        int[] px = new int[w * h];
        pixGetData(pix32).get(px, 0, px.length);
        pixDestroy(pix32);
        for (int i = 0; i < px.length; i++) {
            px[i] = 0xFF000000 | (px[i] >>> 8);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }
}
