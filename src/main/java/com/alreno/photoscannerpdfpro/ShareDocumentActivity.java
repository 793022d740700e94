/*
 * Lets the user save or share the current scan. onCreate reads the static shareMode, which is set
 * before launch, and estimates the output size. It then fills the quality spinner, the format
 * spinner and the name field, and lists every app that accepts ACTION_SEND plus an SD card entry.
 * The save-location dialog either opens the folder browser or writes the output at once, picking
 * PDF or JPEG by format position and the source image by shareMode. Most state is static and
 * shared with GalleryView, MainScreen and the editing screens.
 */
package com.alreno.photoscannerpdfpro;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForShareView.ShareImageActivity;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.Utils.BlueLineAnimator;
import com.alreno.photoscannerpdfpro.Utils.ConnectivityHelper;
import com.alreno.photoscannerpdfpro.Utils.FileUtils2;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.export.PdfDocument;
import com.alreno.photoscannerpdfpro.export.TextEditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lanreren.core.BaseBrowserActivity;
import org.lanreren.core.MainBrowserActivity;

/**
 * Static fields outlive any single instance and are overwritten by each new launch, so dialogs and
 * tasks that read them always see the newest activity's views and values.
 */
public class ShareDocumentActivity extends AppCompatActivity {

    public LinearLayout shareDocumentView;
    public static Toolbar toolbar;

    public static String title;

    public static boolean isActive = true;
    public static boolean wasCancelled = false;

    // Spinner element
    public static Spinner formatSpinner;

    /**
     * Tells which screen started sharing, and so which images are used. MAIN_MENU and
     * PAGER_MANY_IMAGES size every gallery page. MAIN_MENU_ONE_IMAGE uses the page at
     * GalleryView.shareIndex, PAGER_ONE_IMAGE the page at GalleryView.selectedPosition, and
     * SHARE_VIEW the file at ShareImageActivity.imagePath.
     */
    public static enum ShareMode
    {
        MAIN_MENU, MAIN_MENU_ONE_IMAGE, PAGER_ONE_IMAGE, PAGER_MANY_IMAGES, SHARE_VIEW;
    }
    /**
     * Must be set by the caller before the activity starts, since onCreate and both save dialogs
     * branch on it. A null value matches none of the size branches, so the size labels read 0.00
     * MB.
     */
    public static ShareMode shareMode;

    private TextView titleView;

    public static EditText documentNameField;
    public static String recentLabel ="Recent";
    /**
     * Assigned first in onCreate. showProgress, the two confirmations and the save-location dialog
     * use it as their context, so none of them may run before an instance has been created.
     */
    public static ShareDocumentActivity instance;
    static public DocumentsAdapter pagesAdapter;
    static public DisplayMetrics displayMetrics;
    private BlueLineAnimator blueLineHelper;
    public static ProgressBar progressBar;
    /**
     * CopyPagesTask joins this directly with the file name, so it has to end with a path
     * separator. It is set from GalleryView.imagesSavePath just before a whole-gallery JPEG
     * export.
     */
    public static String saveFolder;
    /**
     * Replaced on each showProgress call. The onShow handler reads it back to reach the negative
     * button.
     */
    static public ProgressDialog progressDialog;

    /**
     * Holds the newest confirmation dialog. Its Yes handler cancels the dialog through this field,
     * so each confirm call overwrites the field before showing.
     */
    public static AlertDialog dialog;

    /**
     * Indeterminate spinner that neither the back key nor a touch outside can close, so it stays
     * up until code dismisses it.
     */
    public class SavePdfProgressDialog extends ProgressDialog {
        public SavePdfProgressDialog(Context context) {
            super(context);
            this.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.setMessage(getContext().getString(R.string.messagePDFsaveWaitCancel));
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(false);
        }
    }
    /**
     * A new dialog is created here each time a cancel is confirmed.
     */
    public static SavePdfProgressDialog pdfProgressDialog;

    public static ListView shareListView;

