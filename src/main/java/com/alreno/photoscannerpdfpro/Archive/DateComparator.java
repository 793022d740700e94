/*
 * Orders documents by the natural order of their date field, so a list sorted with it runs from
 * the smallest date value to the largest.
 */
package com.alreno.photoscannerpdfpro.Archive;

import com.alreno.photoscannerpdfpro.Document;

import java.util.Comparator;

final class DateComparator implements Comparator<Document> {

    public int compareByDate(Document obj1, Document obj2){
        return obj1.date.compareTo(obj2.date);
    }
    @Override
    public int compare(Document obj1, Document obj2) {
        return compareByDate(obj1, obj2);
    }
}
