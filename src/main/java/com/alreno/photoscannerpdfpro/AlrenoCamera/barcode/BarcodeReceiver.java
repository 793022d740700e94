/*
 * Frames flow from receive, which drops a frame while a decode is running, after a hit, before
 * start or after stop, to a single worker thread that runs decode and then posts any hit to the UI
 * thread for the overlay. start must come first, since it sets the frame size used to check and
 * read each frame and creates the worker; stop shuts the worker down so later frames are ignored.
 * The reader and the frame size are used from the worker, while the busy and found flags are
 * written from both threads.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.barcode;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;

import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.ForBarcodeDetection.BarcodeGraphic;
import com.alreno.photoscannerpdfpro.ForBarcodeDetection.GraphicOverlay;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes barcodes in NV21 preview frames with ZXing, one frame at a time on a background thread
 * (frames arriving meanwhile are skipped), and hands the first barcode found to the overlay as a
 * Play services vision Barcode. After that it waits for the next start.
 */
public class BarcodeReceiver {

    private final MultiFormatReader reader = new MultiFormatReader();
    private ExecutorService executor;
    private Activity activity;
    private GraphicOverlay<BarcodeGraphic> overlay;
    private int frameWidth, frameHeight;
    /**
     * Set by the caller before queuing a decode and cleared by the worker when it ends, so at most
     * one decode is queued or running.
     */
    private volatile boolean busy;
    /**
     * Stays true after the first hit until start resets it, so one barcode is reported per start.
     */
    private volatile boolean found;

    public void start(Activity activity, GraphicOverlay overlay, Camera.Size size) {
        this.activity = activity;
        this.overlay = overlay;
        frameWidth = size.width;
        frameHeight = size.height;
        busy = false;
        found = false;
        // A fresh worker per start, because stop's shutdownNow leaves the old one unusable.
        executor = Executors.newSingleThreadExecutor();
        if (overlay != null) overlay.clear();
    }

    public void stop() {
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    public void receive(final byte[] frame) {
        // The field is read once so that the null check and execute use the same executor.
        final ExecutorService worker = executor;
        // The luminance source reads the first width*height bytes, the Y plane of an NV21 frame,
        // so shorter frames are skipped.
        if (worker == null || busy || found || frame.length < frameWidth * frameHeight) return;
        busy = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Barcode barcode = decode(frame);
                    if (barcode != null && !found) {
                        found = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (overlay == null) return;
                                overlay.clear();
                                overlay.add(new BarcodeGraphic(overlay, barcode), barcode);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    AppData.logError(AppData.logTag, "barcode decoding failed: " + e);
                } finally {
                    // Cleared in finally so that a failed decode does not block every later frame.
                    busy = false;
                }
            }
        });
    }

    private Barcode decode(byte[] frame) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, frameWidth, frameHeight,
                0, 0, frameWidth, frameHeight, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Runs whether or not a code was found, so the reused reader starts each frame clean.
            reader.reset();
        }
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        barcode.format = visionFormat(result.getBarcodeFormat());
        barcode.valueFormat = result.getText().matches("(?i)^https?://.*") ? Barcode.URL : Barcode.TEXT;
        barcode.rawBytes = result.getRawBytes();
        ResultPoint[] points = result.getResultPoints();
        // A result without points gives an empty array instead of null.
        barcode.cornerPoints = new Point[points == null ? 0 : points.length];
        for (int i = 0; i < barcode.cornerPoints.length; i++)
            barcode.cornerPoints[i] = toDisplay(points[i]);
        return barcode;
    }

    /**
     * Frame pixels to the displayed preview, which is turned by the camera's display orientation.
     */
    private Point toDisplay(ResultPoint point) {
        int x = (int) point.getX(), y = (int) point.getY();
        switch (CameraAlrenoActivity.defaultRotation) {
            // Example with a 640x480 frame and rotation 90: point (100, 50) maps to (480 - 50,
            // 100) = (430, 100).
            case 90: return new Point(frameHeight - y, x);
            case 180: return new Point(frameWidth - x, frameHeight - y);
            case 270: return new Point(y, frameWidth - x);
            default: return new Point(x, y);
        }
    }

    private static int visionFormat(BarcodeFormat format) {
        switch (format) {
            case QR_CODE: return Barcode.QR_CODE;
            case CODE_128: return Barcode.CODE_128;
            case CODE_39: return Barcode.CODE_39;
            case CODE_93: return Barcode.CODE_93;
            case CODABAR: return Barcode.CODABAR;
            case DATA_MATRIX: return Barcode.DATA_MATRIX;
            case EAN_13: return Barcode.EAN_13;
            case EAN_8: return Barcode.EAN_8;
            case ITF: return Barcode.ITF;
            case UPC_A: return Barcode.UPC_A;
            case UPC_E: return Barcode.UPC_E;
            case PDF_417: return Barcode.PDF417;
            case AZTEC: return Barcode.AZTEC;
            // Formats without a case here map to 0.
            default: return 0;
        }
    }
}
