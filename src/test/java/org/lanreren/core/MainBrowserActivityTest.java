/*
 * Exercises MainBrowserActivity, the file browser, in each mode it opens in: importing JPGs or PDF
 * pages into the current document, saving shared PDFs, pages and OCR text, and choosing a save
 * folder. setUp points the current-document, original-image and preference statics at fresh
 * temporary folders and empties the page list. Every test opens the browser through start, which
 * sets the static browse mode and file filter, then builds the activity with a saved
 * "currentDirectory" of the temporary browse folder. tap, accept and waitFor then select rows,
 * press the accept button and let main-thread and background work finish before files, pages,
 * toasts and results are checked.
 */
package org.lanreren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentActivity;
import com.alreno.photoscannerpdfpro.EditOCRTextActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lanreren.core.BaseBrowserActivity.nameOftargetUseBrowser;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * NATIVE graphics gives real bitmap encoding and decoding, which the pixel checks on imported and
 * rendered pages need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainBrowserActivityTest {
    /**
     * Deleted after each test, so files from one test never show up in another's listing.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File dir;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder("browse");
        // Kept with a trailing slash because the tests build page paths by plain concatenation, as
        // doc + "000.jpg".
        AppFolders.currentDocumentPath = tmp.newFolder("doc").getPath() + "/";
        AppFolders.originalDir = tmp.newFolder("orig").getPath() + "/";
        // A fresh list per test, so page counts always start from 0.
        DocumentSession.pages = new ArrayList<>();
        // SettingsStore reads and writes the saved folders through these preferences.
        SettingsStore.prefs = app.getSharedPreferences("mysettings", 0);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void importJpgFromDocumentGridAppendsTheCheckedFilesAsPages() throws Exception {
        jpg(dir, "a.jpg", Color.RED);
        // Two solid images in different colours, so the imported page can be told apart from the
        // one left out.
        jpg(dir, "b.jpg", Color.GREEN);
        MainBrowserActivity browser = start(nameOftargetUseBrowser.IMPORT_JPG, MainBrowserActivity::wantShowJPG, null, DocumentActivity.class.getName());
        // Only b.jpg is checked, so the single page must be green.
        tap(browser, "b.jpg");
        accept(browser);
        waitFor(browser::isFinishing);

        assertEquals(1, DocumentSession.pages.size());
        // (20, 15) is the centre of the 40x30 image; near tolerates JPEG colour error.
        assertTrue(near(pixel(DocumentSession.pages.get(0).getImagePath(), 20, 15), 0, 255, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    }

    @Test
    public void importPdfFromCameraRendersEveryPageAndOpensTheViewer() throws Exception {
        twoPagePdf();
        // Called from the camera, so after importing, the browser goes on to the pager.
        MainBrowserActivity browser = start(nameOftargetUseBrowser.IMPORT_PDF, MainBrowserActivity::wantShowPDF, null, CameraAlrenoActivity.class.getName());
        // Select all checks both pages of the PDF before accepting.
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.select_all));
        accept(browser);
        waitFor(browser::isFinishing);

        assertEquals(2, DocumentSession.pages.size());
        String doc = AppFolders.currentDocumentPath;
        // Both points sit at mid-height of the 200x300 page; x 50 lies in the red left half and x
        // 150 in the unpainted right half.
        assertTrue(near(pixel(doc + "000.jpg", 50, 150), 255, 0, 0));
        assertTrue(near(pixel(doc + "000.jpg", 150, 150), 255, 255, 255));
        // PDF y grows upward, so the blue rectangle from y 150 to 300 is the top half: image row
        // 50 is blue and row 250 is white.
        assertTrue(near(pixel(doc + "001.jpg", 100, 50), 0, 0, 255));
        assertTrue(near(pixel(doc + "001.jpg", 100, 250), 255, 255, 255));
        // Every rendered page also gets a th-prefixed thumbnail and a copy under originalDir.
        assertTrue(new File(doc + "th001.jpg").exists() && new File(AppFolders.originalDir + "001.jpg").exists());
        assertEquals(PagerActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentTabReimportsAPreviouslyImportedFile() throws Exception {
        jpg(dir, "a.jpg", Color.RED);
        // The first import records a.jpg in the browser's recent list.
        MainBrowserActivity first = start(nameOftargetUseBrowser.IMPORT_JPG, MainBrowserActivity::wantShowJPG, null, null);
        tap(first, "a.jpg");
        accept(first);
        waitFor(first::isFinishing);

        MainBrowserActivity second = start(nameOftargetUseBrowser.IMPORT_JPG, MainBrowserActivity::wantShowJPG, null, null);
        TabHost tabs = second.findViewById(R.id.browserTabHost);
        // Tab 1 holds the recent list, and its content view is a ListView.
        tabs.setCurrentTab(1);
        ListView recent = (ListView) tabs.getCurrentView();
        // Recent entries are file Uris, not the File objects used in the browse list.
        assertEquals(Uri.fromFile(new File(dir, "a.jpg")), recent.getAdapter().getItem(0));
        // A single tap on a recent entry imports it without accept, making 2 pages in total.
        recent.performItemClick(null, 0, 0);
        waitFor(second::isFinishing);
        assertEquals(2, DocumentSession.pages.size());
    }

    @Test
    public void sdShareOfAPdfCopiesItUnderTheSubjectOverAnOldFileThenClosesOnTheNextAccept() throws Exception {
        // An existing Invoice.pdf with other content, which the save must replace.
        Files.write(new File(dir, "Invoice.pdf").toPath(), "old".getBytes());
        // A share intent: its subject becomes the file name and its stream the content.
        MainBrowserActivity browser = start(nameOftargetUseBrowser.SAVE_PDF_DOCUMENT, MainBrowserActivity::wantShowPDF,
                send("Invoice", shared("export.pdf", "%PDF new".getBytes())), null);
        accept(browser);

        assertEquals("%PDF new", read(new File(dir, "Invoice.pdf")));
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // The first accept saves and keeps the browser open; only the second accept closes it.
        assertFalse(browser.isFinishing());
        accept(browser);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void sdShareOfOnePageSavesItAsSubjectJpg() throws Exception {
        // The subject "Page" plus the mode's extension gives Page.jpg in the browsed folder.
        MainBrowserActivity browser = start(nameOftargetUseBrowser.SAVE_JPG_PAGE_FROM_SLIDER, MainBrowserActivity::wantShowJPG,
                send("Page", shared("page.jpg", "jpeg data".getBytes())), null);
        accept(browser);
        assertEquals("jpeg data", read(new File(dir, "Page.jpg")));
    }

    @Test
    public void sdShareOfAllPagesCopiesEachUnderItsOwnName() throws Exception {
        // A multiple share carries a list of streams; each is saved under its own file name, not
        // under the subject.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Doc");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(shared("Doc_0.jpg", "p0".getBytes()));
        uris.add(shared("Doc_1.jpg", "p1".getBytes()));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        MainBrowserActivity browser = start(nameOftargetUseBrowser.SAVE_MULTIJPG_FROM_SLIDER, MainBrowserActivity::wantShowJPG, intent, null);
        accept(browser);

        assertEquals("p0", read(new File(dir, "Doc_0.jpg")));
        assertEquals("p1", read(new File(dir, "Doc_1.jpg")));
    }

    @Test
    public void saveTextFromTheOcrEditorWritesItIntoTheChosenFolder() throws Exception {
        // A fresh folder for the OCR editor's own text files.
        AppFolders.ocrTextDir = tmp.newFolder("ocr").getPath() + "/";
        // Opens the editor as if from the pager, with text "Hello" and text id 0.
        Intent edit = new Intent(app, EditOCRTextActivity.class).putExtra("ocr text", "Hello").putExtra("ocr text id", 0)
                .putExtra("came from", PagerActivity.class.getSimpleName());
        EditOCRTextActivity editor = Robolectric.buildActivity(EditOCRTextActivity.class, edit).setup().get();
        editor.findViewById(R.id.save_to_sd).performClick();
        // The editor's save button starts the browser; that intent is reused, so the browser gets
        // the editor's extras.
        MainBrowserActivity browser = start(shadowOf(editor).getNextStartedActivity(), null);
        accept(browser);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Hello", read(new File(dir, "New Text(0).txt")));
        // The chosen folder is remembered with a trailing slash under PathToSaveTxt.
        assertEquals(dir.getPath() + "/", SettingsStore.getStringSetting("PathToSaveTxt", null));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void chosenImageSavePathIsStoredAfterTheRestartPrompt() throws Exception {
        // Only folders are listed in this mode, since a folder is what is being chosen.
        MainBrowserActivity browser = start(nameOftargetUseBrowser.CHOOSE_IMAGE_SAVE_PATH_FROM_SETTINGS, MainBrowserActivity::showOnlyDirectories, null, null);
        accept(browser);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(browser::isFinishing);

        // The choice lands both in the static path and in the saved setting.
        assertEquals(dir.getPath() + "/", AppFolders.imagePath);
        assertEquals(dir.getPath() + "/", SettingsStore.getStringSetting("PathToSaveImages", null));
        assertTrue(browser.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void eachModeListsFoldersAndOnlyItsOwnFileType() throws IOException {
        new File(dir, "sub").mkdir();
        // Mixed extensions and case test the filters: .JPG, .jpeg, .pdf and .txt.
        for (String name : new String[]{"a.JPG", "b.jpeg", "c.pdf", "d.txt"}) new File(dir, name).createNewFile();

        // Folders come before files ("sub" precedes "a.JPG"), and the JPG filter ignores case and
        // also accepts .jpeg.
        assertEquals(List.of("sub", "a.JPG", "b.jpeg"), rows(start(nameOftargetUseBrowser.IMPORT_JPG, MainBrowserActivity::wantShowJPG, null, null)));
        MainBrowserActivity pdfSave = start(nameOftargetUseBrowser.SAVE_PDF_DOCUMENT, MainBrowserActivity::wantShowPDF, null, null);
        assertEquals(List.of("sub", "c.pdf"), rows(pdfSave));
        // Save modes list PDFs but refuse to select one and explain with a toast.
        tap(pdfSave, "c.pdf");
        assertEquals(app.getString(R.string.messageCantSelectFile), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("sub", "d.txt"), rows(start(nameOftargetUseBrowser.SAVE_TXT, MainBrowserActivity::wantShowTXT, null, null)));
        MainBrowserActivity chooser = start(nameOftargetUseBrowser.CHOOSE_IMAGE_SAVE_PATH_FROM_SETTINGS, MainBrowserActivity::showOnlyDirectories, null, null);
        assertEquals(List.of("sub"), rows(chooser));
        // Tapping a folder enters it, and the toolbar shows the new path.
        tap(chooser, "sub");
        assertEquals(new File(dir, "sub").getPath(), chooser.toolbar_tv.getText().toString());
    }

    @Test
    public void acceptingAnEmptyImportSelectionImportsNothingAndStaysOpen() throws Exception {
        jpg(dir, "a.jpg", Color.RED);
        MainBrowserActivity browser = start(nameOftargetUseBrowser.IMPORT_JPG, MainBrowserActivity::wantShowJPG, null, null);
        // Accept with nothing checked.
        accept(browser);

        assertEquals(0, DocumentSession.pages.size());
        assertFalse(browser.isFinishing());
        assertEquals(app.getString(R.string.nothing_to_select), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesNothingWhereTheTargetCannotBeWritten() throws Exception {
        File blocked = new File(dir, "Invoice.pdf");
        // A directory under the target name cannot be replaced by a file, so it must still be a
        // directory afterwards.
        blocked.mkdir();
        accept(start(nameOftargetUseBrowser.SAVE_PDF_DOCUMENT, MainBrowserActivity::wantShowPDF, send("Invoice", shared("e.pdf", "x".getBytes())), null));
        assertTrue(blocked.isDirectory());

        // A subject with a parent-directory step must not produce a file beside dir.
        accept(start(nameOftargetUseBrowser.SAVE_PDF_DOCUMENT, MainBrowserActivity::wantShowPDF, send("../Escaped", shared("e.pdf", "x".getBytes())), null));
        assertFalse(new File(dir.getParentFile(), "Escaped.pdf").exists());
    }

    @Test
    public void newFolderRefusesAnExistingNameAndEntersAFreeOne() {
        // Takes the default name so the first attempt below collides with it.
        new File(dir, "New Folder").mkdir();
        MainBrowserActivity browser = start(nameOftargetUseBrowser.SAVE_PDF_DOCUMENT, MainBrowserActivity::wantShowPDF, null, null);

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.create_new_folder));
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newDocNameET)).setText("New Folder");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.messageRenamingError), ShadowToast.getTextOfLatestToast());

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.create_new_folder));
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The second dialog comes prefilled with a name, which the test accepts unchanged.
        String free = ((EditText) dialog.findViewById(R.id.newDocNameET)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(free.equals("New Folder"));
        assertTrue(new File(dir, free).isDirectory());
        // Creating the folder also enters it, as the toolbar path shows.
        assertEquals(new File(dir, free).getPath(), browser.toolbar_tv.getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the browser the way the app does, reopened on dir (its saved "currentDirectory"). */
    private MainBrowserActivity start(nameOftargetUseBrowser mode, Runnable wantShow, Intent intent, String caller) {
        BaseBrowserActivity.stateOfBrowse = mode;
        // wantShow is one of the browser's static no-argument filter setters, passed as a method
        // reference.
        wantShow.run();
        if (intent == null) intent = new Intent(app, MainBrowserActivity.class);
        else intent.setClassName(app, MainBrowserActivity.class.getName());
        return start(intent, caller);
    }

    private MainBrowserActivity start(Intent intent, String caller) {
        Bundle saved = new Bundle();
        // Restores the browser into dir through the saved-state bundle, as when it is reopened.
        saved.putString("currentDirectory", dir.getPath());
        ActivityController<MainBrowserActivity> controller = Robolectric.buildActivity(MainBrowserActivity.class, intent);
        // Set before setup, so the browser already sees the caller from getCallingActivity while
        // it is created.
        if (caller != null) shadowOf(controller.get()).setCallingActivity(new ComponentName(app, caller));
        controller.setup(saved);
        // Runs work posted during creation, such as the listing, before the caller looks at it.
        idle();
        return controller.get();
    }

    private List<String> rows(MainBrowserActivity activity) {
        List<String> names = new ArrayList<>();
        ListView list = activity.browseList;
        // Starts at 1, leaving row 0 out; the expected lists begin with the first folder.
        for (int i = 1; i < list.getAdapter().getCount(); i++) names.add(((File) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private void tap(MainBrowserActivity activity, String name) {
        ListView list = activity.browseList;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) list.performItemClick(null, i, i);
    }

    /** Taps the bottom bar's accept button, which acts on touch-up after its 100 ms fade. */
    private void accept(Activity activity) {
        View button = activity.findViewById(R.id.apply_btn);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Down then up at (1, 1); idling 300 ms covers the 100 ms fade so the touch-up action has
        // run on return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted and background work until done holds (AsyncTasks run on pool threads). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of 20 ms, about 12 s, each draining the main looper so results posted
        // by pool threads are delivered.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // One last drain, so work posted as the condition turned true also runs.
        idle();
    }

    private File jpg(File folder, String name, int color) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps each channel well within near's tolerance of 40.
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private Uri shared(String name, byte[] content) throws IOException {
        // Written under the app's files dir and returned as a file Uri, in the form an
        // EXTRA_STREAM carries.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    private Intent send(String subject, Uri stream) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, stream);
        return intent;
    }

    /** Two 200x300 pt pages: the first with its left half red, the second with its top half blue. */
    private File twoPagePdf() throws IOException {
        File file = new File(dir, "scan.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int p = 0; p < 2; p++) {
                PDPage page = new PDPage(new PDRectangle(200, 300));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.setNonStrokingColor(p == 0 ? java.awt.Color.RED : java.awt.Color.BLUE);
                    // PDF coordinates start at the bottom-left: (0, 0, 100, 300) covers the left
                    // half and (0, 150, 200, 150) the upper half.
                    if (p == 0) cs.addRect(0, 0, 100, 300); else cs.addRect(0, 150, 200, 150);
                    cs.fill();
                }
            }
            doc.save(file);
        }
        return file;
    }

    private static String read(File file) throws IOException {
        // Decodes with the platform default charset; the tests only compare ASCII text.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static int pixel(String path, int x, int y) {
        // Decodes the whole file on each call and reads the single pixel at (x, y).
        return BitmapFactory.decodeFile(path).getPixel(x, y);
    }

    private static boolean near(int color, int r, int g, int b) {
        // Each channel must differ by under 40, so a JPEG red of (250, 3, 5) still matches (255,
        // 0, 0).
        return Math.abs(Color.red(color) - r) < 40 && Math.abs(Color.green(color) - g) < 40 && Math.abs(Color.blue(color) - b) < 40;
    }
}
