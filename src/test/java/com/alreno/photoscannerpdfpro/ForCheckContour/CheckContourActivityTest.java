/*
 * Robolectric tests for the contour-check screen: straightening a skewed page, rotating it,
 * clamping a dragged corner, perspective cropping rules and adding a paper format. startApp,
 * waitFor and tap are public static helpers, and the filter and OCR test classes reuse them.
 * startApp fills the app's static state (settings, folders, current document, RenderScript, bitmap
 * limits) that the activities read, so it runs before any screen is built. Each screen test draws
 * a synthetic page, then open() writes it into the Dimensions statics, saves its corners and
 * builds the activity. Results are read back from Dimensions.bmp, ContourManager or SettingsStore.
 */
package com.alreno.photoscannerpdfpro.ForCheckContour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.ForDimensions.ContourManager;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.PerspectiveCorrector;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForFilters.FilterActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.PaperFormat.PaperFormatModel;
import com.alreno.photoscannerpdfpro.Utils.BitmapSizeLimits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contour checking (issue 4): straightening a skewed page from the screen, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckContourActivityTest {
    /**
     * A fresh folder for each test, used as AppFolders.appRootDir, so documents created by one
     * test never reach the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Corners of the light page in the 400 x 600 picture, clockwise from the top left. */
    static final float[][] QUAD = {{80, 60}, {330, 90}, {360, 540}, {50, 500}};

    /** The app's start-up as the launch screen does it: settings, folders, a current document, RenderScript. */
    public static void startApp(TemporaryFolder tmp) {
        // Only built, never started: a plain Activity is enough as the context for loading
        // settings and creating the document.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        SettingsStore.loadFromActivity(any);
        // Overrides whatever loadFromActivity just read, so the automatic filter setting cannot
        // vary between runs.
        SettingsStore.autoFilterMode = AppData.AutofilterType.OFF;
        // Set before createDocument so the new document is made under this test's temporary root.
        AppFolders.appRootDir = tmp.getRoot().getPath();
        DocumentArchive.folderName = "Recent";
        DocumentArchive.createDocument(any);
        // Dimensions needs RenderScript for its image work, so it is started here as the launch
        // screen would.
        Dimensions.initialize_renderscript(RuntimeEnvironment.getApplication());
        // The display-size limit comes from the GPU (BitmapSizeLimits.init), which is not here.
        BitmapSizeLimits.maxWidth = BitmapSizeLimits.maxHeight = 4096;
    }

    /** Runs posted work and background tasks until the condition holds. */
    public static void waitFor(BooleanSupplier done) {
        // At most 600 rounds, each advancing the main looper by 50 ms and sleeping 20 ms of real
        // time. That caps a wait at 30 s of looper time and about 12 s of real time, which lets
        // background threads finish their work.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Checked once more after the loop, so a condition that turns true on the last round still
        // passes and one that never does fails as "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Sends a down and an up 10 ms apart at (1, 1) inside the view, too short to count as a long
     * press. It then advances the looper 300 ms so the click handlers the view posts get to run.
     */
    public static void tap(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A dark picture with the light page QUAD on it, a red mark at its top-left corner and a blue one at its bottom right. */
    static Bitmap skewedPage() {
        // Source picture of 400 x 600; QUAD and both marks lie inside it.
        Bitmap b = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // A dark ground, so the white quad stands out as the page.
        c.drawColor(Color.rgb(30, 30, 30));
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        Path page = new Path();
        page.moveTo(QUAD[0][0], QUAD[0][1]);
        // Starts after the moveTo to corner 0 and draws the edges to corners 1, 2 and 3; close()
        // adds the last edge back to corner 0.
        for (int i = 1; i < 4; i++) page.lineTo(QUAD[i][0], QUAD[i][1]);
        page.close();
        c.drawPath(page, p);
        p.setColor(Color.RED);
        // Radius 18 around (110, 100), fully inside the quad and near its top-left corner (80,
        // 60). The blue mark at (325, 505) sits likewise near the bottom-right corner (360, 540).
        c.drawCircle(110, 100, 18, p);
        p.setColor(Color.BLUE);
        c.drawCircle(325, 505, 18, p);
        return b;
    }

    @Before
    public void setUp() {
        startApp(tmp);
    }

    /** Opens the screen as the camera does after a shot whose corners were found. */
    private CheckContourActivity open(Bitmap picture, float[][] corners) {
        // The full-size picture goes into Dimensions.bmp, and createBitmapForDisplaying derives
        // bmpForDisplaying from it.
        Dimensions.bmp = picture;
        Dimensions.createBitmapForDisplaying();
        // The corners are saved in display-bitmap coordinates, so picture coordinates are scaled
        // by display width over picture width. For example, a 200-wide display copy of the
        // 400-wide picture gives k = 0.5, and corner (80, 60) becomes (40, 30).
        float k = (float) Dimensions.bmpForDisplaying.getWidth() / picture.getWidth();
        Vector2d[] pts = new Vector2d[4];
        for (int i = 0; i < 4; i++) pts[i] = new Vector2d(corners[i][0] * k, corners[i][1] * k);
        // Saved under "contour" with the display bitmap's size, as the camera does after finding
        // the corners.
        SettingsStore.saveCorners(pts, "contour", Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckContourActivity.class)
                .putExtra("came from", "CameraAlrenoActivity");
        // setup() takes the screen through create, start and resume; the "came from" extra marks
        // it as opened by the camera.
        CheckContourActivity activity = Robolectric.buildActivity(CheckContourActivity.class, intent).setup().get();
        // Runs work posted during start-up before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        CheckContourView view = activity.contourView;
        // Draws the view once into an off-screen bitmap of its own size, because the view sets
        // initiated only after a draw.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(view.initiated);
        return activity;
    }

    /**
     * Taps apply and waits for the intent that starts the filter screen. The straightening work
     * behind apply finishes before that intent appears.
     */
    private static Intent applyAndWaitForFilters(CheckContourActivity activity) {
        tap(activity.applyButton);
        // Peeks without consuming, so the intent is still there for the get on the next line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Reads a pixel at fractions of the width and height, scaled by size minus one so that 1.0
     * hits the last pixel. For example, 0.5 on a width of 300 gives (int) 149.5 = 149.
     */
    private static int at(Bitmap b, float fx, float fy) {
        return b.getPixel((int) (fx * (b.getWidth() - 1)), (int) (fy * (b.getHeight() - 1)));
    }

    @Test
    public void applyStraightensTheSkewedPageAndOpensTheFilters() {
        CheckContourActivity activity = open(skewedPage(), QUAD);

        Intent next = applyAndWaitForFilters(activity);

        assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CheckContourActivity", next.getStringExtra("came from"));
        Bitmap page = Dimensions.bmp;
        // Upright, with the checked format's ratio (A4: 297/210) and about the quad's area.
        assertEquals(297f / 210f, (float) page.getHeight() / page.getWidth(), 0.02f);
        // A loose bound first, so a wildly wrong size fails here and not against the exact area.
        assertTrue(page.getWidth() * page.getHeight() > 100_000 && page.getWidth() * page.getHeight() < 150_000);
        // The shoelace formula on QUAD gives (−12600 + 145800 + 153000 − 37000) / 2 = 124,600
        // pixels. The output must land within 5,000 of it.
        assertEquals(124_600, page.getWidth() * page.getHeight(), 5_000);   // the quad's own area
        // Only the page is left: its corners are light, the marks sit at the top left and bottom right.
        for (float[] corner : new float[][]{{0.02f, 0.02f}, {0.98f, 0.02f}, {0.98f, 0.98f}, {0.02f, 0.98f}})
            assertEquals(Color.WHITE, at(page, corner[0], corner[1]) | 0xff000000);
        // Each mark is checked at fractions near the page corner it was drawn near, which shows
        // the page is not turned or mirrored.
        assertEquals(Color.RED, at(page, 0.13f, 0.10f));
        assertEquals(Color.BLUE, at(page, 0.90f, 0.95f));
    }

    @Test
    public void rotatingRightTurnsThePageBeforeItIsStraightened() {
        CheckContourActivity activity = open(skewedPage(), QUAD);

        // Rotation runs as an animation on the view, so apply must wait until it has ended.
        tap(activity.rotateRightButton);
        // The view must be idle and at 90 degrees; applying in the middle of the animation would
        // straighten with a partial turn.
        waitFor(() -> !activity.contourView.isBusy() && activity.contourView.rotationAnimator.rotation == 90);
        applyAndWaitForFilters(activity);

        // A quarter turn clockwise: landscape, the red mark now at the top right.
        Bitmap page = Dimensions.bmp;
        // Width and height swap places compared with the unrotated test: the same ratio of about
        // 1.414 is now the width over the height.
        assertEquals(297f / 210f, (float) page.getWidth() / page.getHeight(), 0.02f);
        assertEquals(Color.RED, at(page, 0.90f, 0.13f));
        // The blue mark, drawn near the bottom right, now ends near the bottom left.
        assertEquals(Color.BLUE, at(page, 0.05f, 0.90f));
    }

    @Test
    public void aCornerDraggedOutsideThePictureStopsAtItsEdge() {
        CheckContourActivity activity = open(skewedPage(), QUAD);
        ContourManager manager = activity.contourView.contourManager;
        // Takes the first corner's position before the gesture, because the drag then moves
        // manager.angles[0].
        Vector2d corner = new Vector2d(manager.angles[0]);
        long t = SystemClock.uptimeMillis();

        View view = activity.contourView;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, corner.x, corner.y, 0));
        // A move 3000 px up and to the left, far past any edge of the picture in view coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, corner.x - 3000, corner.y - 3000, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, corner.x - 3000, corner.y - 3000, 0));

        // The bounds checker's origin is the point where the clamped corner should stop; a 1 px
        // tolerance covers rounding.
        Vector2d origin = ContourManager._boundsChecker.coordSystem.origin;
        assertEquals(origin.x, manager.angles[0].x, 1f);
        assertEquals(origin.y, manager.angles[0].y, 1f);
        // A clamped corner must not leave the contour marked as a bad loop.
        assertFalse(manager.isBadLoop);
    }

    @Test
    public void rectangleCornersAreCroppedAndClampedAtTheBorderWithoutStraightening() {
        Bitmap picture = skewedPage();

        // Corner x −20 lies left of the 400-wide picture, and y 700 lies below its 600 rows.
        Bitmap crop = PerspectiveCorrector.startPerspectveConversion(picture,
                corners(new float[][]{{-20, 50}, {300, 50}, {300, 700}, {-20, 700}}), 400, 600, 1.41f);
        Bitmap whole = PerspectiveCorrector.startPerspectveConversion(picture,
                corners(new float[][]{{0, 0}, {400, 0}, {400, 600}, {0, 600}}), 400, 600, 1.41f);

        // Corner 0 is clamped to x 0 (the far side keeps its x 300); the bottom is clamped to the picture.
        assertEquals(300, crop.getWidth());
        // Rows 50 to 600 after the bottom is clamped: 600 − 50 = 550. The width of 300 comes from
        // the clamped x 0 up to x 300.
        assertEquals(550, crop.getHeight());
        // The crop starts at source (0, 50), so source pixel (110, 100), inside the red mark,
        // lands at (110, 50).
        assertEquals(picture.getPixel(110, 100), crop.getPixel(110, 50));
        // A rectangle covering the whole picture returns the very same Bitmap instance.
        assertSame(picture, whole);
        // A quadrilateral that is no rectangle goes through the perspective path: a new, other-sized picture.
        Bitmap straightened = PerspectiveCorrector.startPerspectveConversion(picture, corners(QUAD), 400, 600, 1.41f);
        assertNotSame(picture, straightened);
        // The centre of the straightened page comes from the inside of the white quad.
        assertEquals(Color.WHITE, at(straightened, 0.5f, 0.5f));
        // The same corners, handed over from another starting corner, give the same page.
        Bitmap fromSecond = PerspectiveCorrector.startPerspectveConversion(picture, corners(new float[][]{QUAD[1], QUAD[2], QUAD[3], QUAD[0]}), 400, 600, 1.41f);
        // The corners are rotated by one place; the straightened output must keep the same size
        // and content.
        assertEquals(straightened.getWidth(), fromSecond.getWidth());
        assertEquals(straightened.getHeight(), fromSecond.getHeight());
        assertEquals(Color.WHITE, at(fromSecond, 0.5f, 0.5f));
    }

    @Test
    public void anAddedPaperFormatIsCheckedSavedAndReloaded() {
        CheckContourActivity activity = open(skewedPage(), QUAD);
        List<PaperFormatModel> formats = SettingsStore.paperFormats;
        int count = formats.size();

        // The last row of the format list opens the dialog for adding a new format.
        activity.paperFormatListView.performItemClick(null, count - 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.format_name_et)).setText("Wide");
        ((EditText) dialog.findViewById(R.id.width_format_et)).setText("300");
        ((EditText) dialog.findViewById(R.id.height_format_et)).setText("100");
        // Positive saves the new format and makes it the checked one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(count + 1, formats.size());
        assertEquals("Wide", PaperFormatModel.getChecked(formats).getFormat_name());
        // The label shows a short form of the name: here "Wide" is shown as "Wid.".
        assertEquals("Wid.", activity.formatNameTextView.getText().toString());
        // Reads the formats back from stored preferences under "Docs formats", which shows the new
        // one was saved.
        List<PaperFormatModel> reloaded = SettingsStore.loadPaperFormats("Docs formats", formats);
        assertEquals(count + 1, reloaded.size());
        // The format was entered as 300 wide and 100 high, so the height-to-width ratio is 100 /
        // 300 = 1/3.
        assertEquals(1f / 3f, PaperFormatModel.getChecked(reloaded).getFormatHWratio(), 1e-4f);

        // A size that is not a whole number is refused and changes nothing.
        activity.paperFormatListView.performItemClick(null, formats.size() - 1, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A size field emptied and focused again takes the cursor at its start.
        EditText width = dialog.findViewById(R.id.width_format_et);
        // Emptying the field and moving focus away and back exercises the field's focus handling
        // before the new value is typed.
        width.setText("");
        dialog.findViewById(R.id.format_name_et).requestFocus();
        width.requestFocus();
        ((EditText) dialog.findViewById(R.id.width_format_et)).setText("210.5");
        // "210.5" is not a whole number, so the positive button must not add a format.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Still count + 1 and still "Wide": the rejected entry changed neither the list nor the
        // checked format.
        assertEquals(count + 1, formats.size());
        assertEquals("Wide", PaperFormatModel.getChecked(formats).getFormat_name());
    }

    /**
     * Turns the test's float pairs into the Vector2d corners PerspectiveCorrector takes, in the
     * given order.
     */
    private static Vector2d[] corners(float[][] c) {
        Vector2d[] v = new Vector2d[4];
        for (int i = 0; i < 4; i++) v[i] = new Vector2d(c[i][0], c[i][1]);
        return v;
    }
}
