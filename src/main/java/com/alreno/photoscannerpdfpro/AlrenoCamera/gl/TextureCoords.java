package com.alreno.photoscannerpdfpro.AlrenoCamera.gl;

import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.yuv.Rotation;

/**
 * Texture coordinates for the full-screen quad of GlFrameProcessor (bottom-left, bottom-right,
 * top-left, top-right), 2 floats per vertex. Frame rows run top to bottom, so v is 1 at the
 * bottom of the quad.
 */
public class TextureCoords {

    public static final float[] DEFAULT = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    /**
     * Returns a new array; a flip mirrors u (horizontal) or v (vertical) after the rotation.
     */
    public static float[] forRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] base;
        switch (rotation) {
            case ROTATION_90:
                base = ROTATED_90;
                break;
            case ROTATION_180:
                base = ROTATED_180;
                break;
            case ROTATION_270:
                base = ROTATED_270;
                break;
            default:
                base = DEFAULT;
                break;
        }
        float[] coords = base.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) coords[i] = 1.0f - coords[i];
            if (flipVertical) coords[i + 1] = 1.0f - coords[i + 1];
        }
        return coords;
    }
}
