// Stand-in for the device's OpenGL ES driver, which is not on these machines (Robolectric runs no GL):
// a Robolectric shadow of android.opengl.GLES10, registered in robolectric.properties, that answers the
// GL_MAX_TEXTURE_SIZE query as a phone's GPU does, so Utils.BitmapSizeLimits.init() gets its limit.
package gldevice;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10Device {
    /** The texture size limit of the stand-in GPU. */
    public static final int MAX_TEXTURE_SIZE = 4096;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES10.GL_MAX_TEXTURE_SIZE) params[offset] = MAX_TEXTURE_SIZE;
    }
}
