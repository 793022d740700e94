package com.alreno.photoscannerpdfpro.ForStartScreen;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the interstitial ad shown on exit, requested once per run by the start screen
 * (isOnceLoaded); the archive's exit resets the flag. No ad is served in this build, so the ad never
 * reports loaded and exit closes the screens directly.
 */
public class appStarter {
    public static InterstitialAd exitInterstitialAd;
    public static boolean isOnceLoaded = false;
}
