package com.meldelix.sdk.cxx;

import android.app.Activity;
import android.util.Log;

/**
 * Gives the C++ side of the SDK the context it runs in: the activity, from which native code
 * reaches the application context, class loader and asset manager.
 */
public final class CXXContext {
    private static final String TAG = "CXXContext";

    private CXXContext() {
    }

    public static void createCXXContext(Activity activity) {
        // Needs a live activity. Native code takes the application context, class loader and
        // assets from it.
        nativeCreateCXXContext(activity);
        Log.d(TAG, "C++ context created");
    }

    private static native void nativeCreateCXXContext(Activity activity);
}
