package com.alreno.photoscannerpdfpro.category;

import com.alreno.photoscannerpdfpro.Settings.AppFolders;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * The category folders of the archive: the subfolders of the Documents folder, by name.
 */
public class DocumentCatalog {

    public static String[] categoryNames = new String[0];

    /**
     * Re-reads the folder names from disk, sorted by name.
     */
    public static void loadCategories() {
        File[] folders = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/").listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (folders == null) {
            categoryNames = new String[0];
            return;
        }
        categoryNames = new String[folders.length];
        for (int i = 0; i < folders.length; i++)
            categoryNames[i] = folders[i].getName();
        Arrays.sort(categoryNames);
    }

    /**
     * Position of the folder name in categoryNames, or -1.
     */
    public static int indexOfCategory(String name) {
        return Arrays.asList(categoryNames).indexOf(name);
    }
}
