/*
 * Shows a web page from the "url" extra inside a centered, padded panel over a dimmed or
 * screenshot background, and closes itself when navigation reaches a checkout result path.
 * setupResponsiveLayout builds the whole view tree in code during onCreate and starts a 500 ms URL
 * poll, and onConfigurationChanged recomputes the same sizes when the display changes. A result is
 * detected in three places (the poll, onPageFinished and shouldOverrideUrlLoading), and each one
 * calls closeWebViewWithPurchaseResult, which reports only non-success outcomes to WozNativeHelper
 * before finishing. The view and bitmap fields are shared by layout, rotation handling and
 * teardown, and onDestroy releases the web view, recycles the bitmap and deletes the screenshot
 * file.
 */
package com.meldelix.core.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.meldelix.helper.WozNativeHelper;
import com.meldelix.wizardofoz.R;

import java.io.File;
import java.net.URI;

import org.cocos2dx.lib.ActivityExtensionKt;

/**
 * Implements OnClickListener so that the close button, registered with setOnClickListener(this),
 * can end the flow as a non-success.
 */
public class WebViewActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Created in setupResponsiveLayout and set to null by cleanupWebView; the null checks in the
     * poll and the lifecycle callbacks depend on that.
     */
    private WebView webView;
    private ImageView closeButton;
    private View topBar;
    private RelativeLayout containerView;
    private RelativeLayout rootLayout;

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * activity, so the poll runs on the UI thread where WebView.getUrl may be called.
     */
    private Handler urlCheckHandler = new Handler();
    /**
     * Holds the last URL the poll examined, so each distinct URL is parsed once instead of every
     * 500 ms.
     */
    private String lastCheckedUrl = "";
    private boolean hasCloseButton = true;
    private boolean hasBeenResumed = false;
    /**
     * Keeps the decoded screenshot so onConfigurationChanged can rebuild a rotated copy from it;
     * onDestroy recycles it.
     */
    private Bitmap cachedBackgroundBitmap = null;
    /**
     * When non-null, a screenshot is on screen, and setupResponsiveLayout makes the panel and top
     * bar transparent so it shows through.
     */
    private ImageView backgroundImageView = null;

    // Polls the loaded URL for checkout result pages.
    private Runnable urlCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // With webView null the runnable does not repost itself, so polling stops for good
            // after cleanupWebView.
            if (webView != null) {
                String currentUrl = webView.getUrl();
                // A null or unchanged URL skips parsing but still falls through to the repost
                // below.
                if (currentUrl != null && !currentUrl.equals(lastCheckedUrl)) {
                    lastCheckedUrl = currentUrl;
                    try {
                        URI uri = new URI(currentUrl);
                        String path = uri.getPath();
                        if ("/checkout-completed-successfully".equals(path) ||
                                "/checkout-failed".equals(path) ||
                                "/user-cancelled-checkout".equals(path)) {
                            boolean isSuccess = "/checkout-completed-successfully".equals(path);
                            closeWebViewWithPurchaseResult(isSuccess);
                            // Returns without reposting, so polling ends once a result has closed
                            // the screen.
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Also reached after a URISyntaxException is swallowed, so unparseable URLs keep
                // the poll alive; onPause removes this callback and onResume posts it again.
                urlCheckHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Removes the poll callback before tearing the view down, so the runnable cannot read the web
     * view while or after it is destroyed.
     */
    private void cleanupWebView() {
        if (urlCheckHandler != null) {
            urlCheckHandler.removeCallbacks(urlCheckRunnable);
        }
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            // Clearing the field is what makes the later null checks in the poll, onPause and
            // onResume skip the destroyed view.
            webView = null;
        }
    }

    /**
     * Only failure or cancellation is reported to native code, with false; success just finishes
     * the activity.
     */
    private void closeWebViewWithPurchaseResult(boolean success) {
        if (!success) {
            WozNativeHelper.safeNativeForceEndPurchase(false);
        }
        finish();
    }

    /**
     * Reads the layout extras, builds the root, background, panel, top bar, close button and web
     * view, then starts polling; onCreate must call it before loadUrl because webView is created
     * here.
     */
    private void setupResponsiveLayout() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Both extras have defaults (a close button, 5% padding), so an intent without them still
        // lays out.
        boolean addCloseButton = getIntent().getBooleanExtra("addCloseButton", true);
        float paddingPercent = getIntent().getFloatExtra("paddingPercent", 0.05f);

        String backgroundImagePath = getIntent().getStringExtra("backgroundImagePath");
        getIntent().getBooleanExtra("forcePortrait", true);

        // Padding is applied on both sides: the default 0.05 gives 0.9, so a 1080x2340 screen
        // yields a 972x2106 panel.
        float widthPercent = 1.0f - (paddingPercent * 2);
        int viewWidth = (int) (screenWidth * widthPercent);
        // Height uses the same factor as width, so the vertical margin is the same fraction of
        // screen height.
        int viewHeight = (int) (screenHeight * widthPercent);

        int left = (screenWidth - viewWidth) / 2;
        int top = (screenHeight - viewHeight) / 2;

        int topBarHeight = 0;
        if (addCloseButton) {
            // The bar is the larger of 44 dp and 8% of the shorter side: at density 2.75 on
            // 1080x2340 that is max(121, 86) = 121 px. Without a close button the height stays 0.
            int minHeightDp = (int) (44 * displayMetrics.density);
            int percentHeight = (int) (Math.min(screenWidth, screenHeight) * 0.08f);
            topBarHeight = Math.max(minHeightDp, percentHeight);
        }

        rootLayout = new RelativeLayout(this);
        // Half-transparent black scrim, visible around the panel when no screenshot covers it.
        rootLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));

        if (backgroundImagePath != null && !backgroundImagePath.isEmpty()) {
            try {
                // decodeFile returns null rather than throwing for an unreadable or undecodable
                // file, which the else branch logs.
                cachedBackgroundBitmap = BitmapFactory.decodeFile(backgroundImagePath);

                if (cachedBackgroundBitmap != null) {
                    Log.d("WebViewActivity", "Background screenshot loaded: " +
                            cachedBackgroundBitmap.getWidth() + "x" + cachedBackgroundBitmap.getHeight());

                    Matrix matrix = new Matrix();
                    // Turns the image 90 degrees clockwise into a new bitmap, and FIT_XY then
                    // stretches it to fill the root regardless of aspect ratio.
                    matrix.postRotate(90);

                    Bitmap processedBitmap = Bitmap.createBitmap(cachedBackgroundBitmap, 0, 0,
                            cachedBackgroundBitmap.getWidth(), cachedBackgroundBitmap.getHeight(),
                            matrix, true);

                    backgroundImageView = new ImageView(this);
                    backgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    backgroundImageView.setImageBitmap(processedBitmap);

                    RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    // Added first so it is drawn beneath the panel that is added later.
                    rootLayout.addView(backgroundImageView, bgParams);
                } else {
                    Log.e("WebViewActivity", "Failed to load background screenshot");
                }
            } catch (Exception e) {
                Log.e("WebViewActivity", "Error loading background: " + e.getMessage());
            }
        }

        containerView = new RelativeLayout(this);

        if (backgroundImageView != null) {
            containerView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // A dark solid panel is used only when no screenshot is shown.
            containerView.setBackgroundColor(Color.rgb(27, 27, 27));
        }

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        topBar = new View(this);
        if (backgroundImageView != null) {
            topBar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            topBar.setBackgroundColor(Color.rgb(27, 27, 27));
        }
        // The generated id is needed for the BELOW rule that places the web view under the bar.
        topBar.setId(View.generateViewId());

        // The bar and button exist in the hierarchy only when requested; otherwise the web view
        // fills the panel from the top.
        if (addCloseButton) {
            RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    topBarHeight
            );
            topBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            containerView.addView(topBar, topBarParams);

            closeButton = new ImageView(this);
            closeButton.setImageResource(R.drawable.button_close_normal);
            closeButton.setOnClickListener(this);
            closeButton.setId(View.generateViewId());

            // The button is capped at 80% of the bar or 32 dp: with a 121 px bar at density 2.75
            // that is min(96.8, 88) = 88, margin (121 - 88) / 2 = 16, buttonSize 121 - 32 = 89.
            float maxButtonSize = Math.min(topBarHeight * 0.8f, 32 * displayMetrics.density);
            int margin = (int) ((topBarHeight - maxButtonSize) / 2.0f);
            int buttonSize = topBarHeight - (margin * 2);

            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            // Insets the button from the top and from the right edge by the same margin that
            // centers it vertically.
            closeParams.setMargins(0, margin, margin, 0);
            containerView.addView(closeButton, closeParams);
        }

        webView = new WebView(this);
        // Pages in the panel need JavaScript and DOM storage enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setBackgroundColor(Color.TRANSPARENT);
        // The web view is transparent and uses a software layer, so the panel background or
        // screenshot shows through wherever the page itself is transparent.
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);

        String userAgent = webView.getSettings().getUserAgentString();

        // Appends the token only when it is absent, leaving user agents that already contain
        // "Version/" unchanged.
        if (!userAgent.contains("Version/")) {
            webView.getSettings().setUserAgentString(userAgent + " Version/4.0");
        }

        // Enables Payment Request only when the installed WebView reports the feature as
        // supported.
        if (WebViewFeature.isFeatureSupported("PAYMENT_REQUEST")) {
            WebSettingsCompat.setPaymentRequestEnabled(webView.getSettings(), true);
        }

        // Compatibility mode lets the WebView decide which insecure subresources to allow on
        // secure pages.
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The panel starts at alpha 0. During the 300 ms fade its alpha is above 0, so the
                // fade starts once and is not restarted by later pages.
                if (containerView.getAlpha() == 0.0f) {
                    containerView.animate().alpha(1.0f).setDuration(300).start();
                }

                try {
                    // Same path check as the poll, for a result page that finishes loading before
                    // the next 500 ms tick.
                    URI uri = new URI(url);
                    String path = uri.getPath();
                    if ("/checkout-completed-successfully".equals(path) ||
                            "/checkout-failed".equals(path) ||
                            "/user-cancelled-checkout".equals(path)) {
                        boolean isSuccess = "/checkout-completed-successfully".equals(path);
                        closeWebViewWithPurchaseResult(isSuccess);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                boolean hasButton = getIntent().getBooleanExtra("addCloseButton", true);
                if (!hasButton) {
                    closeWebViewWithPurchaseResult(false);
                } else {
                    if (containerView.getAlpha() == 0.0f) {
                        containerView.animate().alpha(1.0f).setDuration(300).start();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                try {
                    URI uri = new URI(url);
                    String path = uri.getPath();
                    if ("/checkout-completed-successfully".equals(path) ||
                            "/checkout-failed".equals(path) ||
                            "/user-cancelled-checkout".equals(path)) {
                        boolean isSuccess = "/checkout-completed-successfully".equals(path);
                        closeWebViewWithPurchaseResult(isSuccess);
                        return true;
                    }
                } catch (Exception ignored) {
                }

                boolean isStoreReturnUrl =
                        (url.contains("link.app-prod.example") ||
                                url.contains("link.store-develop.app.example") ||
                                url.contains("link.store-preview.app.example") ||
                                url.contains("link.store-integration.app.example") ||
                                url.contains("link.store-staging.app.example") ||
                                url.contains("link.sandbox.publisher.example")) &&
                                url.contains("/store-return");

                if (isStoreReturnUrl) {
                    closeWebViewWithPurchaseResult(true);
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URI uri = new URI(url);
                    String path = uri.getPath();
                    if ("/checkout-completed-successfully".equals(path) ||
                            "/checkout-failed".equals(path) ||
                            "/user-cancelled-checkout".equals(path)) {
                        boolean isSuccess = "/checkout-completed-successfully".equals(path);
                        closeWebViewWithPurchaseResult(isSuccess);
                        return true;
                    }
                } catch (Exception ignored) {
                }

                boolean isStoreReturnUrl =
                        (url.contains("link.app-prod.example") ||
                                url.contains("link.store-develop.app.example") ||
                                url.contains("link.store-preview.app.example") ||
                                url.contains("link.store-integration.app.example") ||
                                url.contains("link.store-staging.app.example") ||
                                url.contains("link.sandbox.publisher.example")) &&
                                url.contains("/store-return");

                if (isStoreReturnUrl) {
                    closeWebViewWithPurchaseResult(true);
                    return true;
                }
                return false;
            }
        });

        // The web view takes the panel height minus the bar, for example 2106 - 121 = 1985 px, and
        // the BELOW rule stacks it under the bar.
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                viewHeight - topBarHeight
        );
        if (addCloseButton && topBar != null) {
            webViewParams.addRule(RelativeLayout.BELOW, topBar.getId());
        }
        containerView.addView(webView, webViewParams);

        rootLayout.addView(containerView, containerParams);
        setContentView(rootLayout);

        // Set after the views are attached, so the panel stays hidden until onPageFinished or
        // onReceivedError fades it in.
        containerView.setAlpha(0.0f);

        startUrlMonitoring();
    }

    private void startUrlMonitoring() {
        urlCheckHandler.postDelayed(urlCheckRunnable, 500);
    }

    @Override
    public void onBackPressed() {
        closeWebViewWithPurchaseResult(false);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        closeWebViewWithPurchaseResult(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("WebViewActivity", "onConfigurationChanged called");

        DisplayMetrics screenDm = getResources().getDisplayMetrics();
        int screenWidth = screenDm.widthPixels;
        int screenHeight = screenDm.heightPixels;

        boolean forcePortrait = getIntent().getBooleanExtra("forcePortrait", true);
        // Orientation is inferred from the metrics, with equal width and height counting as not
        // portrait.
        boolean isPortrait = screenHeight > screenWidth;

        if (forcePortrait && isPortrait && rootLayout != null && cachedBackgroundBitmap != null) {
            Log.d("WebViewActivity", "Updating background after rotation");

            // The background work is posted 100 ms later on a new Handler bound to the calling
            // thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);

                        // The copy is always rotated from the cached original, not from the
                        // displayed image, so repeated configuration changes never add up past 90
                        // degrees.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(cachedBackgroundBitmap, 0, 0,
                                cachedBackgroundBitmap.getWidth(), cachedBackgroundBitmap.getHeight(),
                                matrix, true);

                        if (backgroundImageView != null) {
                            backgroundImageView.setImageBitmap(rotatedBitmap);
                        } else {
                            backgroundImageView = new ImageView(WebViewActivity.this);
                            backgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            backgroundImageView.setImageBitmap(rotatedBitmap);

                            RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT
                            );
                            // Index 0 puts a newly created background behind the panel that
                            // already exists in the root.
                            rootLayout.addView(backgroundImageView, 0, bgParams);
                        }

                        Log.d("WebViewActivity", "Background screenshot updated!");
                    } catch (Exception e) {
                        Log.e("WebViewActivity", "Error updating background: " + e.getMessage());
                    }
                }
            }, 100);
        }

        // These formulas must stay identical to those in setupResponsiveLayout, or the panel will
        // jump in size after a configuration change.
        float paddingPercent = getIntent().getFloatExtra("paddingPercent", 0.05f);
        boolean addCloseButton = getIntent().getBooleanExtra("addCloseButton", true);

        float widthPercent = 1.0f - (paddingPercent * 2);
        int viewWidth = (int) (screenWidth * widthPercent);
        int viewHeight = (int) (screenHeight * widthPercent);

        int topBarHeight = 0;
        if (addCloseButton) {
            int minHeightDp = (int) (44 * screenDm.density);
            int percentHeight = (int) (Math.min(screenWidth, screenHeight) * 0.08f);
            topBarHeight = Math.max(minHeightDp, percentHeight);
        }

        // The null checks guard against a configuration change arriving before the layout is built
        // or after the web view is torn down.
        if (containerView != null) {
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            containerView.setLayoutParams(containerParams);
        }

        if (webView != null) {
            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    viewHeight - topBarHeight
            );
            if (addCloseButton && topBar != null) {
                webViewParams.addRule(RelativeLayout.BELOW, topBar.getId());
            }
            webView.setLayoutParams(webViewParams);
        }

        if (topBar != null && addCloseButton) {
            RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    topBarHeight
            );
            topBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topBar.setLayoutParams(topBarParams);

            // Same button sizing as in setupResponsiveLayout, recomputed from the new bar height.
            if (closeButton != null) {
                float maxButtonSize = Math.min(topBarHeight * 0.8f, 32 * screenDm.density);
                int margin = (int) ((topBarHeight - maxButtonSize) / 2.0f);
                int buttonSize = topBarHeight - (margin * 2);

                RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                closeParams.setMargins(0, margin, margin, 0);
                closeButton.setLayoutParams(closeParams);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityExtensionKt.configureLayoutDisplayMode(this);

        boolean forcePortrait = getIntent().getBooleanExtra("forcePortrait", true);

        // The orientation request is skipped entirely when the device runs API level 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            if (forcePortrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        // A transparent status bar together with LAYOUT_FULLSCREEN lets the root layout, and any
        // screenshot, extend behind the status bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );

        setupResponsiveLayout();

        if (getIntent() != null) {
            String urlToLoad = getIntent().getStringExtra("url");
            // Loads whatever the "url" extra holds. The page's navigations then drive the client
            // callbacks and the poll.
            webView.loadUrl(urlToLoad);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanupWebView();
        if (cachedBackgroundBitmap != null) {
            cachedBackgroundBitmap.recycle();
            cachedBackgroundBitmap = null;
            Log.d("WebViewActivity", "Recycled cached background bitmap");
        }

        String backgroundImagePath = getIntent().getStringExtra("backgroundImagePath");
        if (backgroundImagePath != null && !backgroundImagePath.isEmpty()) {
            try {
                File screenshotFile = new File(backgroundImagePath);
                if (screenshotFile.exists()) {
                    // The boolean returned by delete is ignored, so a failed deletion goes
                    // unlogged.
                    screenshotFile.delete();
                    Log.d("WebViewActivity", "Cleaned up background screenshot file");
                }
            } catch (Exception e) {
                Log.e("WebViewActivity", "Error cleaning up screenshot: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        if (urlCheckHandler != null) {
            urlCheckHandler.removeCallbacks(urlCheckRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        startUrlMonitoring();
    }
}
