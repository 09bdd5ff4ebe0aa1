/*
 * Exposes a cross-package SSO token store to native code through static methods. initiate must run
 * once with a Context to create the shared aggregator. Until then every other method logs an error
 * and does nothing, or returns null in the case of get. Tokens cross the boundary as JSON strings:
 * they are serialised on get and parsed on save.
 */
package com.meldelix.authentication;

import android.content.Context;
import android.util.Log;

import com.meldelix.identities.sso.SsoTokenInfo;
import com.meldelix.identities.sso.SsoTokenStoreCrossPackageAggregator;

import java.util.List;

public class SsoTokenStoreBridge {

    /**
     * Shared by all static methods. It is created only once, and later initiate calls leave it
     * unchanged.
     */
    private static SsoTokenStoreCrossPackageAggregator mAggregator = null;
    private static final String ErrorTag = "SsoTokenStore";

    /**
     * Returns null when the store is not initiated, and an empty array when it holds no tokens.
     * Each element is one token serialised to JSON.
     */
    public static String[] get() {
        if (!isInitiated()) {
            return null;
        }

        List<SsoTokenInfo> tokens = mAggregator.get();
        String[] result = new String[tokens.size()];

        for (int i = 0; i < tokens.size(); ++i) {
            result[i] = tokens.get(i).toJson().toString();
        }

        return result;
    }

    /**
     * Input that fails to parse, or that parses to null, is logged and dropped. The caller gets no
     * signal that nothing was saved.
     */
    public static void save(String ssoJsonString) {
        if (!isInitiated()) {
            return;
        }

        SsoTokenInfo token;

        try {
            token = SsoTokenInfo.Parse(ssoJsonString);
        } catch (Exception e) {
            Log.e(ErrorTag, "Error happened during parsing JSON string");
            e.printStackTrace();
            return;
        }

        if (token == null) {
            Log.e(ErrorTag, "Parsed token is null");
            return;
        }

        mAggregator.save(token);
    }

    public static void delete(long zid) {
        if (!isInitiated()) {
            return;
        }

        mAggregator.delete(zid);
    }

    public static void deleteAll() {
        if (!isInitiated()) {
            return;
        }

        mAggregator.deleteAll();
    }

    /**
     * A second call only logs a warning, so the first Context stays in use. A null Context leaves
     * the class uninitiated.
     */
    public static void initiate(Context applicationContext) {
        if (mAggregator != null) {
            Log.w(ErrorTag, "SsoTokenCrossPackageAggregator was already initiated");
            return;
        }

        if (applicationContext == null) {
            Log.e(ErrorTag, "Context is null");
            return;
        }

        mAggregator = new SsoTokenStoreCrossPackageAggregator(applicationContext);
    }

    /**
     * Logs an error on each failed check, so every call made before initiate leaves a log entry.
     */
    private static boolean isInitiated() {
        if (mAggregator == null) {
            Log.e(ErrorTag, "Class is not initiated! Call Initiate before calling other static methods");
            return false;
        }

        return true;
    }
}
