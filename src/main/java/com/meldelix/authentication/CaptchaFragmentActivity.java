/*
 * Starts from CaptchaViewController, shows the captcha dialog and reports at most one
 * CaptchaResult to the controller's listener before finishing. Results come from three inner
 * types: dialog cancellation, WebView load errors (favicon failures ignored) and calls made by
 * page script. Every path ends in finishWithResult. Its atomic flag lets only the first result
 * through and calls finish once.
 */
package com.meldelix.authentication;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.atomic.AtomicBoolean;

import com.meldelix.authentication.captchaviewcontroller.R;

public class CaptchaFragmentActivity extends FragmentActivity {
    private static final String Tag = CaptchaFragmentActivity.class.getSimpleName();

    private final String FavIconEnding = "/favicon.ico";

    /**
     * Set by the first finishWithResult call. Cancel, load-error and JavaScript callbacks can
     * race, and JavaScript interface methods run on a WebView background thread.
     */
    private final AtomicBoolean mFinished = new AtomicBoolean(false);

    public CaptchaFragmentActivity() {
    }

    /**
     * If dismissing fails, INTERNAL_ERROR is reported. That report is dropped when a result was
     * already delivered.
     */
    private void dismissCaptchaDialogFragment() {
        try {
            final Fragment captchaFragment = getSupportFragmentManager().findFragmentByTag(CaptchaDialogFragment.CAPTCHA_TAG);
            if (captchaFragment != null) {
                ((CaptchaDialogFragment)captchaFragment).dismiss();
            }
        } catch (Exception e) {
            Log.e(Tag, "DismissCaptchaDialogFragment Exception", e);
            this.finishWithResult(CaptchaResult.CreateFailedCaptchaResult(CaptchaResult.StatusCodes.INTERNAL_ERROR, "Exception in RemoveCaptchaView: " + e.getMessage()));
        }
    }

