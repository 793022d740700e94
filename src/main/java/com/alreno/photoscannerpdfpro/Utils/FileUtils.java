/*
 * getPathFromUri picks a route by the Uri's form. File Uris give their path directly. Document
 * Uris are resolved by their provider authority. Any other Uri goes to queryDataColumn, which the
 * media-documents route also uses after it rebuilds an images content Uri from the numeric part of
 * the id.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked image Uri (file, media document, external-storage document or media content Uri)
 * into a file path; returns null when the provider gives no path.
 */
public class FileUtils {

    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like "image:42" (media) or "primary:DCIM/a.jpg" (external storage).
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped, onto the external storage root; any other
                // volume, or an id with nothing after the colon, gives null.
                return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                return queryDataColumn(context, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1])));
            }
            // Document Uris from any other provider are not resolved.
            return null;
        }
        return queryDataColumn(context, uri);
    }

    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) return null;
        try {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // The result is null when the provider has no DATA column or returns no rows; the
            // finally closes the cursor on every path.
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
