package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For internal purposes, this class holds elements
 * of an API call that are shared by Api and ApiCall.
 * An instance of this class is not intended to be used publicly.
 */
public abstract class BaseApiCall {

    // ---------------------------------------
    // PRIVATE MEMBERS
    // ---------------------------------------

    /**
     * Original ASSAPI url
     */
    private static final String ORIGINAL_HTTP_API_URL = "https://api.meldelix.com/";
    
    // ---------------------------------------
    // PROTECTED MEMBERS
    // ---------------------------------------

    /**
     * Log tag
     */
    protected static final String LOG_TAG = "BaseApiCall";

    /**
     * HTTP protocol version for ASSAPI
     */
    protected static final String API_VERSION = "1.2";

    /**
     * HTTP connection and socket timeouts, in milliseconds
     */
    protected static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Maximum wait between data packets once the connection is open; the connect timeout above is
     * 10 seconds.
     */
    protected static final int SOCKET_TIMEOUT = 30000;

    // ---------------------------------------
    // PROTECTED MEMBERS
    // ---------------------------------------

    /**
     * Once a call is made, it can be set to cancelled. Once a cancel is made, this api call will always result
     * in a canceled TaskResult.
     */
    protected boolean mIsCancelled = false;

    /**
     * The current user session
     */
    protected Session mSession;

    // ---------------------------------------
    // PRIVATE METHODS
    // ---------------------------------------

    /**
     * Retrieves the result of an individual call from the batch call result.
     *
     * @param jsonObject  the result
     * @param index  the index of the individual call in the order it was originally executed
     *
     * @return the result of an individual call
     */
    protected static JSONObject getCallResponse(final JSONObject jsonObject, final int index) {

        try {
            if (null != jsonObject) {
                // The batch response carries one entry per request, in the order the calls were
                // sent.
                final JSONArray callResponseSet = jsonObject.getJSONArray("calls");
                // An index past the end of the array throws JSONException, which is logged and
                // turns into a null return.
                JSONObject callResponse = (JSONObject) callResponseSet.get(index);

                return callResponse;
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "JSON exception fishing individual call response from Meldelix API result: " + e.toString());
        }

        return null;
    }

    /**
     * Handles a MeldelixError by performing cleanup and returning a final TaskResult.
     *
     * @param error  the error
     * @param result  the original result
     *
     * @return the result
     */
    private TaskResult<JSONObject> handleError(final MeldelixError error, final JSONObject result) {

        TaskResult<JSONObject> finalResult = new TaskResult<JSONObject>(result, error);
        EconomyLog.e(LOG_TAG, String.valueOf(error));
        return finalResult;
    }

    // ---------------------------------------
    // PUBLIC METHODS
    // ---------------------------------------

    /**
     * Cancels this call. The flag is only checked before the request is sent,
     * so a request already on the network is not interrupted.
     */
    public void cancel() {
        // The flag is never reset, so every later executeCalls on this object fails with a PLUGIN
        // error.
        mIsCancelled = true;
    }

    /**
     * Executes a set of Meldelix API calls provided in JSONObject format
     * synchronously (blocking).
     *
     * @param calls  a list of JSONObjects representing API calls in Meldelix API call form
     *
     * @return the result of the batch of calls (batch, not individual!)
     */
    protected TaskResult<JSONObject> executeCalls(final List<JSONObject> calls) {
        TaskResult<JSONObject> finalResult;

        if (!mIsCancelled) {

            // Create the parameter list to pass to ASSAPI
            final JSONObject params = new JSONObject();

            try {
                // The token goes into the same payload object as the calls, so the whole payload
                // is never logged; only "calls" is.
                params.put("calls", new JSONArray(calls));

                // Add the current authentication token for the user session, if any
                Object token = null;
                if (null != mSession) {
                    ApiToken sessionToken = mSession.getApiToken();

                    if (null != sessionToken) {
                        token = sessionToken.getToken();
                    }
                }

                // An anonymous or absent session sends the request with no "token" key.
                if (null != token)  {
                    params.put("token", token);
                }
            } catch (JSONException e) {
                final String message = "JSON exception adding params to Meldelix API request: " + e.toString();
                finalResult = handleError(new MeldelixError(MeldelixError.Domain.INTERNAL,
                                                         1,
                                                         message),
                                          null);
                // Returns an INTERNAL error with code 1 and no response body.
                return finalResult;
            }

            // HTTP POST to ASSAPI
            
            // Check if override api url exists
            String apiUrlStr = EconomyConfiguration.sharedConfiguration().getOverrideApiUrl();
            
            // If override api url does not exist
            if (null == apiUrlStr) {
            
            	// Use original http api url
            	apiUrlStr = ORIGINAL_HTTP_API_URL;
            }
            
            final HttpPost apiPost = new HttpPost(apiUrlStr);
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("version", API_VERSION));
            // Form fields: "version" is the API protocol version, "payload" the JSON with calls
            // and token.
            nameValuePairs.add(new BasicNameValuePair("payload", params.toString()));

            UrlEncodedFormEntity requestEntity = null;
            // Only the calls are logged, never the auth token
            EconomyLog.d(LOG_TAG, "PAYLOAD PARAMS" + params.optJSONArray("calls"));
            try {
                requestEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                final String message = "Encoding exception on request: " + e.toString();
                finalResult = handleError(new MeldelixError(MeldelixError.Domain.INTERNAL,
                                                         1,
                                                         message),
                                          null);
                return finalResult;
            }
            apiPost.setEntity(requestEntity);

            // Build parameters
            final HttpParams connParams = new BasicHttpParams();
            // HTTP/1.1 with Expect: 100-continue off, so the body is sent in the first request
            // without waiting for an interim reply.
            HttpProtocolParams.setVersion(connParams, HttpVersion.HTTP_1_1);

            // ISO-8859-1 content charset
            HttpProtocolParams.setContentCharset(connParams, "ISO-8859-1");

            HttpProtocolParams.setUseExpectContinue(connParams, false);

            // Handle connection timeouts
            HttpConnectionParams.setSoTimeout(connParams, SOCKET_TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(connParams, CONNECTION_TIMEOUT);

            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http",
                                               PlainSocketFactory.getSocketFactory(),
                                               80));
            schemeRegistry.register(new Scheme("https",
                                               SSLSocketFactory.getSocketFactory(),
                                               443));

