/*
 * A WebView subclass set up at construction for ad content: a black background, JavaScript,
 * overview-mode layout, DOM storage, a database path under the app's files directory, and, on API
 * 17 and newer, media that plays without a user gesture. loadHTMLData renders an HTML string
 * against a base URL, and setScrollingEnabled switches zoom, scroll bars and a move-swallowing
 * touch listener on or off together.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

/** Web view that can load a webpage directly or render inline HTML. */
@SuppressLint("SetJavaScriptEnabled")
/* package */class WebAdView extends WebView {
    /* package */WebAdView(Context context) {
        super(context);
        this.setBackgroundColor(0xff000000);
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(new File(context.getFilesDir(), "webview")
                .getAbsolutePath());

        // setMediaPlaybackRequiresUserGesture exists only from API 17, so the call sits in a
        // @TargetApi method and is reached only past this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.enableMediaAutoplay(settings);
        }
    }

    @TargetApi(17)
    private void enableMediaAutoplay(WebSettings settings) {
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    void loadHTMLData(final String url, final String data) {
        // The base URL lets relative links and origin-bound scripts in the HTML resolve against
        // url instead of a blank origin.
        this.loadDataWithBaseURL(url, data, "text/html", "UTF-8", null);
    }

    void setScrollingEnabled(boolean enabled) {
        this.getSettings().setSupportZoom(enabled);
        this.setHorizontalScrollBarEnabled(enabled);
        this.setVerticalScrollBarEnabled(enabled);

        if (enabled) {
            this.setOnTouchListener(null);
        } else {
            // Swallow move events so the content cannot be scrolled
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_MOVE is consumed, so drags never reach the WebView while down
                    // and up events still pass and taps keep working.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
        }
    }
}
