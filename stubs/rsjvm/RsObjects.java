// Part of the RenderScript runtime stand-in (see ShadowRenderScriptJvm): the runtime's object table.
// The real runtime (libRS, the device's compute engine) is not on the JVM; here every Element, Type,
// Allocation and Script the framework classes create gets an id and a plain Java record.
package rsjvm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class RsObjects {
    private static final AtomicLong nextId = new AtomicLong(1000);
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    static long add(Object o) {
        long id = nextId.getAndIncrement();
        objects.put(id, o);
        return id;
    }

    static Object get(long id) {
        return objects.get(id);
    }

    static void remove(long id) {
        objects.remove(id);
    }

    /** An element: only its size in bytes matters to the kernels. */
    static final class Elem {
        final int bytes;
        Elem(int bytes) { this.bytes = bytes; }
    }

    /** A type: cell counts along x and y (0 along an axis counts as 1) and the cell size. */
    static final class Typ {
        final int x, y, z, cellBytes;
        Typ(int x, int y, int z, int cellBytes) {
            this.x = Math.max(x, 1); this.y = Math.max(y, 1); this.z = Math.max(z, 1); this.cellBytes = cellBytes;
        }
    }

    /** An allocation: its cells, row by row, in the runtime's byte layout (RGBA for pixels). */
    static final class Alloc {
        final int x, y, cellBytes;
        final byte[] data;
        Alloc(Typ t) {
            x = t.x; y = t.y * t.z; cellBytes = t.cellBytes;
            data = new byte[x * y * cellBytes];
        }

        /** The 4-byte cell at (cx, cy), read as Android colour ARGB; coordinates are clamped to the edges. */
        int getArgb(int cx, int cy) {
            cx = Math.min(Math.max(cx, 0), x - 1);
            cy = Math.min(Math.max(cy, 0), y - 1);
            int o = (cy * x + cx) * cellBytes;
            return ((data[o + 3] & 0xff) << 24) | ((data[o] & 0xff) << 16) | ((data[o + 1] & 0xff) << 8) | (data[o + 2] & 0xff);
        }

        void setArgb(int cx, int cy, int argb) {
            int o = (cy * x + cx) * cellBytes;
            data[o] = (byte) (argb >> 16);
            data[o + 1] = (byte) (argb >> 8);
            data[o + 2] = (byte) argb;
            data[o + 3] = (byte) (argb >>> 24);
        }
    }

    /** A script: its name (or intrinsic id) and its exported variables, by slot. */
    static final class Script {
        final String name;
        final int intrinsic;
        final Map<Integer, Object> vars = new ConcurrentHashMap<>();
        Script(String name, int intrinsic) { this.name = name; this.intrinsic = intrinsic; }

        double d(int slot) {
            Object v = vars.get(slot);
            if (v instanceof byte[]) return doubles(slot, 1)[0];
            return ((Number) v).doubleValue();
        }

        int i(int slot) {
            Object v = vars.get(slot);
            if (v instanceof byte[]) return ByteBuffer.wrap((byte[]) v).order(ByteOrder.LITTLE_ENDIAN).getInt();
            return ((Number) v).intValue();
        }

        long u32(int slot) {
            return i(slot) & 0xffffffffL;
        }

        float f(int slot) {
            return ((Number) vars.get(slot)).floatValue();
        }

        double[] doubles(int slot, int n) {
            ByteBuffer b = ByteBuffer.wrap((byte[]) vars.get(slot)).order(ByteOrder.LITTLE_ENDIAN);
            double[] r = new double[n];
            for (int k = 0; k < n; k++) r[k] = b.getDouble();
            return r;
        }

        Alloc alloc(int slot) {
            return (Alloc) get(((ObjRef) vars.get(slot)).id);
        }
    }

    /** A script variable bound to a runtime object. */
    static final class ObjRef {
        final long id;
        ObjRef(long id) { this.id = id; }
    }

    private RsObjects() {}
}
