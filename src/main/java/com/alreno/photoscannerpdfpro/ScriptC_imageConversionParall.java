/*
 * Binds Java to the RenderScript script "imageconversionparall", loaded from
 * ImageConversionParallBitCode's 32- and 64-bit bitcode. It follows the pattern of
 * ScriptC_imageConversion but with its own slot numbers: setters write numbered globals through
 * setVar. convert launches ForEach slot 0 after checking that both Allocations are U8_4 and the
 * same shape, and forEachConversion launches slot 1 unchecked. Apart from Allocations, its globals
 * are scalars and double2 vectors, so no F64_4 element is built.
 */
package com.alreno.photoscannerpdfpro;

import android.renderscript.Allocation;
import android.renderscript.Double2;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

/*
 * This class represents a ScriptC, a compute script, written in RenderScript.
 * */


public class ScriptC_imageConversionParall
        extends ScriptC {
    public ScriptC_imageConversionParall (RenderScript rs)
    {
        super(rs, "imageconversionparall", ImageConversionParallBitCode.getBitCode32(), ImageConversionParallBitCode.getBitCode64());

        __ALLOCATION = Element.ALLOCATION(rs);
        // F64_2 types every packed vector here, and U8_4 is the element convert demands.
        __F64_2 = Element.F64_2(rs);
        __F64 = Element.F64(rs);
        __U32 = Element.U32(rs);
        __rgba = Element.U8_4(rs);
    }

    // ForEach slot of the conversion kernel.
    private int mExportForEachIdx_root = 0;

    private final static int mExportVarIdx_factor_ = 5;
    private double factor_;
    public synchronized void set_factor_(double v)

    {
        // Global 5 here, not 1 as in ScriptC_imageConversion: the point setters take slots 1 to 4,
        // so each constant must be checked against this script's own export order.
        setVar(mExportVarIdx_factor_, v);
        factor_ = v;
    }

    private final static int mExportVarIdx_width_ = 6;
    private long width_;
    public synchronized void set_width_(long v)
    {
        // Rewinds the packer shared with the other U32 setters before reuse; addU32 then rejects
        // values outside 0 to 4294967295.
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_width_, u32_fp);
        width_ = v;
    }

    private final static int mExportVarIdx_inputAllocation_ = 0;
    private Allocation inputAllocation_;
    public synchronized void set_inputAllocation_(Allocation v)
    {
        // Global 0; the script's other Allocation global is inAllocation at slot 10.
        setVar(mExportVarIdx_inputAllocation_, v);
        inputAllocation_ = v;
    }







    /*
     * Run the kernel over ain and write the result to aout; the two-argument form
     * passes no launch options.
     * -> Allocation ain: input Allocation
     * -> Allocation aout: output Allocation
     * -> Script.LaunchOptions sc: launch options
     * */
    public void convert(Allocation ain, Allocation aout)
    {
        // Null options launch over all of ain.
        convert(ain, aout, null);
    }
    public void convert(Allocation ain, Allocation aout, Script.LaunchOptions sc)
    {

        // ensure kernels are executed on the correct type of Allocation
        if (!ain.getType().getElement().isCompatible(__rgba))
        {
            // Any element other than four unsigned bytes, on either side, stops the launch before
            // forEach runs.
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!aout.getType().getElement().isCompatible(__rgba))
        {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // verify sizes of Allocations
        Type t0, t1;
        t0 = ain.getType();
        t1 = aout.getType();
        // Shapes must agree dimension by dimension: 100x50 against 50x100 has equal counts (5000)
        // but fails on X.
        if ((t0.getCount() != t1.getCount()) ||
                (t0.getX() != t1.getX()) ||
                (t0.getY() != t1.getY()) ||
                (t0.getZ() != t1.getZ()) ||
                (t0.hasFaces()   != t1.hasFaces())   ||
                (t0.hasMipmaps() != t1.hasMipmaps()))
        {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        /*
         * Formats of Allocations are compatible and dimensions match, so the kernel is run
         * over the input Allocation and its result is saved in the output Allocation.
         * */
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }


    private final static int mExportVarIdx_point1_ = 1;
    private Double2 point1_;
    public synchronized void set_point1_(Double2 point1_)
    {
        // The parameter shadows the field, so this. is needed to store it; point1_D is only
        // another reference to the same Double2.
        this.point1_ = point1_;
        Double2 point1_D = point1_;
        // 16 bytes fit the two doubles, and a new packer per call leaves the shared U32 packer
        // untouched.
        FieldPacker mExport_point1_ = new FieldPacker(16);
        mExport_point1_.addF64(point1_D);
        int[] mExport_point1_array_dims = {1};
        setVar(mExportVarIdx_point1_, mExport_point1_, __F64_2, mExport_point1_array_dims);
    }

    private final static int mExportVarIdx_height_ = 7;
    private long height_;
    public synchronized void set_height_(long v)
    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_height_, u32_fp);
        height_ = v;
    }

    private final static int mExportVarIdx_point2_ = 2;
    private Double2 point2_;
    public synchronized void set_point2_(Double2 point2_)
    {
        this.point2_ = point2_;
        Double2 point2_D = point2_;
        FieldPacker mExport_point2_ = new FieldPacker(16);
        mExport_point2_.addF64(point2_D);
        int[] mExport_point2_array_dims = {1};
        setVar(mExportVarIdx_point2_, mExport_point2_, __F64_2, mExport_point2_array_dims);
    }

    private final static int mExportVarIdx_depth_ = 8;
    private long depth_;
    public synchronized void set_depth_(long v)
    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_depth_, u32_fp);
        depth_ = v;
    }

    private final static int mExportVarIdx_point3_ = 3;
    private Double2 point3_;
    public synchronized void set_point3_(Double2 point3_)
    {
        this.point3_ = point3_;
        Double2 point3_D = point3_;
        FieldPacker mExport_point3_ = new FieldPacker(16);
        mExport_point3_.addF64(point3_D);
        int[] mExport_point3_array_dims = {1};
        setVar(mExportVarIdx_point3_, mExport_point3_, __F64_2, mExport_point3_array_dims);
    }

    private final static int mExportVarIdx_count_ = 9;
    private long count_;
    public synchronized void set_count_(long v)

    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_count_, u32_fp);
        count_ = v;
    }

    private final static int mExportVarIdx_point4_ = 4;
    private Double2 point4_;
    public synchronized void set_point4_(Double2 point4_)
    {
        this.point4_ = point4_;
        Double2 point4_D = point4_;
        FieldPacker mExport_point4_ = new FieldPacker(16);
        mExport_point4_.addF64(point4_D);
        int[] mExport_point4_array_dims = {1};
        setVar(mExportVarIdx_point4_, mExport_point4_, __F64_2, mExport_point4_array_dims);
    }





    // Exports of the parallelogram kernel, read by the conversion pass over the output cells.
    private int mExportForEachIdx_conversion = 1;

    private final static int mExportVarIdx_inAllocation = 10;
    private Allocation mExport_inAllocation;
    public synchronized void setInAllocation(Allocation v)
    {
        setVar(mExportVarIdx_inAllocation, v);
        mExport_inAllocation = v;
    }

    private final static int mExportVarIdx_origin = 11;
    private Double2 mExport_origin;
    /**
     * Global 11 in this script, while ScriptC_imageConversion's origin is at 3, so the two
     * bindings' constants are not interchangeable.
     */
    public synchronized void setOrigin(Double2 v)
    {
        mExport_origin = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF64(v);
        int[] dims = {1};
        setVar(mExportVarIdx_origin, fp, __F64_2, dims);
    }

    private final static int mExportVarIdx_lineVector = 12;
    private Double2 mExport_lineVector;
    public synchronized void setLineVector(Double2 v)
    {
        mExport_lineVector = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF64(v);
        int[] dims = {1};
        setVar(mExportVarIdx_lineVector, fp, __F64_2, dims);
    }

    private final static int mExportVarIdx_columnVector = 13;
    private Double2 mExport_columnVector;
    public synchronized void setColumnVector(Double2 v)
    {
        mExport_columnVector = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF64(v);
        int[] dims = {1};
        setVar(mExportVarIdx_columnVector, fp, __F64_2, dims);
    }

    private final static int mExportVarIdx_screenHeight = 14;
    private double mExport_screenHeight;
    /**
     * Sent as an 8-byte double through setVar(int, double), whereas ScriptC_imageConversion sends
     * screen height as an int. The Java type picks the overload and must match this script's
     * global.
     */
    public synchronized void setScreenHeight(double v)
    {
        setVar(mExportVarIdx_screenHeight, v);
        mExport_screenHeight = v;
    }

    private final static int mExportVarIdx_oldPictureHeight = 15;
    private int mExport_oldPictureHeight;
    /**
     * Picture sizes go as signed 32-bit ints, unlike width_ and height_, which are packed
     * unsigned.
     */
    public synchronized void setOldPictureHeight(int v)
    {
        setVar(mExportVarIdx_oldPictureHeight, v);
        mExport_oldPictureHeight = v;
    }

    private final static int mExportVarIdx_oldPictureWidth = 16;
    private int mExport_oldPictureWidth;
    public synchronized void setOldPictureWidth(int v)
    {
        setVar(mExportVarIdx_oldPictureWidth, v);
        mExport_oldPictureWidth = v;
    }

    private final static int mExportVarIdx_newPictureHeight = 17;
    private int mExport_newPictureHeight;
    public synchronized void setNewPictureHeight(int v)
    {
        setVar(mExportVarIdx_newPictureHeight, v);
        mExport_newPictureHeight = v;
    }

    private final static int mExportVarIdx_newPictureWidth = 18;
    private int mExport_newPictureWidth;
    public synchronized void setNewPictureWidth(int v)
    {
        setVar(mExportVarIdx_newPictureWidth, v);
        mExport_newPictureWidth = v;
    }

    private final static int mExportVarIdx_densityOldImage = 19;
    private Double2 mExport_densityOldImage;
    public synchronized void setDensityOldImage(Double2 v)
    {
        mExport_densityOldImage = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF64(v);
        int[] dims = {1};
        setVar(mExportVarIdx_densityOldImage, fp, __F64_2, dims);
    }

    /**
     * Runs the parallelogram kernel over every cell of aout; each cell samples inAllocation at
     * origin + lineVector*(x+0.5)/width + columnVector*(y+0.5)/height. ain only gives the launch
     * shape.
     */
    public void forEachConversion(Allocation ain, Allocation aout)
    {
        // Nothing checks ain or aout here. For example, with width 100, height 50, origin (10,
        // 20), lineVector (200, 0) and columnVector (0, 100), cell (0, 0) samples (11, 21) and
        // cell (99, 49) samples (209, 119).
        forEach(mExportForEachIdx_conversion, ain, aout, null);
    }

    // packer shared by all U32 setters
    private FieldPacker u32_fp;

    //RS Allocation and Element:
    private Element __ALLOCATION, __F64_2, __F64, __U32, __rgba;
}
