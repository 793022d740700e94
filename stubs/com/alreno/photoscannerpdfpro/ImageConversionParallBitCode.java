// Stand-in for ImageConversionParallBitCode, the class the RenderScript compiler generates from imageconversionparall.rs (the .rs
// source and its compiled bitcode are not in the tree). It carries no bitcode: on the JVM the
// RenderScript stand-in in stubs/rsjvm runs the "imageconversionparall" kernels in Java, found by the script name.
package com.alreno.photoscannerpdfpro;

public class ImageConversionParallBitCode {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
