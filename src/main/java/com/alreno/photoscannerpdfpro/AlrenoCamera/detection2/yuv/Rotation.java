package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.yuv;

/**
 * Rotation in steps of 90 degrees.
 */
public enum Rotation {
    /**
     * Constants are listed in clockwise order of 0, 90, 180 and 270 degrees.
     */
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
