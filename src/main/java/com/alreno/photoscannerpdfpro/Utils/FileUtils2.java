/*
 * Writes files to disk: it creates directory paths, copies one file's bytes over another, and
 * JPEG-encodes bitmaps to a path. A failed copy is reported by exception and a failed bitmap save
 * by a false return.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils2 {
    public static File createDirectory(String dirName) {
        File directory = new File(dirName);
        // mkdirs also creates missing parents, but its result is ignored, so the returned File may
        // not exist. An existing plain file at the path is returned unchanged.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Copies in 1 KB chunks and overwrites dst. The streams are closed even if read or write
     * throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean saveBitmap(String fileName, Bitmap bitmap){
        // Defaults to quality 100, the top of JPEG's 0–100 range.
        return saveBitmap(fileName, bitmap, 100);
    }
    public static boolean saveBitmap(String fileName, Bitmap bitmap, int quality){
        // Always writes JPEG, whatever extension fileName has. Returns compress's result, or false
        // on any IOException; try-with-resources closes the stream in both cases.
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}
