/*
 * Lists the OCR languages with their download status and manages the default one. Tapping a
 * downloaded language makes it the default; tapping one that is not downloaded enqueues a
 * DownloadManager request into the tessdata folder. A long press on a downloaded language offers
 * to delete its file. A spinner holds the downloaded languages with the default selected, and
 * every change is saved through SettingsStore. The start_from extra decides where back and apply
 * go: settings mode saves, OCR mode returns to OCRCropActivity or goes on to OCRRecognizeActivity,
 * and multi mode returns to MultyPageOCRActivity or goes on to MultyOCRProcessActivity. After a
 * finished download or a deletion, the adapter is rebuilt from OcrLanguages.getLanguageStatuses()
 * and the spinner is refreshed.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.CustomActivities.AdBannerAndToolbarActivity;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.OcrLanguages;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.AlertDialogHelper;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

import java.io.File;

public class OCRLanguageActivity extends AdBannerAndToolbarActivity {

    /**
     * Holds the status of each language. The spinner's positions index into this adapter's
     * downloaded-language list.
     */
    private OCRLanguageDownloadAdapter adapter;

    public static final String START_FROM = "start from";
    public static final String START_FROM_SETTINGS = "settings";
    public static final String START_FROM_OCR = "ocr";
    public static final String START_FROM_MULTY_OCR = "multy ocr";
    /**
     * One of the START_FROM_* values. It chooses the targets of back and apply.
     */
    String start_from;
    public static final String ORIGINAL_IMAGE_PATH_KEY = "ocr crop original image";//original bitmap
    public static final String IMAGE_ID_KEY = "image id";
    /**
     * Kept only so OCR mode can hand it back to OCRCropActivity.
     */
    private static String path_to_original_image = null;
    public static int image_id;

    private Spinner spinner;
    /**
     * Static and volatile. It is set after a request is enqueued, cleared when that download
     * completes or enqueuing fails, and reset in onCreate.
     */
    private static volatile boolean is_downloading = false;

    /**
     * Looks up the language by the given name. Its default code becomes the file name up to the
     * first '.', so "eng.traineddata" gives "eng". The file name must contain a '.'. The display
     * name is also stored, and both are saved.
     */
    private void change_ocr_lang_global_settings(final String selected_name){
        final OcrLanguages.OcrLanguage ls = OcrLanguages.getLanguageByCode(selected_name);
        OcrLanguages.defaultLanguageCode = ls.fileName.substring(0, get_char_pos(ls.fileName, '.'));
        OcrLanguages.defaultLanguageName = ls.displayName;

        SettingsStore.saveOcrLanguage();
    }

    /**
     * Acts only when the deleted file belonged to the default language.
     */
    private void check_current_lang_data(final boolean is_deleted_default){
        if(is_deleted_default) {
            // Deleting the default language leaves it pointing at a missing file. With nothing
            // left, the user is told to download one; otherwise the default moves to English if
            // it is downloaded, else to the first downloaded language.
            final int downloaded_langs_count = adapter.get_downloaded_languages().length;
            if(downloaded_langs_count == 0)
                show_zero_downloaded_langs_dialog();
            else
                change_ocr_lang_global_settings(adapter.get_id_of_download_language("English") >= 0 ? "English" : adapter.get_downloaded_languages()[0]);
        }
    }

    /**
     * Order matters here. The adapter is refreshed from disk first, so both the choice of a new
     * default and the rebuilt spinner see the language as gone. The method returns true when an
     * exception occurs (after showing an error toast), and false otherwise.
     */
    private boolean delete_impl(final String path_to_lang_file, final boolean is_deleted_default){
        try {
            File file = new File(path_to_lang_file);
            file.delete();

            adapter.update_data(OcrLanguages.getLanguageStatuses());

            check_current_lang_data(is_deleted_default);
            update_spinner();
        }catch (Exception ex) {
            ex.printStackTrace();
            ToastHelper.showResToastOnUiWithDuration(this, R.string.error, Toast.LENGTH_SHORT);
            return true;
        }
        return  false;
    }

    private void delete_lang_data(final int id){

        final OcrLanguages.OcrLanguage ls = OcrLanguages.getLanguageByIndex(id);

        // Location of the language file under the hidden app folder on external storage.
        final String path_to_lang_file = AppFolders.externalStorageDir + "/" + AppFolders.hiddenAppFolderName + "/tessdata/" + "tesseract-ocr/tessdata/" + ls.fileName;

        // Deleting the current default gets a stronger warning. Passing true then makes
        // delete_impl choose a new default.
        if(ls.displayName.contentEquals(OcrLanguages.defaultLanguageName)){
            AlertDialogHelper.showTextChoiceDialog(this, getString(R.string.action_delete)+" "+getString(R.string.language),
                    getString(R.string.delete_lang_anyway) + ls.displayName + " ?", R.string.Yes, R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delete_impl(path_to_lang_file, true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }, null);
        }else {
            AlertDialogHelper.showTextChoiceDialog(this, getString(R.string.action_delete)+" "+getString(R.string.language),
                    getString(R.string.action_delete)+" "+getString(R.string.permanently)+": " + ls.displayName + " ?", R.string.Yes, R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delete_impl(path_to_lang_file, false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }, null);
        }
    }


    /**
     * Enqueues a download of one language file and shows a spinner dialog. A broadcast receiver
     * then refreshes the list and spinner when the download completes.
     */
    private void download_core(final String download_link, final String display_name, final String file_name){
        // DOWNLOAD NEW
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request;
        request = new DownloadManager.Request(Uri.parse(download_link));

        //Setting description of request
        request.setDescription(getString(R.string.OCRAddingNewLanguage));

        //Setting title of request
        request.setTitle(display_name);

        // HONEYCOMB is API 11. Media scanning and the completion notification are only requested
        // from that level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        //Set the destination for the downloaded file within the public external storage (a file
        // destination: since Android 10 a public-dir destination must be one of the standard folders)
        File tessdata_dir = new File(OCRcontrollerNew.tessdataDir());
        // Creates the folder, if needed, before the request is enqueued.
        tessdata_dir.mkdirs();
        request.setDestinationUri(Uri.fromFile(new File(tessdata_dir, file_name)));

        // Identifies this request in the completion broadcasts.
        final long downloadId = downloadManager.enqueue(request);

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getString(R.string.OCRDownload));
        progressDialog.setMessage(display_name + "." +getString(R.string.please_wait)+" ...");
        progressDialog.show();

        // A new receiver is registered for every download. It reacts to this request's completed
        // download only, and unregisters itself then.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent){
                // The default value is this request's id, so a broadcast without the id extra is
                // treated as this download.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId) != downloadId) return;
                unregisterReceiver(this);
                is_downloading = false;
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.hide();
                ToastHelper.showTextToastOnUiWithDurationAndGravity(OCRLanguageActivity.this, getString(R.string.selectLanguage), Toast.LENGTH_LONG, Gravity.CENTER);
                // Once the activity is destroyed, the toast still shows, but the adapter and
                // spinner are left alone.
                if(isDestroyed())return;

                adapter.update_data(OcrLanguages.getLanguageStatuses());
                update_spinner();
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }
    /**
     * Returns the index of the first '.' in content_str, or -1 when there is none. For
     * "eng.traineddata" it returns 3.
     */
    private int get_char_pos(final String content_str, final char char_to_get_pos) {
        for (int i = 0; i < content_str.length(); i++) {
            if (content_str.charAt(i) == '.')
                return i;
        }
        return -1;
    }

    private void show_zero_downloaded_langs_dialog(){
        AlertDialogHelper.showMessageDialog(this, R.string.nothing_to_select, R.string.download_any_lang);
    }
    /**
     * The list position is used directly as the index into OcrLanguages. Without active network
     * info, a no-internet dialog is shown instead.
     */
    private void start_download_new_language(final int id){

        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {

            try {
                final OcrLanguages.OcrLanguage ls = OcrLanguages.getLanguageByIndex(id);
                download_core(ls.downloadUrl, ls.displayName, ls.fileName);

                // The flag is only set once download_core has enqueued the request. Any exception
                // from the lookup or enqueue is printed and clears the flag.
                is_downloading = true;
            } catch (Exception e) {
                e.printStackTrace();
                is_downloading = false;
            }
        }else{
            AlertDialogHelper.showNoInternetDialog(this);
        }
    }

    /**
     * With no downloaded languages, the current-language row is hidden. Otherwise the spinner is
     * rebuilt from the downloaded names, with the default language selected.
     */
    private void update_spinner(){
        final String[] downloaded_lang_names_all = adapter.get_downloaded_languages();
        final int downloaded_langs_count = downloaded_lang_names_all.length;
        if(downloaded_langs_count == 0) {
            findViewById(R.id.curr_lang_rl).setVisibility(View.GONE);
        }else {
            final CustomSpinnerAdapter sp_adapter = new CustomSpinnerAdapter(this, R.layout.ocr_spinner_item, downloaded_lang_names_all);
            spinner.setAdapter(sp_adapter);
            spinner.setSelection(adapter.get_id_of_download_language(OcrLanguages.defaultLanguageName));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Makes the picked language the default and saves it.
                    change_ocr_lang_global_settings(adapter.get_downloaded_languages()[position]);
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            findViewById(R.id.curr_lang_rl).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the path and id so the crop screen can reload the original image.
     */
    public void backToOCRCropActivity(){
        Intent intent = new Intent(this, OCRCropActivity.class);
        intent.putExtra(OCRCropActivity.ORIGINAL_IMAGE_PATH_KEY, path_to_original_image);
        intent.putExtra(OCRCropActivity.IMAGE_ID_KEY, image_id);
        startActivity(intent);
        finish();
    }
    public void backToMultiOCR(){
        startActivity(new Intent(this, MultyPageOCRActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            start_from = bundle.getString(START_FROM);
            path_to_original_image = bundle.getString(ORIGINAL_IMAGE_PATH_KEY);
            image_id = bundle.getInt(IMAGE_ID_KEY);
        }else{
            // An intent with no extras is treated as opened from settings.
            start_from = START_FROM_SETTINGS;
            path_to_original_image = null;
        }

        // The flag is static, so each new instance starts it cleared.
        is_downloading = false;

        setContentView(R.layout.ocr_language_download_activity_layout);


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int H = dm.heightPixels;
        final int W = dm.widthPixels;
        LinearLayout bottomLayout = findViewById(R.id.bottom_layout);
        // The bottom bar takes the same share of screen height as on the camera and crop screens.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (H * CameraAlrenoActivity.bottomPanelRatio));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(lp);

        ((TextView)findViewById(R.id.curr_lang_tv)).setText(getString(R.string.current)+" "+getString(R.string.language)+":");

        final ListView listView = findViewById(R.id.languages_lv);
        // The adapter is built from the same status list OcrLanguages indexes, so list positions
        // double as language indices.
        adapter = new OCRLanguageDownloadAdapter(this, R.layout.ocr_language_list_item, OcrLanguages.getLanguageStatuses());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final OCRLanguageStatusModel item = adapter.get_item(position);
                if(item.is_downloaded)
                {
                    change_ocr_lang_global_settings(item.language_name);
                    // Keeps the spinner in step with a default chosen from the list.
                    spinner.setSelection(adapter.get_id_of_download_language(OcrLanguages.defaultLanguageName));
                }
                else{
                    start_download_new_language(position);
                }
            }
        });
        // A long press on a downloaded language (its row shows the delete icon) offers to delete it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!adapter.get_item(position).is_downloaded) return false;
                delete_lang_data(position);
                return true;
            }
        });
        listView.setAdapter(adapter);

        spinner = findViewById(R.id.curr_langugage_sp);
        // A new drawable is built from the background's constant state and tinted white, so the
        // original instance keeps its colour.
        Drawable drawable = spinner.getBackground().getConstantState().newDrawable();
        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= 16)
            spinner.setBackground(drawable);
        else
            spinner.setBackgroundDrawable(drawable);
        update_spinner();

        ((BcgButtonView)findViewById(R.id.back_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // Settings mode saves. OCR and multi modes start their previous screen. finish
                // runs in every case.
                if(start_from.contentEquals(START_FROM_SETTINGS))
                    SettingsStore.saveOcrLanguage();

                if(start_from.contentEquals(START_FROM_OCR))
                    backToOCRCropActivity();

                if(start_from.contentEquals(START_FROM_MULTY_OCR))
                    backToMultiOCR();

                finish();
            }
        });
        ((BcgButtonView)findViewById(R.id.apply_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // OCR and multi modes need at least one downloaded language before moving on.
                // Otherwise a dialog appears and the screen stays open. Settings mode only saves.
                if(start_from.contentEquals(START_FROM_OCR)) {
                    int downloaded_langs_count = adapter.get_downloaded_languages().length;
                    if(downloaded_langs_count == 0) {
                        show_zero_downloaded_langs_dialog();
                        return;
                    }
                    startActivity(new Intent(OCRLanguageActivity.this, OCRRecognizeActivity.class));
                }
                else {
                    if(start_from.contentEquals(START_FROM_MULTY_OCR)) {
                        int downloaded_langs_count = adapter.get_downloaded_languages().length;
                        if(downloaded_langs_count == 0) {
                            show_zero_downloaded_langs_dialog();
                            return;
                        }
                        startActivity(new Intent(OCRLanguageActivity.this, MultyOCRProcessActivity.class));
                    }
                    else
                        SettingsStore.saveOcrLanguage();
                }

                finish();
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key gets the same save or navigation as the back button. The key is then passed
        // on to the default handling.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            if(start_from.contentEquals(START_FROM_SETTINGS))
                SettingsStore.saveOcrLanguage();
            if(start_from.contentEquals(START_FROM_OCR))
                backToOCRCropActivity();
            if(start_from.contentEquals(START_FROM_MULTY_OCR))
                backToMultiOCR();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows str for a long duration on a black background, anchored to parent_layout.
     */
    public void showLanguageSelectSnackbar(final String str, final View parent_layout){
        Snackbar snackbar = Snackbar.make(parent_layout, str, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        snackbar.show();
    }

}
