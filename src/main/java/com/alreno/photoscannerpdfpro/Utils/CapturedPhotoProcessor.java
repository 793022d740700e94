/*
 * Turns one captured JPEG into a document page on a background AsyncTask. The task decodes the
 * image, turns landscape frames 90 degrees, saves the uncorrected image, maps the detected corners
 * from view pixels to bitmap pixels, then may straighten the page by perspective and apply an
 * autofilter before writing the page and thumbnail files. processCapturedPhoto works on the static
 * Dimensions.bmp, first rejects frames that are nearly black, and drives the dialogs and next
 * screen of CameraAlrenoActivity. processAndStore keeps its bitmaps in task fields, runs on the
 * serial executor and returns a downscaled preview through ProcessCallback. The static save
 * helpers number files by the DocumentSession.pages count and append the new page only after its
 * files are written.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import boofcv.alg.misc.ImageStatistics;
import boofcv.android.ConvertBitmap;
import boofcv.struct.image.GrayU8;

import com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.PerspectiveCorrector;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForFilters.FilterActivity;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraHelper;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.PaperFormat.PaperFormatModel;
import com.alreno.photoscannerpdfpro.PageItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CapturedPhotoProcessor {

    // callback для результата batch-обработки
    public interface ProcessCallback {
        /**
         * Called on the UI thread from onPostExecute. On success it gets the preview bitmap, at
         * most 1000 px on its longer side, and false. On failure it gets null and true.
         */
        void onProcessed(Bitmap scaledBitmap, boolean failed);
    }

    /**
     * Capture bytes; the same array is also handed to each AsyncTask as its parameter.
     */
    byte[] jpegData;
    /**
     * Angle passed to Matrix.setRotate; the background step overwrites it with 90 whenever the
     * decoded frame is wider than it is tall.
     */
    int rotation;
    /**
     * Four contour corners in view pixels, or null when none were detected; only indices 0 to 3
     * are read.
     */
    Vector2d[] corners;
    Context context;
    /**
     * Size of the view the corners were picked in; it is the divisor that maps corners onto the
     * bitmap, so zero would give infinite scale factors.
     */
    int viewWidth;
    int viewHeight;
    ProcessCallback callback = null;

    // ==================== PUBLIC API ====================

    public void processCapturedPhoto(CameraAlrenoActivity activity, byte[] jpegData, int rotation, Vector2d[] corners, int viewWidth, int viewHeight) {
        // Arguments go into fields first because the anonymous task reads them through
        // CapturedPhotoProcessor.this rather than as parameters.
        this.jpegData = jpegData;
        this.corners = corners;
        this.rotation = rotation;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Runs on the thread pool, so it may overlap other AsyncTasks; every step replaces the
        // static Dimensions.bmp, which createBitmapForDisplaying and onPostExecute read
        // afterwards.
        new AsyncTask<byte[], Void, Void>() {
            boolean outOfMemory;
            boolean hadError;
            boolean blackPhoto;
            boolean applyPerspective;

            @Override protected void onPreExecute() {
                CameraAlrenoActivity.instance.showLoadingIfAlive();
                outOfMemory = false;
                hadError = false;
                // Read once on the UI thread before the work starts: correction needs both
                // detected corners and the autocorrect setting, and this same flag later gates the
                // filter step and picks the next screen.
                applyPerspective = CapturedPhotoProcessor.this.corners != null && SettingsStore.autocorrectEnabled;
            }

            @Override protected Void doInBackground(byte[]... datas) {
                long startTime = System.currentTimeMillis();
                float elapsed;
                try {
                    // 1. decode
                    long decodeStart = System.currentTimeMillis();
                    // decodeByteArray returns null for bytes it cannot decode; the next call then
                    // throws, which the generic catch turns into hadError.
                    Dimensions.bmp = BitmapFactory.decodeByteArray(datas[0], 0, datas[0].length);
                    float decodeTime = System.currentTimeMillis() - decodeStart;
                    AppData.logError(AppData.logTag, "decode image time = " + decodeTime);
                    // black photo check inline
                    long blackStart = System.currentTimeMillis();
                    // Checked before rotation and saving, so a too-dark frame costs no file
                    // writes.
                    blackPhoto = isBlackPhoto(Dimensions.bmp);
                    elapsed = System.currentTimeMillis() - blackStart;
                    AppData.logError(AppData.logTag, "analyze black bitmap case time = " + elapsed);
                    // Returning early skips every later step; onPostExecute checks blackPhoto
                    // before the error flags.
                    if (blackPhoto) return null;

                    // 2. rotate if needed
                    if (Dimensions.bmp.getWidth() > Dimensions.bmp.getHeight()) CapturedPhotoProcessor.this.rotation = 90;
                    // A landscape frame is forced to 90 degrees whatever the caller passed, so it
                    // ends up portrait; a portrait frame keeps the caller's angle.
                    if (CapturedPhotoProcessor.this.rotation != 0) {
                        AppData.logError(AppData.logTag, "start image rotate");
                        Matrix matrix = new Matrix();
                        matrix.setRotate(CapturedPhotoProcessor.this.rotation);
                        long rotateStart = System.currentTimeMillis();
                        // filter=false means no bilinear filtering; the rotated copy replaces the
                        // shared bitmap, and a 90-degree turn swaps width and height.
                        Dimensions.bmp = Bitmap.createBitmap(Dimensions.bmp, 0, 0, Dimensions.bmp.getWidth(), Dimensions.bmp.getHeight(), matrix, false);
                        elapsed = System.currentTimeMillis() - rotateStart;
                        AppData.logError(AppData.logTag, "rotate image time = " + elapsed);

                    } else {
                        AppData.logError(AppData.logTag, "not rotate the image");
                    }

                    // 3. save page image (the logged time is the last measured step)
                    AppFolders.ocrLanguageCode = AppFolders.getPageImagePath(DocumentSession.pages.size());
                    saveBitmapToFile(Dimensions.bmp, AppFolders.ocrLanguageCode);
                    AppData.logError(AppData.logTag, "write to temp directory time = " + elapsed);

                    // 4. корректировка углов под размер bmp
                    if (CapturedPhotoProcessor.this.corners != null) {
                        // Corners are mapped after rotation, so the rotated size is the one
                        // compared with the view size.
                        float scaleX = (float) Dimensions.bmp.getWidth() / viewWidth;
                        float scaleY = (float) Dimensions.bmp.getHeight() / viewHeight;
                        float scale = Math.min(scaleX, scaleY);
                        float dx = 0, dy = 0;
                        // Only the axis with the larger scale gets an offset: for a 3000x4000
                        // bitmap and a 1080x1920 view, scaleX is about 2.78 and scaleY about 2.08,
                        // so scale is 2.08, dx = 0.5*(3000-2250) = 375 and dy stays 0.
                        if (!(scaleY > scaleX)) dx = 0.5f * (Dimensions.bmp.getWidth() - viewWidth * scale);
                        if (!(scaleY < scaleX)) dy = 0.5f * (Dimensions.bmp.getHeight() - viewHeight * scale);
                        // Scaling comes before the offset because dx and dy are already in bitmap
                        // pixels; exactly four corners are assumed.
                        for (int i = 0; i < 4; i++) {
                            CapturedPhotoProcessor.this.corners[i].multiplyScalar(scale, scale);
                            CapturedPhotoProcessor.this.corners[i].add(dx, dy);
                        }
                    }
                    // save corners to settings
                    saveCorners();

                    // 5. перспектива
                    if (applyPerspective) {
                        AppData.logError(AppData.logTag, "start of perspective correction");
                        // The corrector receives newly built Vector2d objects, not the ones held
                        // in the field.
                        Vector2d[] corners = new Vector2d[4];
                        for (int i = 0; i < 4; i++)
                            corners[i] = new Vector2d(CapturedPhotoProcessor.this.corners[i]);
                        long perspectiveStart = System.currentTimeMillis();
                        // The current bitmap size and the checked paper format's ratio value go in
                        // with the corners; the result replaces Dimensions.bmp.
                        Dimensions.bmp = PerspectiveCorrector.startPerspectveConversion(Dimensions.bmp, corners, Dimensions.bmp.getWidth(), Dimensions.bmp.getHeight(),
                                PaperFormatModel.getChecked(SettingsStore.paperFormats).getFormatHWratio());
                        float perspectiveTime = System.currentTimeMillis() - perspectiveStart;
                        AppData.logError(AppData.logTag, "perspective correction time = " + perspectiveTime);
                    } else {
                        AppData.logError(AppData.logTag, "not perspective correction");
                    }

                    // 6. autofilter + страница
                    long filterStart = System.currentTimeMillis();
                    // Only a non-OFF mode together with perspective correction filters the image
                    // and adds a page here; an exception sets hadError, and the preview below is
                    // still built.
                    if (SettingsStore.autoFilterMode != AppData.AutofilterType.OFF && applyPerspective) {
                        try {
                            Dimensions.bmp = AutofilterProcessor.applyAutofilter(SettingsStore.autoFilterMode, Dimensions.bmp);
                            saveNewPage(Dimensions.bmp);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            hadError = true;
                        }
                    }
                    float filterTime = System.currentTimeMillis() - filterStart;
                    AppData.logError(AppData.logTag, "autofilter time = " + filterTime);

                    long previewStart = System.currentTimeMillis();
                    // Reached on every path that did not throw, including when no correction ran.
                    Dimensions.createBitmapForDisplaying();
                    float previewTime = System.currentTimeMillis() - previewStart;
                    AppData.logError(AppData.logTag, "create preview bitmap = " + previewTime);

                    float totalTime = System.currentTimeMillis() - startTime;
                    AppData.logError(AppData.logTag, "All processing time  = " + totalTime);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    outOfMemory = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hadError = true;
                }
                return null;
            }

            @Override protected void onPostExecute(Void v) {
                // loadingDialog is dismissed without a null check, while the logo dialog is
                // cancelled only if it exists and is showing.
                CameraAlrenoActivity.loadingDialog.dismiss();
                if (CameraAlrenoActivity.loadingLogoDialog != null && CameraAlrenoActivity.loadingLogoDialog.isShowing())
                    CameraAlrenoActivity.loadingLogoDialog.cancel();

                // A black frame takes priority over the error flags and leads to the retake flow
                // instead of the error toast.
                if (blackPhoto) {
                    CameraAlrenoActivity.capturing = false;
                    showBlackPhotoDialog(activity);
                    return;
                }
                // On OOM or error the camera is reset; OOM also triggers downscalePictureSize.
                if (outOfMemory || hadError) {
                    CameraAlrenoActivity.capturing = false;
                    resetCameraState(outOfMemory, hadError);
                    return;
                }

                AppData.logError(AppData.logTag, "Picture Size = " + String.valueOf(Dimensions.bmp.getWidth()) + "X" + String.valueOf(Dimensions.bmp.getHeight()));
                Intent mIntent;
                // Routing: with the filter applied the pager opens and the camera screen finishes;
                // perspective only leads to FilterActivity; no correction leads to
                // CheckContourActivity; both of the latter carry the camera class name under "came
                // from".
                if (SettingsStore.autoFilterMode != AppData.AutofilterType.OFF && applyPerspective) {
                    mIntent = PagerActivity.startActivityFromIntent(CameraAlrenoActivity.instance);
                } else {
                    mIntent = applyPerspective ? new Intent(CameraAlrenoActivity.instance, FilterActivity.class)
                            : new Intent(CameraAlrenoActivity.instance, CheckContourActivity.class);
                    mIntent.putExtra("came from", CameraAlrenoActivity.class.getSimpleName());
                }
                CameraAlrenoActivity.instance.startActivity(mIntent);
                if (SettingsStore.autoFilterMode != AppData.AutofilterType.OFF && applyPerspective) {
                    CameraAlrenoActivity.instance.finish();
                }
                // capturing is reset on each of the three exit paths.
                CameraAlrenoActivity.capturing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new byte[][]{jpegData});
    }

    /**
     * Batch variant with the same decode, rotate, save, map and correct steps, but the autofilter
     * always runs, a page is always added, no black-frame check is made, and a preview goes to the
     * callback instead of opening a screen.
     */
    public void processAndStore(byte[] jpegData, int rotation, Vector2d[] corners, int viewWidth, int viewHeight, Context context, ProcessCallback callback) {
        this.callback = callback;
        this.jpegData = jpegData;
        this.context = context;
        this.corners = corners;
        this.rotation = rotation;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // SERIAL_EXECUTOR runs queued tasks one at a time in submission order, so two batch
        // captures never run their steps at once.
        new AsyncTask<byte[], Void, Void>() {
            boolean outOfMemory;
            boolean failed;
            // The task's own corner objects: scaling touches only these, not the caller's. Entries
            // stay null when no corners were given, and they are read only when corners is
            // non-null.
            Vector2d[] cornersF = new Vector2d[4];
            // Limit in pixels for the longer side of the callback's preview.
            final int MAX_PREVIEW_SIZE = 1000;
            Bitmap filtered = null;
            Bitmap scaled = null;

            @Override protected void onPreExecute() {
                // Copied on the UI thread before the background work starts, while the field still
                // holds this call's corners.
                if (CapturedPhotoProcessor.this.corners != null) {
                    for (int i = 0; i < 4; i++) cornersF[i] = new Vector2d(CapturedPhotoProcessor.this.corners[i]);
                }
                outOfMemory = false;
                failed = false;
            }

            @Override protected Void doInBackground(byte[]... datas) {
                long startTime = System.currentTimeMillis();
                float elapsed;
                try {
                    long decodeStart = System.currentTimeMillis();
                    filtered = BitmapFactory.decodeByteArray(datas[0], 0, datas[0].length);
                    elapsed = System.currentTimeMillis() - decodeStart;
                    AppData.logError(AppData.logTag, "decode image time = " + elapsed);

                    // Same landscape rule as the single capture: a wider frame is forced to 90
                    // degrees.
                    if (filtered.getWidth() > filtered.getHeight()) CapturedPhotoProcessor.this.rotation = 90;
                    if (CapturedPhotoProcessor.this.rotation != 0) {
                        AppData.logError(AppData.logTag, "start image rotate");
                        Matrix matrix = new Matrix(); matrix.setRotate(CapturedPhotoProcessor.this.rotation);
                        long rotateStart = System.currentTimeMillis();
                        filtered = Bitmap.createBitmap(filtered, 0, 0, filtered.getWidth(), filtered.getHeight(), matrix, false);
                        elapsed = System.currentTimeMillis() - rotateStart;
                        AppData.logError(AppData.logTag, "rotate image time = " + elapsed);
                    } else {
                        AppData.logError(AppData.logTag, "not rotate the image");
                    }

                    File originFolder = new File(AppFolders.originalDir);
                    // Makes sure the originals directory exists before the uncorrected image is
                    // written.
                    if (!originFolder.exists()) originFolder.mkdirs();
                    // the logged time is the last measured step
                    AppFolders.ocrLanguageCode = AppFolders.getPageImagePath(DocumentSession.pages.size());
                    saveBitmapToFile(filtered, AppFolders.ocrLanguageCode);
                    AppData.logError(AppData.logTag, "write to original folder time = " + elapsed);

                    // Here the corner mapping runs only when correction will, and it works on
                    // cornersF; scale and offset follow the same min-scale, centred rule.
                    if (SettingsStore.autocorrectEnabled && CapturedPhotoProcessor.this.corners != null) {
                        AppData.logError(AppData.logTag, "start of perspective correction");
                        float scaleX = (float) filtered.getWidth() / viewWidth;
                        float scaleY = (float) filtered.getHeight() / viewHeight;
                        float scale = Math.min(scaleX, scaleY);
                        float dx = 0, dy = 0;
                        if (!(scaleY > scaleX)) dx = 0.5f * (filtered.getWidth() - viewWidth * scale);
                        if (!(scaleY < scaleX)) dy = 0.5f * (filtered.getHeight() - viewHeight * scale);
                        for (int i = 0; i < 4; i++) { cornersF[i].multiplyScalar(scale, scale); cornersF[i].add(dx, dy);}
                        long perspectiveStart = System.currentTimeMillis();
                        filtered = PerspectiveCorrector.startPerspectveConversion(filtered, cornersF, filtered.getWidth(), filtered.getHeight(), PaperFormatModel.getChecked(SettingsStore.paperFormats).getFormatHWratio());
                        float perspectiveTime = System.currentTimeMillis() - perspectiveStart;
                        AppData.logError(AppData.logTag, "perspective correction time = " + perspectiveTime);
                    } else {
                        AppData.logError(AppData.logTag, "not perspective correction");
                    }

                    long filterStart = System.currentTimeMillis();
                    // Called for every mode, OFF included. An exception only sets failed, so
                    // saveNewPage below still stores the unfiltered bitmap and onPostExecute then
                    // reports failure.
                    try { filtered = AutofilterProcessor.applyAutofilter(SettingsStore.autoFilterMode, filtered); } catch (Exception e) { e.printStackTrace(); failed = true; }
                    float filterTime = System.currentTimeMillis() - filterStart;
                    AppData.logError(AppData.logTag, "filtering time = " + filterTime);
                    saveNewPage(filtered);
                    float saveTime = System.currentTimeMillis() - filterStart;
                    AppData.logError(AppData.logTag, "write to storage time = " + saveTime);

                    long scaleStart = System.currentTimeMillis();
                    int w = filtered.getWidth(), h = filtered.getHeight();
                    int max = Math.max(w, h);
                    // A 2000x4000 result gives ratio 0.25 and a 500x1000 preview; at 1000 px or
                    // less on the longer side the filtered bitmap itself is passed on.
                    if (max > MAX_PREVIEW_SIZE) {
                        float ratio = MAX_PREVIEW_SIZE / (float) max;
                        scaled = Bitmap.createScaledBitmap(filtered, (int) (w * ratio), (int) (h * ratio), false);
                    } else scaled = filtered;
                    float scaleTime = System.currentTimeMillis() - scaleStart;
                    AppData.logError(AppData.logTag, "create scaled bmp for preview = " + scaleTime);
                    float totalTime = System.currentTimeMillis() - startTime;
                    AppData.logError(AppData.logTag, "All processing time  = " + totalTime);
                } catch (OutOfMemoryError e) { e.printStackTrace(); outOfMemory = true; }
                catch (Exception ex) { ex.printStackTrace(); failed = true; }
                return null;
            }

            @Override protected void onPostExecute(Void v) {
                // Failure goes through finishWithCallback, which also notifies the callback. On
                // success ocrLanguageCode is reset to the 000 page path of the current document
                // and one more batch page is counted.
                if (outOfMemory || failed) finishWithCallback(outOfMemory, failed);
                else {
                    AppFolders.ocrLanguageCode = AppFolders.currentDocumentPath + String.format("%03d.jpg", 0);
                    CameraAlrenoActivity.batchCount++;
                    // The callback is nulled after one use, so it fires at most once per call.
                    if (CapturedPhotoProcessor.this.callback != null) { CapturedPhotoProcessor.this.callback.onProcessed(scaled, false); CapturedPhotoProcessor.this.callback = null; }
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new byte[][]{jpegData});
    }

    // ==================== Helpers ====================

    private void saveCorners() {
        // Dimensions.bmp must already be set, because its size is read even when corners is null.
        SettingsStore.saveCorners(this.corners, "contour",
                Dimensions.bmp.getWidth(),Dimensions.bmp.getHeight(),this.corners != null);
    }

    /**
     * Any exception from dismissing or toasting is caught and logged, so the error paths in
     * onPostExecute carry on.
     */
    private void dismissDialogAndShowError() {
        try {
            CameraAlrenoActivity.loadingDialog.dismiss();
            if (CameraAlrenoActivity.loadingLogoDialog != null && CameraAlrenoActivity.loadingLogoDialog.isShowing())
                CameraAlrenoActivity.loadingLogoDialog.cancel();
            ToastHelper.showResToastOnUiWithDuration(CameraAlrenoActivity.instance, R.string.error,
                    Toast.LENGTH_SHORT);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showBlackPhotoDialog(Activity activity) {
        // With a flash available and the torch off, a dark frame only toggles the torch and asks
        // for a retake by toast; the dialog appears only when flash is missing or the torch is
        // already on.
        if (CameraHelper.flashSupported && !CameraHelper.torchOn) {
            CameraAlrenoActivity.instance.toggleTorchAndResumePreview();
            ToastHelper.showResToastOnUiWithDuration(CameraAlrenoActivity.instance, R.string.black_photo_error_retake_toast_message, Toast.LENGTH_LONG);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(CameraAlrenoActivity.instance);
        builder.setTitle(R.string.black_bug_title);
        builder.setMessage(R.string.black_bug_message);
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            // Cancel just closes the dialog.
            @Override public void onClick(DialogInterface dialog, int id) { }
        });
        builder.setPositiveButton(R.string.black_bug_positive, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
                // Calls SettingsStore.warmUp, hands capture to an external camera app, then
                // finishes this activity.
                SettingsStore.warmUp(); startExternalCamera(activity); activity.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void resetCameraState(boolean isOOM, boolean hadError) {
        dismissDialogAndShowError();
        // downscalePictureSize is called before resetCamera.
        if (isOOM) CameraHelper.downscalePictureSize();
        CameraHelper.resetCamera();
    }

    private void finishWithCallback(boolean isOOM, boolean hadError) {
        dismissDialogAndShowError();
        // With no batch page stored yet the camera switches back to single mode; filterIndex is
        // decremented but clamped so it never goes below 0.
        if (CameraAlrenoActivity.batchCount == 0) CameraAlrenoActivity.instance.switchToSingleMode();
        CameraAlrenoActivity.filterIndex--;
        if (CameraAlrenoActivity.filterIndex < 0) CameraAlrenoActivity.filterIndex = 0;
        if (isOOM) CameraHelper.downscalePictureSize();
        // Null and true tell the caller there is no preview, then the callback is dropped.
        if (callback != null) { callback.onProcessed(null, true); callback = null; }
    }

    private boolean isBlackPhoto(Bitmap bmp) {
        // Works on a one-eighth downscale, e.g. 4000x3000 becomes 500x375. A side under 8 px gives
        // zero, which createScaledBitmap rejects by throwing.
        Bitmap small = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/8, bmp.getHeight()/8, false);
        GrayU8 gray = ConvertBitmap.bitmapToGray(small, new GrayU8(small.getWidth(), small.getHeight()), null);
        // Mean and maximum gray levels scaled to 0..1.
        double mean = ImageStatistics.mean(gray) / 255.0;
        double max = ImageStatistics.max(gray) / 255.0;
        // Both must be low: average under 0.08 and even the brightest pixel under 0.15, so a
        // maximum gray of 38 out of 255 still counts as black but 39 does not.
        return mean < 0.08 && max < 0.15;
    }

    private void startExternalCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The external app is told to write to index 000 in recentPagesDir.
        String fileName = AppFolders.recentPagesDir + String.format("%03d.jpg", 0);
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.alreno.photoscannerpdfpro.provider", new File(fileName)));
        // Request code 3 marks this result in the activity's onActivityResult.
        activity.startActivityForResult(intent, 3);
    }

    // ==== статические методы сохранения bmp ====
    public static void saveNewPage(Bitmap bmp) {
        // The folder is created on demand. The number is the page count before this page is added,
        // so with 2 pages the files are 002.jpg and th002.jpg.
        File folder = new File(AppFolders.currentDocumentPath);
        if (!folder.exists()) folder.mkdirs();
        String fileName = AppFolders.currentDocumentPath + String.format("%03d.jpg", DocumentSession.pages.size());
        saveBitmapToFile(bmp, fileName);
        // Must come after the image write: addPageWithThumbnail reads the same count for its index
        // and appends last, so the count grows only after both files have used it.
        addPageWithThumbnail(bmp);
    }

    private static void addPageWithThumbnail(Bitmap bmp) {
        int index = DocumentSession.pages.size();
        // %03d pads to three digits but grows past 999, so page 1000 becomes 1000.jpg.
        PageItem page = new PageItem(index, AppFolders.currentDocumentPath + String.format("%03d.jpg", index), AppFolders.currentDocumentPath + String.format("th%03d.jpg", index));
        page.createThumbnail(bmp);
        try { String path = AppFolders.currentDocumentPath + String.format("th%03d.jpg", index);
            FileOutputStream out = new FileOutputStream(path);
            // Thumbnail write errors are only logged and the page is appended anyway.
            page.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, out); out.flush(); out.close(); }
        catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
        DocumentSession.pages.add(page);
    }

    /**
     * Rebuilds the thumbnail of an existing page and overwrites its thumbnail file; the full image
     * and the pages list are untouched.
     */
    public static void writePage(Bitmap bmp, PageItem page) {
        page.createThumbnail(bmp);
        try { String path = page.getThumbnailPath();
            FileOutputStream out = new FileOutputStream(path);
            page.getThumbnail().compress(Bitmap.CompressFormat.JPEG,100,out); out.flush(); out.close(); }
        catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
    }

    public static void saveBitmapToFile(Bitmap bmp, String fileName) {
        // try-with-resources closes the stream even when compress or flush throws.
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            // Quality 100 JPEG; write failures are only logged.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            AppData.logError("BatchImageProcessor", "Error of writing image data to folder: " + fileName);
            e.printStackTrace();
        } catch (IOException e) {
            AppData.logError("BatchImageProcessor", "Error of writing image data to folder: " + fileName);
            e.printStackTrace();
        }
        // Logged whether the write succeeded or not.
        AppData.logError(AppData.logTag, "writeImageBufToStorage END");
    }

    // ===== Async helpers (сохранение в pool) =====
    public static void saveBitmapAsync(Bitmap ds, String fileName) {
        // Each task keeps its own path and bitmap, so a second call before the task runs does not
        // replace the first image.
        final String path = fileName; final Bitmap bitmap = ds;
        // Thread-pool execution lets several saves run at once, finishing in any order, and the
        // caller gets no signal when the file is written.
        new AsyncTask<Void,Void,Void>() {
            @Override protected Void doInBackground(Void... voids) {
                try (FileOutputStream out = new FileOutputStream(path)) {
                    // Holds the bitmap's monitor during compress, so other code synchronizing on
                    // the same bitmap waits for the write.
                    synchronized (bitmap) { bitmap.compress(Bitmap.CompressFormat.JPEG,100,out); }
                    out.flush(); }
                catch (FileNotFoundException e) { AppData.logError("BatchImageProcessor", "Error of writing image data to folder: " + path); e.printStackTrace(); }
                catch (IOException e) { AppData.logError("BatchImageProcessor", "Error of writing image data to folder: " + path); e.printStackTrace(); }
                AppData.logError(AppData.logTag, "writeImageBufToStorage END"); return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
