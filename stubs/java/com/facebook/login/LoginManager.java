// Stand-in for the Facebook SDK's login manager (com.facebook.login.LoginManager); not the
// vendor's code. No sign-in screen or server: a login is left pending and then finished by a task
// posted to the main looper, which hands the result to every callback registered on a callback
// manager (as each manager would get the forwarded activity result). It ends in onCancel, unless
// a test set the next login through com.facebook.FacebookStandIn: then onSuccess with that user's
// token (which becomes the current one), or onError.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LoginManager {

    private static final String TAG = "LoginManager";


    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    private static final LoginManager INSTANCE = new LoginManager();

    private final List<FacebookCallback<LoginResult>> callbacks = new ArrayList<>();
    private List<String> pendingPermissions;

    private String nextToken;
    private String nextUserId;
    private Collection<String> nextPermissions;
    private String nextError;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        synchronized (this) {
            // The manager is ignored and nothing replaces an earlier registration, so each added
            // callback gets every result; the SDK keeps one login callback per manager.
            callbacks.add(callback);
        }
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized");
        }
        synchronized (this) {
            pendingPermissions = permissions == null
                    ? new ArrayList<String>() : new ArrayList<>(permissions);
        }
        Log.d(TAG, "logInWithReadPermissions " + permissions + " (stand-in, no sign-in screen)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishLogin();
            }
        });
    }

    /** The same pending login as logInWithReadPermissions. */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // No permission is checked, whereas the SDK throws FacebookException when a read
        // permission is passed here.
        logInWithReadPermissions(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogin() {
        List<FacebookCallback<LoginResult>> registered;
        List<String> requested;
        String token;
        String userId;
        Collection<String> granted;
        String error;
        synchronized (this) {
            if (pendingPermissions == null) {
                return;
            }
            registered = new ArrayList<>(callbacks);
            requested = pendingPermissions;
            pendingPermissions = null;
            token = nextToken;
            userId = nextUserId;
            granted = nextPermissions;
            error = nextError;
            nextToken = null;
            nextUserId = null;
            nextPermissions = null;
            nextError = null;
        }
        if (token != null) {
            Date now = new Date();
            AccessToken accessToken = new AccessToken(token, userId,
                    granted != null ? granted : requested,
                    new Date(now.getTime() + TOKEN_LIFETIME_MILLIS), now);
            AccessToken.setCurrentAccessToken(accessToken);
            for (FacebookCallback<LoginResult> callback : registered) {
                callback.onSuccess(new LoginResult(accessToken));
            }
        } else {
            for (FacebookCallback<LoginResult> callback : registered) {
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else {
                    callback.onCancel();
                }
            }
        }
    }

    // Stand-in hooks, called by com.facebook.FacebookStandIn only; not part of the vendor's API.

    /** What the next login ends with: a token (success), else an error message, else cancel. */
    public synchronized void standInSetNextLogin(String token, String userId,
                                                 Collection<String> permissions, String error) {
        nextToken = token;
        nextUserId = userId;
        nextPermissions = permissions == null ? null : new ArrayList<>(permissions);
        nextError = error;
    }

    public synchronized boolean standInHasPendingLogin() {
        return pendingPermissions != null;
    }

    public synchronized void standInReset() {
        callbacks.clear();
        pendingPermissions = null;
        standInSetNextLogin(null, null, null, null);
    }
}
