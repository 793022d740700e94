// Part of the RenderScript runtime stand-in (see ShadowRenderScriptJvm): a Robolectric shadow of
// android.renderscript.ScriptC. The framework refuses ScriptC where the runtime library "RS" cannot
// be loaded (always, on the JVM) and needs the app's code cache dir; here a script is created in
// the runtime stand-in under its resource name, whose kernels RsKernels runs.
package rsjvm;

import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScriptC.class)
public class ShadowScriptCJvm {

    @Implementation
    protected static long internalStringCreate(RenderScript rs, String resName, byte[] bitcode) {
        return RsObjects.add(new RsObjects.Script(resName, 0));
    }
}
