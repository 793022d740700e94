/*
 * Static PDF output options shared app-wide; SettingsStore loads them from preferences and
 * SettingsActivity edits them.
 */
package com.alreno.photoscannerpdfpro.Settings;

import android.content.res.Configuration;

import com.lowagie.text.Rectangle;

public class PdfSettings {
    public static int quality =2, margins=0; //0=minimum, 1=optimal, 2=highest
    public static int  jpegQualityPercent=75;
    public static boolean keepOriginal = false;

    public static int orientation = Configuration.ORIENTATION_PORTRAIT, defaultOrientation = Configuration.ORIENTATION_PORTRAIT;
    public static Rectangle pdfPageFormat; // page format element
    /**
     * The settings screen shows values 1 to 6 and maps each one to radio position pageSize - 1.
     */
    public static int pageSize = 2; //1:Letter,2:A4,3:Legal
    public static String outputPath = "";

}
