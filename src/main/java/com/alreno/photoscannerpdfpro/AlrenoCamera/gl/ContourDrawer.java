/*
 * Draws a full-screen camera texture and then a four-sided outline over it in the accent colour,
 * using one shader program whose is_line uniform switches between sampling the texture and
 * emitting a flat colour. setContour writes the outline's corners into a direct vertex buffer and
 * restarts a fade. Passing null instead advances the fade-out, whose alpha is applied on the next
 * drawTexture. initialize must run on the GL thread before drawTexture does anything, and destroy
 * deletes the program again.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.gl;

import android.graphics.Color;
import android.opengl.GLES20;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

public class ContourDrawer {
    protected int frameWidth;
    protected int frameHeight;
    private boolean initialized;
    protected int programHandle;
    protected int colorUniform;
    /**
     * Bytes per vertex: three floats (x, y, z) of 4 bytes each, matching the layout of vertexData.
     */
    private final int vertexStride = 12;

    protected int lineFlagUniform;
    protected int textureUniform;
    protected int positionAttrib;
    protected int texCoordAttrib;
    private final String vertexShaderSource;
    private final String fragmentShaderSource;
    /**
     * Guarded by its own monitor. runPendingTasks drains it once the program is bound at the start
     * of each draw.
     */
    private final LinkedList<Runnable> pendingTasks;

    private FloatBuffer vertexBuffer;
    /**
     * RGBA channels in the range 0 to 1. The alpha slot is overwritten from alpha on every draw.
     */
    private float[] colorValues;
    private final ShortBuffer indexBuffer;
    /**
     * Eight vertices in clip space, forming four separate GL_LINES segments (0-1, 2-3, 4-5, 6-7).
     * Each corner appears twice because every segment needs its own endpoints. The initial values
     * trace the border of the whole clip-space square.
     */
    private float[] vertexData = new float[]{
            -1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
    };
    /**
     * Identity indices, so glDrawElements emits the four segment pairs in order.
     */
    private short[] indexData = new short[]{
            0, 1, 2, 3, 4, 5, 6, 7
    };


    private Contour contour;

    public ContourDrawer() {
        // The vertex shader passes positions through unchanged, so callers must supply clip-space
        // coordinates.
        this("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "precision highp float;\n" +
                        "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform vec4 vColor;" +
                        "uniform int is_line; \n" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = is_line == 1 ? vColor: texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}");
    }

    public ContourDrawer(String vertexShaderSource, String fragmentShaderSource) {
        colorValues = toColorArray(AppData.accentColor);
        contour=new Contour();
        // Fade state: the outline starts fully opaque and fades over 300 ms after the last
        // non-null contour.
        alpha=1;
        animStartTime = System.currentTimeMillis();
        float ANIM_DURATION = 300;
        animDuration = ANIM_DURATION;
        pendingTasks = new LinkedList<>();
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order. Its size is 24 floats × 4 bytes = 96 bytes. The index buffer below is 8 shorts ×
        // 2 bytes = 16 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                vertexData.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);


        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 2 bytes per short)
                indexData.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(indexData);
        indexBuffer.position(0);
    }

    /**
     * Each 0–255 channel is divided by 255, so red 255 becomes 1.0 and 128 becomes about 0.502.
     * The fourth entry is only a placeholder for alpha.
     */
    private static float[] toColorArray(int color){
        return new float[]{Color.red(color) / 255f,Color.green(color) / 255f,Color.blue(color) / 255f,0f};
    }

    /**
     * Discards queued tasks without running them.
     */
    public void clearTasks() {
        synchronized (pendingTasks) {
            if (pendingTasks!=null) {
                pendingTasks.clear();

            }
        }
    }

    public void setSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }
    float alpha;
    /**
     * Draws in two passes with the same program: the textured quad, then the outline. clearFrame
     * only toggles blending around the texture pass. The outline pass always blends so that alpha
     * can fade it.
     */
    public void drawTexture(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer,boolean clearFrame) {
        if (clearFrame) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glUseProgram(programHandle);
        // Tasks run after glUseProgram, so they see this program bound. This happens even when the
        // method then returns early because the drawer is not initialized.
        runPendingTasks();
        if (!initialized) {
            return;
        }
        GLES20.glUniform1i(lineFlagUniform,0);
        cubeBuffer.position(0);
        // Both buffers are read as tightly packed pairs of floats. The four-vertex strip below
        // therefore needs at least 8 floats in each buffer.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        // With -1 no texture is bound, and the sampler reads whatever unit 0 already holds.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureUniform, 0);
        }
        // Subclass hook that runs once attributes and texture are set and before the draw call.
        onDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (clearFrame) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Blending is still on, so an alpha near 0 makes the outline nearly invisible.
        colorValues[3]=alpha;
        GLES20.glUniform1i(lineFlagUniform,1);
        GLES20.glUniform4fv(colorUniform, 1, colorValues, 0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        // The position attribute is repointed to three floats per vertex with a 12-byte stride.
        // The texture-coordinate attribute is already disabled, so the shader's is_line branch
        // ignores it.
        GLES20.glVertexAttribPointer(positionAttrib, 3,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);

        // GL may clamp this width to the range the device supports.
        GLES20.glLineWidth(16);
        GLES20.glDrawElements(
                GLES20.GL_LINES, indexData.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisable(GLES20.GL_BLEND);

    }

    float animDuration;
    long animStartTime;
    /**
     * A null contour only advances the fade: progress is elapsed time divided by 300 ms. For
     * example, 150 ms after the last contour the progress is 0.5 and alpha is 0.5; at 300 ms or
     * later alpha is 0. A non-null contour resets the fade and writes the segments p1→p2, p2→p3,
     * p3→p4 and p4→p1 with z = 0.
     */
    public void setContour(Contour contour) {
        if (contour == null) {
            float anim_progress = (System.currentTimeMillis() - animStartTime) / animDuration;
            if (anim_progress>1) {
                alpha=0;
            }
            else {
                alpha = 1 - anim_progress;
            }
            return;
        }
        animStartTime = System.currentTimeMillis();
        alpha=1;
        this.contour.setContour(contour);
        vertexData[0]=this.contour.p1.x;
        vertexData[1]=this.contour.p1.y;
        vertexData[2]=0;

        vertexData[3]=this.contour.p2.x;
        vertexData[4]=this.contour.p2.y;
        vertexData[5]=0;

        // Each segment starts where the previous one ended, by copying that endpoint.
        vertexData[6]=this.vertexData[3];
        vertexData[7]=this.vertexData[4];
        vertexData[8]=this.vertexData[5];

        vertexData[9]=this.contour.p3.x;
        vertexData[10]=this.contour.p3.y;
        vertexData[11]=0;

        vertexData[12]=this.vertexData[9];
        vertexData[13]=this.vertexData[10];
        vertexData[14]=this.vertexData[11];

        vertexData[15]=this.contour.p4.x;
        vertexData[16]=this.contour.p4.y;
        vertexData[17]=0;

        vertexData[18]=this.vertexData[15];
        vertexData[19]=this.vertexData[16];
        vertexData[20]=this.vertexData[17];

        // The last segment returns to p1, which closes the shape.
        vertexData[21]=this.vertexData[0];
        vertexData[22]=this.vertexData[1];
        vertexData[23]=this.vertexData[2];

        // The previous put was followed by position(0), so this write overwrites from the start.
        // The rewind lets GL read from index 0.
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);
    }

    public final void initialize() {
        initProgram();
        initialized = true;
        onInitialized();
    }

    /**
     * These names must match the shader identifiers. GL returns -1 for a name that is not an
     * active attribute or uniform.
     */
    public void initProgram() {
        programHandle = GlUtils.linkProgram(vertexShaderSource, fragmentShaderSource);
        positionAttrib = GLES20.glGetAttribLocation(programHandle, "position");
        colorUniform = GLES20.glGetUniformLocation(programHandle,
                "vColor");
        lineFlagUniform = GLES20.glGetUniformLocation(programHandle, "is_line");
        textureUniform = GLES20.glGetUniformLocation(programHandle, "inputImageTexture");
        texCoordAttrib = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
        initialized = true;
    }

    public void onInitialized() {

    }

    /**
     * The flag is cleared first, so a later drawTexture stops after running pending tasks instead
     * of using the deleted program.
     */
    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(programHandle);
        onDestroy();
    }

    public void onDestroy() {

    }

    protected void onDraw() {

    }

    /**
     * Runs tasks in FIFO order under the lock. A task that throws has already been removed. The
     * method then stops, and the remaining tasks wait for the next draw.
     */
    protected void runPendingTasks() {
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                try {
                    pendingTasks.removeFirst().run();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    public int getProgram() {
        return programHandle;
    }
}
