/*
 * A panel of image-filter buttons and a brightness view for the edit screen, built in code from a
 * landscape or portrait layout chosen by MainScreen.screenOrientation and sized from the display
 * metrics. A tap on a filter button goes through onClick to toggleFilter, which shows the shared
 * busy dialog, blocks further taps and runs filterRunnable on a new thread. The runnable records
 * the filter in the static filterApplied array and posts message 5 on success or 6 on failure to a
 * Handler, which refreshes the page, dismisses the dialog and re-enables taps. Confirming the undo
 * dialog reloads the page's original bitmap through LoadBitmapTask. Button references, flags and
 * brightnessView are static, so the most recently built panel replaces them for every caller.
 */
package com.alreno.photoscannerpdfpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;

public class FilterView extends RelativeLayout implements View.OnClickListener {
    /**
     * Set to true when the user confirms the undo dialog, just before the original bitmap is
     * reloaded.
     */
    public static boolean undoInProgress = false;
    public static EditModeButtonView originalButton;
    public static EditModeButtonView blackAndWhiteButton;
    public static EditModeButtonView blackAndWhiteDocButton;
    public static EditModeButtonView greyButton;
    public static EditModeButtonView highEnhanceButton;
    public static EditModeButtonView lowEnhanceButton;
    public static EditModeButtonView applyButton;
    public static BrightnessView brightnessView;
    /**
     * One flag per filter, indexed as onClick and filterRunnable use them: 0 black and white, 1
     * grey, 2 high enhance, 3 low enhance, 4 black and white for documents.
     */
    public static boolean[] filterApplied = new boolean[5];
    private float dimFactor = 0.3f;
    private Handler handler;
    /**
     * Written on the worker thread when the filter work throws, then shown in a toast by the
     * handler's error branch.
     */
    String errorMessage;
    /**
     * Set by onClick before the worker thread starts; filterRunnable reads it to pick the filter
     * branch.
     */
    public int clickedId;
    /**
     * Cleared while filter work or a button action runs so that onClick ignores taps until the
     * handler sets it back.
     */
    public boolean clickable = true;

