/*
 * Turns a YUV camera frame into packed 32-bit RGBA pixels with the RenderScript YUV-to-RGB
 * intrinsic. The constructor creates the script, allocate must then size the input, the output and
 * the buffer for one frame size, and convert runs once per frame. The script, allocations, buffer
 * and lock are static, so all instances share them and the latest constructor or allocate call
 * replaces them.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.yuv;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import java.nio.IntBuffer;

/**
 * Converts YUV camera frames to RGB pixels with the RenderScript YUV-to-RGB intrinsic.
 * The result is copied into {@link #outputBuffer}, guarded by {@link #lock}.
 */

public class YuvToRgbConverter {

    static ScriptIntrinsicYuvToRGB yuvScript;
    public static Allocation inputAllocation,outputAllocation;
    public static IntBuffer outputBuffer;
    public static Object lock = new Object();

    RenderScript renderScript;

    public YuvToRgbConverter(RenderScript renderScript) {
        this.renderScript = renderScript;
        yuvScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    public void allocate(int width, int height){

        Element elementUChar = Element.U8(renderScript);
        // One byte per luma pixel plus half that again for chroma, e.g. 640×480 gives 307200 +
        // 153600 = 460800 bytes.
        Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, elementUChar).setX(width * height * 3 / 2);
        inputAllocation = Allocation.createTyped(renderScript, yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);

        Element elementInt32 = Element.I32(renderScript);
        Type.Builder rgbaTypeBuilder = new Type.Builder(renderScript, elementInt32).setX(width).setY(height);
        outputAllocation = Allocation.createTyped(renderScript, rgbaTypeBuilder.create(), Allocation.USAGE_SCRIPT);
        // One int per pixel, matching the output allocation's width×height.
        outputBuffer = IntBuffer.allocate(width * height);

    }

    public void convert(byte[] input){

        inputAllocation.copyFromUnchecked(input);
        // Convert NV21 format YUV to RGB
        yuvScript.setInput(inputAllocation);
        yuvScript.forEach(outputAllocation);
        // Readers that synchronize on the same lock never see outputBuffer half-written.
        synchronized (lock) {
            if (outputBuffer != null) {
                try {
                    outputAllocation.copyTo(outputBuffer.array());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            renderScript.finish();
        }

    }
}
