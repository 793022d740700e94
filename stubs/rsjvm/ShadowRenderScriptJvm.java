// Stand-in for the RenderScript runtime (libRS, the device's compute engine), which is not on the
// JVM: a Robolectric shadow of android.renderscript.RenderScript that answers the framework's native
// calls in Java. It keeps each Allocation's cells (RsObjects), copies them from and to Bitmaps and
// arrays, records each script's exported variables by slot, and runs the kernels of RsKernels.
// Robolectric's own ShadowRenderScript (extended here for the context creation) gives every object
// the id 1 and runs nothing. Registered in src/test/resources/robolectric.properties (shadows=), so
// the tests and the start both use it.
package rsjvm;

import android.graphics.Bitmap;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rsjvm.RsObjects.Alloc;
import rsjvm.RsObjects.Elem;
import rsjvm.RsObjects.ObjRef;
import rsjvm.RsObjects.Script;
import rsjvm.RsObjects.Typ;

@Implements(RenderScript.class)
public class ShadowRenderScriptJvm extends ShadowRenderScript {

    private static int dataTypeSize(long id) {
        for (Element.DataType dt : Element.DataType.values())
            if ((int) ReflectionHelpers.getField(dt, "mID") == id) return ReflectionHelpers.getField(dt, "mSize");
        return 4;
    }

    @Implementation
    @Override
    protected long rsnElementCreate(long con, long type, int kind, boolean norm, int vecSize) {
        return RsObjects.add(new Elem(dataTypeSize(type) * (vecSize == 3 ? 4 : vecSize)));
    }

    /**
     * Mipmap levels, cube faces and the YUV format are ignored here: the type gets only x by y by
     * z cells, with no room for extra levels or faces, unlike the device runtime.
     */
    @Implementation
    @Override
    protected long rsnTypeCreate(long con, long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
        return RsObjects.add(new Typ(x, y, z, ((Elem) RsObjects.get(eid)).bytes));
    }

