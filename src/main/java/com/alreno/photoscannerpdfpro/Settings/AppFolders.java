/*
 * Tracks the app's storage layout in static fields: a PDF output folder on external storage and a
 * hidden app folder holding Documents, Original, OCR, RecentPages and Temp subtrees. initStorage
 * must run first, because it sets the root paths and moves leftover folders from earlier sessions
 * into Recent subfolders. setupDocumentDirs or updateDocumentPaths then points the
 * current-document fields at three parallel folders (Documents, Original and OCR), each keyed by a
 * category name and a document name. The page helpers build numbered file names inside those
 * folders, so every caller shares one current document and the order of calls matters.
 */
package com.alreno.photoscannerpdfpro.Settings;

import android.app.Activity;
import android.os.Environment;

import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.FileUtils2;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.Document;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppFolders {
    /**
     * hiddenAppFolderName and pdfDir are built from appName. hiddenAppFolderName is computed once
     * at class initialization, so assigning appName later does not rename the hidden folder.
     */
    public static String appName              = "PhotoScannerPDF";
    public static String externalStorageDir;
    public static String hiddenAppFolderName  = "." + appName;
    public static String appRootDir;
    public static String originalFolderName      = "Original";
    public static String ocrFolderName           = "OCR";
    public static String pdfDir;
    public static String currentDocumentPath;
    public static String originalDir;
    public static String ocrTextDir;
    public static String newDocumentName         = "New Document";
    /**
     * These File handles mirror the string paths of the current document and are replaced together
     * whenever setupDocumentDirs or updateDocumentPaths runs.
     */
    public static File currentDocumentDir = null,
            originalDirFile       = null,
            ocrTextDirFile        = null,
            pdfDirFile            = null;
    public static String imagePath           = null, pdfPath = null, ocrLanguageName = null, ocrLanguageCode = null;
    public static String backupPath = null;
    public static String documentName = null;
    public static String recentPagesDir;
    public static String singlePageDir;

    /**
     * Requires originalDir to be set and to end with a slash. The index is zero-padded to three
     * digits, so page 7 becomes ".../007.jpg" and page 1234 becomes ".../1234.jpg". The folder is
     * created on demand, so a caller can write the image straight to the returned path.
     */
    public static String getPageImagePath(int j) {
        File originalFolder = new File(originalDir);
        if (!originalFolder.exists()) originalFolder.mkdirs();

        return originalDir + String.format("%03d.jpg", j);
    }

    /**
     * Builds "Doc " plus the current minute and checks that name inside Documents/<name_procced>.
     * A folder that exists but is empty is reused rather than skipped. Only the name is returned,
     * and no folder is created.
     */
    public static String createUniqueDocumentName(String name_procced) {
        String full_page_path;
        String id_name;

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String date = df.format(new Date());
        id_name = "Doc " + date;
        int proposition = 1;
        File f;
        File[] list;

        full_page_path = appRootDir + "/" + hiddenAppFolderName + "/Documents/" + name_procced + "/" + id_name;
        f = new File(full_page_path);
        list = f.listFiles();

        // Suffixes are tried from (1) upward. If "Doc D" and "Doc D (1)" both hold files but "Doc
        // D (2)" is absent or empty, the loop ends with "Doc D (2)".
        while (f.exists() && list.length > 0) {
            id_name = "Doc " + date + " (" + Integer.toString(proposition) + ")";
            full_page_path = appRootDir + "/" + hiddenAppFolderName + "/Documents/" + name_procced + "/" + id_name;

            f = new File(full_page_path);
            list = f.listFiles();

            proposition++;
        }

        return id_name;
    }

    /**
     * Creates the OCR root, then its archive subfolder, then the current document's OCR folder.
     * The last step reads ocrTextDir, so that field must be assigned before this call.
     */
    public static void createOcrDirectories() {
        FileUtils2.createDirectory(appRootDir + "/" + hiddenAppFolderName + "/" + ocrFolderName + "/");
        FileUtils2.createDirectory(appRootDir + "/" + hiddenAppFolderName + "/" + ocrFolderName + "/" + DocumentArchive.folderName + "/");
        ocrTextDirFile = FileUtils2.createDirectory(ocrTextDir);
    }

    /**
     * If external storage is not mounted, shows a message and returns before any path field is
     * set, leaving them null for later callers.
     */
    public static void initStorage(Activity context) {
        boolean sd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!sd) {
            ToastHelper.showResToastOnUi(context, R.string.messageSDcardIsNotAvailable);
            return;
        }

        externalStorageDir = Environment.getExternalStorageDirectory().getPath();
        pdfDir = externalStorageDir + "/" + appName + " PDFs/";

        pdfDirFile = FileUtils2.createDirectory(pdfDir);
        AppData.logError(AppData.logTag, "Create folder: " + pdfDir);

        // The saved settings override the defaults: the PDF folder defaults to pdfDir, and the
        // image path defaults to the external storage root with a trailing slash.
        pdfPath = SettingsStore.getStringSetting("PathToSavePDFdocs", pdfDir);
        imagePath = SettingsStore.getStringSetting("PathToSaveImages", externalStorageDir + "/");
        AppData.logError(AppData.logTag, "PDF folder path: " + pdfPath);

        AppData.logError(AppData.logTag, "custom SD document path: " + pdfPath);

        String path;
        // appRootDir is kept without a trailing slash because every path below appends "/" itself.
        // For example, "/storage/x/" becomes "/storage/x", while "/storage/x" stays unchanged.
        if (imagePath != null) {
            String lastSymb = imagePath.substring((imagePath.length() - 1));
            path = lastSymb.contentEquals("/") ? imagePath.subSequence(0, imagePath.length() - 1).toString() : imagePath;
            AppData.logError("PATH", path);
        } else {
            path = Environment.getExternalStorageDirectory().getPath();
        }

        appRootDir = path;
        // Single pages exported for sharing go to the reserved Temp folder of the hidden folder.
        singlePageDir = appRootDir + "/" + hiddenAppFolderName + "/Temp/";

        File appFolder = new File(appRootDir + "/" + hiddenAppFolderName + "/");
        // Only subdirectories are listed. listFiles returns null when the hidden folder does not
        // exist yet, which is why the null check below is needed.
        File[] list = appFolder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return (pathname.isDirectory());
            }
        });

        String fileFrom = null;

        FileUtils2.createDirectory(appRootDir + "/" + hiddenAppFolderName + "/Documents/Recent/");

        // Move non-empty document folders from the app root into Documents/Recent
        if (list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                // A folder is moved only if it holds at least one entry and its name is not one of
                // the listed reserved names (tessdata, RecentPages, Temp, Original, OCR). Empty
                // folders stay where they are.
                if (list[i].listFiles().length > 0 &&
                        !(list[i].getName().contentEquals("tessdata") ||
                                list[i].getName().contentEquals("RecentPages") ||
                                list[i].getName().contentEquals("Temp") ||
                                list[i].getName().contentEquals("Original") ||
                                list[i].getName().contentEquals("OCR"))) {
                    fileFrom = list[i].getAbsolutePath();

                    list[i].renameTo(new File(appRootDir + "/" + hiddenAppFolderName + "/Documents/Recent/" + list[i].getName()));

                    AppData.logError(AppData.logTag, "rename from " + fileFrom + " to " + list[i].getAbsolutePath());
                }
            }
        }

        File appOriginalFolder = new File(appRootDir + "/" + hiddenAppFolderName + "/Original/");
        FileUtils2.createDirectory(appRootDir + "/" + hiddenAppFolderName + "/Original/Recent/");

        // Every subdirectory of Original is moved into Original/Recent, whatever it contains.
        list = appOriginalFolder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return (pathname.isDirectory());
            }
        });

        // Move original image folders into Original/Recent
        if (list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                fileFrom = list[i].getAbsolutePath();

                list[i].renameTo(new File(appRootDir + "/" + hiddenAppFolderName + "/Original/Recent/" + list[i].getName()));

                AppData.logError(AppData.logTag, "rename from " + fileFrom + " to " + list[i].getAbsolutePath());
            }
        }
    }

    /**
     * Sets up the three folders for a new, unsaved document under the category id_name, using the
     * default newDocumentName. It also creates RecentPages and the OCR folder chain, and resets
     * originalFolderName to "Original".
     */
    public static void setupDocumentDirs(Activity context, String id_name) {
        currentDocumentPath = appRootDir + "/" + hiddenAppFolderName + "/Documents/" + id_name + "/" + newDocumentName + "/";

        currentDocumentDir = FileUtils2.createDirectory(currentDocumentPath);
        AppData.logError(AppData.logTag, "currentDir folder created: " + currentDocumentPath);

        originalFolderName = "Original";
        recentPagesDir = appRootDir + "/" + hiddenAppFolderName + "/RecentPages/";
        FileUtils2.createDirectory(recentPagesDir);

        // Must be assigned before createOcrDirectories, which reads ocrTextDir to create the
        // per-document OCR folder.
        ocrTextDir = appRootDir + "/" + hiddenAppFolderName + "/" + ocrFolderName + "/" + id_name + "/" + newDocumentName + "/";

        createOcrDirectories();

        originalDir = appRootDir + "/" + hiddenAppFolderName + "/" + originalFolderName + "/" + id_name + "/" + newDocumentName + "/";

        originalDirFile = FileUtils2.createDirectory(originalDir);
        AppData.logError(AppData.logTag, "originalDir folder created: " + originalDir);
    }

    /**
     * Switches the current document to document's name and rebuilds the Documents, Original and
     * OCR paths under the category name_procced. newDocumentName is overwritten, so later calls to
     * setupDocumentDirs use this name instead of the default.
     */
    public static void updateDocumentPaths(String name_procced, Document document) {
        AppData.logError(AppData.logTag, "update_document_paths");

        newDocumentName = document.getName();
        AppData.logError(AppData.logTag, "folder id_name: " + newDocumentName);

        currentDocumentPath = appRootDir + "/" + hiddenAppFolderName + "/Documents/" + name_procced + "/" + newDocumentName + "/";
        AppData.logError(AppData.logTag, "fullPath: " + currentDocumentPath);

        currentDocumentDir = FileUtils2.createDirectory(currentDocumentPath);
        if (currentDocumentDir != null) AppData.logError(AppData.logTag, "Create non-null current dir: " + currentDocumentPath);

        originalDir = appRootDir + "/" + hiddenAppFolderName + "/" + originalFolderName + "/" + name_procced + "/" + newDocumentName + "/";
        AppData.logError(AppData.logTag, "originalFolderFullPath: " + originalDir);

        // Only a File handle is made here, and the Original folder is not created.
        // getPageImagePath creates it when the first page path is requested.
        originalDirFile = new File(originalDir);
        if (originalDirFile != null) AppData.logError(AppData.logTag, "Create non-null original dir: " + originalDir);

        ocrTextDir = appRootDir  + "/" + hiddenAppFolderName + "/" + ocrFolderName + "/" + name_procced + "/" + newDocumentName + "/";
        AppData.logError(AppData.logTag, "ocrTextFolderFullPath: " + ocrTextDir);

        ocrTextDirFile = FileUtils2.createDirectory(ocrTextDir);
        if (ocrTextDirFile != null) AppData.logError(AppData.logTag, "Create non-null ocr dir: " + ocrTextDir);
    }

    /**
     * Pads the index like the page images, so index 12 maps to ".../012.txt". ocrTextDir must
     * already point at the current document.
     */
    public static String getOcrTextPath(int index) {
        return ocrTextDir + String.format("%03d.txt", index);
    }

    /**
     * Builds the same path as getOcrTextPath and reports whether a text file already exists there.
     */
    public static boolean ocrTextExists(int index) {
        String path = ocrTextDir + String.format("%03d.txt", index);
        File file = new File(path);
        if (file == null) return false;

        return (file.exists());
    }
}
