/*
 * Orders ShareItem objects by their name field with String.compareTo, which is case-sensitive and
 * compares character by character.
 */
package com.alreno.photoscannerpdfpro.ForShareDocuments;

import com.alreno.photoscannerpdfpro.ShareItem;

import java.util.Comparator;

public class NameComparator implements Comparator {

    public int compareNames(ShareItem a, ShareItem b) {
        return a.name.compareTo(b.name);
    }

    @Override
    public int compare(Object o, Object o2) {
        return compareNames((ShareItem) o, (ShareItem) o2);
    }

}
