/*
 * Shares scanned pages as JPEG files with a chosen app, either one image file or every page of the
 * current document. Each file is written into recentPagesDir and exposed through FileProvider
 * content URIs. Each entry point stores the activity, target app and base name in static fields
 * and maps the quality preset onto PdfSettings. It then runs an AsyncTask that writes the files in
 * the background and, afterwards, dismisses the dialog and starts the share intent. When
 * keepOriginal is set, pages are decoded at reduced size and re-encoded; otherwise they are copied
 * byte for byte.
 */
package com.alreno.photoscannerpdfpro.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForShareDocuments.ShareView;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.PdfSettings;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.Utils.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.lanreren.core.BaseBrowserActivity;
import org.lanreren.core.MainBrowserActivity;

public class ShareExporter {

    /**
     * Static state written by the entry points and read by the tasks; a second share started
     * before the first finishes replaces it.
     */
    public static Activity activity;
    /**
     * Last percentage published by MultiJpgShareTask, reset to 0 when that task ends.
     */
    public static int progress;
    /**
     * Activity the intent is addressed to, by package and class name.
     */
    public static ResolveInfo targetApp;
    /**
     * Stem of the shared file names and the intent subject.
     */
    public static String baseName = "";

    /**
     * Set true when the page task starts. Clearing it from another thread stops the page loop, and
     * the share is launched only if the flag is still true when the task ends; an IOException also
     * clears it.
     */
    public static volatile boolean sharing;

