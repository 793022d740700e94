/*
 * Sets up the GL camera preview. It checks for OpenGL ES 2.0, then creates the default
 * ContourDrawer, the GlFrameProcessor renderer and the RenderScript YUV converter sized to the
 * preview, and wires the renderer into a MyGLSurfaceView. startPreview attaches a new
 * SurfaceTexture to the camera and turns the camera orientation in degrees into a Rotation for the
 * renderer. Frames are drawn only on demand, when requestRender is called.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Views.MyGLSurfaceView;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.yuv.Rotation;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.yuv.YuvToRgbConverter;

import java.io.IOException;

public class GlPreviewFilter {

    /**
     * The converter is static, so each new instance replaces the one the renderer reads.
     */
    public GlPreviewFilter(final Context context, Camera.Size previewSize) {
        if (!isGlEs2Supported(context)) throw new IllegalStateException("OpenGL ES 2.0 is not supported on this phone.");
        this.context = context;
        contourDrawer = new ContourDrawer();
        renderer = new GlFrameProcessor(contourDrawer, context, previewSize);
        gpuImageProcessor = new YuvToRgbConverter(Dimensions.mRS);
        gpuImageProcessor.allocate(previewSize.width, previewSize.height);
    }

    public void requestRender() {
        if (glView != null) {
            glView.requestRender();
        }
    }

    private boolean isGlEs2Supported(Context context) {
        final ActivityManager actManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        final int glESVersion =
                actManager.getDeviceConfigurationInfo().reqGlEsVersion;
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0.
        return glESVersion >= 0x20000;
    }

    /**
     * glView must have been set through setGLView first.
     */
    public void setFocusPoint(float x, float y) {
        glView.setFocusPoint(x, y);
    }

    public static YuvToRgbConverter gpuImageProcessor;

    public final GlFrameProcessor renderer;
    public MyGLSurfaceView glView;
    /**
     * glGenTextures needs a current GL context on the calling thread. With a null camera, only the
     * orientation is applied.
     */
    public void startPreview(Camera camera, int cameraOrientation, boolean flippedHorizontally, boolean flippedVertically) {
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (camera != null) {
            final int oesTextureIndex[] = new int[1];
            GLES20.glGenTextures(1, oesTextureIndex, 0);
            renderer.surfaceTexture = new SurfaceTexture(oesTextureIndex[0]);
            try {
                camera.setPreviewTexture(renderer.surfaceTexture);
            } catch (IOException e1) {
                // If attaching fails, the error is passed on to the caller.
                throw new IllegalStateException("Could not attach the preview texture to the camera.", e1);
            }
        }
        Rotation rotation = Rotation.NORMAL;
        // Any value other than 90, 180 or 270 leaves the rotation at NORMAL.
        switch (cameraOrientation) {
            case 0:
                break;
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
        }
        renderer.setOrientation(rotation, flippedHorizontally, flippedVertically);
    }
    private final Context context;
    private ScaleType scaleType = ScaleType.CENTER_CROP;
    public ContourDrawer contourDrawer;
    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }
    /**
     * The client version and config chooser must be set before setRenderer. The config is 8 bits
     * per RGBA channel, a 16-bit depth buffer and no stencil.
     */
    public void setGLView(MyGLSurfaceView view) {
        glView = view;
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.RGBA_8888);
        glView.setRenderer(renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.requestRender();
    }

    /**
     * The renderer swaps drawers on the GL thread, and requestRender triggers the frame that
     * performs the swap.
     */
    public void setContourDrawer(ContourDrawer contourDrawer) {
        this.contourDrawer = contourDrawer;
        renderer.setContourDrawer(this.contourDrawer);
        requestRender();
    }
}
