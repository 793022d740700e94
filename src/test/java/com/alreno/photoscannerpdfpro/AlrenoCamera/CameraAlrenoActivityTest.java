/*
 * Robolectric tests drive the camera screen from the app's start through its main paths: contour
 * detection on synthetic preview frames, the shutter and auto shot writing pages and opening the
 * pager, batch mode, the toolbar settings, gallery import, the black-photo retake rule and barcode
 * mode. Each test seeds the mysettings preferences first, then calls startCamera so the splash
 * builds the current document, then feeds frames through previewFrame, detect or feed and presses
 * buttons with tap. The helpers share the main looper and idle it, so that posted work runs and
 * started screens get recorded. waitFor polls a probe for up to about ten seconds.
 * PictureCameraShadow.nextJpeg, set before each shutter tap, holds the picture bytes that the shot
 * receives.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.CameraController;
import com.alreno.photoscannerpdfpro.Archive.ArchiveActivity;
import com.alreno.photoscannerpdfpro.Document;
import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForBarcodeDetection.BarcodeActivity;
import com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.ForStartScreen.LaunchActivity3;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.TestDevice;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen as the start opens it: preview frames of a 640x480 back camera (sensor turned
 * 90 degrees against the portrait screen) go through the real detection; the shutter takes a
 * 1280x960 JPEG of the same scene. Robolectric runs no GL thread, so the tests draw each frame
 * with the GL view's renderer, as that thread would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAlrenoActivityTest {
    /** Light page on a dark table, in sensor pixels of the 640x480 preview. */
    private static final int[] PAGE = {100, 90, 540, 390};

    private Application app;
    /**
     * Set by startCamera, which every test calls before it touches the screen.
     */
    private CameraAlrenoActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.prepare(app, true);
        // Cleared so that no test starts with a picture left over from an earlier one.
        PictureCameraShadow.nextJpeg = null;
        CameraHelper.torchOn = false;   // as in a new process
    }

    /** The app's start: the splash prepares settings, folders and a new current document, then opens the camera. */
    private void startCamera() {
        // setup() runs the splash through its lifecycle. The intent it starts is read back from
        // the shadow application and used to build the camera, so the camera gets the same extras
        // it would get on a device.
        Robolectric.buildActivity(LaunchActivity3.class).setup();
        Intent toCamera = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(CameraAlrenoActivity.class, toCamera).setup().get();
    }

    /** A back camera with a torch. */
    private static void supportTorch() {
        // Camera 0 is opened only to change the shadow's supported flash modes, and it is released
        // again so the screen can open the camera itself.
        Camera sensor = Camera.open(0);
        shadowOf(sensor.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        sensor.release();
    }

    private void prefs(String key, Object value) {
        // Every caller runs this before startCamera, so the screen reads the value when it starts.
        // commit writes the value before returning.
        SharedPreferences.Editor e = app.getSharedPreferences("mysettings", 0).edit();
        // Only Boolean and Integer values are expected; any other type fails the Integer cast.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putInt(key, (Integer) value);
        e.commit();
    }

    /** NV21 preview frame: Y 220 inside the page rectangle, 40 outside, neutral chroma. */
    static byte[] frame(int[] page) {
        // An NV21 frame is a full luma plane followed by half as many interleaved chroma bytes:
        // 640*480 + 640*480/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma. The luma bytes are overwritten below, so only the chroma part
        // keeps this value.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                nv21[y * 640 + x] = (byte) (x >= page[0] && x < page[2] && y >= page[1] && y < page[3] ? 220 : 40);
        return nv21;
    }

    /** The sensor's JPEG of the same scene at twice the preview size. */
    static byte[] jpeg(int[] page) {
        // Twice the preview in each direction, so every PAGE coordinate doubles: the bright block
        // runs from (200,180) to (1080,780).
        Bitmap picture = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(220, 220, 220));
        canvas.drawRect(2 * page[0], 2 * page[1], 2 * page[2], 2 * page[3], paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static Object field(Object o, String name) throws Exception {
        // Walks up from the runtime class, so private fields declared in a superclass are found
        // too; the lowest class that declares the name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    /** Sends the frame to the camera's preview callback and draws it, as the display does. */
    private void previewFrame(byte[] frame) throws Exception {
        // Calls the preview callback that the screen registered on its static camera, passing
        // these bytes.
        shadowOf(CameraAlrenoActivity.camera).invokePreviewCallback(frame);
        ((GLSurfaceView.Renderer) field(activity.glView, "mRenderer")).onDrawFrame(null);
        // Leaves 60 ms for work that the frame started off the main thread, then runs whatever has
        // been posted to the main looper.
        Thread.sleep(60);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Preview frames until the screen's contour is there. */
    private Vector2d[] detect(byte[] frame) throws Exception {
        // The detector is read from the activity's private field so the test can ask it for its
        // corners directly.
        CameraController controller = (CameraController) field(activity, "contourDetector");
        Vector2d[] corners = null;
        // Several frames may pass before corners are reported. If none appear after 50 frames, the
        // result is null, which the tests read as no contour.
        for (int i = 0; i < 50 && corners == null; i++) {
            previewFrame(frame);
            corners = controller.getContourPoints();
        }
        return corners;
    }

    static <T> T waitFor(Callable<T> probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            // A probe counts as done on any non-null result except Boolean.FALSE, so it can return
            // either an object or a condition.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        // Null after 200 polls with 50 ms sleeps, about ten seconds.
        return null;
    }

    private Intent nextStarted() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started screen is seen
        // only once across the helpers.
        return waitFor(() -> shadowOf(app).getNextStartedActivity());
    }

    /** A finger press and release; the buttons answer after their 100 ms release animation. */
    static void tap(View view) {
        // The press and release are sent at the same point, 50 ms apart. Idling the looper for 400
        // ms covers the 100 ms release animation and any work posted behind it.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void assertNear(float expected, float actual) {
        // Six pixels of slack for rounding between the sensor, preview and view sizes.
        assertEquals(expected, actual, 6f);
    }

    @Test
    public void scanPage_contourFromFrames_shutterWritesCroppedPageAndOpensPager() throws Exception {
        // Set before startCamera so the screen starts with auto crop on and the filter setting at
        // 1.
        prefs("Autocorrect", true);
        prefs("AutoFilter", 1);
        startCamera();
        int viewWidth = CameraAlrenoActivity.contourView.getWidth(), viewHeight = CameraAlrenoActivity.contourView.getHeight();
        Vector2d[] corners = detect(frame(PAGE));

        // On the portrait screen the page's sensor rows become columns: corners in view pixels,
        // top-left first.
        assertNotNull(corners);
        // The sensor is turned 90 degrees, so the view's width spans the 480 sensor rows and its
        // height spans the 640 sensor columns.
        float sx = viewWidth / 480f, sy = viewHeight / 640f;
        // For corner 0, sensor row 390 (the page's far edge) becomes view x (480-390)*sx = 90*sx,
        // and sensor column 100 becomes view y 100*sy.
        assertNear((480 - PAGE[3]) * sx, corners[0].x);
        assertNear(PAGE[0] * sy, corners[0].y);
        // Corner 2 is the opposite corner: row 90 gives x 390*sx, and column 540 gives y 540*sy.
        assertNear((480 - PAGE[1]) * sx, corners[2].x);
        assertNear(PAGE[2] * sy, corners[2].y);

        // Must be set before the tap; the shutter's picture comes from it.
        PictureCameraShadow.nextJpeg = jpeg(PAGE);
        tap(activity.findViewById(R.id.take_pic_btn));
        // Waits until the shot has been processed and the next screen started.
        Intent next = nextStarted();

        assertTrue(CameraAlrenoActivity.contourFound);
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, DocumentSession.pages.size());
        assertTrue(new File(AppFolders.currentDocumentPath + "th000.jpg").exists());
        // The page is cut out along the contour and straightened: almost all of it is paper.
        Bitmap page = BitmapFactory.decodeFile(AppFolders.currentDocumentPath + "000.jpg");
        // In the picture the page is 880 wide and 600 high; turned upright it becomes 600x880, so
        // it is taller than wide.
        assertTrue(page.getHeight() > page.getWidth());
        // Samples taken 10% in from two opposite corners: paper is grey 220 and the table 40, so a
        // red value above 180 means no table is left there.
        assertTrue(Color.red(page.getPixel(page.getWidth() / 10, page.getHeight() / 10)) > 180);
        assertTrue(Color.red(page.getPixel(page.getWidth() * 9 / 10, page.getHeight() * 9 / 10)) > 180);
        // The camera closes itself once the pager is open.
        assertTrue(activity.isFinishing());

        // The pager's back button opens the archive, which lists the new document with its page.
        String folder = AppFolders.currentDocumentPath;
        // Built from the intent the camera started, so the pager opens on this document.
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, next).setup().get();
        tap(pager.findViewById(R.id.back_btn));
        // The archive is built from whatever the pager's back button started.
        Robolectric.buildActivity(ArchiveActivity.class, nextStarted()).setup();
        // The new document is expected last in the archive's list.
        Document listed = DocumentArchive.documents.get(DocumentArchive.documents.size() - 1);
        assertEquals(new File(folder).getName(), listed.getName());
        assertEquals(1, listed.getPosition());
        assertTrue(new File(folder + "000.jpg").exists());
    }

    /** Preview frames of the page for the given time; returns the screen that was started, if any. */
    private Intent feed(int[] page, long millis) throws Exception {
        // The frame is built once and sent again on each pass.
        byte[] frame = frame(page);
        Intent started = null;
        // Runs for a wall-clock time rather than a frame count and stops at the first started
        // screen. Each previewFrame sleeps 60 ms, so 400 ms is about six frames at most.
        for (long end = System.currentTimeMillis() + millis; started == null && System.currentTimeMillis() < end; ) {
            previewFrame(frame);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void autoShot_takesThePageHeldSteady_notWhenItMovesOrIsOff() throws Exception {
        prefs("AutoShotNew", true);
        prefs("Autocorrect", true);
        prefs("AutoFilter", 1);
        startCamera();
        PictureCameraShadow.nextJpeg = jpeg(PAGE);

        // A page that moves every 400 ms is never still for long enough.
        for (int i = 0; i < 5; i++) assertNull(feed(i % 2 == 0 ? PAGE : new int[]{160, 140, 600, 440}, 400));
        // Switched off, a steady page is not taken either.
        activity.findViewById(R.id.auto_shot_rl).performClick();
        // The click above turned auto shot off, so 1600 ms of a steady page must start nothing and
        // add no page.
        assertNull(feed(PAGE, 1600));
        assertEquals(0, DocumentSession.pages.size());

        // Turns auto shot back on.
        activity.findViewById(R.id.auto_shot_rl).performClick();
        // Up to 5 s of steady frames. If the shot is still being processed when feeding stops,
        // nextStarted waits for the screen it opens.
        Intent next = feed(PAGE, 5000);
        if (next == null) next = nextStarted();
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, DocumentSession.pages.size());
        assertTrue(new File(AppFolders.currentDocumentPath + "000.jpg").exists());
    }

    @Test
    public void detectionRules_noPageGivesNoContour_pageAtTheBorderIsStillFound() throws Exception {
        startCamera();
        // A zero-size page gives a uniformly dark frame, and 50 such frames must yield no contour.
        assertNull(detect(frame(new int[]{0, 0, 0, 0})));

        // The page runs into the sensor's left edge, the top edge of the portrait view.
        Vector2d[] corners = detect(frame(new int[]{0, 90, 440, 390}));
        assertNotNull(corners);
        float sx = CameraAlrenoActivity.contourView.getWidth() / 480f, sy = CameraAlrenoActivity.contourView.getHeight() / 640f;
        // The page starts at sensor column 0, which maps to view y 0. Its row 390 still gives view
        // x (480-390)*sx.
        assertNear((480 - 390) * sx, corners[0].x);
        assertNear(0, corners[0].y);
        // Corner 2's sensor column 440 gives view y 440*sy.
        assertNear(440 * sy, corners[2].y);
    }

    @Test
    public void batchMode_shotsAreStoredAsPages_applyOpensPagerWithAll() throws Exception {
        prefs("BatchModeNew", true);
        startCamera();
        // The BatchModeNew preference alone selects batch mode at start.
        assertEquals(CameraAlrenoActivity.CaptureMode.BATCH, CameraAlrenoActivity.captureMode);
        for (int shot = 1; shot <= 2; shot++) {
            PictureCameraShadow.nextJpeg = jpeg(PAGE);
            tap(activity.findViewById(R.id.take_pic_btn));
            // Copied to an effectively final local so the lambda can use it.
            final int expected = shot;
            // Waits until this shot is counted and the capturing flag has cleared, so the next tap
            // starts from an idle camera.
            assertNotNull(waitFor(() -> CameraAlrenoActivity.batchCount == expected && !CameraAlrenoActivity.capturing));
        }
        assertEquals(2, DocumentSession.pages.size());
        // Page files are numbered from 000, so the second shot is 001 with thumbnail th001.
        assertTrue(new File(AppFolders.currentDocumentPath + "001.jpg").exists());
        assertTrue(new File(AppFolders.currentDocumentPath + "th001.jpg").exists());
        assertEquals("2", ((TextView) activity.findViewById(R.id.bach_count_tv)).getText().toString());
        View apply = activity.findViewById(R.id.apply_batch_btn);
        assertEquals(View.VISIBLE, apply.getVisibility());

        tap(apply);
        Intent next = nextStarted();
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
        // 1 is the index of the last of the two pages, counting from 0.
        assertEquals(1, next.getIntExtra(PagerActivity.SELECTED_ID, -1));
    }

    @Test
    public void toolbar_settingsPanelFlashAutoShotAutoCropAndDefaultFilter() throws Exception {
        supportTorch();
        startCamera();

        // The panel is found as the flash button's parent. It starts invisible, and the settings
        // button shows it.
        View panel = (View) activity.findViewById(R.id.flash_btn).getParent();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        tap(activity.findViewById(R.id.settings_btn));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // supportTorch made the torch a supported mode, so each tap switches the camera between
        // torch and off.
        tap(activity.findViewById(R.id.flash_btn));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraAlrenoActivity.camera.getParameters().getFlashMode());
        tap(activity.findViewById(R.id.flash_btn));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraAlrenoActivity.camera.getParameters().getFlashMode());

        // A plain click, without a touch, flips auto shot, and the new value is saved to
        // mysettings straight away.
        activity.findViewById(R.id.auto_shot_rl).performClick();
        assertTrue(app.getSharedPreferences("mysettings", 0).getBoolean("AutoShotNew", false));
        assertEquals(activity.getString(R.string.auto_shot) + " " + activity.getString(R.string.On),
                ((TextView) activity.findViewById(R.id.auto_shot_tv)).getText().toString());

        tap(activity.findViewById(R.id.automatic_trim));
        assertTrue(SettingsStore.autocorrectEnabled);
        assertTrue(app.getSharedPreferences("mysettings", 0).getBoolean("Autocorrect", false));

        tap(activity.findViewById(R.id.automatics_btn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picks the fourth radio (index 3) and confirms. The choice is saved as AutoFilter 3 and
        // read back as the COLOUR mode.
        RadioGroup radios = dialog.findViewById(R.id.radios);
        ((RadioButton) radios.getChildAt(3)).setChecked(true);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, app.getSharedPreferences("mysettings", 0).getInt("AutoFilter", 0));
        assertEquals(AppData.AutofilterType.COLOUR, SettingsStore.autoFilterMode);
    }

    @Test
    public void galleryImport_pickedImageIsLoadedAndOpensContourCheck() throws Exception {
        startCamera();
        // The more button shows its list in a separate popup window, so the ListView is searched
        // among all views of the window manager.
        tap(activity.findViewById(R.id.more_btn));
        ListView items = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
            if (v instanceof ViewGroup && findList((ViewGroup) v) != null) items = findList((ViewGroup) v);
        assertNotNull(items);
        // Menu items are matched by id rather than by position and clicked through the list.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.openJPGgallery)
                items.performItemClick(null, i, i);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Written into the cache directory and returned as a file Uri, as a gallery pick would
        // return it.
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(PAGE));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        LoadingUtils.dialog.cancel();                        // back while it loads only closes the dialog
        Intent next = nextStarted();

        assertEquals(CheckContourActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CameraAlrenoActivity", next.getStringExtra("came from"));
        // The loaded bitmap keeps the full 1280 width of the JPEG.
        assertEquals(1280, Dimensions.bmp.getWidth());
        // Polled, because the page file may be written after the contour screen has been started.
        assertNotNull(waitFor(() -> new File(AppFolders.getPageImagePath(0)).exists()));

        // No corners come with an imported image: the contour screen finds the page in it.
        Robolectric.buildActivity(CheckContourActivity.class, next).setup();
        SharedPreferences prefs = app.getSharedPreferences("mysettings", 0);
        assertNotNull(waitFor(() -> prefs.getBoolean("contour", false)));
        // Unlike a camera shot, the imported picture is not turned. Corners 1 and 3 are expected
        // at the doubled PAGE points (200,180) and (1080,780), within 12 px, which is twice the
        // view tolerance.
        assertEquals(2 * PAGE[0], prefs.getFloat("contour1x", 0), 12);
        assertEquals(2 * PAGE[1], prefs.getFloat("contour1y", 0), 12);
        assertEquals(2 * PAGE[2], prefs.getFloat("contour3x", 0), 12);
        assertEquals(2 * PAGE[3], prefs.getFloat("contour3y", 0), 12);
    }

    @Test
    public void captureRules_blackPhotoTurnsTheTorchOnForARetake_withoutAutoCropTheContourCheckOpens() throws Exception {
        supportTorch();
        startCamera();

        // An all-black picture at the shutter's 1280x960 size.
        Bitmap dark = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dark.compress(Bitmap.CompressFormat.JPEG, 90, out);
        PictureCameraShadow.nextJpeg = out.toByteArray();
        tap(activity.findViewById(R.id.take_pic_btn));
        // The black shot ends the capture without a new screen, and the torch is on for the
        // retake.
        assertNotNull(waitFor(() -> !CameraAlrenoActivity.capturing));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraAlrenoActivity.camera.getParameters().getFlashMode());
        assertEquals(activity.getString(R.string.black_photo_error_retake_toast_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Frames come first, so the next shot has a contour to carry along.
        detect(frame(PAGE));
        PictureCameraShadow.nextJpeg = jpeg(PAGE);
        tap(activity.findViewById(R.id.take_pic_btn));
        Intent next = nextStarted();
        assertEquals(CheckContourActivity.class.getName(), next.getComponent().getClassName());
        // The shot's contour goes with it, in pixels of the turned picture.
        assertTrue(app.getSharedPreferences("mysettings", 0).getBoolean("contour", false));
        // The shot is turned upright, so contour1x comes from sensor row 390 doubled: 2*(480-390)
        // = 180.
        assertEquals(2 * (480 - PAGE[3]), app.getSharedPreferences("mysettings", 0).getFloat("contour1x", 0), 12);
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if there is none.
     */
    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            if (child instanceof ViewGroup) {
                ListView found = findList((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void qrMode_codeInTheFramesOpensBarcodeScreenWithItsValue() throws Exception {
        startCamera();
        // The QR button switches the screen to barcode mode.
        tap(activity.findViewById(R.id.qr_btn));
        assertEquals(CameraAlrenoActivity.CaptureMode.BARCODE, CameraAlrenoActivity.captureMode);

        BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter()
                .encode("https://example.org/scan-42", BarcodeFormat.QR_CODE, 300, 300);
        // The page rectangle covers the whole 640x480 frame, so every luma byte starts bright.
        byte[] nv21 = frame(new int[]{0, 0, 640, 480});
        // The 300x300 code is drawn into the luma plane at column 170 and row 90, which centres
        // it: 170+300+170 = 640 and 90+300+90 = 480. Dark modules are 20 and light ones 235.
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                nv21[(y + 90) * 640 + x + 170] = (byte) (code.get(x, y) ? 20 : 235);
        // One frame is enough here; nextStarted then waits for the barcode screen.
        previewFrame(nv21);
        Intent next = nextStarted();
        assertEquals(BarcodeActivity.class.getName(), next.getComponent().getClassName());
        // The decoded value is reported with the URL value format.
        assertEquals(Barcode.URL, BarcodeActivity._barcode.valueFormat);

        Activity shown = Robolectric.buildActivity(BarcodeActivity.class, next).setup().get();
        // The barcode screen shows the encoded text unchanged.
        assertEquals("https://example.org/scan-42", ((TextView) shown.findViewById(R.id.barcode_value_tv)).getText().toString());
    }
}
