package com.alreno.photoscannerpdfpro.DocumentWindow;

import android.app.Activity;

import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.PageItem;
import com.alreno.photoscannerpdfpro.Utils.ProgressRunnable;
import com.alreno.photoscannerpdfpro.Utils.ProgressTaskRunner;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the open document, as static state shared by the viewer, the page grid, the
 * camera and the exporters. Page i is the file "%03d.jpg" in the document folder, with its
 * thumbnail "th%03d.jpg" beside it; docId is the document's position in DocumentArchive.documents.
 */
public class DocumentSession {

    public static List<PageItem> pages = new ArrayList<>();
    public static int docId = -1;
    public static int selectedDocumentIndex = -1;
    public static int currentDocumentIndex = -1;

    /**
     * Reads the pages of the document folder docPath behind a progress dialog; the listener gets
     * true when the user cancelled the loading, false when every page was read.
     */
    public static void loadDocument(Activity activity, final String docPath, OnFinishBoolListener callback) {
        new ProgressTaskRunner().runWithProgress(activity, callback, new ProgressRunnable() {
            @Override
            public void run() {
                List<PageItem> loaded = new ArrayList<>();
                String dir = docPath.endsWith("/") ? docPath : docPath + "/";
                int count = 0;
                while (new File(dir + String.format("%03d.jpg", count)).exists())
                    count++;
                // stopped stays true while the task runs; the cancel dialog clears it.
                for (int i = 0; i < count && stopped; i++) {
                    PageItem page = new PageItem(i, dir + String.format("%03d.jpg", i), dir + String.format("th%03d.jpg", i));
                    page.refresh();
                    loaded.add(page);
                    setProgress((i + 1) * 100 / count);
                }
                pages = loaded;
                docId = selectedDocumentIndex;
            }
        });
    }

    /**
     * Starts an empty page list for the document just created at currentDocumentIndex.
     */
    public static void initCurrentDocument() {
        pages = new ArrayList<>();
        docId = currentDocumentIndex;
        selectedDocumentIndex = currentDocumentIndex;
    }

    /**
     * Forgets the open document, as when another category folder is opened.
     */
    public static void reset() {
        pages = new ArrayList<>();
        docId = -1;
        selectedDocumentIndex = -1;
        currentDocumentIndex = -1;
    }

    /**
     * Stores the current page count on the open document's archive entry.
     */
    public static void saveSession() {
        DocumentArchive.setDocumentPages(docId, pages.size());
    }

    /**
     * Saves the page count and then drops every archive document left without pages, the open
     * one included.
     */
    public static void removeEmptyDocuments() {
        saveSession();
        DocumentArchive.removeEmptyDocuments();
    }
}
