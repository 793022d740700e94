package com.alreno.photoscannerpdfpro.AlrenoCamera;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.LaunchActivity3;
import com.alreno.photoscannerpdfpro.ForStartScreen.ResourceFlag;
import com.alreno.photoscannerpdfpro.Utils.PermissionChecker;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.CameraController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAlrenoActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(PermissionChecker.permissions);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        android.content.pm.ConfigurationInfo gl = new android.content.pm.ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** What the start screen prepares (settings, folders, a new current document), then the camera as it opens it. */
    private CameraAlrenoActivity startCamera() {
        android.app.Activity splash = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.alreno.photoscannerpdfpro.Settings.SettingsStore.loadFromActivity(splash);
        com.alreno.photoscannerpdfpro.Settings.AppFolders.initStorage(splash);
        com.alreno.photoscannerpdfpro.Archive.DocumentArchive.folderName = "Recent";
        com.alreno.photoscannerpdfpro.Archive.DocumentArchive.createDocument(splash);
        com.alreno.photoscannerpdfpro.ForDimensions.Dimensions.initialize_renderscript(app);
        Intent toCamera = new Intent(app, CameraAlrenoActivity.class).putExtra("came from", "LaunchActivity3");
        return Robolectric.buildActivity(CameraAlrenoActivity.class, toCamera).setup().get();
    }

    /** NV21 frame: a light page (Y=220) on a dark table (Y=40), chroma neutral. */
    static byte[] frame(int w, int h, int left, int top, int right, int bottom) {
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = (byte) (x >= left && x < right && y >= top && y < bottom ? 220 : 40);
        return nv21;
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void explore() throws Exception {
        CameraAlrenoActivity activity = startCamera();
        Camera.Size size = CameraAlrenoActivity.previewSize;
        System.out.println("preview " + size.width + "x" + size.height + " view " + CameraAlrenoActivity.contourView.getWidth() + "x" + CameraAlrenoActivity.contourView.getHeight());
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(activity.glView, "mRenderer");
        CameraController controller = (CameraController) field(activity, "contourDetector");
        byte[] f = frame(size.width, size.height, 160, 60, 480, 420);
        Vector2d[] pts = null;
        for (int i = 0; i < 40 && pts == null; i++) {
            shadowOf(CameraAlrenoActivity.camera).invokePreviewCallback(f);
            renderer.onDrawFrame(null);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            pts = controller.getContourPoints();
        }
        assertNotNull(pts);
        for (Vector2d p : pts) System.out.println(p.x + "," + p.y);
    }
}
