/*
 * Checks three screens that nothing else in the app starts. Each screen must first resolve through
 * the package manager, and is then built with Robolectric and driven along its main path. The exit
 * screen must play its video and close itself. The print screen must load its page only when it is
 * given a file path. The OCR chooser must forward the selected page ids to the editor. The OCR
 * test fills the static page list before building its screen, so the ids in its intent point at
 * those pages.
 */
package com.alreno.photoscannerpdfpro;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForStartScreen.ExitScreen;
import com.alreno.photoscannerpdfpro.OCRmanaging.OCRTextChooseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Current screens that nothing starts: declared in the manifest and built as the code expects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemainingScreensTest {
    /**
     * The package manager behind this application answers the manifest lookups in assertDeclared.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's image buttons act on the release of a touch, after their 100 ms fade. */
    private static void tap(View button) {
        // Both events share one timestamp and the point (1,1), inside the view's bounds, so the
        // down followed by the up reads as a single tap.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling 200 ms covers the 100 ms fade with room to spare. Without it, the button's action
        // would not have run by the time the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * getActivityInfo throws NameNotFoundException for an undeclared activity, so a missing
     * declaration fails the test before the screen is built.
     */
    private void assertDeclared(Class<? extends Activity> screen) throws Exception {
        assertEquals(screen.getName(), app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0).name);
    }

    @Test
    public void exitScreenPlaysTheLogoVideoThenCloses() throws Exception {
        assertDeclared(ExitScreen.class);
        // setup() runs create, start and resume, so the video URI is set and the delayed close is
        // scheduled.
        ExitScreen exit = Robolectric.buildActivity(ExitScreen.class).setup().get();
        // The video is named by its number, which must be the raw logo video.
        assertEquals("android.resource://com.alreno.photoscannerpdfpro/2131558401", shadowOf((VideoView) exit.findViewById(R.id.video_view)).getVideoURIString());
        // Resolving the number back to its entry name ties the URI above to the named raw
        // resource.
        assertEquals("scanner_new", app.getResources().getResourceEntryName(2131558401));

        // 3.5 seconds of main-looper time lets the screen's delayed finish run. The test expects
        // the screen to be finishing within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(exit.isFinishing());
    }

    @Test
    public void printDialogOpensThePrintPageOnlyWithAFile() throws Exception {
        assertDeclared(PrintDialogActivity.class);
        PrintDialogActivity print = Robolectric.buildActivity(PrintDialogActivity.class,
                new Intent(app, PrintDialogActivity.class).putExtra("path to file PrintDialogActivity", "/tmp/doc.pdf")).setup().get();
        assertEquals("https://www.google.com/cloudprint/dialog.html", shadowOf((WebView) print.findViewById(R.id.webview)).getLastLoadedUrl());

        // Built with no path extra, the screen finishes itself during setup.
        assertTrue(Robolectric.buildActivity(PrintDialogActivity.class).setup().get().isFinishing());
    }

    @Test
    public void ocrTextChooseSendsTheSelectedFilesToTheEditor() throws Exception {
        assertDeclared(OCRTextChooseActivity.class);
        // The page list is static and carries over between tests, so it is cleared first. That way
        // the ids 0 to 2 match the three fresh pages.
        DocumentSession.pages.clear();
        for (int i = 0; i < 3; i++) DocumentSession.pages.add(new PageItem());
        OCRTextChooseActivity choose = Robolectric.buildActivity(OCRTextChooseActivity.class,
                new Intent(app, OCRTextChooseActivity.class).putExtra(OCRTextChooseActivity.OCR_FILES_IDS, new int[]{0, 2})).setup().get();

        // After reset nothing is selected, so tapping apply starts no activity.
        shadowOf(choose).clickMenuItem(R.id.reset);
        tap(choose.findViewById(R.id.apply_btn));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Select all marks every id the intent passed (0 and 2). Apply then sends exactly those
        // ids, in order, under the extra "ocr multy ids".
        shadowOf(choose).clickMenuItem(R.id.select_all);
        tap(choose.findViewById(R.id.apply_btn));
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditOCRTextActivity.class.getName(), editor.getComponent().getClassName());
        assertArrayEquals(new int[]{0, 2}, editor.getIntArrayExtra("ocr multy ids"));
    }
}
