package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.gradient;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class SobelGradient {

    Mat gradX, gradY, absGradX, absGradY;

    /**
     * Buffers are allocated once for a fixed frame size; computeEdges expects input of exactly h
     * rows and w columns.
     */
    public SobelGradient(int w, int h){
        // Type 3 = 16-bit signed, single channel
        gradX = new Mat(h, w, 3);
        gradY = new Mat(h, w, 3);
        // Type 0 = 8-bit unsigned, single channel
        absGradX = new Mat(h, w, 0);
        absGradY = new Mat(h, w, 0);

    }

    public void computeEdges(Mat srcRGB, Mat dst){
        // Sobel derivatives along X and Y (16-bit signed output, kernel size 3, border type 4)
        Imgproc.Sobel(srcRGB, gradX, 3, 1, 0, 3, 1.0, 0.0, 4);
        Imgproc.Sobel(srcRGB, gradY, 3, 0, 1, 3, 1.0, 0.0, 4);
        /// Converting back to CV_8U
        Core.convertScaleAbs(gradX, absGradX);
        Core.convertScaleAbs(gradY, absGradY);

        /// Total Gradient (approximate)
        Core.addWeighted(absGradX, 0.5, absGradY, 0.5, 0.0, dst);
    }
}
