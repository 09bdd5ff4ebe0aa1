package com.meldelix.sdk.mobileads.mraid.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Opens a URL an ad leads to (a web page, a store page, a game) in the app that handles it.
 */
public class URLRedirect {
    private static final String LOG_TAG = URLRedirect.class.getSimpleName();

    private final String mURL;

    public URLRedirect(String url) {
        mURL = url;
    }

    /**
     * Returns false when there is no URL or no app handles it.
     */
    public boolean open(Activity activity) {
        if (TextUtils.isEmpty(mURL)) {
            return false;
        }
        try {
            // ACTION_VIEW lets the system choose the app by the URL's scheme. A web page, a store
            // page or a custom scheme each reach their own handler.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mURL)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, "No app handles " + mURL);
            return false;
        }
    }
}
