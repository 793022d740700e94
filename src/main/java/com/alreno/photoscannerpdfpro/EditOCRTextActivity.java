/*
 * Lets the user view and edit recognized text. It works on a single page, or, when opened from
 * MultyOCRProcessActivity, on a set of pages stepped through with prev/next menu items. onCreate
 * reads the text and index from the intent extras, sizes the bottom panel, wires the buttons and
 * fills textEditor. Each save-like action passes the current page's OCR text path and the editor
 * text to ExportManager.exportPdf. Leaving or switching pages first compares the editor with the
 * page's text file and asks whether to keep changes. In multi-page mode, sharing and saving to
 * storage go through a page-selection dialog, whose ticks collectSelectedText reads afterwards.
 */
package com.alreno.photoscannerpdfpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.alreno.photoscannerpdfpro.CustomActivities.ToolbarActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.OCRmanaging.MultyOCRProcessActivity;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.UI.OCRGridBuilder;
import com.alreno.photoscannerpdfpro.Utils.AlertDialogHelper;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.export.ExportManager;
import com.alreno.photoscannerpdfpro.export.FileNameGenerator;
import com.alreno.photoscannerpdfpro.export.TextFormatter;

import org.lanreren.core.BaseBrowserActivity;
import org.lanreren.core.MainBrowserActivity;

public class EditOCRTextActivity extends ToolbarActivity {

    /**
     * True only when the launching screen was MultyOCRProcessActivity; it decides whether
     * currentIndex indexes pageIds or is itself passed to AppFolders.getOcrTextPath.
     */
    private boolean fromMultiOcr;

    /**
     * Page ids received from the multi-page screen; the prev/next actions cycle through them, and
     * they are read only in multi-page mode.
     */
    private int[] pageIds;
    /**
     * Position in pageIds in multi-page mode, or the page's own id in single-page mode.
     */
    private int currentIndex;
    /**
     * Reused by every page-selection dialog; its flags array lines up index by index with pageIds.
     */
    private OCRGridBuilder gridBuilder = new OCRGridBuilder(false);
    private FloatingActionMenu shareMenu;

    /**
     * Two-button save prompt used by checkUnsavedChanges; the caller decides what each answer
     * does.
     */
    private void showSaveChangesDialog(DialogInterface.OnClickListener onInter, DialogInterface.OnClickListener onNo) {
        AlertDialogHelper.showChoiceDialog(this, R.string.save_changes,
                R.string.save_changes_message, R.string.Ok, R.string.No,
                onInter, onNo, null);
    }

    /**
     * Holds the page-selection dialog so dismissDialog can close it from either of its buttons.
     */
    private AlertDialog dialog;

    /**
     * Shows a grid of pageIds built by gridBuilder and runs onAccept only when the accept text is
     * tapped; cancel just closes. The selection stays in gridBuilder, so onAccept reads it
     * afterwards through collectSelectedText.
     */
    private void showChooseFilesDialog(Runnable onAccept) {
        dialog = new ProgressDialog(this);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.ocr_choose_text_files_dialog, null);

        LinearLayout pages_layout = (LinearLayout) dialogView.findViewById(R.id.scroll_layout);

        gridBuilder.build_grid(this, pages_layout, pageIds, new OCRGridBuilder.OnClickListenerCustom() {
            @Override
            public void onClick(int i, int page_id) {
            }
        });

        TextView cancelTV = (TextView)dialogView.findViewById(R.id.cancel_tv);

