/*
 * Shows the app's scan and PDF settings as tappable rows, reading current values from
 * SettingsStore and PdfSettings and writing changes back to both. onCreate inflates the layout,
 * measures the screen width and calls bindViews to wire each row. onResume calls refreshSettings
 * so every row text and switch is redrawn from stored state, including after returning from the
 * language or folder screens launched here. Choice settings open a radio dialog that records the
 * picked position in a field and saves it only on Apply, while Cancel redraws the stored value.
 * The toolbar's reset button clears the whole preference file and reloads defaults.
 */
package com.alreno.photoscannerpdfpro.Settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.CustomActivities.ToolbarActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.OCRmanaging.OCRLanguageActivity;
import com.alreno.photoscannerpdfpro.R;

import org.lanreren.core.BaseBrowserActivity;
import org.lanreren.core.MainBrowserActivity;

public class SettingsActivity extends ToolbarActivity {

    /**
     * These views are looked up in bindViews and stay null until it runs, so refreshSettings must
     * only be called after onCreate has bound them.
     */
    public TextView autoFilterText, orientationText, pageSizeText, qualityText, ocrLanguageText, pdfPathText;
    public Switch batchModeSwitch, autoCropSwitch;

    /**
     * Zero-based radio positions picked in the open dialog; they live on between dialogs.
     * screenWidth is set once in onCreate and sizes every dialog to 80% of it.
     */
    public int autoFilterIndex = 0, pageSizeIndex = 2, qualityIndex = 2, screenWidth = 0;

