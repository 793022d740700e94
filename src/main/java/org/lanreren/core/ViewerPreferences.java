package org.lanreren.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Remembers the documents opened from the browser, for its Recent tab: the preferences file
 * "recent" maps each document Uri to the time it was last opened.
 */
public class ViewerPreferences {
    private final SharedPreferences preferences;

    public ViewerPreferences(Context context) {
        preferences = context.getSharedPreferences("recent", Context.MODE_PRIVATE);
    }

    public void addRecent(Uri uri) {
        preferences.edit().putLong(uri.toString(), System.currentTimeMillis()).apply();
    }

    /**
     * The stored Uris, most recently opened first.
     */
    public List<Uri> getRecent() {
        List<Map.Entry<String, ?>> entries = new ArrayList<Map.Entry<String, ?>>(preferences.getAll().entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, ?>>() {
            @Override
            public int compare(Map.Entry<String, ?> e1, Map.Entry<String, ?> e2) {
                return Long.compare((Long) e2.getValue(), (Long) e1.getValue());
            }
        });
        List<Uri> recent = new ArrayList<Uri>();
        for (Map.Entry<String, ?> entry : entries)
            recent.add(Uri.parse(entry.getKey()));
        return recent;
    }
}
