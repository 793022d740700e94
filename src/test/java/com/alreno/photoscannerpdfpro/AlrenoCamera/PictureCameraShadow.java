package com.alreno.photoscannerpdfpro.AlrenoCamera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test camera: Robolectric's ShadowCamera answers takePicture with an empty JPEG; with nextJpeg
 * set, the picture callback gets those bytes instead, as a real sensor would deliver them.
 * Registered in robolectric.properties so every test keeps one sandbox.
 */
@Implements(Camera.class)
public class PictureCameraShadow extends ShadowCamera {
    public static byte[] nextJpeg;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (nextJpeg == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(nextJpeg, camera);
    }
}
