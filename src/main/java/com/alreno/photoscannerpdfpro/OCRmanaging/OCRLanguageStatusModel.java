/*
 * Mutable pair of a language name and whether its OCR data is downloaded.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

public class OCRLanguageStatusModel {

    public String language_name;
    public boolean is_downloaded;

    public OCRLanguageStatusModel(String language_name, boolean is_downloaded) {
        this.language_name = language_name;
        this.is_downloaded = is_downloaded;
    }

}
