/*
 * Spinner adapter that uses the same layout for the closed spinner and its dropdown rows, putting
 * the string at each position into the TextView spinner_item_tv.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.R;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    private String[] objects;
    private int resourceId;
    private Context context;

    public CustomSpinnerAdapter(Context ctx, int txtViewResourceId, String[] objects) {
        super(ctx, txtViewResourceId, objects);
        this.resourceId = txtViewResourceId;
        this.objects = objects;
        this.context = ctx;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call; convertView is passed along but not reused.
        LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = inflater.inflate(resourceId, parent, false);

        // The layout given to the constructor must contain spinner_item_tv, or findViewById
        // returns null and setText throws.
        TextView txt = (TextView) view.findViewById(R.id.spinner_item_tv);
        txt.setText(objects[position]);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
}
