/*
 * Robolectric tests with native graphics that run the photo editor end to end. Each test writes a
 * synthetic page JPEG into a temporary app folder, loads it as the only document, opens the pager
 * and follows its edit button into the editor. The test then drives one mode with synthetic
 * touches, taps and key events, saves, and decodes the page file to check its pixels. setUp points
 * the shared static settings and folders at the temporary root before every test, and openEditor
 * must run before any helper that touches editor or view. Colour checks allow a per-channel
 * tolerance because pages are stored as JPEG.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForSlider.PagerAdapter;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.PaperFormat.PaperFormatModel;
import com.alreno.photoscannerpdfpro.Utils.BitmapSizeLimits;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;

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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each editor mode on a one-page document, opened from the pager's "edit" button and saved back to the page file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {
    /**
     * JUnit creates a fresh folder for each test, so the archive reload in openEditor never sees
     * pages left by another test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by openEditor. Every helper below except waitFor, near and count reads editor or view,
     * so it must run after openEditor.
     */
    private PhotoEditorActivity editor;
    private PhotoEditorView view;
    /**
     * Path of the page file that save() decodes and the leaving test compares byte for byte.
     */
    private String page;

    @Before
    public void setUp() throws Exception {
        // Loaded from a bare activity before anything reads SettingsStore, such as paperFormats in
        // the perspective-crop test.
        SettingsStore.loadFromActivity(Robolectric.buildActivity(Activity.class).get());
        // The folder statics are static state, so they are re-pointed into this test's temporary
        // root on every run.
        AppFolders.appRootDir = tmp.getRoot().getPath();
        BitmapSizeLimits.maxWidth = BitmapSizeLimits.maxHeight = 4096;   // what the start sets up
        // Initialised with the application context before any activity is built.
        Dimensions.initialize_renderscript(RuntimeEnvironment.getApplication());
    }

    // ---- helpers ----

    /** A 300x400 page, top half one colour and bottom half another, opened in the pager and sent to the editor by its "edit" button. */
    private void openEditor(int top, int bottom) throws Exception {
        // Example: openEditor(RED, BLUE) erases the whole page blue, then paints rows 0 to 199
        // red, which leaves rows 200 to 399 blue.
        Bitmap bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(bottom);
        Paint paint = new Paint();
        paint.setColor(top);
        new Canvas(bmp).drawRect(0, 0, 300, 200, paint);
        openEditor(bmp);
    }

    private void openEditor(Bitmap bmp) throws Exception {
        // The folder name "Recent" matches DocumentArchive.folderName set below, and this is the
        // only document written, so it is index 0 after the reload.
        File dir = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/Recent/doc");
        dir.mkdirs();
        page = dir + "/000.jpg";
        // The page and its thumbnail get the same bitmap at quality 95, so later checks compare
        // with near() rather than exact colours.
        try (FileOutputStream out = new FileOutputStream(page)) { bmp.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        try (FileOutputStream out = new FileOutputStream(dir + "/th000.jpg")) { bmp.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        // The folder must be set before the reload. The selected index and the paths then both
        // refer to document 0.
        DocumentArchive.folderName = "Recent";
        DocumentArchive.reloadDocuments();
        DocumentSession.selectedDocumentIndex = 0;
        AppFolders.updateDocumentPaths("Recent", DocumentArchive.documents.get(0));
        // loadDocument reports completion through its callback. The flag is a one-element array
        // because a lambda can only capture an effectively final variable.
        boolean[] loaded = {false};
        DocumentSession.loadDocument(Robolectric.buildActivity(Activity.class).setup().get(), DocumentArchive.documents.get(0).getPath(), c -> loaded[0] = true);
        waitFor(() -> loaded[0]);

        // The extras open the pager on page 0 of document 0.
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, new Intent().putExtra(PagerActivity.SELECTED_ID, 0).putExtra("doc id", 0)).setup().get();
        // Waits until page 0 is in the adapter and marked current, so the edit button acts on a
        // loaded page.
        waitFor(() -> PagerAdapter.get(0) != null && PagerAdapter.get(0).isCurrentBMP);
        pager.findViewById(R.id.editButton).performClick();
        Intent[] started = {null};
        // Polled, because the editor intent may only be started after work that waitFor lets run
        // by idling the looper.
        waitFor(() -> (started[0] = shadowOf(pager).getNextStartedActivity()) != null);
        assertEquals(PhotoEditorActivity.class.getName(), started[0].getComponent().getClassName());
        // Built from the very intent the pager started, so its extras reach the editor.
        editor = Robolectric.buildActivity(PhotoEditorActivity.class, started[0]).setup().get();
        view = editor.findViewById(R.id.photoEditorView);
        // One frame after setup gives the editor view its size, which the touch helpers use for
        // coordinates.
        frame();
    }

    /**
     * Checks the condition first, so one that is already true returns at once. Otherwise it sleeps
     * 10 ms and idles the main looper between checks, so posted callbacks run, and fails with
     * "timed out" after about 20 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays out and draws the screen, as the display does (the modes set themselves up on drawing). */
    private void frame() {
        // Pending main-looper work, including layout posts, runs before the draw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = editor.getWindow().getDecorView();
        // Draws into a throwaway bitmap the size of the decor view; only the drawing's side
        // effects matter. A zero-sized root would make createBitmap throw, so the window must
        // already be laid out.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void tap(View v) {
        press(v);
        frame();
    }

    /** Presses and releases a view; a BcgButtonView answers after its 100 ms fade. */
    private void press(View v) {
        // Down and up share the down time t, and the up comes 10 ms later, both at (1, 1) in the
        // view's own coordinates.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // Advancing the looper clock by 300 ms runs callbacks delayed past the 100 ms fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Taps the item of a row whose label reads text (the general menu, the ratios of the scale mode). */
    private void tapItem(int rowId, String text) {
        // Expects the view at rowId to wrap the row as its first child. Only odd child indices 1,
        // 3, 5 … are checked as items, and the label is each item's first child.
        ViewGroup row = (ViewGroup) ((ViewGroup) editor.findViewById(rowId)).getChildAt(0);
        for (int i = 1; i < row.getChildCount(); i += 2) {
            ViewGroup item = (ViewGroup) row.getChildAt(i);
            if (((TextView) item.getChildAt(0)).getText().toString().equals(text)) {
                // An item with a second child is tapped on that child, otherwise on the item
                // itself.
                tap(item.getChildCount() > 1 ? item.getChildAt(1) : item);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private void mode(int nameId) {
        // Looks the label up from string resources, so it matches the text shown in the general
        // menu.
        tapItem(R.id.sv_photo_editor_general, editor.getString(nameId));
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event in the editor view's coordinates, with down time and event time
        // equal.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A touch event of n fingers, finger i at (10 + 40 i, 10 + 40 i). */
    private void fingers(int action, int n) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Example: n = 3 puts the fingers at (10, 10), (50, 50) and (90, 90).
            coords[i].x = coords[i].y = 10 + 40 * i;
        }
        // The remaining arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A finger stroke on the editor view, slow enough (past 150 ms) to count as drawing. */
    private void drag(float x0, float y0, float x1, float y1) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // The pause after the down exceeds the 150 ms that the method comment names for a stroke
        // to count as drawing.
        Thread.sleep(200);
        // Ten equal steps with a frame after each. Example: x0 = 0 and x1 = 100 move through 10,
        // 20 … 100.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
            frame();
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        frame();
    }

    /** The apply button: ends the open mode (and returns to the menu), or saves the page and leaves. Not drawn
     *  until the mode's background job has ended (the stamp and the signature drop their bitmap in it). */
    private void apply() {
        press(editor.findViewById(R.id.apply_btn));
    }

    private void applyMode() throws Exception {
        apply();
        // A mode counts as ended once the title is back to "Ready" and the loading bar is hidden.
        waitFor(() -> editor.getString(R.string.Ready).equals(editor.Title) && !PhotoEditorActivity.beautifulLoadingBar.isShowing());
        frame();
    }

    private Bitmap save() throws Exception {
        apply();
        // The page file is decoded only once the activity is finishing, i.e. after the save.
        waitFor(editor::isFinishing);
        return BitmapFactory.decodeFile(page);
    }

    /**
     * True when each of red, green and blue is within 39 of the expected value; alpha is ignored.
     */
    private static boolean near(int colour, int expected) {
        return Math.abs(Color.red(colour) - Color.red(expected)) < 40 && Math.abs(Color.green(colour) - Color.green(expected)) < 40
                && Math.abs(Color.blue(colour) - Color.blue(expected)) < 40;
    }

    private static int count(Bitmap bmp, int expected) {
        int n = 0;
        // Samples every second row and column, a quarter of the pixels. A 300x400 bitmap gives 150
        // × 200 = 30000 samples.
        for (int y = 0; y < bmp.getHeight(); y += 2)
            for (int x = 0; x < bmp.getWidth(); x += 2)
                if (near(bmp.getPixel(x, y), expected)) n++;
        return n;
    }

    // ---- modes ----

    @Test
    public void cropCutsTheRectangleDraggedInsideThePicture() throws Exception {
        openEditor(Color.RED, Color.BLUE);
        mode(R.string.action_crop);
        // The picture's bounds in view coordinates: left is the origin's x, right adds
        // scaledWidth, and the top is taken as 0 with the bottom at scaledHeight.
        float left = PhotoEditorView._boundsChecker.coordSystem.origin.x, right = left + PhotoEditorView._boundsChecker.scaledWidth;
        float bottom = PhotoEditorView._boundsChecker.scaledHeight;
        drag(left, 0, left - 60, -60);                       // past the picture's corner: stays on it
        drag(right, bottom, (left + right) / 2, bottom / 2);  // bottom-right corner to the middle
        applyMode();
        Bitmap out = save();
        // Half of 300x400 in each direction is 150x200, allowed to be 3 pixels off.
        assertEquals(150, out.getWidth(), 3);
        assertEquals(200, out.getHeight(), 3);
        // The kept rectangle is the top-left quarter, which lies in the red half, so two opposite
        // corners must both be red.
        assertTrue(near(out.getPixel(2, 2), Color.RED) && near(out.getPixel(out.getWidth() - 3, out.getHeight() - 3), Color.RED));
    }

    @Test
    public void perspectiveCropStraightensTheQuadrilateralToThePaperFormat() throws Exception {
        openEditor(Color.RED, Color.BLUE);
        mode(R.string.action_crop);
        ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.pe_crop)).getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        frame();
        float left = PhotoEditorView._boundsChecker.coordSystem.origin.x, right = left + PhotoEditorView._boundsChecker.scaledWidth;
        float bottom = PhotoEditorView._boundsChecker.scaledHeight;
        drag(right, bottom, right - 80, -60);                 // corners follow at half speed: bottom corners up into the red half
        drag(left, bottom, left + 80, -60);
        applyMode();
        Bitmap out = save();
        float format = PaperFormatModel.getChecked(SettingsStore.paperFormats).getFormatHWratio();
        // Compares the longer side over the shorter with the paper format's ratio, within 0.05, so
        // a portrait or landscape result both pass.
        assertEquals(format, (float) Math.max(out.getWidth(), out.getHeight()) / Math.min(out.getWidth(), out.getHeight()), 0.05f);
        // count samples a quarter of the pixels, so this requires at least 90% of the samples to
        // be red. For example, a 200x300 result needs more than 13500 of its 15000 samples.
        assertTrue(count(out, Color.RED) > 0.9 * out.getWidth() * out.getHeight() / 4);
    }

    @Test
    public void scaleStretchesThePageToTheChosenRatio() throws Exception {
        openEditor(Color.RED, Color.BLUE);
        mode(R.string.action_scale);
        // Picks the "2:1" item from the scale row, found by its label like the general menu items.
        tapItem(R.id.pe_scale, "2:1");
        applyMode();
        Bitmap out = save();
        assertEquals(2f, (float) out.getWidth() / out.getHeight(), 0.03f);
        // After the stretch, the top of the left edge must still be red and the bottom blue, so
        // the halves keep their order.
        assertTrue(near(out.getPixel(5, 5), Color.RED) && near(out.getPixel(5, out.getHeight() - 5), Color.BLUE));
    }

    @Test
    public void rotateTurnsByQuarterTurnsAndThePagerShowsTheResult() throws Exception {
        openEditor(Color.RED, Color.BLUE);
        mode(R.string.action_rotate_left);
        // Right, right, then left gives a net turn of one quarter clockwise.
        for (int id : new int[]{R.id.rotate_right_editor_bbv, R.id.rotate_right_editor_bbv, R.id.rotate_left_editor_bbv}) {
            tap(editor.findViewById(id));
            Thread.sleep(400);   // the quarter-turn animation runs on its own thread
            frame();
        }
        applyMode();
        Bitmap out = save();
        assertEquals(400, out.getWidth());                    // one quarter turn clockwise: the top is now on the right
        assertEquals(300, out.getHeight());
        // At mid height the left edge comes from the old bottom (blue) and the right edge from the
        // old top (red).
        assertTrue(near(out.getPixel(5, 150), Color.BLUE) && near(out.getPixel(395, 150), Color.RED));
        Bitmap shown = PagerAdapter.get(0).privateBMP;
        // The pager's bitmap for page 0 must now be landscape as well.
        assertTrue(shown.getWidth() > shown.getHeight());
    }

    @Test
    public void lightingRaisesBrightnessAndResetsContrastToDefault() throws Exception {
        // An even grey of 100 on each channel, so the expected result is easy to compute.
        int grey = Color.rgb(100, 100, 100);
        openEditor(grey, grey);
        mode(R.string.iconLighting);
        ((SeekBar) editor.findViewById(R.id.pe_lighting_contrast)).setProgress(90);
        tap(editor.findViewById(R.id.pe_lighting_default_contrast));
        // The default-contrast button must put the slider back to 50, its middle value, before
        // brightness is changed.
        assertEquals(50, ((SeekBar) editor.findViewById(R.id.pe_lighting_contrast)).getProgress());
        ((SeekBar) editor.findViewById(R.id.pe_lighting_brightness)).setProgress(75);   // +75 on each channel
        applyMode();
        // 100 + 75 = 175 on each channel at the page centre.
        assertTrue(near(save().getPixel(150, 200), Color.rgb(175, 175, 175)));
    }

    @Test
    public void filtersTurnThePageBlackAndWhite() throws Exception {
        Bitmap lines = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        lines.eraseColor(Color.rgb(250, 235, 160));           // yellowish paper with dark-blue lines of "text"
        Paint ink = new Paint();
        ink.setColor(Color.rgb(30, 30, 90));
        // Bars start at y = 180, 192, 204, 216 and 228, five bars 5 px high from x = 40 to 260.
        // The sampling below sees about 3 rows × 110 columns each, so about 1650 ink samples in
        // all.
        for (int y = 180; y < 230; y += 12) new Canvas(lines).drawRect(40, y, 260, y + 5, ink);
        openEditor(lines);
        mode(R.string.action_filters);
        // The filter list is read only after loading ends.
        waitFor(() -> !LoadingUtils.isLoading);
        View item = ((ViewGroup) editor.findViewById(R.id.scroll_layout)).getChildAt(0).findViewById(R.id.right_item);
        // Confirms that the first row's right item is the black-and-white filter before clicking
        // it.
        assertEquals(editor.getString(R.string.filtersBW), ((TextView) item.findViewById(R.id.filter_name_tv)).getText().toString());
        item.performClick();
        applyMode();
        Bitmap out = save();
        int grey = 0, black = 0;
        for (int y = 0; y < 400; y += 2) for (int x = 0; x < 300; x += 2) {
            int c = out.getPixel(x, y);
            if (near(c, Color.BLACK)) black++;
            else if (!near(c, Color.WHITE)) grey++;
        }
        // A black-and-white result leaves few samples that are neither black nor white, while the
        // ink bars supply more than 500 black samples.
        assertTrue("grey " + grey + " black " + black, grey < 300 && black > 500);
        // The plain paper above the bars must come out white.
        assertTrue(near(out.getPixel(150, 100), Color.WHITE));
    }

    @Test
    public void textTypedInTheBoxIsPrintedOnThePage() throws Exception {
        openEditor(Color.WHITE, Color.WHITE);
        mode(R.string.iconInsertText);
        // A third finger on the page is ignored.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The index shifted into the action marks which pointer went down: index 1 with two
        // fingers, then index 2 with three.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
        fingers(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3);
        touch(MotionEvent.ACTION_UP, 10, 10);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f + 10;
        touch(MotionEvent.ACTION_DOWN, cx, cy);              // a long press on the box opens the keyboard
        // Holds the press 1.5 s on the looper clock so it counts as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(MotionEvent.ACTION_UP, cx, cy);
        EditText field = editor.findViewById(R.id.pe_textEditArea);
        // The text field must be visible after the long press before the test types into it.
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText("HELLO");
        frame();
        // Back is delivered pre-IME, as a back key reaches a focused EditText.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frame();
        applyMode();
        Bitmap out = save();
        int dark = 0, darkest = 255;
        for (int y = 0; y < 400; y += 2)
            for (int x = 0; x < 300; x += 2) {
                int red = Color.red(out.getPixel(x, y));
                // On a white page only the printed text can have a red channel below 128, so more
                // than 200 such samples means text was printed.
                if (red < 128) dark++;
                darkest = Math.min(darkest, red);
            }
        assertTrue("dark " + dark, dark > 200);
        // The darkest sample must be near black, which semi-transparent text would not reach.
        assertTrue("typed text is opaque, darkest " + darkest, darkest < 40);
        // Opposite page corners stay white, so the text did not cover the page.
        assertTrue(near(out.getPixel(3, 3), Color.WHITE) && near(out.getPixel(296, 396), Color.WHITE));
    }

    @Test
    public void paintMarkerStrokeIsPrintedInItsColour() throws Exception {
        openEditor(Color.WHITE, Color.WHITE);
        mode(R.string.iconTextMarkers);
        float cy = view.getHeight() / 2f;
        // A horizontal stroke across the middle 40% of the view's width at mid height.
        drag(view.getWidth() * 0.3f, cy, view.getWidth() * 0.7f, cy);
        assertEquals(editor.getString(R.string.printMarkerToBitmap), editor.Title);
        apply();                                             // prints the stroke on the shown picture
        waitFor(() -> !PhotoEditorActivity.beautifulLoadingBar.isShowing());
        frame();
        applyMode();                                         // then onto the page
        Bitmap out = save();
        int marker = out.getPixel(150, 200);
        // A reddish mark is expected at the page centre: red above 200, green and blue below 150.
        assertTrue(Color.red(marker) > 200 && Color.green(marker) < 150 && Color.blue(marker) < 150);
        assertTrue(near(out.getPixel(150, 40), Color.WHITE));
    }

    @Test
    public void eraserWhitensTheStrokeAndBackUndoesTheLastOne() throws Exception {
        // A black page, so erased parts show as white.
        openEditor(Color.BLACK, Color.BLACK);
        mode(R.string.iconClean);
        float cy = view.getHeight() / 2f;
        drag(view.getWidth() * 0.3f, cy, view.getWidth() * 0.7f, cy);
        // The second stroke lies at a quarter of the view's height, above the first.
        drag(view.getWidth() * 0.3f, cy / 2, view.getWidth() * 0.7f, cy / 2);
        // Back removes only the last stroke, the upper one, so just the middle stroke is printed.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frame();
        apply();
        waitFor(() -> !PhotoEditorActivity.beautifulLoadingBar.isShowing());
        frame();
        applyMode();
        Bitmap out = save();
        assertTrue(near(out.getPixel(150, 200), Color.WHITE));
        // Where the undone upper stroke lay, the page must stay black.
        assertTrue(near(out.getPixel(150, 100), Color.BLACK));
    }

    @Test
    public void signatureIsDrawnThenPlacedOnThePage() throws Exception {
        openEditor(Color.WHITE, Color.WHITE);
        mode(R.string.iconInsertSign);
        float cy = view.getHeight() / 2f;
        // Four horizontal strokes 20 px apart at cy − 30, cy − 10, cy + 10 and cy + 30, each
        // spanning the view less 20 px at both ends.
        for (int i = 0; i < 4; i++) drag(20, cy - 30 + 20 * i, view.getWidth() - 20, cy - 30 + 20 * i);
        apply();                                             // to placement
        frame();
        applyMode();                                         // onto the page
        Bitmap out = save();
        int dark = 0;
        // Counts columns 100 to 199 that are dark in any of rows 195, 200 or 205. More than half
        // of the 100 columns must be dark.
        for (int x = 100; x < 200; x++) if (Color.red(out.getPixel(x, 200)) < 100 || Color.red(out.getPixel(x, 195)) < 100 || Color.red(out.getPixel(x, 205)) < 100) dark++;
        assertTrue(dark > 50);
        assertTrue(near(out.getPixel(10, 10), Color.WHITE) && near(out.getPixel(290, 390), Color.WHITE));
    }

    @Test
    public void stampPickedFromTheGalleryIsMovedAndPrinted() throws Exception {
        openEditor(Color.WHITE, Color.WHITE);
        File stamp = tmp.newFile("stamp.png");
        Bitmap green = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // A solid green 100x100 PNG that the gallery pick below returns.
        try (FileOutputStream out = new FileOutputStream(stamp)) { green.compress(Bitmap.CompressFormat.PNG, 100, out); }
        mode(R.string.iconStamp);
        // Choosing the stamp mode starts a chooser for a result, and the wrapped pick intent is
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the chooser as if the gallery returned the stamp file's URI.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(stamp)));
        // Waits until the editor has a current regime and the loading bar is gone.
        waitFor(() -> view.currentRegime != null && !PhotoEditorActivity.beautifulLoadingBar.isShowing());
        frame();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        drag(cx, cy, cx, cy + view.getHeight() / 4f);         // moved down a quarter of the view
        applyMode();
        Bitmap out = save();
        assertTrue(near(out.getPixel(150, 320), Color.GREEN));
        // After the move, green must appear low on the page at y = 320 while y = 120 stays white.
        assertTrue(near(out.getPixel(150, 120), Color.WHITE));
    }

    // ---- leaving ----

    @Test
    public void backUndoesTheModeAndLeavingWithoutSavingKeepsThePage() throws Exception {
        openEditor(Color.RED, Color.BLUE);
        // Snapshot of the stored page, compared with the file again after leaving without saving.
        byte[] before = Files.readAllBytes(new File(page).toPath());
        mode(R.string.iconLighting);
        ((SeekBar) editor.findViewById(R.id.pe_lighting_brightness)).setProgress(90);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, back);       // first back: the sliders return to default
        assertEquals(50, ((SeekBar) editor.findViewById(R.id.pe_lighting_brightness)).getProgress());
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, back);       // second: the menu again
        assertEquals(editor.getString(R.string.Ready), editor.Title);

        // A rotation applied to the menu makes the page changed, which triggers the question on
        // back.
        mode(R.string.action_rotate_left);
        tap(editor.findViewById(R.id.rotate_right_editor_bbv));
        Thread.sleep(400);
        applyMode();
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, back);       // a changed page: asks before leaving
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The negative button leaves without saving: the editor must be finishing and the page
        // bytes unchanged.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertArrayEquals(before, Files.readAllBytes(new File(page).toPath()));
    }
}
