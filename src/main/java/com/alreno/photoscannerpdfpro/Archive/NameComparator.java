/*
 * Orders documents by the natural order of their name field, so a list of documents can be sorted
 * by name with Collections.sort or List.sort.
 */
package com.alreno.photoscannerpdfpro.Archive;

import com.alreno.photoscannerpdfpro.Document;

import java.util.Comparator;

final class NameComparator implements Comparator<Document> {

    public int compareByName(Document obj1, Document obj2){
        return obj1.name.compareTo(obj2.name);
    }

    @Override
    public int compare(Document obj1, Document obj2) {
        return compareByName(obj1, obj2);
    }
}
