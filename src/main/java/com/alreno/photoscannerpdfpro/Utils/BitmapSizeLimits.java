/*
 * Works out the largest bitmap side the device can display and the scale that keeps a bitmap
 * within it. init must run first; it fills the shared maxWidth and maxHeight, which it always sets
 * equal. getDownscaleFactor and getMegapixelScale read these limits and only shrink, never
 * returning a factor above 1.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.graphics.Bitmap;
import android.opengl.GLES10;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BitmapSizeLimits {
    private static boolean initialized;
    public static void init(){
        int[] maxTextureSize = new int[1];
        // Reads the texture limit of the GL context current on the calling thread. With no context
        // current, the array keeps its initial 0, which triggers the fallback.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        maxWidth =  maxTextureSize[0];
        maxHeight =  maxTextureSize[0];
        if( maxWidth ==0) {
            // no GL context: fall back to the largest pbuffer width over all EGL configs
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(dpy, version);

            int[] num_config = new int[1];
            // This first call passes a null array and only counts the configs, so the array below
            // can be sized.
            egl.eglGetConfigs(dpy, null, 0, num_config);

            int numConfigs = num_config[0];

            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglGetConfigs(dpy, configs, numConfigs, num_config);

            int[] value = new int[1];

            int maxweight = 0;
            for (int i=0; i<num_config[0]; i++) {
                egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                if (maxweight<value[0])
                    maxweight=value[0];
            }
            egl.eglTerminate(dpy);

            // The largest pbuffer width is used for both sides and is raised to at least 2048.
            maxWidth =  Math.max(maxweight, 2048);
            maxHeight =  maxWidth;
        }
        if ( maxWidth == 0) {
            maxWidth =  32000;
            maxHeight =  32000;
        }
        AppData.logError(AppData.logTag, "Max bitmap dimensions for displaying is : "+String.valueOf(maxWidth)+" X "+String.valueOf(maxHeight));
    }
    public static long maxWidth;
    public static long maxHeight;
    /**
     * Requires init to have run: with zero limits both ratios are infinite and the result is 0.
     * Example with limits of 4096: an 8192 by 3000 bitmap gives ratios 2 and about 0.73, so the
     * factor is min(0.5, about 1.37) = 0.5, bringing the longer side exactly to the limit.
     */
    public static float getDownscaleFactor(Bitmap bmp){
        float scaleX=bmp.getWidth()/(float)maxWidth;
        float scaleY=bmp.getHeight()/(float)maxHeight;
        if(scaleX<=1&&scaleY<=1) return 1;
        if(scaleX==scaleY) return 1/scaleX;
        return Math.min(1/scaleX, 1/scaleY);
    }
    public static float getMegapixelScale(Bitmap bmp){
        // This scale brings the area to about two million pixels. For example, a 4000 by 3000
        // bitmap has 12e6 pixels, giving sqrt(1/6), about 0.41.
        float sc=(float) Math.sqrt(2*1e6f / (bmp.getWidth()*bmp.getHeight()));
        // Bitmaps already under the area target are not enlarged; only the display limit applies.
        if(sc>=1) return getDownscaleFactor(bmp);
        return Math.min(sc, getDownscaleFactor(bmp));
    }
}
