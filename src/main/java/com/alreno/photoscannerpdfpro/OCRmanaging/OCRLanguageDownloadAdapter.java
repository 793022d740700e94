/*
 * Feeds a list of OCR language rows, each showing a delete icon when the language is downloaded
 * and a download icon with a visible label when it is not. Rows are built in getView from the
 * languages_data array, which update_data replaces before asking the list to redraw.
 * get_downloaded_languages and get_id_of_download_language read the same array, so their answers
 * follow the latest update_data call.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.R;

import java.util.ArrayList;
import java.util.List;

public class OCRLanguageDownloadAdapter extends ArrayAdapter<OCRLanguageStatusModel> {

    private final Context context;
    /**
     * Array read by the rows and the lookups; update_data swaps the reference wholesale, with no
     * copy taken.
     */
    private OCRLanguageStatusModel[] languages_data;
    LayoutInflater inflater;
    String download_string, delete_string;
    int layout_id;

    public OCRLanguageDownloadAdapter(Context context, int resource, OCRLanguageStatusModel[] objects) {
        super(context, resource, objects);
        layout_id = resource;
        this.context = context;
        languages_data = objects;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both labels are read once here, so binding a row only picks one of the two cached
        // strings.
        delete_string = context.getString(R.string.action_delete);
        download_string = context.getString(R.string.OCRDownload);
    }

    //to reuse views
    static class ViewHolder{
        private TextView curr_lang;
        public TextView status;
        public ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        //reuse views
        ViewHolder holder;
        // Inflation and the child lookups happen only for a fresh row; a recycled convertView
        // already carries its ViewHolder in its tag, so findViewById is skipped.
        if (rowView == null) {
            rowView = inflater.inflate(layout_id, parent, false);
            // cache view fields into the holder:
            holder = new ViewHolder();
            holder.curr_lang = rowView.findViewById(R.id.language_tv);
            holder.status = rowView.findViewById(R.id.status_tv);
            holder.imageView = rowView.findViewById(R.id.download_iv);
            // associate the holder with the view for later reuse
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }
        // fill data
        OCRLanguageStatusModel current_train_model = languages_data[position];
        holder.curr_lang.setText(current_train_model.language_name);
        // Both branches set the icon, the text and the visibility, because a recycled row may
        // still show the other state.
        if(current_train_model.is_downloaded){
            holder.imageView.setImageResource(R.drawable.ic_delete_forever);
            holder.status.setText(delete_string);
            holder.status.setVisibility(View.INVISIBLE);
        } else {
            holder.imageView.setImageResource(R.drawable.ic_file_download);
            holder.status.setText(download_string);
            holder.status.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

    public String[] get_downloaded_languages(){
        List<String> list = new ArrayList<>();
        for (OCRLanguageStatusModel model: languages_data)
            if(model.is_downloaded)
                list.add(model.language_name);
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns the index within the downloaded subset, not within languages_data: with A
     * downloaded, B not and C downloaded, asking for C gives 1. Gives -1 when lang is absent or
     * not downloaded.
     */
    public int get_id_of_download_language(String lang){
        String[] languages = get_downloaded_languages();
        for (int i = 0; i < languages.length; i++)
            if(languages[i].contentEquals(lang))
                return i;
        return -1;
    }

    public OCRLanguageStatusModel get_item(int position){
        return languages_data[position];
    }

    @Override
    public int getCount() {
        return languages_data.length;
    }

    public void update_data(OCRLanguageStatusModel[] _languages_data){
        languages_data = _languages_data;
        notifyDataSetChanged();
    }

}
