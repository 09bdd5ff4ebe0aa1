// Stand-in for the AppLovin MAX SDK's privacy settings; not the vendor's code. Records the consent
// flag it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    static void reset() {
        hasUserConsent = false;
    }
}
