/*
 * Holds app-wide state set up at launch and builds the ordered list of share targets the app
 * offers. onCreate loads strings, the accent colour, two bitmaps and the filter names into static
 * fields, then starts a background task that calls reloadShareItems. That call asks the package
 * manager for every activity that can receive an ACTION_SEND of any type and adds a fixed set of
 * built-in targets. It then hands the query to rebuildShareItems, which splits the results into
 * preferred and other items, sorts and deduplicates them and fills shareItems. Filter helpers
 * convert between AutofilterType values, numeric indices and localized filter names.
 */
package com.alreno.photoscannerpdfpro.ForStartScreen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.alreno.photoscannerpdfpro.ForShareDocuments.NameComparator;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.ShareItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * As the Application class it is created once per process and its onCreate runs before any
 * activity, so the static members below can be read from anywhere without a reference to the
 * instance.
 */
public class AppData extends MultiDexApplication {

    // keys below are used globally

    public static String logTag = "TEST SCANNER";
    public static String contourTestTag = "CONTOUR TEST";
    public static String contourBoofcvTestTag = "CONTOUR BOOFCV TEST";
    public static String contourLsdTestTag = "CONTOUR LSD TEST";
    public static String contourFastTestTag = "CONTOUR FAST TEST";
    public static String testTimeTag = "TEST TIME";
    public static String isCurrentBmpTestTag = "Test isCurrentBMP";

    public static boolean isInitialized = false;
    public static Bitmap logoBitmap, scaleBitmap;

    /**
     * These fields are filled from resources in onCreate; they stay null or zero until then.
     */
    public static int accentColor;
    /**
     * Holds four localized names in the order original, BW, colour, BW dewarped, set in onCreate.
     */
    public static CharSequence[] filterNames = new CharSequence[4];
    public static String folderNameExistsMessage, readyText;
    /**
     * Declaration order differs from the numbering in filterTypeToIndex, where COLOUR is 3 and
     * BW_DEWARPED is 4, so ordinal() cannot stand in for those indices.
     */
    public enum AutofilterType {
        OFF,
        ORIGINAL,
        BW,
        BW_DEWARPED,
        COLOUR,
        COLOUR_DEWARPED
    }

    /**
     * Maps each type to a fixed index: OFF 0, ORIGINAL 1, BW 2, COLOUR 3, BW_DEWARPED 4,
     * COLOUR_DEWARPED 5; a null type throws NullPointerException at the switch.
     */
    public static int filterTypeToIndex(AutofilterType type) {
        switch (type) {
            case OFF:
                return 0;

            case ORIGINAL:
                return 1;

            case BW:
                return 2;

            case COLOUR:
                return 3;

            case BW_DEWARPED:
                return 4;

            case COLOUR_DEWARPED:
                return 5;

            default:
                return filterTypeToIndex(AutofilterType.OFF);
        }
    }

