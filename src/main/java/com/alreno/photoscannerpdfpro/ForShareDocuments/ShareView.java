/*
 * Builds the share panel: a PDF/JPG format toggle, a quality button with an estimated output size,
 * and a grid of target apps built from ShareItem entries. Tapping a cell whose app has a
 * resolveInfo stores it as selectedApp and calls shareWithApp. shareWithApp picks PdfShareHelper
 * or ShareExporter by formatMode, and the whole document or one page by singlePage. Much state is
 * static and shared with the rest of the screen: the context used for dialogs and strings, the
 * progress dialog and bar, the share-mode values and currentPageIndex. DocumentSession.pages must
 * be non-null when the view is built, because setupViews ends in updateFileSize, which walks it.
 */
package com.alreno.photoscannerpdfpro.ForShareDocuments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.PdfSettings;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.ShareItem;
import com.alreno.photoscannerpdfpro.UI.ShareGridItemIV;
import com.alreno.photoscannerpdfpro.export.PdfShareHelper;
import com.alreno.photoscannerpdfpro.export.ShareExporter;

import java.io.File;
import java.util.ArrayList;

public class ShareView extends RelativeLayout {

    /**
     * Base name passed to the share helpers; single-page shares append an underscore and the
     * 1-based page number.
     */
    public String fileName;
    public Activity hostActivity;

    /**
     * 1 selects PDF output and 0 selects JPG images; the format button flips between the two and
     * shareWithApp branches on it.
     */
    public int formatMode = 1;

    public TextView docSizeText;
    /**
     * Rewritten by each updateFileSize call; once that call ends it holds the estimate for the
     * chosen quality, which for qualities 0 and 1 is not the raw size.
     */
    public static double docSizeMb;

    public static ProgressBar progressBar;
    public static AlertDialog generationDialog;

    public ResolveInfo selectedApp;
    LayoutInflater inflater;

    /**
     * The grid's click handler and shareWithApp compare shareMode against these two values to
     * choose between the pager's current item and the page at currentPageIndex.
     */
    public static int modeCurrentPage = 1;
    public static int modeAllPages;
    public static int shareMode;

    /**
     * Set true at the start of each shareWithApp call and cleared only for a JPG share of the
     * whole document to the activity named com.alreno.photoscannerpdfpro.OpenInActivity.
     */
    public static boolean canShare;

    public int extraCount = 2;
    public int itemHeight;

    private LinearLayout[] gridItems;
    public LinearLayout gridLayer;

    /**
     * Static and overwritten by each constructor and on attach, so the static dialog code and
     * updateFileSize use the most recently created or attached ShareView's context. It is cleared
     * when that view detaches from an activity that is going away.
     */
    public static Context context;

    /**
     * When true the whole document (every entry of DocumentSession.pages) is shared and sized;
     * when false only one page is, chosen by shareMode.
     */
    public boolean singlePage = true;

