// Stand-in for the AppLovin MAX SDK's privacy settings; not the vendor's code. Records the consent
// flag it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static boolean hasUserConsent;
    private static boolean userConsentSet;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
        userConsentSet = true;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static boolean isUserConsentSet(Context context) {
        return userConsentSet;
    }

    static void reset() {
        hasUserConsent = false;
        userConsentSet = false;
    }
}
