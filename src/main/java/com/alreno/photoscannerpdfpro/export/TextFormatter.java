package com.alreno.photoscannerpdfpro.export;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the OCR text files of pages.
 */
public class TextFormatter {

    /**
     * The UTF-8 text of the file, or an empty string when there is no readable file.
     */
    public static String readText(String path) {
        File file = new File(path);
        if (!file.exists())
            return "";
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
