/*
 * Drives the start screens under Robolectric and checks what the start leaves behind. setUp builds
 * the simulated device without permissions and clears the two static flags the start sets, so each
 * test begins as a first launch. One test walks the launcher intent from ConsentActivity through
 * LaunchActivity3 to CameraAlrenoActivity. Another checks the archive category, the new current
 * document and the ad and resource flags that LaunchActivity3 prepares. The last checks that,
 * without permissions, the splash opens only the permission request and reaches the camera once
 * the answer arrives.
 */
package com.alreno.photoscannerpdfpro;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForStartScreen.ConsentActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.LaunchActivity3;
import com.alreno.photoscannerpdfpro.ForStartScreen.ResourceFlag;
import com.alreno.photoscannerpdfpro.ForStartScreen.appStarter;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Utils.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: ConsentActivity -> LaunchActivity3 -> CameraAlrenoActivity, and what the start prepares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Robolectric's application; its shadow records the activities started and the permissions
     * granted, which the tests read back.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Passing false leaves permissions ungranted, so each test decides;
        // startWaitsForThePermissionAnswer depends on starting without them.
        TestDevice.prepare(app, false);
        // Static flags can outlive a single test, so they are reset to the not-yet-started state
        // that the assertions below expect.
        appStarter.isOnceLoaded = false;
        ResourceFlag.isOthersLoaded = false;
    }

    @Test
    public void launcherReachesCameraThroughSplash() {
        // With every permission granted up front, the splash has no dialog to wait for and can go
        // straight on to the camera.
        shadowOf(app).grantPermissions(PermissionChecker.permissions);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume; the consent screen must hand over and finish
        // during that.
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, launch).setup().get();
        assertTrue(consent.isFinishing());
        // getNextStartedActivity removes the oldest recorded start, so consecutive calls consume
        // intents in the order they were started.
        Intent toSplash = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity3.class.getName(), toSplash.getComponent().getClassName());

        LaunchActivity3 splash = Robolectric.buildActivity(LaunchActivity3.class, toSplash).setup().get();
        Intent toCamera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraAlrenoActivity.class.getName(), toCamera.getComponent().getClassName());
        // The camera learns which screen opened it from the "came from" extra.
        assertEquals("LaunchActivity3", toCamera.getStringExtra("came from"));

        Robolectric.buildActivity(CameraAlrenoActivity.class, toCamera).setup();
        // The camera is the first real screen: it closes the splash behind it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startAddsNewCurrentDocumentToLastCategoryAndLoadsResources() throws Exception {
        shadowOf(app).grantPermissions(PermissionChecker.permissions);
        // The saved recent folder "Work" decides which archive category the start opens.
        app.getSharedPreferences("mysettings", 0).edit().putString("RecentFolderValue", "Work").commit();
        File root = new File(Environment.getExternalStorageDirectory(), ".PhotoScannerPDF/Documents/Work/Doc old");
        // One existing document with a page and its thumbnail makes it entry 0, so the fresh
        // document must be appended as entry 1.
        assertTrue(root.mkdirs() && new File(root, "000.jpg").createNewFile() && new File(root, "th000.jpg").createNewFile());

        Robolectric.buildActivity(LaunchActivity3.class).setup();

        assertEquals("Work", DocumentArchive.folderName);
        assertEquals(2, DocumentArchive.documents.size());
        assertEquals(1, DocumentSession.currentDocumentIndex);
        assertEquals(AppFolders.newDocumentName, DocumentArchive.documents.get(1).getName());
        assertTrue(AppFolders.newDocumentName.startsWith("Doc "));
        assertTrue(new File(AppFolders.currentDocumentPath).isDirectory());
        assertTrue(AppFolders.currentDocumentPath.contains("/.PhotoScannerPDF/Documents/Work/"));
        // The exit ad is requested once; no ad is served here.
        assertTrue(appStarter.isOnceLoaded);
        assertFalse(appStarter.exitInterstitialAd.isLoaded());
        // Other resources load off the main thread, so the flag is polled up to 100 times at 50
        // ms, about 5 s, before failing.
        for (int i = 0; i < 100 && !ResourceFlag.isOthersLoaded; i++) Thread.sleep(50);
        assertTrue(ResourceFlag.isOthersLoaded);
    }

    @Test
    public void startWaitsForThePermissionAnswer() {
        // No permissions are granted in this test.
        LaunchActivity3 splash = Robolectric.buildActivity(LaunchActivity3.class).setup().get();
        // Only the system's permission dialog opens.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        // A null here shows that nothing else, the camera included, was started before the answer.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(splash).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(PermissionChecker.permissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted; request code 0 matches the request made above.
        splash.onRequestPermissionsResult(0, PermissionChecker.permissions, new int[PermissionChecker.permissions.length]);
        // Draining the main looper runs whatever the answer posted before the camera start is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraAlrenoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
