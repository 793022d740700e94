/*
 * Decides whether to ask for ad consent, then moves on to LaunchActivity3, recording the outcome
 * in SettingsStore.autoShotEnabled. onCreate stores the activity reference the consent form needs,
 * fixes fullscreen portrait mode, and either calls requestConsent or goes straight to
 * proceedAfterConsent(true). requestConsent asks the consent library for the user's status. Inside
 * the EEA, or when location is unknown, an UNKNOWN status loads and shows a consent form; a known
 * status or any other region proceeds at once. Every path that proceeds also finishes this
 * activity.
 */
package com.alreno.photoscannerpdfpro.ForStartScreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.alreno.photoscannerpdfpro.CustomActivities.ActivityForPurchases;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentActivity extends ActivityForPurchases {
    /**
     * Set in onCreate and passed to ConsentForm.Builder, so requestConsent must run after onCreate
     * has stored it.
     */
    public Activity activity;

    public void requestConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate (
                publisherIds,
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // Outside the EEA with a known location, no form is shown and personalized
                        // ads are assumed.
                        if (consentInformation.isRequestLocationInEeaOrUnknown())
                        {
                            if(consentStatus.equals(ConsentStatus.UNKNOWN)) {
                                URL privacyUrl = null;
                                try {
                                    privacyUrl = new URL("https://www.scanner-vendor.example/privacy");
                                }
                                catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                                // The form offers both ad options and is shown only once loading
                                // completes, through onConsentFormLoaded.
                                consentForm = new ConsentForm.Builder(activity, privacyUrl)
                                        .withListener(new ConsentFormListener()
                                        {
                                            @Override
                                            public void onConsentFormLoaded()
                                            {
                                                consentForm.show();
                                            }

                                            @Override
                                            public void onConsentFormOpened() { }

                                            @Override
                                            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
                                            {
                                                // Only PERSONALIZED or NON_PERSONALIZED move on; a
                                                // form closed with any other status leaves this
                                                // activity open.
                                                if(consentStatus.equals(ConsentStatus.PERSONALIZED)){
                                                    proceedAfterConsent(true);
                                                }

                                                if(consentStatus.equals(ConsentStatus.NON_PERSONALIZED)){
                                                    proceedAfterConsent(false);
                                                }
                                            }

                                            @Override
                                            public void onConsentFormError(String errorDescription)
                                            {
                                                // Consent form request has encountered an error.
                                                proceedAfterConsent(true);
                                            }
                                        })
                                        .withPersonalizedAdsOption()
                                        .withNonPersonalizedAdsOption()
                                        .build();
                                consentForm.load();
                            }

                            // A status already answered earlier skips the form and proceeds with
                            // the matching choice.
                            if(consentStatus.equals(ConsentStatus.PERSONALIZED)){
                                proceedAfterConsent(true);
                            }

                            if(consentStatus.equals(ConsentStatus.NON_PERSONALIZED)){
                                proceedAfterConsent(false);
                            }

                        } else {
                            proceedAfterConsent(true);
                        }
                    }
                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // User's consent status failed to update.
                        proceedAfterConsent(true);
                    }
                }
        );
    }

    /**
     * true stands for personalized ads and false for non-personalized; finish() removes this
     * activity from the back stack so Back does not return to it.
     */
    public void proceedAfterConsent(boolean personalizedAds) {
        SettingsStore.autoShotEnabled = personalizedAds;
        Intent i = new Intent(ConsentActivity.this, LaunchActivity3.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        // Because showTips is set to true just before the test, onCreate takes the else branch
        // straight to proceedAfterConsent(true); requestConsent runs only if showTips is false at
        // this point.
        SettingsStore.showTips = true;
        if(!SettingsStore.showTips) {
            requestConsent();
        }
        else {
            proceedAfterConsent(true);
        }
    }

    /**
     * Kept as a field so the form listener can call show() on this instance once it has loaded.
     */
    public ConsentForm consentForm;

}
