/*
 * Connects native code to Facebook login. The constructor initialises the SDK, stores itself as
 * the static instance and registers one login callback that forwards success, cancel and error to
 * native methods. The owning Activity must pass its activity results to handleActivityResult so
 * those callbacks fire. The static getters read the SDK's current access token and return a
 * default when the service was never constructed or no token exists. login either refreshes an
 * existing token or starts a fresh login on the main activity. Both paths end in the same native
 * callbacks.
 */
package com.meldelix.authentication;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.meldelix.helper.WozContextHelper;
import com.meldelix.ui.WozMainActivity;

import java.util.Arrays;
import java.util.Set;

public class FacebookService
{
    private static final String LogTag = "FacebookService";

    /**
     * Set by the constructor. Every static method except logout checks it first, so a service must
     * be constructed before native code calls in.
     */
    private static FacebookService mInstance;

    /**
     * Receives activity results through handleActivityResult and passes them to the login callback
     * registered in the constructor.
     */
    private CallbackManager mCallbackManager;

    /**
     * Error codes passed as the first argument of nativeOnLoginError.
     */
    public class FacebookError
    {
        public static final int UNKNOWN = 0;
        public static final int CANCELED = 2;
        public static final int NOT_INITIALIZED = 3;
    }

    /**
     * Each construction registers a new callback manager with the shared LoginManager and replaces
     * the static instance.
     */
    public FacebookService(Context context)
    {
        FacebookSdk.sdkInitialize(context);

        mInstance = this;
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                nativeOnLoginSuccess();
            }

            @Override
            public void onCancel()
            {
                nativeOnLoginCancel();
            }

