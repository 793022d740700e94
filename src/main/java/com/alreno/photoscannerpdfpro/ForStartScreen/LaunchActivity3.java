package com.alreno.photoscannerpdfpro.ForStartScreen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.Utils.BitmapSizeLimits;
import com.alreno.photoscannerpdfpro.Utils.PermissionChecker;
import com.alreno.photoscannerpdfpro.category.DocumentCatalog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Splash screen of the start: shows the logo video while it loads the settings, prepares the
 * storage folders and a new current document, then opens the camera. It stays behind the camera
 * (instance) until the camera's onResume or the archive's exit finishes it.
 */
public class LaunchActivity3 extends AppCompatActivity {
    public static LaunchActivity3 instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.launch_screen);

        SettingsStore.loadFromActivity(this);
        loadExitAd();
        // The camera needs the camera and storage permissions: ask for them first and go on once
        // they are answered.
        if (PermissionChecker.hasAllPermissions(this)) {
            startApp();
        } else {
            PermissionChecker.requestAllPermissions(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        startApp();
    }

    /** The exit interstitial is requested once per run; the archive's exit shows it if it loaded. */
    private void loadExitAd() {
        if (appStarter.isOnceLoaded) return;
        appStarter.exitInterstitialAd = new InterstitialAd(this);
        appStarter.exitInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        appStarter.exitInterstitialAd.loadAd(new AdRequest.Builder().build());
        appStarter.isOnceLoaded = true;
    }

    /**
     * Prepares the folders, a new current document in the last opened category (as the archive's
     * camera button does) and RenderScript, loads the other resources in the background, then
     * opens the camera.
     */
    private void startApp() {
        AppFolders.initStorage(this);
        DocumentArchive.folderName = SettingsStore.getStringSetting("RecentFolderValue", "Recent");
        DocumentArchive.reloadDocuments();
        DocumentArchive.createDocument(this);
        // The camera's preview converter needs RenderScript at once.
        Dimensions.initialize_renderscript(getApplicationContext());
        BitmapSizeLimits.init();

        new Thread(new Runnable() {
            @Override
            public void run() {
                DocumentCatalog.loadCategories();
                ResourceFlag.isOthersLoaded = true;
            }
        }).start();

        Intent intent = new Intent(this, CameraAlrenoActivity.class);
        intent.putExtra("came from", LaunchActivity3.class.getSimpleName());
        startActivity(intent);
    }
}
