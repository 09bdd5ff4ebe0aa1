// Stand-in for the old (3.x, Session-era) Facebook SDK's login session; not the vendor's code. No
// login screen and no server: opening a session ends, on the main looper, as CLOSED_LOGIN_FAILED
// with a FacebookOperationCanceledException, unless a test set the next login with
// com.facebook.FacebookStandIn.setNextSessionLogin, or the session was restored from a token that
// such a login saved. New permissions are never granted: the session reports
// OPENED_TOKEN_UPDATED with the permissions it had.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static final String KEY_TOKEN = "com.facebook.Session.token";
    private static final String KEY_EXPIRES = "com.facebook.Session.expires";
    private static final String KEY_USER_ID = "com.facebook.Session.userId";
    private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static Session activeSession;
    private static String nextLoginToken;
    private static String nextLoginUserId;

    private final TokenCachingStrategy tokenCache;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;
    private Date expirationDate;
    private String userId;
    private List<String> permissions = new ArrayList<String>();

    private Session(TokenCachingStrategy tokenCache, SessionState state) {
        this.tokenCache = tokenCache;
        this.state = state;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private TokenCachingStrategy tokenCache;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            // The application id is ignored, unlike the SDK, which logs in to the app it names.
            return this;
        }

        public Builder setTokenCachingStrategy(TokenCachingStrategy tokenCachingStrategy) {
            tokenCache = tokenCachingStrategy;
            return this;
        }

        public Session build() {
            return new Session(tokenCache, SessionState.CREATED);
        }
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        /**
         * The activity is ignored and no login activity is started, unlike the SDK.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions = new ArrayList<String>(Arrays.asList(permissions));
            return this;
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }

        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }
    }

    /** A session saved with saveSession into the bundle, or null when the bundle holds none. */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
                                         StatusCallback callback, Bundle bundle) {
        if (bundle == null || bundle.getString(KEY_TOKEN) == null) {
            return null;
        }
        Session session = new Session(cachingStrategy, SessionState.CREATED_TOKEN_LOADED);
        session.accessToken = bundle.getString(KEY_TOKEN);
        session.expirationDate = new Date(bundle.getLong(KEY_EXPIRES));
        session.userId = bundle.getString(KEY_USER_ID);
        ArrayList<String> saved = bundle.getStringArrayList(KEY_PERMISSIONS);
        if (saved != null) {
            session.permissions = saved;
        }
        if (callback != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session.accessToken == null) {
            return;
        }
        bundle.putString(KEY_TOKEN, session.accessToken);
        bundle.putLong(KEY_EXPIRES, session.expirationDate.getTime());
        bundle.putString(KEY_USER_ID, session.userId);
        bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.permissions));
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void openForRead(OpenRequest openRequest) {
        if (openRequest.callback != null) {
            addCallback(openRequest.callback);
        }
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            change(SessionState.OPENED, null);
        } else if (nextLoginToken != null) {
            accessToken = nextLoginToken;
            userId = nextLoginUserId;
            expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            // The granted permissions are exactly those the request asked for, whereas the SDK
            // reports the ones the user actually approved.
            permissions = new ArrayList<String>(openRequest.permissions);
            nextLoginToken = null;
            nextLoginUserId = null;
            change(SessionState.OPENED, null);
        } else {
            change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted."));
        }
    }

    public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        change(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        change(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        // Always false: no authorization result is ever consumed here, whereas the SDK's session
        // handles its own login result and returns true for it.
        return false;
    }

    public void closeAndClearTokenInformation() {
        if (tokenCache != null) {
            tokenCache.clear();
        }
        accessToken = null;
        expirationDate = null;
        userId = null;
        permissions = new ArrayList<String>();
        change(SessionState.CLOSED, null);
    }

    /** The user id of an opened session (the stand-in's Graph "me"). */
    String standInUserId() {
        return userId;
    }

    private void change(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> toCall = new ArrayList<StatusCallback>(callbacks);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : toCall) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    /** Stand-in hook for com.facebook.FacebookStandIn; not part of the vendor's API. */
    static void standInSetNextLogin(String token, String userId) {
        nextLoginToken = token;
        nextLoginUserId = userId;
    }

    /** Stand-in hook for com.facebook.FacebookStandIn; not part of the vendor's API. */
    static void standInReset() {
        activeSession = null;
        nextLoginToken = null;
        nextLoginUserId = null;
    }
}
