package com.meldelix.api;

import android.content.Context;

import com.meldelix.api.util.AuthTokenInfo;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the auth.* DAPI methods. Each public call builds a JSON parameter object, sends it, and
 * answers through a SocialResponseListener with either onRequestComplete or onError.
 */
public class Auth {

    private static final String TAG = Auth.class.getSimpleName();

    private static final String AUTH_ISSUE_IMPERSONATION_TOKEN = "auth.issueImpersonationToken";
    private static final String AUTH_EXCHANGE_TOKEN = "auth.exchangeToken";
    private static final String AUTH_GET_TOKEN_INFO = "auth.getTokenInfo";
    private static final String AUTH_VERIFY_USER_SESSION = "auth.verifyUserSession";
    private static final String AUTH_ISSUE_TOKEN = "auth.issueToken";
    private static final String AUTH_REGISTER_DEVICE = "auth.registerDevice";
    
    /**
     * Singleton instance of this class
     */
    private static Auth mAuth;

    /**
     * @param context
     *            application context
     */
    private Auth(Context context) {
        mContext = context;
    }

    /**
     * Thread safe method of getting an instance of this class. This will create
     * a new instance if one does not exist.
     * 
     * @param context
     *            any context; its application context is kept
     */
    public synchronized static Auth getSharedInstance(Context context) {
        // Because the method is synchronized, two threads racing here cannot both see null and
        // build two instances.
        if (Auth.mAuth == null) {
            // Only the application context is kept, so holding this singleton for the whole
            // process does not hold on to an Activity.
            Auth.mAuth = new Auth(context.getApplicationContext());
        }
        return Auth.mAuth;
    }