    /**
     * Needs setContentView to have run first. Each row layout is clickable as a whole: switch rows
     * only toggle their switch, so the switch's own listener does the saving, while the other rows
     * open a dialog or another activity.
     */
    public void bindViews()
    {
        //BatchMode
        batchModeSwitch = (Switch) findViewById(R.id.settingsBatchModeSwitch);
        ((LinearLayout)findViewById(R.id.batchLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling fires the checked-change listener below, so a tap on the row and a tap
                // on the switch save through one path.
                batchModeSwitch.setChecked(!batchModeSwitch.isChecked());
            }
        });
        // Updates both the in-memory flag and the "BatchModeNew" key, which refreshSettings reads
        // back; the final log re-reads the key, which already holds the new value because apply()
        // updates memory at once.
        batchModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    SettingsStore.batchModeEnabled = false;
                    SettingsStore.saveBoolean("BatchModeNew", false);
                    AppData.logError("write", Boolean.toString(false));
                }
                else {
                    SettingsStore.batchModeEnabled = true;
                    SettingsStore.saveBoolean("BatchModeNew", true);

                    AppData.logError("write", Boolean.toString(true));
                }
                AppData.logError("wrote", Boolean.toString(SettingsStore.getBooleanSetting("BatchModeNew", false)));
            }
        });

        //Auto-filter
        autoFilterText = (TextView) findViewById(R.id.settingsAutoFilter);
        ((LinearLayout)findViewById(R.id.filterLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFiltersDialog();
            }
        });

        //Auto-Correct
        autoCropSwitch = (Switch) findViewById(R.id.settingsAutoCropSwitch);
        ((LinearLayout)findViewById(R.id.autocropLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCropSwitch.setChecked(!autoCropSwitch.isChecked());
            }
        });
        // Unlike batch mode, the new state goes straight into the flag and the "Autocorrect" key
        // with no branching.
        autoCropSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.autocorrectEnabled = isChecked;
                SettingsStore.saveBoolean("Autocorrect", isChecked);
            }
        });

        //language
        ocrLanguageText = (TextView) findViewById(R.id.settingsOCRLanguage);
        ((LinearLayout)findViewById(R.id.languageLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a "start from" extra of "settings"; the language row is redrawn from
                // OcrLanguages.defaultLanguageName when this screen resumes.
                Intent intent = new Intent(SettingsActivity.this, OCRLanguageActivity.class);
                intent.putExtra("start from", "settings");
                startActivity(intent);
            }
        });

        //pdf path
        pdfPathText = (TextView) findViewById(R.id.settingsPDFPath);
        ((LinearLayout)findViewById(R.id.pathLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path row is redrawn from AppFolders.pdfPath when this screen comes back to
                // the foreground.
                openPathChooser();
            }
        });

        //page orientation
        orientationText = (TextView) findViewById(R.id.settingsPDFPageOrientation);
        ((LinearLayout)findViewById(R.id.orientationLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the two orientations on each tap with no dialog; the static field,
                // the label and the "PageOrientation" key change together.
                if (PdfSettings.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    PdfSettings.orientation = Configuration.ORIENTATION_LANDSCAPE;
                    orientationText.setText(R.string.helpScreenOrientationLandscape);
                    PdfSettings.orientation = Configuration.ORIENTATION_LANDSCAPE;
                    SettingsStore.saveInt("PageOrientation", Configuration.ORIENTATION_LANDSCAPE);
                } else {
                    PdfSettings.orientation = Configuration.ORIENTATION_PORTRAIT;
                    orientationText.setText(R.string.helpScreenOrientationPortrait);
                    PdfSettings.orientation = Configuration.ORIENTATION_PORTRAIT;
                    SettingsStore.saveInt("PageOrientation", Configuration.ORIENTATION_PORTRAIT);
                }
            }
        });

        //page format
        pageSizeText = (TextView) findViewById(R.id.settingsPDFPageSize);
        ((LinearLayout)findViewById(R.id.pagesizeLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page size picker; nothing is stored until Apply is pressed.
                showPageFormatsDialog();
            }
        });

        //quality
        qualityText = (TextView) findViewById(R.id.settingsPDFPageQuality);
        ((LinearLayout)findViewById(R.id.qualityLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQualityDialog();
            }
        });
    }

    public Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the toolbar lookup and bindViews, which both search it for
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        // Locks this screen to portrait whatever the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        toolbar = findViewById(R.id.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.action_settings);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon simply closes this screen; every change is already
                // saved as it is made.
                finish();
            }
        });

        // elevation for lollipop
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(40);

        //reset settings by button click
        toolbar.findViewById(R.id.reseSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a confirmation first, so a stray tap on the reset button changes nothing.
                showResetDialog();
            }
        });

        //getting screen width for further dialogs creation
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixel width used by all three choice dialogs, e.g. 1080 px gives dialogs 864 px wide.
        screenWidth = displayMetrics.widthPixels;

        //binding view elements
        bindViews();
    }

    @Override
    public void onResume() {
        // Runs after onCreate and on every return, so rows show values changed while this screen
        // was hidden.
        super.onResume();
        refreshSettings();
    }

    /**
     * Redraws every row from stored state: batch mode and auto-correct from preference keys, the
     * rest from static fields. setChecked only fires a switch listener when the state differs, and
     * then it re-saves the same value; the update*Text helpers also write their argument back into
     * the static they display, which here is the value it already holds.
     */
    public void refreshSettings()
    {
        //batch mode
        batchModeSwitch.setChecked(SettingsStore.getBooleanSetting("BatchModeNew", false));
        //auto filters
        updateFilterText(AppData.filterTypeToIndex(SettingsStore.autoFilterMode));

        //auto-correct
        autoCropSwitch.setChecked(SettingsStore.getBooleanSetting("Autocorrect", false));

        //pdf path
        pdfPathText.setText(AppFolders.pdfPath);

        //ocr language
        ocrLanguageText.setText(OcrLanguages.defaultLanguageName);

        //page orientation
        orientationText.setText(PdfSettings.orientation == Configuration.ORIENTATION_PORTRAIT ? R.string.helpScreenOrientationPortrait: R.string.helpScreenOrientationLandscape);

        //page format
        updatePageSizeText(PdfSettings.pageSize);

        //quality
        updateQualityText(PdfSettings.quality);
    }

    /**
     * Sets SettingsStore.autoFilterMode from the zero-based index through
     * AppData.indexToFilterType, then shows the label for positions 0 to 4, e.g. 2 shows
     * R.string.filtersBW. An index outside 0 to 4 leaves the label unchanged.
     */
    public void updateFilterText(int value) {
        SettingsStore.autoFilterMode = AppData.indexToFilterType(value);
        switch (value) {
            case 0:
                autoFilterText.setText(R.string.Off);
                break;
            case 1:
                autoFilterText.setText(R.string.filtersOriginal);
                break;
            case 2:
                autoFilterText.setText(R.string.filtersBW);
                break;
            case 3:
                autoFilterText.setText(R.string.filtersColour);
                break;
            case 4:
                autoFilterText.setText(R.string.filtersBWdewarped);
                break;
        }
    }

    /**
     * Stores value in PdfSettings.pageSize before choosing a label, so a value outside 1 to 6 is
     * still stored but leaves the old label showing.
     */
    public void updatePageSizeText(int value) {
        PdfSettings.pageSize = value;
        switch (value) {
            case 1:
                pageSizeText.setText(getString(R.string.settings_PDF_PageSize_Letter));
                break;
            case 2:
                pageSizeText.setText(getString(R.string.settings_PDF_PageSize_A4));
                break;
            case 3:
                pageSizeText.setText(getString(R.string.settings_PDF_PageSize_Legal));
                break;
            case 4:
                pageSizeText.setText(getString(R.string.settings_PDF_PageSize_A3));
                break;
            case 5:
                pageSizeText.setText(getString(R.string.settings_PDF_PageSize_A5));
                break;
            case 6:
                pageSizeText.setText(getString(R.string.settings_PDF_PageSize_BusinessCard));
                break;
            default:
                break;
        }
    }

    /**
     * Stores value in PdfSettings.quality first; only 0, 1 and 2 have labels, and any other value
     * keeps the old text.
     */
    public void updateQualityText(int value) {
        PdfSettings.quality = value;
        switch (value) {
            case 0:
                qualityText.setText(R.string.helpMinimalSize);
                break;
            case 1:
                qualityText.setText(R.string.helpOptimal);
                break;
            case 2:
                qualityText.setText(R.string.helpTheBest);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the filter picker from R.layout.filtersdialog. The radio listener only records the
     * picked position; Apply saves and applies it, Cancel re-applies the mode already in
     * SettingsStore, and dismissing by back or an outside tap saves nothing.
     */
    public void showFiltersDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.filtersdialog, null);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setView(view).setTitle(R.string.action_filters)
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateFilterText(AppData.filterTypeToIndex(SettingsStore.autoFilterMode));
                    }
                }).setPositiveButton(R.string.Apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved as the zero-based position, which loadPreferences turns back into
                        // a mode with AppData.indexToFilterType.
                        SettingsStore.saveInt("AutoFilter", autoFilterIndex);
                        updateFilterText(autoFilterIndex);

                        dialog.dismiss();
                    }
                }).create();
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radios);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup buttonViews, int i) {
                // This will get the radiobutton that has changed in its check state
                RadioButton checkedRadioButton = (RadioButton) buttonViews.findViewById(i);
                // This puts the value (true/false) into the variable
                boolean isChecked = checkedRadioButton.isChecked();
                // If the radiobutton that has changed in check state is now checked...
                if (isChecked) {
                    // The radio's position in the group is the filter index, so the child order in
                    // filtersdialog must match the cases in updateFilterText.
                    autoFilterIndex = radioGroup.indexOfChild(checkedRadioButton);
                    AppData.logError("current", Integer.toString(autoFilterIndex));
                }
            }
        });

        dialog.setCancelable(true);
        // A transparent window background leaves only the inflated view and the dialog style
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Right after showing, the radio of the current mode is checked; when that changes the
        // checked button it runs the listener above, so autoFilterIndex starts at the stored mode
        // and Apply with no new pick re-saves it.
        dialog.show();
        // Check the button of the current value
        ((RadioButton)radioGroup.getChildAt(AppData.filterTypeToIndex(SettingsStore.autoFilterMode))).setChecked(true);

        // Copies the window's current attributes and overrides only size and gravity: 80% of
        // screen width, height wrapping the content, centred.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (screenWidth * 0.8f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Same flow as the filter dialog, for PdfSettings.quality: radio positions 0 to 2 are the
     * quality values themselves.
     */
    public void showQualityDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.qualitydialog, null);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setView(view).setTitle(R.string.quality)
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateQualityText(PdfSettings.quality);
                    }
                }).setPositiveButton(R.string.Apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before updateQualityText, so the "Quality" key and
                        // PdfSettings.quality end up holding the same value.
                        SettingsStore.saveInt("Quality", qualityIndex);
                        updateQualityText(qualityIndex);

                        dialog.dismiss();
                    }
                }).create();
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radiosquality);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup buttonViews, int i) {
                // This will get the radiobutton that has changed in its check state
                RadioButton checkedRadioButton = (RadioButton) buttonViews.findViewById(i);
                // This puts the value (true/false) into the variable
                boolean isChecked = checkedRadioButton.isChecked();
                // If the radiobutton that has changed in check state is now checked...
                if (isChecked) {
                    // Position equals the quality value with no offset, unlike the page size
                    // dialog.
                    qualityIndex = radioGroup.indexOfChild(checkedRadioButton);
                }
            }
        });

        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The stored quality must be a valid child position of the group, because getChildAt is
        // indexed by it directly after showing.
        dialog.show();
        // Check the button of the current value
        ((RadioButton)radioGroup.getChildAt(PdfSettings.quality)).setChecked(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (screenWidth * 0.8f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Page size picker; unlike the other two dialogs, radio positions are zero-based while stored
     * sizes start at 1, so Apply adds 1 and the initial check subtracts 1.
     */
    public void showPageFormatsDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.pageformatsdialog, null);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setView(view).setTitle(R.string.helpPageSize)
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updatePageSizeText(PdfSettings.pageSize);
                    }
                }).setPositiveButton(R.string.Apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: picking the fifth radio gives pageSizeIndex 4, which is stored
                        // and displayed as 5, the A5 label.
                        SettingsStore.saveInt("PageSize", pageSizeIndex + 1);
                        updatePageSizeText(pageSizeIndex + 1);

                        dialog.dismiss();
                    }
                }).create();
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radiospagesize);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup buttonViews, int i) {
                // This will get the radiobutton that has changed in its check state
                RadioButton checkedRadioButton = (RadioButton) buttonViews.findViewById(i);
                // This puts the value (true/false) into the variable
                boolean isChecked = checkedRadioButton.isChecked();
                // If the radiobutton that has changed in check state is now checked...
                if (isChecked) {
                    pageSizeIndex = radioGroup.indexOfChild(checkedRadioButton);
                }
            }
        });
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The current size's radio is checked after showing, which also seeds pageSizeIndex
        // through the listener when it changes the selection.
        dialog.show();

        // Check the button of the current value (page sizes start at 1)
        ((RadioButton)radioGroup.getChildAt(PdfSettings.pageSize-1)).setChecked(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (screenWidth * 0.8f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
    }

    private void openPathChooser() {

        // The browser is set up through static fields rather than intent extras, so both calls
        // must come before startActivity.
        BaseBrowserActivity.stateOfBrowse = BaseBrowserActivity.nameOftargetUseBrowser.CHOOSE_PDF_PATH_FROM_SETTINGS;
        MainBrowserActivity.showOnlyDirectories();
        startActivity(new Intent(this, MainBrowserActivity.class));
    }

    /**
     * Asks for confirmation; Yes wipes the whole preference file, reloads defaults into the
     * statics and redraws the rows, while No does nothing.
     */
    public void showResetDialog() {
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle)).setMessage(getString(R.string.reset_settings))
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    // clear() is committed synchronously, so the reload right after it already
                    // sees an empty file and falls back to each default.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing all stored settings
                        SettingsStore.prefs.edit().clear().commit();
                        //reload all settings
                        SettingsStore.loadFromActivity(SettingsActivity.this);

                        // Runs after the reload so rows show the defaults, e.g. page size 2,
                        // quality 2, portrait and batch mode off.
                        refreshSettings();
                    }
                }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
