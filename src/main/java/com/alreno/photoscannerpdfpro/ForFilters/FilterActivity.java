/*
 * Shows the page image under four automatic filters as small previews, lets the user pick one, and
 * on apply filters the full image, saves it as a new page and opens the pager. Once the first
 * layout finishes, startFiltering builds the four previews one after another on a pool thread,
 * waiting on each FilterItem's done flag. The shared state field decides what happens when that
 * pass ends. Back or crop during the pass sets WAITING_FINISH_AFTER_INTERRUPTION, so the task
 * returns to contour checking afterward. Apply during the pass sets FORCED_LOAD_SELECTED_IMAGE, so
 * the full-resolution filter runs right after. The unfiltered image is kept on disk at imagePath,
 * so returning from another activity can reload it and filter again.
 */
package com.alreno.photoscannerpdfpro.ForFilters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alreno.photoscannerpdfpro.CustomActivities.ActivityForPurchases;
import com.alreno.photoscannerpdfpro.ForCheckContour.CheckContourActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.UI.BorderedImageView;
import com.alreno.photoscannerpdfpro.Utils.CapturedPhotoProcessor;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

import java.util.concurrent.TimeUnit;

public class FilterActivity extends ActivityForPurchases {
    /**
     * Phase of the preview pass, read by the background loop and by every back, crop and apply
     * handler; START means previews are still being built, and FINISH means the user's actions
     * take effect at once.
     */
    enum FilterState{
        START,
        FINISH,
        WAITING_FINISH_AFTER_INTERRUPTION,
        FORCED_LOAD_SELECTED_IMAGE;
    }

    /**
     * Path of the unfiltered copy of Dimensions.bmp, written after the first pass and read back by
     * restoreBitmap; it is assigned in onCreate.
     */
    public static String imagePath;

    /**
     * Assigned in onCreate and read by showLoadingDialog, showLoadingDialogIfAlive and
     * finishPreviousActivities, so it refers to the most recently created screen.
     */
    public static FilterActivity instance;
    public static AlertDialog loadingDialog;

    /**
     * Four preview slots whose index matches autofilterTypes and AppData.filterNames;
     * setupFilterItems fills them two per row.
     */
    FilterItem[] filterItems = new FilterItem[4];
    /**
     * Slot i of filterItems always previews autofilterTypes[i], both in startFiltering and through
     * the type each item remembers for the full-resolution apply.
     */
    public static AppData.AutofilterType[] autofilterTypes = new AppData.AutofilterType[4];
    static {
        autofilterTypes[0] = AppData.AutofilterType.OFF;
        autofilterTypes[1] = AppData.AutofilterType.BW;
        autofilterTypes[2] = AppData.AutofilterType.COLOUR;
        autofilterTypes[3] = AppData.AutofilterType.BW_DEWARPED;
    }

    LinearLayout scrollLayout;
    FilterItem selectedFilter;
    FilterState state;
    /**
     * Time the previous filter started; it is only used to log how long each preview took.
     */
    long lastTimestamp;
    ProgressDialog progressDialog;

    public static ImageView centralImageView;

