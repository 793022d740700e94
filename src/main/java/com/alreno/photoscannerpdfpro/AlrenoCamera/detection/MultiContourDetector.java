/*
 * Runs three quadrilateral detectors over camera frames given as OpenCV Mats. By default it copies
 * the frame into BoofCV images and starts the square, closed-polygon and general detectors in
 * parallel on the AsyncTask pool, each with its own copies. When the square or polygon detector
 * reports a contour, its flag is set, and later frames run that detector alone, synchronously and
 * with drawing, until it returns null or fails its isFrameOnTime check. Square mode takes
 * precedence, and the general detector never sets a flag, so it runs only in the parallel round.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.graphics.Canvas;
import android.widget.SeekBar;

import boofcv.struct.image.GrayU8;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnContourListener;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MultiContourDetector {

    ContourDetector2 squareDetector;
    CcdDetector polygonDetector;
    GeneralContourDetector generalDetector;

    /**
     * Staging Mats that the parallel round copies the input frame into before filling the
     * per-detector buffers.
     */
    private Mat grayMatForSquares;
    private Mat grayMatForPolygons;
    private Mat sobelMatForGeneral;

    private GrayU8 grayImage;
    private GrayU8 cannyImage;
    private GrayU8 sobelImage;

    private GrayU8 grayImageForSquares;
    private GrayU8 grayImageForPolygons;
    private GrayU8 sobelImageForGeneral;

    /**
     * Set from async callbacks on the main thread and read in detect, hence volatile; while either
     * is true the parallel round is skipped.
     */
    private volatile boolean squareActive;
    private volatile boolean polygonActive;

    private int width, height;

    /**
     * CameraAlrenoActivity.instance must exist with the four tuning seek bars in its layout. Mats
     * are height rows by width columns of one 8-bit channel, matching the width×height GrayU8
     * buffers so that Mat.get copies a whole frame into a buffer's data array.
     */
    public MultiContourDetector(int width, int height){
        grayMatForSquares = new Mat(height, width, CvType.CV_8UC1);
        grayMatForPolygons = new Mat(height, width, CvType.CV_8UC1);
        sobelMatForGeneral = new Mat(height, width, CvType.CV_8UC1);

        grayImage = new GrayU8(width, height);
        cannyImage = new GrayU8(width, height);
        sobelImage = new GrayU8(width, height);

        grayImageForSquares = new GrayU8(width, height);
        grayImageForPolygons = new GrayU8(width, height);
        sobelImageForGeneral = new GrayU8(width, height);

        this.width = width;
        this.height = height;
        squareActive = false;
        polygonActive = false;

        squareDetector = new ContourDetector2(this.width, this.height);
        polygonDetector = new CcdDetector(this.width, this.height);
        generalDetector = new GeneralContourDetector(this.width, this.height);
        generalDetector.bindSeekBars(
                (SeekBar) CameraAlrenoActivity.instance.findViewById(R.id.seek_split_fraction),
                (SeekBar) CameraAlrenoActivity.instance.findViewById(R.id.seek_sides_fraction),
                (SeekBar) CameraAlrenoActivity.instance.findViewById(R.id.seek_iterations),
                (SeekBar) CameraAlrenoActivity.instance.findViewById(R.id.seek_min_length)
        );
    }

    /**
     * All three Mats must be width×height single-channel 8-bit. In the locked modes the listener
     * is called before detect returns; in the parallel round it is called later on the main
     * thread.
     */
    public void detect(Canvas canvas, final Mat gray_mat, Mat canny_mat, Mat sobel_mat, final OnContourListener listener){
        if (squareActive) {
            Contour square = null;
            gray_mat.get(0, 0, grayImage.getData());
            // Only the locked modes pass the canvas; the parallel round gives the detectors null,
            // so nothing is drawn there.
            square = squareDetector.detect(grayImage, canvas);
            if (square != null) {
                AppData.logError(AppData.contourBoofcvTestTag, "new contour!!! (white square detector)  - sync");
                squareActive = true;
                if (listener != null) listener.onContourChanged(square, width, height);
            } else {
                squareActive = false;
            }
            // Even after a hit, a failed time check ends square mode, so the next frame starts a
            // parallel round again.
            if (!squareDetector.isFrameOnTime()){
                AppData.logError(AppData.contourBoofcvTestTag, "WCD algorithm time test failed. Flag was reseted");
                squareActive = false;
            }
        } else if (polygonActive) {
            AppData.logError(AppData.contourBoofcvTestTag, "new contour!!! (closed polygon detector) - sync");
            Contour closedPolygon = null;
            gray_mat.get(0, 0, grayImage.getData());
            sobel_mat.get(0, 0, sobelImage.getData());
            // sobelImage serves as the edge image that contours are traced from, as in the
            // parallel round.
            closedPolygon = polygonDetector.detectContour(grayImage, sobelImage, canvas);
            if (closedPolygon != null) {
                polygonActive = true;
                if (listener != null) listener.onContourChanged(closedPolygon, width, height);
            } else {
                polygonActive = false;
            }
            if (!polygonDetector.isFrameOnTime()) {
                AppData.logError(AppData.contourBoofcvTestTag, "CCD algorithm time test failed. Flag was reseted");
                polygonActive = false;
            }
        } else {
            long startBoofcv = System.currentTimeMillis();
            long startCloning = System.currentTimeMillis();
            gray_mat.get(0, 0, grayImage.getData());
            sobel_mat.get(0, 0, sobelImage.getData());
            canny_mat.get(0, 0, cannyImage.getData());
            AppData.logError(AppData.testTimeTag, "convertion to boofcv (gray, sobel, canny) time = " + (System.currentTimeMillis() - startBoofcv));
            startCloning = System.currentTimeMillis();
            // Every detector gets images shared neither with the other detectors nor with the
            // caller's Mats, and the clones below copy them once more per task.
            gray_mat.copyTo(grayMatForSquares);
            gray_mat.copyTo(grayMatForPolygons);
            sobel_mat.copyTo(sobelMatForGeneral);
            grayMatForSquares.get(0, 0, grayImageForSquares.getData());
            grayMatForPolygons.get(0, 0, grayImageForPolygons.getData());
            sobelMatForGeneral.get(0, 0, sobelImageForGeneral.getData());
            AppData.logError(AppData.testTimeTag, "cloning (gray-twice, sobel-once, canny-once) time = " + (System.currentTimeMillis() - startCloning));
            long finished = System.currentTimeMillis();
            // The square task reads a copy of grayImageForSquares, which the next frame refills.
            squareDetector.detectAsync(grayImageForSquares.clone(), null, new OnContourListener() {
                @Override
                public void onContourChanged(Contour newContour, int imageWidth, int imageHeight) {
                    AppData.logError(AppData.contourBoofcvTestTag, "new contour!!! (white square detector)  - Async");
                    // From the next frame on, detect goes straight to the synchronous square
                    // branch.
                    squareActive = true;
                    if (listener != null) listener.onContourChanged(newContour, imageWidth, imageHeight);
                    if (!squareDetector.isFrameOnTime()){
                        AppData.logError(AppData.contourBoofcvTestTag, "WCD algorithm time test failed. Flag was reseted");
                        squareActive = false;
                    }
                }
            });
            // This reads copies of grayImageForSquares, the square copy, and of sobelImage, which is
            // passed as the edge image for contour extraction.
            polygonDetector.detectAsync(grayImageForSquares.clone(), sobelImage.clone(), null, new OnContourListener() {
                @Override
                public void onContourChanged(Contour newContour, int imageWidth, int imageHeight) {
                    AppData.logError(AppData.contourBoofcvTestTag, "new contour!!! (closed polygon detector) - Async");
                    // Polygon mode only takes effect while square mode is off, because detect
                    // tests squareActive first.
                    polygonActive = true;
                    if (listener != null) listener.onContourChanged(newContour, imageWidth, imageHeight);
                    if (!polygonDetector.isFrameOnTime()) {
                        AppData.logError(AppData.contourBoofcvTestTag, "CCD algorithm time test failed. Flag was reseted");
                        polygonActive = false;
                    }
                }
            });
            // FramePreprocessor hands its Sobel map in as canny_mat and its Canny map as sobel_mat,
            // so sobelImageForGeneral holds the Canny edges and cannyImage the gradient, which is
            // the order (gray, canny, sobel) of the general detector's parameters.
            generalDetector.detectAsync(grayImageForPolygons.clone(), sobelImageForGeneral.clone(), cannyImage.clone(), null, new OnContourListener() {
                @Override
                public void onContourChanged(Contour newContour, int imageWidth, int imageHeight) {
                    // No flag is set, so a general-detector hit does not change which branch the
                    // next frame takes.
                    AppData.logError(AppData.contourBoofcvTestTag, "new contour!!! (closed general case) - Async");
                    if (listener != null)
                        listener.onContourChanged(newContour, imageWidth, imageHeight);
                }
            });
        }
    }

    /**
     * Counts only the locked synchronous modes; async runs still in flight are not reflected.
     */
    public boolean isDetecting(){
        return squareActive || polygonActive;
    }

    public boolean isSquareDetecting() { return squareActive; }

    public boolean isPolygonDetecting() { return polygonActive; }

}
