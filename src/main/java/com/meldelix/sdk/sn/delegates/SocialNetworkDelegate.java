/*
 * Base for per-network delegates. It holds the activity, context, session manager and cache set
 * once at construction, and its package-private constructor limits subclasses to this package.
 * Every operation here does nothing by default, so a subclass overrides only what its network
 * supports.
 */
package com.meldelix.sdk.sn.delegates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.Cache;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public abstract class SocialNetworkDelegate
{
    final Activity m_activity;
    final Context m_context;
    final UserSessionManager m_sessionManager;
    final Cache m_cache;

    SocialNetworkDelegate(Activity a, Context c, UserSessionManager sm, Cache cache)
    {
        m_activity = a;
        m_context = c;
        m_sessionManager = sm;
        m_cache = cache;
    }

    /**
     * Default ignores activity results, so networks without their own sign-in screens need no
     * override.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {}
    public void connectToSN(String currentZid, Bundle bundle, SocialUtil.SocialResponseListener<String> listener) {}
    public void disconnectFromSN(SocialUtil.SocialResponseListener<Integer> listener)
            throws InvalidParameterException {}

    /**
     * Returns true by default, so a network that does not track a connection always counts as
     * connected.
     */
    public boolean isConnected()
    {
        return true;
    }

    /**
     * By default the listener is never called, so callers get no reply from networks that do not
     * override this.
     */
    public void sendRequestToFriendsWithSnuids(JSONArray snuidsArray,
        String message,
        String title,
        Bundle params,
        SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
        throws InvalidParameterException {}

    public void unlockAchievement(String achievementId) {}
    public void showAchievements() {}
}