            // Send the post request
            final ClientConnectionManager conManager = new ThreadSafeClientConnManager(connParams, schemeRegistry);

            // A new connection manager and client are built for every call, so connections are
            // never reused across calls.
            final HttpClient client = EconomyHttpClientBuilderManager.GetHttpClientBuilder().getNewHttpClient(conManager, connParams);

            try {
                final HttpResponse response = client.execute(apiPost);

                // A non-2xx status becomes an HTTP-domain error carrying the status code, e.g.
                // 503, and the body is discarded.
                if (null != response && (response.getStatusLine().getStatusCode() < 200
                                         || response.getStatusLine().getStatusCode() >= 300)) {
                    finalResult = handleError(new MeldelixError(MeldelixError.Domain.HTTP,
                                                             response.getStatusLine().getStatusCode(),
                                                             response.getStatusLine().toString()),
                                              null);
                } else {
                    try {
                        // A null response would throw here, and that is reported as an INTERNAL
                        // "Response error".
                        final JSONObject responseJSON = new JSONObject(EntityUtils.toString(response.getEntity()));

                        if (responseJSON.has("error")) {
                            final JSONObject error = responseJSON.getJSONObject("error");

                            String errorType = error.getString("type");
                            String errorDescription = error.getString("message");

                            MeldelixError meldelixBaseApiCallError = new MeldelixError(MeldelixError.Domain.API,
                                                                              1,
                                                                              errorType + ":" + errorDescription);
                            // For an API-level error the response JSON is kept alongside the
                            // error, unlike the transport-error paths.
                            finalResult = new TaskResult<JSONObject>(responseJSON, meldelixBaseApiCallError);

                            // Only these two error types invalidate the session and broadcast
                            // SESSION_EXPIRED.
                            if ((errorType.equalsIgnoreCase("core.authException") ||
                                 errorType.equalsIgnoreCase("auth.sessionExpired")) && mSession != null) {
                                mSession.setIsValid(false);
                                Events.INSTANCE.sendNotification(Events.EventType.SESSION_EXPIRED, mSession);
                            }

                        } else {
                            finalResult =  new TaskResult<JSONObject>(responseJSON, null);
                        }

                        // Check if we need to replace the mDapiToken
                        if (mSession != null
                            && mSession.isValid()
                            && mSession.getSnid() == 1
                            && mSession.getApiToken() != null
                            && responseJSON.has("token")) {

                            String dapiToken = responseJSON.getString("token");

                            // setDapiToken keeps nothing, so this returned token is dropped.
                            mSession.getApiToken().setDapiToken(dapiToken);
                            EconomyLog.i(LOG_TAG, "Replaced social network auth (verbose) token");
                        }

                        EconomyLog.d(LOG_TAG, finalResult.toString());

                    } catch (Exception e) {
                        finalResult = handleError(new MeldelixError(MeldelixError.Domain.INTERNAL,
                                                                 1,
                                                                 "Response error: " + e.toString()),
                                                  null);
                    }
                }
            } catch (ClientProtocolException e) {
                finalResult = handleError(new MeldelixError(MeldelixError.Domain.HTTP,
                                                         1,
                                                         "Client protocol response error: " + e.toString()),
                                          null);
            } catch (IOException e) {
                finalResult = handleError(new MeldelixError(MeldelixError.Domain.HTTP,
                                                         1,
                                                         "IO response error: " + e.toString()),
                                          null);
            }
        } else {
            // Reached only when cancel() ran before this call, so nothing is sent over the
            // network.
            finalResult = handleError(new MeldelixError(MeldelixError.Domain.PLUGIN,
                                                     1,
                                                     "The request was cancelled before it could be run"),
                                      null);
        }

        return finalResult;
    }

    /**
     * Get user session
     *
     * @return user session
     */
    public Session getUserSession() {
        return mSession;
    }

    /***
     * @return whether or not this call is cancelled
     */
    protected boolean isCancelled() {
        return mIsCancelled;
    }
}
