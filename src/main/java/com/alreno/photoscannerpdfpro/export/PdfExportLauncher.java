/*
 * Starts a page export for a single PDF path by wrapping the path in a one-item list for
 * PdfPageExporter.
 */
package com.alreno.photoscannerpdfpro.export;

import android.app.Activity;

import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;

import java.util.Arrays;

public class PdfExportLauncher {

    public static void launchPdfExport(Activity activity, OnFinishBoolListener listener, String pdfPath){
        new PdfPageExporter().exportPdfs(activity, listener, Arrays.asList(pdfPath));
    }
}
