package com.meldelix.sdk.mobileads.mraid;

import android.view.View;

import java.util.Map;

import org.json.JSONObject;

/**
 * Carries out what an MRAID ad asks of its {@link MRAIDWebView}; all calls come on the main
 * thread.
 */
public interface MRAIDDelegate {

    /**
     * Told when a video started by playVideo has ended; errorMessage is null on success.
     */
    interface PlayVideoCallback {
        void onComplete(boolean success, String errorMessage);
    }

    /**
     * Told the outcome of a Facebook request dialog; data is null when it was cancelled.
     */
    interface FacebookRequestDialogCallback {
        void onComplete(JSONObject data);
    }

    /**
     * For each loadMRAIDContent the web view calls at most one of onLoaded and onFailedToLoad, and
     * only once. onLoaded comes after the ad has been told it is ready.
     */
    void onLoaded(MRAIDWebView webView);

    void onFailedToLoad(MRAIDWebView webView);

    void close(MRAIDWebView webView);

    /**
     * An expanded or resized ad returns to its default size.
     */
    void collapse(MRAIDWebView webView);

    /**
     * Returns false when the ad cannot be expanded.
     */
    boolean expand(MRAIDWebView webView);

    /**
     * params holds the ad's resize properties; the bridge lets the delegate answer the ad.
     * Returns false when the ad cannot be resized.
     */
    boolean resize(MRAIDWebView webView, JSONObject params, MRAIDBridge bridge);

    void useCustomClose(MRAIDWebView webView, boolean useCustomClose);

    /**
     * The web view also calls this for any navigation the bridge does not handle once the content
     * has loaded.
     */
    void openURL(MRAIDWebView webView, String url);

    /**
     * Opens another MRAID creative, e.g. the expanded part of a two-part ad.
     */
    void openMRAID(MRAIDWebView webView, String url);

    /**
     * Returns false when the video cannot be played; then the callback is never called.
     */
    boolean playVideo(MRAIDWebView webView, String url, PlayVideoCallback callback);

    boolean showView(MRAIDWebView webView, View view);

    void hideView(MRAIDWebView webView, View view);

    /**
     * Asked once per load, when the page has finished, for the answer to mraid.supports.
     */
    MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView webView);

    /**
     * The ad grants its reward; the two values are what the ad passes (its signed payload and the
     * signature).
     */
    void credit(MRAIDWebView webView, String payload, String signature);

    void report(MRAIDWebView webView, String event, JSONObject params);

    /**
     * MRAIDBaseDelegate hands length to Toast.makeText as its duration.
     */
    void toast(MRAIDWebView webView, String message, int length);

    /**
     * The user chose to go on from the ad's prompt.
     */
    void proceed(MRAIDWebView webView);

    boolean showFacebookRequestDialog(Map<String, String> params, FacebookRequestDialogCallback callback);
}
