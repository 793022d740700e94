// Stand-in for the Google consent SDK (com.google.ads.consent), which no repository serves.
// Replaces ConsentFormListener: the callbacks of the consent form.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
