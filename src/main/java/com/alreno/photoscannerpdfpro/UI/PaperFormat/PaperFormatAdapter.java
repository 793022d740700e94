package com.alreno.photoscannerpdfpro.UI.PaperFormat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;

import java.util.List;

/**
 * Rows of the paper format list: each format with a radio mark on the checked one. The last entry
 * of the list is the "add new format" row, shown with an add button instead of the mark.
 */
public class PaperFormatAdapter extends ArrayAdapter<PaperFormatModel> {
    private final int resource;
    private final List<PaperFormatModel> formats;
    private BcgButtonView.onTouchUpListener onAddNewFormat;

    public PaperFormatAdapter(Context context, int resource, List<PaperFormatModel> formats) {
        super(context, resource, formats);
        this.resource = resource;
        this.formats = formats;
    }

    public void setOnAddNewFormatDialog(BcgButtonView.onTouchUpListener listener) {
        onAddNewFormat = listener;
    }

    /** Checks the format at position and unchecks all others. */
    public void set_active_id(int position) {
        for (int i = 0; i < formats.size(); i++)
            formats.get(i).setIs_checked(i == position);
        notifyDataSetChanged();
    }

    public PaperFormatModel getChecked() {
        return PaperFormatModel.getChecked(formats);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        PaperFormatModel format = formats.get(position);
        boolean is_add_row = position == formats.size() - 1;
        ((TextView) row.findViewById(R.id.page_format_name_tv)).setText(format.getFormat_name());
        ImageView radio = (ImageView) row.findViewById(R.id.page_format_radio_iv);
        radio.setVisibility(is_add_row ? View.GONE : View.VISIBLE);
        radio.setImageResource(format.isIs_checked() ? R.drawable.radio_46_on : R.drawable.radio_46_off);
        BcgButtonView add = (BcgButtonView) row.findViewById(R.id.page_format_add_btn);
        add.setVisibility(is_add_row ? View.VISIBLE : View.GONE);
        add.setOnTouchUpListener(onAddNewFormat);
        return row;
    }
}
