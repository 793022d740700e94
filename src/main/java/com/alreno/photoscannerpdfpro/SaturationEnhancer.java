package com.alreno.photoscannerpdfpro;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/*
 * This class represents a ScriptC, a compute script, written in RenderScript: the colour filter.
 * Its kernel runs over a binarized copy of the page; where that copy is white the page turns
 * white, where it is black the pixel of the source page keeps its colour with the saturation
 * raised by multiplier percent.
 * */
public class SaturationEnhancer
        extends ScriptC {
    public SaturationEnhancer (RenderScript rs)
    {
        super(rs, "saturationenhancer", SaturationEnhancerBitCode.getBitCode32(), SaturationEnhancerBitCode.getBitCode64());
    }

    // ForEach slot of the kernel.
    private int mExportForEachIdx_root = 0;

    private final static int mExportVarIdx_sourceAllocation = 0;
    private Allocation mExport_sourceAllocation;
    public synchronized void setSourceAllocation(Allocation v)
    {
        setVar(mExportVarIdx_sourceAllocation, v);
        mExport_sourceAllocation = v;
    }

    private final static int mExportVarIdx_multiplier = 1;
    private float mExport_multiplier;
    public synchronized void setMultiplier(float v)
    {
        setVar(mExportVarIdx_multiplier, v);
        mExport_multiplier = v;
    }

    /*
     * Run the kernel over the binarized ain and write the coloured page to aout.
     * */
    public void runKernel(Allocation ain, Allocation aout)
    {
        forEach(mExportForEachIdx_root, ain, aout, null);
    }
}
