package com.alreno.photoscannerpdfpro.AlrenoCamera.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Compiles and links a program that draws in one uniform colour through a uMVPMatrix transform.
 * Needs a current GL context, so GlFrameProcessor builds it in onSurfaceCreated.
 */
public class SolidColorProgram {
    private final String vertexShaderSource="uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "void main() {" +
            "  gl_Position = uMVPMatrix * vPosition;" +
            "}";

    private final String fragmentShaderSource="precision mediump float;" +
            "uniform vec4 vColor;" +
            "void main() {" +
            "  gl_FragColor = vColor;" +
            "}";

    private final int program;

    private final FloatBuffer vertexBuffer;
    /**
     * One segment from (0,0) to (1,1), 3 floats per vertex to match the 12-byte stride.
     */
    private float[] vertices=new float[]{
            0,0,0,
            1,1,0,
    };

    private short[] indices = new short[]{0,1};
    /**
     * Opaque red as RGBA in 0..1.
     */
    private float color[] = {
            1f,0,0,1
    };
    private final int stride=12;
    private final ShortBuffer indexBuffer;

    public SolidColorProgram() {
        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                vertices.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(vertices);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);


        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 2 bytes per short)
                indices.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);

        // Both shaders must exist before attaching; linking combines them into the program handle.
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderSource);

        // create empty OpenGL ES Program
        program = GLES20.glCreateProgram();

        // add the vertex shader to program
        GLES20.glAttachShader(program, vertexShader);

        // add the fragment shader to program
        GLES20.glAttachShader(program, fragmentShader);

        // creates OpenGL ES program executables
        GLES20.glLinkProgram(program);
    }
    /**
     * Returns the GL shader name; the source is compiled in place.
     */
    private int compileShader(int type, String shaderCode){
        int shaders_id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaders_id, shaderCode);
        GLES20.glCompileShader(shaders_id);
        return  shaders_id;
    }

}
