/*
 * Shows a congratulations screen in a transparent, non-scrolling web view that is centred in a
 * RelativeLayout parent and sized from the screen density. loadData either loads a default page
 * when it gets no values, or fills a template by replacing each "{%% key %%}" marker with the
 * given value. Any navigation whose URL contains the dismiss command tells the delegate the view
 * was dismissed, and the navigation is not loaded.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

class IncentivizedCongratsView extends WebAdView {

    public interface Fields {
        final static String TYPE = "type";
        final static String VALUE = "value";
        /**
         * The braces are escaped because the result is used as a regex; with key "title" this
         * yields the pattern \{%% title %%\}.
         */
        final static String TEMPLATE_MODIFIER_FORMAT = "\\{%% %s %%\\}";
    }

    public interface KnownDimensions {
        /**
         * The border is added on each side of the view's size. The HTML size is the page's layout
         * size, and the view size applies at 240 dpi.
         */
        public final static float W2E_CONGRATS_SCREEN_BORDER = 16F;
        public final static float W2E_CONGRATS_SCREEN_WIDTH_HTML = 500F;
        public final static float W2E_CONGRATS_SCREEN_HEIGHT_HTML = 400F;
        public final static float W2E_CONGRATS_SCREEN_WIDTH = 400F;
        public final static float W2E_CONGRATS_SCREEN_HEIGHT = 320F;
    }

    interface CongratsViewDelegate {
        void onViewDismissed();
    }

    private CongratsViewDelegate mDelegate;
    private Context mContext;

    IncentivizedCongratsView(Context context, CongratsViewDelegate delegate) {
        super(context);

        mDelegate = delegate;
        mContext = context;

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean retVal = false;

                // contains is used rather than equals, so any URL that includes the dismiss string
                // counts.
                if (url.contains(IncentivizedCongratsView.COMMANDS.W2E_DISMISS)) {
                    if (mDelegate != null) { mDelegate.onViewDismissed(); }
                    retVal = true;
                } else {
                    retVal = super.shouldOverrideUrlLoading(view, url);
                }

                return retVal;
            }
        });

        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        // The density is scaled against 240 dpi. For example, 480 dpi gives 2.0 and a desired
        // width of 800.
        final float scaleFactor = ((float) metrics.densityDpi) / 240F;
        final float desiredWidth = KnownDimensions.W2E_CONGRATS_SCREEN_WIDTH * scaleFactor;
        final float desiredHeight = KnownDimensions.W2E_CONGRATS_SCREEN_HEIGHT * scaleFactor;
        // initial zoom that fits the HTML layout width into the bordered view width
        final float scaleFactorForWebView = (100 * (2 * KnownDimensions.W2E_CONGRATS_SCREEN_BORDER + desiredWidth)) / (KnownDimensions.W2E_CONGRATS_SCREEN_WIDTH_HTML + 2 * KnownDimensions.W2E_CONGRATS_SCREEN_BORDER);
        // At 240 dpi the view is 2*16+400 = 432 by 2*16+320 = 352. The initial scale is
        // 100*432/(500+32) ≈ 81.2, which setInitialScale receives truncated to 81 percent so that
        // the 500-wide HTML fits.
        int widthSum = (int) (2 * KnownDimensions.W2E_CONGRATS_SCREEN_BORDER + desiredWidth);
        int heightSum = (int) (2 * KnownDimensions.W2E_CONGRATS_SCREEN_BORDER + desiredHeight);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthSum, heightSum);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        setInitialScale((int) scaleFactorForWebView);
        getSettings().setLoadWithOverviewMode(true);
        setBackgroundColor(Color.TRANSPARENT);
        setScrollingEnabled(false);
    }

    void loadData(Map<String,String> values) {
        String rawData = null;
        // A null map loads the default page without any substitution.
        if (values == null) {
            rawData = ZMobileAdUtils.readRawTextFile(mContext, AdResource.raw.w2e_congrats_default.id(mContext));
        }
        else {
            rawData = ZMobileAdUtils.readRawTextFile(mContext, AdResource.raw.w2e_congrats.id(mContext));

            Iterator<Map.Entry<String, String>> iter = values.entrySet().iterator();

            // Each entry replaces every occurrence of its marker. Markers that have no matching
            // key stay in the page.
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                // The value is quoted for replaceAll, so "$" and "\" in it are taken literally.
                rawData = rawData.replaceAll(String.format(Fields.TEMPLATE_MODIFIER_FORMAT, entry.getKey()), Matcher.quoteReplacement(entry.getValue()));
            }
        }

        // The page is loaded with a null base URL.
        loadHTMLData(null, rawData);
    }

    public interface COMMANDS {
        final static String W2E_DISMISS = "zapbridge://w2eCongratsDismiss";
    }
}
