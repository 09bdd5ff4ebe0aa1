// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), which is not served; not
// the vendor's code. Nothing is sent: log lines go to the Android log under the tag "Crashlytics"
// and the last user identifier is kept.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static volatile String userIdentifier;

    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.d("Crashlytics", String.valueOf(msg));
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    /** The identifier last set (for tests). */
    public static String standInUserIdentifier() {
        return userIdentifier;
    }
}
