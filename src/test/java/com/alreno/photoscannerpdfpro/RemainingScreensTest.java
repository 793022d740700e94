package com.alreno.photoscannerpdfpro;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;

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
    private final Application app = RuntimeEnvironment.getApplication();

    private void assertDeclared(Class<? extends Activity> screen) throws Exception {
        assertEquals(screen.getName(), app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0).name);
    }

    @Test
    public void exitScreenPlaysTheLogoVideoThenCloses() throws Exception {
        assertDeclared(ExitScreen.class);
        ExitScreen exit = Robolectric.buildActivity(ExitScreen.class).setup().get();
        // The video is named by its number, which must be the raw logo video.
        assertEquals("android.resource://com.alreno.photoscannerpdfpro/2131558401", shadowOf((VideoView) exit.findViewById(R.id.video_view)).getVideoURIString());
        assertEquals("scanner_new", app.getResources().getResourceEntryName(2131558401));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(exit.isFinishing());
    }

    @Test
    public void printDialogOpensThePrintPageOnlyWithAFile() throws Exception {
        assertDeclared(PrintDialogActivity.class);
        PrintDialogActivity print = Robolectric.buildActivity(PrintDialogActivity.class,
                new Intent(app, PrintDialogActivity.class).putExtra("path to file PrintDialogActivity", "/tmp/doc.pdf")).setup().get();
        assertEquals("https://www.google.com/cloudprint/dialog.html", shadowOf((WebView) print.findViewById(R.id.webview)).getLastLoadedUrl());

        assertTrue(Robolectric.buildActivity(PrintDialogActivity.class).setup().get().isFinishing());
    }

    @Test
    public void ocrTextChooseSendsTheSelectedFilesToTheEditor() throws Exception {
        assertDeclared(OCRTextChooseActivity.class);
        DocumentSession.pages.clear();
        for (int i = 0; i < 3; i++) DocumentSession.pages.add(new PageItem());
        ActivityController<OCRTextChooseActivity> controller = Robolectric.buildActivity(OCRTextChooseActivity.class,
                new Intent(app, OCRTextChooseActivity.class).putExtra(OCRTextChooseActivity.OCR_FILES_IDS, new int[]{0, 2})).setup();
        OCRTextChooseActivity choose = controller.get();

        shadowOf(choose).clickMenuItem(R.id.reset);
        choose.findViewById(R.id.apply_btn).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(choose).clickMenuItem(R.id.select_all);
        choose.findViewById(R.id.apply_btn).performClick();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditOCRTextActivity.class.getName(), editor.getComponent().getClassName());
        assertArrayEquals(new int[]{0, 2}, editor.getIntArrayExtra("ocr multy ids"));
    }
}
