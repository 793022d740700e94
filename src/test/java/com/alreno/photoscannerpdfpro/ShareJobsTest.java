/*
 * Checks sharing from the pager, the page grid and the share panel. Documents are written as JPEG
 * pages into the Recent folder and opened through DocumentsJobsTest; a panel cell is then tapped
 * by its label. setUp installs one app that takes ACTION_SEND of any type and repeats the launch's
 * storage and settings set-up. Each test reads the started intent and the file behind its provider
 * URI. It checks PDF pages, media boxes and image placement with PDFBox, JPEG sizes, the open-in
 * chooser, and saving through the folder browser. Static values such as PdfSettings.quality are
 * set in each test before it shares.
 */
package com.alreno.photoscannerpdfpro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentActivity;
import com.alreno.photoscannerpdfpro.ForShareDocuments.ShareView;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.PdfSettings;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.BitmapSizeLimits;
import com.alreno.photoscannerpdfpro.export.FileNameGenerator;
import com.alreno.photoscannerpdfpro.export.PdfShareHelper;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.Matrix;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanreren.core.BaseBrowserActivity;
import org.lanreren.core.MainBrowserActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a document or a page from the pager's share panel as PDF or JPG, and opening it in a viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {
    /**
     * The share intents are checked against this component, and the panel shows the app under the
     * label "Mailer".
     */
    private static final String MAIL_PKG = "com.example.mailer", MAIL_CLASS = "com.example.mailer.SendActivity";
    /**
     * A bare activity, used as the context for the static set-up calls and for calling
     * shareSinglePage directly.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // A device with storage and one installed app that takes ACTION_SEND of any type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps each authority's roots in a static cache, but every test has its own
        // storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PackageInfo mailer = new PackageInfo();
        mailer.packageName = MAIL_PKG;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mailer);
        ActivityInfo send = new ActivityInfo();
        send.packageName = MAIL_PKG;
        send.name = MAIL_CLASS;
        send.nonLocalizedLabel = "Mailer";
        // Exported so that an intent from another package may target it.
        send.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(send);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName(MAIL_PKG, MAIL_CLASS), filter);

        // The launch's set-up: settings, storage folders, the GL texture limit (no GL here), and
        // the share targets AppData loads.
        BitmapSizeLimits.maxWidth = BitmapSizeLimits.maxHeight = 4096;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsStore.loadFromActivity(host);
        AppFolders.initStorage(host);
        AppFolders.setupDocumentDirs(host, "Recent");
        // Blocks until AppData's share target list is filled. A panel built before that would have
        // no mailer cell.
        waitFor(() -> !AppData.shareItems.isEmpty());
    }

    /** A document of pages w x h (white with a black band), loaded as the archive opens it; returns its index. */
    private int openDocument(String name, int... sizes) throws Exception {
        // Pages go into the hidden app folder under Documents/Recent/<name>/.
        String dir = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/Recent/" + name + "/";
        // sizes are flat width/height pairs. For 300, 400, 400, 300 the loop runs with i = 0 and
        // 2, writing 000.jpg at 300x400 and 001.jpg at 400x300.
        for (int i = 0; i < sizes.length; i += 2) {
            jpeg(String.format(dir + "%03d.jpg", i / 2), sizes[i], sizes[i + 1]);
            // Thumbnails take the "th" prefix at a quarter size, e.g. 75x100 for a 300x400 page.
            jpeg(String.format(dir + "th%03d.jpg", i / 2), sizes[i] / 4, sizes[i + 1] / 4);
        }
        return DocumentsJobsTest.openDocument(name);
    }

    private PagerActivity openInPager(String name, int... sizes) throws Exception {
        // SELECTED_ID 0 opens the pager on the first page, and "doc id" is the index openDocument
        // returned.
        Intent intent = new Intent().putExtra(PagerActivity.SELECTED_ID, 0).putExtra("doc id", openDocument(name, sizes));
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    private static void jpeg(String path, int w, int h) throws IOException {
        new File(path).getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        // Rows from h/3 up to h/2 are painted black, e.g. rows 133 to 199 of a 400-high page, so
        // the page is not blank.
        for (int y = h / 3; y < h / 2; y++) for (int x = 0; x < w; x++) bmp.setPixel(x, y, Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** Taps the share panel's cell whose label is the given text. */
    private static void tapTarget(ShareView panel, String label) {
        // Cleared first, so the caller's nextStarted sees only what this tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ViewGroup rows = panel.findViewById(R.id.scroll_layout);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Each row holds containers whose first child is the cell. Hidden cells are
                // skipped, so a label that exists but is not shown does not match.
                View cell = ((ViewGroup) row.getChildAt(c)).getChildAt(0);
                if (cell.getVisibility() == View.VISIBLE && label.contentEquals(((TextView) cell.findViewById(R.id.tv)).getText())) {
                    cell.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no share target " + label);
    }

    private static Intent nextStarted() throws Exception {
        // peek leaves the intent in place; waitFor polls until the share has started something,
        // and the next line then takes it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static File fileOf(Uri uri) throws Exception {
        // The provider's "external" root maps to external storage. Stripping "/external/" from the
        // URI path, e.g. /external/a/b.pdf, gives the file <storage>/a/b.pdf.
        File file = new File(Environment.getExternalStorageDirectory(), uri.getPath().replaceFirst("^/external/", ""));
        assertTrue(uri + " is served by the app's provider", uri.getAuthority().endsWith(".provider") && file.exists());
        return file;
    }

    @Test
    public void shareButtonSendsTheWholeDocumentAsPdf() throws Exception {
        // Letter is 612 by 792 points, which the loop below checks on each page.
        PdfSettings.pageSize = 1;                           // Letter
        PagerActivity pager = openInPager("report", 300, 400, 400, 300);
        BcgButtonView shareButton = pager.findViewById(R.id.share_btn);
        // The button acts on touch release, so a single ACTION_UP is sent straight to onTouch. The
        // 300 ms idle then covers its fade before the panel is checked.
        shareButton.onTouch(shareButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, PagerActivity.shareView.getVisibility());

        tapTarget(PagerActivity.shareView, "Mailer");
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("*/*", sent.getType());
        assertEquals(new ComponentName(MAIL_PKG, MAIL_CLASS), sent.getComponent());
        assertEquals("report", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject is the document name, and the stream is a provider URI for the PDF written
        // to pdfPath.
        File pdf = fileOf(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(new File(AppFolders.pdfPath + "report.pdf"), pdf);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            // Both pages, 300x400 and 400x300, land on Letter pages, each drawing exactly one
            // image.
            for (PDPage page : doc.getPages()) {
                assertEquals(612, page.getMediaBox().getWidth(), 1);
                assertEquals(792, page.getMediaBox().getHeight(), 1);
                assertEquals(1, imageBounds(page).size());
            }
        }

        // Where the PDF cannot be written, the progress dialog closes and nothing is sent.
        AppFolders.pdfPath = pdf.getPath() + "/";
        tapTarget(PagerActivity.shareView, "Mailer");
        waitFor(() -> !ShareView.generationDialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void sharePageSendsTheCurrentPageAsJpgInTheChosenQuality() throws Exception {
        PagerActivity pager = openInPager("receipt", 300, 420, 360, 480);
        // Index 1 is the second page, written at 360x480.
        PagerActivity.pager.setCurrentItem(1);
        pager.findViewById(R.id.sharePageButton).performClick();
        waitFor(() -> PagerActivity.shareView.getVisibility() == View.VISIBLE);
        PagerActivity.shareView.findViewById(R.id.formatButton).performClick();     // PDF -> JPG
        PdfSettings.quality = 2;
        // With quality at best (2), the size button steps it to small, which is 0.
        PagerActivity.shareView.findViewById(R.id.fileSizeButton).performClick();   // best -> small
        assertEquals(0, PdfSettings.quality);

        tapTarget(PagerActivity.shareView, "Mailer");
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName(MAIL_PKG, MAIL_CLASS), sent.getComponent());
        File jpg = fileOf(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The page file is named after the document plus the one-based page number: index 1
        // becomes receipt_2.jpg in recentPagesDir.
        assertEquals(new File(AppFolders.recentPagesDir + "receipt_2.jpg"), jpg);
        Bitmap page = BitmapFactory.decodeFile(jpg.getPath());
        // 360x480 divided by 3 gives 120x160.
        assertEquals(120, page.getWidth());                 // the small quality decodes at a third
        assertEquals(160, page.getHeight());
        // Sharing a single page also sets the browser's static state to the mode for saving a
        // slider page.
        assertEquals(BaseBrowserActivity.nameOftargetUseBrowser.SAVE_JPG_PAGE_FROM_SLIDER, BaseBrowserActivity.stateOfBrowse);
    }

    @Test
    public void gridSendButtonSendsEveryPageAsJpgs() throws Exception {
        // With quality 2 the page files are sent at full size, so the widths stay 300 and 400 in
        // page order.
        PdfSettings.quality = 2;                            // best: the page files as they are
        Intent intent = new Intent().putExtra("doc id", openDocument("notes", 300, 400, 400, 300));
        DocumentActivity grid = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewById(R.id.send_btn).performClick();
        DocumentActivity.shareView.findViewById(R.id.formatButton).performClick();    // PDF -> JPG
        tapTarget(DocumentActivity.shareView, "Mailer");
        Intent sent = nextStarted();
        // Several pages go out as ACTION_SEND_MULTIPLE, with an ArrayList of URIs under
        // EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(new ComponentName(MAIL_PKG, MAIL_CLASS), sent.getComponent());
        ArrayList<Uri> pages = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, pages.size());
        for (int i = 0; i < 2; i++) {
            File jpg = fileOf(pages.get(i));
            assertEquals(new File(AppFolders.recentPagesDir), jpg.getParentFile());
            assertEquals(i == 0 ? 300 : 400, BitmapFactory.decodeFile(jpg.getPath()).getWidth());
        }
    }

    @Test
    public void openInOffersTheSharedPdfToAViewer() throws Exception {
        PdfSettings.quality = 2;
        PagerActivity pager = openInPager("letter", 300, 400);
        pager.showShareView(true);
        tapTarget(PagerActivity.shareView, pager.getString(R.string.openIn));
        Intent toOpenIn = nextStarted();
        assertEquals(OpenInActivity.class.getName(), toOpenIn.getComponent().getClassName());

        // The open-in screen wraps a VIEW intent for the same URI in a chooser. It grants read
        // permission so the viewer can open the provider's file.
        Robolectric.buildActivity(OpenInActivity.class, toOpenIn).setup();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(toOpenIn.getParcelableExtra(Intent.EXTRA_STREAM), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("letter.pdf", fileOf(view.getData()).getName());

        // From the page grid, with no pager opened since the start, the viewer is offered too.
        PagerActivity.This = null;
        Robolectric.buildActivity(OpenInActivity.class, toOpenIn).setup();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
    }

    /** "SD": the browser, on the folder the user chose, saves what the panel hands it through the app's provider. */
    @Test
    public void sdSavesThePdfOnePageAndAllPagesIntoTheChosenFolder() throws Exception {
        PdfSettings.quality = 2;
        File chosen = new File(AppFolders.recentPagesDir, "chosen");
        chosen.mkdirs();
        PagerActivity pager = openInPager("scan", 300, 400, 400, 300);
        pager.showShareView(true);
        // The whole document is saved as scan.pdf in the chosen folder.
        tapTarget(PagerActivity.shareView, "SD");                                   // the whole document as PDF
        acceptInBrowser(nextStarted(), chosen);
        try (PDDocument doc = Loader.loadPDF(new File(chosen, "scan.pdf"))) {
            assertEquals(2, doc.getNumberOfPages());
        }

        PagerActivity.shareView.findViewById(R.id.formatButton).performClick();     // PDF -> JPG
        tapTarget(PagerActivity.shareView, "SD");                                   // every page
        acceptInBrowser(nextStarted(), chosen);
        // After saving every page, scan_1.jpg holds the 400-wide second page.
        assertEquals(400, BitmapFactory.decodeFile(new File(chosen, "scan_1.jpg").getPath()).getWidth());

        // With singlePage false, the panel saves only the current page, the first one (300 wide).
        // It replaces the earlier scan_1.jpg, as the width check shows.
        PagerActivity.shareView.singlePage = false;                                 // the current page, as its share button sets
        tapTarget(PagerActivity.shareView, "SD");
        acceptInBrowser(nextStarted(), chosen);
        assertEquals(300, BitmapFactory.decodeFile(new File(chosen, "scan_1.jpg").getPath()).getWidth());
    }

    /** Opens the browser on folder as the intent starts it, and taps its accept button. */
    static void acceptInBrowser(Intent intent, File folder) {
        // The browser takes "currentDirectory" from its saved state, so passing the bundle to
        // setup opens it on the chosen folder.
        android.os.Bundle saved = new android.os.Bundle();
        saved.putString("currentDirectory", folder.getPath());
        View accept = Robolectric.buildActivity(MainBrowserActivity.class, intent).setup(saved).get().findViewById(R.id.apply_btn);
        // A down then up at (1,1) taps the accept button; the 300 ms idle covers its fade before
        // the save runs.
        accept.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        accept.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The page format from the page-size and orientation settings, and each image fitted and centred in it. */
    @Test
    public void singlePagePdfFollowsPageSizeAndOrientationAndFitsTheImage() throws Exception {
        String wide = AppFolders.recentPagesDir + "wide.jpg";
        jpeg(wide, 800, 400);
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = MAIL_PKG;
        target.activityInfo.name = MAIL_CLASS;
        // Each case gives the settings' page size and orientation with the expected displayed
        // size. For example, size 3 with orientation 2 must show 1008x612, a landscape page.
        int[][] cases = {  // pageSize, orientation, expected width, height (landscape as shown)
                {1, 1, 612, 792}, {3, 2, 1008, 612}, {4, 1, 842, 1191}};  // Letter, Legal, A3 as the settings number them
        for (int[] c : cases) {
            PdfSettings.pageSize = c[0];
            PdfSettings.orientation = c[1];
            PdfSettings.quality = 2;
            PdfShareHelper.shareSinglePage(host, target, "page" + c[0], wide);
            Intent sent = nextStarted();
            try (PDDocument doc = Loader.loadPDF(fileOf(sent.getParcelableExtra(Intent.EXTRA_STREAM)))) {
                PDPage page = doc.getPage(0);
                // A landscape page may be stored with a 90 or 270 degree rotation instead of a
                // swapped media box. Width and height are therefore read as displayed.
                boolean turned = page.getRotation() % 180 != 0;
                float w = turned ? page.getMediaBox().getHeight() : page.getMediaBox().getWidth();
                float h = turned ? page.getMediaBox().getWidth() : page.getMediaBox().getHeight();
                assertEquals(c[2], w, 1);
                assertEquals(c[3], h, 1);
                // Inside the page, centred, its 2:1 ratio kept, filling the page one way (the wide
                // image is turned along a portrait page's long side); in the page's user space.
                float[] box = imageBounds(page).get(0);
                float mw = page.getMediaBox().getWidth(), mh = page.getMediaBox().getHeight();
                // The image box must lie within the media box, allowing one point of slack.
                assertTrue(box[0] >= -1 && box[1] >= -1 && box[2] <= mw + 1 && box[3] <= mh + 1);
                // Centred means the left margin box[0] equals the right margin mw - box[2]; the
                // next line checks the same vertically.
                assertEquals(mw - box[2], box[0], 1);       // centred
                assertEquals(mh - box[3], box[1], 1);
                float along = box[2] - box[0], across = box[3] - box[1];
                // The 800x400 image keeps its 2:1 ratio whichever way it is drawn.
                assertEquals(2.0, Math.max(along, across) / Math.min(along, across), 0.02);
                // Filling one way means the image's width or height matches the media box to
                // within a point.
                assertTrue(Math.abs(along - mw) < 1 || Math.abs(across - mh) < 1);
            }
        }
    }

    @Test
    public void freeNamesSkipThoseThatAlreadyExist() throws Exception {
        File dir = new File(AppFolders.recentPagesDir, "names");
        dir.mkdirs();
        String path = dir.getPath() + "/";
        // In an empty folder the folder name is used as given, but the file name already gets the
        // counter (0).
        assertEquals("New Folder", FileNameGenerator.findFreeDirectory(path, "New Folder"));
        assertEquals("New Text(0)", FileNameGenerator.findFreeFileName(path, "New Text", "txt"));
        new File(dir, "New Folder").mkdir();
        new File(dir, "New Folder(0)").mkdir();
        new File(dir, "New Text(0).txt").createNewFile();
        new File(dir, "New Text(1).txt").createNewFile();
        // With New Folder and New Folder(0) taken, the next free folder is (1). With New Text(0)
        // and (1) taken, the next free file name is (2).
        assertEquals("New Folder(1)", FileNameGenerator.findFreeDirectory(path, "New Folder"));
        assertEquals("New Text(2)", FileNameGenerator.findFreeFileName(path, "New Text", "txt"));
    }

    /** Bounds {x0, y0, x1, y1} of each image the page draws, in the page's user space. */
    private static List<float[]> imageBounds(PDPage page) throws IOException {
        List<float[]> bounds = new ArrayList<>();
        // The engine handles only the save, restore and concatenate operators, so it tracks the
        // transformation matrix through nesting and ignores everything else on the page.
        new PDFStreamEngine() {
            {
                addOperator(new Save(this));
                addOperator(new Restore(this));
                addOperator(new Concatenate(this));
            }

            @Override
            protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                // "Do" paints an XObject. At that point the matrix maps the image's unit square
                // onto page space.
                if ("Do".equals(operator.getName())) {
                    Matrix m = getGraphicsState().getCurrentTransformationMatrix();
                    // The unit square of the image through x' = a x + c y + e, y' = b x + d y + f.
                    float a = m.getScaleX(), b = m.getShearY(), c = m.getShearX(), d = m.getScaleY(), e = m.getTranslateX(), f = m.getTranslateY();
                    // These are the corners (0,0), (1,0), (0,1) and (1,1) after mapping. For
                    // example, with a = 612, d = 306, e = 0 and f = 243 the box spans x 0 to 612
                    // and y 243 to 549.
                    float[] xs = {e, e + a, e + c, e + a + c};
                    float[] ys = {f, f + b, f + d, f + b + d};
                    bounds.add(new float[]{min(xs), min(ys), max(xs), max(ys)});
                }
                // The superclass still runs every operator, so save, restore and concatenate keep
                // the graphics state up to date.
                super.processOperator(operator, operands);
            }
        }.processPage(page);
        return bounds;
    }

    /**
     * Both helpers start from v[0], so v must hold at least one value; here it always holds four
     * corners.
     */
    private static float min(float[] v) { float r = v[0]; for (float x : v) r = Math.min(r, x); return r; }
    private static float max(float[] v) { float r = v[0]; for (float x : v) r = Math.max(r, x); return r; }
}
