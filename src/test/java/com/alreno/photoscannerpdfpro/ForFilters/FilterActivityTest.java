/*
 * Robolectric tests of the filter screen: building the four previews, picking and applying a
 * filter, the remembered default filter, back during preview building, and the mapping between
 * filter indices and types. Each test calls the contour test's startApp. open() then draws a
 * synthetic page into Dimensions.bmp and builds FilterActivity with a "came from" extra; when
 * asked, it waits until the state reaches FINISH. Results are read from the preview bitmaps in
 * scrollLayout, from the next started intent, from the stored "default filter id", from
 * DocumentSession.pages and from the saved page file.
 */
package com.alreno.photoscannerpdfpro.ForFilters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivity;
import com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivityTest;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BorderedImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivityTest.tap;
import static com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filters of a scanned page (issue 5): previews, apply and save, the remembered default, cancel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterActivityTest {
    /**
     * A fresh app root for each test, so every test starts with an empty current document and
     * saved pages do not carry over.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Sets up the same settings, folders, document and RenderScript the contour screen tests
        // use.
        CheckContourActivityTest.startApp(tmp);
    }

    /** A page: grey text-like strokes and one red stroke on a light ground that darkens to the left. */
    private static Bitmap page() {
        // A 600 x 800 page; the pixel checks below use these coordinates, scaled to each preview's
        // size.
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        for (int x = 0; x < 600; x += 10) {
            // Grey rises from 165 at x 0 to 165 + 590 * 80 / 600 = 243 at the last stripe, with
            // integer division. The page is therefore darker on the left, and blue is 8 lower for
            // a faint tint.
            int g = 165 + x * 80 / 600;
            p.setColor(Color.rgb(g, g, g - 8));
            // Stripes 10 px wide cover the full height.
            c.drawRect(x, 0, x + 10, 800, p);
        }
        p.setStrokeWidth(6);
        for (int line = 0; line < 12; line++) {
            // Row 3, at y = 60 + 3 * 60 = 240, is red; the colour preview check samples exactly
            // there.
            p.setColor(line == 3 ? Color.rgb(200, 30, 30) : Color.rgb(95, 95, 95));
            for (int word = 0; word < 8; word++)
                c.drawLine(40 + word * 66, 60 + line * 60, 90 + word * 66, 60 + line * 60, p);
        }
        return b;
    }

    /** Opens the screen as the contour screen does for the page in Dimensions.bmp, and waits for the four previews. */
    private FilterActivity open(String cameFrom, boolean waitForPreviews) {
        // A fresh page each time, with its display copy made as the contour screen leaves it.
        Dimensions.bmp = page();
        Dimensions.createBitmapForDisplaying();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("came from", cameFrom);
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        // FINISH marks that all four previews are built; tests on early back or early apply pass
        // false and act before it.
        if (waitForPreviews) waitFor(() -> activity.state == FilterActivity.FilterState.FINISH);
        return activity;
    }

    /**
     * Previews sit two per row: even slots on the left, odd slots on the right. For example, slot
     * 1 is row 0 right and slot 2 is row 1 left.
     */
    private static Bitmap preview(FilterActivity activity, int slot) {
        ViewGroup row = (ViewGroup) activity.scrollLayout.getChildAt(slot / 2);
        return ((BorderedImageView) row.findViewById(slot % 2 == 0 ? R.id.left_item : R.id.right_item)
                .findViewById(R.id.filter_iv)).getBitmapForDrawing();
    }

    /**
     * Collects every distinct ARGB value; a thresholded picture should give exactly two.
     */
    private static Set<Integer> colours(Bitmap b) {
        Set<Integer> set = new HashSet<>();
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) set.add(b.getPixel(x, y));
        return set;
    }

    @Test
    public void blackAndWhiteIsPickedAppliedSavedAndThePagerOpens() {
        FilterActivity activity = open("CheckContourActivity", true);

        // Previews: black-and-white has two values with the strokes black; colour keeps the red
        // stroke red on a white ground.
        Bitmap bw = preview(activity, 1), colour = preview(activity, 2);
        // Black-and-white must reduce the whole preview to two pixel values, despite the grey
        // gradient.
        assertEquals(2, colours(bw).size());
        // (65, 60) is the middle of the first stroke of row 0: word 0 spans x 40 to 90 at y 60.
        assertEquals(Color.BLACK, bw.getPixel(65 * bw.getWidth() / 600, 60 * bw.getHeight() / 800));
        // (20, 30) lies left of all words and above the first row, so it is pure ground.
        assertEquals(Color.WHITE, bw.getPixel(20 * bw.getWidth() / 600, 30 * bw.getHeight() / 800));
        // The same first word, but in row 3, the red one.
        int red = colour.getPixel(65 * colour.getWidth() / 600, 240 * colour.getHeight() / 800);
        assertTrue(Color.red(red) > 180 && Color.green(red) < 60 && Color.blue(red) < 60);
        assertEquals(Color.WHITE, colour.getPixel(20 * colour.getWidth() / 600, 30 * colour.getHeight() / 800));

        ((ViewGroup) activity.scrollLayout.getChildAt(0)).findViewById(R.id.right_item).performClick();
        // The right item of row 0, clicked just before, is slot 1, black-and-white.
        tap(activity.findViewById(R.id.apply_btn));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
        // Applying stores the chosen slot, here 1, as the default for later pages.
        assertEquals(1, SettingsStore.getIntSetting("default filter id", 0));
        assertEquals(1, DocumentSession.pages.size());
        // The first page of the document is saved as 000.jpg and keeps the 600 px width.
        Bitmap saved = BitmapFactory.decodeFile(AppFolders.currentDocumentPath + "000.jpg");
        assertEquals(600, saved.getWidth());
        int dark = 0, light = 0;
        // Samples every 4th pixel in each direction, 150 x 200 = 30,000 samples.
        for (int y = 0; y < 800; y += 4) for (int x = 0; x < 600; x += 4) {
            int r = Color.red(saved.getPixel(x, y));
            if (r < 50) dark++; else if (r > 205) light++;
        }
        // More than 1000 samples must be dark, and over 97% (29,100) must be near black or near
        // white, so few mid greys survive the JPEG.
        assertTrue(dark > 1000 && dark + light > 0.97 * 150 * 200);
        assertTrue(Color.red(saved.getPixel(65, 60)) < 50);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDefaultFilterIsReusedOnTheNextPage() {
        // Stored before the screen opens, so the screen must preselect slot 2.
        SettingsStore.saveInt("default filter id", 2);

        FilterActivity activity = open("CheckContourActivity", true);

        assertSame(activity.filterItems[2], activity.selectedFilter);
        // The central image shows the same Bitmap instance as the slot 2 preview, with no separate
        // copy.
        assertSame(preview(activity, 2), ((BitmapDrawable) FilterActivity.centralImageView.getDrawable()).getBitmap());
        assertSame(AppData.AutofilterType.COLOUR, activity.selectedFilter.filterType);
    }

    @Test
    public void backWhileThePreviewsAreBuiltReturnsToTheContourAfterThePass() {
        // Not waiting, so back arrives while the previews are still being built; the camera as
        // origin makes back return to the contour screen.
        FilterActivity activity = open("CameraAlrenoActivity", false);

        // true means the screen took the back key itself.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The screen only finishes after the preview pass has ended.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckContourActivity.class.getName(), next.getComponent().getClassName());
        // The contour screen is told it was reopened from here.
        assertEquals("FilterActivity", next.getStringExtra("came from"));
        assertEquals(0, DocumentSession.pages.size());
        // Cancelling leaves no page in the document and no forFilterView.jpg in the recent pages
        // folder.
        assertFalse(new File(AppFolders.recentPagesDir + "forFilterView.jpg").exists());

        // Opened from the contour screen, back only closes this one.
        FilterActivity fromContour = open("CheckContourActivity", true);
        // From the contour screen, back only closes this screen and starts nothing.
        fromContour.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(fromContour.isFinishing());
        assertNull(shadowOf(fromContour).getNextStartedActivity());
    }

    @Test
    public void applyWhileThePreviewsAreBuiltSavesThePageWithTheChosenFilter() {
        FilterActivity activity = open("CheckContourActivity", false);
        ((ViewGroup) activity.scrollLayout.getChildAt(1)).findViewById(R.id.right_item).performClick();   // the last preview
        // Apply comes before FINISH is reached; the chosen slot 3 must still be applied and saved.
        tap(activity.findViewById(R.id.apply_btn));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(PagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exactly one page is added, saved as 000.jpg in the current document.
        assertEquals(1, DocumentSession.pages.size());
        assertTrue(new File(AppFolders.currentDocumentPath + "000.jpg").exists());
    }

    @Test
    public void filterIndicesMapToTheirTypesAndBack() {
        // Each of the five types must survive a round trip through its index.
        for (AppData.AutofilterType type : new AppData.AutofilterType[]{AppData.AutofilterType.OFF, AppData.AutofilterType.ORIGINAL,
                AppData.AutofilterType.BW, AppData.AutofilterType.COLOUR, AppData.AutofilterType.BW_DEWARPED})
            assertSame(type, AppData.indexToFilterType(AppData.filterTypeToIndex(type)));
        // The filter screen's slots: a preview's name leads back to its slot.
        for (int slot = 0; slot < 4; slot++)
            assertEquals(slot, AppData.indexOfFilterName(AppData.filterNames[slot].toString()));
    }
}
