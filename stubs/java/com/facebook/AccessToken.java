// Stand-in for the Facebook SDK's access token (com.facebook.AccessToken); not the vendor's code.
// Holds the values it was built with. There is no server: refreshing the current token succeeds
// (new last-refresh time) while it has not expired, and fails otherwise or when there is none.
// Refresh results are delivered on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;
    private final Date lastRefresh;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires,
                       Date lastRefresh) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(permissions == null
                ? new LinkedHashSet<String>() : new LinkedHashSet<>(permissions));
        this.expires = new Date(expires.getTime());
        this.lastRefresh = new Date(lastRefresh.getTime());
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = currentAccessToken;
        currentAccessToken = accessToken;
        // Every tracker hears of each call at once, on the calling thread, even when the token is
        // unchanged; the SDK announces only an actual change, by broadcast.
        AccessTokenTracker.notifyChanged(old, accessToken);
    }

    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = currentAccessToken;
                if (current == null || current.isExpired()) {
                    FacebookException error = new FacebookException(current == null
                            ? "No current access token to refresh" : "The access token has expired");
                    if (callback != null) {
                        callback.OnTokenRefreshFailed(error);
                    }
                    return;
                }
                // No server is asked: the refresh keeps the same token string, permissions and
                // expiry and only stamps a new last-refresh time, whereas the SDK fetches a
                // refreshed token from Facebook.
                AccessToken refreshed = new AccessToken(current.token, current.userId,
                        current.permissions, current.expires, new Date());
                setCurrentAccessToken(refreshed);
                if (callback != null) {
                    callback.OnTokenRefreshed(refreshed);
                }
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /** The stand-in's tokens carry every permission asked for: none is declined. */
    public Set<String> getDeclinedPermissions() {
        return Collections.emptySet();
    }

    public Date getExpires() {
        return new Date(expires.getTime());
    }

    public Date getLastRefresh() {
        return new Date(lastRefresh.getTime());
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + ", permissions=" + permissions + "}";
    }
}
