/*
 * Drives the scanner camera preview. start wires a camera to a GL preview filter, a barcode
 * receiver and a frame preprocessor, and stop or releaseCamera tear that down. Each camera frame
 * goes from PreviewFrameCallback into the renderer. Frames the renderer hands back through its
 * frame listener reach handleFrame, which sends them to the barcode receiver or the contour
 * detector depending on barcodeMode. Contours come back through contourListener, which maps them
 * to view coordinates, stores a copy under contourLock for getContourPoints, gives them to the
 * renderer to draw and fires the auto-shot. handleFrame and the callbacks use processor and
 * contourDetector, which are only assigned in start.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;

import com.alreno.photoscannerpdfpro.ForBarcodeDetection.GraphicOverlay;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.AlrenoCamera.ContourTracker;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Views.MyGLSurfaceView;
import com.alreno.photoscannerpdfpro.AlrenoCamera.barcode.BarcodeReceiver;
import com.alreno.photoscannerpdfpro.AlrenoCamera.canvas.CanvasHolder;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection.FramePreprocessor;
import com.alreno.photoscannerpdfpro.AlrenoCamera.gl.GlFrameProcessor;
import com.alreno.photoscannerpdfpro.AlrenoCamera.gl.GlPreviewFilter;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.CornerSorter;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnContourListener;

public class CameraController {

    private Context context;
    private Camera camera;
    private Camera.Size previewSize;

    private BarcodeReceiver barcodeReceiver;
    private boolean barcodeMode;

    public GlPreviewFilter processor;
    public FramePreprocessor contourDetector;
    private Contour contour;

    /**
     * Guards teardown so stop and releaseCamera do not interleave; Java locks are reentrant, so
     * stop can call releaseCamera while already holding it.
     */
    private final Object stateLock = new Object();
    /**
     * Set at the end of each contour callback; volatile so getLastContourTime can read it from
     * another thread without taking contourLock.
     */
    private volatile long lastContourTime;
    /**
     * Guards the stored contour and the steady-run reset, so getContourPoints copies a contour the
     * listener is not replacing at the same moment.
     */
    private Object contourLock = new Object();

    /**
     * Auto-shot takes the picture once the contour has stayed in the same place this long, in ms.
     */
    private static final long AUTO_SHOT_STEADY_TIME = 1000;
    /**
     * Time the current run of matching contours began; the listener resets it whenever the run
     * breaks.
     */
    private long steadySince;
    /**
     * Limits the auto-shot to one picture per steady run; only a break in the run clears it.
     */
    private boolean autoShotTaken;

    public void stop() {
        synchronized (stateLock) {
            releaseCamera();

            if (barcodeReceiver != null) {
                barcodeReceiver.stop();
            }
        }
    }

    /**
     * The detector and barcode receiver are sized from the preview size before the camera callback
     * is installed, and the GL filter is built before its renderer gets the ready and frame
     * listeners. A failure to load OpenCV is only logged, and start carries on.
     */
    public void start(Camera camera, Activity activity, Camera.Size size, GraphicOverlay barcodeOverlay) {
        try {
            nu.pattern.OpenCV.loadLocally();
        } catch (UnsatisfiedLinkError e) {
            AppData.logError(AppData.logTag, "opencv");
        }

        this.camera = camera;

        context = activity;

        previewSize = size;
        contourDetector = new FramePreprocessor(size.width, size.height);

        barcodeReceiver = new BarcodeReceiver();
        barcodeReceiver.start(activity, barcodeOverlay, size);

        this.camera.setPreviewCallback(new PreviewFrameCallback());

        Display display = activity.getWindowManager().getDefaultDisplay();
        // Only ROTATION_90 counts as landscape and gives display orientation 0; every other
        // rotation gets 90.
        boolean landscape = display.getRotation() == Surface.ROTATION_90;
        int displayOrientation = landscape ? 0 : 90;
        processor = new GlPreviewFilter(activity, size);
        if(processor.glView == null) processor.setGLView((MyGLSurfaceView) activity.findViewById(R.id.OpenGL_filter_view));
        // Width and height are swapped because contours are drawn in portrait, where the preview's
        // height spans the view's width.
        processor.contourDrawer.setSize(size.height, size.width);
        processor.startPreview(this.camera, displayOrientation, false, false);

        // On GL readiness the scaling is recomputed and the contour drawer set up again.
        GlFrameProcessor.setReadyCallback(new GlFrameProcessor.ReadyCallback() {
            @Override
            public void onReady() {
                processor.renderer.updateBuffers();
                processor.setContourDrawer(processor.contourDrawer);
            }
        });


        // Frames handed back by the renderer reach handleFrame here; a null frame is logged and
        // skipped.
        processor.renderer.setPreviewListener(new GlFrameProcessor.FrameCallback() {
            @Override
            public void onPreviewFrame(byte[] frame, CanvasHolder canvasHolder) {
                if (frame != null) {
                    handleFrame(frame, canvasHolder);
                } else {
                    AppData.logError(AppData.logTag, "null preview data in onDrawCall()");
                }
            }
        });
    }

    private OnContourListener contourListener = new OnContourListener() {
        @Override
        public void onContourChanged(Contour displayContour, int imageWidth, int imageHeight) {
            AppData.logError(AppData.contourTestTag, "new non-null contour");
            Contour contour=new Contour(displayContour);

            // rotate the contour into portrait orientation, then scale it to the view
            contour.rotateAndOffset(90, new Vector2d(imageHeight, 0));

            int targetWidth = CameraAlrenoActivity.contourView.getWidth();
            int targetHeight = CameraAlrenoActivity.contourView.getHeight();
            // After the rotation, x spans the image height and y the image width. Example: a
            // 1280x720 image (imageWidth 1280, imageHeight 720) in a 1080x1920 view gives an x
            // scale of 1080/720 = 1.5 and a y scale of 1920/1280 = 1.5.
            contour.scale_contour_angles(targetWidth/ (float)imageHeight, targetHeight/(float)imageWidth);

            contour.calculateDistanceToCenterOfScreen(targetWidth, targetHeight);
            contour.calculateLengthsAndAngles();
            contour.calculateArea();

            // Sorting uses the view size, so it has to run after the scaling step.
            CornerSorter.sortContourCorners(contour, targetWidth, targetHeight);

            long now = System.currentTimeMillis();

            synchronized (contourLock) {
                // The auto-shot run starts over when the contour moved or was lost for as long.
                if (CameraController.this.contour == null || now - lastContourTime > AUTO_SHOT_STEADY_TIME
                        || !ContourTracker.matches(contour, CameraController.this.contour)) {
                    steadySince = now;
                    autoShotTaken = false;
                }
                CameraController.this.contour = new Contour(contour);
            }
            lastContourTime = now;
            processor.renderer.updateContour(contour);

            // Example: matching contours at 0, 400, 800 and 1000 ms start the run at 0, so the
            // shot fires at 1000. Later matching contours leave autoShotTaken set and fire nothing
            // until the run breaks.
            if (CameraAlrenoActivity.autoShotEnabled && !autoShotTaken && now - steadySince >= AUTO_SHOT_STEADY_TIME) {
                autoShotTaken = true;
                // The cast throws ClassCastException if start was given another activity type.
                // takePicture is posted to the UI thread because this callback runs on whatever
                // thread the detector uses.
                final CameraAlrenoActivity cameraScreen = (CameraAlrenoActivity) context;
                cameraScreen.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraScreen.takePicture();
                    }
                });
            }
        }
    };

    /**
     * Clears the drawn contour before each frame. In barcode mode it stays cleared; otherwise
     * contourListener draws a new one when the detector reports it. Anything thrown by the barcode
     * receiver, Errors included, is caught and logged.
     */
    private void handleFrame(byte[] frame, CanvasHolder canvasHolder) {
        processor.renderer.updateContour((Contour) null);
        if (barcodeMode) {
            try {
                barcodeReceiver.receive(frame);
            } catch (Throwable t) {
                AppData.logError(AppData.logTag, "Exception thrown from barcode receiver.");
            }
        } else {
            detectContour(frame, canvasHolder);
        }
    }

    private void detectContour(byte[] frame, CanvasHolder canvasHolder) {
        AppData.logError(AppData.logTag,"apply contour detector processor");
        // A missing canvas holder is passed on as a null canvas instead of skipping detection.
        contourDetector.processFrame(canvasHolder != null ? canvasHolder.getCanvas() : null, frame, contourListener);
    }

    /**
     * Camera-side entry point. Frames are dropped while a picture is being captured; otherwise the
     * frame goes to the renderer and a render is requested.
     */
    private class PreviewFrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] frame, Camera camera) {
            if(CameraAlrenoActivity.capturing) return;

            processor.renderer.setPreviewFrame(frame);
            processor.requestRender();
        }
    }

    /**
     * Can run more than once, because camera is set to null after release and a later call skips
     * the camera steps. A failure to release the surface texture is printed and does not block the
     * camera release below.
     */
    public void releaseCamera() {
        try{
            if(processor!=null)
                if(processor.renderer!=null)
                    processor.renderer.surfaceTexture.release();
        }
        catch(Exception e){e.printStackTrace();}

        synchronized (stateLock) {
            try {
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);

                    try {
                        // If detaching the texture fails, the failure is logged and release still
                        // goes ahead.
                        camera.setPreviewTexture(null);
                    } catch (Exception e) {
                        AppData.logError(AppData.logTag, "Failed to clear camera preview: " + e);
                    }

                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                AppData.logError(AppData.logTag, "Failed to clear camera preview: " + e);
            }
        }
    }

    /**
     * Callers can compare this with the current time to see how fresh the stored contour is; it is
     * 0 before any contour arrives.
     */
    public long getLastContourTime() {
        return lastContourTime;
    }

    /**
     * Returns null until the first contour arrives. The copy is taken under contourLock, so the
     * caller gets the points of one complete contour.
     */
    public Vector2d[] getContourPoints(){
        synchronized (contourLock) {
            return (contour == null) ? null : new Contour(contour).to_Vector_array();
        }
    }

    public boolean isBarcodeMode() {
        return barcodeMode;
    }

    /**
     * Takes effect from the next frame that handleFrame receives.
     */
    public void toggleBarcodeMode() {
        barcodeMode = !barcodeMode;
    }
}
