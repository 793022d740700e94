// Stand-in for SaturationEnhancerBitCode, the class the RenderScript compiler generates from saturationenhancer.rs (the .rs
// source and its compiled bitcode are not in the tree). It carries no bitcode: on the JVM the
// RenderScript stand-in in stubs/rsjvm runs the "saturationenhancer" kernels in Java, found by the script name.
package com.alreno.photoscannerpdfpro;

public class SaturationEnhancerBitCode {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
