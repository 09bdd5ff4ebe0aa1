/*
 * Builds an image ad by filling an HTML template from a raw resource with the line item's image
 * URL, a redirect bridge URL and a vertical alignment, then loading it into a WebAdView. The
 * nested WebViewClient reports the first page finish or error to the delegate at most once, and
 * turns navigation to the bridge scheme into a click. loadAd must run before showAd, which hands
 * the same web view to the container. onAdVisible and onAdHidden resume and pause it, and
 * destroyAd detaches and destroys it.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

class ImageCreativeAdapter extends BaseCreativeAdapter {

    enum PlacementType { Banner, Interstitial };
    private WebAdView mWebView;
    private final PlacementType mPlacementType;
    private final String TOP = "top";
    private final String CENTER = "center";
    private boolean mFirstLoad = true;

    ImageCreativeAdapter(LineItem content, PlacementType placementType, CreativeAdapterDelegate delegate, AdReportService eventManager) {
        super(content, delegate, eventManager);

        mPlacementType = placementType;
    }

    /**
     * TextUtils.replace pairs keys[i] with values[i], so the two arrays below must keep the same
     * length and order.
     */
    private String getHTMLData(Context context) {
        String template = ZMobileAdUtils.readRawTextFile(context, AdResource.raw.format.id(context));

        String valign;
        // Interstitials are centred vertically.
        if (mPlacementType == PlacementType.Interstitial) {
            valign = CENTER;
        }
        else {
            // banners are placed at the top of the screen
            valign = TOP;
        }

        String[] keys = new String[]{
                "%%IMAGE_URL%%",
                "%%REDIRECT_URL%%",
                "%%VERTICAL_POSITION%%"
        };

        String[] values = new String[]{
                mContent.getPayload(),
                Bridge.Command.REDIRECT.mCommandUrl,
                valign
        };

        CharSequence html = TextUtils.replace(template, keys, values);

        return html.toString();
    }

    private class ImageCreativeAdapterWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // mFirstLoad makes only the first page finish count as a load, so later page loads in
            // this view do not report again.
            if (mFirstLoad && mDelegate != null) { mDelegate.onLoadedAd(ImageCreativeAdapter.this); }
            mFirstLoad = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The error description becomes the failure reason, and it is reported only if no
            // finish or error has been reported yet.
            if (mFirstLoad && mDelegate != null) { mDelegate.onFailedToLoadAd(ImageCreativeAdapter.this, description); }
            mFirstLoad = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // Every bridge-scheme URL is consumed by returning true, even an unknown command, so
            // the web view never tries to load it. Other URLs return false and load normally. For
            // example, the URL built from the scheme and "redirect" has host "redirect", which
            // matches and triggers doClick.
            if (url != null && url.startsWith(Bridge.SCHEME)) {
                Uri uri = Uri.parse(url);
                String command = uri.getHost();

                if (Bridge.Command.REDIRECT.matches(command)) {
                    doClick();
                }

                handled = true;
            }

            return handled;
        }
    }

    @Override
    public void destroyAd() {
        if (mWebView != null) {
            // The view is detached from its parent before it is destroyed; the cast expects that
            // parent to be a ViewGroup.
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            // Clearing the field makes later onAdHidden and onAdVisible calls skip the view.
            mWebView = null;
        }

        super.destroyAd();
    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    @Override
    public void loadAd(Activity context) {
        // The web view exists only after this call; showAd uses the field as it is.
        mWebView = new WebAdView(context);
        mWebView.setScrollingEnabled(false);
        mWebView.setWebViewClient(new ImageCreativeAdapterWebViewClient());
        mWebView.loadHTMLData(mContent.getPayloadBaseUrl(), getHTMLData(context));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onAdHidden() {
        // WebView.onPause and onResume exist only from API 11, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView != null) {
                mWebView.onPause();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onAdVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView != null) {
                mWebView.onResume();
            }
        }
    }

    @Override
    public void showAd(AdContainer container) {
        mContainer = container;
        mContainer.showAd(mWebView);
    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = super.validateAd();

        // The URL check runs only when the base checks passed, so it never overwrites the base
        // error message.
        if (validation.isValid() == true) {
            if (URLUtil.isValidUrl(mContent.getPayload()) == false) {
                validation.errorMessage = "IMAGE payload is not a valid URL";
            }
        }

        return validation;
    }

    /**
     * Each command URL is the scheme plus "://" plus the command name, and the page's navigations
     * are matched against its host.
     */
    interface Bridge {
        static final String SCHEME = "zyngaads";

        enum Command {
            REDIRECT("redirect");

            final String mCommand;
            final String mCommandUrl;

            Command(String command) {
                mCommand = command;
                mCommandUrl = SCHEME + "://" + command;
            }

            /**
             * Uses case-sensitive equality; a null host gives false.
             */
            boolean matches(String method) {
                return mCommand.equals(method);
            }
        }
    }
}
