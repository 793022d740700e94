/*
 * Drives the settings screen reached from the archive's navigation drawer. Each change must land
 * in the "mysettings" preferences and in the static holders SettingsStore and PdfSettings that
 * other screens read. setUp builds the launch screen first, which loads the stored settings and
 * creates the splash the exit test later checks. Helpers open the archive, fire a drawer item and
 * capture the intent it starts, then build the settings screen from that intent. This makes the
 * drawer-to-settings route part of every settings test. Other tests cover the rate item's market
 * link, its web fallback, and the exit path.
 */
package com.alreno.photoscannerpdfpro;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.Archive.ArchiveActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.ForStartScreen.LaunchActivity3;
import com.alreno.photoscannerpdfpro.ForStartScreen.appStarter;
import com.alreno.photoscannerpdfpro.OCRmanaging.OCRLanguageActivity;
import com.alreno.photoscannerpdfpro.Settings.OcrLanguages;
import com.alreno.photoscannerpdfpro.Settings.PdfSettings;
import com.alreno.photoscannerpdfpro.Settings.SettingsActivity;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.export.PdfShareHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanreren.core.MainBrowserActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings from the archive drawer, the drawer's rate item, and exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private Application app;
    /**
     * Kept so the exit test can check that confirming exit also finishes the launch screen built
     * in setUp.
     */
    private LaunchActivity3 splash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.prepare(app, true);
        // This flag is static and keeps its value across tests in one run. Setting it false before
        // building the launch screen gives every test the same start, and the exit test checks
        // that it ends false again.
        appStarter.isOnceLoaded = false;
        // The app's start loads the stored settings.
        splash = Robolectric.buildActivity(LaunchActivity3.class).setup().get();
        // Drops whatever the launch screen started, so getNextStartedActivity in the tests returns
        // only intents caused by the test's own actions.
        shadowOf(app).clearNextStartedActivities();
    }

    private ArchiveActivity openArchive() {
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        // Runs the work the archive posted to the main looper during set-up before any test
        // touches the drawer.
        shadowOf(Looper.getMainLooper()).idle();
        return archive;
    }

    /**
     * performIdentifierAction fires the menu item's handler as a tap on it would, with no need to
     * open the drawer. The returned intent is the next one started, or null if the item started
     * nothing.
     */
    private Intent selectDrawerItem(ArchiveActivity archive, int id) {
        ((NavigationView) archive.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        return shadowOf(app).getNextStartedActivity();
    }

    private SettingsActivity openSettings() {
        Intent intent = selectDrawerItem(openArchive(), R.id.nav_archive_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent gives the screen exactly the extras the drawer passed
        // to it.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The name must match the file the settings code writes, or every
        // read here returns the default.
        return app.getSharedPreferences("mysettings", 0);
    }

    /** Opens a row's dialog, checks the radio at position, and presses the given button. */
    private void choose(SettingsActivity settings, int rowId, int radiosId, int position, int button) {
        settings.findViewById(rowId).performClick();
        // getLatestDialog returns the newest dialog, which is the one the row click just showed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) ((RadioGroup) dialog.findViewById(radiosId)).getChildAt(position)).setChecked(true);
        dialog.getButton(button).performClick();
        // Runs the button's dismissal and any updates it posts, before the caller reads
        // preferences or labels.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesChangedInSettingsAreSavedAndUsedByCamera() {
        SettingsActivity settings = openSettings();
        // Each row click flips its switch, here from the default off to on. A second click would
        // turn it back off.
        settings.findViewById(R.id.batchLayout).performClick();
        settings.findViewById(R.id.autocropLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs().getBoolean("BatchModeNew", false));
        assertTrue(prefs().getBoolean("Autocorrect", false));
        // The static flag changes together with the stored preference.
        assertTrue(SettingsStore.autocorrectEnabled);
        // The camera is built after the change to show it reads batch mode when created and sets
        // its static captureMode from it.
        Robolectric.buildActivity(CameraAlrenoActivity.class).setup();
        assertEquals(CameraAlrenoActivity.CaptureMode.BATCH, CameraAlrenoActivity.captureMode);
    }

    @Test
    public void languageAndPathRowsOpenTheirScreens() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class,
                selectDrawerItem(openArchive(), R.id.nav_archive_settings)).setup();
        SettingsActivity settings = screen.get();
        settings.findViewById(R.id.languageLayout).performClick();
        Intent language = shadowOf(app).getNextStartedActivity();
        assertEquals(OCRLanguageActivity.class.getName(), language.getComponent().getClassName());
        // The "start from" extra carries "settings" to the language screen.
        assertEquals("settings", language.getStringExtra("start from"));

        // The PDF path row: the folder accepted in the browser becomes the PDF folder the row shows.
        settings.findViewById(R.id.pathLayout).performClick();
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(MainBrowserActivity.class.getName(), browse.getComponent().getClassName());
        File chosen = new File(app.getFilesDir(), "pdfs");
        chosen.mkdirs();
        // Accepting in the browser brings up a confirmation dialog. It is the platform
        // AlertDialog, not the support one, so the cast below differs from the other tests.
        ShareJobsTest.acceptInBrowser(browse, chosen);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming runs the screen's resume path, which refreshes the path label. The
        // shown path ends with a slash.
        screen.pause().resume();                           // back in front
        assertEquals(chosen.getPath() + "/", ((TextView) settings.findViewById(R.id.settingsPDFPath)).getText().toString());
    }

    @Test
    public void dialogsMapRadioPositionsToStoredValues() {
        SettingsActivity settings = openSettings();
        // Radio position 3 is stored as 3 under "AutoFilter" and read back as COLOUR, and the
        // row's label shows the matching string.
        choose(settings, R.id.filterLayout, R.id.radios, 3, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, prefs().getInt("AutoFilter", -1));
        assertEquals(AppData.AutofilterType.COLOUR, SettingsStore.autoFilterMode);
        assertEquals(settings.getString(R.string.filtersColour), ((TextView) settings.findViewById(R.id.settingsAutoFilter)).getText().toString());
        // Cancel keeps the stored filter.
        choose(settings, R.id.filterLayout, R.id.radios, 2, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AppData.AutofilterType.COLOUR, SettingsStore.autoFilterMode);

        // Page sizes are stored one-based: the first radio is 1, Letter.
        choose(settings, R.id.pagesizeLayout, R.id.radiospagesize, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("PageSize", -1));
        assertEquals(1, PdfSettings.pageSize);
        assertEquals(settings.getString(R.string.settings_PDF_PageSize_Letter), ((TextView) settings.findViewById(R.id.settingsPDFPageSize)).getText().toString());

        // Quality is the radio position; the PDF export turns minimal size into 50% JPEG pages.
        choose(settings, R.id.qualityLayout, R.id.radiosquality, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prefs().getInt("Quality", -1));
        PdfShareHelper.applyQualityPreset();
        assertTrue(PdfSettings.keepOriginal);
        assertEquals(50, PdfSettings.jpegQualityPercent);

        // The orientation row has no dialog: a click toggles it, and from the default it becomes 2
        // in both the preferences and PdfSettings.
        settings.findViewById(R.id.orientationLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs().getInt("PageOrientation", -1));
        assertEquals(2, PdfSettings.orientation);
        // Overwriting the static value with 1 and then loading again proves the 2 is read back
        // from the preferences, not left in memory.
        PdfSettings.orientation = 1;                       // the next start reads it back
        SettingsStore.loadFromActivity(settings);
        assertEquals(2, PdfSettings.orientation);
    }

    @Test
    public void resetRestoresTheDefaults() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.batchLayout).performClick();
        choose(settings, R.id.qualityLayout, R.id.radiosquality, 0, DialogInterface.BUTTON_POSITIVE);

        settings.findViewById(R.id.reseSettingsButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The quality key is removed, not rewritten, so the values come from the loading defaults.
        // Those defaults are quality 2, page size 2, filter OFF and language "eng", and the
        // quality row shows the best-quality string.
        assertFalse(prefs().contains("Quality"));
        assertFalse(SettingsStore.batchModeEnabled);
        assertFalse(SettingsStore.autocorrectEnabled);
        assertEquals(2, PdfSettings.quality);
        assertEquals(2, PdfSettings.pageSize);
        assertEquals(AppData.AutofilterType.OFF, SettingsStore.autoFilterMode);
        assertEquals("eng", OcrLanguages.defaultLanguageCode);
        assertEquals(settings.getString(R.string.helpTheBest), ((TextView) settings.findViewById(R.id.settingsPDFPageQuality)).getText().toString());
    }

    @Test
    public void drawerOpensFromToolbarAndRateOpensMarketOrWeb() throws Exception {
        ArchiveActivity archive = openArchive();
        Toolbar toolbar = archive.findViewById(R.id.toolbar);
        ArrayList<View> navigationButton = new ArrayList<>();
        // The toolbar's navigation button has no id, so it is found through the toolbar's own
        // navigation content description.
        toolbar.findViewsWithText(navigationButton, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        navigationButton.get(0).performClick();
        // The drawer slides in as frames are drawn.
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            archive.getWindow().getDecorView().draw(frame);
        }
        assertTrue(archive.drawerLayout.isDrawerOpen(GravityCompat.START));

        // Robolectric does not check intents against installed activities by default, so the
        // market intent is recorded even though nothing handles its scheme.
        Intent market = selectDrawerItem(archive, R.id.nav_archive_rateus);
        assertEquals("market://details?id=com.alreno.photoscannerpdfpro", market.getDataString());

        // Without a market app the store's web page opens.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, intentFilter());
        Intent web = selectDrawerItem(archive, R.id.nav_archive_rateus);
        assertEquals("http://play.google.com/store/apps/details?id=com.alreno.photoscannerpdfpro", web.getDataString());
    }

    /**
     * Matches the rate item's http VIEW intent, which carries the default category that implicit
     * intents get.
     */
    private static IntentFilter intentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        return filter;
    }

    @Test
    public void exitFinishesArchiveAndSplashWhenNoAdIsLoaded() {
        ArchiveActivity archive = openArchive();
        // The back key in the archive asks for confirmation through a dialog rather than closing
        // at once.
        archive.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(archive.isFinishing());
        // The splash built in setUp closes too, and the static once-loaded flag is set back to
        // false.
        assertTrue(splash.isFinishing());
        assertFalse(appStarter.isOnceLoaded);
    }
}