    /**
     * Each constructor stores its context in the static field before calling setupViews, because
     * setupViews ends in updateFileSize, which reads that field for the button labels.
     */
    public ShareView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);

        this.context = context;

        setupViews();
    }

    public ShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        inflater = LayoutInflater.from(context);

        setupViews();
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);

        setupViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Points the shared static context back at this view's context, since a ShareView created
        // later may have overwritten it.
        context = getContext();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the shared context only if it still belongs to this view and its activity is
        // finishing or being recreated, so the context of a newer ShareView is left in place.
        if (context == getContext() && context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isChangingConfigurations())) {
            context = null;
        }
    }

    /** shows pdf-generation progressDialog */
    public static void showProgressDialog(int resId){
        //show dialog
        View commentscriptview = LayoutInflater.from(context)
                .inflate(R.layout.pdfgenerationdialog, null);
        // Needs the static context to be non-null. The builder is not cancelable, so touching
        // outside does not close the dialog; with the key listener below, closing is left to code
        // that holds generationDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        builder.setCancelable(false);

        Button cancelBtn = (Button) commentscriptview
                .findViewById(R.id.buttonCancelLoading);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        // disable back button
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back-key release that was not canceled; every other
                // key event, including the back-key press, is passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    return true;
                }
                return false; // pass on to be processed as normal
            }
        });

        // Kept in static fields, together with progressBar, so progress can be updated and the
        // dialog closed without a reference to this view.
        generationDialog = builder.create();


        generationDialog.setTitle(resId);
        generationDialog.setView(commentscriptview);
        // A fresh layout is inflated on each call, so progressBar always refers to the newest
        // dialog's bar, starting at 0.
        progressBar = (ProgressBar) commentscriptview.findViewById(R.id.progressBarHorizontal);
        progressBar.setProgress(0);

        generationDialog.show();
    }

    public void setupViews() {
        // With a root and attachToRoot true, inflate returns this ShareView itself, so later
        // findViewById calls on this view reach the same buttons.
        View contentView = inflater.inflate(R.layout.shareviewlayout, this,
                true);

        // format button
        Button button = (Button) contentView.findViewById(R.id.formatButton);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the format that is now selected.
                if (formatMode == 1) {
                    formatMode = 0;
                    ((Button) v).setText("JPG");
                } else {
                    formatMode = 1;
                    ((Button) v).setText("PDF");
                }
            }
        });

        // file size button
        button = (Button) contentView.findViewById(R.id.fileSizeButton);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { // move to the next state
                // Cycles quality 0 → 1 → 2 → 0, saves it under the key Quality, then refreshes the
                // size estimate and the button label.
                PdfSettings.quality++;
                if (PdfSettings.quality > 2)
                    PdfSettings.quality = 0;
                SettingsStore.saveInt("Quality", PdfSettings.quality);
                updateFileSize();
            }
        });

        docSizeText = (TextView) contentView.findViewById(R.id.docSizeValue);
        updateFileSize();
    }

    /**
     * Clears listLayout and adds one share_grid_layer row per childCount items; cells after the
     * last item are made INVISIBLE, so they still take their space and the last row keeps its
     * column widths.
     */
    public void populateGrid(Activity activity, LinearLayout listLayout, ArrayList<ShareItem> items) {
        listLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        gridItems = new LinearLayout[items.size()];
        // This first inflation is used only to count the cells per row; each row in the loop below
        // inflates its own copy.
        gridLayer = (LinearLayout) inflater.inflate(R.layout.share_grid_layer,
                null);

        itemHeight = gridLayer.getHeight();

        int childCount = gridLayer.getChildCount();

        // Rounds up: with 7 items and 3 cells per row, 7 % 3 = 1, so 7 / 3 + 1 = 3 rows, giving 9
        // cells with the last 2 hidden.
        int numberOfRows = items.size() % childCount == 0 ? items.size() / childCount : items.size() / childCount + 1;

        int index = 0;
        for(int j=0; j < numberOfRows; j++){
            // add new row
            gridLayer = (LinearLayout) inflater.inflate(R.layout.share_grid_layer,
                    null);
            // Because listLayout was emptied first, inserting at index j keeps the rows in item
            // order.
            listLayout.addView(gridLayer, j);

            // populate row
            for (int i = 0; i < childCount; i++) {
                RelativeLayout gridView = (RelativeLayout) gridLayer.getChildAt(i);
                // Each cell must be the first child of a RelativeLayout wrapper; the casts throw
                // if share_grid_layer has another structure.
                LinearLayout cell = (LinearLayout) gridView.getChildAt(0);

                if (index < items.size()) { // fill only first items.size cells
                    gridItems[index] = cell;

                    ShareGridItemIV iv = (ShareGridItemIV) cell
                            .findViewById(R.id.iv);

                    TextView tv = (TextView) cell.findViewById(R.id.tv);
                    tv.setText(items.get(index).name);

                    iv.setImageDrawable(items.get(index).icon);

                    final ResolveInfo resolveInfo = items.get(index).resolveInfo;

                    final ShareItem item = items.get(index);

                    // An item without resolveInfo has no app to launch; its cell only shows a
                    // toast with the item's name.
                    if(resolveInfo == null) {
                        cell.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getContext(), item.name + " " + getResources().getString(R.string.appIsNotInstalled), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else {
                        cell.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The two mode checks run one after the other. If shareMode
                                // matches neither, the tap only records selectedApp. The
                                // current-page mode shares from PagerActivity.This and the
                                // all-pages mode from DocumentActivity.activity.
                                selectedApp = resolveInfo;

                                if (shareMode == modeCurrentPage) {
                                    shareWithApp(PagerActivity.This, selectedApp,
                                            fileName);
                                }
                                if (shareMode == modeAllPages) {
                                    shareWithApp(DocumentActivity.activity,
                                            selectedApp, fileName);
                                }
                            }
                        });
                    }

                } else {
                    cell.setVisibility(View.INVISIBLE);
                }

                index++;

            } // for(i)
        } // for(j)

    }

    /**
     * Dispatches first on formatMode (1 goes to PdfShareHelper, anything else to ShareExporter as
     * images), then on singlePage. When singlePage is true the document is shared under name; when
     * false, one page file is shared under name plus an underscore and the 1-based page number.
     */
    private void shareWithApp(Activity activity, ResolveInfo app, String name) {
        canShare = true;

        // The helper calls below still run whatever value canShare ends up with.
        if(formatMode == 0)
            if(app.activityInfo.name.contentEquals("com.alreno.photoscannerpdfpro.OpenInActivity") && singlePage)
                canShare = false;

        if(formatMode == 1){

            if(singlePage)
                PdfShareHelper.shareDocuments(activity, app, name);

            else {
                if (shareMode == modeCurrentPage) {
                    // Takes the page from the pager's current item: for item 2 and name Scan, the
                    // shared name is Scan_3 and the file is pages.get(2).
                    PdfShareHelper.shareSinglePage(activity, app, name + "_" + Integer.toString(PagerActivity.pager.getCurrentItem()+1), DocumentSession.pages.get(PagerActivity.pager.getCurrentItem()).getFilePath());
                }
                if (shareMode == modeAllPages) {
                    // Relies on the static currentPageIndex, which must be a valid index into
                    // DocumentSession.pages.
                    PdfShareHelper.shareSinglePage(activity, app, name + "_" + Integer.toString(currentPageIndex+1), DocumentSession.pages.get(currentPageIndex).getFilePath());
                }
            }
        }
        else {
            if(singlePage)
                ShareExporter.shareSinglePage(activity, app, name);

            else {
                if (shareMode == modeCurrentPage) {
                    ShareExporter.shareImageFile(activity, app, name + "_" + Integer.toString(PagerActivity.pager.getCurrentItem()+1), DocumentSession.pages.get(PagerActivity.pager.getCurrentItem()).getFilePath());
                }
                if (shareMode == modeAllPages) {
                    ShareExporter.shareImageFile(activity, app, name + "_" + Integer.toString(currentPageIndex+1), DocumentSession.pages.get(currentPageIndex).getFilePath());
                }
            }
        }
    }

    /**
     * Zero-based page used by the all-pages share mode, and by updateFileSize when
     * PagerActivity.pager is null.
     */
    public static int currentPageIndex;

    /**
     * Sums file lengths in bytes and divides by 1024 twice: 3,145,728 bytes gives 3.00 MB. The raw
     * sum is shown first with the Large label, which stays for quality 2; qualities 0 and 1
     * replace both with a scaled estimate prefixed by ~.
     */
    public void updateFileSize() {
        docSizeMb = 0;

        if(singlePage) {
            for (int i = 0; i < DocumentSession.pages.size(); i++) {
                File docFile = new File(
                        DocumentSession.pages.get(i).getFilePath()
                );
                // File.length returns 0 for a missing file, so an absent page adds nothing to the
                // total.
                docSizeMb += docFile.length() / 1024.0 / 1024.0;
            }
        }
        else{
            // Without a pager, the page falls back to currentPageIndex.
            File docFile = PagerActivity.pager != null ? new File(
                    DocumentSession.pages.get(PagerActivity.pager.getCurrentItem()).getFilePath()
            )
                    :
                    new File(
                            DocumentSession.pages.get(currentPageIndex).getFilePath()
                    );
            docSizeMb += docFile.length() / 1024.0 / 1024.0;
        }

        // %.2f formats with the default locale, so the decimal separator may be a comma.
        String docSize = String.format("%.2f", docSizeMb) + " MB";
        docSizeText.setText(" " + docSize);


        Button fileSizeBtn = (Button) findViewById(R.id.fileSizeButton);
        fileSizeBtn.setText(context.getString(R.string.shareMenuSizeLarge));

        if (PdfSettings.quality == 0) {
            // Quality 0 estimate is 5% of the raw size divided by 3, so 6.00 MB becomes 0.05 * 6 /
            // 3 = 0.10 MB; quality 1 uses 15% and gives 0.30 MB.
            docSizeMb = 0.05f * docSizeMb / 3.0;
            docSize = String.format("%.2f", docSizeMb) + " MB";
            docSizeText.setText(" ~" + docSize);

            fileSizeBtn.setText(context.getString(R.string.shareMenuSizeSmall));
        }
        if (PdfSettings.quality == 1) {
            docSizeMb = 0.15f * docSizeMb / 3.0;
            docSize = String.format("%.2f", docSizeMb) + " MB";
            docSizeText.setText(" ~" + docSize);

            fileSizeBtn.setText(context.getString(R.string.shareMenuSizeMedium));
        }

        docSizeText.invalidate();
    }

}
