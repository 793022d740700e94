/*
 * Binds Java to the RenderScript script "imageconversion", built from the 32- and 64-bit bitcode
 * that ImageConversionBitCode supplies. Each setter writes one value into a numbered global of the
 * script through setVar and keeps a Java-side copy. ForEach slot 0 runs through convert after
 * element and shape checks; slot 1 runs through forEachConversion without checks. A launch sees
 * the globals' current values, so the setters a kernel needs must be called before it runs. The
 * U32 setters share one packer, and all setters are synchronized on this object.
 */
package com.alreno.photoscannerpdfpro;

import android.renderscript.Allocation;
import android.renderscript.Double2;
import android.renderscript.Double4;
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


public class ScriptC_imageConversion
        extends ScriptC {
    public ScriptC_imageConversion (RenderScript rs)
    {
        // Passes the script name and both bitcode variants; the runtime loads the one that matches
        // the device's pointer width.
        super(rs, "imageconversion", ImageConversionBitCode.getBitCode32(), ImageConversionBitCode.getBitCode64());

        // Element descriptors are made once per RenderScript context. U8_4 is what convert demands
        // of both Allocations, and F64_2 and F64_4 type the packed double vectors.
        __ALLOCATION = Element.ALLOCATION(rs);
        __F64 = Element.F64(rs);
        __F64_2 = Element.F64_2(rs);
        __F64_4 = Element.F64_4(rs);
        __U32 = Element.U32(rs);
        __rgba = Element.U8_4(rs);
    }

    // ForEach slot of the conversion kernel.
    private int mExportForEachIdx_root = 0;

    private final static int mExportVarIdx_factor = 1;
    private double mExport_factor;
    /**
     * setVar(int, double) writes an 8-byte double into global 1, so the script's global must be a
     * double. Slot numbers follow the script's export order, not the order of the setters here
     * (factor 1, offset 2, origin 3), so a wrong constant writes to another global.
     */
    public synchronized void set_factor(double v)

    {
        setVar(mExportVarIdx_factor, v);
        mExport_factor = v;
    }

    private final static int mExportVarIdx_width = 6;
    private long mExport_width;
    /**
     * Packs v as an unsigned 32-bit value; addU32 rejects anything below 0 or above 4294967295,
     * such as -1, with IllegalArgumentException.
     */
    public synchronized void set_width(long v)
    {
        // reset rewinds the shared 4-byte packer to its start, so this value replaces the last
        // one. Without it, a second U32 call would not fit in the buffer.
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_width, u32_fp);
        mExport_width = v;
    }

    private final static int mExportVarIdx_inputAllocation = 0;
    private Allocation mExport_inputAllocation;
    /**
     * Binds an Allocation to global 0. Variable slots and ForEach slots are numbered separately,
     * so this has no tie to the root kernel's slot 0.
     */
    public synchronized void set_inputAllocation(Allocation v)
    {
        setVar(mExportVarIdx_inputAllocation, v);
        mExport_inputAllocation = v;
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
        // Null launch options let the kernel cover every cell of ain.
        convert(ain, aout, null);
    }
    public void convert(Allocation ain, Allocation aout, Script.LaunchOptions sc)
    {

        // ensure kernels are executed on the correct type of Allocation
        if (!ain.getType().getElement().isCompatible(__rgba))
        {
            // An element of four unsigned bytes passes this check; any other element, such as F32,
            // stops the launch before forEach runs.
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
        // Shapes must match, not just cell counts: a 640x480 ain and a 480x640 aout both hold
        // 307200 cells, yet they fail on X.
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



    private final static int mExportVarIdx_origin = 3;
    private Double2 mExport_origin;
    public synchronized void set_origin(Double2 v)
    {
        mExport_origin = v;
        // Two 8-byte doubles fill the 16-byte packer, and element F64_2 with dims {1} declares the
        // global as a single double2. Each vector setter packs into a fresh packer, so, unlike the
        // U32 setters, nothing needs resetting.
        FieldPacker origin_FP = new FieldPacker(16);
        origin_FP.addF64(v);
        int[] new_dim_origin = {1};
        setVar(mExportVarIdx_origin, origin_FP, __F64_2, new_dim_origin);
    }

    private final static int mExportVarIdx_transform= 4;
    private Double4 mExport_transform;
    public synchronized void set_transform(Double4 transform)
    {
        mExport_transform = transform;
        // Four doubles need 32 bytes, so a smaller packer could not hold the double4.
        FieldPacker transform_FP = new FieldPacker(32);
        transform_FP.addF64(transform);
        int[] new_dim_transform = {1};
        setVar(mExportVarIdx_transform, transform_FP, __F64_4, new_dim_transform);
    }

    private final static int mExportVarIdx_offset= 2;
    private double mExport_offset;
    public synchronized void set_offset(double offset)
    {
        setVar(mExportVarIdx_offset, offset);
        mExport_offset = offset;
    }


    private final static int mExportVarIdx_height = 7;
    private long mExport_height;
    public synchronized void set_height(long v)
    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_height, u32_fp);
        mExport_height = v;
    }

    private final static int mExportVarIdx_point2= 5;
    private Double2 mExport_point2;
    public synchronized void set_point2(Double2 point2)
    {
        mExport_point2 = point2;
        FieldPacker point2_FP = new FieldPacker(16);
        point2_FP.addF64(point2);
        int[] point2_dims = {1};
        setVar(mExportVarIdx_point2, point2_FP, __F64_2, point2_dims);
    }

    private final static int mExportVarIdx_depth = 8;
    private long mExport_depth;
    public synchronized void set_depth(long v)
    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_depth, u32_fp);
        mExport_depth = v;
    }

    /**
     * Global 12 comes after mode 10 and flags 11, so slots do not follow the order of the setters
     * in this class.
     */
    private final static int mExportVarIdx_point3 = 12;
    private Double2 mExport_point3;
    public synchronized void set_point3(Double2 point3)
    {
        mExport_point3 = point3;
        FieldPacker point3_FP = new FieldPacker(16);
        point3_FP.addF64(point3);
        int[] point3_dims = {1};
        setVar(mExportVarIdx_point3, point3_FP, __F64_2, point3_dims);
    }

    private final static int mExportVarIdx_count= 9;
    private long mExport_count;
    public synchronized void set_count(long v)

    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_count, u32_fp);
        mExport_count = v;
    }

    private final static int mExportVarIdx_point4= 13;
    private Double2 mExport_point4;
    public synchronized void set_point4(Double2 point4)
    {
        mExport_point4 = point4;
        FieldPacker point4_FP = new FieldPacker(16);
        point4_FP.addF64(point4);
        int[] point4_dims = {1};
        setVar(mExportVarIdx_point4, point4_FP, __F64_2, point4_dims);
    }

    private final static int mExportVarIdx_mode= 10;
    private long mExport_mode;
    public synchronized void set_mode(long v)

    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_mode, u32_fp);
        mExport_mode = v;
    }

    private final static int mExportVarIdx_flags= 11;
    private long mExport_flags;
    public synchronized void set_flags(long v)

    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_flags, u32_fp);
        mExport_flags = v;
    }

    private final static int mExportVarIdx_index= 14;
    private long mExport_index;
    public synchronized void set_index(long v)

    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_index, u32_fp);
        mExport_index = v;
    }





    // Exports of the perspective kernel, read by the conversion pass over the output cells.
    private int mExportForEachIdx_conversion = 1;

    private final static int mExportVarIdx_inAllocation = 15;
    private Allocation mExport_inAllocation;
    /**
     * Global 15 is a different global from inputAllocation at 0. Per forEachConversion, this is
     * the Allocation the perspective kernel samples, so it must be bound before that launch.
     */
    public synchronized void setInAllocation(Allocation v)
    {
        setVar(mExportVarIdx_inAllocation, v);
        mExport_inAllocation = v;
    }

    private final static int mExportVarIdx_vanishingDistanceX = 16;
    private double mExport_vanishingDistanceX;
    public synchronized void setVanishingDistanceX(double v)
    {
        setVar(mExportVarIdx_vanishingDistanceX, v);
        mExport_vanishingDistanceX = v;
    }

    private final static int mExportVarIdx_vanishingDistanceY = 17;
    private double mExport_vanishingDistanceY;
    public synchronized void setVanishingDistanceY(double v)
    {
        setVar(mExportVarIdx_vanishingDistanceY, v);
        mExport_vanishingDistanceY = v;
    }

    private final static int mExportVarIdx_newOriginCS = 18;
    private Double2 mExport_newOriginCS;
    public synchronized void setNewOriginCS(Double2 v)
    {
        mExport_newOriginCS = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF64(v);
        int[] dims = {1};
        setVar(mExportVarIdx_newOriginCS, fp, __F64_2, dims);
    }

    private final static int mExportVarIdx_matrixToGlobalCS = 19;
    private Double4 mExport_matrixToGlobalCS;
    public synchronized void setMatrixToGlobalCS(Double4 v)
    {
        mExport_matrixToGlobalCS = v;
        FieldPacker fp = new FieldPacker(32);
        fp.addF64(v);
        int[] dims = {1};
        setVar(mExportVarIdx_matrixToGlobalCS, fp, __F64_4, dims);
    }

    private final static int mExportVarIdx_stepForGrid = 20;
    private Double2 mExport_stepForGrid;
    public synchronized void setStepForGrid(Double2 v)
    {
        mExport_stepForGrid = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF64(v);
        int[] dims = {1};
        setVar(mExportVarIdx_stepForGrid, fp, __F64_2, dims);
    }

    private final static int mExportVarIdx_leftUp = 21;
    private Double2 mExport_leftUp;
    public synchronized void setLeftUp(Double2 v)
    {
        mExport_leftUp = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF64(v);
        int[] dims = {1};
        setVar(mExportVarIdx_leftUp, fp, __F64_2, dims);
    }

    private final static int mExportVarIdx_newPictureHeight = 22;
    private int mExport_newPictureHeight;
    /**
     * A Java int goes through setVar(int, int) as a signed 32-bit value, unlike width and height
     * above, which are packed unsigned. Each overload must match the global's declared type.
     */
    public synchronized void setNewPictureHeight(int v)
    {
        setVar(mExportVarIdx_newPictureHeight, v);
        mExport_newPictureHeight = v;
    }

    private final static int mExportVarIdx_newPictureWidth = 23;
    private int mExport_newPictureWidth;
    public synchronized void setNewPictureWidth(int v)
    {
        setVar(mExportVarIdx_newPictureWidth, v);
        mExport_newPictureWidth = v;
    }

    private final static int mExportVarIdx_oldPictureHeight = 24;
    private int mExport_oldPictureHeight;
    public synchronized void setOldPictureHeight(int v)
    {
        setVar(mExportVarIdx_oldPictureHeight, v);
        mExport_oldPictureHeight = v;
    }

    private final static int mExportVarIdx_oldPictureWidth = 25;
    private int mExport_oldPictureWidth;
    public synchronized void setOldPictureWidth(int v)
    {
        setVar(mExportVarIdx_oldPictureWidth, v);
        mExport_oldPictureWidth = v;
    }

    private final static int mExportVarIdx_screenWidth = 26;
    private int mExport_screenWidth;
    public synchronized void setScreenWidth(int v)
    {
        setVar(mExportVarIdx_screenWidth, v);
        mExport_screenWidth = v;
    }

    private final static int mExportVarIdx_screenHeight = 27;
    private int mExport_screenHeight;
    public synchronized void setScreenHeight(int v)
    {
        setVar(mExportVarIdx_screenHeight, v);
        mExport_screenHeight = v;
    }

    private final static int mExportVarIdx_densityOldImage = 28;
    private Double2 mExport_densityOldImage;
    public synchronized void setDensityOldImage(Double2 v)
    {
        mExport_densityOldImage = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF64(v);
        int[] dims = {1};
        setVar(mExportVarIdx_densityOldImage, fp, __F64_2, dims);
    }

    private final static int mExportVarIdx_conversionMode = 29;
    private long mExport_conversionMode;
    /**
     * Uses the same shared U32 packer as set_width; synchronized keeps another U32 setter from
     * resetting it mid-pack.
     */
    public synchronized void setConversionMode(long v)
    {
        if(u32_fp != null)u32_fp.reset();
        else u32_fp = new FieldPacker(4);
        u32_fp.addU32(v);
        setVar(mExportVarIdx_conversionMode, u32_fp);
        mExport_conversionMode = v;
    }

    /**
     * Runs the perspective kernel over every cell of aout; each cell samples inAllocation at the
     * point the settings above map it to. ain only gives the launch shape.
     */
    public void forEachConversion(Allocation ain, Allocation aout)
    {
        // Unlike convert, nothing checks the element type or shape of ain and aout, and no launch
        // options are passed. The launch therefore covers all of ain, and the caller must match
        // both Allocations to the kernel.
        forEach(mExportForEachIdx_conversion, ain, aout, null);
    }

    // packer shared by all U32 setters
    private FieldPacker u32_fp;

    //RS Allocation and Element:
    private Element __ALLOCATION, __F64, __F64_2, __F64_4, __U32, __rgba;
}
