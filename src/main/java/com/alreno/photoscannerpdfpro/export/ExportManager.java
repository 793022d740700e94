/*
 * Lazily creates one shared PdfExporter on the first export call and forwards each request to it,
 * passing the caller's completion listener or null when none is given.
 */
package com.alreno.photoscannerpdfpro.export;

import android.app.Activity;

import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;

public class ExportManager {

    public enum ExportFormat{
        SAVE_PDF, SAVE_JPG, SAVE_TXT;
    }

    /**
     * Null until the first export call creates it; every later call reuses that same instance.
     */
    public static PdfExporter exporter;
    public static ExportFormat format;

    public static void exportPdfWithCallback(Activity activity, String exportPath, String docName, OnFinishBoolListener callback){
        if (exporter==null) exporter = new PdfExporter();
        exporter.exportPdf(activity, callback, exportPath, docName);
    }

    public static void exportPdf(Activity activity, String exportPath, String docName){
        if (exporter==null) exporter = new PdfExporter();
        exporter.exportPdf(activity, (OnFinishBoolListener) null, exportPath, docName);
    }

}