    void finishWithResult(CaptchaResult captchaResult) {
        // Only the first caller flips false to true. For example, a network error followed by a
        // user cancel delivers NETWORK_ERROR, and the cancel returns here.
        if (!mFinished.compareAndSet(false, true)) {
            return;
        }
        try {
            // If displayCaptcha never set a listener, getListener() returns null. The resulting
            // exception is caught and logged.
            CaptchaViewController.getInstance().getListener().onCaptchaFinished(captchaResult);
        } catch (Exception e) {
            Log.e(Tag, "finishWithResult Exception", e);
        } finally {
            // finish() sits in finally so the activity closes even when the listener throws.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity);

        // Any dialog fragment still registered under the captcha tag is removed before a new one
        // is shown.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(CaptchaDialogFragment.CAPTCHA_TAG);

        if (prev != null) {
            Log.i(Tag, "Remove previous Captcha DialogFragment");
            ft.remove(prev);
        }
        // This transaction is committed here. show() below starts its own transaction.
        ft.addToBackStack(null);
        ft.commit();

        try {
            // The url is the intent extra "url" that CaptchaViewController.displayCaptcha puts in.
            CaptchaDialogFragment captchaDialogFragment = CaptchaDialogFragment.newInstance(getIntent().getStringExtra("url"));
            // All three setters run before show(), so the values are in place when onViewCreated
            // wires up the WebView.
            captchaDialogFragment.setCanceledListener(new CaptchaDialogCanceledListener());
            captchaDialogFragment.setWebViewClient(new CaptchaWebViewClient());
            captchaDialogFragment.setJavascriptHandler(new CaptchaJavascriptHandler());
            captchaDialogFragment.show(getSupportFragmentManager(), CaptchaDialogFragment.CAPTCHA_TAG);
        } catch (Exception e) {
            Log.e(Tag, "onCreate Exception", e);
            dismissCaptchaDialogFragment();
            finishWithResult(CaptchaResult.CreateFailedCaptchaResult(CaptchaResult.StatusCodes.INTERNAL_ERROR, "Exception in DisplayCaptcha: " + e.getMessage()));
        }
    }

    /**
     * Back press or an outside tap cancels the dialog, which ends the captcha as CANCELED.
     */
    public class CaptchaDialogCanceledListener implements  CaptchaDialogFragment.IDialogCanceledListener {
        @Override
        public void dialogCanceled() {
            CaptchaResult captchaResult = CaptchaResult.CreateFailedCaptchaResult(CaptchaResult.StatusCodes.CANCELED, "User canceled the Captcha");
            finishWithResult(captchaResult);
        }
    }

    public class CaptchaWebViewClient extends WebViewClient {
        /**
         * The dialog is dismissed first, then NETWORK_ERROR is reported.
         */
        private void FinishWithNetworkError() {
            CaptchaResult captchaResult = CaptchaResult.CreateFailedCaptchaResult(CaptchaResult.StatusCodes.NETWORK_ERROR, "Captcha encountered a network connectivity error.");
            dismissCaptchaDialogFragment();
            finishWithResult(captchaResult);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (!failingUrl.endsWith(FavIconEnding)) { // Favicon download failures are not reported
                FinishWithNetworkError();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            try {
                Uri uri = request.getUrl();
                if (!uri.getPath().endsWith(FavIconEnding)) { // Favicon download failures are not reported
                    FinishWithNetworkError();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                FinishWithNetworkError();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            try {
                Uri uri = request.getUrl();
                if (!uri.getPath().endsWith(FavIconEnding)) { // Favicon download failures are not reported
                    FinishWithNetworkError();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                if (!request.isForMainFrame()) {
                    if (request.getUrl().getPath().endsWith(FavIconEnding)) {
                        return new WebResourceResponse("image/png", null, null);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                // The match lowercases the URL and tests containment. A path such as
                // "/FavIcon.ico?v=2" is therefore stubbed too.
                if (url.toLowerCase().contains(FavIconEnding)) {
                    return new WebResourceResponse("image/png", null, null);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Page script calls these methods through the "Android" interface. Each one maps a page event
     * to a result, and any exception is logged.
     */
    public class CaptchaJavascriptHandler {
        private static final String TAG = "CaptchaJSHandler";

        @JavascriptInterface
        public void OnCaptchaCancel() {
            try {
                CaptchaResult captchaResult = CaptchaResult.CreateFailedCaptchaResult(CaptchaResult.StatusCodes.CANCELED, "User canceled the Captcha");
                finishWithResult(captchaResult);
            } catch (Exception e) {
                Log.e(TAG, "OnCaptchaCancel Exception", e);
            }
        }

        @JavascriptInterface
        public void OnCaptchaDataExpired() {
            try {
                // Expired captcha data is reported as INTERNAL_ERROR.
                CaptchaResult captchaResult = CaptchaResult.CreateFailedCaptchaResult(CaptchaResult.StatusCodes.INTERNAL_ERROR, "Captcha data expired.");
                finishWithResult(captchaResult);
            } catch (Exception e) {
                Log.e(TAG, "OnCaptchaDataExpired Exception", e);
            }
        }

        @JavascriptInterface
        public void OnCaptchaError() {
            try {
                // An error signalled by the page is reported as NETWORK_ERROR.
                CaptchaResult captchaResult = CaptchaResult.CreateFailedCaptchaResult(CaptchaResult.StatusCodes.NETWORK_ERROR, "Captcha encountered a network connectivity error.");
                finishWithResult(captchaResult);
            } catch (Exception e) {
                Log.e(TAG, "OnCaptchaError Exception", e);
            }
        }

        @JavascriptInterface
        public void OnCaptchaTokenReceived(String token) {
            try {
                // Only this path yields a COMPLETED result, and it carries the token.
                CaptchaResult captchaResult = CaptchaResult.CreateCompletedCaptchaResult(token);
                finishWithResult(captchaResult);
            } catch (Exception e) {
                Log.e(TAG, "OnCaptchaTokenReceived Exception", e);
            }
        }
    }
}
