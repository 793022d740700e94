// Stand-in for the Google consent SDK (com.google.ads.consent), which no repository serves.
// Replaces ConsentInformation. There is no consent service here: a status request always fails
// (the caller's failure path runs) and the user's location stays unknown.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onFailedToUpdateConsentInfo("No consent service is available");
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
