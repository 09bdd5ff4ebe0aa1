// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), which is not served; not
// the vendor's code. Nothing is sent: log lines and the user identifier go to the Android log under
// the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.d("Crashlytics", String.valueOf(msg));
    }

    public static void setUserIdentifier(String identifier) {
        Log.d("Crashlytics", "user " + identifier);
    }
}
