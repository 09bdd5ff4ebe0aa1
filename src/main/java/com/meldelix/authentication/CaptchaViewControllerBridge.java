/*
 * Connects native code to a captcha screen. Constructing a bridge with an Activity stores it as
 * the static instance, and DisplayCaptcha runs the captcha on that Activity. The listener then
 * reports the outcome through one of two native callbacks. A bridge must exist before
 * DisplayCaptcha is called.
 */
package com.meldelix.authentication;

import android.app.Activity;
import android.util.Log;

public class CaptchaViewControllerBridge
{
    private Activity mActivity;
    /**
     * Last constructed bridge; each construction replaces it, and DisplayCaptcha takes its
     * Activity from here.
     */
    private static CaptchaViewControllerBridge mInstance;
    private final static String LogTag = "CaptchaBridge";

    public CaptchaViewControllerBridge(Activity activity)
    {
        if (activity == null)
        {
            throw new RuntimeException("CaptchaViewControllerBridge ctor: activity is null");
        }
        else
        {
            mActivity = activity;
            mInstance = this;
        }
    }

    private static native void captchaCompletedWithToken(final String token);
    private static native void captchaFailed(int statusCode, String error);

    /**
     * Static so native code can call it without holding a bridge. It throws when no bridge was
     * constructed or after Shutdown cleared it.
     */
    public static void DisplayCaptcha(String sessionToken)
    {
        if (mInstance == null)
        {
            throw new RuntimeException("CaptchaViewControllerBridge DisplayCaptcha: mInstance is null. Call CaptchaViewControllerBridge ctor to init.");
        }
        CaptchaViewController.runCaptcha(sessionToken, mInstance.mActivity, new ICaptchaListener()
        {
            @Override
            public void onCaptchaFinished(CaptchaResult result)
            {
                Log.d(LogTag, String.format("onCaptchaFinished with status: %d", result.mStatusCode));
                // Every status other than COMPLETED goes to captchaFailed with its code and error
                // text; only COMPLETED passes the token on.
                if (result.mStatusCode != CaptchaResult.StatusCodes.COMPLETED)
                {
                    captchaFailed(result.mStatusCode, result.mError);
                }
                else
                {
                    captchaCompletedWithToken(result.mToken);
                }
            }
        });
    }

    public void Shutdown()
    {
        mActivity = null;
        // Clears the static instance when it is this bridge, so a later DisplayCaptcha throws
        // until a new bridge is constructed.
        if (mInstance == this)
        {
            mInstance = null;
        }
    }
}
