/*
 * Exercises the archive, category folder, pager, page grid and empty-document cleanup against real
 * files in a temporary folder. setUp points the app root at that folder and resets shared state,
 * so each test starts from nothing. makeDocument writes page, thumbnail and red original JPEGs,
 * and openDocument loads the archive and a document the way the app does. Each test then drives
 * the activities through view clicks and dialog buttons. It checks files on disk and the static
 * state the screens share: DocumentArchive.documents, DocumentSession.pages and the AppFolders
 * paths.
 */
package com.alreno.photoscannerpdfpro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.Archive.ArchiveActivity;
import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.category.DocumentCatalog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive, category folder, page viewer and page grid jobs, on documents made as folders of small JPEGs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsJobsTest {
    /**
     * A new directory is made for each test and removed afterwards, so documents from one test
     * never appear in another's archive.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Ends with a slash, so "Documents/..." and "Original/..." are appended directly.
     */
    private String hidden;

    @Before
    public void setUp() throws Exception {
        // The activity is built but not set up; it only serves as the argument loadFromActivity
        // takes.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        SettingsStore.loadFromActivity(any);
        // The GL texture limit that BitmapSizeLimits.init reads on a device (no GL here).
        com.alreno.photoscannerpdfpro.Utils.BitmapSizeLimits.maxWidth = com.alreno.photoscannerpdfpro.Utils.BitmapSizeLimits.maxHeight = 4096;
        // Must be set before any path is built from appRootDir, including hidden on the next line.
        AppFolders.appRootDir = tmp.getRoot().getPath();
        hidden = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/";
        DocumentSession.reset();                               // no open document, as in a new process
    }

    /** A document of pages with the given colours, its originals in red; made current as the archive does. */
    private void makeDocument(String name, long modified, int... colours) throws Exception {
        // For each page i this writes iii.jpg and thiii.jpg in the document folder and iii.jpg
        // under Original. Two colours give 000.jpg, 001.jpg, th000.jpg, th001.jpg and two red
        // originals.
        File dir = new File(hidden + "Documents/Recent/" + name);
        dir.mkdirs();
        for (int i = 0; i < colours.length; i++) {
            // Each page gets its own width: page 0 is 40x60 and page 1 is 41x60. Thumbnails are
            // 10+i pixels wide.
            jpeg(new File(dir, String.format("%03d.jpg", i)), colours[i], 40 + i);
            jpeg(new File(dir, String.format("th%03d.jpg", i)), colours[i], 10 + i);
            jpeg(new File(hidden + "Original/Recent/" + name, String.format("%03d.jpg", i)), Color.RED, 40 + i);
        }
        // Set last, because writing the files inside changes the folder's modification time, and
        // the date sorts compare this value.
        dir.setLastModified(modified);
    }

    private static void jpeg(File file, int colour, int width) throws Exception {
        // The first original's folder does not exist yet, so the parent is created on demand.
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /**
     * Loads the archive of Recent as the launch does and opens the named document's pages as the archive does;
     * returns its index.
     */
    static int openDocument(String name) {
        // Throws IndexOutOfBoundsException from the search loop if no document has the given name.
        DocumentArchive.folderName = "Recent";
        DocumentArchive.reloadDocuments();
        int index = 0;
        while (!DocumentArchive.documents.get(index).getName().equals(name)) index++;
        DocumentSession.selectedDocumentIndex = index;
        // Sets the current-document paths, such as currentDocumentPath, that the tests read
        // afterwards.
        AppFolders.updateDocumentPaths("Recent", DocumentArchive.documents.get(index));
        // An array, so the lambda can set the flag. The cancelled argument of the callback is
        // ignored and only completion is awaited.
        final boolean[] done = {false};
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DocumentSession.loadDocument(host, DocumentArchive.documents.get(index).getPath(), cancelled -> done[0] = true);
        waitFor(() -> done[0]);
        return index;
    }

    /**
     * Idling first lets the dialog finish showing, and idling after the click runs whatever the
     * button's handler posts.
     */
    private static void clickDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] list(String path) {
        String[] names = new File(path).list();
        // File.list returns names in no fixed order, so they are sorted before comparison. A path
        // that is not a directory yields null here.
        Arrays.sort(names);
        return names;
    }

    /** JPEG colours come back within a few steps of what was written; false while the file is unreadable. */
    private static boolean hasColour(int expected, String path) {
        // decodeFile gives null for a missing or half-written file, so a waitFor condition using
        // this stays false until the file is complete.
        Bitmap bmp = android.graphics.BitmapFactory.decodeFile(path);
        if (bmp == null) return false;
        // The sum of the channel differences must stay under 30. Expected blue (0,0,255) read back
        // as (3,1,250) gives 3+1+5 = 9, which matches.
        int c = bmp.getPixel(2, 2);
        return Math.abs(Color.red(c) - Color.red(expected)) + Math.abs(Color.green(c) - Color.green(expected))
                + Math.abs(Color.blue(c) - Color.blue(expected)) < 30;
    }

    @Test
    public void archiveSortsSearchesAndOpensADocumentInThePager() throws Exception {
        // Three folders are made but two items are expected, because "empty" has no pages.
        makeDocument("beta", 2_000_000_000_000L, Color.BLUE);
        makeDocument("Alpha", 1_000_000_000_000L, Color.GREEN, Color.GREEN);
        makeDocument("empty", 1_000_000_000_000L);
        DocumentArchive.folderName = "Recent";
        DocumentArchive.reloadDocuments();
        DocumentCatalog.loadCategories();
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = archive.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());

        SettingsStore.sortingMethod = 6;                       // name A-Z: String order puts "Alpha" first
        archive.applySortMethod();
        assertEquals("Alpha", DocumentArchive.documents.get(0).getName());
        SettingsStore.sortingMethod = 1;                       // newest first
        archive.applySortMethod();
        assertEquals("beta", DocumentArchive.documents.get(0).getName());
        SettingsStore.sortingMethod = 2;
        archive.applySortMethod();
        assertEquals("Alpha", DocumentArchive.documents.get(0).getName());
        SettingsStore.sortingMethod = 5;
        archive.applySortMethod();
        assertEquals("beta", DocumentArchive.documents.get(0).getName());

        Toolbar toolbar = archive.findViewById(R.id.toolbar);
        // Expanding the search action hides the sort item, which the next line checks.
        toolbar.getMenu().findItem(R.id.search).expandActionView();
        assertFalse(toolbar.getMenu().findItem(R.id.sort).isVisible());
        archive.setupSearch();                                 // what the toolbar reveal's end does (no render thread runs it here)
        ((SearchView) archive.findViewById(R.id.search_view)).setQuery("ALP", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // RecyclerView creates its child views only after layout, so it is measured and laid out
        // at 1000x1000 to make getChildAt(0) exist.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        // The archive finishes once the document is opened, so this waits for that before reading
        // the started intent.
        waitFor(archive::isFinishing);
        Intent next = shadowOf(archive).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Alpha", DocumentArchive.documents.get(next.getIntExtra("doc id", -1)).getName());
        assertEquals(1, next.getIntExtra(PagerActivity.SELECTED_ID, -1));
        assertEquals(2, DocumentSession.pages.size());
        assertEquals("Alpha", AppFolders.newDocumentName);
    }

    @Test
    public void archiveRenamesAndDeletesDocumentsAndFolders() throws Exception {
        makeDocument("one", 1_000_000_000_000L, Color.BLUE);
        makeDocument("two", 1_000_000_000_000L, Color.BLUE);
        DocumentArchive.folderName = "Recent";
        DocumentArchive.reloadDocuments();
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();

        archive.showRenameDialog("one");                       // a taken name is refused
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.objectName)).setText("two");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The refused rename leaves the document under its old name.
        assertTrue(new File(hidden + "Documents/Recent/one/000.jpg").exists());

        archive.showRenameDialog("one");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.objectName)).setText("three");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        RecyclerView list = archive.findViewById(R.id.recycler_view);
        // The rename ends asynchronously, so this waits for both the moved page and the refreshed
        // list.
        waitFor(() -> new File(hidden + "Documents/Recent/three/000.jpg").exists() && list.getAdapter().getItemCount() == 2);
        assertTrue(new File(hidden + "Original/Recent/three/000.jpg").exists());
        assertFalse(new File(hidden + "Documents/Recent/one").exists());

        archive.confirmDeleteDocument("two", 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Runs main-looper tasks posted with delays of up to 200 ms, so the list update after
        // deletion is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(new File(hidden + "Documents/Recent/two").exists());
        assertFalse(new File(hidden + "Original/Recent/two").exists());

        archive.createFolder("Work");                          // category folders
        assertTrue(new File(hidden + "Documents/Work").isDirectory());
        // The new folder becomes the current one under RecentFolderValue, and deleting it switches
        // back to Recent, as the later checks show.
        assertEquals("Work", SettingsStore.getStringSetting("RecentFolderValue", ""));
        assertTrue(Arrays.asList(DocumentCatalog.categoryNames).contains("Work"));
        archive.confirmDeleteFolder("Work", 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(hidden + "Documents/Work").exists());
        assertEquals("Recent", SettingsStore.getStringSetting("RecentFolderValue", ""));
        assertEquals("Recent", ((TextView) archive.findViewById(R.id.folderToolbarName)).getText().toString());
    }

    @Test
    public void pagerDeletesAPageRestoresAnOriginalAndRenamesTheDocument() throws Exception {
        makeDocument("doc", 1_000_000_000_000L, Color.BLUE, Color.GREEN, Color.WHITE);
        openDocument("doc");
        // The extras the archive puts on its intent: page 1 of document 0, the only document here.
        Intent intent = new Intent().putExtra(PagerActivity.SELECTED_ID, 1).putExtra("doc id", 0);
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Deletes the green middle page, so white is renumbered from 002 to 001 along with its
        // thumbnail.
        pager.findViewById(R.id.deleteButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String dir = AppFolders.currentDocumentPath;
        assertEquals(Arrays.asList("000.jpg", "001.jpg", "th000.jpg", "th001.jpg"), Arrays.asList(list(dir)));
        assertTrue(hasColour(Color.WHITE, dir + "001.jpg"));   // page 3 became page 2
        assertEquals(2, DocumentSession.pages.size());
        assertEquals(2, DocumentArchive.documents.get(0).getPosition());
        assertTrue(((TextView) pager.findViewById(R.id.pagerPageNumber)).getText().toString().endsWith("/2"));

        // Selects page 0, so the restore acts on 000.jpg.
        PagerActivity.pager.setCurrentItem(0);
        pager.findViewById(R.id.restoreButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The restore copies the red original over the page in the background, so this waits until
        // the file reads back red.
        waitFor(() -> hasColour(Color.RED, dir + "000.jpg"));

        pager.findViewById(R.id.doc_info_layout).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.objectName)).setText("renamed");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The rename and the reload of the pages both end asynchronously, so this waits for the
        // new name and the two pages.
        waitFor(() -> "renamed".equals(AppFolders.newDocumentName) && DocumentSession.pages.size() == 2);
        assertTrue(new File(hidden + "Documents/Recent/renamed/001.jpg").exists());
        assertTrue(new File(hidden + "Original/Recent/renamed/001.jpg").exists());

        // A % in the name is taken as it stands, and the document opens again with its pages.
        pager.findViewById(R.id.doc_info_layout).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.objectName)).setText("half 50%");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "half 50%".equals(AppFolders.newDocumentName));
        openDocument("half 50%");
        assertEquals(2, DocumentSession.pages.size());
        // originalDir follows the document through both renames, so its first original is still
        // red.
        assertTrue(hasColour(Color.RED, AppFolders.originalDir + "000.jpg"));
    }

    @Test
    public void pageGridReordersDeletesAndAddsPages() throws Exception {
        makeDocument("grid", 1_000_000_000_000L, Color.BLUE, Color.GREEN, Color.WHITE);
        openDocument("grid");
        // An OCR text for page 0, used to check that text moves with its page.
        new File(AppFolders.getOcrTextPath(0)).getParentFile().mkdirs();
        java.nio.file.Files.write(new File(AppFolders.getOcrTextPath(0)).toPath(), "first".getBytes());
        DocumentActivity grid = Robolectric.buildActivity(DocumentActivity.class, new Intent().putExtra("doc id", 0)).setup().get();
        String dir = AppFolders.currentDocumentPath;
        assertEquals("grid", DocumentActivity.shareView.fileName);

        // Order blue, green, white becomes green, white, blue. The files are renumbered, so
        // 000.jpg is green and 002.jpg is blue, and page 0's text is now at 002.txt.
        DocumentActivity.pageAdapter.movePage(0, 2);            // blue page to the end
        assertTrue(hasColour(Color.GREEN, dir + "000.jpg"));
        assertTrue(hasColour(Color.BLUE, dir + "002.jpg"));
        assertEquals(2, DocumentSession.pages.get(2).getIndex());
        assertEquals("first", com.alreno.photoscannerpdfpro.export.TextFormatter.readText(AppFolders.getOcrTextPath(2)));

        grid.findViewById(R.id.doc_info_layout).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.objectName)).setText("pages");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The rename moves the OCR folder too, keeping the moved text at 002.txt.
        assertTrue(new File(hidden + "OCR/Recent/pages/002.txt").exists());
        assertEquals("pages", ((TextView) grid.findViewById(R.id.documentName)).getText().toString());
        assertEquals(hidden + "Documents/Recent/pages/002.jpg", DocumentSession.pages.get(2).getImagePath());
        assertEquals("pages", DocumentActivity.shareView.fileName);

        File picked = tmp.newFile("picked.jpg");
        jpeg(picked, Color.BLACK, 50);
        grid.findViewById(R.id.add_from_gallery_fab).performClick();
        // The pick request is taken from the shadow activity, and receiveResult delivers the
        // picked file's URI back as if the gallery answered.
        Intent pick = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The import runs in the background and adds a fourth page, with thumbnail th003.jpg, in
        // the renamed folder.
        waitFor(() -> DocumentSession.pages.size() == 4);
        assertTrue(new File(AppFolders.currentDocumentPath + "th003.jpg").exists());
        assertTrue(AppFolders.currentDocumentPath.endsWith("/pages/"));

        // With request code 2 the grid starts the next activity for document 0, which the
        // assertion reads from its intent.
        grid.onActivityResult(2, Activity.RESULT_OK, null);          // back from a browser import
        assertEquals(0, shadowOf(grid).getNextStartedActivity().getIntExtra("doc id", -1));

        // A page whose image cannot be read opens no editor, which would write another page over it.
        new File(DocumentSession.pages.get(0).getImagePath()).delete();
        // Clears earlier started activities, so the null check sees only what the menu action
        // starts.
        shadowOf(grid).clearNextStartedActivities();
        grid.showPageMenu(0, grid.findViewById(R.id.documentName));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.edit_image, 0);
        waitFor(() -> "Error of page loading".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(grid).getNextStartedActivity());
    }

    @Test
    public void aNewDocumentLeftWithoutPagesIsRemovedWithItsFolders() throws Exception {
        makeDocument("kept", 1_000_000_000_000L, Color.BLUE);
        DocumentArchive.folderName = "Recent";
        DocumentArchive.reloadDocuments();
        // Creates a document with no pages and makes it current, so currentDocumentPath and
        // originalDir point at its folders.
        DocumentArchive.createDocument(Robolectric.buildActivity(Activity.class).get());   // as the camera button does
        assertEquals(2, DocumentArchive.documents.size());
        File created = new File(AppFolders.currentDocumentPath);
        assertTrue(created.isDirectory());
        // Only the page-less document is removed, together with its page folder and its originals
        // folder; "kept" stays.
        DocumentSession.removeEmptyDocuments();
        assertEquals(1, DocumentArchive.documents.size());
        assertEquals("kept", DocumentArchive.documents.get(0).getName());
        assertFalse(created.exists());
        assertFalse(new File(AppFolders.originalDir).exists());
    }
}
