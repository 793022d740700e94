/*
 * Keeps settings in the SharedPreferences file "mysettings" and mirrors many of them into static
 * fields here, in PdfSettings, in OcrLanguages and in CameraAlrenoActivity. loadFromActivity must
 * run before any getter or saver, since all of them go through the static prefs reference set
 * there. loadPreferences copies stored values, or defaults, into the statics; the save helpers
 * write single keys and leave the matching static to the caller. Paper formats are kept as one
 * Gson JSON string, crop corners as float keys under a shared name prefix.
 */
package com.alreno.photoscannerpdfpro.Settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.UI.PaperFormat.PaperFormatModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsStore {
    public static SharedPreferences prefs;
    public static float maxPixels   = 12000000.0f;
    public static int defaultResolution = 400;
    public static boolean showHints=true;
    public static boolean showTips=true;
    public static boolean showWelcome=false;
    public static  boolean plusEnabled=false;
    public static int jpegQualityLimit=90;
    public static boolean isGridView=true;

    public static List<PaperFormatModel> paperFormats;

    public static int sortingMethod=1;
    public static boolean ratePrompted = false;
    public static  boolean batchModeEnabled=false;
    public static boolean autoShotEnabled=true;

    public static AppData.AutofilterType autoFilterMode;
    public static boolean defaultCameraFront;

    public static int hideDeleteAlert;
    public static int openPdfMode;
    public static boolean autocorrectEnabled, cropEnabled;
    public static int launchCount;

    public static void loadFromActivity(Activity activity) {
        // Mode 0 is Context.MODE_PRIVATE; calling this again replaces prefs and reloads all
        // statics, as the reset dialog does.
        prefs = activity.getSharedPreferences("mysettings", 0);
        loadPreferences(prefs);
    }

    public static void warmUp() {
    }

    /**
     * Serialized as JSON when "Docs formats" has no stored value; only A4 passes true as the third
     * argument.
     */
    private static final PaperFormatModel[] defaultPaperFormats = new PaperFormatModel[]{
            new PaperFormatModel("Letter (8.5\" x 11\")",new Vector2d(21.59, 27.94),false),
            new PaperFormatModel("A4",new Vector2d(210.0f, 297.0f),true),
            new PaperFormatModel("Legal (8.5\" x 14\")",new Vector2d(21.59, 35.56),false),
            new PaperFormatModel("A3",new Vector2d(297.0f, 420.0f),false),
            new PaperFormatModel("A5",new Vector2d(148.0f, 210.0f),false),
            new PaperFormatModel("Business Card (L)",new Vector2d(85.0f, 55.0f),false),
            new PaperFormatModel("Business Card (P)",new Vector2d(55.0f, 85.0f),false),
            new PaperFormatModel("A0",new Vector2d(841.0f, 1189.0f),false),
            new PaperFormatModel("A1",new Vector2d(594.0f, 841.0f),false),
            new PaperFormatModel("A2",new Vector2d(420.0f, 594.0f),false),
            new PaperFormatModel("A6",new Vector2d(105.0f, 148.0f),false),
            new PaperFormatModel("Custom",new Vector2d(0.0f, 0.0f),false)};

    /**
     * Returns quietly on null prefs. All reads share one try block, so an exception stops the keys
     * after it from loading, while statics already read keep their new values and the rest keep
     * their old ones.
     */
    private static void loadPreferences(final SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        try {
            // Read first, so a failure while parsing the JSON or in checkData skips every key
            // below.
            paperFormats = loadPaperFormats("Docs formats", Arrays.asList(defaultPaperFormats));
            PdfSettings.margins = prefs.getInt("Margins", 0);
            PdfSettings.quality = prefs.getInt("Quality", 2);
            batchModeEnabled = prefs.getBoolean("BatchModeNew", false);
            openPdfMode =prefs.getInt("OpenPDF", 0);
            hideDeleteAlert =prefs.getInt("HideDeleteAlert", 0);
            // Stored as a zero-based index and converted to the filter enum here.
            autoFilterMode = AppData.indexToFilterType(prefs.getInt("AutoFilter", 0));
            autocorrectEnabled = prefs.getBoolean("Autocorrect", false);
            sortingMethod = prefs.getInt("Sorting Method", 1);
            ratePrompted = prefs.getBoolean("Rate", false);
            OcrLanguages.defaultLanguageCode = prefs.getString("OCRLanguageCodeValue", "eng");
            OcrLanguages.defaultLanguageName = prefs.getString("OCRLanguageNameValue", "English");
            PdfSettings.orientation = prefs.getInt("PageOrientation", Configuration.ORIENTATION_PORTRAIT);
            PdfSettings.defaultOrientation = Configuration.ORIENTATION_PORTRAIT;
            PdfSettings.pageSize = prefs.getInt("PageSize", 2);
            // Stored as an int where 1 means front; with no key the default 1 makes the front
            // camera the default.
            defaultCameraFront = prefs.getInt("DefaultCamera", 1) == 1;
            isGridView = prefs.getBoolean("Gridview", true);
            // A separate try, so a failed read such as a non-boolean under "AutoShotNew"
            // (getBoolean throws ClassCastException) falls back to false without skipping the
            // "Plus" key.
            try{
                CameraAlrenoActivity.autoShotEnabled=prefs.getBoolean("AutoShotNew", false);
            }catch(Exception e){
                e.printStackTrace();
                CameraAlrenoActivity.autoShotEnabled=false;
            }

            plusEnabled=prefs.getBoolean("Plus", true);

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static int getIntSetting(String settingName, int defaultValue) {
        return prefs.getInt(settingName, defaultValue);
    }

    /**
     * Serializes the list with Gson into one JSON string under settingName, which loadPaperFormats
     * reads back; the old key is removed and committed before the new string is written.
     */
    public static void saveList(String settingName, List<PaperFormatModel> list) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(settingName).commit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(settingName, json);
        editor.commit();
    }

    /**
     * With set true, writes four corners under keys such as name+"1x" to name+"4y" (name "crop"
     * gives "crop1x") plus the source size. With set false only the boolean flag under name is
     * written, so older coordinates stay stored. corners needs four non-null entries when set is
     * true.
     */
    public static void saveCorners(Vector2d[] corners, String name, float sourceWidth, float sourceHeight, boolean set){
        SharedPreferences.Editor editor = prefs.edit();
        if(set) {
            for (int i = 0; i < 4; i++) {
                //saving points, if they exist
                editor.putFloat(name + String.valueOf(i + 1) + "x", corners[i].x);
                editor.putFloat(name + String.valueOf(i + 1) + "y", corners[i].y);
            }
            //saving source image dimensions
            editor.putFloat(name+"source_width", sourceWidth);
            editor.putFloat(name+"source_height", sourceHeight);
        }
        // saving the flag
        editor.putBoolean(name, set);
        editor.apply(); // commit Changes
    }

    public static boolean getBooleanSetting(String settingName, boolean defaultValue) {
        return prefs.getBoolean(settingName, defaultValue);
    }

    public static boolean getBooleanSetting(String settingName) {
        return prefs.getBoolean(settingName, false);
    }

    public static String getStringSetting(String settingName, String defaultValue) {
        return prefs.getString(settingName, defaultValue);
    }

    /**
     * Fills the caller's four existing Vector2d objects and source_dims_rotated in place, using -1
     * for each missing key, and returns the flag saved by saveCorners. Coordinates are read even
     * when that flag is false.
     */
    public static boolean loadCorners(Vector2d[] corners, String name, Vector2d source_dims_rotated){
        for (int i = 0; i < 4; i++) {
            //loading points, -1 if they were not saved
             corners[i].setV(prefs.getFloat(name + String.valueOf(i +1) + "x", -1.f),
                    prefs.getFloat(name + String.valueOf(i +1) + "y", -1.f));
        }
        //loading source image dimensions
        source_dims_rotated.setV(prefs.getFloat(name+"source_width", -1.f),
                prefs.getFloat(name+"source_height", -1.f));
        // returning the flag

        return prefs.getBoolean(name, false);
    }

    /**
     * With no stored value the default list is serialized and parsed back, so the result is a new
     * ArrayList built by Gson rather than defaultData itself; PaperFormatModel.checkData runs on
     * it before it is returned.
     */
    public static List<PaperFormatModel> loadPaperFormats(String settingName, List<PaperFormatModel> defaultData) {
        Gson gson = new Gson();
        String json = prefs.getString(settingName, gson.toJson(defaultData));
        Type type = new TypeToken<ArrayList<PaperFormatModel>>() {}.getType();
        ArrayList<PaperFormatModel> res = gson.fromJson(json, type);
        PaperFormatModel.checkData(res);
        return res;
    }

    /**
     * Writes the two keys that loadPreferences reads into OcrLanguages, so callers set those
     * static fields before calling this.
     */
    public static void saveOcrLanguage() {
        saveString("OCRLanguageCodeValue", OcrLanguages.defaultLanguageCode);
        saveString("OCRLanguageNameValue", OcrLanguages.defaultLanguageName);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * following get already returns the new value.
     */
    public static void saveInt(String settingName,int value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(settingName, value);
        editor.apply();
    }

    public static void saveString(String settingName, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(settingName, value);
        editor.apply();
    }

    public static void saveBoolean(String settingName, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(settingName, value);
        editor.apply();
    }
}
