package com.alreno.photoscannerpdfpro.AlrenoCamera.canvas;

import android.graphics.Canvas;

/**
 * Carries the debug canvas that detectors may draw their intermediate shapes on; without one the
 * detectors skip drawing.
 */
public class CanvasHolder {
    private Canvas canvas;

    public Canvas getCanvas() {
        return canvas;
    }
}
