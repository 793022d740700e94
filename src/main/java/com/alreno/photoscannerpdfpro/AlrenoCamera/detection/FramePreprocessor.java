/*
 * Turns each raw single-channel camera frame into the inputs a MultiContourDetector needs, then
 * runs it. processFrame copies the bytes into a full-size Mat, shrinks it to a fixed 320x240 and
 * box-blurs it; depending on what the pipeline is currently doing, it also builds a Canny edge map
 * and a Sobel gradient map from the blurred image. All Mats are allocated once in the constructor
 * and reused, so each frame overwrites the previous frame's data.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.graphics.Canvas;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.gradient.SobelGradient;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnContourListener;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class FramePreprocessor {
    private MultiContourDetector pipeline;
    private SobelGradient sobel;
    private Mat rawMat; // Mat to store the original camera preview frame.
    private Mat downscaledMat; // Mat to store resized frame.
    private Mat blurredMat; // Mat to store blurred frame.
    private Mat gradientMat; // Mat to store sobel edges.
    private Mat edgeMat; // Mat to store canny edges.
    private int width;
    private int height;

    public FramePreprocessor(int width, int height) {
        this.width = width;
        this.height = height;
        // The working size is fixed at 320x240 whatever the camera size, so a frame of another
        // aspect ratio is stretched when resized.
        int downscaledWidth = 320;
        int downscaledHeight = 240;
        this.pipeline = new MultiContourDetector(downscaledWidth, downscaledHeight);
        this.sobel = new SobelGradient(downscaledWidth, downscaledHeight);
        // Rows are height and columns width with one byte per pixel, matching a grayscale plane
        // laid out row by row.
        this.rawMat = new Mat(this.height, this.width, org.opencv.core.CvType.CV_8UC1); // Allocating memory for a Mat.
        this.downscaledMat = new Mat(downscaledHeight, downscaledWidth, org.opencv.core.CvType.CV_8UC1);
        this.blurredMat = new Mat(downscaledHeight, downscaledWidth, org.opencv.core.CvType.CV_8UC1);
        this.gradientMat = new Mat(downscaledHeight, downscaledWidth, org.opencv.core.CvType.CV_8UC1);
        this.edgeMat = new Mat(downscaledHeight, downscaledWidth, org.opencv.core.CvType.CV_8UC1);
    }

    private void preprocess(byte[] rawImageData) {
        long preprocessingTime = System.currentTimeMillis();
        // Filling Mat with the frame pixel data.

        long ptm;
        long start = System.currentTimeMillis();

        AppData.logError(AppData.contourTestTag, "general_case_core (Preview)");
        rawMat.put(0, 0, rawImageData);

        ptm = (System.currentTimeMillis() - start);

        AppData.logError(AppData.testTimeTag, "put bytes to Mat = " + ptm);

        // Downscaling.
        start = System.currentTimeMillis();
        Imgproc.resize(rawMat, downscaledMat, downscaledMat.size(), 0.0, 0.0, Imgproc.INTER_LINEAR);
        ptm = (System.currentTimeMillis() - start);

        AppData.logError(AppData.testTimeTag, "Downscaling = " + ptm);

        // Blurring
        start = System.currentTimeMillis();
        Imgproc.blur(downscaledMat, blurredMat, new org.opencv.core.Size(3, 3),
                new org.opencv.core.Point(0, 0), Core.BORDER_DEFAULT);
        ptm = (System.currentTimeMillis() - start);

        AppData.logError(AppData.testTimeTag, "Blur = " + ptm);

        // Canny Gradient
        start = System.currentTimeMillis();
        // Edge maps are computed only when the pipeline is not detecting squares, and the Sobel
        // map only when it is also not detecting polygons; a skipped map keeps the contents of the
        // last frame that filled it.
        if (!pipeline.isSquareDetecting()) {
            int lowThreshold = 60;
            // Canny thresholds keep a 1:3 ratio, here 60 and 180.
            int highThreshold = 3 * lowThreshold;

            Imgproc.Canny(blurredMat, edgeMat, lowThreshold, highThreshold);
            Mat dilateElement =
                    Mat.ones(new org.opencv.core.Size(1, 1), CvType.CV_32FC1);
            dilateElement.put(0, 0, new float[]{1 / 255f});
            // Convolving with a 1x1 kernel of 1/255 rescales the Canny output in place: an edge
            // pixel of 255 becomes 1 and background stays 0, leaving a 0/1 map in the same 8-bit
            // type.
            Imgproc.filter2D(edgeMat, edgeMat, -1, dilateElement);
            dilateElement.release();
            ptm = (System.currentTimeMillis() - start);

            AppData.logError(AppData.testTimeTag, "Canny = " + ptm);

            // Sobel Gradient.
            start = System.currentTimeMillis();
            if (!pipeline.isPolygonDetecting()) {
                sobel.computeEdges(blurredMat, gradientMat);
                ptm = (System.currentTimeMillis() - start);

                AppData.logError(AppData.testTimeTag, "Sobel = " + ptm);
            }
        }
        AppData.logError(AppData.testTimeTag, "preprocessing time = " + (System.currentTimeMillis() - preprocessingTime));
    }

    public void processFrame(Canvas canvas, byte[] rawImageData, final OnContourListener listener) {
        AppData.logError(AppData.testTimeTag, " ---------------- NEW FRAME -------------- ");
        long start = System.currentTimeMillis();
        preprocess(rawImageData);
        // The detector receives the downscaled but unblurred frame, while the edge and gradient
        // maps come from the blurred one.
        pipeline.detect(canvas, downscaledMat, gradientMat, edgeMat, listener);
        // Total frame time is logged only while the pipeline reports that it is detecting.
        if (pipeline.isDetecting())
            AppData.logError(AppData.testTimeTag, " __________ frame time = " + (System.currentTimeMillis() - start));
    }
}
