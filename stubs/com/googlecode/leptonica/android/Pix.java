// Stand-in for tess-two's com.googlecode.leptonica.android.Pix (its natives are Android-only).
// Holds a Leptonica PIX of the served org.bytedeco:leptonica package by its native address.
package com.googlecode.leptonica.android;

import org.bytedeco.leptonica.PIX;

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

    private static final class AddressedPix extends PIX {
        AddressedPix(long address) {
            super((org.bytedeco.javacpp.Pointer) null);
            this.address = address;
        }
    }
}
