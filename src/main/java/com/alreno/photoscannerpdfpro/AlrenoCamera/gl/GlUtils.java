/*
 * Compiles and links shader programs and uploads camera frames into a 2D texture. linkProgram
 * relies on compileShader for each stage, and every failure path deletes the GL objects it made
 * before returning 0, so callers only need to test for 0. updatePreviewTexture hands the texture
 * id back to the caller, who must pass it on each frame. It creates the texture on the first call
 * and overwrites the existing one on every later call.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.gl;

import android.hardware.Camera;
import android.opengl.GLES20;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

import java.nio.IntBuffer;

/**
 * Shader program and texture helpers; every call needs a current GL context.
 */
public class GlUtils {

    /**
     * Compiles both shaders and links them; returns 0 when a step fails.
     */
    public static int linkProgram(String vertexShaderSource, String fragmentShaderSource) {
        // The vertex shader is compiled first. If the fragment shader then fails, the vertex
        // shader is deleted so its handle is not left behind.
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        if (vertexShader == 0) return 0;
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // the shaders stay attached to the program until it is deleted
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // The link status is read before the shaders are released. A failed link logs the driver's
        // info log and deletes the program.
        if (linked[0] == 0) {
            AppData.logError(AppData.logTag, "program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Returns the shader handle, or 0 after logging the compile log and deleting the shader.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            AppData.logError(AppData.logTag, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Uploads one RGBA frame of the given size. With textureId -1 a texture is created first;
     * otherwise the existing one is overwritten. Returns the texture id to pass next time.
     */
    public static int updatePreviewTexture(IntBuffer data, Camera.Size size, int textureId) {
        // Rewinds the buffer so GL reads the frame from its first pixel, whatever reads came
        // before.
        data.position(0);
        if (textureId == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Linear filtering and clamp-to-edge with no mipmaps keep the texture complete in GLES
            // 2.0 for any frame size, including non-power-of-two sizes.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Allocates storage at this frame size. Later calls only overwrite it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size.width, size.height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
            return textures[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // glTexSubImage2D does not reallocate, so the frame must not be larger than the one the
        // texture was created with.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, size.width, size.height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        return textureId;
    }
}
