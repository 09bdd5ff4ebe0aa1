/*
 * Process-wide singleton that launches CaptchaFragmentActivity and holds the listener that
 * activity reports to. runCaptcha stores the activity and listener, then starts the activity with
 * the url extra. When the activity finishes, it reads the listener back through
 * getInstance().getListener().
 */
package com.meldelix.authentication;

import android.app.Activity;
import android.content.Intent;

public class CaptchaViewController {
    private static CaptchaViewController instance;

    private Activity mActivity;
    private ICaptchaListener mListener;

    /**
     * Synchronization ensures concurrent first calls share one instance.
     */
    public static synchronized CaptchaViewController getInstance() {
        if (instance == null) {
            instance = new CaptchaViewController();
        }

        return instance;
    }

    public static void runCaptcha(String url, Activity activity, ICaptchaListener listener) {
        CaptchaViewController controller = CaptchaViewController.getInstance();
        controller.displayCaptcha(url, activity, listener);
    }

    private CaptchaViewController() {
    }

    void displayCaptcha(String url, Activity activity, ICaptchaListener listener) {
        mActivity = activity;
        // Each call replaces the listener, so an activity still open reports to the newest one.
        mListener = listener;

        Intent i = new Intent();
        // With NO_HISTORY, the captcha activity is dropped from the back stack once the user
        // leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.setClass(mActivity, CaptchaFragmentActivity.class);
        i.putExtra("url", url);
        mActivity.startActivity(i);
    }

    public ICaptchaListener getListener() {
        return mListener;
    }
}
