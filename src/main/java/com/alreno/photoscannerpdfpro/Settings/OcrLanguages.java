/*
 * Lists the OCR languages the app offers, pairing each display name with a traineddata file name
 * and a download address built from that file name. Callers can look a language up by its position
 * in the enum or by its display name. getLanguageStatuses checks which of those files are present
 * in a tessdata folder under the hidden app folder, producing one status per language in enum
 * order. It reads AppFolders.externalStorageDir, so AppFolders.initStorage must have run for the
 * path to be meaningful.
 */
package com.alreno.photoscannerpdfpro.Settings;

import com.alreno.photoscannerpdfpro.OCRmanaging.OCRLanguageStatusModel;

import java.io.File;

public class OcrLanguages {
    /**
     * Indexes the enum in declaration order. An index below zero or at or above the number of
     * constants throws ArrayIndexOutOfBoundsException.
     */
    public static OcrLanguage getLanguageByIndex(int index) {
        return OcrLanguage.getAllLanguages()[index];
    }

    /**
     * Despite the parameter name, this compares against displayName and not the file code, so
     * "English" finds English while "eng" returns null. The match is exact and case-sensitive, and
     * null is returned when nothing matches.
     */
    public static OcrLanguage getLanguageByCode(String language) {
        OcrLanguage[] languages = OcrLanguage.getAllLanguages();

        for (int i = 0; i < languages.length; i++)
            if (languages[i].displayName.contentEquals(language))
                return languages[i];

        return null;
    }

    /**
     * Declaration order matters: getLanguageByIndex and getLanguageStatuses both rely on it, so
     * reordering or inserting constants shifts the index of every language after that point.
     */
    public enum OcrLanguage {
        Afrikaans("Afrikaans", "afr.traineddata"),
        Amharic("Amharic", "amh.traineddata"),
        Albanian("Albanian", "sqi.traineddata"),
        Arabic("Arabic", "ara.traineddata"),
        Assamese("Assamese", "asm.traineddata"),
        Azerbaijani("Azerbaijani", "aze.traineddata"),
        Azerbaijani_Cyrilic("Azerbaijani (Cyrilic)", "aze_cyrl.traineddata"),
        Belarusian("Belarusian", "bel.traineddata"),
        Bengali("Bengali", "ben.traineddata"),
        Bosnian("Bosnian", "bos.traineddata"),
        Bulgarian("Bulgarian", "bul.traineddata"),
        Basque("Basque", "eus.traineddata"),
        Burmese("Burmese", "mya.traineddata"),
        Catalan("Catalan", "cat.traineddata"),
        Cebuano("Cebuano", "ceb.traineddata"),
        Czech("Czech", "ces.traineddata"),
        Chinese_Simplified("Chinese (Simplified)", "chi_sim.traineddata"),
        Chinese_Traditional("Chinese (Traditional)", "chi_tra.traineddata"),
        Cherokee("Cherokee", "chr.traineddata"),
        Croatian("Croatian", "hrv.traineddata"),
        Danish("Danish", "dan.traineddata"),
        Dutch("Dutch", "nld.traineddata"),
        Dzongkha("Dzongkha", "dzo.traineddata"),
        English("English", "eng.traineddata"),
        English_Middle("English (Middle)", "enm.traineddata"),
        Esperanto("Esperanto", "epo.traineddata"),
        Estonian("Estonian", "est.traineddata"),
        Finnish("Finnish", "fin.traineddata"),
        French("French", "fra.traineddata"),
        Frankish("Frankish", "frk.traineddata"),
        French_Middle("French (Middle)", "frm.traineddata"),
        Galician("Galician", "glg.traineddata"),
        German("German", "deu.traineddata"),
        Greek_Modern("Greek (Modern)", "ell.traineddata"),
        Greek_Ancient("Greek (Ancient)", "grc.traineddata"),
        Gujarati("Gujarati", "guj.traineddata"),
        Georgian("Georgian", "kat.traineddata"),
        Georgian_Old("Georgian (Old)", "kat_old.traineddata"),
        Haitian("Haitian", "hat.traineddata"),
        Hebrew("Hebrew", "heb.traineddata"),
        Hindi("Hindi", "hin.traineddata"),
        Hungarian("Hungarian", "hun.traineddata"),
        Inuktitut("Inuktitut", "iku.traineddata"),
        Icelandic("Icelandic", "isl.traineddata"),
        Irish("Irish", "gle.traineddata"),
        Indonesian("Indonesian", "ind.traineddata"),
        Italian("Italian", "ita.traineddata"),
        Italian_Old("Italian (Old)", "ita_old.traineddata"),
        JaVanese("JaVanese", "jav.traineddata"),
        Japanese("Japanese", "jpn.traineddata"),
        Kazakh("Kazakh", "kaz.traineddata"),
        Kirgiz_Kyrgyz("Kirghiz", "kir.traineddata"),
        Khmer("Khmer", "khm.traineddata"),
        Kannada("Kannada", "kan.traineddata"),
        Korean("Korean", "kor.traineddata"),
        Kurdish("Kurdish", "kur.traineddata"),
        Lao("Lao", "lao.traineddata"),
        Latin("Latin", "lat.traineddata"),
        Latvian("Latvian", "lav.traineddata"),
        Lithuanian("Lithuanian", "lit.traineddata"),
        Malayalam("Malayalam", "mal.traineddata"),
        Marathi("Marathi", "mar.traineddata"),
        Macedonian("Macedonian", "mkd.traineddata"),
        Maltese("Maltese", "mlt.traineddata"),
        Malay("Malay", "msa.traineddata"),
        Norwegian("Norwegian", "nor.traineddata"),
        Nepali("Nepali", "nep.traineddata"),
        Oriya("Oriya", "ori.traineddata"),
        Panjabi_Punjabi("Panjabi", "pan.traineddata"),
        Persian("Persian", "fas.traineddata"),
        Polish("Polish", "pol.traineddata"),
        Portuguese("Portuguese", "por.traineddata"),
        Pushto_Pashto("Pushto", "pus.traineddata"),
        Romanian("Romanian", "ron.traineddata"),
        Russian("Russian", "rus.traineddata"),
        Sanskrit("Sanskrit", "san.traineddata"),
        Sinhala_Sinhalese("Sinhala", "sin.traineddata"),
        Serbian("Serbian", "srp.traineddata"),
        Serbian_Latin("Serbian (Latin)", "srp_latn.traineddata"),
        Slovakian("Slovakian", "slk.traineddata"),
        Slovenian("Slovenian", "slv.traineddata"),
        Spanish("Spanish", "spa.traineddata"),
        Spanish_Old("Spanish (Old)", "spa_old.traineddata"),
        Swahili("Swahili", "swa.traineddata"),
        Swedish("Swedish", "swe.traineddata"),
        Syriac("Syriac", "syr.traineddata"),
        Tamil("Tamil", "tam.traineddata"),
        Telugu("Telugu", "tel.traineddata"),
        Tajik("Tajik", "tgk.traineddata"),
        Tagalog("Tagalog", "tgl.traineddata"),
        Thai("Thai", "tha.traineddata"),
        Tigrinya("Tigrinya", "tir.traineddata"),
        Tibetan("Tibetan", "bod.traineddata"),
        Turkish("Turkish", "tur.traineddata"),
        Uighur_Uyghur("Uighur", "uig.traineddata"),
        Ukrainian("Ukrainian", "ukr.traineddata"),
        Urdu("Urdu", "urd.traineddata"),
        Uzbek("Uzbek", "uzb.traineddata"),
        /**
         * Uses its own Cyrillic-script file, so its installed status and download are separate
         * from Uzbek.
         */
        Uzbek_Cyr("Uzbek (Cyrilic)", "uzb_cyrl.traineddata"),
        Vietnamese("Vietnamese", "vie.traineddata"),
        Welsh("Welsh", "cym.traineddata"),
        Yiddish("Yiddish", "yid.traineddata");