    /**
     * Copies as FileUtils2.copyFile does; the streams are closed even if an exception is thrown.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileUtils2.copyFile(src, dst);
    }

    /**
     * Copies every gallery page image into saveFolder as a numbered JPEG. onPreExecute and
     * onPostExecute run on the UI thread, and the copy loop runs on a worker thread. copyFailed is
     * written by the loop and read only after the loop has ended.
     */
    class CopyPagesTask extends AsyncTask<Void,Void,Void>
    {
        private boolean copyFailed = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            //Создаём папку
            File folder = new File(ShareDocumentActivity.this.saveFolder);

            // mkdirs also creates any missing parent folders, and its result is not checked.
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The page count comes from the list size here, while onCreate uses
            // GalleryView.pageCount.
            int numPages = GalleryView.pages.size();
            for (int i = 0; i <numPages ; i++) {
                // Numbers are one-based and zero-padded to three digits. With saveFolder "out/"
                // and name "Scan", index 0 becomes out/Scan_001.jpg and index 11 becomes
                // out/Scan_012.jpg. From the thousandth page on, the number simply widens to four
                // digits.
                File dst = new File(ShareDocumentActivity.this.saveFolder+ ShareDocumentActivity.documentNameField.getText().toString()+String.format("_%03d.jpg",i+1));
                File src = new File(GalleryView.pages.get(i).getPath());
                try {
                    // A failed copy is logged, stops the export and is reported as an error.
                    ShareDocumentActivity.copyFile(src, dst);
                } catch (IOException e) {
                    e.printStackTrace();
                    copyFailed = true;
                    break;
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after the loop. Both toasts use MainScreen.editModeView for their
         * context, so that view must still exist when the copy finishes.
         */
        protected void showExportResult(Void result) {
            progressBar.setVisibility(View.GONE);
            File fileDirectory = new File(ShareDocumentActivity.this.saveFolder);
            // The success toast shows only when every page was copied.
            if (!copyFailed) {
                Toast toast = Toast.makeText(MainScreen.editModeView.getContext(),
                        MainScreen.editModeView.getResources().getString(R.string.messageForSuccSaveJPGinSD) + ShareDocumentActivity.this.saveFolder, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(MainScreen.editModeView.getContext(), "Error 1", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            showExportResult(result);

        }
    }

    /**
     * Shows a non-cancelable horizontal progress dialog whose Cancel button and back key ask for
     * confirmation instead of closing it. The confirmation depends on flags in
     * MainScreen.galleryView: isPreview leads to confirmCancelSave and loadingAnalyzer to
     * confirmCancelLoad. With both flags set both dialogs open, and with neither set the press
     * does nothing.
     */
    public void showProgress(int nameResourceId) {

        progressDialog = new ProgressDialog(ShareDocumentActivity.instance);
        progressDialog.setTitle(nameResourceId);
        progressDialog.setMessage("Please wait");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar starts empty. Later setProgress calls on the static field move it against the
        // default maximum of 100.
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        // A null listener still creates the button. Its real handler is attached in onShow below.
        progressDialog.setButton(android.app.ProgressDialog.BUTTON_NEGATIVE, getBaseContext().getString(R.string.Cancel), (DialogInterface.OnClickListener) null);

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The button exists only after the dialog is shown. Replacing its View listener
                // also removes the dialog's built-in dismiss on click, so the progress dialog
                // stays open while the confirmation is up.
                Button b = progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (MainScreen.galleryView.isPreview) {
                            ShareDocumentActivity.this.confirmCancelSave();
                        }
                        if (MainScreen.galleryView.loadingAnalyzer) {
                            ShareDocumentActivity.this.confirmCancelLoad();
                        }
                    }
                });
            }
        });

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Acts only on a key release that was not cancelled, so one press triggers one
                // check. Returning true consumes the back key and the progress dialog stays open.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    if (event.getAction() == KeyEvent.ACTION_UP  && !event.isCanceled()) {
                        if (MainScreen.galleryView.isPreview) {
                            ShareDocumentActivity.this.confirmCancelSave();
                        }
                        if (MainScreen.galleryView.loadingAnalyzer) {
                            ShareDocumentActivity.this.confirmCancelLoad();
                        }
                        return  true;
                    } else
                        return false;
                else
                    return false;
            }
        });

        progressDialog.show();
    }

    /**
     * Asks whether to stop a PDF save. Yes clears MainScreen.galleryView.isPreview, closes this
     * confirmation through the static dialog field and shows a SavePdfProgressDialog in its place.
     * No only closes the confirmation.
     */
    public void confirmCancelSave() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ShareDocumentActivity.instance);

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {//Отменяем Сохранение
                MainScreen.galleryView.isPreview = false;
                ShareDocumentActivity.dialog.cancel();
                pdfProgressDialog = new SavePdfProgressDialog(ShareDocumentActivity.instance);
                pdfProgressDialog.show();

            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {//Не отменяем

            }
        });

        builder.setTitle(R.string.messageCancelSavePDFDocumentTitle);
        builder.setMessage(R.string.messageCancelSavePDFDocumentMessage);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as confirmCancelSave, but for loading. Yes clears loadingAnalyzer instead of
     * isPreview, and the message text differs.
     */
    public void confirmCancelLoad() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ShareDocumentActivity.instance);

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainScreen.galleryView.loadingAnalyzer = false;
                ShareDocumentActivity.dialog.cancel();
                pdfProgressDialog = new SavePdfProgressDialog(ShareDocumentActivity.instance);
                pdfProgressDialog.show();
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {//Не отменяем

            }
        });

        builder.setTitle(R.string.messageCancelSavePDFDocumentTitle);
        builder.setMessage(R.string.messageCancelLoadDocumentMessage);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the current target folder for the chosen format and offers two actions. Browse opens
     * the folder browser from the screen that started sharing. Save writes the output to the
     * stored path at once. Both buttons first lock MainScreen to the orientation recorded in
     * MainScreen.screenOrientation: 1 gives portrait, 0 gives landscape, and any other value
     * leaves it unchanged.
     */
    public void showSaveLocationDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ShareDocumentActivity.instance);
        builder.setTitle(R.string.helpTitleForAlertMessageBrowsePathForPDFSaveToSD);
        // Format position 0 means PDF and position 1 means JPEG, both here and in the button
        // handlers. Any other position leaves the dialog without a message and matches no save
        // branch.
        if (formatSpinner.getSelectedItemPosition() == 0)
        {
            builder.setMessage(GalleryView.pdfSavePath);
        }
        if (formatSpinner.getSelectedItemPosition() == 1)
        {
            builder.setMessage(GalleryView.imagesSavePath);
        }

        // Add the buttons
        builder.setNegativeButton(ShareDocumentActivity.instance.getString(R.string.browseBtn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (MainScreen.screenOrientation == 1) {
                    MainScreen.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (MainScreen.screenOrientation == 0) {
                    MainScreen.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }


                    if (shareMode == ShareMode.MAIN_MENU && formatSpinner.getSelectedItemPosition() == 0) {
                        //Вызываем выбор пути для сохранения pdf
                        BaseBrowserActivity.n = BaseBrowserActivity.b.SAVE_PDF_DOCUMENT;
                        MainBrowserActivity.o();
                        Intent myIntent = new Intent(GalleryView.activity, MainBrowserActivity.class);
                        GalleryView.activity.startActivity(myIntent);

                    }

                    // Single-page PDF modes start the browser from the screen that launched
                    // sharing, chosen by shareMode.
                    if (shareMode != ShareMode.MAIN_MENU && formatSpinner.getSelectedItemPosition() == 0
                            ) {
                        BaseBrowserActivity.n = BaseBrowserActivity.b.SAVE_PDF_PAGE_FROM_EDIT;
                        MainBrowserActivity.o();

                        if (shareMode == ShareMode.PAGER_ONE_IMAGE) {
                            Intent myIntent = new Intent(PagerActivity.instance, MainBrowserActivity.class);
                            PagerActivity.instance.startActivity(myIntent);
                        }
                        if (shareMode == ShareMode.SHARE_VIEW) {
                            Intent myIntent = new Intent(ShareImageActivity.instance, MainBrowserActivity.class);
                            ShareImageActivity.instance.startActivity(myIntent);
                        }
                        if (shareMode == ShareMode.MAIN_MENU_ONE_IMAGE) {
                            Intent myIntent = new Intent(GalleryView.activity, MainBrowserActivity.class);
                            GalleryView.activity.startActivity(myIntent);
                        }
                    }

                // Both JPEG browse branches set the same browser mode. Only the activity used to
                // start the browser differs.
                if (shareMode != ShareMode.MAIN_MENU && formatSpinner.getSelectedItemPosition() == 1
                        ) {
                    BaseBrowserActivity.n = BaseBrowserActivity.b.SAVE_JPG_PAGE_FROM_EDIT;

                    MainBrowserActivity.p();

                    if (shareMode == ShareMode.PAGER_ONE_IMAGE) {
                        Intent myIntent = new Intent(PagerActivity.instance, MainBrowserActivity.class);
                        PagerActivity.instance.startActivity(myIntent);
                    }
                    if (shareMode == ShareMode.SHARE_VIEW) {
                        Intent myIntent = new Intent(ShareImageActivity.instance, MainBrowserActivity.class);
                        ShareImageActivity.instance.startActivity(myIntent);
                    }
                    if (shareMode == ShareMode.MAIN_MENU_ONE_IMAGE) {
                        Intent myIntent = new Intent(GalleryView.activity, MainBrowserActivity.class);
                        GalleryView.activity.startActivity(myIntent);
                    }
                }

                if (shareMode == ShareMode.MAIN_MENU && formatSpinner.getSelectedItemPosition() == 1
                        ) {
                    BaseBrowserActivity.n = BaseBrowserActivity.b.SAVE_JPG_PAGE_FROM_EDIT;
                    MainBrowserActivity.p();
                    Intent myIntent = new Intent(GalleryView.activity, MainBrowserActivity.class);
                    GalleryView.activity.startActivity(myIntent);
                }
            }
        });
        builder.setPositiveButton(ShareDocumentActivity.instance.getString(R.string.saveInPathBtn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (MainScreen.screenOrientation == 1) {
                    MainScreen.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (MainScreen.screenOrientation == 0) {
                    MainScreen.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }


                // The PDF document mode and pendingPath are set even when JPEG output is chosen
                // further down.
                BaseBrowserActivity.n = BaseBrowserActivity.b.SAVE_PDF_DOCUMENT;
                //Вызываем сохранение pdf

                MainScreen.galleryView.pendingPath = GalleryView.pdfSavePath;

                // Whole-gallery PDF: the builder on galleryView is created on first use and then
                // reused for later saves.
                if(shareMode==ShareMode.MAIN_MENU&&formatSpinner.getSelectedItemPosition()==0) {
                    if(MainScreen.galleryView.pdfBuilder==null)
                        MainScreen.galleryView.pdfBuilder = new PdfDocument();
                    MainScreen.galleryView.pdfBuilder.saveDocument(GalleryView.pdfSavePath,documentNameField.getText().toString());
                }

                // Single-page PDF: PAGER_ONE_IMAGE and SHARE_VIEW pass the bitmap already held in
                // Dimensions.bitmap together with the source path. MAIN_MENU_ONE_IMAGE first
                // decodes its page in the background.
                if(shareMode!=ShareMode.MAIN_MENU&&formatSpinner.getSelectedItemPosition()==0) {
                    if(MainScreen.editModeView.pdfDocument==null)
                        MainScreen.editModeView.pdfDocument = new PdfDocument();
                    if(shareMode==ShareMode.PAGER_ONE_IMAGE) {
                        String pathToImage = GalleryView.pages.get(GalleryView.selectedPosition).getPath();


                        MainScreen.editModeView.pdfDocument.savePage(GalleryView.pdfSavePath, Dimensions.bitmap, pathToImage, documentNameField.getText().toString(), null);
                    }
                    if(shareMode==ShareMode.SHARE_VIEW) {
                        String pathToImage = ShareImageActivity.imagePath;
                        MainScreen.editModeView.pdfDocument.savePage(GalleryView.pdfSavePath, Dimensions.bitmap, pathToImage, documentNameField.getText().toString(), null);

                    }
                    if(shareMode==ShareMode.MAIN_MENU_ONE_IMAGE) {
                        ShareDocumentActivity.progressBar.setVisibility(View.VISIBLE);

                        // Decodes the page at GalleryView.shareIndex on a pool thread and stores
                        // it in Dimensions.bitmap, then saves the page from onPostExecute on the
                        // UI thread. The progress bar stays visible during the decode.
                        AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {
                            String path;

                            @Override
                            protected void onPostExecute(Void result) {
                                onDecoded(result);
                            }

                            protected Void decodeImage(String... params) {
                                path = params[0];
                                // ARGB_8888 at sample size 1 keeps full resolution at four bytes
                                // per pixel, so a 3000 by 4000 page needs 48,000,000 bytes. These
                                // options are a shared static, so the settings written here stay
                                // in place for EditModeView's later decodes.
                                EditModeView.decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                EditModeView.decodeOptions.inSampleSize = 1;
                                // decodeFile returns null when the file is missing or cannot be
                                // decoded, and that null is what savePage then receives.
                                Dimensions.bitmap = BitmapFactory.decodeFile(path, EditModeView.decodeOptions);
                                return null;
                            }

                            protected void onDecoded(Void result) {
                                progressBar.setVisibility(View.GONE);
                                MainScreen.editModeView.pdfDocument.savePage(GalleryView.pdfSavePath, Dimensions.bitmap, path, documentNameField.getText().toString(), null);
                            }

                            @Override
                            protected Void doInBackground(String... params) {
                                return decodeImage(params);
                            }
                        };

                        // THREAD_POOL_EXECUTOR lets this decode run alongside other AsyncTasks
                        // instead of waiting behind them on the default serial executor.
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{GalleryView.pages.get(GalleryView.shareIndex).getPath()});
                    }
                }

                // Single-page JPEG: outputDirectory is set first because applyText receives it as
                // the target folder.
                if (shareMode != ShareMode.MAIN_MENU && formatSpinner.getSelectedItemPosition() == 1) {
                    MainScreen.editModeView.outputDirectory = GalleryView.imagesSavePath;
                    if (shareMode == ShareMode.PAGER_ONE_IMAGE || shareMode == ShareMode.SHARE_VIEW) {

                        // The text overlay is created on first use and reused afterwards.
                        if (MainScreen.editModeView.textOverlay == null)
                            MainScreen.editModeView.textOverlay = new TextEditor();
                        MainScreen.editModeView.textOverlay.applyText(MainScreen.editModeView.outputDirectory,documentNameField.getText().toString(), Dimensions.bitmap,null);
                    }
                    if(shareMode==ShareMode.MAIN_MENU_ONE_IMAGE) {
                        ShareDocumentActivity.progressBar.setVisibility(View.VISIBLE);

                        // Same decode-then-save flow as the PDF branch above, ending in applyText
                        // instead of savePage.
                        AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {
                            String path;

                            @Override
                            protected void onPostExecute(Void result) {
                                onDecoded(result);
                            }

                            protected Void decodeImage(String... params) {
                                path = params[0];
                                EditModeView.decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                EditModeView.decodeOptions.inSampleSize = 1;
                                Dimensions.bitmap = BitmapFactory.decodeFile(path, EditModeView.decodeOptions);
                                return null;
                            }

                            protected void onDecoded(Void result) {
                                progressBar.setVisibility(View.GONE);
                                if (MainScreen.editModeView.textOverlay == null)
                                    MainScreen.editModeView.textOverlay = new TextEditor();
                                MainScreen.editModeView.textOverlay.applyText(MainScreen.editModeView.outputDirectory, documentNameField.getText().toString(), Dimensions.bitmap,null);
                            }

                            @Override
                            protected Void doInBackground(String... params) {
                                return decodeImage(params);
                            }
                        };

                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{GalleryView.pages.get(GalleryView.shareIndex).getPath()});
                    }
                }
                // Whole-gallery JPEG: saveFolder must be assigned before startJpgExport, because
                // CopyPagesTask reads it both in onPreExecute and in its copy loop.
                if (shareMode == ShareMode.MAIN_MENU && formatSpinner.getSelectedItemPosition() == 1) {
                    MainScreen.editModeView.outputDirectory = GalleryView.imagesSavePath;
                    saveFolder = MainScreen.editModeView.outputDirectory;
                    startJpgExport();
                }

            }
        });
        builder.show();
    }

    /**
     * Each call runs a fresh CopyPagesTask. Plain execute uses the default serial executor, so
     * repeated exports run one after another.
     */
    public void startJpgExport()
{

    new CopyPagesTask().execute();

}

    public void closeActivity()
    {
        finish();
    }
    /**
     * Both branches end in finish(); SHARE_VIEW goes through closeActivity.
     */
    private void handleBack() {
        if(this.shareMode==ShareMode.SHARE_VIEW) {
            this.closeActivity();
        }
        else
            this.finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so dialogs built later on instance use this activity.
        instance = this;

        setContentView(R.layout.sharedocumentactivity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        getSupportActionBar().b(true);
        getSupportActionBar().setElevation(4);
        getSupportActionBar().a(getResources().getString(R.string.iconBack));

        // The action bar title is taken as the first TextView child of the toolbar. It must exist
        // by now, because the click listener is attached without a check. Tapping the title then
        // acts like the home button.
        for(int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                this.titleView = (TextView)child;
                break;
            }
        }
        this.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        blueLineHelper = new BlueLineAnimator(this, findViewById(R.id.blueLine));

        progressBar = (ProgressBar) findViewById(R.id.progressBarFilterItem);
        // INVISIBLE still reserves the bar's space, unlike the GONE set after a task finishes.
        progressBar.setVisibility(View.INVISIBLE);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        pagesAdapter = new DocumentsAdapter(this,GalleryView.documentList);



        shareDocumentView = (LinearLayout) findViewById(R.id.sharedocumentview);

        EditText et = (EditText) findViewById(R.id.newDocumentName);

        documentNameField = (EditText) findViewById(R.id.newDocumentName);

        formatSpinner = (Spinner) findViewById(R.id.file_format_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getBaseContext(),
                R.array.formats_array, R.layout.spinner_item_share_activity);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);

        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // size accumulates kilobytes, each file's length divided by 1024. Two pages of 1,048,576
        // bytes each give 2048 KB, shown below as 2.00 MB for best, 0.22 MB for optimal (11%) and
        // 0.08 MB for minimal (4%).
        float size = 0;
        // Whole-gallery modes sum the first GalleryView.pageCount pages, so pageCount must not
        // exceed pages.size().
        if(shareMode == ShareMode.MAIN_MENU || shareMode == ShareMode.PAGER_MANY_IMAGES) {
            for (int i = 0; i < GalleryView.pageCount; i++) {
                File file = new File(GalleryView.pages.get(i).getPath());
                // A missing file counts as zero, because File.length returns 0 for it.
                size += (file != null) ? file.length() / 1024f : 5000f;
            }
            ToastHelper.showToast(ShareDocumentActivity.this,GalleryView.pageCount+" pages was prepared for sharing",Toast.LENGTH_SHORT);
        }

        if(shareMode==ShareMode.MAIN_MENU_ONE_IMAGE) {
            File file = new File(GalleryView.pages.get(GalleryView.shareIndex).getPath());
            size += (file != null) ? file.length() / 1024f : 5000f;
            ToastHelper.showToast(ShareDocumentActivity.this,"1 pages was prepared for sharing",Toast.LENGTH_SHORT);
        }

        if(shareMode==ShareMode.SHARE_VIEW) {
            String pathToImage = ShareImageActivity.imagePath;
            File file = new File(pathToImage);
            // Single-image modes assign rather than add. A zero length, from a missing or empty
            // file, falls back to 5000 KB, which displays as 4.88 MB.
            size = (file != null) ? file.length() / 1024f : 5000f;
            if(size==0)
                size = 5000f;
            ToastHelper.showToast(ShareDocumentActivity.this,"1 pages was prepared for sharing",Toast.LENGTH_SHORT);
        }

        if(shareMode==ShareMode.PAGER_ONE_IMAGE) {
            String pathToImage = GalleryView.pages.get(GalleryView.selectedPosition).getPath();
            File file = new File(pathToImage);
            size = (file != null) ? file.length() / 1024f : 5000f;
            if(size==0)
                size = 5000f;

            ToastHelper.showToast(ShareDocumentActivity.this,"1 pages was prepared for sharing",Toast.LENGTH_SHORT);        }


        // String.format uses the default locale, so the decimal separator may be a comma, while
        // the surrounding labels stay fixed English text.
        String sBest = String.format("%.2f", size / 1024) + " MB";
        String sMiddle = String.format("%.2f", size*0.11f / 1024) + " MB";
        String sSmall = String.format("%.2f", size*0.04f / 1024) + " MB";


        final List<String> qualityList = new ArrayList<String>();
        qualityList.add("The Best ("+sBest+")");
        qualityList.add("Optimal ("+sMiddle+")");
        qualityList.add("Minimal size ("+sSmall+")");

        // Creating adapter for spinner
        final Spinner qualitySpinner = (Spinner) findViewById(R.id.file_size_spinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_share_activity, qualityList);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        qualitySpinner.setAdapter(dataAdapter);

        String sBestFinal = String.format("%.2f", size / 1024) + " MB";

        final float finalSize = size;
        // Each user choice maps spinner position to GalleryView.quality (0 to 2, 1 to 1, 2 to 0)
        // and saves it under "Quality" in MainScreen.settings. It also sets the compression flags
        // and updates the help text in GalleryView.pdfSettingsView, which must already be
        // inflated.
        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Skips the selection event fired when the adapter is first attached
            protected Adapter initializedAdapter = null;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The first callback after the adapter is attached is ignored by comparing adapter
                // instances. Restoring the stored quality below therefore does not rewrite the
                // settings or the help text.
                if (initializedAdapter != parent.getAdapter()) {
                    initializedAdapter = parent.getAdapter();
                    return;
                }

                // On selecting a spinner item
                String label = parent.getItemAtPosition(position).toString();

                if (position == 0)
                {
                    GalleryView.quality = 2;
                    SharedPreferences.Editor editor = MainScreen.settings.edit();
                    editor.putInt("Quality",GalleryView.quality);
                    editor.apply();
                    // Best keeps images uncompressed and leaves jpegQuality as it was.
                    GalleryView.compressImages = false;
                    String sSize = String.format("%.2f", finalSize / 1024) + " MB";
                    TextView tv = (TextView) GalleryView.pdfSettingsView.findViewById(R.id.pdfQualityTextView);
                    tv.setText(R.string.helpTheBest);
                }
                if (position == 1)
                {
                    GalleryView.quality = 1;
                    SharedPreferences.Editor editor = MainScreen.settings.edit();
                    editor.putInt("Quality",GalleryView.quality);
                    editor.apply();
                    GalleryView.compressImages = true;
                    // Optimal recompresses at JPEG quality 90, and Minimal below uses 50.
                    GalleryView.jpegQuality = 90;
                    String sSize = String.format("%.2f", finalSize*0.11f / 1024) + " MB";
                    TextView tv = (TextView) GalleryView.pdfSettingsView.findViewById(R.id.pdfQualityTextView);
                    tv.setText(R.string.helpOptimal);

                }
                if (position == 2)
                {
                    GalleryView.quality = 0;
                    SharedPreferences.Editor editor = MainScreen.settings.edit();
                    editor.putInt("Quality",GalleryView.quality);
                    editor.apply();
                    GalleryView.compressImages = true;
                    GalleryView.jpegQuality = 50;
                    String sSize = String.format("%.2f", finalSize*0.04f / 1024) + " MB";
                    TextView tv = (TextView) GalleryView.pdfSettingsView.findViewById(R.id.pdfQualityTextView);
                    tv.setText(R.string.helpMinimalSize);

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the stored quality without animation and applies the same compression flags the
        // listener would. A value outside 0 to 2 leaves the spinner on Best and the flags
        // untouched.
        if(GalleryView.quality==2)
        {
            qualitySpinner.setSelection(0,false);
            GalleryView.compressImages = false;
            String sSize = String.format("%.2f", size / 1024) + " MB";
        }
        if(GalleryView.quality==1)
        {
            qualitySpinner.setSelection(1,false);
            GalleryView.compressImages = true;
            GalleryView.jpegQuality = 90;
            String sSize = String.format("%.2f", size*0.11f / 1024) + " MB";

        }
        if(GalleryView.quality==0)
        {
            qualitySpinner.setSelection(2,false);
            GalleryView.compressImages = true;
            GalleryView.jpegQuality = 50;
            String sSize = String.format("%.2f", size*0.04f / 1024) + " MB";
        }





        //-------- Share stuff----------------
        if(shareMode == ShareMode.MAIN_MENU) {
            // MAIN_MENU uses docName as it stands. MAIN_MENU_ONE_IMAGE appends the zero-based
            // shareIndex, and every other mode appends the one-based selectedPosition, so docName
            // "Scan" with selectedPosition 2 gives "Scan_3".
            et.setText(GalleryView.docName);
        } else if (shareMode == ShareMode.MAIN_MENU_ONE_IMAGE ) {
            et.setText(GalleryView.docName+"_"+GalleryView.shareIndex);
        } else {
            et.setText(GalleryView.docName+"_"+Integer.toString(GalleryView.selectedPosition + 1));
        }

        String shareSubject = et.getText().toString();

        ArrayList<ShareTarget> selectTargets = new ArrayList<ShareTarget>();
        ArrayList<ShareTarget> priorityTargets = new ArrayList<ShareTarget>();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "test");
        sendIntent.setType("*/*");

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(sendIntent, 0);

        // Each matching app becomes a ShareTarget holding its label, icon and ResolveInfo. Apps
        // whose label equals one of four fixed names are also gathered into priorityTargets. The
        // app matching the first of those names is left out of the general list.
        for (ResolveInfo app : appsList) {
            ShareTarget target = new ShareTarget(app.loadLabel(pm).toString(), app.loadIcon(pm), app);
            if(!target.label.contentEquals("Gmail")||target.label.contentEquals("Dropbox")) {
                selectTargets.add(target);
            }
            if (target.label.contentEquals("Gmail"))
                priorityTargets.add(target);
            if (target.label.contentEquals("Dropbox"))
                priorityTargets.add(target);
            if (target.label.contentEquals("Mail"))
                priorityTargets.add(target);
            if (target.label.contentEquals("Drive"))
                priorityTargets.add(target);
        }

        // Both lists are ordered by ShareTargetComparator, and the priority list is then inserted
        // at the front, so those apps appear first.
        Collections.sort(selectTargets, new ShareTargetComparator());
        Collections.sort(priorityTargets,new ShareTargetComparator());
        selectTargets.addAll(0,priorityTargets);

            // The SD card entry goes to index 0, ahead of every app, and carries no ResolveInfo.
            // The theme-taking getDrawable overload exists only from API 21, hence the version
            // split.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                addSdCardTarget(selectTargets);
            }
            else {
                Drawable icon = getResources().getDrawable(R.drawable.sdcardshare);
                ShareTarget target = new ShareTarget("SD card", icon, null);
                selectTargets.add(0, target);
            }

        shareListView = (ListView) findViewById(R.id.ggListView);
        ShareTargetAdapter shareAdapter = new ShareTargetAdapter(this, selectTargets);
        shareListView.setAdapter(shareAdapter);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void addSdCardTarget(ArrayList<ShareTarget> selectTargets) {
        Drawable icon = getResources().getDrawable(R.drawable.sdcardshare, this.getBaseContext().getTheme());
        ShareTarget target = new ShareTarget("SD card", icon, null);
        selectTargets.add(0,target);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(logTag, "The onStart() event");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The animated blue line runs only when a connection exists and MainScreen.proVersion is
        // false. Otherwise it is stopped and hidden on every resume.
        if(!ConnectivityHelper.isConnected(this) || MainScreen.proVersion) {
            blueLineHelper.stop();
            blueLineHelper.hide();
        } else {
            blueLineHelper.start();
            blueLineHelper.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "The onPause() event");
    }

  /* The activity is no longer visible (it is now "stopped") */

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "The onStop() event");
    }

    /* The activity is about to be destroyed. */

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "The onDestroy() event");
    }

    /**
     * In SHARE_VIEW the activity is finished before the default back handling runs. Other modes
     * rely on that default alone.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(this.shareMode==ShareMode.SHARE_VIEW) {
                this.closeActivity();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    String logTag = "Android : ";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the text in the static title before passing it to the support action bar. A null
     * newTitle throws at toString.
     */
    @Override
    public void setTitle(CharSequence newTitle) {
        title = newTitle.toString();
        getSupportActionBar().a(title);
    }

    /**
     * The home arrow takes the same back path as tapping the title. Every other item goes to the
     * default handling, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.handleBack();
                break;


            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
