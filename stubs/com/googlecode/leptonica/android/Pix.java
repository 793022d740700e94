// Stand-in for tess-two's com.googlecode.leptonica.android.Pix (its natives are Android-only).
// Holds a Leptonica PIX of the served org.bytedeco:leptonica package by its native address.
package com.googlecode.leptonica.android;

import org.bytedeco.leptonica.PIX;

import static org.bytedeco.leptonica.global.leptonica.pixDestroy;

public class Pix {
    private final PIX mNativePix;

    /** Wraps the native Leptonica PIX found at the given address. */
    public Pix(long nativePix) {
        mNativePix = new AddressedPix(nativePix);
    }

    Pix(PIX pix) {
        mNativePix = pix;
    }

    /** The wrapped native PIX. */
    public PIX getPix() {
        return mNativePix;
    }

    /** Frees the native PIX; this Pix is not to be used afterwards. */
    public void recycle() {
        pixDestroy(mNativePix);
    }

    private static final class AddressedPix extends PIX {
        AddressedPix(long address) {
            super((org.bytedeco.javacpp.Pointer) null);
            this.address = address;
        }
    }
}
