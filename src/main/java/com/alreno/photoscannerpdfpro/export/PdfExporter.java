package com.alreno.photoscannerpdfpro.export;

import android.app.Activity;

import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a page's text to its text file (the OCR text of a page is kept beside its image).
 */
public class PdfExporter {

    /**
     * Writes text to exportPath as UTF-8, creating the folder when needed; the callback, when
     * given, gets true on success. A failure also shows the error toast.
     */
    public void exportPdf(Activity activity, OnFinishBoolListener callback, String exportPath, String text) {
        boolean saved = true;
        File file = new File(exportPath);
        if (file.getParentFile() != null && !file.getParentFile().exists())
            file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
            ToastHelper.showErrorToast(activity);
        }
        if (callback != null)
            callback.onFinish(saved);
    }
}