        /**
         * fileName is both the name checked in the local tessdata folder and the last segment of
         * downloadUrl. downloadUrl is a fixed tessdata base address with fileName appended.
         */
        public String displayName, fileName, downloadUrl;

        /**
         * values() returns a fresh array on each call, so callers may modify the result without
         * affecting the enum.
         */
        public static OcrLanguage[] getAllLanguages() {
            return OcrLanguage.values();
        }

        OcrLanguage(String displayName, String fileName) {
            this.displayName = displayName;
            this.fileName = fileName;
            this.downloadUrl = ("https://github.com/tesseract-ocr/tessdata/raw/4.00/" + this.fileName);
        }
    }

    /**
     * A null array, which is what listFiles gives for a missing folder, counts as no file present.
     * Names must match exactly, including case.
     */
    private static boolean containsFile(File[] arr, String targetName) {
        if (arr == null) return false;

        for (int i = 0; i < arr.length; i++) {
            if (arr[i].getName().contentEquals(targetName))
                return true;
        }

        return false;
    }

    /**
     * The folder is listed once, and each language is then checked against that snapshot. The
     * result array has the same length and order as the enum, so statuses[i] describes
     * getLanguageByIndex(i).
     */
    public static OCRLanguageStatusModel[] getLanguageStatuses() {
        OcrLanguage[] languages = OcrLanguage.getAllLanguages();
        OCRLanguageStatusModel[] statuses = new OCRLanguageStatusModel[languages.length];

        final String LANG_TRAINEDDATA = "/tesseract-ocr/tessdata/";
        // The path is built from externalStorageDir rather than appRootDir, so language files are
        // looked up under the storage root even when a custom image path is set. If initStorage
        // has not run, string concatenation turns the null field into the text "null".
        File dir = new File(AppFolders.externalStorageDir + "/" + AppFolders.hiddenAppFolderName + "/tessdata" + LANG_TRAINEDDATA);
        File[] arr = dir.listFiles();

        for (int i = 0; i < languages.length; i++)
            statuses[i] = new OCRLanguageStatusModel(languages[i].displayName, containsFile(arr, languages[i].fileName));

        return statuses;
    }

    /**
     * The default name and code refer to the English constant's display name and the prefix of its
     * file name.
     */
    public static String defaultLanguageName = "English", defaultLanguageCode = "eng";
}
