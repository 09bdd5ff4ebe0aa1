/*
 * Reads and writes SSO tokens in one private SharedPreferences file, storing each as JSON text
 * under its zid in decimal. All four methods are synchronized on the instance. Writes use apply,
 * which updates memory at once and saves to disk in the background.
 */
package com.meldelix.identities.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SSO token store: one token per account (zid), kept in this app's preferences file
 * "sso_token_store"; get returns them ordered by zid.
 */
public class SsoTokenStoreCrossPackageAggregator {

    private static final String TAG = "SsoTokenStore";
    private static final String PREFERENCES_FILE_NAME = "sso_token_store";

    private final SharedPreferences mPrefs;

    public SsoTokenStoreCrossPackageAggregator(Context appContext) {
        mPrefs = appContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    public synchronized List<SsoTokenInfo> get() {
        TreeMap<Long, SsoTokenInfo> tokens = new TreeMap<Long, SsoTokenInfo>();
        // Every stored value is parsed, not just strings; a value that fails is logged and skipped
        // but left in the file. The TreeMap sorts by zid ascending, and if two entries carry the
        // same zid, the one met later wins.
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            try {
                SsoTokenInfo token = SsoTokenInfo.Parse(String.valueOf(entry.getValue()));
                tokens.put(token.getZid(), token);
            } catch (JSONException e) {
                Log.e(TAG, "Dropping unreadable token stored under " + entry.getKey());
            }
        }
        return new ArrayList<SsoTokenInfo>(tokens.values());
    }

    public synchronized void save(SsoTokenInfo token) {
        mPrefs.edit().putString(String.valueOf(token.getZid()), token.toJson().toString()).apply();
    }

    public synchronized void delete(long zid) {
        mPrefs.edit().remove(String.valueOf(zid)).apply();
    }

    public synchronized void deleteAll() {
        mPrefs.edit().clear().apply();
    }
}
