// Stand-in for the Google consent SDK (com.google.ads.consent), which no repository serves.
// Replaces ConsentStatus: the consent states the consent screen tests.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
