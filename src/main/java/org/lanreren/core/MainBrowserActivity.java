package org.lanreren.core;

import android.content.ComponentName;
import android.net.Uri;

import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;
import com.alreno.photoscannerpdfpro.export.ImageExporter;
import com.alreno.photoscannerpdfpro.export.PdfExportLauncher;
import com.alreno.photoscannerpdfpro.export.PdfPageExporter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * The app's file browser. The launching screen calls one of the static wantShow... methods, which
 * pick the file types the Browse tab lists besides folders, and sets stateOfBrowse. Checked JPG
 * files are imported as pages of the current document through ImageExporter and checked PDF
 * files through PdfPageExporter; imported files are kept for the Recent tab.
 */
public class MainBrowserActivity extends BaseBrowserActivity {

    /**
     * Lower-case name endings of the files listed; empty lists folders only.
     */
    private static String[] shownExtensions = new String[0];

    public static void wantShowJPG() {
        shownExtensions = new String[]{".jpg", ".jpeg"};
    }

    public static void wantShowPDF() {
        shownExtensions = new String[]{".pdf"};
    }

    public static void wantShowTXT() {
        shownExtensions = new String[]{".txt"};
    }

    public static void showOnlyDirectories() {
        shownExtensions = new String[0];
    }

    /**
     * Folders always pass, so the user can move through them; files pass by their name ending.
     */
    @Override
    protected FileFilter createFileFilter() {
        final String[] extensions = shownExtensions;
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) return true;
                String name = file.getName().toLowerCase();
                for (String extension : extensions)
                    if (name.endsWith(extension)) return true;
                return false;
            }
        };
    }

    @Override
    protected void importPDFs(ArrayList<File> pdf) {
        if (pdf.isEmpty()) {
            ToastHelper.showResToastOnUi(this, R.string.nothing_to_select);
            return;
        }
        new PdfPageExporter().exportPdfs(this, onImported(pdf), paths(pdf));
    }

    @Override
    protected void importJPGs(ArrayList<File> jpg) {
        if (jpg.isEmpty()) {
            ToastHelper.showResToastOnUi(this, R.string.nothing_to_select);
            return;
        }
        new ImageExporter().exportImages(this, paths(jpg), onImported(jpg));
    }

    /**
     * A Recent entry imports its file again in the import mode that lists that file type; in any
     * other case the file cannot be picked.
     */
    @Override
    protected void showDocument(Uri uri) {
        File file = new File(uri.getPath());
        ArrayList<File> one = new ArrayList<File>();
        one.add(file);
        if (!file.isFile() || !filter.accept(file))
            ToastHelper.showResToastOnUi(this, R.string.messageCantSelectFile);
        else if (stateOfBrowse == nameOftargetUseBrowser.IMPORT_PDF)
            PdfExportLauncher.launchPdfExport(this, onImported(one), file.getPath());
        else if (stateOfBrowse == nameOftargetUseBrowser.IMPORT_JPG)
            importJPGs(one);
        else
            ToastHelper.showResToastOnUi(this, R.string.messageCantSelectFile);
    }

    private static ArrayList<String> paths(ArrayList<File> files) {
        ArrayList<String> paths = new ArrayList<String>();
        for (File file : files)
            paths.add(file.getAbsolutePath());
        return paths;
    }

    /**
     * After an import the files go to the Recent list and the result is RESULT_OK. The camera,
     * which the accept button has closed, is replaced by the page viewer of the document; any
     * other caller gets the result back.
     */
    private OnFinishBoolListener onImported(final ArrayList<File> imported) {
        return new OnFinishBoolListener() {
            @Override
            public void onFinish(boolean cancelled) {
                ViewerPreferences recent = new ViewerPreferences(MainBrowserActivity.this);
                for (File file : imported)
                    recent.addRecent(Uri.fromFile(file));
                setResult(RESULT_OK);
                ComponentName caller = getCallingActivity();
                if (caller != null && caller.getClassName().equals(CameraAlrenoActivity.class.getName()))
                    PagerActivity.startActivityFrom(MainBrowserActivity.this);
                else
                    finish();
            }
        };
    }
}
