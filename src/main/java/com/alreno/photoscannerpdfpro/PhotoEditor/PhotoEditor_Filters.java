/*
 * Lets the user pick one of four automatic filters from a two-by-two grid of preview tiles and
 * bake the chosen one into the working bitmap. The constructor wires the grid and preselects the
 * saved default. showOwnUI resets the choice to OFF, shows the grid and renders each preview in
 * turn behind a loading view. Clicks map a tile's label back to its filter index and move the
 * check mark and highlight. draw lazily attaches the zoom controller and paints the display
 * bitmap, while apply filters Dimensions.bmp off the UI thread and reports through the finish
 * listener.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.ForCheckContour.ZoomController;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForFilters.FilterActivity;
import com.alreno.photoscannerpdfpro.ForFilters.FilterItem;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BorderedImageView;
import com.alreno.photoscannerpdfpro.Utils.AutofilterProcessor;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class PhotoEditor_Filters implements PhotoEditorDrawAndTouchInterface {

    /**
     * Filter whose tile carries the check mark; OFF makes apply finish at once without touching
     * the bitmap.
     */
    private AppData.AutofilterType currentFilter;
    LinearLayout scroll_layout;
    /**
     * One entry per tile, indexed like FilterActivity.autofilterTypes and AppData.filterNames;
     * startFiltering dereferences all four, so build_grid must have filled them first.
     */
    FilterItem[] controllers = new FilterItem[4];

    /**
     * Settings key for the tile preselected when the grid is built, read with a fallback of index
     * 0.
     */
    private static final String default_item_id_pref = "default filter id";
    private int selected_item;
    FilterItem selectedImage;


    private PhotoEditorDrawAndTouchInterface.OnFinish onFinishListener;

    @Override
    public void setOnFinishListener(OnFinish i) {
        onFinishListener = i;
    }

    @Override
    public void showOwnUI() {
        // Clearing this makes the next draw rerun initPars, which reattaches the zoomer.
        initiated = false;
        ((RelativeLayout)scroll_layout.getParent()).setVisibility(View.VISIBLE);
        update_current_filter(AppData.AutofilterType.OFF);

        startFiltering();
    }

    @Override
    public void hideOwnUI() {
        ((RelativeLayout)scroll_layout.getParent()).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean touchListener(MotionEvent event) {
        // The zoom controller consumes the gesture and reports whether a redraw is needed; it
        // relies on initPars having attached it during draw.
        boolean allow_redraw = _zoomer.handleTouch(event,PhotoEditorView._boundsChecker);
        return allow_redraw;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PhotoEditorActivity.This.Title = "Fiter";
            TextView name_tv = (TextView)view.findViewById(R.id.filter_name_tv);
            String item_text = name_tv.getText().toString();
            // The clicked tile is identified by its visible label, so that text must match an
            // entry in AppData's filter names for the index to be usable.
            int item_index = AppData.indexOfFilterName(item_text);

            update_controllers(item_index);
        }
    };

    private ZoomController _zoomer = new ZoomController();

   private void initPars(){
        // Uses the current display bitmap's size, which is why it reruns after every resize or
        // re-show instead of once in the constructor.
        _zoomer.attachWithSource(PhotoEditorView.view,Dimensions.bmpForDisplaying.getWidth(),Dimensions.bmpForDisplaying.getHeight(),PhotoEditorView._boundsChecker, ZoomController.ZoomSource.PHOTO_EDITOR_FILTERS);

        if (currentFilter == null)
            currentFilter = AppData.AutofilterType.OFF;
   }


    /**
     * Hides the check mark on the previous filter's tile before showing it on the new one, so only
     * one tile stays marked.
     */
    private void update_current_filter(AppData.AutofilterType new_filter){
        if (currentFilter != null)
            setVisibilityForFilterType(currentFilter, View.INVISIBLE);
        currentFilter = new_filter;
        setVisibilityForFilterType(currentFilter, View.VISIBLE);
    }
    private void setVisibilityForFilterType(AppData.AutofilterType aType, int Visibility){
        int index = Arrays.asList(FilterActivity.autofilterTypes).indexOf(aType);
        // Maps the list position onto the two-column grid: index 3 gives row 3/2 = 1 and column 3
        // - 2 = 1, the right tile of the second row. This assumes the left item is each row's
        // first child and the right item its second.
        int row = index/2;
        LinearLayout currentRow = (LinearLayout)scroll_layout.getChildAt(row);
        int item_index = index - row*2;
        RelativeLayout currentItemImage = (RelativeLayout)currentRow.getChildAt(item_index);
        currentItemImage.findViewById(R.id.check_rl).setVisibility(Visibility);
    }

    private boolean initiated;
    Object lock_init = new Object();
    @Override
    public void draw(Canvas c) {
        // Setup waits for the first draw, when the view and display bitmap have their sizes; the
        // lock keeps onSizeChanged's reset from interleaving with it.
        synchronized (lock_init){
            if(!initiated) {
                initPars();
                initiated = true;
            }
        }

        // Zoomed, the controller draws the magnified region using both bound rectangles; otherwise
        // the whole display bitmap is stretched into the inner rectangle.
        if(_zoomer.isZoomed){
            _zoomer.drawPreview(Dimensions.bmpForDisplaying,c,PhotoEditorView._boundsChecker.outerRect,PhotoEditorView._boundsChecker.innerRect);
        }
        else
            c.drawBitmap(Dimensions.bmpForDisplaying, null, PhotoEditorView._boundsChecker.innerRect, null);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        synchronized (lock_init){
            initiated = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void apply(){
        // OFF needs no work, so completion is reported without showing the progress bar or marking
        // the image as changed.
        if(currentFilter == AppData.AutofilterType.OFF){
            onFinishListener.onFinish(1);
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            boolean error;

            @Override
            protected void onPreExecute() {
                PhotoEditorActivity.isChangedImage = true;
                PhotoEditorActivity.This.showBeautifulBar();
                error = false;
            }

            @Override
            protected Void doInBackground(Void... v) {
                try {
                    // On an exception the assignment never happens, so the full-resolution bitmap
                    // keeps its previous content.
                    Dimensions.bmp = AutofilterProcessor.applyAutofilter(currentFilter,Dimensions.bmp);
                }
                catch(Exception e){
                    e.printStackTrace();

                    error = true;
                }
                // Runs after both success and failure so the display copy is rebuilt from whatever
                // Dimensions.bmp now holds.
                Dimensions.createBitmapForDisplaying();
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if(error)
                    ToastHelper.showTextToast(PhotoEditorView.view.getContext(), "Filter error");

                // Runs on the UI thread after the background work, whether or not filtering
                // failed.
                onFinishListener.onFinish(1);
                PhotoEditorActivity.hideBeautifulBar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }









    /**
     * Row i holds filters 2i and 2i+1, e.g. row 1 gives indices 2 and 3; each tile gets its label,
     * a FilterItem wrapping its image, progress bar and label, and the shared click listener.
     */
    private void build_grid(Activity act,LinearLayout linearLayout){
        LinearLayout gv = linearLayout;
        for(int i=0;i<2;i++){
            RelativeLayout left_item = (RelativeLayout)((LinearLayout)gv.getChildAt(i)).findViewById(R.id.left_item);
            RelativeLayout right_item = (RelativeLayout)((LinearLayout)gv.getChildAt(i)).findViewById(R.id.right_item);

            BorderedImageView left_iv = (BorderedImageView)left_item.findViewById(R.id.filter_iv);
            BorderedImageView right_iv = (BorderedImageView)right_item.findViewById(R.id.filter_iv);

            TextView tv_left = (TextView)left_item.findViewById(R.id.filter_name_tv);
            TextView tv_right = (TextView)right_item.findViewById(R.id.filter_name_tv);

            ProgressBar pb_left = (ProgressBar)left_item.findViewById(R.id.filter_pb);
            ProgressBar pb_right = (ProgressBar)right_item.findViewById(R.id.filter_pb);

            tv_left.setText(AppData.filterNames[i * 2]);
            tv_right.setText(AppData.filterNames[i * 2 + 1]);

            controllers[i * 2] = new FilterItem(left_iv, pb_left, tv_left, i * 2);
            controllers[i * 2 + 1] = new FilterItem(right_iv, pb_right, tv_right, i * 2 + 1);

            left_item.setOnClickListener(clickListener);
            right_item.setOnClickListener(clickListener);
        }

        // update_controllers indexes autofilterTypes and controllers with this value, so the
        // stored setting has to lie between 0 and 3.
        int default_item = SettingsStore.getIntSetting(default_item_id_pref, 0);
        update_controllers(default_item);
    }

    /**
     * Shared selection path for construction and clicks: moves the check mark, remembers the index
     * and its tile, and highlights only the chosen controller.
     */
    private void update_controllers(int new_item) {

        update_current_filter(FilterActivity.autofilterTypes[new_item]);

        selected_item = new_item;
        selectedImage = controllers[selected_item];
        AppData.logError(AppData.logTag, "selected_item = " + selected_item);
        for(int i=0;i<controllers.length;i++)
            if(controllers[i] != null)
                controllers[i].setSelected(i == selected_item);
    }

    private void initInterface(LinearLayout sl){
        scroll_layout = sl;
        PhotoEditorActivity.centralImageView = (ImageView)((RelativeLayout)scroll_layout.getParent()).findViewById(R.id.centralFilteredImage);
        build_grid(PhotoEditorActivity.This, scroll_layout);

    }

    public PhotoEditor_Filters(LinearLayout sl){
        initInterface(sl);

        initiated = false;
    }

    /**
     * Renders the previews strictly one at a time inside a loading overlay; each FilterItem starts
     * its own filtering and this runner polls its done flag every 100 ms.
     */
    private void startFiltering(){

        LoadingUtils.runWithLoadingView(scroll_layout, new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    FilterItem fi = controllers[i];
                    fi.applyFilter(FilterActivity.autofilterTypes[i]);
                    // wait until this preview has been filtered before starting the next one
                    while (!fi.done) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, null);
    }
}
