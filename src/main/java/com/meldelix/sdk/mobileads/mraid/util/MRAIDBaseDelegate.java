package com.meldelix.sdk.mobileads.mraid.util;

import android.widget.Toast;

import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

/**
 * An MRAIDDelegate that shows toasts itself and ignores proceed; subclasses handle the rest.
 */
public abstract class MRAIDBaseDelegate implements MRAIDDelegate {

    @Override
    public void toast(MRAIDWebView webView, String message, int length) {
        // length is the Toast duration. This must run on the main thread, where all delegate calls
        // arrive.
        Toast.makeText(webView.getContext(), message, length).show();
    }

    @Override
    public void proceed(MRAIDWebView webView) {
    }
}
