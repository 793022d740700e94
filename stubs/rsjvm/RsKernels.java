// Part of the RenderScript runtime stand-in (see ShadowRenderScriptJvm): the kernels of the app's
// scripts, written in Java because their .rs sources and compiled bitcode are not in the tree, and
// the YUV-to-RGB intrinsic. Each kernel reads the script's exported variables by the slot numbers its
// ScriptC_* class declares.
//  - "imageconversion", slot 1: the perspective mapping of WorkWithPoints.RUNgetNewImage
//    (PerspectiveConversion_AndReturnToOldCS*) for every cell of the output.
//  - "imageconversionparall", slot 1: the parallelogram mapping (origin + line/column vectors).
//  - "saturationenhancer", slot 0: the colour filter over a binarized mask (see SaturationEnhancer).
package rsjvm;

import rsjvm.RsObjects.Alloc;
import rsjvm.RsObjects.Script;

final class RsKernels {
    static final int INTRINSIC_YUV_TO_RGB = 6;

    static void run(Script s, int slot, Alloc[] ins, Alloc out) {
        if (s.intrinsic == INTRINSIC_YUV_TO_RGB) {
            yuvToRgb(s, out);
        } else if ("imageconversion".equals(s.name) && slot == 1) {
            imageConversion(s, out);
        } else if ("imageconversionparall".equals(s.name) && slot == 1) {
            imageConversionParall(s, out);
        } else if ("saturationenhancer".equals(s.name) && slot == 0) {
            saturationEnhancer(s, ins[0], out);
        } else {
            throw new UnsupportedOperationException("no kernel " + s.name + "#" + slot + " in the RenderScript stand-in");
        }
    }

    /** Slots as declared in ScriptC_imageConversion. */
    private static void imageConversion(Script s, Alloc out) {
        Alloc in = s.alloc(15);
        double dX = s.d(16), dY = s.d(17);
        double[] origin = s.doubles(18, 2), m = s.doubles(19, 4), step = s.doubles(20, 2), leftUp = s.doubles(21, 2);
        int screenHeight = s.i(27);
        double[] density = s.doubles(28, 2);
        long mode = s.u32(29);
        for (int i = 0; i < out.y; i++)
            for (int j = 0; j < out.x; j++) {
                double vx = leftUp[0] + step[0] * ((float) j + 0.5f);
                double vy = leftUp[1] + step[1] * ((float) i + 0.5f);
                // mode 0: both vanishing points, 1: the Y one only, 2: the X one only
                double div = mode == 0 ? 1.0 + vx / dX + vy / dY : mode == 1 ? 1.0 + vy / dY : 1.0 + vx / dX;
                vx /= div;
                vy /= div;
                double gx = m[0] * vx + m[1] * vy + origin[0];
                double gy = m[2] * vx + m[3] * vy + origin[1];
                gy = screenHeight - gy;
                out.setArgb(j, i, in.getArgb((int) (gx * density[0]), (int) (gy * density[1])));
            }
    }

    /** Slots as declared in ScriptC_imageConversionParall. */
    private static void imageConversionParall(Script s, Alloc out) {
        Alloc in = s.alloc(10);
        double[] origin = s.doubles(11, 2), line = s.doubles(12, 2), column = s.doubles(13, 2);
        double screenHeight = s.d(14);
        int newHeight = s.i(17), newWidth = s.i(18);
        double[] density = s.doubles(19, 2);
        for (int i = 0; i < out.y; i++)
            for (int j = 0; j < out.x; j++) {
                double u = (j + 0.5) / newWidth, v = (i + 0.5) / newHeight;
                double px = origin[0] + line[0] * u + column[0] * v;
                double py = screenHeight - (origin[1] + line[1] * u + column[1] * v);
                out.setArgb(j, i, in.getArgb((int) (px * density[0]), (int) (py * density[1])));
            }
    }

    /** Slots as declared in SaturationEnhancer: 0 the colour source, 1 the multiplier (percent). */
    private static void saturationEnhancer(Script s, Alloc mask, Alloc out) {
        Alloc source = s.alloc(0);
        float k = 1f + s.f(1) / 100f;
        for (int y = 0; y < out.y; y++)
            for (int x = 0; x < out.x; x++) {
                if (((mask.getArgb(x, y) >> 16) & 0xff) >= 128) {
                    out.setArgb(x, y, 0xffffffff);
                    continue;
                }
                int c = source.getArgb(x, y);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                float grey = 0.299f * r + 0.587f * g + 0.114f * b;
                out.setArgb(x, y, 0xff000000 | (clamp(grey + (r - grey) * k) << 16) | (clamp(grey + (g - grey) * k) << 8) | clamp(grey + (b - grey) * k));
            }
    }

    /** NV21 input (Y plane, then interleaved V/U at half resolution) to RGBA cells, BT.601. */
    private static void yuvToRgb(Script s, Alloc out) {
        byte[] yuv = ((Alloc) RsObjects.get(((RsObjects.ObjRef) s.vars.get(0)).id)).data;
        int w = out.x, h = out.y;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int yy = (yuv[y * w + x] & 0xff) - 16;
                int uvIndex = w * h + (y >> 1) * w + (x & ~1);
                int v = (yuv[uvIndex] & 0xff) - 128, u = (yuv[uvIndex + 1] & 0xff) - 128;
                float luma = 1.164f * Math.max(yy, 0);
                out.setArgb(x, y, 0xff000000 | (clamp(luma + 1.596f * v) << 16)
                        | (clamp(luma - 0.813f * v - 0.391f * u) << 8) | clamp(luma + 2.018f * u));
            }
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }

    private RsKernels() {}
}
