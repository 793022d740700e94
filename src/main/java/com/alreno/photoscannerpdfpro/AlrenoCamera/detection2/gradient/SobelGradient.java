/*
 * Computes an approximate gradient-magnitude image: Sobel derivatives along X and Y go into
 * reusable 16-bit scratch images, are converted to saturated 8-bit absolute values, and are
 * averaged with equal weights into the caller's output.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.gradient;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class SobelGradient {

    Mat gradX, gradY, absGradX, absGradY;

    public SobelGradient(int w, int h){
        gradX = new Mat(h, w, CvType.CV_16SC1);
        gradY = new Mat(h, w, CvType.CV_16SC1);
        absGradX = new Mat(h, w, CvType.CV_8UC1);
        absGradY = new Mat(h, w, CvType.CV_8UC1);

    }

    public void computeEdges(Mat srcRGB, Mat dst){
        // Sobel derivatives along X and Y (16-bit signed output, kernel size 3)
        Imgproc.Sobel(srcRGB, gradX, CvType.CV_16S, 1, 0, 3, 1.0, 0.0, Core.BORDER_DEFAULT);
        Imgproc.Sobel(srcRGB, gradY, CvType.CV_16S, 0, 1, 3, 1.0, 0.0, Core.BORDER_DEFAULT);
        /// Converting back to CV_8U
        Core.convertScaleAbs(gradX, absGradX);
        // Values above 255 saturate before averaging, e.g. gx=-300, gy=101 become 255 and 101 and
        // are blended to 178.
        Core.convertScaleAbs(gradY, absGradY);

        /// Total Gradient (approximate)
        Core.addWeighted(absGradX, 0.5, absGradY, 0.5, 0.0, dst);
    }
}