    @Implementation
    @Override
    protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
        return RsObjects.add(new Alloc((Typ) RsObjects.get(type)));
    }

    @Implementation
    @Override
    protected long rsnAllocationCreateFromBitmap(long con, long type, int mip, Bitmap bmp, int usage) {
        long id = rsnAllocationCreateTyped(con, type, mip, usage, 0);
        rsnAllocationCopyFromBitmap(con, id, bmp);
        return id;
    }

    @Implementation
    @Override
    protected long rsnAllocationCreateBitmapBackedAllocation(long con, long type, int mip, Bitmap bmp, int usage) {
        return rsnAllocationCreateFromBitmap(con, type, mip, bmp, usage);
    }

    @Implementation
    protected void rsnAllocationCopyFromBitmap(long con, long alloc, Bitmap bmp) {
        Alloc a = (Alloc) RsObjects.get(alloc);
        int[] px = new int[a.x * a.y];
        bmp.getPixels(px, 0, a.x, 0, 0, a.x, a.y);
        for (int i = 0; i < px.length; i++) a.setArgb(i % a.x, i / a.x, px[i]);
    }

    @Implementation
    protected void rsnAllocationCopyToBitmap(long con, long alloc, Bitmap bmp) {
        Alloc a = (Alloc) RsObjects.get(alloc);
        int[] px = new int[a.x * a.y];
        for (int i = 0; i < px.length; i++) px[i] = a.getArgb(i % a.x, i / a.x);
        bmp.setPixels(px, 0, a.x, 0, 0, a.x, a.y);
    }

    @Implementation
    protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
        Alloc a = (Alloc) RsObjects.get(id);
        byte[] src = toBytes(d, sizeBytes);
        System.arraycopy(src, 0, a.data, off * a.cellBytes, Math.min(src.length, a.data.length - off * a.cellBytes));
    }

    @Implementation
    protected void rsnAllocationData2D(long con, long id, int xoff, int yoff, int mip, int face, int w, int h, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
        Alloc a = (Alloc) RsObjects.get(id);
        byte[] src = toBytes(d, sizeBytes);
        for (int row = 0; row < h; row++)
            System.arraycopy(src, row * w * a.cellBytes, a.data, ((yoff + row) * a.x + xoff) * a.cellBytes, w * a.cellBytes);
    }

    @Implementation
    protected void rsnAllocationRead(long con, long id, Object d, int dt, int mSize, boolean usePadding) {
        Alloc a = (Alloc) RsObjects.get(id);
        ByteBuffer b = ByteBuffer.wrap(a.data).order(ByteOrder.LITTLE_ENDIAN);
        if (d instanceof byte[]) b.get((byte[]) d, 0, Math.min(((byte[]) d).length, a.data.length));
        else if (d instanceof short[]) b.asShortBuffer().get((short[]) d, 0, Math.min(((short[]) d).length, a.data.length / 2));
        else if (d instanceof int[]) b.asIntBuffer().get((int[]) d, 0, Math.min(((int[]) d).length, a.data.length / 4));
        else if (d instanceof float[]) b.asFloatBuffer().get((float[]) d, 0, Math.min(((float[]) d).length, a.data.length / 4));
        else if (d instanceof long[]) b.asLongBuffer().get((long[]) d, 0, Math.min(((long[]) d).length, a.data.length / 8));
        else if (d instanceof double[]) b.asDoubleBuffer().get((double[]) d, 0, Math.min(((double[]) d).length, a.data.length / 8));
    }

    private static byte[] toBytes(Object d, int sizeBytes) {
        ByteBuffer b = ByteBuffer.allocate(sizeBytes).order(ByteOrder.LITTLE_ENDIAN);
        if (d instanceof byte[]) b.put((byte[]) d, 0, sizeBytes);
        else if (d instanceof short[]) b.asShortBuffer().put((short[]) d, 0, sizeBytes / 2);
        else if (d instanceof int[]) b.asIntBuffer().put((int[]) d, 0, sizeBytes / 4);
        else if (d instanceof float[]) b.asFloatBuffer().put((float[]) d, 0, sizeBytes / 4);
        else if (d instanceof long[]) b.asLongBuffer().put((long[]) d, 0, sizeBytes / 8);
        else if (d instanceof double[]) b.asDoubleBuffer().put((double[]) d, 0, sizeBytes / 8);
        return b.array();
    }

    @Implementation
    @Override
    protected long rsnScriptIntrinsicCreate(long con, int id, long eid) {
        return RsObjects.add(new Script(null, id));
    }

    @Implementation
    protected void rsnScriptSetVarI(long con, long id, int slot, int val) {
        ((Script) RsObjects.get(id)).vars.put(slot, val);
    }

    @Implementation
    protected void rsnScriptSetVarJ(long con, long id, int slot, long val) {
        ((Script) RsObjects.get(id)).vars.put(slot, val);
    }

    @Implementation
    protected void rsnScriptSetVarF(long con, long id, int slot, float val) {
        ((Script) RsObjects.get(id)).vars.put(slot, val);
    }

    @Implementation
    protected void rsnScriptSetVarD(long con, long id, int slot, double val) {
        ((Script) RsObjects.get(id)).vars.put(slot, val);
    }

    @Implementation
    protected void rsnScriptSetVarV(long con, long id, int slot, byte[] val) {
        ((Script) RsObjects.get(id)).vars.put(slot, val.clone());
    }

    @Implementation
    protected void rsnScriptSetVarVE(long con, long id, int slot, byte[] val, long e, int[] dims) {
        ((Script) RsObjects.get(id)).vars.put(slot, val.clone());
    }

    @Implementation
    protected void rsnScriptSetVarObj(long con, long id, int slot, long val) {
        ((Script) RsObjects.get(id)).vars.put(slot, new ObjRef(val));
    }

    /**
     * The launch limits and the params bytes are ignored, so each kernel runs over the whole
     * output allocation, where the device runtime would keep to the given range and pass the
     * parameters.
     */
    @Implementation
    protected void rsnScriptForEach(long con, long id, int slot, long[] ains, long aout, byte[] params, int[] limits) {
        Alloc[] ins = new Alloc[ains == null ? 0 : ains.length];
        for (int i = 0; i < ins.length; i++) ins[i] = (Alloc) RsObjects.get(ains[i]);
        RsKernels.run((Script) RsObjects.get(id), slot, ins, (Alloc) RsObjects.get(aout));
    }

    @Implementation
    protected void rsnObjDestroy(long con, long id) {
        RsObjects.remove(id);
    }
}
