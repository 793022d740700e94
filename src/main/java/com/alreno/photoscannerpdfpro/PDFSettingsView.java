/*
 * Builds the settings screen for PDF output, camera, automatic processing and OCR options, and
 * manages downloadable OCR language data. initView inflates the layout, sizes rows and text from
 * the display metrics, fills each value label from static state in MainScreen, GalleryView and
 * Dimensions, and attaches a click handler to each row. Most rows change that shared static state,
 * write the same value into MainScreen.settings and rewrite their own label, keeping label, field
 * and stored preference in step. For OCR, a selector lists unpacked trained data files to pick or
 * delete, and a download list queues a system download, waits for its completion broadcast,
 * unpacks the archive on a background task and reopens the selector.
 */
package com.alreno.photoscannerpdfpro;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;

import java.io.File;
import java.io.IOException;

import org.lanreren.core.BaseBrowserActivity;
import org.lanreren.core.MainBrowserActivity;

/**
 * A RelativeLayout whose two constructors both do all their work in initView. The many public
 * static fields hand the option rows and labels of the most recently built instance to other
 * classes, and they are overwritten each time another instance is constructed.
 */
public class PDFSettingsView extends RelativeLayout {

    /**
     * Option row containers, assigned in initView from the inflated layout; each one is given full
     * width and rowHeight pixels of height there and gets its click handler at the same time.
     */
    public static LinearLayout pageOrientationOption;
    public static LinearLayout pageSizeOption;
    public static LinearLayout passwordOption;
    public static LinearLayout marginOption;
    public static LinearLayout qualityOption;
    public static LinearLayout deleteFastOption;
    public static LinearLayout cameraBatchModeOption;
    public static LinearLayout openPdfModeOption;
    public static LinearLayout ocrLanguageOption;
    public static LinearLayout autoFilterOption;
    public static LinearLayout autoCorrPerspOption;
    public static LinearLayout pathToSaveSdOption;
    public static LinearLayout pathToSavePdfOption;
    /**
     * Labels showing the current PDF and image save folders; being public and static, they can be
     * reached without a reference to the view that owns them.
     */
    public static TextView pathToSavePdfText;
    public static TextView pathToSdImageText;
    /**
     * The label that toggleCustomCamera both reads and writes: its current text, compared with
     * onText, is the only thing the toggle uses to decide which way to flip.
     */
    public static TextView customCameraStateText;
    /**
     * Spinner dialog created and given the adding-language message in initView;
     * LanguageDownloadTask declares its own field with the same name, which shadows this one
     * inside the task.
     */
    public static ProgressDialog progressDialog;
    public static LinearLayout defaultCameraOption;
    /**
     * Localized On string captured in initView, so the static toggleCustomCamera, which has no
     * view or resources of its own, can compare the label text against the same string the labels
     * are given.
     */
    private static String onText;

    /**
     * The most recent language selector dialog, replaced on each call to showLanguageSelector;
     * kept so LanguageDownloadTask can close one that is still showing before opening a fresh one,
     * and so row and add handlers can cancel it.
     */
    private AlertDialog languageDialog;
    /**
     * Latest extraction task, replaced each time a download completes; a new task object is needed
     * for every archive because an AsyncTask can be executed only once.
     */
    private LanguageDownloadTask languageDownloadTask;

    /**
     * Shows MainScreen.filterNames as a plain list. Picking entry which stores that index under
     * AutoFilter, converts it to a filter with MainScreen.filterFromIndex and shows
     * filterNames[which] on the settings row; choosing the third entry, for example, stores 2. The
     * parameter v is not read.
     */
    private void showFilterDialog(View v) {
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.chooseFilterDialogTitle)
                .setItems(MainScreen.filterNames, new DialogInterface.OnClickListener() {
                       public void onClick(final DialogInterface dialog, final int which) {
                           // The preference is written with apply, which updates the in-memory
                           // settings at once and writes to storage in the background, so the
                           // click handler never waits on disk.
                           SharedPreferences.Editor editor = MainScreen.settings.edit();
                           editor.putInt("AutoFilter", which);
                           editor.apply();
                           // The label update that follows calls findViewById of the enclosing
                           // PDFSettingsView, since DialogInterface.OnClickListener has no such
                           // method, so it finds the filter label on the settings screen and not
                           // anything in the dialog.
                           MainScreen.autoFilter = MainScreen.filterFromIndex(which);
                           ((TextView) findViewById(R.id.stateOfAutoFilterConnected)).setText(MainScreen.filterNames[which]);
                       }
                });
        // No buttons are added; a list dialog closes by itself when an item is tapped, or when the
        // user cancels it, in which case nothing is stored.
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                child.delete();
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Flips the default-camera option. If the label reads onText it becomes Off, DefaultCamera is
     * stored as 0 and MainScreen.defaultCamera becomes false; any other label text counts as off
     * and flips to On, 1 and true. Being static, it relies on customCameraStateText and onText set
     * by initView, so it works only after an instance has been built, and it acts on the latest
     * instance's label.
     */
    public static void toggleCustomCamera(){
        final SharedPreferences.Editor editor = MainScreen.settings.edit();

        if (((String)customCameraStateText.getText()).contentEquals(onText)) {
            customCameraStateText.setText(R.string.Off);
            editor.putInt("DefaultCamera", 0);
            MainScreen.defaultCamera = false;
        } else {
            customCameraStateText.setText(R.string.On);
            editor.putInt("DefaultCamera", 1);
            MainScreen.defaultCamera = true;
        }
        // One apply after either branch persists the single key changed above.
        editor.apply();
    }

    /**
     * Constructor for creating the screen from code; initView builds everything, so the view is
     * complete as soon as it is constructed.
     */
    public PDFSettingsView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Constructor used when the view is inflated from XML; attrs only goes to the superclass, and
     * setup is the same as for code-built views.
     */
    public PDFSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Row height in pixels, replaced in initView from the display size. The default 150 survives
     * only when MainScreen.screenOrientation is neither 0 nor 1. All row heights and every text
     * size on the screen derive from this value.
     */
    private int rowHeight = 150;
    /**
     * Fraction of the longer screen side used as row height when screenOrientation is 1; a 1080 by
     * 1920 display gives (int)(0.088 * 1920) = 168 pixels.
     */
    private float rowHeightRatioLandscape = 0.088f;
    /**
     * Fraction of the shorter screen side used as row height when screenOrientation is 0; a 1080
     * by 1920 display gives (int)(0.15 * 1080) = 162 pixels.
     */
    private float rowHeightRatio = 0.15f;
    /**
     * Section titles and option texts are sized as these fractions of rowHeight, in pixels; with a
     * 168 pixel row titles get (int)(0.3 * 168) = 50 and options (int)(0.27 * 168) = 45.
     */
    private float titleTextScale = 0.3f;
    private float optionTextScale = 0.27f;
    /**
     * Values copied into the two scales only when screenOrientation is 0, so in that mode titles
     * and options share 0.3 of the row height, for example 48 pixels each with a 162 pixel row.
     */
    private float titleTextScaleDefault = 0.3f;
    private float optionTextScaleDefault = 0.3f;