    /**
     * Exchanges current token for a different type.
     * 
     * <pre>
     * Ex: {"appId":"4469"}
     * </pre>
     * 
     * @param snid
     *            Network ID
     * @param appId
     *            Application ID
     * @param listener
     *            response listener
     */
    public void exchangeToken(SocialUtil.SNID snid, String appId,
            SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("appId", appId);
            executeDapiCall(snid, AUTH_EXCHANGE_TOKEN, parameters,
                    new TokenInfoResponseHandler(listener, 403));
        } catch (InvalidParameterException e) {
            Log.e(TAG, "Unable to exchange token", e);
            listener.onError(403, e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "Unable to exchange token", e);
            // A failure to build the JSON parameters is reported as 429, while failures after the
            // request is sent are reported as 403 through the handler.
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Executes a method on DAPI requiring auth headers. It is expected that the
     * SNID has an associated UserSession to setup up an DAPIRequest for.
     * 
     * @param snid
     *            network id
     * @param method
     *            dapi method name
     * @param parameters
     *            dapi parameters
     * @param responseListener
     *            callback to receive responses
     * @throws InvalidParameterException
     *             if session is null
     */
    private void executeDapiCall(SocialUtil.SNID snid, String method,
            JSONObject parameters, ResponseListener<DAPIResponse> responseListener)
            throws InvalidParameterException, IllegalStateException {

        // This is used by the calls that need DAPI user and token headers. A missing session is
        // thrown to the caller rather than reported to the listener, so callers must catch
        // InvalidParameterException.
        UserSessionManager manager = UserSessionManager
                .getInstance(mContext);
        UserSession session = manager.getSession(snid);
        if (session == null) {
            throw new InvalidParameterException(
                    "User session is null. No valid session found for snid: " + snid);
        }
        Log.d(TAG, method);
        DAPIRequest request = new DAPIRequest("https://api.meldelix.com/", method,
                parameters.toString(), session.mAppId, snid, session.getDapiToken(),
                session.getDapiUser(), responseListener);

        // init runs before every request, so a call made before any other setup still finds the
        // manager ready.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Similar to {@link #executeDapiCall(SocialUtil.SNID, String, JSONObject, ResponseListener)}
     * but does not
     * add DAPI user and auth token to the request's headers.
     * 
     * @param snid
     *            network id
     * @param method
     *            dapi method name
     * @param parameters
     *            dapi parameters
     * @param callback
     *            callback to receive responses
     */
    private void executePublicDapiCall(SocialUtil.SNID snid, String method,
            JSONObject parameters, ResponseListener<DAPIResponse> callback) {

        // No app id, SNID, token or user is passed here, so the request carries no session
        // headers. Use this for calls made before a session exists, such as issueToken and
        // registerDevice.
        DAPIRequest request = new DAPIRequest("https://api.meldelix.com/", method,
                parameters.toString(), null, callback);
        Log.d(TAG, method);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    private final Context mContext;

    /**
     * Get the authentication token information for a network and token.
     * 
     *<pre>
     * Ex: {"token":"the_token"}
     * </pre>
     * 
     * @param snid
     *            Network ID
     * @param token
     *            Authentication token
     * @param callback
     *            Authentication Token Info listener
     */
    public void getTokenInfo(SocialUtil.SNID snid, String token,
            SocialUtil.SocialResponseListener<AuthTokenInfo> callback) {

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("token", token);
            executeDapiCall(snid, AUTH_GET_TOKEN_INFO, parameters,
                    new TokenInfoResponseHandler(callback, 403));
        } catch (InvalidParameterException e) {
            Log.e(TAG, "Unable to get token info", e);
            callback.onError(403, e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get token info", e);
            callback.onError(429, e.getMessage());
        }
    }

    /**
     * Issues an impersonation token for the given Meldelix ID.
     * 
     * Ex: {"zid":"the_zid","network":"meldelix"}
     * 
     * @see AuthTokenInfo
     * @param snid
     *            Network ID
     * @param zid
     *            Meldelix ID
     * @param listener
     *            Authentication Token Info listener
     */
    public void issueImpersonationToken(SocialUtil.SNID snid, String zid,
            SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("zid", zid);
            // The network sent is snid.toString(), so the same SNID both picks the session and
            // names the network in the body.
            parameters.put("network", snid.toString());
            executeDapiCall(snid, AUTH_ISSUE_IMPERSONATION_TOKEN, parameters,
                    new TokenInfoResponseHandler(listener, 403));
        } catch (InvalidParameterException e) {
            Log.e(TAG, "Unable to get impersonation token", e);
            listener.onError(403, e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get impersonation token", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Issue a token for an email address and password.
     * 
     * Ex: {"email":"someone@example.com","password":"mypassword",
     * "appId":"4469"}
     * 
     * @param snid
     *            Network ID
     * @param appId
     *            Application ID
     * @param email
     *            email address associated with the Meldelix Account
     * @param password
     *            the password, used to verify the user owns the Meldelix Account
     * @param listener
     *            Auth Token info listener
     */
    public void issueToken(SocialUtil.SNID snid, String appId, String email,
            String password, SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {
        
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("email", email);
            parameters.put("password", password);
            parameters.put("appId", appId);
            // This is a public call because the email and password are what earn the token; no
            // existing session is required.
            executePublicDapiCall(snid, AUTH_ISSUE_TOKEN, parameters,
                    new TokenInfoResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to issue token", e);
            listener.onError(429, e.getMessage());
        }
    }
           
    /**
     * Register a device to a Meldelix Account.
     * 
     * <pre>
     * Ex: {"password":"mypassword"}
     * </pre>
     * 
     * @param  snid
     *      Network ID
     * @param password
     *      the password sent with the registration
     * @param listener
     *      auth token info listener
     */
    public void registerDevice(SocialUtil.SNID snid, String password,
            SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {
        
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("password", password);
            executePublicDapiCall(snid, AUTH_REGISTER_DEVICE, parameters,
                    new TokenInfoResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to register device", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Verifies user session for a Network ID
     * 
     * @param snid
     *      Network ID
     * @param listener
     *      callback
     */
    public void verifyUserSession(SocialUtil.SNID snid, SocialUtil.SocialResponseListener<Boolean> listener) {
        JSONObject parameters = new JSONObject();
        // The parameter object is empty and no JSONException can arise, so a missing session is
        // the only failure here, and it is reported to the listener.
        try {
            executeDapiCall(snid, AUTH_VERIFY_USER_SESSION, parameters,
                    new BooleanResponseHandler(listener, 403));
        } catch (InvalidParameterException e) {
            Log.e(TAG, "Unable to verify user session", e);
            listener.onError(403, e.getMessage());
        }
    }
    
    /**
     * SocialResponseListener for AuthTokenInfo methods.
     */
    private class TokenInfoResponseHandler implements ResponseListener<DAPIResponse> {

        private static final long serialVersionUID = 1L;

        private final SocialUtil.SocialResponseListener<AuthTokenInfo> mListener;
        private final int mErrorCode;

        /**
         * @param callback
         *            listener to notify of the request's status.
         * @param errorCode
         *            error code reported to the listener on failure.
         */
        public TokenInfoResponseHandler(SocialUtil.SocialResponseListener<AuthTokenInfo> callback, int errorCode) {
            mErrorCode = errorCode;
            mListener = callback;
        }

        @Override
        public void onError(int statusCode, String content, DAPIResponse response) {

            Log.e(TAG, "DAPIError: " + content);
            try {
                // An exception thrown by the listener is caught and logged so it does not unwind
                // into the connection layer.
                mListener.onError(mErrorCode, content);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers,
                DAPIResponse response) {

            if (response != null && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + response);
                try {
                    // Only a missing data object raises JSONException. That case is reported as an
                    // error, unlike the missing fields inside it.
                    JSONObject fields = response.getDataJSONObject();

                    // The opt getters return defaults for missing fields (false, 0, or an empty
                    // string), so a partial response still yields an AuthTokenInfo rather than an
                    // error.
                    Boolean valid = fields.optBoolean("valid");
                    Integer expires = fields.optInt("expires");
                    String appId = fields.optString("appId");
                    String userId = fields.optString("userId");
                    String zid = fields.optString("zid");
                    String gwfId = fields.optString("gwfId");
                    String network = fields.optString("network");
                    String token = fields.optString("token");

                    AuthTokenInfo info = new AuthTokenInfo(zid, userId,
                            gwfId, appId, network, valid, expires,
                            token);

                    try {
                        mListener.onRequestComplete(info);
                    } catch (Exception e) {
                        Log.e(TAG,
                                "Error notifying onRequestComplete listener", e);
                    }
                } catch (JSONException e) {
                    Log.e(TAG,
                            "Missing data element from DAPI response");
                    mListener.onError(mErrorCode,
                            "Missing data element from DAPI response");

                }
            } else {
                
                // This branch is also reached when response is null, and the dereference here then
                // throws instead of notifying the listener.
                Log.e(TAG, "MeldelixAccount call request failed: "
                        + response.getDapiCallError());
                mListener.onError(mErrorCode, response.getDapiCallError());
            }
        }
    }
    
    /**
     * SocialResponseListener for Boolean methods.
     */
    private class BooleanResponseHandler implements ResponseListener<DAPIResponse> {

        private static final long serialVersionUID = 1L;

        private final SocialUtil.SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        /**
         * @param callback
         *            listener to notify of the request's status.
         * @param errorCode
         *            error code reported to the listener on failure.
         */
        public BooleanResponseHandler(SocialUtil.SocialResponseListener<Boolean> callback, int errorCode) {
            mListener = callback;
            mErrorCode = errorCode;
        }

        @Override
        public void onError(int statusCode, String content, DAPIResponse response) {

            // response is null when the request failed before any response arrived.
            Log.e(TAG, "DAPI request request failed" + statusCode + content +
                    (response != null ? response.getDapiCallError() : null));
            try {
                mListener.onError(mErrorCode, content);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                // If the listener throws once, it is called a second time with the same arguments
                // and that call is not guarded.
                mListener.onError(mErrorCode, content);
            }
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers,
                DAPIResponse response) {

            if (response != null && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + response);
                try {
                    boolean validSession;
                    validSession = response.getDataBoolean();
                            
                    try {
                        mListener.onRequestComplete(validSession);
                    } catch (Exception e) {
                        Log.e(TAG,
                                "Error notifying onRequestComplete listener", e);
                        // A listener that throws in onRequestComplete then also gets onError, so a
                        // single request can reach both callbacks.
                        mListener.onError(mErrorCode, "Dapi request failed");
                    }
                } catch (JSONException e) {
                    // When no boolean can be read, only a log entry is made and the listener
                    // receives neither callback.
                    Log.e(TAG, "Cant get boolean value from response");
                }
            } else {
                Log.e(TAG, "DAPI request failed: " + response.getDapiCallError());
                mListener.onError(mErrorCode, response.getDapiCallError());
            }
        }
    }
}