    /**
     * Runs on a worker thread started by toggleFilter and picks the branch from clickedId. Each
     * branch marks the page as edited and sets its filter flag before calling into
     * MainScreen.dimensions.
     */
    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                switch (clickedId) {
                    case R.id.fvBlackAndWhite:
                        EditModeView.hasEdits = true;
                        filterApplied[0] = true;
                        MainScreen.dimensions.resetEditState();
                        handler.sendEmptyMessage(1);
                        break;
                    case R.id.fvGrey:
                        EditModeView.hasEdits = true;
                        filterApplied[1] = true;
                        MainScreen.dimensions.hideEditor();
                        handler.sendEmptyMessage(2);
                        break;
                    case R.id.fvHighEnhance:
                        EditModeView.hasEdits = true;
                        filterApplied[2] = true;
                        MainScreen.dimensions.prepareNewThumbPath();
                        handler.sendEmptyMessage(3);
                        break;
                    case R.id.fvLowEnhance:
                        EditModeView.hasEdits = true;
                        filterApplied[3] = true;
                        MainScreen.dimensions.onBackAction();
                        handler.sendEmptyMessage(4);
                        break;
                    case R.id.fvBlackAndWhiteForDoc:
                        EditModeView.hasEdits = true;
                        filterApplied[4] = true;
                        MainScreen.dimensions.refreshGallery();
                        break;
                }
                // Reached after any branch, and also when clickedId matches no case, so the
                // handler always gets a success message unless an exception was thrown.
                handler.sendEmptyMessage(5);
            } catch (Exception e) {
                // The message text may be null, in which case the toast shows no readable text.
                errorMessage = e.getMessage();
                handler.sendEmptyMessage(6);
            }
        }
    };

    /**
     * Both constructors build the same panel through initViews.
     */
    public FilterView(Context context) {
        super(context);
        initViews(context);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Resets every filter so that none counts as applied.
     */
    public static void clearFilterFlags() {
        for (int i = 0; i < filterApplied.length; i++) {
            filterApplied[i] = false;
        }
    }

    /**
     * Inflates the layout, finds and wires the buttons, sizes the buttons, the brightness view and
     * the label text from the display metrics, and creates the Handler that finishes filter work
     * on this thread.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The portrait layout is inflated up front so filtersview is never null when
        // screenOrientation is neither 0 nor 1; 0 then swaps in the landscape layout.
        View filtersview = inflater.inflate(R.layout.filterlayoutportrait, null, false);
        if (MainScreen.screenOrientation == 0)
            filtersview = inflater.inflate(R.layout.filterlayout, null, false);
        if (MainScreen.screenOrientation == 1)
            filtersview = inflater.inflate(R.layout.filterlayoutportrait, null, false);
        addView(filtersview);

        // A new panel starts with no filter marked as applied, even if an earlier panel left flags
        // set.
        for (int i = 0; i < filterApplied.length; i++) {
            filterApplied[i] = false;
        }

        originalButton = (EditModeButtonView) findViewById(R.id.fvOriginal);
        originalButton.setOnClickListener(this);
        blackAndWhiteButton = (EditModeButtonView) findViewById(R.id.fvBlackAndWhite);
        blackAndWhiteButton.setOnClickListener(this);
        blackAndWhiteDocButton = (EditModeButtonView) findViewById(R.id.fvBlackAndWhiteForDoc);
        blackAndWhiteDocButton.setOnClickListener(this);
        greyButton = (EditModeButtonView) findViewById(R.id.fvGrey);
        greyButton.setOnClickListener(this);
        highEnhanceButton = (EditModeButtonView) findViewById(R.id.fvHighEnhance);
        highEnhanceButton.setOnClickListener(this);
        lowEnhanceButton = (EditModeButtonView) findViewById(R.id.fvLowEnhance);
        lowEnhanceButton.setOnClickListener(this);
        applyButton = (EditModeButtonView) findViewById(R.id.fvCancel);
        applyButton.setOnClickListener(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 200);
        int paddingX;
        int paddingY;

        if (MainScreen.screenOrientation == 1) {
            if (MainScreen.displayMetrics.heightPixels > MainScreen.displayMetrics.widthPixels) {
                paddingY = (int) ((float) ((float) ((float) (MainScreen.displayMetrics.heightPixels * 0.5f) - GalleryView.buttonHeight) * 0.65f)/3.0f);
                paddingX = (int) (MainScreen.displayMetrics.widthPixels / 5);
            } else {
                paddingY = (int) ((float) ((float) ((float) (MainScreen.displayMetrics.widthPixels * 0.5f) - GalleryView.buttonHeight) * 0.65f)/3.0f);
                paddingX = (int) (MainScreen.displayMetrics.widthPixels / 5);
            }
        }
        if (MainScreen.screenOrientation == 0) {
            if (MainScreen.displayMetrics.heightPixels < MainScreen.displayMetrics.widthPixels) {
                paddingY = (int)((MainScreen.displayMetrics.heightPixels*0.5f)/3.0f);
            } else {
                paddingY = (int)((MainScreen.displayMetrics.widthPixels*0.5f)/3.0f);
            }
            View filterScrollView = findViewById(R.id.filtersScrollView);
            filterScrollView.getBackground().setAlpha(-160);
        }

        // Each filter button gets wrap-content width and the full row height; the apply button
        // keeps its layout values.
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        originalButton.setLayoutParams(params);
        blackAndWhiteButton.setLayoutParams(params);
        blackAndWhiteDocButton.setLayoutParams(params);
        greyButton.setLayoutParams(params);
        highEnhanceButton.setLayoutParams(params);
        lowEnhanceButton.setLayoutParams(params);

        brightnessView = (BrightnessView) findViewById(R.id.bcview);
        RelativeLayout.LayoutParams brightnessViewParams = (RelativeLayout.LayoutParams) brightnessView.getLayoutParams();
        int brightnessViewHeight = 0;
        // In portrait the brightness view takes 35% of half the longer screen side minus the
        // gallery button height, e.g. heightPixels 1920, buttonHeight 160 gives (960 − 160) × 0.35
        // = 280 px.
        if (MainScreen.screenOrientation == 1) {
            if (MainScreen.displayMetrics.heightPixels > MainScreen.displayMetrics.widthPixels) {
                brightnessViewHeight = (int) ((float) ((float) (MainScreen.displayMetrics.heightPixels * 0.5f) - GalleryView.buttonHeight) * 0.35f);
            } else {
                brightnessViewHeight = (int) ((float) ((float) (MainScreen.displayMetrics.widthPixels * 0.5f) - GalleryView.buttonHeight) * 0.35f);
            }
        }
        // In landscape it takes 45% of half the shorter side, e.g. 1080 gives 0.5 × 1080 × 0.45 =
        // 243 px.
        if (MainScreen.screenOrientation == 0) {
            if (MainScreen.displayMetrics.heightPixels < MainScreen.displayMetrics.widthPixels) {
                brightnessViewHeight = (int) (0.5f * MainScreen.displayMetrics.heightPixels * 0.45f);
            } else {
                brightnessViewHeight = (int) (0.5f * MainScreen.displayMetrics.widthPixels * 0.45f);
            }
        }

        // A floor of 100 dp converted to pixels, e.g. density 2.0 gives 200 px, so a computed 150
        // px becomes 200 while 243 stays.
        int minBrViewHeight = (int)((float)100* MainScreen.displayMetrics.density);
        brightnessViewParams.height = brightnessViewHeight<minBrViewHeight ? minBrViewHeight : brightnessViewHeight;
        brightnessView.setLayoutParams(brightnessViewParams);

        ((TextView) originalButton.findViewById(R.id.textForButton)).setText(R.string.filtersOriginal);
        ((TextView) blackAndWhiteButton.findViewById(R.id.textForButton)).setText(R.string.filtersBlackWhite);
        ((TextView) blackAndWhiteDocButton.findViewById(R.id.textForButton)).setText(R.string.filtersBlackWhiteForDoc);
        ((TextView) greyButton.findViewById(R.id.textForButton)).setText(R.string.filtersGrayscale);
        ((TextView) highEnhanceButton.findViewById(R.id.textForButton)).setText(R.string.filtersHighEnhance);
        ((TextView) lowEnhanceButton.findViewById(R.id.textForButton)).setText(R.string.filtersLowEnhance);
        ((TextView) applyButton.findViewById(R.id.textForButton)).setText(R.string.Apply);
        // Label size in pixels from the longer screen side. In portrait, 1920 gives 172, then ×
        // 0.8 × sensitivity, so 137 at sensitivity 1. In landscape, 1920 gives 153, then integer
        // division by 5 gives 30.
        int textSize = 0;
        if (MainScreen.screenOrientation == 1) {
            textSize = (int)((MainScreen.displayMetrics.widthPixels > MainScreen.displayMetrics.heightPixels ? (int) (MainScreen.displayMetrics.widthPixels * 0.09f) : (int) (MainScreen.displayMetrics.heightPixels * 0.09f)) * (0.8f * MainScreen.sensitivity));
        }
        if (MainScreen.screenOrientation == 0) {
            textSize = (int)(MainScreen.displayMetrics.widthPixels > MainScreen.displayMetrics.heightPixels ? (int) (MainScreen.displayMetrics.widthPixels * 0.08f) : (int) (MainScreen.displayMetrics.heightPixels * 0.08f))/5;
        }
        ((TextView) originalButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ((TextView) blackAndWhiteButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ((TextView) blackAndWhiteDocButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ((TextView) greyButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ((TextView) highEnhanceButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ((TextView) lowEnhanceButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ((TextView) applyButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        ((ImageView) originalButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.originalfiltericon);
        ((ImageView) blackAndWhiteButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.bwfiltericon);
        ((ImageView) blackAndWhiteDocButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.bwfordocfiltericon);
        ((ImageView) greyButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.greyfiltericon);
        ((ImageView) highEnhanceButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.highenhancefiltericon);
        ((ImageView) lowEnhanceButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.lowenhancefiltericon);
        ((ImageView) applyButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.apply);

        // Created here, so the handler runs its messages on the thread that built the view; only
        // what codes 5 (success) and 6 (error) have a branch.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // SUCESS MESSAGE
                    case 5: {
                        // When the page is showing, it is redrawn and the filtered bitmap is
                        // displayed at pivotY; both branches re-enable taps, dismiss the busy
                        // dialog and refresh the brightness view if it is not already up to date.
                        if (EditModeView.pageView.getVisibility() == View.VISIBLE) {
                            EditModeView.pageView.invalidate();
                            Dimensions.displayBitmap(Dimensions.filteredBitmap, MainScreen.pivotY);
                            if (!BrightnessView.isUpdated) BrightnessView.update();
                            EditModeView.busyDialog.dismiss();
                            clickable = true;
                            // Any update queued on the page view is treated as handled by this
                            // redraw.
                            if (EditModeView.pageView.pendingUpdate) {
                                EditModeView.pageView.pendingUpdate = false;
                            }
                        } else {
                            clickable = true;
                            if (!BrightnessView.isUpdated) BrightnessView.update();
                            EditModeView.busyDialog.dismiss();
                        }
                    }
                    break;
                    // ERROR message
                    case 6: {
                        // Taps are re-enabled before the error toast so the user can try another
                        // filter.
                        clickable = true;
                        EditModeView.busyDialog.dismiss();
                        Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER,0,0);
                        t.show();
                        if (!BrightnessView.isUpdated) BrightnessView.update();
                    }
                    break;
                }
            }
        };
    }

    /**
     * A filter whose flag is already set is switched off by reverting the whole page, which clears
     * every flag. Otherwise the work moves to a thread, and the flag is set there rather than
     * here. For example, tapping grey twice applies it and then restores the original.
     */
    public void toggleFilter(int filterNumber) {
        if (filterApplied[filterNumber]) {
            filterApplied[filterNumber] = false;
            revertToOriginal();
        } else {
            EditModeView.busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
            EditModeView.busyDialog.show();
            clickable = false;
            // clickable stays false until the handler gets message 5 or 6.
            new Thread(filterRunnable).start();
        }
    }

    /**
     * The page is restored first, then all five flags are cleared, because the original image
     * carries no filter.
     */
    public void revertToOriginal() {
        EditModeView.pageView.restoreOriginal();
        clearFilterFlags();
    }

    /**
     * Asks for confirmation before discarding all edits. Yes resets the edit and filter flags and
     * reloads the original image in the background; No leaves everything unchanged.
     */
    public void showUndoDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.undoChanges));
        builder.setMessage(getContext().getString(R.string.allChangesRevertedProceed));
        builder.setPositiveButton(getContext().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    MainScreen.editModeView.ocrRequested = true;
                    MainScreen.editModeView.busyDialog.setMessage(getContext().getString(R.string.progressDialogLoading));
                    MainScreen.editModeView.busyDialog.show();
                    EditModeView.resetEditFlags();
                    clearFilterFlags();
                    undoInProgress = true;
                    // The argument 1 makes onBitmapLoaded dismiss the busy dialog that was just
                    // shown.
                    new LoadBitmapTask().execute(1);
                } catch (NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // no changes
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Ignored while clickable is false. Cancel hides the filter panel when the page is visible and
     * then falls through to the filter checks, where no id matches, so all five flags are cleared.
     * Original reverts the page. Any other button toggles its own filter and clears the flags of
     * the other four.
     */
    @Override
    public void onClick(View v) {
        if (clickable) {
            clickedId = v.getId();
            if (clickedId == R.id.fvCancel) {
                clickable = false;
                if (EditModeView.pageView.getVisibility() == View.VISIBLE) {
                    MainScreen.editModeView.hideFilterPanel(true);
                }
                clickable = true;
            }
            if (clickedId == R.id.fvOriginal) {
                clickable = false;
                revertToOriginal();
                clickable = true;
            } else {
                if (clickedId == R.id.fvBlackAndWhite) {
                    toggleFilter(0);
                } else {
                    // Flags are cleared in index order, so indices below the tapped one are
                    // cleared before toggleFilter runs and indices above it after; none of these
                    // touches the tapped filter's own flag.
                    filterApplied[0] = false;
                }
                if (clickedId == R.id.fvGrey) {
                    toggleFilter(1);
                } else {
                    filterApplied[1] = false;
                }
                if (clickedId == R.id.fvHighEnhance) {
                    toggleFilter(2);
                } else {
                    filterApplied[2] = false;
                }
                if (clickedId == R.id.fvLowEnhance) {
                    toggleFilter(3);
                } else {
                    filterApplied[3] = false;
                }
                if (clickedId == R.id.fvBlackAndWhiteForDoc) {
                    toggleFilter(4);
                } else {
                    filterApplied[4] = false;
                }
            }
        }
    }

    /**
     * doInBackground decodes the original bitmap on a worker thread, and onPostExecute applies it
     * on the UI thread. The integer argument passes through unchanged as the result, and 1 asks
     * for the busy dialog to be dismissed.
     */
    class LoadBitmapTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
            Log.w("LOAD BITMAP", "loadImageTask");
        }

        protected Integer loadBitmap(Integer... padding) {
            EditModeView.decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The file name is the selected position padded to three digits, e.g. position 7 gives
            // "007.jpg"; when skipCopy is false, MainScreen.selectedPath is used instead.
            String path = GalleryView.originalDocPath + String.format("%03d.jpg", GalleryView.selectedPosition);
            if (!GalleryView.skipCopy) {
                path = MainScreen.selectedPath;
            }
            // A sample size of 1 decodes at full resolution in ARGB_8888.
            EditModeView.decodeOptions.inSampleSize = 1;
            // BitmapFactory.decodeFile returns null if the file is missing or cannot be decoded;
            // onBitmapLoaded checks for that.
            Dimensions.originalBitmap = BitmapFactory.decodeFile(path, EditModeView.decodeOptions);
            Dimensions.originalPosition = GalleryView.selectedPosition;
            return padding[0];
        }

        /**
         * Resets the page view, makes it visible, restores the perspective button's icon and
         * label, sets perspectiveMode to 1 and closes the filter panel before showing the bitmap.
         */
        protected void onBitmapLoaded(Integer result) {
            EditModeView.pageView.resetView();
            if (EditModeView.pageView.getVisibility() == View.INVISIBLE) {
                EditModeView.pageView.setVisibility(View.VISIBLE);
            }
            ((ImageView) EditModeView.perspectiveButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.pdf);
            ((TextView) EditModeView.perspectiveButton.findViewById(R.id.textForButton)).setText(R.string.iconPerspective);
            Dimensions.perspectiveMode = 1;
            if (EditModeView.filterPanel.getVisibility() == View.VISIBLE)
                MainScreen.editModeView.hideFilterPanel(true);
            if (Dimensions.originalBitmap != null) {
                Log.e("FACTOR", Float.toString(MainScreen.pivotX));
                Dimensions.prepareBitmap(true, Dimensions.originalBitmap);
                Dimensions.displayBitmap(Dimensions.originalBitmap, MainScreen.pivotX);

                if (Dimensions.previewView.getVisibility() == View.INVISIBLE)
                    Dimensions.previewView.setVisibility(View.VISIBLE);
                EditModeView.pageView.showOverlay = false;
                EditModeView.pageView.invalidate();

                // On success the dialog is dismissed only for result 1; the error path below
                // dismisses it regardless.
                if (result == 1) {
                    EditModeView.busyDialog.dismiss();
                }

                EditModeView.ocrRequested = false;
                EditModeView.hasEdits = true;
            } else {
                MainScreen.editModeView.showMessage("Error: Original file does not exist!");
                EditModeView.busyDialog.dismiss();
                EditModeView.ocrRequested = false;
                EditModeView.hasEdits = true;
            }
        }

        @Override
        protected Integer doInBackground(Integer... padding) {
            return loadBitmap(padding);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onBitmapLoaded(result);
        }

    }
}
