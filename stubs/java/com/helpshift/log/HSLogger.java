// Stand-in for the Helpshift SDK's logger; not the vendor's code. Writes through android.util.Log.
package com.helpshift.log;

import android.util.Log;

public final class HSLogger {

    private HSLogger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
