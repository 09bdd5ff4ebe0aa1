package com.meldelix.sdk.mobileads.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.resource.MRAIDExternalJavascript;
import com.meldelix.sdk.mobileads.resource.MRAIDInternalJavascript;

/**
 * A web view that shows an MRAID ad. It runs the MRAID script ({@link MRAIDBridge#JS}), the
 * extension script and, when internal features are enabled, the internal script before the ad's
 * own; once the page has loaded it tells the ad it is ready and the delegate that it loaded. The
 * ad's calls go through its {@link MRAIDBridge} to the delegate.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class MRAIDWebView extends WebView {

    public enum PlacementType {
        Inline("inline"),
        Interstitial("interstitial");

        private final String mKey;

        PlacementType(String key) {
            mKey = key;
        }

        /**
         * The value of mraid.getPlacementType().
         */
        public String getKey() {
            return mKey;
        }
    }

    private final MRAIDDelegate mDelegate;
    private final MRAIDBridge mBridge;
    private PlacementType mPlacementType = PlacementType.Inline;
    private boolean mMRAIDInternalEnabled = false;
    private boolean mTransparent = false;
    /**
     * Set once the delegate has heard that the content loaded or failed; it hears only once.
     */
    private boolean mLoadReported = false;
    private boolean mInjectOnLoad = false;

    public MRAIDWebView(Context context, MRAIDDelegate delegate) {
        super(context);
        mDelegate = delegate;
        mBridge = new MRAIDBridge(this, delegate);

        // Black until enableTransparentBackground is called.
        setBackgroundColor(Color.BLACK);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the ad's video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        addJavascriptInterface(new NativeInterface(), MRAIDBridge.NATIVE_INTERFACE);
        setWebViewClient(new MRAIDWebViewClient());
    }

    /**
     * Receives the page's bridge calls, on the web view's script thread, and carries them out on
     * the main thread.
     */
    private class NativeInterface {
        @JavascriptInterface
        public void execute(final String url) {
            // JavascriptInterface methods are called off the main thread. Posting moves handleURL
            // to the main thread, where the delegate expects every call.
            post(new Runnable() {
                @Override
                public void run() {
                    mBridge.handleURL(url);
                }
            });
        }
    }

    private class MRAIDWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Bridge calls sent as navigations are consumed here and never load.
            if (mBridge.handleURL(url)) {
                return true;
            }
            // A link the user follows out of the ad opens outside it.
            if (mLoadReported) {
                mDelegate.openURL(MRAIDWebView.this, url);
                return true;
            }
            // Before the load is reported, navigation such as a URL ad's redirects stays inside
            // the view.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the first finished page of a load makes the ad ready and reaches the delegate.
            // Later ones are ignored.
            if (!mLoadReported) {
                // URL content was loaded without the scripts, so they are queued here, ahead of
                // the ready event.
                if (mInjectOnLoad) {
                    evaluateJavascript(getScripts(), null);
                }
                mBridge.fireReady(mPlacementType, mDelegate.getSupportedFeatures(MRAIDWebView.this));
                // Set before the delegate is told, so a failure or navigation during onLoaded is
                // already treated as after load.
                mLoadReported = true;
                mDelegate.onLoaded(MRAIDWebView.this);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed subresource such as an image does not fail the ad; only the page itself
            // does.
            if (request.isForMainFrame()) {
                onContentFailed();
            }
        }
    }

    /**
     * The scripts the page runs before the ad's own.
     */
    private String getScripts() {
        StringBuilder scripts = new StringBuilder(MRAIDBridge.JS);
        scripts.append(MRAIDBridge.scriptBody(MRAIDExternalJavascript.JS));
        // Read when the scripts are built: at load for HTML, and at page finish for a URL.
        // Changing the flag afterwards does not touch a loaded page.
        if (mMRAIDInternalEnabled) {
            scripts.append(MRAIDBridge.scriptBody(MRAIDInternalJavascript.JS));
        }
        return scripts.toString();
    }

    /**
     * The content could not be shown; the delegate hears it unless it already heard the content
     * loaded.
     */
    void onContentFailed() {
        if (!mLoadReported) {
            mLoadReported = true;
            mDelegate.onFailedToLoad(this);
        }
    }

    public void setPlacementType(PlacementType placementType) {
        mPlacementType = placementType;
    }

    public void setMRAIDInternalEnabled(boolean enabled) {
        mMRAIDInternalEnabled = enabled;
    }

    public boolean isMRAIDInternalEnabled() {
        return mMRAIDInternalEnabled;
    }

    /**
     * HTML is loaded with the scripts ahead of it; a URL is loaded as it is and the scripts run
     * once it has loaded. Content with neither fails.
     */
    public void loadMRAIDContent(MRAIDContent content) {
        // Lets each new load report to the delegate again.
        mLoadReported = false;
        if (!TextUtils.isEmpty(content.getHTML())) {
            mInjectOnLoad = false;
            // Prepended in a script tag, so the scripts run before any of the ad's own markup.
            String html = "<script type=\"text/javascript\">" + getScripts() + "</script>" + content.getHTML();
            loadDataWithBaseURL(content.getBaseURL(), html, "text/html", "UTF-8", null);
        } else if (!TextUtils.isEmpty(content.getURL())) {
            // A remote page cannot be changed before it loads, so the scripts run from
            // onPageFinished instead.
            mInjectOnLoad = true;
            loadUrl(content.getURL());
        } else {
            // With neither HTML nor URL the failure is reported at once, inside this call.
            onContentFailed();
        }
    }

    /**
     * Lets what is behind the web view show through the ad's transparent parts.
     */
    public void enableTransparentBackground() {
        mTransparent = true;
        setBackgroundColor(Color.TRANSPARENT);
    }

    public boolean isTransparent() {
        return mTransparent;
    }
}
