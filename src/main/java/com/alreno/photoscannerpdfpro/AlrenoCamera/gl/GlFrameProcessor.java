/*
 * Implements the GLSurfaceView renderer that turns each camera preview frame into an RGBA texture
 * via the shared YuvToRgbConverter and has the ContourDrawer draw it with the detected outline.
 * Preview bytes arrive through setPreviewFrame under previewLock, and onDrawFrame converts them
 * under the same lock. It then calls the preview listener, renders, runs at most one frame task
 * and updates the SurfaceTexture. Surface size, frame size and scale live in static fields shared
 * with other classes. onSurfaceChanged sets them, rebuilds the quad buffers, wakes surfaceLock
 * waiters and fires the one-shot ready callback. Runnables given to postRunnable run on the GL
 * thread at the start of the next render.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.gl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.renderscript.RSIllegalArgumentException;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.AlrenoCamera.canvas.CanvasHolder;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.yuv.Rotation;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.yuv.YuvToRgbConverter;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour;
import com.alreno.photoscannerpdfpro.Utils.FpsCounter;
import com.alreno.photoscannerpdfpro.Utils.Stopwatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GlFrameProcessor implements GLSurfaceView.Renderer {

    private GL10 gl;
    Context context;
    private CanvasHolder frameInfo;

    /**
     * Guarded by the GlFrameProcessor.class lock. It fires at most once and is then cleared.
     */
    private static ReadyCallback readyCallback;

    /**
     * Notified in onSurfaceChanged, once the surface size is known.
     */
    public final Object surfaceLock = new Object();
    private ContourDrawer contourDrawer;
    private SolidColorProgram colorProgram;

    public static int surfaceWidth, surfaceHeight;
    public static int frameWidth, frameHeight;
    public static float scaleX, scaleY;
    Camera.Size previewSize;

    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Volatile, so other threads see the value set in onSurfaceChanged. Because the field is
     * static, every new instance resets it to false.
     */
    public static volatile boolean surfaceReady;

    /**
     * Stays -1 until the first upload, which makes ContourDrawer skip binding. Each returned
     * handle is passed back into the next upload.
     */
    private int convertedTexture = -1;

    public SurfaceTexture surfaceTexture = null;
    private GlPreviewFilter.ScaleType scaleType = GlPreviewFilter.ScaleType.CENTER_CROP;

    private float clearRed = 0;
    private float clearGreen = 0;
    private float clearBlue = 0;

    private Rotation rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;

    private Contour contour;


    /**
     * Holds the four x,y quad corners used by the triangle strip. The texture-coordinate buffer is
     * sized to TextureCoords.DEFAULT.
     */
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;

    Stopwatch textureLoadTimer = new Stopwatch("mean time texture load = ",40);
    Stopwatch scaleTimer = new Stopwatch("mean time scale texture = ",40);
    Stopwatch drawTimer = new Stopwatch("mean draw time = ",40);
        FpsCounter renderTimer;
        FpsCounter sceneTimer = null;


    public GlFrameProcessor(ContourDrawer contourDrawer, Context context, Camera.Size previewSize) {
        this.context = context;
        this.contourDrawer = contourDrawer;
        this.previewSize = previewSize;
        surfaceReady = false;
        // The queues are created before applyOrientation, which runs applyScaling.
        glQueue = new LinkedList<>();
        deferredQueue = new LinkedList<>();

        vertexBuffer =
                ByteBuffer.allocateDirect(quadVertices.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
        vertexBuffer.put(quadVertices).position(0);
        texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // If CameraAlrenoActivity.previewSize is still null, applyScaling returns before filling
        // the buffers.
        applyOrientation(Rotation.NORMAL, false, false);
    }

    /**
     * Takes the frame size from CameraAlrenoActivity.previewSize and the surface size from the
     * static fields. For 90 and 270 degree rotations it swaps the surface width and height, so
     * comparisons happen in the frame's orientation. It then refills both buffers.
     */
    public void applyScaling(FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        if (CameraAlrenoActivity.previewSize == null) return;
        // The frame size is refreshed only when the preview width differs from the stored one.
        if (frameWidth != CameraAlrenoActivity.previewSize.width) {
            frameWidth = CameraAlrenoActivity.previewSize.width;
            frameHeight = CameraAlrenoActivity.previewSize.height;
        }
        float outputWidth = surfaceWidth;
        float outputHeight = surfaceHeight;
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            outputWidth = surfaceHeight;
            outputHeight = surfaceWidth;
        }

        float ratio1 = outputWidth / outputHeight;
        float ratio2 = (float) frameWidth / frameHeight;

        if (ratio2 < ratio1) {
            int imageWidthNew = frameWidth;
        } else {
            int imageHeightNew = frameHeight;
        }

        float ratioMin = Math.min(outputWidth / frameWidth, outputHeight / frameHeight);
        Math.round(frameWidth * ratioMin);
        Math.round(frameHeight * ratioMin);
        // the preview is not scaled
        scaleX = 1;
        scaleY = 1;

        float[] objectVertices =quadVertices;
        // Texture corners are chosen for the current rotation and flips, so applyOrientation must
        // store the flips before this runs.
        float[] textureVertices = TextureCoords.forRotation(rotation, flipHorizontal, flipVertical);

        // Centre-crop trims each texture edge by dist. With scaleX = 1.25, dist = (1 − 0.8) / 2 =
        // 0.1, so coordinates 0 and 1 become 0.1 and 0.9. With the scale of 1 set above, dist is 0
        // and the coordinates stay 0 and 1.
        if (scaleType == GlPreviewFilter.ScaleType.CENTER_CROP) {
            float distHorizontal = (1 - 1 / scaleX) / 2;
            float distVertical = (1 - 1 / scaleY) / 2;
            // center crop
            textureVertices = new float[]{
                    adjustTexCoord(textureVertices[0], distHorizontal), adjustTexCoord(textureVertices[1], distVertical),
                    adjustTexCoord(textureVertices[2], distHorizontal), adjustTexCoord(textureVertices[3], distVertical),
                    adjustTexCoord(textureVertices[4], distHorizontal), adjustTexCoord(textureVertices[5], distVertical),
                    adjustTexCoord(textureVertices[6], distHorizontal), adjustTexCoord(textureVertices[7], distVertical)
            };
        } else {
            // The other mode shrinks the quad instead, dividing x by scaleY and y by scaleX.
            objectVertices = new float[]{
                    quadVertices[0] / scaleY, quadVertices[1] / scaleX,
                    quadVertices[2] / scaleY, quadVertices[3] / scaleX,
                    quadVertices[4] / scaleY, quadVertices[5] / scaleX,
                    quadVertices[6] / scaleY, quadVertices[7] / scaleX,
            };
        }

        // clear followed by put writes from index 0. position(0) rewinds the buffer so GL reads
        // all eight floats.
        vertexBuffer.clear();
        vertexBuffer.put(objectVertices).position(0);
        texBuffer.clear();
        texBuffer.put(textureVertices).position(0);
    }

    /**
     * An exact 0.0 becomes distance, and any other value becomes 1 − distance. This is correct
     * only for corner coordinates of 0 or 1; for example, with distance 0.1, 0 becomes 0.1 and 1
     * becomes 0.9.
     */
    private float adjustTexCoord(float size, float distance) {
        if (size == 0.0f) {
            return distance;
        } else {
            return 1.0f - distance;
        }
    }

    /**
     * If the surface is already ready, the callback runs at once on the caller's thread and is not
     * stored. Otherwise it waits for onSurfaceChanged, replacing any earlier unfired callback. It
     * is invoked outside the lock.
     */
    public static void setReadyCallback(ReadyCallback callback) {
        ReadyCallback pending = null;
        synchronized (GlFrameProcessor.class) {
            readyCallback = callback;
            if (surfaceReady) {
                pending = readyCallback;
                readyCallback = null;
            }
        }
        if (pending != null) pending.onReady();
    }

    public interface FrameCallback {
        void onPreviewFrame(byte[] bytes, CanvasHolder frameInfo);
    }

    private void convertPreview(IntBuffer buffer, Camera.Size size) {
        textureLoadTimer.start();
        convertedTexture = GlUtils.updatePreviewTexture(buffer, size, convertedTexture);
        textureLoadTimer.finishRun();
    }


    /**
     * Drains the queue while holding its lock. A runnable that throws ends the loop, and later
     * runnables stay queued.
     */
    private void runQueue(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }
    /**
     * Static, so all instances share it. runFrameTask removes and runs one task per frame.
     */
    private static LinkedList<FrameTask> frameTasks = new LinkedList<>();
    private void runFrameTask() {
        if (frameTasks != null && frameTasks.size() > 0 && !frameTasks.isEmpty())
            frameTasks.removeFirst().execute();
    }
    byte[] previewData;
    FpsCounter previewTimer;
    public static Object previewLock = new Object();
    Stopwatch conversionTimer = new Stopwatch("NV21 To RGBA convertion ",40);
    /**
     * Converts only when the converter, its output buffer and a frame all exist. A RenderScript
     * argument error is printed and that frame skipped. The caller holds previewLock, so
     * previewData cannot change mid-conversion.
     */
    private void processPreview() {
        if (GlPreviewFilter.gpuImageProcessor != null
                && YuvToRgbConverter.outputBuffer != null
                && previewData != null) {
            conversionTimer.start();
            try {
                GlPreviewFilter.gpuImageProcessor.convert(previewData);
            } catch (RSIllegalArgumentException e) {
                e.printStackTrace();
            }

            conversionTimer.finishRun();
        }
    }

    private void renderScene() {
        if (renderTimer == null) {
            renderTimer = new FpsCounter("render_scene FPS = ", 40);
        } else {
            renderTimer.tick();
        }

        // The posted GL runnables run before the upload and draw, so a drawer swapped in through
        // setContourDrawer is used in this same frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        runQueue(glQueue);

        if (CameraAlrenoActivity.contourView != null && CameraAlrenoActivity.previewSize!=null
                && YuvToRgbConverter.outputBuffer != null)
            convertPreview(YuvToRgbConverter.outputBuffer, CameraAlrenoActivity.previewSize);

        // Blending stays off for the texture pass. If nothing has been uploaded yet, the texture
        // id is still -1.
        contourDrawer.drawTexture(convertedTexture, vertexBuffer, texCoordBuffer, false);
        return;
    }

    public void drawFrame() {
        scaleTimer.start();
        updateBuffers();
        scaleTimer.finishRun();
    }

    /**
     * Null is forwarded so the drawer's fade advances. Otherwise view pixels are mapped to clip
     * space: scale by 2/size, shift by −1, then flip y because view y grows downward. For example,
     * in a 1080×1920 view, (540, 480) becomes (1, 0.5), then (0, −0.5), then (0, 0.5).
     */
    public void updateContour(Contour contour) {
        if (contour == null) {
            contourDrawer.setContour(null);
            return;
        }
        this.contour = contour;
        // These locals shadow the static scaleX and scaleY and hold the view's width and height in
        // pixels.
        float scaleX = CameraAlrenoActivity.contourView.getWidth();
        float scaleY = CameraAlrenoActivity.contourView.getHeight();
        contour.scale_contour_angles(2 /scaleX , 2 /scaleY );
        contour.translate_contour_angles(-1,-1);
        contour.scale_contour_angles(1,-1);

        contourDrawer.setContour(contour);

    }

    /**
     * The swap is deferred to the GL thread because destroy and initialize make GL calls that need
     * its context. It takes effect on the next renderScene.
     */
    public void setContourDrawer(final ContourDrawer drawer) {
        postRunnable(new Runnable() {

            @Override
            public void run() {
                final ContourDrawer oldDrawer = contourDrawer;
                contourDrawer = drawer;
                if (oldDrawer != null) {
                    oldDrawer.destroy();
                }
                contourDrawer.initialize();
                GLES20.glUseProgram(contourDrawer.getProgram());
                contourDrawer.setSize(surfaceWidth,surfaceHeight);
            }
        });
    }

    private FrameCallback previewListener = null;

    public void setPreviewListener(FrameCallback previewListener) {
        this.previewListener = previewListener;
    }

    /**
     * The buffers are rebuilt immediately on the calling thread.
     */
    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
        updateBuffers();
    }

    public void setOrientation(final Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        applyOrientation(rotation, flipHorizontal, flipVertical);
    }

    private final Queue<Runnable> glQueue;

    private final Queue<Runnable> deferredQueue;

    protected void postRunnable(final Runnable runnable) {
        synchronized (glQueue) {
            glQueue.add(runnable);
        }
    }

    /**
     * Strip order is bottom-left, bottom-right, top-left, top-right, which covers all of clip
     * space.
     */
    public static final float [] quadVertices =
             {
                        -1.0f, -1.0f,
                                 1.0f, -1.0f,
                                 -1.0f, 1.0f,
                                 1.0f, 1.0f
            };


    public static interface FrameTask {
        void execute();
    }

    /**
     * Only the reference is stored, under previewLock. A newer frame replaces one not yet
     * converted, so only the latest frame is drawn.
     */
    public void setPreviewFrame(byte[] data) {
        if (previewTimer == null) {
            previewTimer = new FpsCounter("preview FPS = ", 40);
        } else {
            previewTimer.tick();
        }
        synchronized (previewLock) {
            previewData = data;
        }
    }

    public void updateBuffers() {
        applyScaling(vertexBuffer, texCoordBuffer);
    }

    public void applyOrientation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        AppData.logError(AppData.logTag,"onDrawFrame start");
        drawTimer.start();
        // Conversion and setPreviewFrame share this lock. The listener below reads previewData
        // outside it.
        synchronized (previewLock) {
            processPreview();
        }
        if (previewListener!=null) previewListener.onPreviewFrame(previewData,frameInfo);
        renderScene();
        runFrameTask();
        drawTimer.finishRun();
        try {
            // The camera texture is updated after rendering. Any failure is printed and does not
            // end the frame.
            if (surfaceTexture != null)
                surfaceTexture.updateTexImage();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        AppData.logError(AppData.logTag,"onDrawFrame end");
    }

    /**
     * The size is stored and the drawer and buffers updated before waiters and the ready callback
     * are released, so they observe the new size. The callback runs outside the class lock.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        AppData.logError(AppData.logTag,"onSurfaceChanged (GPUImageRenderer)");
        this.gl = gl;
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(contourDrawer.getProgram());
        contourDrawer.setSize(width, height);
        updateBuffers();
        synchronized (surfaceLock) {
            surfaceLock.notifyAll();
        }
        ReadyCallback pending;
        synchronized (GlFrameProcessor.class) {
            surfaceReady = true;
            pending = readyCallback;
            readyCallback = null;
        }
        if (pending != null) pending.onReady();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        AppData.logError(AppData.logTag,"onSurfaceCreated (GPUImageRenderer)");
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        contourDrawer.initialize();
        colorProgram = new SolidColorProgram();
    }
}
