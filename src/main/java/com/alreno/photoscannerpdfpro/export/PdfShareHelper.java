/*
 * Builds a PDF from page images and sends it to a share target. shareDocuments exports every page
 * of DocumentSession.pages through SharePdfTask, and shareSinglePage exports one image through
 * SavePdfTask. Both copy their arguments into static fields, apply the quality preset, then start
 * the task on the thread-pool executor. Each task takes page size, orientation and margin area
 * from PdfSettings, may downsample and recompress images through a temporary JPEG, then fits,
 * maybe rotates and centers each image on its page. On the UI thread it then builds the share
 * intent for the target app. All request state is static, so a new request overwrites what a
 * running task reads.
 */
package com.alreno.photoscannerpdfpro.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForShareDocuments.ShareView;
import com.alreno.photoscannerpdfpro.MediaScanClient;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.PdfSettings;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.Utils.ShareIntentFactory;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.geometry.AspectFit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.lanreren.core.BaseBrowserActivity;
import org.lanreren.core.MainBrowserActivity;

public class PdfShareHelper {
    // For creating and sharing PDF documents:
    public static String exportPdfPath = AppFolders.pdfDir + AppFolders.newDocumentName + ".pdf";
    /**
     * Writer and document of the most recent multi-page export, reassigned by each SharePdfTask
     * run.
     */
    public static PdfWriter pdfWriter;
    public static com.lowagie.text.Document pdfDocument;
    /**
     * UI context used by both tasks for dialogs, FileProvider URIs and startActivity; each public
     * entry point sets it before its task starts.
     */
    public static Activity activity;
    /**
     * Holds the temp.jpg written while SharePdfTask recompresses pages; like exportPdfPath, it is
     * built from AppFolders only once, at class load.
     */
    public static String recentPagesDir = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/RecentPages/";

