// Test controls for the Facebook SDK stand-in; not the vendor's code and not part of its API.
// A login ends in onCancel unless a test set the next login here. Results and refreshes arrive on
// the main looper, so idle it before checking their effects.
package com.facebook;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import java.util.Collection;

public final class FacebookStandIn {

    private FacebookStandIn() {
    }

    /**
     * The next login succeeds as this user: its token expires in 60 days and carries these
     * permissions (null: the permissions the login asked for).
     */
    public static void setNextLoginUser(String token, String userId, Collection<String> permissions) {
        if (token == null) {
            throw new IllegalArgumentException("token must not be null");
        }
        LoginManager.getInstance().standInSetNextLogin(token, userId, permissions, null);
    }

    /** The next login ends in onError with a FacebookException carrying this message. */
    public static void setNextLoginError(String message) {
        LoginManager.getInstance().standInSetNextLogin(null, null, null,
                message == null ? "login failed" : message);
    }

    /**
     * The next opening of an old (Session-era) com.facebook.Session succeeds as this user, with the
     * permissions it asked for.
     */
    public static void setNextSessionLogin(String token, String userId) {
        if (token == null) {
            throw new IllegalArgumentException("token must not be null");
        }
        Session.standInSetNextLogin(token, userId);
    }

    /** The next game request is sent to its recipients instead of being cancelled. */
    public static void setNextRequestSent() {
        com.facebook.share.widget.GameRequestDialog.standInSetNextRequestSent(true);
    }

    /** Whether a login was started and has not ended yet. */
    public static boolean hasPendingLogin() {
        return LoginManager.getInstance().standInHasPendingLogin();
    }

    /** How many times AppEventsLogger.activateApp was called. */
    public static int getAppActivationCount() {
        return AppEventsLogger.standInActivationCount();
    }

    /**
     * Back to the start: SDK not initialised, no current token or active Session, no pending or
     * preset login.
     */
    public static void reset() {
        FacebookSdk.reset();
        AccessToken.setCurrentAccessToken(null);
        LoginManager.getInstance().standInReset();
        AppEventsLogger.standInReset();
        com.facebook.share.widget.GameRequestDialog.standInSetNextRequestSent(false);
        Session.standInReset();
    }
}
