/*
 * Feeds a list view with one row per stored Uri: setUris swaps in a new list and asks for a
 * redraw, and each row reuses the browser row layout, naming the entry by its Uri's last path
 * segment with the page icon and no check box.
 */
package org.lanreren.core.presentation;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the Recent tab: one per stored document Uri, showing its file name.
 */
public class UriBrowserAdapter extends BaseAdapter {
    private List<Uri> uris = new ArrayList<Uri>();

    /**
     * The list is kept by reference, so changes the caller makes to it afterwards appear at the
     * next redraw.
     */
    public void setUris(List<Uri> uris) {
        this.uris = uris;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public Uri getItem(int position) {
        return uris.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.browseritem, parent, false);
        ((TextView) row.findViewById(R.id.name_tv)).setText(uris.get(position).getLastPathSegment());
        ((ImageView) row.findViewById(R.id.icon_iv)).setImageResource(R.drawable.a4_96);
        // Recent rows have no check state, so the box is hidden on every row, recycled ones
        // included.
        row.findViewById(R.id.checkBoxBrowser).setVisibility(View.GONE);
        return row;
    }
}