    /**
     * Scales by the system display density and truncates, so 110 dp at density 2.0 gives 220 px
     * and 3 dp at density 1.5 gives 4 px.
     */
    public static int dpToPx(int dp){
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)((float)dp * displayMetrics.density);
    }

    // Filter items setup
    private void setupFilterItems(Activity activity, final LinearLayout scrollLayout){
        // Each child of scrollLayout is one row holding a left and a right item, so four items
        // take rows 0 and 1, and row i holds filters 2i and 2i+1.
        int fi_quantity = 4;

        // setup of the filter items, two per row
        for (int i = 0; i < fi_quantity/2; i++) {
            // items of the current row
            RelativeLayout left_item = (RelativeLayout) scrollLayout.getChildAt(i).findViewById(R.id.left_item),
                                            right_item = (RelativeLayout) scrollLayout.getChildAt(i).findViewById(R.id.right_item);
            BorderedImageView left_iv = ((BorderedImageView) left_item.findViewById(R.id.filter_iv)),
                                      right_iv = ((BorderedImageView) right_item.findViewById(R.id.filter_iv));
            TextView left_tv = ((TextView) left_item.findViewById(R.id.filter_name_tv)),
                           right_tv = ((TextView) right_item.findViewById(R.id.filter_name_tv));
            ProgressBar left_pb = ((ProgressBar) left_item.findViewById(R.id.filter_pb)),
                             right_pb = ((ProgressBar) right_item.findViewById(R.id.filter_pb));

            // setting filter names and adding items to collections
            int fi_i1 = 2*i,
                fi_i2 = fi_i1 + 1;

            // The visible name is what the click listener later maps back to an index through
            // AppData.indexOfFilterName.
            left_tv.setText(AppData.filterNames[fi_i1]);
            right_tv.setText(AppData.filterNames[fi_i2]);

            filterItems[fi_i1] = new FilterItem(left_iv, left_pb, left_tv, fi_i1);
            filterItems[fi_i2] = new FilterItem(right_iv, right_pb, right_tv, fi_i2);

            //setting onClickListeners
            left_item.setOnClickListener(itemClickListener);
            right_item.setOnClickListener(itemClickListener);

        }

        // Restores the filter last applied at full resolution, defaulting to 0; the stored value
        // is used directly as an index into the four slots.
        selectFilter(SettingsStore.getIntSetting("default filter id", 0));
    }

    /**
     * Index of the highlighted item; it is written to settings as the default filter only after a
     * full-resolution apply has run.
     */
    private int selectedIndex;
    // handling selecting
    private void selectFilter(int external_selection_index){
        // Marks exactly one item as selected; setSelected on the chosen item also pushes its
        // preview into the central image if that preview already exists. Empty slots are skipped.
        selectedIndex = external_selection_index;
        selectedFilter = filterItems[external_selection_index];

        AppData.logError(AppData.logTag, "selected_item = " + selectedIndex);

        // updating selection
        for (int i = 0; i < filterItems.length; i++) {
            if(filterItems[i] != null) filterItems[i].setSelected(i == selectedIndex);
        }
    }

    /* touch listener of the selecting
                                 */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getting the view referring to the item
            TextView name_tv = (TextView) view.findViewById(R.id.filter_name_tv);
            // The index is recovered from the clicked item's name text rather than from the view
            // itself.
            int filter_id = AppData.indexOfFilterName(name_tv.getText().toString());
            selectFilter(filter_id);
        }
    };

    /**
     * Builds all four previews in order. The flag travels as the task argument 1 or 0; with 1, the
     * unfiltered Dimensions.bmp is also written to imagePath after the loop, which only the first
     * pass from onCreate requests.
     */
    private void startFiltering(final boolean save_init_bmp){
        AppData.logError(AppData.logTag, "start filtering");
        final int fi_quantity = 4;
        new AsyncTask<Integer, Void, Void>(){

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the loop starts, so all four spinners appear at
                // once.
                for (int i = 0; i < fi_quantity; i++) {
                    filterItems[i].showProgress();
                }
            }

            @Override
            protected Void doInBackground(Integer... integers) {

                for (int i = 0; i < fi_quantity; i++) {
                    // Leaving START through back, crop or apply stops further previews from
                    // starting; one already started still runs to its end.
                    if(state != FilterState.START) break;

                    FilterItem fi = filterItems[i];
                    AppData.logError(AppData.logTag, String.valueOf(System.currentTimeMillis()-lastTimestamp));

                    lastTimestamp = System.currentTimeMillis();
                    // applyFilter posts its own task to the same pool and sets done in its
                    // UI-thread callback, so this thread polls every 100 ms and the previews run
                    // strictly one at a time.
                    fi.applyFilter(autofilterTypes[i]);
                    AppData.logError(AppData.logTag, "start " + String.valueOf(i) + " filter");

                    while(!fi.done){
                        try {
                            TimeUnit.MILLISECONDS.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // saving the initial image for filtering for a later restore
                if(integers[0] == 1) {
                    // Skipped after a back request, but kept when apply was pressed mid-pass, so
                    // the unfiltered image is still saved for later reloads.
                    if (state == FilterState.START || state == FilterState.FORCED_LOAD_SELECTED_IMAGE)
                            CapturedPhotoProcessor.saveBitmapAsync(Dimensions.bmp, imagePath);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                AppData.logError(AppData.logTag, "onPostExecute in startFiltering");
                // Back or crop was pressed mid-pass; the deferred return happens here, once the
                // background loop has stopped.
                if(state == FilterState.WAITING_FINISH_AFTER_INTERRUPTION) {
                    state = FilterState.FINISH;
                    AppData.logError(AppData.logTag, "interruption of loading task (FilterActivity) in startFiltering");
                    returnToCheckContour();
                    return;
                }else {
                    // Apply was pressed mid-pass, so the full-resolution filter starts now with
                    // the item chosen at that moment; otherwise the pass simply ends in FINISH.
                    if (state == FilterState.FORCED_LOAD_SELECTED_IMAGE)
                        applyFilteredImage();
                    else
                        state = FilterState.FINISH;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, save_init_bmp?1:0);
    }

    /**
     * Filters Dimensions.bmp at full resolution with the selected item's type, rebuilds the
     * display bitmap, saves the result as a new page and then leaves for the pager. An exception
     * in these steps only adds a toast: the default filter is still stored and the pager still
     * opens.
     */
    private void applyFilteredImage(){
        showLoadingDialogIfAlive();
        new AsyncTask<Void, Void, Void>() {
            private boolean failed = false;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    long timestamp = System.currentTimeMillis();
                    selectedFilter.applyFullResolution();
                    AppData.logError(AppData.logTag, "Bitmap filtering time = " + (System.currentTimeMillis() - timestamp));

                    timestamp = System.currentTimeMillis();
                    Dimensions.createBitmapForDisplaying();
                    CapturedPhotoProcessor.saveNewPage(Dimensions.bmp);
                    AppData.logError(AppData.logTag, "saving filtered image time = " + (System.currentTimeMillis() - timestamp));
                    timestamp = System.currentTimeMillis();
                }catch (Exception e){
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(failed){ToastHelper.showTextToastOnUi(FilterActivity.this, "Filter error");}
                SettingsStore.saveInt("default filter id", selectedIndex);
                // Closes the dialog shown at the start of this method, if it was created and is
                // still showing.
                if(loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
                finishAndOpenPager();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Buttons' click listeners
    private void setupButtons(){

        // Buttons SET UP!
        ((BcgButtonView) findViewById(R.id.back_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                // During the pass, back only records the request and the pass's onPostExecute
                // performs the return; repeated presses while waiting are ignored.
                if(state==FilterState.START) {
                    state = FilterState.WAITING_FINISH_AFTER_INTERRUPTION;
                    return;
                }
                if(state==FilterState.WAITING_FINISH_AFTER_INTERRUPTION) return;

                if(state== FilterState.FINISH) returnToCheckContour();
            }
        });

        ((BcgButtonView) findViewById(R.id.apply_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                // After the pass, apply starts at once; during it, the request is queued through
                // FORCED_LOAD_SELECTED_IMAGE and the dialog is shown immediately so the wait is
                // visible. In any other state the press does nothing.
                if(state==FilterState.FINISH) {
                    selectedFilter = filterItems[selectedIndex];
                    applyFilteredImage();
                    return;
                }

                if(state==FilterState.START) {
                    selectedFilter = filterItems[selectedIndex];
                    state = FilterState.FORCED_LOAD_SELECTED_IMAGE;
                    showLoadingDialogIfAlive();

                    return;
                }
            }
        });
    }

    private void finishAndOpenPager() {
        finishPreviousActivities();
        PagerActivity.startActivityFrom(FilterActivity.this);
    }
    /**
     * Finishes this screen and any camera and contour screens still recorded in their instance
     * fields.
     */
    private void finishPreviousActivities(){
        if(instance!=null) instance.finish();
        if(CheckContourActivity.instance!=null) CheckContourActivity.instance.finish();
        if(CameraAlrenoActivity.instance!=null) CameraAlrenoActivity.instance.finish();
    }

    private void returnToCheckContour(){
        // came_from is inherited and not set here; unless it names CheckContourActivity, a new
        // contour screen is opened with a "came from" extra naming this class. In both cases this
        // screen then finishes.
        if(!came_from.contentEquals(CheckContourActivity.class.getSimpleName())) {
            Intent intent = new Intent(FilterActivity.this, CheckContourActivity.class);
            intent.putExtra("came from", FilterActivity.class.getSimpleName());

            startActivity(intent);
        }
        finish();
    }

    private void delayBeforeBackPress(){
        AppData.logError(AppData.logTag, "waitingFastBackButtonPressed (FilterActivity)");
        // The background step does nothing; on the UI thread the result either completes a back
        // request made meanwhile or reloads the source image and filters again.
        new AsyncTask<Void, Void, Void>() {
            private final long delayMillis = 300;
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(state==FilterState.WAITING_FINISH_AFTER_INTERRUPTION) {
                    AppData.logError(AppData.logTag, "interruption of loading task (FilterActivity) in waitingFastBackButtonPressed");
                    state = FilterState.FINISH;

                    returnToCheckContour();
                }else {
                    restoreBitmap();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decodes imagePath back into a mutable full-size Dimensions.bmp with sample size 1, rebuilds
     * the display bitmap and starts a new preview pass that does not save the source again. A null
     * decode or a runtime exception shows an error toast and starts no pass.
     */
    private void restoreBitmap(){
        AppData.logError(AppData.logTag, "restoreBitmap (FilterActivity)");
        // recreating a bitmap
        new AsyncTask<Void, Void, Void>(){
            boolean failed;
            @Override
            protected Void doInBackground(Void... voids) {
                failed = false;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inMutable = true;
                AppData.logError(AppData.logTag, "pathForLoadImage: " + imagePath);
                try {
                    // A back request made meanwhile skips the decode entirely and is completed in
                    // onPostExecute.
                    if(state==FilterState.WAITING_FINISH_AFTER_INTERRUPTION) return null;
                    Bitmap decoded = BitmapFactory.decodeFile(imagePath, options);
                    // An unreadable file keeps the previous image.
                    failed = decoded==null;
                    if(!failed){
                        Dimensions.bmp = decoded;
                        Dimensions.createBitmapForDisplaying();
                    }
                }catch (RuntimeException e){
                    failed = true;
                }catch (OutOfMemoryError e){
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(state==FilterState.WAITING_FINISH_AFTER_INTERRUPTION) {
                    AppData.logError(AppData.logTag, "interruption of loading task (FilterActivity) in restoreBitmap ");
                    state = FilterState.FINISH;
                    returnToCheckContour();
                    return;
                }
                if(failed) {state = FilterState.FINISH; ToastHelper.showResToastWithDuration(getBaseContext(), R.string.error, 0);return;}
                startFiltering(false);
            }
        }.execute();
    }

    /**
     * Shows a centred dialog of 110 by 110 dp with a transparent window background; the window
     * attributes are read from the showing dialog, overridden for size and gravity, then set back.
     */
    public void showLoadingDialog() {
        if(loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
        View vi=LayoutInflater.from(this).inflate(R.layout.loadinglogolayout, null);
        ImageView bground=(ImageView) vi.findViewById(R.id.centralAnimation);
        Glide.with(instance).load(Integer.valueOf(R.raw.loadinggif)).into(bground);

        loadingDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, null)).setView(vi).create();
        loadingDialog.setCancelable(true);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        loadingDialog.show();

        WindowManager.LayoutParams ulp = new WindowManager.LayoutParams();
        ulp.copyFrom(loadingDialog.getWindow().getAttributes());
        ulp.gravity = Gravity.CENTER;
        ulp.width = (dpToPx(110));
        ulp.height = (dpToPx(110));
        loadingDialog.getWindow().setAttributes(ulp);
    }

    public void showLoadingDialogIfAlive(){
        // Shows the dialog only while an instance is recorded and it is not finishing.
        if(FilterActivity.instance!=null && !instance.isFinishing()) showLoadingDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppData.logError(AppData.logTag, "onActivityResult (FilterActivity)");
        state = FilterState.START;
        for (int i = 0; i < 4; i++) {
            filterItems[i].showProgress();
        }

        delayBeforeBackPress();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppData.logError(AppData.logTag, "onCreate START (FilterActivity)");
        super.onCreate(savedInstanceState);

        // Assigned before any code path can show the loading dialog, which reads this field.
        instance = this;

        setContentView(R.layout.filter_activity_layout);

        // Initializing VIEWS and general objects

        scrollLayout =  ((LinearLayout) findViewById(R.id.scroll_layout));
        centralImageView = (ImageView) findViewById(R.id.centralFilteredImage);
        setupFilterItems(this, scrollLayout);
        setupButtons();

        // Filtering starts only after the first layout pass of the item rows; the listener removes
        // itself, so this first pass, the one that saves the source image, runs once.
        scrollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                AppData.logError(AppData.logTag, "onGlobalLayout (FilterActivity)");
                scrollLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                lastTimestamp = System.currentTimeMillis();
                startFiltering(true);

            }
        });

        progressDialog = new ProgressDialog(scrollLayout.getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.loading));

        // A fixed file name inside the recent pages folder, so each visit overwrites the previous
        // copy.
        imagePath = AppFolders.recentPagesDir + "forFilterView.jpg";

        // Set before the layout callback fires, so the first pass begins in START.
        state = FilterState.START;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int winHeight = metrics.heightPixels;
        int winWidth = metrics.widthPixels;

        LinearLayout linearLayout = ((LinearLayout) findViewById(R.id.bottom_layout));
        // The bottom panel is the window height times CameraAlrenoActivity.bottomPanelRatio, cast down to int,
        // and is pinned to the bottom of its parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (winHeight * CameraAlrenoActivity.bottomPanelRatio));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(params);

        AppData.logError(AppData.logTag, "onCreate END (FilterActivity)");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_filter, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        try {
            // Drops the preview bitmap reference that FilterItem shares across all items when this
            // screen is destroyed.
            FilterItem.previewBitmap = null;
            if(instance == this) {
                instance = null;
                centralImageView = null;
            }
        }catch (Exception e) {
            AppData.logError(AppData.logTag, "Error in onDestroy (FilterActivity)");
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Follows the back button's rules: during the pass the request is deferred and the key
        // consumed, repeated presses and presses while an apply is queued are consumed, otherwise the screen returns to contour
        // checking and the key still reaches the base class.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(state==FilterState.START) {
                state = FilterState.WAITING_FINISH_AFTER_INTERRUPTION;
                return true;
            }
            if(state==FilterState.WAITING_FINISH_AFTER_INTERRUPTION || state==FilterState.FORCED_LOAD_SELECTED_IMAGE) return true;

            returnToCheckContour();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            // Home and the crop item share the back button's rules, but in
            // FORCED_LOAD_SELECTED_IMAGE they are consumed without any action.
            case R.id.crop: {
                if(state==FilterState.START) {
                    state = FilterState.WAITING_FINISH_AFTER_INTERRUPTION;
                    return true;
                }
                if(state==FilterState.WAITING_FINISH_AFTER_INTERRUPTION) return true;

                if(state== FilterState.FINISH) returnToCheckContour();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppData.logError(AppData.logTag, "onResume (FilterActivity)");
    }

}