    /**
     * The fields are set before the task is created because doInBackground and onPostExecute read
     * them instead of taking parameters. THREAD_POOL_EXECUTOR lets the task run beside other
     * AsyncTasks rather than queue on the serial default executor.
     */
    public static void shareDocuments(Activity activity, ResolveInfo targetShareApp, String docName){
        PdfShareHelper.activity = activity;
        targetUseApp = targetShareApp;
        documentTitle = docName;
        applyQualityPreset();
        new SharePdfTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inputs for SavePdfTask, filled by shareSinglePage.
     */
    static String sourceImagePath;
    static String pdfName;
    static String singlePdfPath;

    public static void shareSinglePage(Activity activity, ResolveInfo targetShareApp, String docName, String pageImgPath){
        PdfShareHelper.activity = activity;
        // The folder must exist before SavePdfTask opens a FileOutputStream in it, which would
        // otherwise fail with an IOException that marks the export failed.
        File dir = new File(AppFolders.singlePageDir);
        if (!dir.exists()) dir.mkdirs();
        pdfName = docName;
        sourceImagePath = pageImgPath;
        // For docName "Scan" this is singlePageDir + "Scan.pdf"; an existing file of that name is
        // truncated and rewritten when the task opens it.
        singlePdfPath = AppFolders.singlePageDir+pdfName+".pdf";
        PdfShareHelper.activity = activity;
        targetUseApp = targetShareApp;
        documentTitle = docName;
        applyQualityPreset();
        new SavePdfTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps PdfSettings.quality to the switches both tasks read: 2 embeds each source file
     * directly, while 1 and 0 enable the downsample path and recompress at JPEG quality 90 and 50.
     * Quality 2 leaves jpegQualityPercent untouched, and any other value leaves both settings as
     * they were.
     */
    public static void applyQualityPreset(){
        if (PdfSettings.quality == 2){
            PdfSettings.keepOriginal = false;
        }
        if (PdfSettings.quality == 1) {
            PdfSettings.keepOriginal = true;
            PdfSettings.jpegQualityPercent = 90;
        }
        if (PdfSettings.quality == 0) {
            PdfSettings.keepOriginal = true;
            PdfSettings.jpegQualityPercent = 50;
        }
    }

    /**
     * Last percentage published by SharePdfTask, from 0 to 100.
     */
    public static int progress = 0;
    public static String documentTitle = "";

    /**
     * Set true just before the page loop, which checks it before each page, so clearing it stops
     * the export; onPostExecute shares only while it is true, and the error handlers in
     * doInBackground clear it.
     */
    public static boolean isSharing = false;
    /**
     * Resolved share target; its activityInfo package and class name pick the receiving activity.
     */
    public static ResolveInfo targetUseApp;

    /**
     * Exports all session pages into exportPdfPath while updating a progress bar, then sends the
     * file to targetUseApp.
     */
    public static class SharePdfTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ShareView owns the dialog and progressBar that onProgressUpdate and onPostExecute
            // use later.
            ShareView.showProgressDialog(R.string.loading);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Page 0 is read before the loop, so pages must not be empty; the count is taken once
            // and also serves as the progress denominator.
            final int countPages = DocumentSession.pages.size();
            try {
                File dir = new File(AppFolders.pdfDir);
                if (!dir.exists()) dir.mkdirs();

                // For documentTitle "Receipt" this gives pdfPath + "Receipt.pdf"; the
                // FileOutputStream opened next truncates any earlier export with the same title.
                exportPdfPath = AppFolders.pdfPath + documentTitle + ".pdf";

                pdfDocument = new com.lowagie.text.Document();
                pdfWriter = PdfWriter.getInstance(pdfDocument, new FileOutputStream(exportPdfPath));

                // Codes 1 to 10 choose a page format; any other code leaves the format from the
                // previous run or from PdfSettings in place.
                switch (PdfSettings.pageSize){
                    case 1:
                        PdfSettings.pdfPageFormat = PageSize.LETTER;
                        break;
                    case 2:
                        PdfSettings.pdfPageFormat = PageSize.A4;
                        break;
                    case 3:
                        PdfSettings.pdfPageFormat = PageSize.LEGAL;
                        break;
                    case 4:
                        PdfSettings.pdfPageFormat = PageSize.A3;
                        break;
                    case 5:
                        PdfSettings.pdfPageFormat = PageSize.A5;
                        break;
                    case 6:
                        // A custom page of 252 by 144 points, which is 3.5 by 2 inches at 72
                        // points per inch.
                        PdfSettings.pdfPageFormat = new Rectangle(252, 144);
                        break;
                    case 7:
                        PdfSettings.pdfPageFormat = PageSize.POSTCARD;
                        break;
                    case 8:
                        PdfSettings.pdfPageFormat = PageSize.EXECUTIVE;
                        break;
                    case 9:
                        PdfSettings.pdfPageFormat = PageSize.LEGAL;
                        break;
                    case 10:
                        PdfSettings.pdfPageFormat = PageSize.TABLOID;
                        break;
                }
                // Orientation 2 swaps the format's width and height, so A4 at 595 by 842 points
                // becomes 842 by 595; other codes keep it upright. The rotation does not stack
                // across runs because the switch above resets the format first whenever pageSize
                // is 1 to 10.
                switch (PdfSettings.orientation){
                    case 1:
                        PdfSettings.pdfPageFormat = PdfSettings.pdfPageFormat;
                        break;
                    case 2:
                        PdfSettings.pdfPageFormat = PdfSettings.pdfPageFormat.rotate();
                        break;
                }

                // the first page image is loaded and scaled to the page format before the document is opened
                    Image tempImage = Image.getInstance(DocumentSession.pages.get(0).getImagePath());
                    tempImage.scaleToFit(PdfSettings.pdfPageFormat.getWidth(), PdfSettings.pdfPageFormat.getHeight());
                    tempImage.setAlignment(Image.MIDDLE);
                    Rectangle pageSize = new Rectangle(tempImage.getHeight(), tempImage.getWidth());

                // The page size is set after open, so it takes effect through the newPage call the
                // loop makes before each image, the first one included.
                pdfDocument.open();
                pdfWriter.getDirectContent();
                pdfDocument.setPageSize(PdfSettings.pdfPageFormat);
                // The image area starts as the full page and shrinks for margin codes 1 and 2; for
                // A4 with code 1 it is (int)(595*0.9)=535 by (int)(842*0.9)=757, the casts
                // truncating 535.5 and 757.8.
                int areaWidth  = (int)PdfSettings.pdfPageFormat.getWidth();
                int areaHeight = (int)PdfSettings.pdfPageFormat.getHeight();
                    switch (PdfSettings.margins){
                        case 1:
                            areaWidth  = (int)(PdfSettings.pdfPageFormat.getWidth()*0.9F);
                            areaHeight = (int)(PdfSettings.pdfPageFormat.getHeight()*0.9F);
                            break;
                        case 2:
                            areaWidth  = (int)(PdfSettings.pdfPageFormat.getWidth()*0.8F);
                            areaHeight = (int)(PdfSettings.pdfPageFormat.getHeight()*0.8F);
                            break;
                    }
                isSharing = true;

                // Stays the full area only when defaultOrientation is 1 and orientation is neither
                // 1 nor 2, because then no branch below replaces it.
                Rect imgRect = new Rect(0, 0, areaWidth, areaHeight);

                for (int i = 0; i < countPages; i++) {
                    // Stops between pages once isSharing is cleared; pages already added stay in
                    // the file, which close() below still finishes.
                    if (!isSharing) break;
                    // Starts a fresh page for each image, so the PDF holds one page per session
                    // page.
                    pdfDocument.newPage();

                    // Without recompression, the source file is embedded as loaded here.
                    Image image = Image.getInstance(DocumentSession.pages.get(i).getImagePath());
                    // Recompression path: decode a reduced bitmap, write it as a JPEG to the
                    // shared temp.jpg, and embed that file in place of the source.
                    if(PdfSettings.keepOriginal) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size above 1 makes the decoder return a bitmap smaller than the
                        // file's full resolution; RGB_565 uses 2 bytes per pixel with no alpha,
                        // half the memory of ARGB_8888.
                        options.inSampleSize = 3;// 1-orig.     2-on2
                        options.inPurgeable = true;
                        options.inScaled = true;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;

                        Bitmap imgbtp = BitmapFactory.decodeFile(DocumentSession.pages.get(i).getImagePath(), options);
                        // decodeFile returns null for files it cannot read; this IOException
                        // reaches the catch below, which clears isSharing so nothing is shared.
                        if (imgbtp == null) throw new IOException("Cannot decode " + DocumentSession.pages.get(i).getImagePath());

                        File dir1 = new File(recentPagesDir);
                        if (!dir1.exists()) dir1.mkdirs();
                        // temp.jpg is rewritten for every page, so only one recompressed copy
                        // exists at a time.
                        FileOutputStream quality_fos = new FileOutputStream(recentPagesDir + "temp.jpg");
                        // Only 50 and 90 write data, matching the values applyQualityPreset sets;
                        // any other percentage leaves temp.jpg empty.
                        switch (PdfSettings.jpegQualityPercent) {
                            case 50:
                                imgbtp.compress(Bitmap.CompressFormat.JPEG, 50, quality_fos);
                                break;
                            case 90:
                                imgbtp.compress(Bitmap.CompressFormat.JPEG, 90, quality_fos);
                                break;
                        }
                        // The stream is flushed and closed before Image.getInstance reads the
                        // file, so the JPEG is complete on disk.
                        quality_fos.flush();
                        quality_fos.close();
                        image = Image.getInstance(recentPagesDir + "temp.jpg");

                        image.setCompressionLevel(9);
                    }

                    // With defaultOrientation 1, images are turned to match the page: a landscape
                    // image on an upright page turns -90 degrees, and a portrait image on a
                    // rotated page turns 90. A turned image covers height by width, so the fit
                    // gets the sizes swapped; a 4000 by 3000 image on an upright page is fitted as
                    // 3000 by 4000.
                    if (PdfSettings.defaultOrientation == 1){
                        if (PdfSettings.orientation == 1){
                            if (image.getHeight() < image.getWidth()){
                                image.setRotationDegrees(-90.0F);
                                imgRect = new Rect(0, 0, areaWidth, areaHeight);
                                AspectFit.fitRect(areaWidth, areaHeight, (int)image.getHeight(), (int)image.getWidth(), false, imgRect);
                            }else{
                                imgRect = new Rect(0, 0, areaWidth, areaHeight);
                                AspectFit.fitRect(areaWidth, areaHeight, (int)image.getWidth(), (int)image.getHeight(), false, imgRect);
                            }
                        }
                        if (PdfSettings.orientation == 2){
                            if (image.getHeight() > image.getWidth()){
                                image.setRotationDegrees(90.0F);
                                imgRect = new Rect(0, 0, areaWidth, areaHeight);
                                AspectFit.fitRect(areaWidth, areaHeight, (int)image.getHeight(), (int)image.getWidth(), false, imgRect);
                            }else{
                                imgRect = new Rect(0, 0, areaWidth, areaHeight);
                                AspectFit.fitRect(areaWidth, areaHeight, (int)image.getWidth(), (int)image.getHeight(), false, imgRect);
                            }
                        }
                    } else{
                        // Other defaultOrientation values never rotate and fit the image at its
                        // own proportions.
                        imgRect = new Rect(0, 0, areaWidth, areaHeight);
                        AspectFit.fitRect(areaWidth, areaHeight, (int)image.getWidth(), (int)image.getHeight(), false, imgRect);
                    }

                    pdfDocument.setPageSize(PdfSettings.pdfPageFormat);
                    // scaleToFit keeps the aspect ratio while bounding the image to the margin
                    // area.
                    image.scaleToFit(areaWidth, areaHeight);
                    // Centers by imgRect's size: on a page 595 points wide, a rectangle 535 wide
                    // gives x = (595-535)/2 = 30.
                    image.setAbsolutePosition((PdfSettings.pdfPageFormat.getWidth() - imgRect.width()) / 2f, (PdfSettings.pdfPageFormat.getHeight() - imgRect.height()) / 2f);
                    pdfDocument.add((Element) image);

                    // Integer division gives whole percentages; with 3 pages the values are 33, 66
                    // and 100, and the last page always yields exactly 100.
                    progress = (i + 1) * 100 / countPages;
                    publishProgress(progress);

                }

            } catch (com.lowagie.text.DocumentException e) {
                // Both catches log the error and clear isSharing, so onPostExecute skips sharing;
                // the partly written document is still closed below.
                System.err.println(e.getMessage());
                isSharing = false;
            } catch (IOException e) {
                System.err.println(e.getMessage());
                isSharing = false;
            }

            // Runs after success, cancellation and caught failures alike, finishing the file and
            // releasing its stream; an exception of any other type skips it and leaves
            // doInBackground.
            pdfDocument.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed first so the dialog closes whether or not the export succeeded.
            if(ShareView.generationDialog!=null && ShareView.generationDialog.isShowing()) ShareView.generationDialog.cancel();
            // False when the export was cancelled or failed, so nothing is shared.
            if (isSharing) {
                // Reset before sharing, so the flag reads false until the next export's loop
                // begins.
                isSharing = false;

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("*/*");

                File fileWithinMyDir = new File(exportPdfPath);
                if (fileWithinMyDir != null) {
                    Uri pdfUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.alreno.photoscannerpdfpro.provider", fileWithinMyDir);
                    sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"recipient@mail.example"});
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, documentTitle);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                    // Updates the browser state before startActivity hands control to the share
                    // target.
                    returnToBrowserWithPdf();
                    // Addressing the resolved activity directly skips the system chooser.
                    sharingIntent.setClassName(targetUseApp.activityInfo.packageName, targetUseApp.activityInfo.name);