    /**
     * Returns the position of the name in filterNames by exact text match, or -1. It reads entries
     * that onCreate fills, and those positions start at the original filter, so the original name
     * yields 0 here while filterTypeToIndex(ORIGINAL) is 1.
     */
    public static int indexOfFilterName(String filterName) {
        for (int i = 0; i < filterNames.length; ++i) {
            if (filterNames[i].toString().contentEquals(filterName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index is reduced modulo 5 before matching, so 3 gives COLOUR and 7 gives BW (7 % 5 = 2);
     * a negative input leaves a negative remainder and falls to OFF.
     */
    public static AutofilterType indexToFilterType(int i) {
        switch (i % 5) {
            case 0:
                return AutofilterType.OFF;

            case 1:
                return AutofilterType.ORIGINAL;

            case 2:
                return AutofilterType.BW;

            case 3:
                return AutofilterType.COLOUR;

            case 4:
                return AutofilterType.BW_DEWARPED;

            case 5:
                return AutofilterType.COLOUR_DEWARPED;

            default:
                return AutofilterType.OFF;
        }
    }
    
    /**
     * Pairs a list position with whether a match was found; index is -1 when found is false.
     */
    private static class IndexResult {
        int index;
        boolean found;
        
        IndexResult(int _index, boolean _found) {
            index = _index;
            found = _found;
        }
    }

    /**
     * Returns the first item whose name equals the given name when strict, or only contains it
     * otherwise, so non-strict matching also accepts a longer label that includes the name.
     */
    private static IndexResult findShareItemIndex(ArrayList<ShareItem> items, String name, boolean strict) {
        for (int i = 0; i < items.size(); i++) {
            final boolean b = strict ? items.get(i).name.contentEquals(name) : items.get(i).name.contains(name);
            if (b)
                return new IndexResult(i, true);
        }
        return new IndexResult(-1, false);
    }

    /**
     * Builds a new list with at most one item per looked-up name, in the fixed order of the
     * lookups below rather than the input order; names absent from the input add nothing.
     */
    private static ArrayList<ShareItem> selectPreferredItems(ArrayList<ShareItem> items) {
        ArrayList<ShareItem> newPrefModels = new ArrayList<>();
        List<IndexResult> rawIndexes = new ArrayList<>();

        rawIndexes.add(findShareItemIndex(items, "Gmail", true));
        rawIndexes.add(findShareItemIndex(items, "Dropbox", false));
        rawIndexes.add(findShareItemIndex(items, "Evernote", false));
        rawIndexes.add(findShareItemIndex(items, "OneDrive", true));
        rawIndexes.add(findShareItemIndex(items, "Skype", true));
        rawIndexes.add(findShareItemIndex(items, "Viber", true));
        rawIndexes.add(findShareItemIndex(items, "Bluetooth", true));
        rawIndexes.add(findShareItemIndex(items, "Mail", true));
        rawIndexes.add(findShareItemIndex(items, "ES Sender", true));
        rawIndexes.add(findShareItemIndex(items, "Drive", true));
        rawIndexes.add(findShareItemIndex(items, "Android Beam", true));

        for (int i = 0; i < rawIndexes.size(); i++) {
            if (rawIndexes.get(i).found)
                newPrefModels.add(items.get(rawIndexes.get(i).index));
        }
        return newPrefModels;
    }

    // intent caching
    private static  List<ResolveInfo> knownResolveInfos = new ArrayList<>();

    /**
     * Final ordered list: built-in items first, then preferred, then the rest. It is filled by a
     * background task started in onCreate, so it can be empty until that task finishes.
     */
    public static ArrayList<ShareItem> shareItems = new ArrayList<>(); // actual
    /**
     * Working lists for rebuildShareItems; builtInShareItems is filled by addBuiltInShareItems and
     * is not cleared by rebuildShareItems.
     */
    private static ArrayList<ShareItem>
            preferredShareItems = new ArrayList<>(),
            otherShareItems = new ArrayList<>(),
            builtInShareItems = new ArrayList<>();


    // general methods:
    public static void logError(String key, String error){
        Log.e(key, error);
    }
    /**
     * Appends the exception message directly after exc_message, with no separator, and logs it at
     * error level through logError.
     */
    public static void logException(String key, String exc_message, Exception exc){
        logError(key, exc_message + exc.getMessage());
    }

    /**
     * When a later item has the same name, the earlier one is removed and i steps back so the item
     * that shifted into that slot is checked again; the last occurrence survives. Example: names
     * A, B, A become B, A.
     */
    private static void removeDuplicates(@NonNull final List<ShareItem> models) {
        for (int i = 0; i < models.size(); i++) {
            for (int j = i + 1; j < models.size(); j++) {
                if (models.get(i).name.contentEquals(models.get(j).name)) {
                    models.remove(i);
                    j = models.size();
                    i--;
                }
            }
        }
    }

    /**
     * Drops every item of current_models whose name exactly matches any name in excluded; after a
     * removal i steps back so the item that slid into place is tested too.
     */
    private static void removeItemsIn(@NonNull final List<ShareItem> current_models, @NonNull final List<ShareItem> excluded) {
        for (int i = 0; i < current_models.size(); i++) {
            for (int j = 0; j < excluded.size(); j++) {
                if (current_models.get(i).name.contentEquals(excluded.get(j).name)) {
                    current_models.remove(i);
                    j = excluded.size();
                    i--;
                }
            }
        }
    }

    /**
     * Checks ResolveInfo against known resolveInfos in order to detect duplicates.
     *
     * @param info ResolveInfo of new service which is to be determined as new or not
     * @return new or not
     */
    private static boolean isNewResolveInfo(final ResolveInfo info) {
        // Only activity class names are compared, so entries with the same class name in different
        // packages count as the same.
        String package_info_name = info.activityInfo.name;
        for (final ResolveInfo knownInfo : knownResolveInfos)
            if (knownInfo.activityInfo.name.contentEquals(info.activityInfo.name))
                return false;
        return true;
    }

    public static List<ResolveInfo> queryShareActivities(final Context context) {
        final Intent send_data = new Intent();
        send_data.setAction(Intent.ACTION_SEND);
        send_data.putExtra(Intent.EXTRA_TEXT, "test");
        send_data.setType("*/*");
        return context.getPackageManager().queryIntentActivities(send_data, 0);
    }

    /**
     * Most names must match the label exactly; the last two use a substring test so longer labels
     * containing them still count.
     */
    private static boolean isPreferredApp(final String _name) {
        return _name.contentEquals("Gmail") || _name.contentEquals("Viber") || _name.contentEquals("Skype") ||
                _name.contentEquals("OneDrive") || _name.contentEquals("Drive") ||
                _name.contentEquals("Bluetooth") || _name.contentEquals("Android Beam") ||
                _name.contentEquals("Mail") || _name.contains("Dropbox") || _name.contains("Evernote");
    }

    /**
     * Rebuilds shareItems from a fresh query without adding built-in items again, unlike
     * reloadShareItems.
     */
    public static void refreshShareItems(final Context context) {
        rebuildShareItems(context, context.getPackageManager(), queryShareActivities(context));
    }

    private static void rebuildShareItems(final Context context, @NonNull final PackageManager packageManager, @NonNull final List<ResolveInfo> queriedInfos) {
        final long _b, _a;
        _b = System.currentTimeMillis();

        long _b_temp = System.currentTimeMillis();
        shareItems.clear();
        logError(AppData.logTag, "update_packages packages.clear time = " + (System.currentTimeMillis() - _b_temp));

        _b_temp = System.currentTimeMillis();
        // The lists are rebuilt from the current query, so items from earlier rounds do not stay.
        preferredShareItems.clear();
        otherShareItems.clear();
        knownResolveInfos = new ArrayList<>();
        for (final ResolveInfo info : queriedInfos) {
            if (isNewResolveInfo(info)) {
                // Labels come from the package manager, so they follow the device language; the
                // preferred test and every later name comparison work on these labels.
                final String label = info.loadLabel(packageManager).toString();
                final ShareItem shareActivity = new ShareItem(label, info.loadIcon(packageManager), info);
                (isPreferredApp(shareActivity.name) ? preferredShareItems : otherShareItems).add(shareActivity);
            }
        }

        // Stores the query used for this rebuild.
        knownResolveInfos = queriedInfos;

        logError(AppData.logTag, "update_packages new models search time = " + (System.currentTimeMillis() - _b_temp));
        _b_temp = System.currentTimeMillis();

        // Only the other items are sorted with NameComparator; preferred items take the lookup
        // order from selectPreferredItems instead.
        Collections.sort(otherShareItems, new NameComparator());
        // Once filtered, preferredShareItems keeps only the names that selectPreferredItems looks
        // up, which cover the names that pass isPreferredApp.
        preferredShareItems = selectPreferredItems(preferredShareItems);

        logError(AppData.logTag, "update_packages sort time = " + (System.currentTimeMillis() - _b_temp));
        _b_temp = System.currentTimeMillis();

        // Each group is deduplicated first. Then built-in names are removed from preferred, and
        // preferred and built-in names from other, so a name kept in an earlier group is not
        // repeated in a later one.
        removeDuplicates(otherShareItems);
        removeDuplicates(preferredShareItems);
        removeItemsIn(preferredShareItems, builtInShareItems);
        removeItemsIn(otherShareItems, preferredShareItems);
        removeItemsIn(otherShareItems, builtInShareItems);
        // Each addAll inserts at index 0, so the last call lands first and the final order is
        // built-in, preferred, other. Example: with 11 built-in and 3 preferred items, the first
        // other item sits at index 14.
        shareItems.addAll(0, otherShareItems);
        shareItems.addAll(0, preferredShareItems);
        shareItems.addAll(0, builtInShareItems);

        logError(AppData.logTag, "update_packages add packages time = " + (System.currentTimeMillis() - _b_temp));
        _b_temp = System.currentTimeMillis();
        _a = System.currentTimeMillis();
        logError(AppData.logTag, "update_packages all time = " + (_a - _b));
    }
    // local methods

    private void addBuiltInShareItems(
            @NonNull PackageManager packageManager,
            @NonNull final List<ResolveInfo> resolveInfoList
    ) {
        // These two targets are built by hand with a package and an activity class name rather
        // than taken from the query.
        ResolveInfo openInResolveInfo = new ResolveInfo();
        try {
            openInResolveInfo.activityInfo = new ActivityInfo();
            openInResolveInfo.activityInfo.packageName = "com.alreno.photoscannerpdfpro";
            openInResolveInfo.activityInfo.name = "com.alreno.photoscannerpdfpro.OpenInActivity";
        } catch (Exception e) { }

        ResolveInfo openLanreRenResolveInfo = new ResolveInfo();
        try {
            openLanreRenResolveInfo.activityInfo = new ActivityInfo();
            openLanreRenResolveInfo.activityInfo.packageName = "com.alreno.photoscannerpdfpro";
            openLanreRenResolveInfo.activityInfo.name = "org.lanreren.core.MainBrowserActivity";
        } catch (Exception e) { }

        // Eleven items are inserted at positions 0 to 10 in the order they will show in the share
        // list; an item whose package is absent from the query gets a null ResolveInfo from
        // findResolveInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builtInShareItems.add(0, new ShareItem("Dropbox", getResources().getDrawable(R.drawable.share_icon_dropbox), findResolveInfo(packageManager, resolveInfoList, "com.dropbox.android")));
            builtInShareItems.add(1, new ShareItem("Evernote", getResources().getDrawable(R.drawable.share_icon_evernote), findResolveInfo(packageManager, resolveInfoList, "com.evernote")));
            builtInShareItems.add(2, new ShareItem("Drive", getResources().getDrawable(R.drawable.share_icon_drive), findResolveInfo(packageManager, resolveInfoList, "com.google.android.apps.docs")));
            builtInShareItems.add(3, new ShareItem("Box", getResources().getDrawable(R.drawable.share_icon_box), findResolveInfo(packageManager, resolveInfoList, "com.box.android")));
            builtInShareItems.add(4, new ShareItem("OneDrive", getResources().getDrawable(R.drawable.share_icon_onedrive), findResolveInfo(packageManager, resolveInfoList, "com.microsoft.skydrive")));

            builtInShareItems.add(5, new ShareItem("Viber", getResources().getDrawable(R.drawable.share_icon_viber), findResolveInfo(packageManager, resolveInfoList, "com.viber.voip")));
            builtInShareItems.add(6, new ShareItem("Telegram", getResources().getDrawable(R.drawable.share_icon_telegram), findResolveInfo(packageManager, resolveInfoList, "org.telegram.messenger")));
            builtInShareItems.add(7, new ShareItem("Gmail", getResources().getDrawable(R.drawable.share_icon_gmail), findResolveInfo(packageManager, resolveInfoList, "com.google.android.gm")));
            builtInShareItems.add(8, new ShareItem(getResources().getString(R.string.openIn), getResources().getDrawable(R.drawable.share_icon_openin), openInResolveInfo));
            builtInShareItems.add(9, new ShareItem("SD", getResources().getDrawable(R.drawable.share_icon_tosd), openLanreRenResolveInfo));
            builtInShareItems.add(10, new ShareItem("Skype", getResources().getDrawable(R.drawable.share_icon_skype), findResolveInfo(packageManager, resolveInfoList, "com.skype.raider")));
        }
        else{
            builtInShareItems.add(0, new ShareItem("Dropbox", getResources().getDrawable(R.drawable.share_icon_dropbox), findResolveInfo(packageManager, resolveInfoList, "com.dropbox.android")));
            builtInShareItems.add(1, new ShareItem("Evernote", getResources().getDrawable(R.drawable.share_icon_evernote), findResolveInfo(packageManager, resolveInfoList, "com.evernote")));
            builtInShareItems.add(2, new ShareItem("Drive", getResources().getDrawable(R.drawable.share_icon_drive), findResolveInfo(packageManager, resolveInfoList, "com.google.android.apps.docs")));
            builtInShareItems.add(3, new ShareItem("Box", getResources().getDrawable(R.drawable.share_icon_box), findResolveInfo(packageManager, resolveInfoList, "com.box.android")));
            builtInShareItems.add(4, new ShareItem("OneDrive", getResources().getDrawable(R.drawable.share_icon_onedrive), findResolveInfo(packageManager, resolveInfoList, "com.microsoft.skydrive")));

            builtInShareItems.add(5, new ShareItem("Viber", getResources().getDrawable(R.drawable.share_icon_viber), findResolveInfo(packageManager, resolveInfoList, "com.viber.voip")));
            builtInShareItems.add(6, new ShareItem("Telegram", getResources().getDrawable(R.drawable.share_icon_telegram), findResolveInfo(packageManager, resolveInfoList, "org.telegram.messenger")));
            builtInShareItems.add(7, new ShareItem("Gmail", getResources().getDrawable(R.drawable.share_icon_gmail), findResolveInfo(packageManager, resolveInfoList, "com.google.android.gm")));
            builtInShareItems.add(8, new ShareItem(getResources().getString(R.string.openIn), getResources().getDrawable(R.drawable.share_icon_openin), openInResolveInfo));
            builtInShareItems.add(9, new ShareItem("SD", getResources().getDrawable(R.drawable.share_icon_tosd), openLanreRenResolveInfo));
            builtInShareItems.add(10, new ShareItem("Skype", getResources().getDrawable(R.drawable.share_icon_skype), findResolveInfo(packageManager, resolveInfoList, "com.skype.raider")));
        }
    }

    /**
     * Scans the whole list and returns the last activity whose package name equals packageName, or
     * null if there is none.
     */
    public ResolveInfo findResolveInfo(PackageManager pm, List<ResolveInfo> list, String packageName) {
        ResolveInfo dropboxResolveInfo = null;
        for (ResolveInfo info : list) {
            if (info.activityInfo.packageName.contentEquals(packageName)) {
                dropboxResolveInfo = info;
            }
        }
        return dropboxResolveInfo;
    }

    /**
     * Order matters: built-in items must be added before rebuildShareItems runs, because that
     * method removes their names from the other groups and places them first.
     */
    public void reloadShareItems(@NonNull final Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = queryShareActivities(context);
        addBuiltInShareItems(packageManager, resolveInfoList);
        rebuildShareItems(context, packageManager, resolveInfoList);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These statics are set on the main thread before the share task starts.
        folderNameExistsMessage = getString(R.string.folderAlreadyExists);
        readyText = getString(R.string.Ready);
        accentColor = this.getResources().getColor(R.color.new_accent);
        logoBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_add_a_photo);
        scaleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.scale_256);
        filterNames[0] = getResources().getString(R.string.filtersOriginal);
        filterNames[1] = getResources().getString(R.string.filtersBW);
        filterNames[2] = getResources().getString(R.string.filtersColour);
        filterNames[3] = getResources().getString(R.string.filtersBWdewarped);

        // THREAD_POOL_EXECUTOR keeps the package query and the label and icon loading off the main
        // thread, and lets the task run in parallel with other AsyncTasks instead of waiting on
        // the default serial executor.
        AsyncTask<Void, Void, Void> task1 = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                reloadShareItems(AppData.this);
                return null;
            }
        };
        task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
