/*
 * Keeps one session per social network, both in a ConcurrentHashMap and in a private
 * SharedPreferences file. Each file entry is keyed by the network id's string and holds the
 * session's serialized JSON. getInstance builds the single manager on its first call and fills the
 * map from that file, choosing the session class by key. addSession and deleteSession write the
 * file before the map, and native code reads a session's JSON through getSessionNative.
 */
package com.meldelix.core.usersession;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserSessionManager {
    private static final String TAG = UserSessionManager.class.getSimpleName();

    private static UserSessionManager mUserSessionManager;

    private static final String PERFERENCES_FILE_NAME = "sessions_pref";

    private final SharedPreferences mPreferences;
    /**
     * ConcurrentHashMap rejects null keys and values, so a put with either throws instead of
     * storing it.
     */
    private final Map<SocialUtil.SNID, UserSession> mSessions;

    private UserSessionManager(SharedPreferences preferences) {
        mPreferences = preferences;
        mSessions = new ConcurrentHashMap<SocialUtil.SNID, UserSession>();
        restore();
    }

    public static synchronized UserSessionManager getInstance(Context c) {
        if (mUserSessionManager == null) {
            mUserSessionManager = new UserSessionManager(c.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        }

        return mUserSessionManager;
    }

    /**
     * @return a live view of the current sessions.
     */
    public Collection<UserSession> sessions() {
        return mSessions.values();
    }

    /**
     * Returns null until getInstance has been called once with a Context; it does not create the
     * manager.
     */
    public static UserSessionManager getInitializedInstance() {
        return mUserSessionManager;
    }

    /**
     * A session that shouldSaveSession rejects, such as one without a token, is kept in memory
     * only and the result stays true. Otherwise the result is the commit outcome, and the session
     * goes into the map even when the commit fails.
     */
    public synchronized boolean addSession(SocialUtil.SNID key, UserSession session) {
        boolean sucess = true;
        if (session.shouldSaveSession()) {
            sucess = save(key, session);
        }

        mSessions.put(key, session);

        return sucess;
    }

    public synchronized boolean deleteSession(SocialUtil.SNID key) {
        // Returns the commit result; the in-memory entry is removed whether or not the write
        // succeeded.
        boolean sucess = delete(key);
        mSessions.remove(key);
        return sucess;
    }

    public UserSession getSession(SocialUtil.SNID key) {
        return mSessions.get(key);
    }

    public boolean hasSession(SocialUtil.SNID key) {
        return mSessions.get(key) != null;
    }

    private boolean save(SocialUtil.SNID key, UserSession session) {
        SharedPreferences.Editor edit = mPreferences.edit();
        // The key's toString must map back through SNID.getSNID in restore, or the entry is logged
        // as a bad key on the next start.
        edit.putString(key.toString(), session.serialize());
        return edit.commit();
    }

    private boolean delete(SocialUtil.SNID key) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.remove(key.toString());
        return edit.commit();
    }

    /**
     * Restore all of our sessions from disk.
     */
    private void restore() {
        Map<String, ?> sessions = mPreferences.getAll();

        for (Map.Entry<String, ?> each : sessions.entrySet()) {
            String snidString = each.getKey();
            SocialUtil.SNID snid = SocialUtil.SNID.getSNID(snidString);

            if (snid == null) {
                Log.e(TAG, "Bad key found: " + snidString);
            } else {
                UserSession session = null;

                // Entries written by save are strings; a value of any other type would make this
                // cast throw ClassCastException.
                String value = (String)each.getValue();
                switch (snid) {
                case Facebook:
                    session = new FacebookUserSession(value);
                    break;
                case Anonymous:
                    session = new AnonUserSession(value);
                    break;
                case GooglePlay:
                    session = new GooglePlayUserSession(value);
                    break;
                // A recognised network with no session class, such as MeldelixGameAccount, is not
                // restored even when it was saved.
                default:
                    Log.e(TAG, "Couldn't restore session from disk for snid: " + snidString);
                    break;
                }
                // A constructor that failed to parse still returns an object, so a half-filled
                // session can enter the map here.
                if (session != null) {
                    mSessions.put(snid, session);
                }
            }
        }
    }

    // Called from native code.
    private static String getSessionNative(Context context, SocialUtil.SNID snid) {
        // Returns null when no session exists for the network; otherwise the serialized JSON.
        UserSession session = getInstance(context).getSession(snid);
        return session == null ? null : session.serialize();
    }
}
