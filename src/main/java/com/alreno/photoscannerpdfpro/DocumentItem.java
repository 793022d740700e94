/*
 * Pairs a path with a mutable selected flag that starts false.
 */
package com.alreno.photoscannerpdfpro;

public class DocumentItem {

    public String path;
    public boolean selected = false;

    public DocumentItem(String _path) {
        path = _path;
    }
    public String getPath() { return path; }
}
