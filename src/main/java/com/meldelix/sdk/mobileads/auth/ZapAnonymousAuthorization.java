/*
 * Obtains an anonymous session for one app id. A cached per-app instance first makes sure the
 * device has stored credentials, registering once when none are stored, then trades those
 * credentials for a token and hands back a session. Control runs from authenticateAnonymousUser,
 * through the registerDevice callback when needed, into issueToken, whose callback ends the chain.
 * Each failure the code checks for ends the chain early with a result that has no session and an
 * error message. The shared preferences tie registration to later token requests, so registration
 * must have stored its values before issueToken reads them.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.service.ApiResult;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anonymous authorization of an app against the DAPI auth plugin. The first time, the device is
 * registered with a random password (auth.registerDevice gives the user id and zid, which are kept
 * in shared preferences); every authentication then issues a token (auth.issueToken). Completions
 * run on the main thread.
 */
public class ZapAnonymousAuthorization implements AnonymousAuthorizationProvider {
    private static final String LOG_TAG = ZapAnonymousAuthorization.class.getSimpleName();

    private static final String PLUGIN = "auth";
    private static final String REGISTER_DEVICE = "registerDevice";
    private static final String ISSUE_TOKEN = "issueToken";

    /**
     * Name of the preferences file that holds the stored credentials; it is the same for every app
     * id, so all instances read and write the same userId, password and zid.
     */
    private static final String SHARED_PREFS = "com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization";

    /**
     * Keys used in the JSON sent and received and, for UserId, Password and Zid, also as the
     * preference keys.
     */
    interface AuthJson {
        String UserId = "userId";
        String Password = "password";
        String AppId = "appId";
        String Zid = "zid";
        String Token = "token";
    }

    /**
     * One instance per app id, created on first request; all access goes through the synchronized
     * getSharedInstance.
     */
    private static final Map<String, ZapAnonymousAuthorization> sInstances = new HashMap<String, ZapAnonymousAuthorization>();

    private final String mAppId;

    public static synchronized ZapAnonymousAuthorization getSharedInstance(String appId) {
        ZapAnonymousAuthorization instance = sInstances.get(appId);
        if (instance == null) {
            instance = new ZapAnonymousAuthorization(appId);
            sInstances.put(appId, instance);
        }
        return instance;
    }

    private ZapAnonymousAuthorization(String appId) {
        mAppId = appId;
    }

    /**
     * A DAPI auth call with the given arguments, answered with a plain ApiResult.
     */
    private static class AuthCall extends ApiCall<ApiResult> {
        private final JSONObject mParameters;

        AuthCall(String method, JSONObject parameters) {
            super(PLUGIN, method);
            mParameters = parameters;
        }

        @Override
        public ApiResult createResult(SimpleHttpResponse response) {
            return new ApiResult(response);
        }

        @Override
        public JSONObject getParameters() {
            return mParameters;
        }
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void authenticateAnonymousUser(final Context context, final CompletionBlock<AnonymousSessionResult> completion) {
        final SharedPreferences prefs = getPreferences(context);
        // A stored user id means the device registered before, so registration is skipped and the
        // stored credentials go straight to the token request.
        if (!TextUtils.isEmpty(prefs.getString(AuthJson.UserId, null))) {
            issueToken(prefs, completion);
            return;
        }

        // A random UUID string has 36 characters; lowercasing with a fixed locale and dropping its
        // four hyphens leaves a 32-character hex password.
        final String password = UUID.randomUUID().toString().toLowerCase(Locale.US).replace("-", "");
        JSONObject parameters = new JSONObject();
        try {
            parameters.put(AuthJson.Password, password);
        } catch (JSONException e) {
            completion.onComplete(new AnonymousSessionResult(null, e.getMessage()));
            return;
        }

        new AuthCall(REGISTER_DEVICE, parameters).execute(new CompletionBlock<ApiResult>() {
            @Override
            public void onComplete(ApiResult result) {
                // Registration counts as done only when the data is a JSON object carrying both a
                // non-empty userId and zid; otherwise nothing is stored, so the next call
                // registers again.
                JSONObject data = result.getData() instanceof JSONObject ? (JSONObject) result.getData() : null;
                String userId = data != null ? data.optString(AuthJson.UserId, null) : null;
                String zid = data != null ? data.optString(AuthJson.Zid, null) : null;
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(zid)) {
                    completion.onComplete(new AnonymousSessionResult(null, errorMessage(REGISTER_DEVICE, result)));
                    return;
                }
                // The password is stored only here, together with the ids the engine returned for
                // it; commit writes synchronously, before issueToken reads the values back.
                prefs.edit()
                        .putString(AuthJson.UserId, userId)
                        .putString(AuthJson.Password, password)
                        .putString(AuthJson.Zid, zid)
                        .commit();
                issueToken(prefs, completion);
            }
        });
    }

    private void issueToken(SharedPreferences prefs, final CompletionBlock<AnonymousSessionResult> completion) {
        // The zid is read here and captured by the callback, so the session carries the zid that
        // was stored when the token was requested.
        final String userId = prefs.getString(AuthJson.UserId, null);
        final String zid = prefs.getString(AuthJson.Zid, null);
        JSONObject parameters = new JSONObject();
        try {
            parameters.put(AuthJson.UserId, userId);
            parameters.put(AuthJson.Password, prefs.getString(AuthJson.Password, null));
            parameters.put(AuthJson.AppId, mAppId);
        } catch (JSONException e) {
            completion.onComplete(new AnonymousSessionResult(null, e.getMessage()));
            return;
        }

        new AuthCall(ISSUE_TOKEN, parameters).execute(new CompletionBlock<ApiResult>() {
            @Override
            public void onComplete(ApiResult result) {
                JSONObject data = result.getData() instanceof JSONObject ? (JSONObject) result.getData() : null;
                String token = data != null ? data.optString(AuthJson.Token, null) : null;
                // An empty or missing token fails the chain even when the call itself succeeded.
                if (TextUtils.isEmpty(token)) {
                    completion.onComplete(new AnonymousSessionResult(null, errorMessage(ISSUE_TOKEN, result)));
                    return;
                }
                ApiToken apiToken = new ApiToken(ApiToken.SocialNetworkId.Anonymous, mAppId, zid, userId, token);
                completion.onComplete(new AnonymousSessionResult(new AnonymousSession(zid, apiToken), null));
            }
        });
    }

    private static String errorMessage(String method, ApiResult result) {
        // E.g. "auth.issueToken failed: <error type> <error message>"; the text is always
        // returned, but logged only when AdLog is enabled.
        String message = PLUGIN + "." + method + " failed: " + result.getErrorType() + " " + result.getErrorMessage();
        if (AdLog.isEnabled()) {
            AdLog.e(LOG_TAG, message);
        }
        return message;
    }
}
