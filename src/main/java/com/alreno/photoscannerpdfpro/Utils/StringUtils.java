/*
 * Cuts a string to needLen characters, or one more if it starts with "-": ("-12.345", 4) gives
 * "-12.3".
 */
package com.alreno.photoscannerpdfpro.Utils;

public class StringUtils {
    public static String truncate(String originalString, int needLen) {
        // An empty string throws StringIndexOutOfBoundsException here.
        String subStr = originalString.substring(0, 1);
        return originalString.substring(0, Math.min(originalString.length(), subStr.contentEquals("-") ? (needLen + 1) : needLen));
    }
}
