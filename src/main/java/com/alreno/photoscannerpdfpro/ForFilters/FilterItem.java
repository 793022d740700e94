/*
 * Holds one preview slot: its thumbnail, spinner and name view, plus the filter type it last used.
 * applyFilter builds a half-size copy of the display bitmap, runs the autofilter on a pool thread,
 * then on the UI thread shows the result, mirrors it to the central images if selected, and sets
 * done, which FilterActivity polls before starting the next slot. applyFullResolution reuses that
 * stored type on the full bitmap.
 */
package com.alreno.photoscannerpdfpro.ForFilters;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.PhotoEditor.PhotoEditorActivity;
import com.alreno.photoscannerpdfpro.UI.BorderedImageView;
import com.alreno.photoscannerpdfpro.Utils.AutofilterProcessor;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class FilterItem{

    private BorderedImageView imageView;
    private ProgressBar progressBar;
    private TextView nameView;
    private boolean selected;
    AppData.AutofilterType filterType;
    /**
     * Volatile because it is written on the UI thread and polled from FilterActivity's background
     * loop.
     */
    public volatile boolean done;
    /**
     * Shared by all items and overwritten by each preview; each item keeps its own result through
     * its image view.
     */
    public static Bitmap previewBitmap;

    public FilterItem(BorderedImageView image_view, ProgressBar progress_bar, TextView text_view, int extra_id){
        this.imageView = image_view;
        this.progressBar = progress_bar;
        this.nameView = text_view;
        this.filterType = FilterActivity.autofilterTypes[extra_id];
        done = false;

        this.imageView.test_id=extra_id;
    }

    public void showProgress(){
        // showing progress bar
        progressBar.setVisibility(View.VISIBLE);
    }

    public void applyFilter(AppData.AutofilterType filterType){
        done = false;
        this.filterType = filterType;


        new AsyncTask<Void, Void, Void>(){
            boolean failed;
            @Override
            protected void onPreExecute() {
                failed = false;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The preview is built at half width and half height with integer division, so a
                // 1001 by 601 display bitmap becomes 500 by 300.
                previewBitmap = Bitmap.createScaledBitmap(Dimensions.bmpForDisplaying, Dimensions.bmpForDisplaying.getWidth()/2, Dimensions.bmpForDisplaying.getHeight()/2 , false);
                try {
                    previewBitmap = AutofilterProcessor.applyAutofilter(FilterItem.this.filterType, previewBitmap);
                }catch (Exception e){
                    e.printStackTrace();
                    failed = true;
                }
                // Called whether or not the filter threw.
                Dimensions.mRS.finish();


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(failed){ToastHelper.showTextToast(imageView.getContext(), "Filter error");}
                Matrix matrix = new Matrix();
                imageView.setImageBitmap(previewBitmap);
                imageView.setBitmapForDrawing(previewBitmap);

                // Only the selected item updates the central images; selecting another item later
                // relies on setSelected reading the bitmap stored in its image view.
                if(selected) {
                    if(FilterActivity.centralImageView!=null) {
                        FilterActivity.centralImageView.setImageBitmap(previewBitmap);
                        FilterActivity.centralImageView.invalidate();
                    }
                    if(PhotoEditorActivity.centralImageView!=null){
                        PhotoEditorActivity.centralImageView.setImageBitmap(previewBitmap);
                        PhotoEditorActivity.centralImageView.invalidate();
                    }
                }

                // disable loading animation and show item
                ((RelativeLayout) nameView.getParent()).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                done = true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the highlight flag; if this item is now selected and already has a preview, that
     * preview replaces the central image on both screens. Before a preview exists, applyFilter
     * updates the central image when it finishes.
     */
    public void setSelected(boolean selected){
        this.selected = selected;

        imageView.setFlag(selected);
        AppData.logError("selection", "is set");

        if(imageView.getBitmapForDrawing()!=null && selected){

            AppData.logError("selection", "is updating");
            if(FilterActivity.centralImageView!=null) {
                FilterActivity.centralImageView.setImageBitmap(imageView.getBitmapForDrawing());
                FilterActivity.centralImageView.invalidate();
            }
            if(PhotoEditorActivity.centralImageView!=null) {
                PhotoEditorActivity.centralImageView.setImageBitmap(imageView.getBitmapForDrawing());
                PhotoEditorActivity.centralImageView.invalidate();
            }
        }

    }

    /**
     * Replaces Dimensions.bmp with its filtered result using this item's type, given when the item
     * is made and again by each applyFilter call.
     */
    public void applyFullResolution() {
        Dimensions.bmp = AutofilterProcessor.applyAutofilter(filterType, Dimensions.bmp);
        Dimensions.mRS.finish();
    }
}
