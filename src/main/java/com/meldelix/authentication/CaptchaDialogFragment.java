/*
 * Shows a cancelable, retained dialog whose WebView loads the captcha page given by the "url"
 * argument. The host must call setWebViewClient, setJavascriptHandler and setCanceledListener
 * before the view is created, because onViewCreated wires those stored objects into the WebView.
 * The handler is exposed to page script under the name "Android". Cancelling the dialog is
 * forwarded to the listener. When the view is torn down and no dialog remains, the WebView is
 * detached, blanked and destroyed.
 */
package com.meldelix.authentication;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.meldelix.authentication.captchaviewcontroller.R;

public class CaptchaDialogFragment extends DialogFragment {
    public interface IDialogCanceledListener {
        void dialogCanceled();
    }

    /**
     * Key under which the activity shows this fragment and later looks it up again in the fragment
     * manager.
     */
    public static final String CAPTCHA_TAG = CaptchaDialogFragment.class.getName();

    /**
     * Page script reaches the handler through this name, for example by calling
     * Android.OnCaptchaTokenReceived(token).
     */
    private static final String CAPTCHA_JAVASCRIPT_TAG = "Android";

    private WebViewClient mWebViewClient;
    private Object mJavascriptHandler;
    private WebView mCaptchaWebView;
    private IDialogCanceledListener mCanceledListener;

    /**
     * The url travels in the arguments bundle under "url", and onViewCreated reads it back under
     * the same key.
     */
    public static CaptchaDialogFragment newInstance(String url) {
        CaptchaDialogFragment fragment = new CaptchaDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCanceledListener != null) {
            mCanceledListener.dialogCanceled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        // Retaining the instance keeps the setter-injected client, handler and listener across
        // configuration changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_captcha, container, false);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // onCreate always turns retention on, so the WebView teardown below runs only when
        // getDialog() returns null. Clearing the dismiss message stops the dialog from posting a
        // dismiss while its view is destroyed.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
            super.onDestroyView();
            return;
        }

        if (mCaptchaWebView != null) {

            // The WebView is detached from its parent before it is destroyed.
            ViewGroup viewGroup = (ViewGroup) mCaptchaWebView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mCaptchaWebView);
            }

            mCaptchaWebView.clearCache(false);
            // Loading a blank page stops the captcha page and its scripts before destroy().
            mCaptchaWebView.loadUrl("about:blank");
            mCaptchaWebView.removeAllViews();
            mCaptchaWebView.destroy();
            mCaptchaWebView = null;
        }

        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This assumes the fragment was built by newInstance; otherwise getArguments() returns
        // null and this line throws.
        String url = getArguments().getString("url");

        mCaptchaWebView = (WebView) view.findViewById(R.id.webview_captcha);
        // A scale of 1 percent, combined with overview mode and a wide viewport, lays the page out
        // at full width and shrinks it to fit the dialog.
        mCaptchaWebView.setInitialScale(1);
        mCaptchaWebView.getSettings().setLoadWithOverviewMode(true);
        mCaptchaWebView.getSettings().setUseWideViewPort(true);
        mCaptchaWebView.getSettings().setJavaScriptEnabled(true);
        mCaptchaWebView.setWebViewClient(mWebViewClient);
        mCaptchaWebView.setWebChromeClient(new WebChromeClient());
        // Removing the name first leaves exactly one binding under it before the handler is added.
        mCaptchaWebView.removeJavascriptInterface(CAPTCHA_JAVASCRIPT_TAG);
        mCaptchaWebView.addJavascriptInterface(mJavascriptHandler, CAPTCHA_JAVASCRIPT_TAG);
        mCaptchaWebView.setBackgroundColor(Color.WHITE);
        mCaptchaWebView.loadUrl(url);
    }

    public void setCanceledListener(IDialogCanceledListener canceledListener) {
        this.mCanceledListener = canceledListener;
    }

    public void setJavascriptHandler(Object javascriptHandler) {
        this.mJavascriptHandler = javascriptHandler;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        mWebViewClient = webViewClient;
    }
}
