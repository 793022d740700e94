/*
 * Renders the pages of one or more PDF files into JPEG page images appended to the current
 * document, inside a task run by ProgressTaskRunner. For each path, the number of pages already in
 * DocumentSession.pages sets the numbering. Each page is rendered at a scale chosen from the PDF's
 * first page and saved full size. A thumbnail and a copy in the originals folder are written, then
 * the page is added as a PageItem. Both loops run only while the inherited stopped flag is true,
 * and a document that throws is skipped.
 */
package com.alreno.photoscannerpdfpro.export;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.PageItem;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.Utils.FileUtils2;
import com.alreno.photoscannerpdfpro.Utils.ProgressRunnable;
import com.alreno.photoscannerpdfpro.Utils.ProgressTaskRunner;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PdfPageExporter {
    /**
     * Holds the list passed to exportPdfs; the task reads it through this field rather than
     * through the parameter.
     */
    private List<String> pdfPaths = new ArrayList<>();
    /**
     * Percentage of the current PDF's pages handled, from 0 to 100.
     */
    private int pageProgress;
    /**
     * Set to the position in pdfPaths of the PDF being processed.
     */
    private int pageIndex;

    /**
     * Only starts the task and returns; the listener is handed to ProgressTaskRunner, and pages
     * reach DocumentSession.pages as they are saved.
     */
    public void exportPdfs(Activity activity, OnFinishBoolListener listener, List<String> paths) {
        pdfPaths = paths;
        new ProgressTaskRunner().runWithProgress(activity, listener, new ProgressRunnable() {
            @Override
            public void run() {
                int pdfCount = pdfPaths.size();
                // stopped comes from ProgressRunnable; this loop goes on only while it is true,
                // and the inner page loop checks it too.
                for (int i = 0; i < pdfCount && stopped; i++) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {e.printStackTrace();}

                    // Progress restarts at zero for each PDF.
                    pageIndex = i;
                    setProgress(0);

                    // The suffix test is case-sensitive and has no dot, so a name ending in .PDF
                    // is skipped; null entries are skipped as well.
                    if (pdfPaths.get(i) != null && pdfPaths.get(i).endsWith("pdf")) {
                        // New pages take indexes after the pages already in the session, so
                        // importing a 3-page PDF into a 5-page document writes 005.jpg to 007.jpg.
                        int startPage = DocumentSession.pages.size();
                        org.lanreren.core.codec.CodecDocument document = null;
                        FileOutputStream fos = null;
                        try {
                            document = new org.lanreren.pdfdroid.codec.PdfContext().openDocument(pdfPaths.get(i));

                            int number_of_pages = document.getPageCount();
                            String path = AppFolders.currentDocumentPath + String.format("%03d.jpg", startPage);
                            // Opened before the loop so the first saved page has a stream to
                            // close. Each saved page closes the current stream and opens one for
                            // its own file, and the first of these reuses this same path.
                            fos = new FileOutputStream(path);
                            boolean isRendered = false;

                            org.lanreren.core.codec.CodecPage page = document.getPage(0);
                            // Only page one's size feeds the scale factor, which then applies to
                            // every page of this PDF, so a larger later page can exceed the pixel
                            // limit.
                            int W = page.getWidth(),
                                    H = page.getHeight();
                            // Scale that keeps page one within the maximum pixel count, and pages at
                            // most at their own size.
                            float scaleFactor = Math.min(1f, (float) Math.sqrt(SettingsStore.maxPixels / (W * H)));

                            // j is the session page index; j - startPage is the page's index
                            // inside the PDF.
                            for (int j = startPage; j < number_of_pages + startPage && stopped; j++) {
                                org.lanreren.core.codec.CodecPage _page = document.getPage(j - startPage);
                                W = _page.getWidth();
                                H = _page.getHeight();
                                isRendered = false;
                                Bitmap pageBmp = null;
                                // Retries rendering after an out-of-memory error; the reduced
                                // scale factor is logged and passed to the render call, so
                                // each retry renders at a smaller size.
                                while (!isRendered) {
                                    try {
                                        pageBmp = _page.renderBitmap((int) (W * scaleFactor), (int) (H * scaleFactor), new RectF(0, 0, 1, 1));
                                        isRendered = true;
                                    } catch (OutOfMemoryError error) {
                                        if (pageBmp != null) {
                                            pageBmp.recycle();
                                        }
                                        System.gc();
                                        // A factor of 1.0 falls to 0.5 after one failure; the
                                        // bitmap is freed and a collection requested before the
                                        // retry.
                                        scaleFactor = scaleFactor - 0.5f;
                                        AppData.logError("CORRECTION", Float.toString(scaleFactor));
                                    }
                                }

                                // A page whose render returned null is neither saved nor added,
                                // but it still counts toward progress.
                                if (pageBmp != null) {
                                    String path1 = AppFolders.currentDocumentPath + String.format("%03d.jpg", j);
                                    fos.close();
                                    fos = new FileOutputStream(path1);

                                    // The full-size page is stored at JPEG quality 100.
                                    pageBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    // The thumbnail width is 1.5 times defaultResolution. With 200
                                    // and a 1200-pixel-wide page, the factor is 200/1200*1.5 =
                                    // 0.25, giving a thumbnail 300 pixels wide.
                                    float resizeThScaleFactor = (float) SettingsStore.defaultResolution / pageBmp.getWidth() * 1.5f;
                                    Bitmap b = Bitmap.createScaledBitmap(pageBmp, (int) (pageBmp.getWidth() * resizeThScaleFactor), (int) (pageBmp.getHeight() * resizeThScaleFactor), false);
                                    FileUtils2.saveBitmap(AppFolders.currentDocumentPath + String.format("th%03d.jpg", j), b);

                                    // A copy of the saved page goes to originalDir under the same
                                    // name; a failed copy is only printed, and the page is still
                                    // added.
                                    String originalPath = AppFolders.originalDir + String.format("%03d.jpg", j);
                                    String dstPath = AppFolders.currentDocumentPath + String.format("%03d.jpg", j);
                                    File src = new File(dstPath);
                                    File tar = new File(originalPath);
                                    File f = new File(AppFolders.originalDir);
                                    if (!f.exists()) f.mkdirs();
                                    try {
                                        FileUtils2.copyFile(src, tar);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    DocumentSession.pages.add(new PageItem(j, AppFolders.currentDocumentPath + String.format("%03d.jpg", j), AppFolders.currentDocumentPath + String.format("th%03d.jpg", j)));
                                    // get(j) reaches the item just added only while the list
                                    // length equals j. That holds when startPage was the list's
                                    // size and every earlier page of this PDF was added.
                                    DocumentSession.pages.get(j).refresh();
                                    pageBmp.recycle();
                                    b.recycle();
                                    System.gc();
                                }
                                // Integer percent within this PDF: page 3 of 4 gives 100*3/4 = 75.
                                pageProgress = 100 * (j + 1 - startPage) / number_of_pages;
                                setProgress(pageProgress);
                            }
                            fos.close();
                        } catch (Exception e1) {
                            // a failing document is skipped silently
                        } finally {
                            // Runs after success or after a skipped failure. A stream already
                            // closed in the try is closed again, and the decoded document is
                            // released whenever it was opened.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (document != null) {
                                document.recycle();
                            }
                        }
                    }
                }
            }
        });
    }
}
