package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.preprocessing;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ScanPreprocessor {
    
    // Ensures kernel sizes are always odd, as an even kernel size is invalid for some OpenCV functions.
    private static int makeOdd(int number) {
        return (number % 2 == 0) ? number + 1 : number;
    }
    
    public static void enhanceDocument(Mat src, Mat dst) {

        // Scale is taken from the longer side, so a 1600x1200 frame gives scaleFactor 2.0 and
        // every kernel size below doubles.
        float imageDim = Math.max(src.cols(), src.rows());
        float scaleFactor = imageDim / 800.0f; // Reference dimension for scaling

        // --- 1. Bilateral Filter ---
        // Purpose: To reduce noise while preserving sharp edges (like text or lines).
        // We scale the parameters to keep the effect consistent across different resolutions.
        double sigmaColor = (int) (scaleFactor * 75.0);
        // Both sigmas are truncated to whole numbers, so at scaleFactor 2.0 each is 150.
        double sigmaSpace = (int) (scaleFactor * 75.0);
        int d = (int) (9 * scaleFactor);
        // The filter diameter is clamped to the range [3, 25].
        d = Math.max(3, Math.min(d, 25));

        long t0 = System.currentTimeMillis();
        Imgproc.bilateralFilter(src, dst, d, sigmaColor, sigmaSpace);
        // The result of the first stage is written into 'dst' for further processing.
        AppData.logError(AppData.testTimeTag,"bilateralFilter = "+(System.currentTimeMillis()-t0));

        // --- 2. Adaptive Thresholding ---
        // Purpose: To convert the image to pure black and white (binary). This is excellent for
        // isolating text from a non-uniform background (e.g., paper).
        int blockSize = (int) (115 * scaleFactor);

        // Constant subtracted from the weighted neighbourhood mean.
        double C = 4.0;
        // At scaleFactor 1.0 this gives 115; at 0.5 it gives 57, and the odd value keeps the
        // neighbourhood centred on the pixel.
        blockSize = makeOdd(blockSize);

        long t1 = System.currentTimeMillis();
        // This is an "in-place" operation. It reads from 'dst' (which is currently holding the
        // filtered image) and writes its binary result back into the same 'dst' Mat.
        Imgproc.adaptiveThreshold(dst, dst, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, blockSize, C);
        AppData.logError(AppData.testTimeTag,"adaptiveThreshold = "+(System.currentTimeMillis()-t1));

        // --- 3. Median Blur ---
        // Purpose: To clean up "salt-and-pepper" noise (isolated fine-grained white/black pixels)
        // that are common artifacts after a thresholding step.
        int medianBlurKSize = (int) (11 * scaleFactor);
        // Without the floor of 3, small frames would give a kernel of 1 or 0 and the blur would do
        // nothing.
        medianBlurKSize = Math.max(3, medianBlurKSize);
        medianBlurKSize = makeOdd(medianBlurKSize);

        long t2 = System.currentTimeMillis();
        Imgproc.medianBlur(dst, dst, medianBlurKSize);
        AppData.logError(AppData.testTimeTag,"medianBlur = "+(System.currentTimeMillis()-t2));


        // Draws a closed rectangle along the image border.
        long t3 = System.currentTimeMillis();
        // The border line runs after thresholding and blurring, so it stays a solid 2-pixel black
        // frame in the edge input instead of being smoothed away.
        List<MatOfPoint> contourList = new ArrayList<>();
        MatOfPoint rectangleContour = new MatOfPoint();
        // The first point is repeated at the end so the path closes back at the origin.
        rectangleContour.fromList(Arrays.asList(
                new Point(0.0, 0.0),
                new Point(src.cols(), 0.0),
                new Point(src.cols(), src.rows()),
                new Point(0.0, src.rows()),
                new Point(0.0, 0.0)));
        contourList.add(rectangleContour);

        Imgproc.drawContours(dst, contourList, 0, new Scalar(0.0, 0.0, 0.0), 2); // Draw in black
        rectangleContour.release();
        AppData.logError(AppData.testTimeTag,"drawContours = "+(System.currentTimeMillis()-t3));

        long t5 = System.currentTimeMillis();
        // Canny runs in place on the binary image, so its output holds only the values 0 or 255.
        Imgproc.Canny(dst, dst, 200.0, 250.0);
        AppData.logError(AppData.testTimeTag,"Canny = "+(System.currentTimeMillis()-t5));

        long t6 = System.currentTimeMillis();
        float alpha = 1f / 255.0f;
        Mat linearKernel = Mat.ones(new Size(1.0, 1.0), CvType.CV_32FC1);
        // The only coefficient scales the edge map by 1/255.
        linearKernel.put(0, 0, new float[]{1.0f * alpha});
        // Filtering with a single 1/255 coefficient and depth -1 keeps the 8-bit type, so edge
        // pixels become 255/255 = 1 and the rest stay 0.
        Imgproc.filter2D(dst, dst, -1, linearKernel);
        linearKernel.release();
        AppData.logError(AppData.testTimeTag,"scale canny = "+(System.currentTimeMillis()-t6));
    }
}
