package com.alreno.photoscannerpdfpro.AlrenoCamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.support.v7.widget.PopupMenu;
import android.view.Surface;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.Utils.CapturedPhotoProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static camera set-up and capture for CameraAlrenoActivity, working on its static camera,
 * cameraParameters, previewSize and pictureSize.
 */
public class CameraHelper {

    public static boolean torchOn;
    public static boolean flashSupported;

    /**
     * Largest preview width asked for; detection scales every frame down to 320x240 anyway.
     */
    private static final int MAX_PREVIEW_WIDTH = 1280;

    /**
     * How many times the picture size was stepped down after running out of memory.
     */
    private static int pictureSizeSteps = 0;

    /**
     * The first back-facing camera, or 0 when none reports itself as back-facing.
     */
    public static int findBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return id;
        }
        return 0;
    }

    /**
     * Turns the preview to match the display and keeps the angle in
     * CameraAlrenoActivity.defaultRotation, which is also the rotation the captured JPEG needs.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int result = CameraAlrenoActivity.defaultRotation;
        if (cameraId < Camera.getNumberOfCameras()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (360 - (info.orientation + degrees) % 360) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }
        }
        CameraAlrenoActivity.defaultRotation = result;
        camera.setDisplayOrientation(result);
    }

    /**
     * Chooses the preview size (largest up to MAX_PREVIEW_WIDTH), the picture size (largest, one
     * step smaller per out-of-memory failure), continuous focus and the flash mode, and publishes
     * the chosen sizes in CameraAlrenoActivity. The caller applies the parameters to the camera.
     */
    public static void configureParameters(Camera.Parameters parameters, CameraAlrenoActivity activity) {
        Camera.Size preview = null;
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        if (previewSizes != null) {
            for (Camera.Size size : previewSizes) {
                if (size.width > MAX_PREVIEW_WIDTH) continue;
                if (preview == null || size.width * size.height > preview.width * preview.height) preview = size;
            }
        }
        if (preview != null) parameters.setPreviewSize(preview.width, preview.height);

        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        if (pictureSizes != null && !pictureSizes.isEmpty()) setPictureSize(parameters, pictureSizes);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        flashSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        if (flashSupported) {
            parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }

        CameraAlrenoActivity.previewSize = parameters.getPreviewSize();
        CameraAlrenoActivity.pictureSize = parameters.getPictureSize();
        AppData.logError(AppData.logTag, "preview " + CameraAlrenoActivity.previewSize.width + "x" + CameraAlrenoActivity.previewSize.height
                + ", picture " + CameraAlrenoActivity.pictureSize.width + "x" + CameraAlrenoActivity.pictureSize.height);
    }

    /**
     * Sets the largest of the sizes, one step smaller per out-of-memory failure.
     */
    private static void setPictureSize(Camera.Parameters parameters, List<Camera.Size> sizes) {
        List<Camera.Size> sorted = new ArrayList<>(sizes);
        Collections.sort(sorted, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                return Integer.compare(b.width * b.height, a.width * a.height);
            }
        });
        Camera.Size picture = sorted.get(Math.min(pictureSizeSteps, sorted.size() - 1));
        parameters.setPictureSize(picture.width, picture.height);
    }

    /**
     * Sets the torch to torchOn on the open camera and refreshes the flash button.
     */
    public static void applyFlashMode() {
        Camera camera = CameraAlrenoActivity.camera;
        if (camera != null && flashSupported) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                CameraAlrenoActivity.cameraParameters = parameters;
            } catch (RuntimeException e) {
                AppData.logError(AppData.logTag, "flash mode not applied: " + e);
            }
        }
        if (CameraAlrenoActivity.instance != null) CameraAlrenoActivity.instance.refreshFlashButton();
    }

    /**
     * Takes a JPEG and hands it with the corners (view pixels of a viewWidth x viewHeight view, or
     * null) to CapturedPhotoProcessor: a single shot opens the next screen, a batch shot is stored
     * as a page and the camera goes on. Throws when the camera cannot take the picture.
     */
    public static void takePictureWithContour(final int viewWidth, final int viewHeight, final Vector2d[] corners) {
        final CameraAlrenoActivity activity = CameraAlrenoActivity.instance;
        final boolean batch = CameraAlrenoActivity.captureMode == CameraAlrenoActivity.CaptureMode.BATCH
                || CameraAlrenoActivity.captureMode == CameraAlrenoActivity.CaptureMode.BATCH_APPLY;

        CameraAlrenoActivity.camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                activity.playShutterAnimation();
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (!batch) {
                    activity.bitmapFiles.processCapturedPhoto(activity, data, CameraAlrenoActivity.defaultRotation, corners, viewWidth, viewHeight);
                    return;
                }
                activity.bitmapFiles.processAndStore(data, CameraAlrenoActivity.defaultRotation, corners, viewWidth, viewHeight, activity,
                        new CapturedPhotoProcessor.ProcessCallback() {
                            @Override
                            public void onProcessed(Bitmap scaledBitmap, boolean failed) {
                                if (!failed) {
                                    activity.animateCapturedImage(scaledBitmap, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            activity.hidePreviewImage();
                                        }
                                    });
                                    activity.showBatchApply();
                                }
                                activity.hideProgress();
                                resetCamera();
                                CameraAlrenoActivity.capturing = false;
                            }
                        });
            }
        });
    }

    /**
     * After an out-of-memory failure: the next smaller picture size is written to
     * CameraAlrenoActivity.cameraParameters and used from then on.
     */
    public static void downscalePictureSize() {
        pictureSizeSteps++;
        Camera.Parameters parameters = CameraAlrenoActivity.cameraParameters;
        if (parameters == null || parameters.getSupportedPictureSizes() == null) return;
        setPictureSize(parameters, parameters.getSupportedPictureSizes());
        CameraAlrenoActivity.pictureSize = parameters.getPictureSize();
    }

    /**
     * Applies the current parameters again and restarts the preview, which stops after each
     * picture.
     */
    public static void resetCamera() {
        Camera camera = CameraAlrenoActivity.camera;
        if (camera == null) return;
        try {
            if (CameraAlrenoActivity.cameraParameters != null) camera.setParameters(CameraAlrenoActivity.cameraParameters);
            camera.startPreview();
        } catch (RuntimeException e) {
            AppData.logError(AppData.logTag, "camera reset failed: " + e);
        }
    }

    public static void forceShowMenuIcons(PopupMenu popupMenu) {
        CameraAlrenoActivity.showOptionalIcons(popupMenu);
    }
}