                    // Google Drive gets its own stream intent:
                    if (targetUseApp.activityInfo.packageName.contentEquals("com.google.android.apps.docs"))
                        sharingIntent = ShareCompat.IntentBuilder.from(activity).setType("application/pdf").setStream(pdfUri).getIntent().setPackage("com.google.android.apps.docs");

                    // For the package checked above, this is the rebuilt intent, which carries
                    // only the PDF stream and package, without the subject or class name set
                    // earlier.
                    activity.startActivity(sharingIntent);

                    if(SettingsStore.openPdfMode == 1){
                        Intent openPDF = new Intent(Intent.ACTION_VIEW);
                        openPDF.setDataAndType(pdfUri, "application/pdf");
                        openPDF.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            // Runs on the UI thread with the percentage passed to publishProgress.
            ShareView.progressBar.setProgress(values[0]);
        }
    }

    /**
     * Exports the one image at sourceImagePath to singlePdfPath behind a wait dialog, then shares
     * the file through ShareIntentFactory.
     */
    public static class SavePdfTask extends AsyncTask<Void, Void, Void> {

        /**
         * Per-task result flag set by the inner catches; onPostExecute reads it to choose between
         * an error toast and sharing.
         */
        private boolean exportFailed = false;

        @Override
        protected Void doInBackground(Void... params) {
            // Declared outside the try so the document can still be closed after a caught failure.
            com.lowagie.text.Document document = null;
            try {
                try {
                    document = new com.lowagie.text.Document();
                    PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(singlePdfPath));

                    // Same page-size, orientation and margin steps as SharePdfTask, writing the
                    // same shared PdfSettings.pdfPageFormat.
                    switch (PdfSettings.pageSize) {
                        case 1:
                            PdfSettings.pdfPageFormat = PageSize.LETTER;
                            break;
                        case 2:
                            PdfSettings.pdfPageFormat = PageSize.A4;
                            break;
                        case 3:
                            PdfSettings.pdfPageFormat = PageSize.LEGAL;
                            break;
                        case 4:
                            PdfSettings.pdfPageFormat = PageSize.A3;
                            break;
                        case 5:
                            PdfSettings.pdfPageFormat = PageSize.A5;
                            break;
                        case 6:
                            PdfSettings.pdfPageFormat = new Rectangle(252, 144);
                            break;
                        case 7:
                            PdfSettings.pdfPageFormat = PageSize.POSTCARD;
                            break;
                        case 8:
                            PdfSettings.pdfPageFormat = PageSize.EXECUTIVE;
                            break;
                        case 9:
                            PdfSettings.pdfPageFormat = PageSize.LEGAL;
                            break;
                        case 10:
                            PdfSettings.pdfPageFormat = PageSize.TABLOID;
                            break;
                    }
                    switch (PdfSettings.orientation) {
                        case 1:
                            PdfSettings.pdfPageFormat = PdfSettings.pdfPageFormat;
                            break;
                        case 2:
                            PdfSettings.pdfPageFormat = PdfSettings.pdfPageFormat.rotate();
                            break;
                    }

                    // the page image is loaded and scaled to the page format before the document is opened
                        Image tempImage = Image.getInstance(sourceImagePath);
                            tempImage.scaleToFit(PdfSettings.pdfPageFormat.getWidth(), PdfSettings.pdfPageFormat.getHeight());
                        tempImage.setAlignment(Image.MIDDLE);
                        Rectangle pageSize = new Rectangle(tempImage.getHeight(), tempImage.getWidth());

                    // As in SharePdfTask, the size set after open takes effect on the page begun
                    // by newPage below.
                    document.open();
                    writer.getDirectContent();
                    document.setPageSize(PdfSettings.pdfPageFormat);

                    int areaWidth  = (int)PdfSettings.pdfPageFormat.getWidth();
                    int areaHeight = (int)PdfSettings.pdfPageFormat.getHeight();
                    switch (PdfSettings.margins) {
                        case 1:
                            areaWidth = (int) (PdfSettings.pdfPageFormat.getWidth() * 0.9F);
                            areaHeight = (int) (PdfSettings.pdfPageFormat.getHeight() * 0.9F);
                            break;
                        case 2:
                            areaWidth = (int) (PdfSettings.pdfPageFormat.getWidth() * 0.8F);
                            areaHeight = (int) (PdfSettings.pdfPageFormat.getHeight() * 0.8F);
                            break;
                    }

                    Rect imgRect = new Rect(0, 0, areaWidth, areaHeight);

                    document.newPage();

                    // Embedded as is unless keepOriginal asks for the downsampled JPEG copy.
                    Image imgPdf = Image.getInstance(sourceImagePath);
                    if (PdfSettings.keepOriginal) {
                        // These values are written to the shared BitmapLoader.decodeOptions
                        // object, so the sample size and RGB_565 config stay set on it after this
                        // task.
                        BitmapLoader.decodeOptions.inSampleSize = 3;// 1-orig.     2-on2
                        BitmapLoader.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                        Bitmap imgbtp = BitmapFactory.decodeFile(sourceImagePath, BitmapLoader.decodeOptions);
                        // A file that cannot be decoded becomes an IOException, which sets
                        // exportFailed and leads to an error toast.
                        if (imgbtp == null) throw new IOException("Cannot decode " + sourceImagePath);

                        File dir1 = new File(AppFolders.singlePageDir);
                        if (!dir1.exists()) dir1.mkdirs();
                        // The temp copy sits in singlePageDir beside the exported PDFs and is
                        // rewritten by each single-page export.
                        FileOutputStream quality_fos = new FileOutputStream(AppFolders.singlePageDir + "temp.jpg");
                        switch (PdfSettings.jpegQualityPercent) {
                            case 50:
                                imgbtp.compress(Bitmap.CompressFormat.JPEG, 50, quality_fos);
                                break;
                            case 90:
                                imgbtp.compress(Bitmap.CompressFormat.JPEG, 90, quality_fos);
                                break;
                        }
                        quality_fos.flush();
                        quality_fos.close();
                        imgPdf = Image.getInstance(AppFolders.singlePageDir + "temp.jpg");

                        imgPdf.setCompressionLevel(9);
                    }

                    // Same rotation and swapped-size fitting rules as the multi-page export.
                    if (PdfSettings.defaultOrientation == 1) {
                        if (PdfSettings.orientation == 1) {
                            if (imgPdf.getHeight() < imgPdf.getWidth()) {
                                imgPdf.setRotationDegrees(-90.0F);
                                imgRect = new Rect(0, 0, areaWidth, areaHeight);
                                AspectFit.fitRect(areaWidth, areaHeight, (int)imgPdf.getHeight(), (int)imgPdf.getWidth(), false, imgRect);
                            } else {
                                imgRect = new Rect(0, 0, areaWidth, areaHeight);
                                AspectFit.fitRect(areaWidth, areaHeight, (int)imgPdf.getWidth(), (int)imgPdf.getHeight(), false, imgRect);
                            }
                        }
                        if (PdfSettings.orientation == 2) {
                            if (imgPdf.getHeight() > imgPdf.getWidth()) {
                                imgPdf.setRotationDegrees(90.0F);
                                imgRect = new Rect(0, 0, areaWidth, areaHeight);
                                AspectFit.fitRect(areaWidth, areaHeight, (int)imgPdf.getHeight(), (int)imgPdf.getWidth(), false, imgRect);
                            } else {
                                imgRect = new Rect(0, 0, areaWidth, areaHeight);
                                AspectFit.fitRect(areaWidth, areaHeight, (int)imgPdf.getWidth(), (int)imgPdf.getHeight(), false, imgRect);
                            }
                        }
                    } else {
                        imgRect = new Rect(0, 0, areaWidth, areaHeight);
                        AspectFit.fitRect(areaWidth, areaHeight, (int)imgPdf.getWidth(), (int)imgPdf.getHeight(), false, imgRect);
                    }

                    document.setPageSize(PdfSettings.pdfPageFormat);
                    imgPdf.scaleToFit(areaWidth, areaHeight);
                    // Centered the same way as the multi-page pages, from imgRect's width and
                    // height.
                    imgPdf.setAbsolutePosition((PdfSettings.pdfPageFormat.getWidth() - imgRect.width()) / 2f, (PdfSettings.pdfPageFormat.getHeight() - imgRect.height()) / 2f);
                    document.add((Element) imgPdf);

                } catch (com.lowagie.text.DocumentException e) {
                    System.err.println(e.getMessage());
                    exportFailed = true;
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                    exportFailed = true;
                }

                // Closing finishes the PDF on disk; it also runs after caught failures, keeping
                // whatever was written.
                if (document != null) {
                    document.close();
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread and dismisses the dialog first, so it closes on every outcome.
         */
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            if (exportFailed) {
                ToastHelper.showErrorToast(activity);
                return;
            }

            // Tell the media scanner about the new file so that it is immediately available to the user.
            MediaScanClient listener = new MediaScanClient(singlePdfPath);
            MediaScannerConnection conn = new MediaScannerConnection(activity, listener);
            // The listener receives the connection before connect() is called, so it already holds
            // it when the connection calls back.
            listener.setScanner(conn);
            conn.connect();

            // May return null, which leads to the error toast below instead of a share.
            Intent sharingIntent = ShareIntentFactory.createShareIntent(activity, targetUseApp, documentTitle, singlePdfPath);

            // The browser state is updated even when no intent could be built.
            returnToBrowserWithPdf();
            if(sharingIntent!=null) {
                // Google Drive gets its own stream intent:
                if(targetUseApp.activityInfo.packageName.contentEquals("com.google.android.apps.docs")) {
                    // For that package, the factory's intent is replaced by a PDF stream intent
                    // bound to the package.
                    File fileWithinMyDir = new File(singlePdfPath);
                    if (fileWithinMyDir == null)
                        return;
                    Uri pdfUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.alreno.photoscannerpdfpro.provider", fileWithinMyDir);
                    sharingIntent = ShareCompat.IntentBuilder.from(activity).setType("application/pdf").setStream(pdfUri).getIntent().setPackage("com.google.android.apps.docs");
                }

                activity.startActivity(sharingIntent);
            }
            else ToastHelper.showErrorToast(activity);

        }

        /**
         * Created in onPreExecute on the UI thread before doInBackground runs, so onPostExecute
         * can dismiss it.
         */
        ProgressDialog progressDialog;
        protected void onPreExecute() {
            super.onPreExecute();
            // Needs activity to be set by shareSinglePage first, since the dialog is bound to it.
            progressDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            progressDialog.show();
        }

    }

    /**
     * Calls MainBrowserActivity.wantShowPDF and sets the browser's stateOfBrowse to
     * SAVE_PDF_DOCUMENT; both tasks call it before starting the share activity.
     */
    public static void returnToBrowserWithPdf(){
        MainBrowserActivity.wantShowPDF();
        BaseBrowserActivity.stateOfBrowse = BaseBrowserActivity.nameOftargetUseBrowser.SAVE_PDF_DOCUMENT;
    }
}
