package com.alreno.photoscannerpdfpro.Utils.callbacks;

import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;

/** Receives the contour a detector found on a frame of the given size. */
public interface OnContourListener {
    void onContourChanged(Contour contour, int imageWidth, int imageHeight);
}