    /**
     * Builds the whole screen in a fixed order: inflate the layout, size rows and text from the
     * display, shape the divider lines, copy the current option values into the labels, then wire
     * a handler to each row. The labels have to be filled before any handler runs, because several
     * toggles choose their new state by reading their label's current text.
     */
    private void initView(Context context) {

        // Inflated without a parent and added as the only child; every findViewById below searches
        // this tree, so each id referenced here has to exist in the textfields layout or the
        // chained calls throw a NullPointerException.
        addView(LayoutInflater.from(context).inflate(R.layout.textfields, null, false));

        // Pixel dimensions of the display as currently oriented; the tests below compare height
        // and width so the same sides are chosen in either orientation.
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        // Replaced on every construction, so the static field always holds a dialog bound to the
        // newest view's context.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.OCRAddingNewLanguage));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Base for the short divider lines; it stays 0 when screenOrientation is neither 0 nor 1,
        // which makes those lines zero pixels wide.
        int width = 0;

        // Mode 0: width is 70% of the longer side and rowHeight 15% of the shorter side. A 1080 by
        // 1920 display in portrait takes the else branch and gives width (int)(1920 * 0.7) = 1344
        // and rowHeight 162; in landscape the first branch gives the same numbers.
        if (MainScreen.screenOrientation==0) {
            if (dm.heightPixels < dm.widthPixels) {
                width = (int) (dm.widthPixels * 0.7f);
                rowHeight = (int) (rowHeightRatio * dm.heightPixels);
            } else{
                width = (int) (dm.heightPixels * 0.7f);
                rowHeight = (int) (rowHeightRatio * dm.widthPixels);
            }
        }

        // Mode 1: width is the whole shorter side and rowHeight 8.8% of the longer side, so 1080
        // by 1920 gives width 1080 and rowHeight 168 whichever way the display metrics are turned.
        if (MainScreen.screenOrientation==1) {
            if (dm.heightPixels > dm.widthPixels) {
                width=dm.widthPixels;
                rowHeight = (int) (rowHeightRatioLandscape * dm.heightPixels);
            } else {
                width=dm.heightPixels;
                rowHeight = (int) (rowHeightRatioLandscape * dm.widthPixels);
            }
        }

        // Only mode 0 overrides the scales, raising option text from 0.27 to 0.3 of rowHeight;
        // other modes keep the fields' initial values.
        if(MainScreen.screenOrientation==0) {
            titleTextScale = titleTextScaleDefault;
            optionTextScale = optionTextScaleDefault;
        }

        // This field and onText just below must both be set before toggleCustomCamera can run
        // without a null reference.
        customCameraStateText=(TextView) findViewById(R.id.stateOfCustomCamera);

        // Loaded from this view's resources so the static toggle compares against the same
        // localized string that setText(R.string.On) puts into the label.
        onText = getResources().getString(R.string.On);

        ((TextView)findViewById(R.id.optionsInterfaceTag)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(titleTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsOutputPdfTag)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(titleTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsOCR)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(titleTextScale*rowHeight));
        ((TextView)findViewById(R.id.AutofilterTitleTag)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(titleTextScale*rowHeight));
        ((TextView)findViewById(R.id.PathToSaveSDTitleTag)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(titleTextScale*rowHeight));
        ((TextView)findViewById(R.id.cameraSettingsTitleTag)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(titleTextScale*rowHeight));

        ((TextView)findViewById(R.id.optionsInterfaceTag)).setTextColor(getResources().getColor(R.color.GreenLollipop));
        ((TextView)findViewById(R.id.optionsOutputPdfTag)).setTextColor(getResources().getColor(R.color.GreenLollipop));
        ((TextView)findViewById(R.id.optionsOCR)).setTextColor(getResources().getColor(R.color.GreenLollipop));
        ((TextView)findViewById(R.id.AutofilterTitleTag)).setTextColor(getResources().getColor(R.color.GreenLollipop));
        ((TextView)findViewById(R.id.PathToSaveSDTitleTag)).setTextColor(getResources().getColor(R.color.GreenLollipop));
        ((TextView)findViewById(R.id.cameraSettingsTitleTag)).setTextColor(getResources().getColor(R.color.GreenLollipop));

        ((TextView)findViewById(R.id.optionsPathToSavePDFtoSD)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.PathToSaveSDOptionsTAG)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.AutoFilterOptionsTAG)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.AutoCorrPerspOptionsTAG)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsCameraBatchMode)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsOpenPdfMode)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsHideDeleteAlert)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsPageOrientation)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsPageSize)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsDocumentPassword)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsMargins)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.optionsImageQuality)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.ocrChooseLanguage)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.ocrChooseLanguageTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.defaultCameraOptionsTAG)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale * rowHeight));

        pathToSavePdfText =(TextView)findViewById(R.id.pathToSavePDFtoSD);
        pathToSdImageText =(TextView)findViewById(R.id.pathToSDForImage);

        // The labels show GalleryView.pdfSavePath and imagesSavePath as they are while the view is
        // built; a later change to those fields shows here only once the labels are set again.
        pathToSavePdfText.setText(GalleryView.pdfSavePath);
        pathToSdImageText.setText(GalleryView.imagesSavePath);

        ((TextView)findViewById(R.id.pathToSavePDFtoSD)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));

        ((TextView)findViewById(R.id.pathToSDForImage)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale * rowHeight));
        ((TextView)findViewById(R.id.stateOfAutoFilterConnected)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.stateOfAutoCorrPerspConnected)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.cameraBatchModeTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.openPdfModeTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.deleteFastTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.pdfPageOrientationTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.pdfPageSizeTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.pdfPasswordTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.pdfMarginTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.pdfQualityTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));
        ((TextView)findViewById(R.id.stateOfCustomCamera)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(optionTextScale*rowHeight));

        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 3);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams((int)(width*0.95f), 1);
        param2.gravity= Gravity.CENTER_HORIZONTAL;
        findViewById(R.id.gallerylistitemBottomLinech).setLayoutParams(param2);
        findViewById(R.id.gallerylistitemBottomLinech2).setLayoutParams(param2);
        findViewById(R.id.gallerylistitemBottomLine101).setLayoutParams(param1);
        findViewById(R.id.gallerylistitemBottomLine100).setLayoutParams(param1);
        findViewById(R.id.gallerylistitemBottomLine2).setLayoutParams(param1);
        findViewById(R.id.gallerylistitemBottomLine3).setLayoutParams(param1);
        findViewById(R.id.gallerylistitemBottomLineOCR).setLayoutParams(param1);
        findViewById(R.id.gallerylistitemBottomLine102).setLayoutParams(param2);
        findViewById(R.id.gallerylistitemBottomLine4).setLayoutParams(param2);
        findViewById(R.id.gallerylistitemBottomLine5).setLayoutParams(param2);
        findViewById(R.id.gallerylistitemBottomLine6).setLayoutParams(param2);
        findViewById(R.id.gallerylistitemBottomLine7).setLayoutParams(param2);
        findViewById(R.id.gallerylistitemBottomLine8).setLayoutParams(param2);
        findViewById(R.id.gallerylistitemBottomLine103).setLayoutParams(param2);
        findViewById(R.id.gallerylistitemBottomLine201).setLayoutParams(param1);

        if (android.os.Build.VERSION.SDK_INT < 11) {
            findViewById(R.id.gallerylistitemBottomLinech).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLinech2).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine100).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine101).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine102).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine2).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine3).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine4).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine5).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine6).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine7).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine8).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLineOCR).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine103).getBackground().setAlpha(-160);
            findViewById(R.id.gallerylistitemBottomLine201).getBackground().setAlpha(-160);
        }

        // From here through the orientation block each value label is filled from the current
        // static option state; the toggles further down read these labels to decide their next
        // value, so they must start out correct.
        if (MainScreen.defaultCamera) {
            ((TextView)findViewById(R.id.stateOfCustomCamera)).setText(R.string.On);
        } else {
            ((TextView)findViewById(R.id.stateOfCustomCamera)).setText(R.string.Off);
        }

        // Only 0 and 1 are mapped; any other deleteMode leaves whatever text the layout defines,
        // which the deleteFast toggle then treats as off.
        switch (GalleryView.deleteMode) {
           case 0: {
               ((TextView) findViewById(R.id.deleteFastTextView)).setText(R.string.Off);
               break;
           }
           case 1: {
               ((TextView) findViewById(R.id.deleteFastTextView)).setText(R.string.On);
               break;
           }
        }

        // openPdfMode uses the same mapping, 0 to Off and 1 to On, and other values leave the
        // layout text.
        switch(GalleryView.openPdfMode){
            case 0: {
                ((TextView) findViewById(R.id.openPdfModeTextView)).setText(R.string.Off);
                break;
            }
            case 1: {
                ((TextView) findViewById(R.id.openPdfModeTextView)).setText(R.string.On);
                break;
            }
        }

        // MainScreen.batchMode follows the same 0 and 1 mapping. The statement after this switch
        // labels the filter row by turning MainScreen.autoFilter into an index with filterToInt
        // and reading the same filterNames array that showFilterDialog lists.
        switch (MainScreen.batchMode) {
            case 0: {
                ((TextView) findViewById(R.id.cameraBatchModeTextView)).setText(R.string.Off);
                break;
            }
            case 1: {
                ((TextView) findViewById(R.id.cameraBatchModeTextView)).setText(R.string.On);
                break;
            }
        }
        ((TextView) findViewById(R.id.stateOfAutoFilterConnected)).setText(MainScreen.filterNames[MainScreen.filterToInt(MainScreen.autoFilter)]);

        // The perspective label mirrors the boolean Dimensions.V, true showing On and false Off;
        // the row handler further down flips the same field and stores it.
        if(Dimensions.V){
            ((TextView) findViewById(R.id.stateOfAutoCorrPerspConnected)).setText(R.string.On);
        } else {
            ((TextView) findViewById(R.id.stateOfAutoCorrPerspConnected)).setText(R.string.Off);
        }
        // Page size codes run 1 to 10 in the order A3, A4, A5, B4, B5, Letter, Postcard,
        // Executive, Legal, Tabloid. The size dialog's preset switch and its ten button handlers
        // use the same numbering, so all three places must change together. Codes outside 1 to 10
        // leave the layout text.
        switch (GalleryView.pageFormat){
             case 1: {
                 ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("A3");
                 break;
             }
             case 2: {
                 ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("A4");
                 break;
             }
             case 3: {
                ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("A5");
                break;
             }
            case 4:{
                ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("B4");
                break;
            }
            case 5: {
                ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("B5");
                break;
            }
            case 6: {
                ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Letter");
                break;
            }
            case 7: {
                ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Postcard");
                break;
            }
            case 8: {
                ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Executive");
                break;
            }
            case 9: {
                ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Legal");
                break;
            }
            case 10: {
                ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Tabloid");
                break;
            }
        }

        // Margin codes: 0 shows the localized None text, 1 shows 10% and 2 shows 20%, matching the
        // three radio buttons of the margin dialog.
        switch (GalleryView.pdfMargin){
             case 0: {
                 ((TextView) findViewById(R.id.pdfMarginTextView)).setText(R.string.helpNone);
                 break;
             }
             case 1: {
               ((TextView) findViewById(R.id.pdfMarginTextView)).setText("10%");
               break;
             }
             case 2: {
               ((TextView) findViewById(R.id.pdfMarginTextView)).setText("20%");
              break;
             }
        }

        // Quality codes: 0 is the minimal-size level, 1 optimal and 2 the best, the same codes the
        // quality dialog writes.
        switch (GalleryView.quality){
            case 0:{
                ((TextView) findViewById(R.id.pdfQualityTextView)).setText(R.string.helpMinimalSize);
                break;
            }
            case 1:{
               ((TextView) findViewById(R.id.pdfQualityTextView)).setText(R.string.helpOptimal);
               break;
            }
            case 2:{
               ((TextView) findViewById(R.id.pdfQualityTextView)).setText(R.string.helpTheBest);
               break;
            }
        }

        // The orientation label combines two settings. With autoRotate 1 the text is the
        // orientation name plus the helpAR text, Landscape when pageOrientation is 2 and Portrait
        // for any other value; otherwise it is Portrait when pageOrientation is 1 and Landscape
        // for any other value. The dialog handlers rebuild the label with these same rules.
        if(GalleryView.autoRotate==1){
            if(GalleryView.pageOrientation == 2){
                ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(
                        getContext().getString(R.string.helpScreenOrientationLandscape)+
                        getContext().getString(R.string.helpAR));
            }else{
                ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(
                        getContext().getString(R.string.helpScreenOrientationPortrait)+
                        getContext().getString(R.string.helpAR));
            }
         }else{
            if(GalleryView.pageOrientation == 1){
                ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(R.string.helpScreenOrientationPortrait);
            }else{
                ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(R.string.helpScreenOrientationLandscape);
            }
        }

        // Shared by every option row below: full width and exactly rowHeight pixels tall, so all
        // rows end up the same height.
        LinearLayout.LayoutParams params2 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);

        // The OCR row shows MainScreen.ocrLanguageName and opens the language selector; a
        // selection or deletion in that selector writes the new name back into this row's text
        // view.
        ocrLanguageOption = (LinearLayout) this.findViewById(R.id.ocrLanguage);
        ocrLanguageOption.setLayoutParams(params2);
        ((TextView)ocrLanguageOption.findViewById(R.id.ocrChooseLanguageTextView)).setText(MainScreen.ocrLanguageName);
        ocrLanguageOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLanguageSelector();
            }
        });

        // Clicking the default-camera row runs the same static toggleCustomCamera that is public
        // to other classes.
        defaultCameraOption = (LinearLayout) this.findViewById(R.id.defaultCameraOptions);
        defaultCameraOption.setLayoutParams(params2);
        defaultCameraOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCustomCamera();
            }
        });

        // The PDF folder row sets BaseBrowserActivity.n to CHOOSE_PDF_PATH_FROM_SETTINGS and calls
        // MainBrowserActivity.r before starting MainBrowserActivity from
        // MainScreen.galleryView.activity. Because n is a static field assigned before
        // startActivity, it already holds this constant when the started activity runs.
        pathToSavePdfOption = (LinearLayout) this.findViewById(R.id.pathToSavePDFtoSDLayout);
        pathToSavePdfOption.setLayoutParams(params2);
        pathToSavePdfOption.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                   BaseBrowserActivity.n = BaseBrowserActivity.b.CHOOSE_PDF_PATH_FROM_SETTINGS;
                   MainBrowserActivity.r();
                   Intent it = new Intent(MainScreen.galleryView.activity, MainBrowserActivity.class);
                   MainScreen.galleryView.activity.startActivity(it);
               }
        });

        // The image folder can be changed only while GalleryView.pageCount is 0; with any pages
        // present an informational dialog with the instrToSetNewPath title and message appears
        // instead, and its OK button only closes it.
        pathToSaveSdOption = (LinearLayout) this.findViewById(R.id.PathToSaveSDOptions);
        pathToSaveSdOption.setLayoutParams(params2);
        pathToSaveSdOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(GalleryView.pageCount==0) {
                    BaseBrowserActivity.n = BaseBrowserActivity.b.CHOOSE_IMAGE_SAVE_PATH_FROM_SETTINGS;
                    MainBrowserActivity.r();
                    Intent it = new Intent(MainScreen.galleryView.activity, MainBrowserActivity.class);
                    MainScreen.galleryView.activity.startActivity(it);
                }else{
                    // This dialog is built on MainScreen.instance rather than on the view's own
                    // context.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainScreen.instance);
                    dialog.setTitle(R.string.instrToSetNewPath);
                    dialog.setMessage(R.string.instrToSetNewPathMessage);
                    dialog.setPositiveButton(getContext().getString(R.string.Ok), new DialogInterface.OnClickListener() {

                           public void onClick(DialogInterface dialog, int which) {
                               // Do nothing
                           }
                       }
                    ).show();

                }
            }
        });

        // Toggles Dimensions.V and stores it under AutoCorrect as 1 or 0. The current state is
        // read from the label: text equal to the localized On string counts as on, anything else
        // as off, so the label filled in initView decides the first click.
        autoCorrPerspOption = (LinearLayout) this.findViewById(R.id.AutoCorrPerspOptions);
        autoCorrPerspOption.setLayoutParams(params2);
        autoCorrPerspOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences.Editor editor = MainScreen.settings.edit();

                if (((String)((TextView)(findViewById(R.id.stateOfAutoCorrPerspConnected))).getText()).contentEquals(PDFSettingsView.this.getResources().getString(R.string.On))) {
                    ((TextView)(findViewById(R.id.stateOfAutoCorrPerspConnected))).setText(R.string.Off);
                    editor.putInt("AutoCorrect", 0);
                    Dimensions.V = false;
                } else {
                    ((TextView)(findViewById(R.id.stateOfAutoCorrPerspConnected))).setText(R.string.On);
                    editor.putInt("AutoCorrect", 1);
                    Dimensions.V = true;
                }
                editor.apply();
            }
        });

        // Opens the filter list; showFilterDialog ignores the row view passed to it.
        autoFilterOption = (LinearLayout) this.findViewById(R.id.AutoFilterOptions);
        autoFilterOption.setLayoutParams(params2);
        autoFilterOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(v);
            }
        });

        // Batch mode toggle driven by its label: On means currently on, so the click stores
        // BatchMode 0, sets MainScreen.batchMode to 0 and shows Off; any other text stores 1, sets
        // 1 and shows On. Label, preference and field always change together in one click.
        cameraBatchModeOption=(LinearLayout) this.findViewById(R.id.cameraBatchMode);
        cameraBatchModeOption.setLayoutParams(params2);
        cameraBatchModeOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences.Editor editor = MainScreen.settings.edit();

                if (((String)((TextView)findViewById(R.id.cameraBatchModeTextView)).getText()).contentEquals(PDFSettingsView.this.getResources().getString(R.string.On))) {
                    ((TextView)findViewById(R.id.cameraBatchModeTextView)).setText(R.string.Off);
                    editor.putInt("BatchMode", 0);
                    MainScreen.batchMode = 0;
                } else {
                    ((TextView)findViewById(R.id.cameraBatchModeTextView)).setText(R.string.On);
                    editor.putInt("BatchMode", 1);
                    MainScreen.batchMode = 1;
                }
                editor.apply();
            }
        });

        // Open-PDF toggle with the same label-driven flip, writing the OpenPDF key and
        // GalleryView.openPdfMode as 0 or 1.
        openPdfModeOption=(LinearLayout) this.findViewById(R.id.openPDFMode);
        openPdfModeOption.setLayoutParams(params2);
        openPdfModeOption.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 final SharedPreferences.Editor editor = MainScreen.settings.edit();

                 if (((String)((TextView)findViewById(R.id.openPdfModeTextView)).getText()).contentEquals(PDFSettingsView.this.getResources().getString(R.string.On))) {
                     ((TextView)findViewById(R.id.openPdfModeTextView)).setText(R.string.Off);
                     editor.putInt("OpenPDF", 0);
                     GalleryView.openPdfMode = 0;
                 } else {
                     ((TextView)findViewById(R.id.openPdfModeTextView)).setText(R.string.On);
                     editor.putInt("OpenPDF", 1);
                     GalleryView.openPdfMode = 1;
                 }
                 editor.apply();
             }
        });

        // This row drives GalleryView.deleteMode but persists it under the HideDeleteAlert key, so
        // the key name differs from both the field and the row id; anyone reading the preference
        // elsewhere needs this key.
        deleteFastOption=(LinearLayout) this.findViewById(R.id.deleteFast);
        deleteFastOption.setLayoutParams(params2);
        deleteFastOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences.Editor editor = MainScreen.settings.edit();

                if (((String)((TextView)findViewById(R.id.deleteFastTextView)).getText()).contentEquals(PDFSettingsView.this.getResources().getString(R.string.On))) {
                    ((TextView)findViewById(R.id.deleteFastTextView)).setText(R.string.Off);
                    editor.putInt("HideDeleteAlert", 0);
                    GalleryView.deleteMode = 0;
                } else {
                    ((TextView)findViewById(R.id.deleteFastTextView)).setText(R.string.On);
                    editor.putInt("HideDeleteAlert", 1);
                    GalleryView.deleteMode = 1;
                }
                editor.apply();
            }
        });

        // Opens a dialog with portrait and landscape radio buttons and an auto-rotate toggle,
        // preset from GalleryView.pageOrientation and autoRotate. Each control saves its value at
        // once, relabels the settings row with the same rules initView uses and closes the dialog,
        // so one click makes exactly one change.
        pageOrientationOption=(LinearLayout) this.findViewById(R.id.pdfPageOrientation);
        pageOrientationOption.setLayoutParams(params2);
        pageOrientationOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(v.getContext());
                // Inflated without a parent because the dialog's setView attaches it.
                View layout = inflater.inflate(R.layout.pdfpageorientation, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
                // The dialog is created before its title and view are set; both are allowed on an
                // AlertDialog as long as they come before show at the end of this handler.
                AlertDialog ad =adb.create();
                ad.setTitle(R.string.helpSetPageOrientation);
                ad.setView(layout);
                final RadioButton rbLa=(RadioButton) layout.findViewById(R.id.Landscape);
                final RadioButton rbPo=(RadioButton) layout.findViewById(R.id.Portrait);
                final ToggleButton at=(ToggleButton)layout.findViewById(R.id.autoRotateToggleButton);

                // autoRotate values other than 0 and 1 leave the toggle in its layout default
                // state.
                switch (GalleryView.autoRotate) {
                    case 0: {
                        at.setChecked(false);
                        break;
                    }
                    case 1: {
                        at.setChecked(true);
                        break;
                    }
                }
                // A click listener rather than a checked-change listener, so presetting the state
                // with setChecked above neither saves anything nor closes the dialog.
                at.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isChecked already reflects the state after the click. Turning it on
                        // stores PageAutoOrientation 1 and appends the helpAR text to the
                        // orientation name; turning it off stores 0 and shows the plain name.
                        if(at.isChecked()){
                           GalleryView.autoRotate=1;
                           SharedPreferences.Editor editor = MainScreen.settings.edit();
                           editor.putInt("PageAutoOrientation", 1);
                           editor.apply();
                           // findViewById here belongs to the enclosing settings view, because the
                           // listener itself has no such method, so the row label is updated and
                           // not a view inside the dialog.
                           if( GalleryView.pageOrientation==2){
                               ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(getContext().getString(R.string.helpScreenOrientationLandscape)+
                                                                                                  getContext().getString(R.string.helpAR));
                           }else{
                               ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(getContext().getString(R.string.helpScreenOrientationPortrait)+
                                                                                                  getContext().getString(R.string.helpAR));
                           }
                           ad.cancel();
                        }else{
                           GalleryView.autoRotate=0;
                           SharedPreferences.Editor editor = MainScreen.settings.edit();
                           editor.putInt("PageAutoOrientation", 0);
                           editor.apply();
                           if( GalleryView.pageOrientation==1){
                               ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(R.string.helpScreenOrientationPortrait);
                           }else{
                               ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(R.string.helpScreenOrientationLandscape);
                           }
                           ad.cancel();
                       }
                    }
               });

               // Only 1 and 2 preselect a button; with any other value neither radio button is
               // checked when the dialog opens.
               switch (GalleryView.pageOrientation) {
                   case 1: {
                       rbPo.setChecked(true);
                       break;
                   }
                   case 2: {
                       rbLa.setChecked(true);
                       break;
                   }
               }

               // Landscape writes pageOrientation 2 under PageOrientation; the label gets the
               // helpAR suffix only while autoRotate is not 0. Tapping the button that is already
               // checked still saves and closes, since the click listener fires regardless.
               rbLa.setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       GalleryView.pageOrientation = 2;
                       SharedPreferences.Editor editor = MainScreen.settings.edit();
                       editor.putInt("PageOrientation", GalleryView.pageOrientation);
                       editor.apply();
                       if(GalleryView.autoRotate==0) {
                            ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(R.string.helpScreenOrientationLandscape);
                       }else{
                            ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(getContext().getString(R.string.helpScreenOrientationLandscape)+
                                                                                               getContext().getString(R.string.helpAR));
                       }
                       ad.cancel();
                   }
               });

                // Portrait follows the same flow with code 1.
                rbPo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pageOrientation=1;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("PageOrientation", GalleryView.pageOrientation);
                        editor.apply();
                        if(GalleryView.autoRotate==0) {
                                ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(R.string.helpScreenOrientationPortrait);
                        }else{
                                ((TextView) findViewById(R.id.pdfPageOrientationTextView)).setText(getContext().getString(R.string.helpScreenOrientationPortrait)+
                                                                                                   getContext().getString(R.string.helpAR));
                        }
                        ad.cancel();
                    }
                });
                // Shown only after every control has its listener, so no tap can reach an unwired
                // control.
                ad.show();
           }
        });


        // Page size dialog with ten radio buttons, preset from GalleryView.pageFormat using the
        // same 1 to 10 codes as initView. Each button stores its code under PageSize, sets the
        // matching label text and cancels the dialog; a pageFormat outside 1 to 10 opens with
        // nothing checked.
        pageSizeOption=(LinearLayout) this.findViewById(R.id.pdfPageSize);
        pageSizeOption.setLayoutParams(params2);
        pageSizeOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(v.getContext());
                View layout = inflater.inflate(R.layout.pdfpagesizexml, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
                // Final so the ten button listeners can cancel it.
                final AlertDialog ad = adb.create();
                ad.setTitle(R.string.helpSetPDFPageSize);
                ad.setView(layout);
                final RadioButton rbA3 = (RadioButton) layout.findViewById(R.id.A3);
                final RadioButton rbA4 = (RadioButton) layout.findViewById(R.id.A4);
                final RadioButton rbA5 = (RadioButton) layout.findViewById(R.id.A5);
                final RadioButton rbB4 = (RadioButton) layout.findViewById(R.id.B4);
                final RadioButton rbB5 = (RadioButton) layout.findViewById(R.id.B5);
                final RadioButton rbLe = (RadioButton) layout.findViewById(R.id.Letter);
                final RadioButton rbPc = (RadioButton) layout.findViewById(R.id.Postcard);
                final RadioButton rbEv = (RadioButton) layout.findViewById(R.id.Executive);
                final RadioButton rbLg = (RadioButton) layout.findViewById(R.id.Legal);
                final RadioButton rbTb = (RadioButton) layout.findViewById(R.id.Tabloid);

                switch (GalleryView.pageFormat) {
                    case 1: {
                        rbA3.setChecked(true);
                        break;
                    }
                    case 2: {
                        rbA4.setChecked(true);
                        break;
                    }
                    case 3: {
                        rbA5.setChecked(true);
                        break;
                    }
                    case 4: {
                        rbB4.setChecked(true);
                        break;
                    }
                    case 5: {
                        rbB5.setChecked(true);
                        break;
                    }
                    case 6: {
                        rbLe.setChecked(true);
                        break;
                    }
                    case 7: {
                        rbPc.setChecked(true);
                        break;
                    }
                    case 8: {
                        rbEv.setChecked(true);
                        break;
                    }
                    case 9: {
                        rbLg.setChecked(true);
                        break;
                    }
                    case 10: {
                        rbTb.setChecked(true);
                        break;
                    }
                }
                // Example: tapping A5 sets pageFormat to 3, saves PageSize 3 and labels the row
                // A5; the handlers below differ only in their code and text.
                rbA5.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pageFormat = 3;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("PageSize", GalleryView.pageFormat);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("A5");
                        ad.cancel();
                    }
                });

                rbA4.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pageFormat = 2;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("PageSize", GalleryView.pageFormat);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("A4");
                        ad.cancel();
                    }
                });
                rbA3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pageFormat = 1;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("PageSize", GalleryView.pageFormat);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("A3");
                        ad.cancel();
                    }
                });
                rbB4.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pageFormat = 4;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("PageSize", GalleryView.pageFormat);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("B4");
                        ad.cancel();
                    }
                });
                rbB5.setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       GalleryView.pageFormat = 5;
                       SharedPreferences.Editor editor = MainScreen.settings.edit();
                       editor.putInt("PageSize", GalleryView.pageFormat);
                       editor.apply();
                       ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("B5");

                       ad.cancel();
                   }
               });
                rbLe.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pageFormat = 6;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("PageSize", GalleryView.pageFormat);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Letter");
                        ad.cancel();
                    }
                });

                rbPc.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pageFormat = 7;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("PageSize", GalleryView.pageFormat);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Postcard");
                        ad.cancel();
                    }
                });
                rbEv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pageFormat = 8;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("PageSize", GalleryView.pageFormat);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Executive");
                        ad.cancel();
                    }
                });

                rbLg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pageFormat = 9;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("PageSize", GalleryView.pageFormat);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Legal");
                        ad.cancel();
                    }
                 });

                 rbTb.setOnClickListener(new OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         GalleryView.pageFormat = 10;
                         SharedPreferences.Editor editor = MainScreen.settings.edit();
                         editor.putInt("PageSize", GalleryView.pageFormat);
                         editor.apply();
                         ((TextView) findViewById(R.id.pdfPageSizeTextView)).setText("Tabloid");
                         ad.cancel();
                     }
                 });
                 ad.show();
            }
       });

        // Password dialog. The text field starts from GalleryView.pendingName, which this screen
        // uses as the document password. OK copies the typed text back into pendingName, shows a
        // toast and labels the row Protected when the text is non-empty and Not protected when it
        // is empty; Cancel leaves pendingName unchanged and only refreshes the label. This handler
        // writes no preference.
        passwordOption=(LinearLayout) this.findViewById(R.id.pdfPassword);
        passwordOption.setLayoutParams(params2);
        passwordOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(v.getContext());
                View layout = inflater.inflate(R.layout.pdfpassword, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
                adb .setTitle(R.string.helpSetPDFPassword);
                // Built and shown through the builder, unlike the radio dialogs, because the OK
                // and Cancel buttons are added to the builder.
                adb .setView(layout);
                final EditText passwordField = (EditText) layout.findViewById(R.id.pdfpasswordet1);
                passwordField.setText(GalleryView.pendingName);
                adb.setPositiveButton(R.string.Ok,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               try {
                                                   GalleryView.pendingName = passwordField.getText().toString();
                                                   final Toast toast = Toast.makeText(PDFSettingsView.this.getContext(), PDFSettingsView.this.getContext().getString(R.string.messagePasswordSet)+GalleryView.pendingName, Toast.LENGTH_SHORT);
                                                   toast.setGravity(Gravity.CENTER, 0, 0);
                                                   toast.show();
                                                   // An empty field, for example after clearing the
                                                   // text, counts as no password and labels the row
                                                   // with the not-protected text.
                                                   if(!GalleryView.pendingName.isEmpty()) {
                                                       ((TextView) findViewById(R.id.pdfPasswordTextView)).setText(R.string.helpProtected);
                                                   }else{
                                                       ((TextView) findViewById(R.id.pdfPasswordTextView)).setText(R.string.helpNotProtected);
                                                   }
                                               } catch (NumberFormatException nfe) {
                                                   System.out.println("Could not parse " + nfe );
                                               }
                                          }
                                 });
                  adb.setNegativeButton(R.string.Cancel,
                                        new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               if(!GalleryView.pendingName.isEmpty()) {
                                                   ((TextView) findViewById(R.id.pdfPasswordTextView)).setText(R.string.helpProtected);
                                               }else{
                                                   ((TextView) findViewById(R.id.pdfPasswordTextView)).setText(R.string.helpNotProtected);
                                               }
                                            }
                                        });
                adb.show();
            }
        });

         // Margin dialog: three radio buttons for codes 0, 1 and 2, preset from
         // GalleryView.pdfMargin; a tap stores the code under Margins, relabels the row with None,
         // 10% or 20% and closes the dialog.
         marginOption=(LinearLayout) this.findViewById(R.id.pdfMargin);
         marginOption.setLayoutParams(params2);
         marginOption.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 LayoutInflater inflater = LayoutInflater.from(v.getContext());
                 View layout = inflater.inflate(R.layout.pdfmargin, null);
                 AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
                 AlertDialog ad =adb.create();
                 ad.setTitle(R.string.helpSetPDFMargins);
                 ad.setView(layout);
                 final RadioButton rbNo=(RadioButton) layout.findViewById(R.id.rdMarginNone);
                 final RadioButton rb10=(RadioButton) layout.findViewById(R.id.rdMargin10);
                 final RadioButton rb20=(RadioButton) layout.findViewById(R.id.rdMargin20);

                switch (GalleryView.pdfMargin) {
                    case 0: {
                        rbNo.setChecked(true);
                        break;
                    }
                    case 1: {
                        rb10.setChecked(true);
                        break;
                    }
                    case 2: {
                        rb20.setChecked(true);
                        break;
                    }
                }

                rbNo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pdfMargin = 0;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("Margins", GalleryView.pdfMargin);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfMarginTextView)).setText(R.string.helpNone);
                        ad.cancel();
                    }
                });

                rb10.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pdfMargin = 1;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("Margins", GalleryView.pdfMargin);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfMarginTextView)).setText("10%");
                        ad.cancel();
                    }
                });

                rb20.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.pdfMargin = 2;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("Margins", GalleryView.pdfMargin);
                        editor.apply();
                        ((TextView) findViewById(R.id.pdfMarginTextView)).setText("20%");
                        ad.cancel();
                    }
                });
                ad.show();
            }
         });

        // Quality dialog with three levels preset from GalleryView.quality. Besides storing
        // Quality, each choice sets GalleryView.compressImages and, when compressing,
        // GalleryView.jpegQuality; those two fields follow from the level here and are not stored
        // as preferences themselves.
        qualityOption=(LinearLayout) this.findViewById(R.id.pdfQuality);
        qualityOption.setLayoutParams(params2);
        qualityOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(v.getContext());
                View layout = inflater.inflate(R.layout.pdfqualityxml, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
                AlertDialog ad =adb.create();
                ad .setTitle(R.string.helpSetQualityLevelForPDF);
                ad .setView(layout);

                final RadioButton rbHi=(RadioButton) layout.findViewById(R.id.rdHigh);
                final RadioButton rbMe=(RadioButton) layout.findViewById(R.id.rdMedium);
                final RadioButton rbLo=(RadioButton) layout.findViewById(R.id.rdLow);

                switch (GalleryView.quality) {
                    case 0: {
                        rbLo.setChecked(true);
                        break;
                    }
                    case 1: {
                        rbMe.setChecked(true);
                        break;
                    }
                    case 2: {
                        rbHi.setChecked(true);
                        break;
                    }
                }

                // The best level turns compression off and leaves jpegQuality at whatever value it
                // had before.
                rbHi.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.quality = 2;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("Quality", GalleryView.quality);
                        editor.apply();
                        GalleryView.compressImages = false;
                        ad.cancel();
                        ((TextView) findViewById(R.id.pdfQualityTextView)).setText(R.string.helpTheBest);
                    }
                });

                rbMe.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.quality = 1;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("Quality", GalleryView.quality);
                        editor.apply();
                        GalleryView.compressImages = true;
                        // (int)(100 * 0.9f) evaluates to 90, so the optimal level compresses with
                        // JPEG quality 90.
                        GalleryView.jpegQuality = (int) (100 * 0.9f);
                        ((TextView) findViewById(R.id.pdfQualityTextView)).setText(R.string.helpOptimal);
                        ad.cancel();
                    }
                });

                rbLo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GalleryView.quality = 0;
                        SharedPreferences.Editor editor = MainScreen.settings.edit();
                        editor.putInt("Quality", GalleryView.quality);
                        editor.apply();
                        GalleryView.compressImages = true;
                        // (int)(100 * 0.5f) is 50, the level meant for the smallest files.
                        GalleryView.jpegQuality = (int) (100 * 0.5f);
                        ((TextView) findViewById(R.id.pdfQualityTextView)).setText(R.string.helpMinimalSize);
                        ad.cancel();
                    }
                });
                 ad.show();
             }
        });
    }

    //----------------Language management-----------------------------------

    public void openLanguageSelector() {
        // Uses this view's own context; the OCR row's click handler comes through here.
        showLanguageSelector(getContext());
    }

    /**
     * Unpacks a downloaded language archive off the UI thread and then refreshes the selector.
     * setLanguageInfo has to be called before execute, because onPreExecute builds its progress
     * dialog from the stored context and shows the stored language name; a fresh instance is
     * required for every archive.
     */
    class LanguageDownloadTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        Context context;

        //records what language is currently downloading
        String languageName;
        /**
         * Failure from unpacking, null when it succeeded; written on the background thread and
         * read in onDownloadFinished on the UI thread after doInBackground has returned.
         */
        IOException extractionError;

        /**
         * Runs on the background thread with the archive file name as its only argument. The
         * archive is looked for at externalRootPath/appFolderSuffix/tessdata/archiveName, which
         * must be the same file the download request saved, and its contents are unpacked into
         * that tessdata folder. An IOException is printed and kept in extractionError instead of
         * being thrown.
         */
        protected Void downloadLanguageData(String... args) {

            String archiveName = args[0];

            // Unpack the downloaded archive into the tessdata folder.
            File myPath = new File(GalleryView.externalRootPath + "/" + GalleryView.appFolderSuffix + "/tessdata/" + archiveName);
            File fileToStoreLanguageData = new File (GalleryView.externalRootPath + "/" + GalleryView.appFolderSuffix + "/tessdata/");

            // The object obtained from org.c.a.d.a with the strings tar and gz receives the
            // archive file and the target folder; only IOException from that call is caught and
            // recorded here.
            org.c.a.b archiver = org.c.a.d.a("tar", "gz");

            try {
                archiver.a(myPath, fileToStoreLanguageData);
            } catch (IOException e) {
                e.printStackTrace();
                extractionError = e;
            }
            return null;
        }

        /**Sets the context and language name for display in the progress dialog*/
        public void setLanguageInfo(Context context, String languageNameString){
            this.context = context;
            languageName = languageNameString;
        }

        /**
         * Runs on the UI thread: closes the spinner, reports any unpacking error as a long toast
         * prefixed with the language name, then closes a selector that is still open and opens a
         * new one so the folder is read again. The selector is reopened after an error as well.
         */
        protected void onDownloadFinished(Void params) {
            progressDialog.dismiss();
            if (extractionError != null) {
                Toast.makeText(context, languageName + ": " + extractionError.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            //reopen the selector so the new language is listed
            if(languageDialog!=null && languageDialog.isShowing()){
                languageDialog.dismiss();
            }
            showLanguageSelector(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            return downloadLanguageData(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onDownloadFinished(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here because onPreExecute runs on the UI thread just before the background
            // work; the title string comes through getContext of the enclosing view, while the
            // dialog itself uses the context from setLanguageInfo.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getContext().getString(R.string.OCRAddingNewLanguage));
            progressDialog.setMessage(languageName);
            progressDialog.show();
        }
    }

    /**
     * Builds and shows a dialog listing each installed language whose trained data file name is
     * known, one row per language with a radio button to select it and a delete button, plus a
     * final row that opens the download list. The dialog replaces the earlier reference in
     * languageDialog, and closing it in any way clears finishListener.
     */
    public void showLanguageSelector(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View modeSelectorDrawerView = inflater.inflate(R.layout.languageselector, null);

        //------------------Programmatically change title--------------------
        languageDialog = new AlertDialog.Builder(context).create();
        languageDialog.setTitle(R.string.OCRSelectLanguage);

        //--------------------------Set content---------------------------

        ScrollView scrollView = new ScrollView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        final LinearLayout selectorLayout = new LinearLayout(context);
        selectorLayout.setOrientation(LinearLayout.VERTICAL);


        // Only files directly in the tesseract-ocr/tessdata subfolder beneath the extraction
        // target are listed; an archive whose contents unpack to another place would not show up
        // here.
        final String ocrDirPath = GalleryView.externalRootPath + "/" + GalleryView.appFolderSuffix + "/tessdata/tesseract-ocr/tessdata/";
        File ocrdir = new File(ocrDirPath);
        File[] files = ocrdir.listFiles();

        // An empty folder skips the loop, leaving only the add-language row in the dialog.
        if (files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                final File f = files[i];
                final String fileName = f.getName();

                //Skip archives, list only unpacked trained data files
                if (!fileName.contains(".gz")) {
                    // These tests use contains, so a name that merely includes .traineddata passes
                    // here, but it still gets no row unless it equals one of the exact names
                    // below.
                    if (fileName.contains(".traineddata")) {

                        //One row holds a radio button and a delete button.

                        final LanguagesMenu menu = new LanguagesMenu(context);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
                        //Make sure nothing is clipped from display.
                        menu.setLayoutParams(layoutParams);

                     //Checking what language corresponds to that name, and adding it to the view
                     //If other language is added to the app, add it here the same way.


                        boolean wasAdded = false;


                        // Each exact file name maps to a localized display name and a short code
                        // such as ukr or chi_sim, and the code becomes MainScreen.ocrLanguageCode
                        // when the row is selected. The checks are independent ifs; wasAdded
                        // records whether any matched, so a trained data file with an unknown name
                        // gets no row.
                        if ("eng.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Englishlanguage), "eng");
                            //English cannot be deleted.
                            menu.rootView.findViewById(R.id.deleteLanguageBtn).setVisibility(View.INVISIBLE);
                            // LanguagesMenu.lastView is set only here, to the English row; after a
                            // deletion the delete handler checks that row's radio button, matching
                            // the reset to English it performs.
                            LanguagesMenu.lastView=menu.rootView;
                            wasAdded = true;
                        }


                        if ("ukr.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Ukranianlanguage), "ukr");
                            wasAdded = true;
                        }

                        if ("tur.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Turkishlanguage), "tur");
                            wasAdded = true;
                        }


                        if ("tha.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Thailanguage), "tha");
                            wasAdded = true;
                        }

                        if ("tel.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Telugulanguage), "tel");
                            wasAdded = true;
                        }

                        if ("swe.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Swedishlanguage), "swe");
                            wasAdded = true;
                        }

                        if ("swa.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Swahililanguage), "swa");
                            wasAdded = true;
                        }

                        if ("srp.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Serbianlanguage), "srp");
                            wasAdded = true;
                        }

                        if ("sqi.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Albanianlanguage), "sqi");
                            wasAdded = true;
                        }

                        if ("slv.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Slovenianlanguage), "slv");
                            wasAdded = true;
                        }

                        if ("slk.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Slovakianlanguage), "slk");
                            wasAdded = true;
                        }

                        if ("ron.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Romanianlanguage), "ron");
                            wasAdded = true;
                        }

                        if ("por.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Portugueselanguage), "por");
                            wasAdded = true;
                        }

                        if ("pol.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Polishlanguage), "pol");
                            wasAdded = true;
                        }

                        if ("nor.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Norwegianlanguage), "nor");
                            wasAdded = true;
                        }

                        if ("nld.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Dutchlanguage), "nld");
                            wasAdded = true;
                        }

                        if ("msa.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Malaylanguage), "msa");
                            wasAdded = true;
                        }

                        if ("mkd.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Macedonianlanguage), "mkd");
                            wasAdded = true;
                        }

                        if ("lit.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Lithuanianlanguage), "lit");
                            wasAdded = true;
                        }

                        if ("lav.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Latvianlanguage), "lav");
                            wasAdded = true;
                        }

                        if ("kor.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Koreanlanguage), "kor");
                            wasAdded = true;
                        }


                        if ("ita.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Italianlanguage), "ita");
                            wasAdded = true;
                        }

                        if ("isl.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Icelandiclanguage), "isl");
                            wasAdded = true;
                        }

                        if ("ind.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Indonesianlanguage), "ind");
                            wasAdded = true;
                        }


                        if ("hun.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Hungarianlanguage), "hun");
                            wasAdded = true;
                        }

                        if ("hrv.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Croatianlanguage), "hrv");
                            wasAdded = true;
                        }

                        if ("hin.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Hindilanguage), "hin");
                            wasAdded = true;
                        }

                        if ("heb.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Hebrewlanguage), "heb");
                            wasAdded = true;
                        }


                        if ("fin.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Finnishlanguage), "fin");
                            wasAdded = true;
                        }

                        if ("est.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Estonianlanguage), "est");
                            wasAdded = true;
                        }

                        if ("ell.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Greeklanguage), "ell");
                            wasAdded = true;
                        }

                        if ("dan.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Danishlanguage), "dan");
                            wasAdded = true;
                        }


                        if ("ces.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Czechlanguage), "ces");
                            wasAdded = true;
                        }


                        if ("bul.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Bulgarianlanguage), "bul");
                            wasAdded = true;
                        }

                        if ("ben.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Bengalilanguage), "ben");
                            wasAdded = true;
                        }

                        if ("bel.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Belarusianlanguage), "bel");
                            wasAdded = true;
                        }

                        if ("aze.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Azerbaijanilanguage), "aze");
                            wasAdded = true;
                        }
                        if ("ara.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Arabiclanguage), "ara");
                            wasAdded = true;
                        }

                        if ("afr.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Afrikaanslanguage), "afr");
                            wasAdded = true;
                        }

                        if ("jpn.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Japaneselanguage), "jpn");
                            wasAdded = true;
                        }

                        if ("chi_sim.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Chinese_Simplifiedlanguage), "chi_sim");
                            wasAdded = true;
                        }

                        if ("chi_tra.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Chinese_Traditionallanguage), "chi_tra");
                            wasAdded = true;
                        }

                        if ("vie.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Vietnameselanguage), "vie");
                            wasAdded = true;
                        }
                        if ("deu.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Germanlanguage), "deu");
                            wasAdded = true;
                        }
                        if ("rus.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Russianlanguage), "rus");
                            wasAdded = true;
                        }


                        if ("fra.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Frenchlanguage), "fra");
                            wasAdded = true;
                        }
                        if ("spa.traineddata".contentEquals(fileName)) {
                            menu.setLanguage(context.getString(R.string.Spanishlanguage), "spa");
                            wasAdded = true;
                        }

                        // Handlers are attached and the row added only for recognized files; menu
                        // and fileName are final per iteration, so each row's handlers act on
                        // their own language.
                        if(wasAdded) {
                            //Connecting delete button to the action listener
                            menu.findViewById(R.id.deleteLanguageBtn).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirmation dialog naming the language; only the positive
                                    // button deletes, and the negative button just closes.
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                    dialog.setTitle(R.string.iconDelete);
                                    dialog.setMessage(getResources().getString(R.string.iconDelete) + " " + menu.languageName + "?");
                                    dialog.setPositiveButton(getResources().getString(R.string.iconDelete), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    ((RadioButton)LanguagesMenu.lastView.findViewById(R.id.language)).setChecked(true);
                                                    // The path is rebuilt from the same folder string as
                                                    // ocrDirPath and the file name captured for this
                                                    // row.
                                                    final File folderToDelete = new File(GalleryView.externalRootPath + "/" + GalleryView.appFolderSuffix + "/tessdata/tesseract-ocr/tessdata/" + fileName);

                                                    //Recursively deletes file and subdirectories.
                                                    deleteRecursively(folderToDelete);


                                                    //Resetting the language
                                                    MainScreen.ocrLanguageCode = "eng";
                                                    // After any deletion the OCR language is reset to
                                                    // English, whichever language was selected before,
                                                    // and both the code and the name are saved under
                                                    // OCRLanguageCodeValue and OCRLanguageNameValue.
                                                    MainScreen.ocrLanguageName = context.getString(R.string.Englishlanguage);
                                                    SharedPreferences.Editor editor = MainScreen.settings.edit();
                                                    editor.putString("OCRLanguageCodeValue", MainScreen.ocrLanguageCode);
                                                    editor.apply();
                                                    editor.putString("OCRLanguageNameValue", MainScreen.ocrLanguageName);
                                                    editor.apply();

                                                    ((TextView) (ocrLanguageOption.findViewById(R.id.ocrChooseLanguageTextView))).setText(MainScreen.ocrLanguageName);
                                                    ((TextView)(EditModeView.galleryButton.findViewById(R.id.textForButton))).setText(MainScreen.ocrLanguageName);

                                                    // Removing the row updates the open selector at once
                                                    // without rebuilding the dialog.
                                                    selectorLayout.removeView(menu);
                                                }
                                            }
                                    ).setNegativeButton(getResources().getString(R.string.OCRCancel),
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Do nothing
                                                }
                                            }
                                    ).show();
                                }
                            });

                            //Setting action listener on radio button.
                            menu.findViewById(R.id.language).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Selecting a row makes its code and name the current OCR
                                    // language, saves both, and updates the OCR settings row and
                                    // the text on EditModeView.galleryButton.
                                    MainScreen.ocrLanguageCode = menu.languageCode;
                                    MainScreen.ocrLanguageName = menu.languageName;
                                    SharedPreferences.Editor editor = MainScreen.settings.edit();
                                    editor.putString("OCRLanguageCodeValue", MainScreen.ocrLanguageCode);
                                    editor.apply();
                                    editor.putString("OCRLanguageNameValue", MainScreen.ocrLanguageName);
                                    editor.apply();
                                    ((TextView) (ocrLanguageOption.findViewById(R.id.ocrChooseLanguageTextView))).setText(menu.languageName);
                                    ((TextView)(EditModeView.galleryButton.findViewById(R.id.textForButton))).setText(MainScreen.ocrLanguageName);
                                    //------------------Start new OCR task--------------------
                                    if (MainScreen.editModeView.getVisibility() == View.VISIBLE) {
                                        // Recognition is restarted with the new language only
                                        // while the edit view is visible; ocrRequested is set
                                        // before startOcr is called.
                                        EditModeView.ocrRequested = true;
                                        MainScreen.editModeView.startOcr();
                                    }
                                    // onFinish runs before languageDialog.cancel because the
                                    // cancel and dismiss listeners below clear finishListener;
                                    // clearing it here as well makes the callback fire at most
                                    // once per registration.
                                    if (finishListener != null) {
                                        finishListener.onFinish();
                                        finishListener = null;
                                    }
                                    languageDialog.cancel();
                                }
                            });
                            selectorLayout.addView(menu);
                        }
                    }
                }
            }
        }

        //----------------------Button to add new language---------------


        int height = 50; // Height in dp
        // Adding 0.5 before the int cast rounds to the nearest pixel: density 1.5 gives 75 + 0.5 =
        // 75.5, truncated to 75, and density 2.625 gives 131.25 + 0.5 = 131.75, truncated to 131.
        height = (int) (height * context.getResources().getDisplayMetrics().density + 0.5f); // Converting from dp to pixels - density gives us
        // an indication of what transformation to use. in xhdpi devices the ratio is 2 so it doubles
        // the value of height
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        // Last row of the list, a plain centered text entry that opens the download list and
        // closes this selector.
        TextView addNewDownLoad = new TextView(context);
        addNewDownLoad.setLayoutParams(params1);
        addNewDownLoad.setText(R.string.OCRAddLanguage);
        addNewDownLoad.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        addNewDownLoad.setGravity(Gravity.CENTER);
        addNewDownLoad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download list opens before this selector is cancelled; cancelling clears
                // finishListener, so a listener set for this selection is not called after a
                // download.
                showLanguageDownloadDialog(context);
                languageDialog.cancel();
            }
        });

        selectorLayout.addView(addNewDownLoad);

        //Drop the listener when the dialog closes without a selection
        languageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishListener = null;
            }
        });
        // Both cancel and dismiss clear finishListener, so a listener set through
        // setOnFinishLanguageSelectionListener applies only until the next close of a selector,
        // and only a row selection calls it.
        languageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishListener = null;
            }
        });

        // The rows sit inside a ScrollView so a long language list scrolls within the dialog.
        scrollView.addView(selectorLayout);

        languageDialog.setView(scrollView);
        languageDialog.show();


    }


    /**
     * Lists every OcrLanguage constant, installed or not, as a selectable row. Picking one checks
     * for an active network, queues the archive with the system DownloadManager, shows a spinner
     * and registers a receiver that starts LanguageDownloadTask when that download completes; with
     * no active network it shows showInternetRequiredDialog instead. The list closes after either
     * outcome.
     */
    public void showLanguageDownloadDialog(final Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        final View modeSelectorDrawerView = inflater.inflate(R.layout.languageselector, null);

        //------------------Programmatically change title--------------------
        AlertDialog languagesDialog = new AlertDialog.Builder(context).create();
        languagesDialog.setTitle(R.string.OCRDownload);
        ScrollView scrollView = new ScrollView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        final LinearLayout selector = new LinearLayout(context);
        selector.setOrientation(LinearLayout.VERTICAL);

        for (final OcrLanguage language : OcrLanguage.values()) {
            // Copied into a final local so each row's listener can close this dialog.
            final AlertDialog dialog = languagesDialog;

            final LanguagesMenu menu = new LanguagesMenu(context);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
            //Make sure nothing is clipped from display.
            menu.setLayoutParams(layoutParams);

            //No need to delete anything, we are importing it.
            menu.findViewById(R.id.deleteLanguageBtn).setVisibility(View.INVISIBLE);
            menu.findViewById(R.id.language).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Check if internet is available
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

                    // getActiveNetworkInfo returns null when no network is active; in that case
                    // nothing is queued and the internet-required notice appears.
                    if (activeNetwork != null) {
                        String downloadURL = language.downloadUrl;
                        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        // The request targets the address stored in the enum constant;
                        // DownloadManager performs the transfer as a system service, so it carries
                        // on after this dialog closes.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadURL));

                        //Add some information to download request
                        request.setDescription(context.getString(R.string.OCRAddingNewLanguage));
                        // The language name becomes the title of the download shown by the system.
                        request.setTitle(language.languageName);

                        // allowScanningByMediaScanner and setNotificationVisibility exist from API
                        // 11, so they are called only there. The next statement saves the archive
                        // in external public storage under appFolderSuffix/tessdata with the
                        // enum's archive name, which has to be the same file LanguageDownloadTask
                        // later opens under externalRootPath.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        }

                        //Save the archive into the app's tessdata folder
                        request.setDestinationInExternalPublicDir(GalleryView.appFolderSuffix + "/tessdata/", language.archiveName);

                        //Enqueue the request
                        final long downloadId = downloadManager.enqueue(request);

                        //Create a progress dialog
                        final ProgressDialog progressDialog = new ProgressDialog(context);
                        // This spinner belongs to the download and is hidden by the receiver; the
                        // extraction task then shows a dialog of its own.
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle(context.getString(R.string.OCRDownload));
                        progressDialog.setMessage(language.languageName + "." + context.getString(R.string.messgPlsWt) + "" + " ...");
                        progressDialog.show();

                        //Receiver for when the download completes.
                        BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context receiverContext, Intent intent) {
                                // Other completed downloads can also deliver this broadcast, so
                                // any event whose EXTRA_DOWNLOAD_ID differs from the id returned
                                // by enqueue is ignored; -1 is the value used when the extra is
                                // missing.
                                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                                    return;
                                }
                                // The receiver unregisters itself only once its own download is
                                // reported, so each language tap adds one receiver that removes
                                // itself on completion.
                                context.unregisterReceiver(this);
                                //Dismiss the download dialog box
                                progressDialog.hide();

                                //Call Async Task to extract the archive.
                                languageDownloadTask = new LanguageDownloadTask();
                                // A new task is created for each completed download;
                                // setLanguageInfo comes before execute so onPreExecute has the
                                // context and name, and the archive name is the only background
                                // argument.
                                languageDownloadTask.setLanguageInfo(context, language.languageName);
                                languageDownloadTask.execute(language.archiveName);
                            }
                        };
                        // Registered on the context passed in, listening for DownloadManager
                        // completion broadcasts until it unregisters itself above.
                        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    } else {
                        showInternetRequiredDialog(context);
                    }

                    // Runs whether or not a download was queued, so the list closes after any row
                    // tap.
                    dialog.cancel();
                }
            });
            //Setting the button, listener and adding the layout to the selector!

            menu.setLanguage(language.languageName, "");
            // The row shows only the enum's display name; its click handler reads the enum
            // constant directly for the address, archive name and title.
            selector.addView(menu);
        }

        scrollView.addView(selector);
        languagesDialog.setView(scrollView);
        languagesDialog.show();

    }


    /**
     * Single-button notice built on the given context, with its title loaded through this view's
     * own getContext; the Ok button only closes it.
     */
    public void showInternetRequiredDialog(Context context){
        AlertDialog.Builder dialog=new AlertDialog.Builder(context);
        dialog.setTitle(getContext().getString(R.string.pleaseConnectToInternet));
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       // Do nothing
                    }
                }
        ).show();
    }

    /**
     * One constant per downloadable language, each holding a display name, a download address, the
     * archive file name used both for saving and for extracting, and a trained data file name.
     * showLanguageDownloadDialog lists them in declaration order through values().
     */
    public enum OcrLanguage{
        Afrikaans("Afrikaans", "https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.afr.tar.gz","tesseract-ocr-3.02.afr.tar.gz", "afr.traineddata"),
        Albanian("Albanian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.sqi.tar.gz","tesseract-ocr-3.02.sqi.tar.gz", "sqi.traineddata"),
        Arabic("Arabic","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.ara.tar.gz","tesseract-ocr-3.02.ara.tar.gz", "ara.traineddata"),
        Azerbaijani("Azerbaijani","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.aze.tar.gz","tesseract-ocr-3.02.aze.tar.gz", "aze.traineddata"),
        Belarusian("Belarusian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.bel.tar.gz","tesseract-ocr-3.02.bel.tar.gz", "bel.traineddata"),
        Bengali("Bengali","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.ben.tar.gz","tesseract-ocr-3.02.ben.tar.gz", "ben.traineddata"),
        Bulgarian("Bulgarian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.bul.tar.gz","tesseract-ocr-3.02.bul.tar.gz", "bul.traineddata"),
        Chinese_Simplified("Chinese_Simplified","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.chi_sim.tar.gz","tesseract-ocr-3.02.chi_sim.tar.gz", "chi_sim.traineddata"),
        Chinese_Traditional("Chinese_Traditional","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.chi_tra.tar.gz","tesseract-ocr-3.02.chi_tra.tar.gz", "chi_tra.traineddata"),
        Croatian("Croatian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.hrv.tar.gz","tesseract-ocr-3.02.hrv.tar.gz", "hrv.traineddata"),
        Czech("Czech","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.ces.tar.gz","tesseract-ocr-3.02.ces.tar.gz", "ces.traineddata"),
        Danish("Danish","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.dan.tar.gz","tesseract-ocr-3.02.dan.tar.gz", "dan.traineddata"),
        Dutch("Dutch","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.nld.tar.gz","tesseract-ocr-3.02.nld.tar.gz", "nld.traineddata"),
        English("English","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.eng.tar.gz","tesseract-ocr-3.02.eng.tar.gz", "eng.traineddata"),
        Estonian("Estonian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.est.tar.gz","tesseract-ocr-3.02.est.tar.gz", "est.traineddata"),
        Finnish("Finnish","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.fin.tar.gz","tesseract-ocr-3.02.fin.tar.gz", "fin.traineddata"),
        French("French","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.fra.tar.gz","tesseract-ocr-3.02.fra.tar.gz", "fra.traineddata"),
        German("German","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.deu.tar.gz","tesseract-ocr-3.02.deu.tar.gz", "deu.traineddata"),
        Greek("Greek","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.ell.tar.gz","tesseract-ocr-3.02.ell.tar.gz", "ell.traineddata"),
        Hebrew("Hebrew","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.heb.tar.gz","tesseract-ocr-3.02.heb.tar.gz", "heb.traineddata"),
        Hindi("Hindi","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.hin.tar.gz","tesseract-ocr-3.02.hin.tar.gz", "hin.traineddata"),
        Hungarian("Hungarian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.hun.tar.gz","tesseract-ocr-3.02.hun.tar.gz", "hun.traineddata"),
        Icelandic("Icelandic","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.isl.tar.gz","tesseract-ocr-3.02.isl.tar.gz", "isl.traineddata"),
        Indonesian("Indonesian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.ind.tar.gz","tesseract-ocr-3.02.ind.tar.gz", "ind.traineddata"),
        Italian("Italian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.ita.tar.gz","tesseract-ocr-3.02.ita.tar.gz", "ita.traineddata"),
        Japanese("Japanese","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.jpn.tar.gz","tesseract-ocr-3.02.jpn.tar.gz", "jpn.traineddata"),
        Korean("Korean","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.kor.tar.gz","tesseract-ocr-3.02.kor.tar.gz", "kor.traineddata"),
        Latvian("Latvian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.lav.tar.gz","tesseract-ocr-3.02.lav.tar.gz", "lav.traineddata"),
        Lithuanian("Lithuanian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.lit.tar.gz","tesseract-ocr-3.02.lit.tar.gz", "lit.traineddata"),
        Macedonian("Macedonian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.mkd.tar.gz","tesseract-ocr-3.02.mkd.tar.gz", "mkd.traineddata"),
        Malay("Malay","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.msa.tar.gz","tesseract-ocr-3.02.msa.tar.gz", "msa.traineddata"),
        Norwegian("Norwegian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.nor.tar.gz","tesseract-ocr-3.02.nor.tar.gz", "nor.traineddata"),
        Polish("Polish","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.pol.tar.gz","tesseract-ocr-3.02.pol.tar.gz", "pol.traineddata"),
        Portuguese("Portuguese","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.por.tar.gz","tesseract-ocr-3.02.por.tar.gz", "por.traineddata"),
        Romanian("Romanian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.ron.tar.gz","tesseract-ocr-3.02.ron.tar.gz", "ron.traineddata"),
        Russian("Russian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.rus.tar.gz","tesseract-ocr-3.02.rus.tar.gz", "rus.traineddata"),
        Serbian("Serbian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.srp.tar.gz","tesseract-ocr-3.02.srp.tar.gz", "srp.traineddata"),
        Slovakian("Slovakian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.slk.tar.gz","tesseract-ocr-3.02.slk.tar.gz", "slk.traineddata"),
        Slovenian("Slovenian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.slv.tar.gz","tesseract-ocr-3.02.slv.tar.gz", "slv.traineddata"),
        Spanish("Spanish","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.spa.tar.gz","tesseract-ocr-3.02.spa.tar.gz", "spa.traineddata"),
        Swahili("Swahili","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.swa.tar.gz","tesseract-ocr-3.02.swa.tar.gz", "swa.traineddata"),
        Swedish("Swedish","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.swe.tar.gz","tesseract-ocr-3.02.swe.tar.gz", "swe.traineddata"),
        Telugu("Telugu","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.tel.tar.gz","tesseract-ocr-3.02.tel.tar.gz", "tel.traineddata"),
        Thai("Thai","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.tha.tar.gz","tesseract-ocr-3.02.tha.tar.gz", "tha.traineddata"),
        Turkish("Turkish","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.tur.tar.gz","tesseract-ocr-3.02.tur.tar.gz", "tur.traineddata"),
        Ukrainian("Ukrainian","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.ukr.tar.gz","tesseract-ocr-3.02.ukr.tar.gz", "ukr.traineddata"),
        Vietnamese("Vietnamese","https://sourceforge.net/projects/tesseract-ocr-alt/files/tesseract-ocr-3.02.vie.tar.gz","tesseract-ocr-3.02.vie.tar.gz", "vie.traineddata");

        //-----------------Variables------------------------------------

        private String languageName;
        private String downloadUrl;
        private String archiveName;
        private String trainedDataFileName;

        //--------------------Constructor-----------------------------------
        OcrLanguage(String languageNameString, String downloadString, String zipString, String trainedDataFile){
            languageName = languageNameString;
            downloadUrl = downloadString;
            archiveName = zipString;
            trainedDataFileName = trainedDataFile;
        }
    }

    /**
     * Optional callback for the next language selection: called once when a row is picked in the
     * selector, and cleared when the selector closes by any route.
     */
    private OnFinishLanguageSelectionListener finishListener;

    public void setOCRLanguage(String langCode) {
        if (langCode.equals("eng")) {
        }
    }

    /**
     * Callback with a single method, onFinish, called after a language row is selected and the
     * choice has been saved.
     */
    public interface OnFinishLanguageSelectionListener {
        public void onFinish();
    }

    /**
     * Replaces any earlier listener; the new one lasts only until a selector dialog next closes,
     * so it should be set before or while the selector it is meant for is open.
     */
    public void setOnFinishLanguageSelectionListener(OnFinishLanguageSelectionListener listener){
        finishListener = listener;
    }
}
