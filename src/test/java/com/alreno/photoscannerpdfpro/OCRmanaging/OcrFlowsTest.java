/*
 * Robolectric tests of the OCR flows: the single-page chain of crop, language and recognition
 * screens into the editor; several pages recognized and shared; editor share, save and re-save;
 * downloading and deleting a language; crop marker geometry; cancelling; and a missing language.
 * setUp writes the static app state directly: preferences, storage folders, the OCR default
 * language, the loaded-resources flag and an empty page list. addPage renders text into a page
 * JPEG plus a thumbnail and registers a PageItem. Screens are chained by taking each started
 * intent from the shadow and building the next activity from it. Recognition uses real Tesseract
 * data copied from ENG_DATA on the host.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.EditOCRTextActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.ResourceFlag;
import com.alreno.photoscannerpdfpro.PageItem;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.OcrLanguages;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.Utils.BitmapSizeLimits;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;
import com.alreno.photoscannerpdfpro.export.TextFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanreren.core.BaseBrowserActivity;
import org.lanreren.core.MainBrowserActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The OCR jobs: one page, several pages, the text editor, the OCR languages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrFlowsTest {
    /**
     * Host path of real English Tesseract data; installEnglish and the download test copy this
     * file, so those tests fail if it is absent.
     */
    private static final String ENG_DATA = "/usr/share/tesseract-ocr/5/tessdata/eng.traineddata";
    private Application app;
    private String docDir;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application doubles as the context for preferences and system services.
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // What the start leaves behind: settings, storage folders, the flag the OCR screens wait for.
        SettingsStore.prefs = app.getSharedPreferences("mysettings", 0);
        // Robolectric's external storage folder; the page and text folders are created under it.
        AppFolders.externalStorageDir = Environment.getExternalStorageDirectory().getPath();
        docDir = AppFolders.externalStorageDir + "/doc/";
        AppFolders.ocrTextDir = AppFolders.externalStorageDir + "/ocr/";
        new File(docDir).mkdirs();
        new File(AppFolders.ocrTextDir).mkdirs();
        BitmapSizeLimits.maxWidth = BitmapSizeLimits.maxHeight = 4096;
        // Without this flag the OCR screens would wait for resources that the launch screen
        // normally loads.
        ResourceFlag.isOthersLoaded = true;
        OcrLanguages.defaultLanguageCode = "eng";
        OcrLanguages.defaultLanguageName = "English";
        // A new list per test, so page indices, and with them the file names and OCR text paths,
        // start at 0.
        DocumentSession.pages = new ArrayList<>();
    }

    // ---- helpers ----

    private void installEnglish() throws Exception {
        // The data goes into the controller's own tessdata folder, where recognition looks for it.
        File dir = new File(OCRcontrollerNew.tessdataDir());
        dir.mkdirs();
        // REPLACE_EXISTING lets the copy run again over a file left by an earlier test.
        Files.copy(new File(ENG_DATA).toPath(), new File(dir, "eng.traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A page file with the given lines drawn large in a plain font; added to the open document. */
    private String addPage(String... lines) throws Exception {
        // Height grows by 160 per line on a base of 400; for example, two lines give 720.
        Bitmap bmp = Bitmap.createBitmap(1200, 400 + 160 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(110);
        // Baselines at 300, 460, 620 and so on, starting 200 px in from the left.
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 200, 300 + 160 * i, paint);
        // The new page's index is the current page count, which gives names 000.jpg, 001.jpg and
        // so on.
        int index = DocumentSession.pages.size();
        String path = String.format(docDir + "%03d.jpg", index), thumb = String.format(docDir + "th%03d.jpg", index);
        try (FileOutputStream out = new FileOutputStream(path)) { bmp.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        // The thumbnail is 300 wide and a quarter of the height, so the 1200-wide page keeps its
        // ratio: 720 high becomes 180.
        try (FileOutputStream out = new FileOutputStream(thumb)) { Bitmap.createScaledBitmap(bmp, 300, bmp.getHeight() / 4, true).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        PageItem page = new PageItem(index, path, thumb);
        // refresh() runs before the page joins DocumentSession.pages.
        page.refresh();
        DocumentSession.pages.add(page);
        return path;
    }

    /**
     * Unlike the contour test's waitFor, this uses a real-time deadline of 30 s and runs all
     * posted looper tasks each round.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Fails as soon as the deadline has passed and the condition still does not hold.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs tasks posted together with the change that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the screen, as the display would (the views lay out their bitmaps on drawing). */
    private static void draw(Activity a) {
        // Draws the whole decor view into a bitmap of the root's size.
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static Intent next(Activity a) {
        // Consumes the intent, so a second call returns the one started after it.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Accepts both the support-library AlertDialog and the framework one, because the screens use
     * both kinds.
     */
    private static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        // Runs the work the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The class is set on the intent, so intents taken from a shadow, or bare new Intents,
        // start the wanted screen.
        return Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Crop screen as the pager opens it, then language and recognition screens. */
    private OCRRecognizeActivity startOnePageOcr(String pagePath) throws Exception {
        // The extras the pager passes: the page file and its index.
        Intent fromPager = new Intent().putExtra("ocr crop original image", pagePath).putExtra("image id", 0);
        OCRCropActivity crop = start(OCRCropActivity.class, fromPager);
        // The crop view is visible and loading has ended before it is drawn.
        waitFor(() -> crop.ocrView.getVisibility() == View.VISIBLE && !LoadingUtils.isLoading);
        draw(crop);
        tap(crop.findViewById(R.id.apply_btn));
        // Also stops waiting if the crop screen closes, so a failure shows up as a null intent and
        // not as a timeout.
        waitFor(() -> shadowOf(crop).peekNextStartedActivity() != null || crop.isFinishing());
        Intent toLanguage = shadowOf(crop).getNextStartedActivity();
        // The language screen is told it was started for single-page OCR.
        assertEquals(OCRLanguageActivity.START_FROM_OCR, toLanguage.getStringExtra(OCRLanguageActivity.START_FROM));
        OCRLanguageActivity language = start(OCRLanguageActivity.class, toLanguage);
        tap(language.findViewById(R.id.apply_btn));
        Intent toRecognize = next(language);
        assertEquals(OCRRecognizeActivity.class.getName(), toRecognize.getComponent().getClassName());
        OCRRecognizeActivity recognize = start(OCRRecognizeActivity.class, toRecognize);
        draw(recognize);
        return recognize;
    }

    // ---- jobs ----

    @Test
    public void onePageIsCroppedRecognizedSavedAndEdited() throws Exception {
        installEnglish();
        String page = addPage("HELLO WORLD", "SCANNER");
        OCRRecognizeActivity recognize = startOnePageOcr(page);
        // Recognition runs in the background; the editor intent appears only once it is done.
        waitFor(() -> shadowOf(recognize).peekNextStartedActivity() != null);
        Intent toEditor = shadowOf(recognize).getNextStartedActivity();

        String text = toEditor.getStringExtra("ocr text");
        // On failure the message shows the recognized text.
        assertTrue(text, text.contains("HELLO WORLD") && text.contains("SCANNER"));
        // The same text is also saved for page 0.
        assertEquals(text, TextFormatter.readText(AppFolders.getOcrTextPath(0)));
        // The recognition screen closes once it hands over to the editor.
        assertTrue(recognize.isFinishing());
        EditOCRTextActivity editor = start(EditOCRTextActivity.class, toEditor);
        assertEquals(text, ((EditText) editor.findViewById(R.id.editOCRText)).getText().toString());
    }

    @Test
    public void severalPagesAreRecognizedInOrderAndSharedTogether() throws Exception {
        installEnglish();
        addPage("ALPHA");
        addPage("BRAVO");
        // The picker opens with every page selected, as the next steps show.
        MultyPageOCRActivity picker = start(MultyPageOCRActivity.class, new Intent());
        tap(picker.findViewById(R.id.more_btn));                          // clear all, and the title follows
        // The title begins with the selected count, here "0 " after clearing.
        assertTrue(picker.getTitle().toString().startsWith("0 "));
        tap(picker.findViewById(R.id.more_btn));                          // select all again
        tap(picker.findViewById(R.id.apply_btn));
        Intent toLanguage = next(picker);
        // The language screen is told it was started for multi-page OCR.
        assertEquals("multy ocr", toLanguage.getStringExtra("start from"));
        OCRLanguageActivity language = start(OCRLanguageActivity.class, toLanguage);
        tap(language.findViewById(R.id.apply_btn));
        MultyOCRProcessActivity process = start(MultyOCRProcessActivity.class, next(language));
        waitFor(() -> shadowOf(process).peekNextStartedActivity() != null);
        Intent toEditor = shadowOf(process).getNextStartedActivity();

        // The page indices are handed to the editor in page order.
        assertArrayEquals(new int[]{0, 1}, toEditor.getIntArrayExtra("ocr multy ids"));
        assertTrue(TextFormatter.readText(AppFolders.getOcrTextPath(0)).contains("ALPHA"));
        assertTrue(TextFormatter.readText(AppFolders.getOcrTextPath(1)).contains("BRAVO"));
        EditOCRTextActivity editor = start(EditOCRTextActivity.class, toEditor);
        assertTrue(((EditText) editor.findViewById(R.id.editOCRText)).getText().toString().contains("ALPHA"));
        // Sharing asks which pages; both are chosen and their texts go out in page order.
        tap(editor.findViewById(R.id.apply_btn));
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.accept_tv)).performClick();
        // The share intent is a chooser; the text is taken from the send intent wrapped inside it.
        String shared = next(editor).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // On failure the message shows the shared text.
        assertTrue(shared, shared.indexOf("ALPHA") >= 0 && shared.indexOf("ALPHA") < shared.indexOf("BRAVO"));
    }

    @Test
    public void editorSharesSavesToFolderAndResavesThePageText() throws Exception {
        // Registers page 0, so its OCR text path exists for the seeded text below.
        addPage("PAGE");
        Files.write(new File(AppFolders.getOcrTextPath(0)).toPath(), "old text".getBytes());
        // As the pager's "edit text" button opens it for the page's OCR file.
        Intent fromPager = new Intent().putExtra("ocr text", TextFormatter.readText(AppFolders.getOcrTextPath(0)))
                .putExtra("ocr text id", 0).putExtra("came from", PagerActivity.class.getSimpleName());
        // Opened as the pager does, with the page's saved text and its id.
        EditOCRTextActivity editor = start(EditOCRTextActivity.class, fromPager);
        EditText text = editor.findViewById(R.id.editOCRText);
        assertEquals("old text", text.getText().toString());
        text.setText("new text");

        tap(editor.findViewById(R.id.apply_btn));
        Intent chooser = next(editor);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent that carries the edited text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("new text", send.getStringExtra(Intent.EXTRA_TEXT));

        tap(editor.findViewById(R.id.more_btn));
        assertEquals(MainBrowserActivity.class.getName(), next(editor).getComponent().getClassName());
        // The browser is told its task is to save a text file.
        assertEquals(BaseBrowserActivity.nameOftargetUseBrowser.SAVE_TXT, BaseBrowserActivity.stateOfBrowse);
        // The browser's SAVE_TXT step: the chosen folder, then the name dialog.
        File folder = new File(AppFolders.externalStorageDir, "texts");
        folder.mkdirs();
        // The chosen folder with a trailing slash, where the next step writes.
        AppFolders.documentName = folder.getPath() + "/";
        // The name dialog accepted as given saves "New Text(0).txt" in that folder.
        editor.showRenameDialog();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("new text", TextFormatter.readText(folder.getPath() + "/New Text(0).txt"));

        text.setText("edited");
        // Done writes the edited text back to the page's OCR file and closes the editor.
        editor.findViewById(R.id.done_btn).performClick();
        assertEquals("edited", TextFormatter.readText(AppFolders.getOcrTextPath(0)));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void languageDownloadsBecomesDefaultAndIsDeleted() throws Exception {
        OcrLanguages.defaultLanguageName = "German";
        // Default German, whose data is not on disk.
        OcrLanguages.defaultLanguageCode = "deu";
        OCRLanguageActivity screen = start(OCRLanguageActivity.class, new Intent().putExtra("start from", "settings"));
        ListView list = screen.findViewById(R.id.languages_lv);
        // The English enum's ordinal serves both as list position and as id, so the list follows
        // the enum order.
        int english = OcrLanguages.OcrLanguage.English.ordinal();
        // Hidden at this point; it shows up once English is downloaded, as checked below.
        assertEquals(View.GONE, screen.findViewById(R.id.curr_lang_rl).getVisibility());

        // A click on a language that is not downloaded queues a download with the system
        // DownloadManager.
        list.performItemClick(null, english, english);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(OcrLanguages.OcrLanguage.English.downloadUrl, shadowOf(request).getUri().toString());
        // The download lands where the request says, then the system announces it.
        File landed = new File(shadowOf(request).getDestination().getPath());
        // The request targets eng.traineddata in the controller's tessdata folder.
        assertEquals(new File(OCRcontrollerNew.tessdataDir(), "eng.traineddata"), landed);
        landed.getParentFile().mkdirs();
        // Copying the real data stands in for the download finishing.
        Files.copy(new File(ENG_DATA).toPath(), landed.toPath());
        // The completion broadcast makes the screen recheck which languages are on disk.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        OCRLanguageDownloadAdapter rows = (OCRLanguageDownloadAdapter) list.getAdapter();
        assertTrue(rows.get_item(english).is_downloaded);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.curr_lang_rl).getVisibility());

        // A second click, now on a downloaded row, makes English the default and stores it in
        // preferences.
        list.performItemClick(null, english, english);
        assertEquals("eng", SettingsStore.prefs.getString("OCRLanguageCodeValue", null));
        assertEquals("English", SettingsStore.prefs.getString("OCRLanguageNameValue", null));

        // With German downloaded too, deleting the default English makes German the default.
        Files.copy(new File(ENG_DATA).toPath(), new File(landed.getParentFile(), "deu.traineddata").toPath());
        // A long click asks whether to delete the language; positive deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, english, english);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(landed.exists());
        assertFalse(rows.get_item(english).is_downloaded);
        // German, now on disk, becomes the default after English is deleted.
        assertEquals("deu", SettingsStore.prefs.getString("OCRLanguageCodeValue", null));
        // The delete must not end in the error toast.
        assertNotEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    // ---- rules under the jobs ----

    @Test
    public void cropRectangleMapsMarkersToImagePixelsAndStaysInsideTheImage() {
        View view = new View(app);
        // The view is 1000 x 1000; the 500 x 1000 shown bitmap is centred, so it starts at view x
        // (1000 − 500) / 2 = 250.
        view.layout(0, 0, 1000, 1000);
        CropMarkerController markers = new CropMarkerController(Color.BLACK);
        // Shown 500x1000 in the middle of the view; the source has 4 pixels per shown pixel.
        markers.initPars(Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888), view, true);
        // 2000 x 4000 is four times the shown 500 x 1000 in each direction.
        Bitmap source = Bitmap.createBitmap(2000, 4000, Bitmap.Config.ARGB_8888);
        // Marks the point where the initial crop should begin.
        source.setPixel(248, 248, Color.RED);
        Bitmap cropped = markers.crop_bmp(source);
        // 2000 − 1504 = 496, that is 248 source pixels cut from each side, or 62 shown pixels at
        // 4×; the height loses the same 496.
        assertEquals(1504, cropped.getWidth());
        assertEquals(3504, cropped.getHeight());
        // The red pixel at source (248, 248) becomes the crop's origin.
        assertEquals(Color.RED, cropped.getPixel(0, 0));

        // Dragging the top-left marker out of the image stops it at the image corner.
        long t = SystemClock.uptimeMillis();
        // The top-left marker sits 62 shown pixels in from the image corner: view (250 + 62, 62) =
        // (312, 62).
        markers.touchListener(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 312, 62, 0));
        // (−100, −100) is outside the image; the marker stops at its corner.
        markers.touchListener(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -100, -100, 0));
        cropped = markers.crop_bmp(source);
        // 1504 + 248 = 1752 and 3504 + 248 = 3752: only the left and top edges moved, to source 0.
        assertEquals(1752, cropped.getWidth());
        assertEquals(3752, cropped.getHeight());
    }

    @Test
    public void cancellingDuringRecognitionStopsWithoutTextOrEditor() throws Exception {
        installEnglish();
        // Fourteen lines make a 2640 px tall page, 400 + 160 × 14.
        String[] lines = new String[14];
        for (int i = 0; i < lines.length; i++) lines[i] = "LINE NUMBER " + i;
        OCRRecognizeActivity recognize = startOnePageOcr(addPage(lines));
        // Cleared first, so the loop waits for the controller to allow cancelling during this run.
        OCRcontrollerNew.can_cancel_ocr = false;
        long end = System.currentTimeMillis() + 30000;
        // Runs one main-looper task at a time and sleeps while idle, stopping as soon as
        // cancelling is allowed or 30 s pass.
        while (!OCRcontrollerNew.can_cancel_ocr && System.currentTimeMillis() < end)
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue("no progress", OCRcontrollerNew.can_cancel_ocr);

        // Back asks for confirmation; positive cancels.
        recognize.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(recognize::isFinishing);
        // The controller ends up stopped, with no editor started and no page text saved.
        assertTrue(recognize.ocr_controller.mStopped);
        assertNull(next(recognize));
        assertFalse(new File(AppFolders.getOcrTextPath(0)).exists());
    }

    @Test
    public void languageMissingOnDiskIsReportedAndBlocksTheStart() throws Exception {
        // No language data is installed in this test.
        String page = addPage("HELLO");
        OCRLanguageActivity language = start(OCRLanguageActivity.class,
                new Intent().putExtra("start from", "ocr").putExtra("ocr crop original image", page).putExtra("image id", 0));
        // With the default language missing, apply shows a dialog and starts nothing.
        tap(language.findViewById(R.id.apply_btn));
        assertNull(next(language));
        assertNotNull(ShadowDialog.getLatestDialog());

        // The default language's data is gone when recognition starts.
        Dimensions.bmp = android.graphics.BitmapFactory.decodeFile(page);
        Dimensions.createBitmapForDisplaying();
        OCRRecognizeActivity recognize = start(OCRRecognizeActivity.class, new Intent());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Recognition reports the missing language with this toast, then stops without saving
        // text.
        assertEquals(app.getString(R.string.download_any_lang), ShadowToast.getTextOfLatestToast());
        assertTrue(recognize.ocr_controller.mStopped);
        assertNull(next(recognize));
        assertFalse(new File(AppFolders.getOcrTextPath(0)).exists());
    }
}