    /**
     * Shares every page of the current document, not just one, through MultiJpgShareTask, and
     * returns at once.
     */
    public static void shareSinglePage(Activity activity_, ResolveInfo targetApp_, String baseName_) {
        activity = activity_;
        targetApp = targetApp_;
        baseName = baseName_;

        applyQualitySettings();

        new MultiJpgShareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Shares the image at imgPath_ as recentPagesDir + baseName_ + .jpg, replacing any earlier
     * file of that name.
     */
    public static void shareImageFile(final Activity activity_, final ResolveInfo targetApp_, final String baseName_, final String imgPath_) {
        activity = activity_;
        targetApp = targetApp_;
        baseName = baseName_;

        applyQualitySettings();

        AsyncTask<Void, Integer, Void> sharePageTask = new AsyncTask<Void, Integer, Void>() {
            // Per-run state of the anonymous task, written in the background step and read on the
            // UI thread afterwards.
            boolean failed;
            ProgressDialog dialog;
            String tmp_path;

            @Override
            protected void onPreExecute() {
                failed = false;

                dialog = new ProgressDialog(activity_, R.style.MyAlertDialogStyle);
                dialog.setMessage(activity_.getString(R.string.please_wait));
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                tmp_path = AppFolders.recentPagesDir + baseName_ +".jpg";
                try {
                    // keepOriginal true means re-encode here: the image is subsampled with
                    // inSampleSize 3 and decoded as RGB_565, two bytes per pixel with no alpha.
                    if (PdfSettings.keepOriginal) {
                        FileOutputStream fos = new FileOutputStream(tmp_path);
                        try {

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 3;
                        opts.inPurgeable = true;
                        opts.inScaled = true;
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bmp = BitmapFactory.decodeFile(imgPath_, opts);
                        // A source that cannot be decoded becomes an IOException, so failed is set
                        // and an error toast is shown instead of a share.
                        if (bmp == null) throw new IOException("Cannot decode " + imgPath_);

                        // Only 50 and 90 write data; applyQualitySettings sets one of them
                        // whenever it turns keepOriginal on.
                        switch (PdfSettings.jpegQualityPercent) {
                            case 50:
                                bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                                break;
                            case 90:
                                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                break;
                            default:
                                break;
                        }

                        fos.flush();
                        } finally {
                            // The stream is closed even when decoding or compressing throws.
                            fos.close();
                        }
                    } else {
                        // Without re-encoding, the file is copied unchanged.
                        File dst = new File(tmp_path);
                        File src = new File(imgPath_);
                        copyFile(src, dst);
                    }
                }  catch (FileNotFoundException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // On failure the dialog is dismissed here; on success openShareChooser dismisses
                // it.
                if (failed) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    ToastHelper.showErrorToast(activity);
                } else
                    openShareChooser(null);
            }

            protected void openShareChooser(Void aVoid) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("*/*");

                File fileWithinMyDir = new File(tmp_path);
                if (fileWithinMyDir != null) {
                    // The authority must match a FileProvider declared for this app, and the file
                    // must lie under one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.alreno.photoscannerpdfpro.provider", fileWithinMyDir);

                    shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"email@gmail.com"});
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, baseName_);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // setClassName sends the intent straight to the chosen activity, so no system
                    // chooser is shown.
                    shareIntent.setClassName(targetApp_.activityInfo.packageName, targetApp_.activityInfo.name);

                    // The browser state is set before the share activity starts.
                    markJpgPageSave();

                    Intent i = shareIntent;
                    // For Drive, the explicit intent is replaced by a ShareCompat one limited to
                    // that package, carrying only the type and stream, without the subject and
                    // address extras.
                    if (targetApp_.activityInfo.packageName.contentEquals("com.google.android.apps.docs")) {
                        i = ShareCompat.IntentBuilder.from(activity).setType("*/*").setStream(uri).getIntent()
                                .setPackage("com.google.android.apps.docs");
                    }

                    activity_.startActivity(i);
                }
            }
        };
        sharePageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    // Maps the selected quality preset to the JPEG re-encoding options
    public static void applyQualitySettings() {
        // Preset 2 turns re-encoding off, 1 re-encodes at 90 and 0 at 50; any other value leaves
        // the previous settings in place.
        if (PdfSettings.quality == 2) PdfSettings.keepOriginal = false;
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
     * Writes one JPEG per session page as baseName_i.jpg, collects their content URIs and sends
     * them in a single ACTION_SEND_MULTIPLE intent; progress goes to ShareView's bar and dialog.
     */
    public static class MultiJpgShareTask extends AsyncTask<Void, Integer, Void> {
        ArrayList<Uri> uris;
        Intent shareIntent;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sharing = true;
            int length = DocumentSession.pages.size();
            // Each page's paths are reset from its position, so page 4 gets 004.jpg and th004.jpg
            // in currentDocumentPath, and the loop below reads the files for the current order.
            for (int i = 0; i < length; i++) {
                DocumentSession.pages.get(i).setImagePath(AppFolders.currentDocumentPath + String.format("%03d.jpg", i));
                DocumentSession.pages.get(i).setThumbnailPath(AppFolders.currentDocumentPath + String.format("th%03d.jpg", i));
            }

            ShareView.showProgressDialog(R.string.messageJPGimportTitle);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            File file = new File(AppFolders.recentPagesDir);
            // recentPagesDir is created if missing, before any file is written into it.
            if (!file.exists()) file.mkdirs();

            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"email@gmail.com"});
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, baseName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "");
            uris = new ArrayList<>();

            int ln = DocumentSession.pages.size();
            try {
                // Stops early when sharing is cleared; onPostExecute then launches nothing, though
                // the URIs gathered so far stay in the list.
                for (int i = 0; i < ln && sharing; i++) {
                    if (PdfSettings.keepOriginal) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 3;
                        opts.inPurgeable = true;
                        opts.inScaled = true;
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bmp = BitmapFactory.decodeFile(DocumentSession.pages.get(i).getImagePath(), opts);
                        if (bmp == null) throw new IOException("Cannot decode " + DocumentSession.pages.get(i).getImagePath());
                        // Page 0 of a document with base name Scan becomes Scan_0.jpg, overwriting
                        // any earlier file of that name.
                        FileOutputStream fos = new FileOutputStream(AppFolders.recentPagesDir + baseName + "_" + Integer.toString(i) + ".jpg");
                        try {
                        switch (PdfSettings.jpegQualityPercent) {
                            case 50:
                                bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                                break;
                            case 90:
                                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                break;
                            default:
                                break;
                        }
                        fos.flush();
                        } finally {
                            fos.close();
                        }
                        File tar = new File(AppFolders.recentPagesDir + baseName + "_" + Integer.toString(i) + ".jpg");
                        if (tar != null) {
                            Uri tempUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.alreno.photoscannerpdfpro.provider", tar);
                            uris.add(tempUri);
                        }
                    } else {
                        File src = new File(DocumentSession.pages.get(i).getImagePath());
                        File tar = new File(AppFolders.recentPagesDir + baseName + "_" + Integer.toString(i) + ".jpg");
                        copyFile(src, tar);
                        if (tar != null) {
                            Uri tempUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.alreno.photoscannerpdfpro.provider", tar);
                            uris.add(tempUri);
                        }
                    }
                    // Overall percent across all pages: after page 2 of 5 it is 100*2/5 = 40.
                    progress = 100 * (i + 1) / ln;
                    publishProgress(progress);

                }
            } catch (IOException e) {
                // A failed decode or write stops the loop and clears sharing, so no share intent
                // is sent; the dialog is still closed in onPostExecute.
                System.err.println(e.getMessage());
                sharing = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The share starts only if the loop finished without being stopped or failing.
            if (sharing) {
                if (ShareView.generationDialog != null && ShareView.generationDialog.isShowing())
                    ShareView.generationDialog.cancel();

                // Cleared before launching, so the flag reads false once the task is done.
                sharing = false;
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                shareIntent.setClassName(targetApp.activityInfo.packageName, targetApp.activityInfo.name);
                // The browser state is recorded before the target activity is started.
                markMultiJpgSave();
                if (!targetApp.activityInfo.packageName.contentEquals("com.google.android.apps.docs"))
                    activity.startActivity(shareIntent);
                else {
                    // Drive receives a builder intent with type application/jpg and every URI
                    // added as a stream, limited to its package.
                    ShareCompat.IntentBuilder str = ShareCompat.IntentBuilder.from(activity).setType("application/jpg");
                    for (int i = 0; i < uris.size(); i++)
                        str.addStream(uris.get(i));
                    Intent shareIntent2 = str.getIntent()
                            .setPackage("com.google.android.apps.docs");
                    activity.startActivity(shareIntent2);
                }

            }

            // These resets run whether or not a share was launched.
            progress = 0;
            if (ShareView.progressBar != null)
                ShareView.progressBar.setProgress(progress);
            if (ShareView.generationDialog != null) ShareView.generationDialog.cancel();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            ShareView.progressBar.setProgress(values[0]);
        }
    }

    /**
     * Copies as FileUtils2.copyFile does; the streams are closed even if a read or write throws.
     */
    public static void copyFile(File src, File tar) throws IOException {
        FileUtils2.copyFile(src, tar);
    }

    public static void markMultiJpgSave() {
        MainBrowserActivity.wantShowJPG();
        BaseBrowserActivity.stateOfBrowse = BaseBrowserActivity.nameOftargetUseBrowser.SAVE_MULTIJPG_FROM_SLIDER;
    }

    public static void markJpgPageSave() {
        MainBrowserActivity.wantShowJPG();
        BaseBrowserActivity.stateOfBrowse = BaseBrowserActivity.nameOftargetUseBrowser.SAVE_JPG_PAGE_FROM_SLIDER;
    }
}
