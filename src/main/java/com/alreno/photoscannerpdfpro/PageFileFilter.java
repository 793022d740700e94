/*
 * Accepts only a name equal to the page number, padded to three digits, plus ".jpg"; page 7
 * matches "007.jpg".
 */
package com.alreno.photoscannerpdfpro;

import java.io.File;
import java.io.FilenameFilter;

// filter for list of page's files
public class PageFileFilter implements FilenameFilter {

    private int pageNumber;

    public PageFileFilter(int i) {
        pageNumber = i;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Numbers above 999 are not cut down: 1234 matches only "1234.jpg".
        if (name.contentEquals(String.format("%03d.jpg", pageNumber)))
            return true;
        else
            return false;
    }
}