            @Override
            public void onError(FacebookException exception)
            {
                nativeOnLoginError(FacebookError.UNKNOWN, exception.getMessage());
            }
        });
    }

    /**
     * Without this forwarding the login flow never reaches the registered callback, so native code
     * gets no result.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Public static methods, available from C++
     */

    public static FacebookService getInstance()
    {
        return mInstance;
    }

    /**
     * Converts the token's expiry from milliseconds to whole seconds by integer division. For
     * example, 1,500,999 ms becomes 1,500. It returns 0 when the service is not constructed or
     * there is no token.
     */
    public static long getExpires()
    {
        if (mInstance != null)
        {
            if (AccessToken.getCurrentAccessToken() != null)
            {
                return AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;
            }
            else
            {
                Log.w(LogTag, "Current AccessToken == null");
            }
        }
        else
        {
            Log.e(LogTag, "mInstance == null");
        }

        return 0;
    }

    /**
     * Returns null, not an empty array, when the service is not constructed or there is no token.
     */
    public static String[] getGrantedPermissions()
    {
        if (mInstance != null)
        {
            if (AccessToken.getCurrentAccessToken() != null)
            {
                Set<String> grantedPermissions = AccessToken.getCurrentAccessToken().getPermissions();

                return grantedPermissions.toArray(new String[0]);
            }
            else
            {
                Log.w(LogTag, "Current AccessToken == null");
            }
        }
        else
        {
            Log.e(LogTag, "mInstance == null");
        }

        return null;
    }

    /**
     * Same conversion as getExpires: milliseconds divided by 1000, truncated, or 0 when
     * unavailable.
     */
    public static long getLastRefresh()
    {
        if (mInstance != null)
        {
            if (AccessToken.getCurrentAccessToken() != null)
            {
                return AccessToken.getCurrentAccessToken().getLastRefresh().getTime() / 1000;
            }
            else
            {
                Log.w(LogTag, "Current AccessToken == null");
            }
        }
        else
        {
            Log.e(LogTag, "mInstance == null");
        }

        return 0;
    }

    /**
     * Returns an empty string instead of null when the service is not constructed or there is no
     * token.
     */
    public static String getToken()
    {
        if (mInstance != null)
        {
            if (AccessToken.getCurrentAccessToken() != null)
            {
                return AccessToken.getCurrentAccessToken().getToken();
            }
            else
            {
                Log.w(LogTag, "Current AccessToken == null");
            }
        }
        else
        {
            Log.e(LogTag, "mInstance == null");
        }

        return "";
    }

    public static String getUid()
    {
        if (mInstance != null)
        {
            if (AccessToken.getCurrentAccessToken() != null)
            {
                return AccessToken.getCurrentAccessToken().getUserId();
            }
            else
            {
                Log.w(LogTag, "Current AccessToken == null");
            }
        }
        else
        {
            Log.e(LogTag, "mInstance == null");
        }

        return "";
    }

    /**
     * The permissions are used only if a fresh login dialog is shown. A successful refresh of an
     * existing token reports success without requesting them.
     */
    public static void login(final String[] permissions)
    {
        if (mInstance != null)
        {
            AccessToken currentToken = AccessToken.getCurrentAccessToken();
            Log.d(LogTag, "login() called - current token: " + (currentToken != null ? "EXISTS (userId: " + currentToken.getUserId() + ")" : "NULL"));

            // With an existing token it tries a refresh first. A new login is started only if that
            // refresh fails.
            if (currentToken != null)
            {
                Log.d(LogTag, "Attempting to refresh existing token");
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback()
                {
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken)
                    {
                        Log.d(LogTag, "Token refresh succeeded");
                        nativeOnLoginSuccess();
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException exception)
                    {
                        Log.e(LogTag, "Token refresh failed: " + exception.getMessage());
                        Log.w(LogTag, "Clearing stale token and attempting fresh login");
                        // The token is cleared before the new login, so the static getters stop
                        // returning the failed token while the dialog is open.
                        AccessToken.setCurrentAccessToken(null);

                        WozMainActivity activity = WozContextHelper.getMainActivity();
                        if (activity != null) {
                            Log.d(LogTag, "Performing fresh login after token refresh failure");
                            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions));
                        } else {
                            Log.e(LogTag, "mInstance is null, cannot perform fresh login");
                            // If no main activity is available, the result is reported as an error
                            // because no login dialog can be shown.
                            nativeOnLoginError(FacebookError.NOT_INITIALIZED, "Activity instance is null");
                        }
                    }
                });
            }
            else
            {
                Log.d(LogTag, "No existing token, performing fresh login");
                WozMainActivity activity = WozContextHelper.getMainActivity();
                if (activity != null)
                {
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions));
                }
                else
                {
                    // This branch reports UNKNOWN, while the refresh-failure branch above reports
                    // NOT_INITIALIZED for the same missing activity.
                    nativeOnLoginError(FacebookError.UNKNOWN, "Activity instance is null");
                    Log.e(LogTag, "Activity == null");
                }
            }
        }
        else
        {
            nativeOnLoginError(FacebookError.NOT_INITIALIZED, "FacebookService is not initialized");
            Log.e(LogTag, "mInstance == null");
        }
    }

    /**
     * Unlike the other static methods, it runs without checking that the service was constructed.
     */
    public static void logout()
    {
        AccessToken tokenBefore = AccessToken.getCurrentAccessToken();
        Log.d(LogTag, "logout() called - token before logout: " + (tokenBefore != null ? "EXISTS" : "NULL"));

        LoginManager.getInstance().logOut();

        AccessToken tokenAfter = AccessToken.getCurrentAccessToken();
        Log.d(LogTag, "logout() completed - token after logout: " + (tokenAfter != null ? "EXISTS" : "NULL"));

        // Clears the current token directly if it is still set after logOut, so the getters fall
        // back to their defaults afterwards.
        if (tokenAfter != null) {
            Log.w(LogTag, "LoginManager.logOut() did not clear token, clearing manually");
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /*
     * Native methods
     */

    private static native void nativeOnLoginCancel();
    /**
     * The error argument is one of the FacebookError codes.
     */
    private static native void nativeOnLoginError(int error, String description);
    private static native void nativeOnLoginSuccess();
}
