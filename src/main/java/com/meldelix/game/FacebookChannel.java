/*
 * Bridges the Facebook SDK to native code. The constructor initializes the SDK, creates one
 * callback manager, and registers login and game-request callbacks that pass each outcome to a
 * native method. The static entry points act on the most recently constructed instance, and most
 * of them do nothing until one exists. No login or request result is delivered unless the host
 * activity forwards its results through onActivityResult. onConnected, onAccessTokenChange and
 * disconnect copy the current access token into the user session manager under the Facebook key,
 * or remove it.
 */
package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.helper.WozContextHelper;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;

import java.util.Arrays;

public class FacebookChannel implements SocialNetworkChannel {
    // Most recently created channel, used by the static entry points
    public static FacebookChannel Instance = null;

    /**
     * Shared by the request dialog and the login manager registrations, and fed by
     * onActivityResult; both kinds of result are dispatched through it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Bound to the activity given to the constructor and reused by sendAppRequest and
     * sendAppInviteRequest.
     */
    private GameRequestDialog mRequestDialog;
    /**
     * Application context, kept only so the static methods can look up the UserSessionManager.
     */
    private Context mContext = null;

    public FacebookChannel(Context applicationContext, Activity foregroundActivity) {
        // Make sure the SDK is properly initialized
        FacebookSdk.sdkInitialize(applicationContext);

        // Each construction replaces the static instance, so later static calls use the newest
        // dialog and context.
        Instance = this;
        mContext = applicationContext;

        // Create the callback manager that will handle events
        mCallbackManager = CallbackManager.Factory.create();

        mRequestDialog = new GameRequestDialog(foregroundActivity);
        mRequestDialog.registerCallback(mCallbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        // Only the number of recipients reaches native code, not their ids.
                        nativeOnRequestSuccess(result.getRequestRecipients().size());
                    }

                    public void onCancel() {
                        nativeOnRequestCancel();
                    }

                    public void onError(FacebookException error) {
                        nativeOnRequestError(error.getMessage());
                    }
                });

        // Results of connect, requestReadPermissions and requestPublishPermissions arrive here
        // through the same callback manager.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        nativeOnLoginSuccess();
                    }

                    @Override
                    public void onCancel() {
                        nativeOnLoginCancel();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        nativeOnLoginError(e.getMessage());
                    }
                });
    }

    /**
     * Must be called from the host activity's onActivityResult, or none of the callbacks
     * registered in the constructor ever fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no current token this starts a login from the main activity. With a token it defers to
     * refreshToken, which reports success at once if the token has not expired. The permissions
     * are used only on the login path.
     */
    public static void connect(String[] permissions) {
        if (Instance != null) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null) {
                LoginManager.getInstance().logInWithReadPermissions(WozContextHelper.getMainActivity(), Arrays.asList(permissions));
            } else {
                refreshToken(permissions);
            }
        }
    }

    /**
     * Three cases: an expired token is refreshed asynchronously, a valid token reports success
     * immediately, and a missing token still attempts a refresh. The permissions argument is not
     * used.
     */
    public static void refreshToken(String[] permissions) {
        if (Instance != null) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null) {
                if (token.isExpired()) {
                    AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                        @Override
                        public void OnTokenRefreshed(AccessToken accessToken) {
                            nativeOnLoginSuccess();
                        }
                        @Override
                        public void OnTokenRefreshFailed(FacebookException e) {
                            nativeOnLoginError(e.getMessage());
                        }
                    });
                } else {
                    nativeOnLoginSuccess();
                }
            } else {
                // No current token exists; the refresh outcome is still reported through the same
                // native login callbacks.
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        nativeOnLoginSuccess();
                    }
                    @Override
                    public void OnTokenRefreshFailed(FacebookException e) {
                        nativeOnLoginError(e.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Replaces any existing Facebook session with a new one built from snid, the app id and the
     * current token. With no token the uid, token and expiry come through as "", "" and 0.
     */
    public static void onConnected(String snid) {
        if (Instance != null) {
            UserSessionManager sessionManager = UserSessionManager.getInstance(Instance.mContext);
            if (sessionManager != null) {
                if (sessionManager.hasSession(SocialUtil.SNID.Facebook)) {
                    sessionManager.deleteSession(SocialUtil.SNID.Facebook);
                }
                // Reads the token at call time, so this should run only after login has succeeded.
                FacebookUserSession facebookSession = new FacebookUserSession(snid, ConfigManager.appConfig.MeldelixAppId, getUid(), getToken(), getExpires());
                sessionManager.addSession(SocialUtil.SNID.Facebook, facebookSession);
            }
        }
    }

    /**
     * Only updates an existing session. The cast relies on onConnected being the code that stores
     * FacebookUserSession under the Facebook key.
     */
    public static void onAccessTokenChange() {
        if (Instance != null) {
            UserSessionManager sessionManager = UserSessionManager.getInstance(Instance.mContext);
            if (sessionManager != null && sessionManager.hasSession(SocialUtil.SNID.Facebook)) {
                FacebookUserSession facebookSession = (FacebookUserSession) sessionManager
                        .getSession(SocialUtil.SNID.Facebook);
                facebookSession.update(getToken(), getExpires());
            }
        }
    }

    public static void disconnect() {
        if (Instance != null) {
            // Logs out of the SDK first, then drops the stored session if there is one.
            LoginManager.getInstance().logOut();
            UserSessionManager sessionManager = UserSessionManager.getInstance(Instance.mContext);
            if (sessionManager != null && sessionManager.hasSession(SocialUtil.SNID.Facebook)) {
                sessionManager.deleteSession(SocialUtil.SNID.Facebook);
            }
        }
    }

    /**
     * Asks for additional read permissions; the outcome comes back through the login callback.
     */
    public static void requestReadPermissions(String[] permissions) {
        if (Instance != null) {
            LoginManager.getInstance().logInWithReadPermissions(WozContextHelper.getMainActivity(), Arrays.asList(permissions));
        }
    }

    /**
     * Same as requestReadPermissions, but for publish permissions.
     */
    public static void requestPublishPermissions(String[] permissions) {
        if (Instance != null) {
            LoginManager.getInstance().logInWithPublishPermissions(WozContextHelper.getMainActivity(), Arrays.asList(permissions));
        }
    }

    /**
     * The dialog's success, cancel or error is reported through the request callbacks registered
     * in the constructor.
     */
    public static void sendAppRequest(String[] recipients, String message, String title){
        if (Instance != null) {
            GameRequestContent content = new GameRequestContent.Builder()
                    .setTitle(title)
                    .setMessage(message)
                    .setRecipients(Arrays.asList(recipients))
                    .build();

            Instance.mRequestDialog.show(content);
        }
    }

    public static void sendAppInviteRequest(String message, String title)
    {
        if (Instance != null) {
            GameRequestContent content = new GameRequestContent.Builder()
                    .setTitle(title)
                    .setMessage(message)
                    .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                    .build();

            Instance.mRequestDialog.show(content);
        }
    }

    /**
     * Does not depend on Instance, so it may be called before any channel exists.
     */
    public static void setCCPAOptOut(boolean ccpa)
    {
        if(ccpa) {
            String[] dataProcessingOptions = new String[]{"LDU"};
            // Opting out sets limited data use with the two fixed numeric arguments; opting back
            // in passes an empty option list.
            FacebookSdk.setDataProcessingOptions(dataProcessingOptions, 1, 1000);
        }
        else
        {
            FacebookSdk.setDataProcessingOptions(new String[] {});
        }
    }

    public static String getUid() {
        if (AccessToken.getCurrentAccessToken() != null) {
            return AccessToken.getCurrentAccessToken().getUserId();
        } else {
            return "";
        }
    }

    /**
     * Returns "" rather than null when there is no token, as getUid does.
     */
    public static String getToken() {
        if (AccessToken.getCurrentAccessToken() != null) {
            return AccessToken.getCurrentAccessToken().getToken();
        } else {
            return "";
        }
    }

    /**
     * The expiry in seconds, for example 1500000000500 ms becomes 1500000000. It is 0 when there
     * is no token.
     */
    public static long getExpires() {
        if (AccessToken.getCurrentAccessToken() != null) {
            // Strip out milliseconds.
            return AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;
        } else {
            return 0;
        }
    }

    /**
     * Unlike getUid and getToken, this returns null rather than an empty value when there is no
     * token, as getDeclinedPermissions does.
     */
    public static String[] getGrantedPermissions() {
        if (AccessToken.getCurrentAccessToken() != null) {
            return AccessToken.getCurrentAccessToken().getPermissions().toArray(new String[0]);
        } else {
            return null;
        }
    }

    public static String[] getDeclinedPermissions() {
        if (AccessToken.getCurrentAccessToken() != null) {
            return AccessToken.getCurrentAccessToken().getDeclinedPermissions().toArray(new String[0]);
        } else {
            return null;
        }
    }

    private static native void nativeOnRequestSuccess(int requestCount);
    private static native void nativeOnRequestCancel();
    private static native void nativeOnRequestError(String errorMessage);

    private static native void nativeOnLoginSuccess();
    private static native void nativeOnLoginCancel();
    private static native void nativeOnLoginError(String errorMessage);
}
