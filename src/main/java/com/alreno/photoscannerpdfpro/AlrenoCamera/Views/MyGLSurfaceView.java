package com.alreno.photoscannerpdfpro.AlrenoCamera.Views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

import java.util.Collections;

/**
 * GL surface showing the camera preview; it can also focus the camera on a point of the view.
 */
public class MyGLSurfaceView extends GLSurfaceView {

    /**
     * Half-size of the focus area, in the camera's -1000..1000 area coordinates.
     */
    private static final int FOCUS_AREA_HALF = 100;

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * x and y are view pixels; the point is mapped onto the camera sensor's area coordinates and,
     * when the camera supports focus areas, focused on.
     */
    public void setFocusPoint(float x, float y) {
        Camera camera = CameraAlrenoActivity.camera;
        if (camera == null || getWidth() == 0 || getHeight() == 0) return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() < 1) return;
            float[] point = {x / getWidth() * 2000f - 1000f, y / getHeight() * 2000f - 1000f};
            // Focus areas are in sensor coordinates: the view point is turned back by the
            // preview's display rotation.
            Matrix toSensor = new Matrix();
            toSensor.setRotate(-CameraAlrenoActivity.defaultRotation);
            toSensor.mapPoints(point);
            int areaX = clamp(Math.round(point[0]));
            int areaY = clamp(Math.round(point[1]));
            Rect area = new Rect(clamp(areaX - FOCUS_AREA_HALF), clamp(areaY - FOCUS_AREA_HALF),
                    clamp(areaX + FOCUS_AREA_HALF), clamp(areaY + FOCUS_AREA_HALF));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            AppData.logError(AppData.logTag, "focus failed: " + e);
        }
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