        TextView acceptTV = (TextView)dialogView.findViewById(R.id.accept_tv);
        acceptTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss before running the callback, because every caller's onAccept starts
                // either the file browser or the send chooser.
                dismissDialog();
                onAccept.run();
            }
        });
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        adb.setView(dialogView);
        dialog = adb.create();
        dialog.show();
    }

    /**
     * Returns true when it had to close the open share menu, which lets the Back key spend one
     * press on just that.
     */
    private boolean closeMenuIfOpen() {
        if (shareMenu.isOpened()) {
            shareMenu.toggle(true);
            return true;
        }
        return false;
    }

    private void setupButtons() {
        // Swaps the menu icon between close and share as the menu opens and shuts, since the
        // built-in icon animation is turned off in onCreate.
        shareMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    shareMenu.getMenuIconView().setImageResource(R.drawable.ic_close_small);
                } else {
                    shareMenu.getMenuIconView().setImageResource(R.drawable.ic_share_small);
                }
            }
        });
        // Done hands the current page's path and text to ExportManager.exportPdf and then finishes
        // without any prompt.
        findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenuIfOpen();
                // In multi-page mode the path comes from pageIds[currentIndex]; otherwise
                // currentIndex already is the page id. The handlers below repeat the same choice.
                String ocrTextPath = AppFolders.getOcrTextPath(fromMultiOcr ? pageIds[currentIndex] : currentIndex);
                ExportManager.exportPdf(EditOCRTextActivity.this, ocrTextPath, textEditor.getText().toString());
                finishActivity();
            }
        });
        // Passes the edit to exportPdf first, the same step the save prompt uses, and only then
        // starts the save-to-storage flow.
        findViewById(R.id.save_to_sd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMenu.toggle(true);
                String ocrTextPath = AppFolders.getOcrTextPath(fromMultiOcr ? pageIds[currentIndex] : currentIndex);
                ExportManager.exportPdf(EditOCRTextActivity.this, ocrTextPath, textEditor.getText().toString());
                saveToSdCard();
            }
        });
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMenu.toggle(true);
                String ocrTextPath = AppFolders.getOcrTextPath(fromMultiOcr ? pageIds[currentIndex] : currentIndex);
                ExportManager.exportPdf(EditOCRTextActivity.this, ocrTextPath, textEditor.getText().toString());
                shareText();
            }
        });
        ((BcgButtonView) findViewById(R.id.back_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                handleBack();
            }
        });
        ((BcgButtonView) findViewById(R.id.apply_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // The large share button repeats the share item's steps, but only closes the menu
                // if it is open.
                closeMenuIfOpen();
                String ocrTextPath = AppFolders.getOcrTextPath(fromMultiOcr ? pageIds[currentIndex] : currentIndex);
                ExportManager.exportPdf(EditOCRTextActivity.this, ocrTextPath, textEditor.getText().toString());
                shareText();
            }
        });
        ((BcgButtonView) findViewById(R.id.more_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // The text button repeats the save-to-storage item's steps without touching the
                // menu.
                String ocrTextPath = AppFolders.getOcrTextPath(fromMultiOcr ? pageIds[currentIndex] : currentIndex);
                ExportManager.exportPdf(EditOCRTextActivity.this, ocrTextPath, textEditor.getText().toString());
                saveToSdCard();
            }
        });
    }

    /**
     * Joins the text files of every page ticked in the selection grid, each followed by a newline,
     * in pageIds order. With pageIds {3,5,7} and flags {true,false,true} the result is page 3's
     * text, a newline, page 7's text and a newline. With nothing ticked it is empty.
     */
    private String collectSelectedText () {
        boolean[] flags = gridBuilder.getFlagsArray();
        String exportText = "";
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                exportText += TextFormatter.readText(AppFolders.getOcrTextPath(pageIds[i])) +"\n";
            }
        }
        return exportText;
    }
    /**
     * Only multi-page mode asks which pages to include before opening the file browser.
     */
    private void saveToSdCard() {
        if (fromMultiOcr) {
            showChooseFilesDialog(new Runnable() {
                @Override
                public void run() {
                    openBrowserForSave();
                }
            });
        } else openBrowserForSave();
    }
    /**
     * Sets the static export format and browser state before starting the browser.
     * showRenameDialog switches on the same ExportManager.format to pick its default name and save
     * branch.
     */
    private void openBrowserForSave() {
        ExportManager.format = ExportManager.ExportFormat.SAVE_TXT;
        MainBrowserActivity.wantShowTXT();
        BaseBrowserActivity.stateOfBrowse = BaseBrowserActivity.nameOftargetUseBrowser.SAVE_TXT;
        Intent i = new Intent(this, MainBrowserActivity.class);
        startActivity(i);
    }

    /**
     * Sends the text through the system share chooser, started from the static currentActivity.
     * launchCount is set to 2, a value PrintDialogActivity checks to show its guidance toast and
     * finish.
     */
    private void sendText(String exportText) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TEXT, exportText);
        SettingsStore.launchCount = 2;
        Activity activity_br = EditOCRTextActivity.currentActivity;
        activity_br.startActivity(Intent.createChooser(intent, activity_br.getString(R.string.OCRSendText)));

    }
    /**
     * Multi-page mode shares the joined text of the chosen pages; single-page mode shares the
     * editor text as it stands, unsaved edits included.
     */
    private void shareText() {
        if (fromMultiOcr) {
            showChooseFilesDialog(new Runnable() {
                @Override
                public void run() {
                    sendText(collectSelectedText());
                }
            });
        } else {
            sendText(textEditor.getText().toString());
        }
    }

    /**
     * Runs onDone straight away when the editor matches the page's text file; otherwise it asks
     * first. Both answers still run onDone, and Ok first passes the new text to exportPdf. It
     * reads pageIds[currentIndex], and it is reached from the prev/next menu items that exist only
     * in multi-page mode.
     */
    private void checkUnsavedChanges(Runnable onDone) {
        String oldText = TextFormatter.readText(AppFolders.getOcrTextPath(pageIds[currentIndex]));
        String newText = textEditor.getText().toString();

        if (!oldText.contentEquals(newText)) {
            showSaveChangesDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String ocrTextPath = AppFolders.getOcrTextPath(fromMultiOcr ? pageIds[currentIndex] : currentIndex);
                    ExportManager.exportPdf(EditOCRTextActivity.this, ocrTextPath, newText);
                    onDone.run();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDone.run();
                }
            });
        } else onDone.run();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void finishActivity() {
        AppData.logError(AppData.logTag, "OnInterFinished callback");
        finish();
    }

    /**
     * Shows the page id 1-based against the whole document: a pageIds[currentIndex] of 4 with 10
     * pages in DocumentSession gives "   5/10" plus the page word. It is set both as the activity
     * title and on toolbar_tv when that view exists.
     */
    private void updateTitle() {
        if (fromMultiOcr) {
            setTitle("   " + (pageIds[currentIndex] + 1) + "/" + DocumentSession.pages.size() + " " + getString(R.string.page));
            if (toolbar_tv != null) {
                toolbar_tv.setText("   " + (pageIds[currentIndex] + 1) + "/" + DocumentSession.pages.size() + " " + getString(R.string.page));
            }
        }
    }

    private void showNextPage() {
        currentIndex++;
        // Wraps past the last id to the first: with 3 ids, index 2 becomes 3 and then 0.
        currentIndex = currentIndex >= pageIds.length ? 0 : currentIndex;
        // Reloads from the page's file, so the editor shows the stored text; checkUnsavedChanges
        // has already dealt with any edits.
        currentText = TextFormatter.readText(AppFolders.getOcrTextPath(pageIds[currentIndex]));
        textEditor.setText(currentText);
        updateTitle();
    }

    private void showPrevPage() {
        // Wraps before the first id to the last: with 3 ids, index 0 becomes 2.
        currentIndex = (currentIndex - 1) < 0 ? pageIds.length - 1 : currentIndex - 1;
        currentText = TextFormatter.readText(AppFolders.getOcrTextPath(pageIds[currentIndex]));
        textEditor.setText(currentText);
        updateTitle();
    }

    /**
     * Prefills a free file name chosen by the current export format; on Ok only SAVE_TXT writes
     * anything, to AppFolders.documentName plus the typed name plus .txt.
     */
    public void showRenameDialog() {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(currentActivity);
        View mView = layoutInflaterAndroid.inflate(R.layout.renamedocumentform, null);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
        alertDialogBuilder.setTitle(R.string.renameDocumentFormName);
        alertDialogBuilder.setView(mView);

        final EditText newDocumentNameEditText = (EditText) mView.findViewById(R.id.newDocumentName);

        final String name;
        // Each format looks for a free name in its own folder; any other format sets null, which
        // leaves the field empty.
        switch (ExportManager.format) {
            case SAVE_TXT:
                name = FileNameGenerator.findFreeFileName(AppFolders.documentName, "New Text", "txt");
                break;
            case SAVE_JPG:
                name = FileNameGenerator.findFreeFileName(AppFolders.backupPath, "New Image", "jpg");
                break;
            case SAVE_PDF:
                name = FileNameGenerator.findFreeFileName(AppFolders.ocrLanguageName, "New Page", "pdf");
                break;
            default:
                name = null;
                break;
        }
        newDocumentNameEditText.setText(name);

        alertDialogBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (ExportManager.format) {
                    case SAVE_TXT:
                        // Multi-page mode saves the pages ticked in the last selection dialog, not
                        // the editor text.
                        String text = fromMultiOcr ? collectSelectedText() : textEditor.getText().toString();
                        String path = AppFolders.documentName + newDocumentNameEditText.getText().toString() + ".txt";
                        ExportManager.exportPdf(EditOCRTextActivity.this, path, text);
                        ToastHelper.showTextToastOnUi(EditOCRTextActivity.this, "Succesfully save .txt to: " + path);
                        break;
                    case SAVE_JPG:
                        break;
                    case SAVE_PDF:
                        break;
                }
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Shared exit path for the Back key, the toolbar text, Home and the back button. It leaves at
     * once if the editor matches the stored file. Otherwise Ok passes the new text to exportPdf
     * and No drops it, and both then finish.
     */
    public void handleBack() {
        String oldText = TextFormatter.readText(AppFolders.getOcrTextPath(fromMultiOcr ? pageIds[currentIndex] : currentIndex));
        String newText = textEditor.getText().toString();
        if (oldText.contentEquals(newText)) {
            finishActivity();
            return;
        }
        AlertDialogHelper.showChoiceDialog(this, R.string.save_changes, R.string.save_changes_message,
                R.string.Ok, R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String ocrTextPath = AppFolders.getOcrTextPath(fromMultiOcr ? pageIds[currentIndex] : currentIndex);
                ExportManager.exportPdf(EditOCRTextActivity.this, ocrTextPath, newText);
                finishActivity();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivity();
            }
        }, null);
    }
    public EditText textEditor;
    /**
     * Static handle to the live editor, used by sendText and showRenameDialog; onDestroy clears it
     * only if it still points at this instance.
     */
    public static Activity currentActivity;
    public static DisplayMetrics displayMetrics;
    /**
     * Text of the shown page; it is set from the extras and replaced when moving between pages.
     */
    public static String currentText;
    @Override
    public void onCreate( Bundle save ) {
        super.onCreate(save);

        // Get data from previous activity
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentText = extras.getString("ocr text");
            currentIndex = extras.getInt("ocr text id");
            // came_from is inherited from ToolbarActivity; with no extras, fromMultiOcr stays
            // false.
            fromMultiOcr = came_from != null && came_from.contentEquals(MultyOCRProcessActivity.class.getSimpleName());
            if (fromMultiOcr) {
                pageIds = extras.getIntArray("ocr multy ids");
                // In multi-page mode the text passed in is replaced by the page read from its
                // file.
                currentText = TextFormatter.readText(AppFolders.getOcrTextPath(pageIds[currentIndex]));
            }
        }

        currentActivity = this;

        setContentView(R.layout.editocrtextactivity);

        // get screen data
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // The bottom panel height is a fixed share of the screen height, truncated to int: a
        // 1920-pixel screen and a ratio of 0.1 give 192 pixels.
        int btnPanelHeight = (int) (metrics.heightPixels * CameraAlrenoActivity.bottomPanelRatio);

        LinearLayout bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnPanelHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottom_layout.setLayoutParams(params);

        // shareMenu must be found before setupButtons runs, because its handlers use it.
        shareMenu = (FloatingActionMenu) findViewById(R.id.share_menu_btn);
        shareMenu.setIconAnimated(false);
        shareMenu.setClosedOnTouchOutside(true);

        if (fromMultiOcr) {
            updateTitle();
        } else {
            setTitle(getResources().getString(R.string.action_back));
            RelativeLayout.LayoutParams toolbarParams = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
            // Single-page mode collapses the toolbar to zero height instead of showing a page
            // counter.
            toolbarParams.height = 0;
            toolbar.setLayoutParams(toolbarParams);
        }

        if (toolbar != null) {
            toolbar_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    //closing activity
                    handleBack();
                }
            });

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        // The handlers read textEditor only when tapped, so assigning it below is still in time.
        setupButtons();

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //getting the reference of the EditText
        textEditor = (EditText) findViewById(R.id.editOCRText);

        //configuring the EditText
        textEditor.setText(currentText);
        textEditor.setBackgroundColor(getResources().getColor(R.color.white));

        ((BcgButtonView)findViewById(R.id.apply_btn)).setImageResource(R.drawable.share_160_active, R.drawable.share_160);
        ((BcgButtonView)findViewById(R.id.more_btn)).setImageResource(R.drawable.txt_96, R.drawable.txt_active_96);
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced the static reference, so it is cleared only
        // when it is this one.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
        // The prev/next menu is inflated only for the multi-page screen, so those items never
        // reach onOptionsItemSelected otherwise.
        if (came_from != null && came_from.contentEquals(MultyOCRProcessActivity.class.getSimpleName())) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.action_bar_edit_ocr_activity, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back key closes the share menu first, otherwise asks to save changes
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeMenuIfOpen()) {
                return true;
            }
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Runnable r;
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                return true;
            case R.id.to_prev:
                closeMenuIfOpen();
                r = new Runnable() {
                    @Override
                    public void run() {
                        showPrevPage();
                    }
                };
                break;
            case R.id.to_next:
                closeMenuIfOpen();
                r = new Runnable() {
                    @Override
                    public void run() {
                        showNextPage();
                    }
                };
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Prev and next wait for checkUnsavedChanges, so edits on the current page can be kept
        // before the editor is refilled.
        checkUnsavedChanges(r);
        return true;
    }
}
