/*
 * Finds a name not yet taken in a directory by adding a counter in parentheses to a prototype name
 * and probing the file system until the path is free. Both methods join the directory and the name
 * by plain concatenation, so the directory string must end with a separator.
 */
package com.alreno.photoscannerpdfpro.export;

import java.io.File;

public class FileNameGenerator extends EmptyPdfHelper {

    /**
     * Returns the prototype itself when that folder is free, or else the first free prototype(n).
     * For example, if prototype and prototype(0) both exist, the loop stops with i at 2 and the
     * method returns prototype(1).
     */
    static public String findFreeDirectory(String directory, String prototype) {
        File dir = new File(directory);
        String folder_name;
        int i = 0;
        File folder = new File(directory + prototype + "/");
        if (dir.exists() && dir.isDirectory()) {
            while (folder.exists()) {
                String mPath = prototype + "(" + Integer.toString(i) + ")/";
                folder_name = mPath;
                folder = new File(directory + folder_name);
                i++;
            }
        }
        if (i == 0) return prototype;
        else
            return prototype + "(" + Integer.toString(i - 1) + ")";
    }


    /**
     * Always returns a name with a suffix and without the extension. It returns prototype(0) when
     * that file is free or the directory is missing, and otherwise the first free counter.
     */
    static public String findFreeFileName(String directory, String prototype, String extension) {
        String mPath = prototype + "(" + Integer.toString(0) + ")." + extension;
        File file = new File(directory + mPath);
        String file_name;
        int i = 0;
        File dir = new File(directory);

        if (dir.exists()) {
            while (file.exists()) {
                mPath = prototype + "(" + Integer.toString(i + 1) + ")." + extension;
                file_name = mPath;
                file = new File(directory + file_name);
                i++;
            }
        }
        return prototype + "(" + Integer.toString(i) + ")";
    }

}
