/*
 * Configures the Robolectric device the app's start expects: mounted external storage, optionally
 * granted permissions, one back-facing camera at index 0, and OpenGL ES 2.0 in the configuration
 * that ActivityManager reports.
 */
package com.alreno.photoscannerpdfpro;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.os.Environment;

import com.alreno.photoscannerpdfpro.Utils.PermissionChecker;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The simulated phone the app runs on: mounted storage, a back camera and OpenGL ES 2.0. */
public class TestDevice {
    public static void prepare(Application app, boolean permissionsGranted) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only when asked; StartTest passes false and grants permissions per test.
        if (permissionsGranted) shadowOf(app).grantPermissions(PermissionChecker.permissions);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is 2.0.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
    }
}
