/*
 * Spinner adapter that shows a fixed array of strings, each row with a delete icon that is hidden
 * for the selected position. The closed spinner and its dropdown rows both come from
 * getCustomView, so they look the same. setNewSelected moves the hidden icon to another position
 * and rebinds the rows, and delete taps are forwarded with the row's position to the listener from
 * setOnDeleteClickListener.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.R;

public class FavoritePathSpinnerAdapter extends ArrayAdapter<String> {

    public interface OnDeleteClickListener {
        void onClick(int index, View view);
    }

    int selected_id;
    ImageView[] iviews;
    String[] data;
    OnDeleteClickListener deleteClickListener = null;
    Activity context;
    LayoutInflater inflater;
    int layout_item_id;

    /**
     * The same array goes to ArrayAdapter, so the item count is data.length and positions index
     * data and iviews alike.
     */
    public FavoritePathSpinnerAdapter(Activity context, int layout_item_id, String[] data, int selected_id) {
        super(context, layout_item_id, data);
        this.context = context;
        this.selected_id = selected_id;

        inflater = context.getLayoutInflater();
        this.layout_item_id = layout_item_id;
        this.data = data;
        // Holds the delete icon last bound to each position; a click reports the position its
        // row was bound to.
        iviews = new ImageView[data.length];
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A row is inflated only when there is no view to recycle; a reused view keeps its old
        // listener until it is rebound below.
        if (convertView == null)
            convertView = inflater.inflate(layout_item_id, parent, false);

        TextView label = (TextView) convertView.findViewById(R.id.tv);
        ImageView iv_del = (ImageView) convertView.findViewById(R.id.delete_iv);
        // A recycled convertView can leave the same icon stored at two indices; the click listener
        // is rebound with the current position each time.
        iviews[position] = iv_del;

        label.setText(data[position]);

        // The selected position gets no new listener here, and its icon takes no taps while
        // invisible.
        if (selected_id == position) iv_del.setVisibility(View.INVISIBLE);
        else {
            iv_del.setVisibility(View.VISIBLE);
            final int clickedPosition = position;
            iv_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read at tap time, so it must be set before the user
                    // taps an icon.
                    deleteClickListener.onClick(clickedPosition, v);
                }
            });
        }

        return convertView;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public void setNewSelected(int id) {
        selected_id = id;
        notifyDataSetChanged();
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        deleteClickListener = listener;
    }
}
