package com.meldelix.sdk.mobileads.service;

import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.network.URLEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiCall<Result extends ApiResult> {
    private static final String LOG_TAG = ApiCall.class.getSimpleName();

    public static final String DAPI_VERSION = "1.2";
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String HTTP_METHOD = "POST";
    public static final String MELDELIX_API_URL = "https://api.meldelix.com";
    /**
     * Static and shared by all calls. Each call copies it into mURL when constructed, so
     * setDefaultURL only affects calls created afterwards.
     */
    private static String DEFAULT_URL = MELDELIX_API_URL;
    private final String mMethod;
    private String mURL = DEFAULT_URL;
    private final String mPlugin;
    /**
     * ApiToken used for dapi Calls. can be optional
     */
    private ApiToken mToken;

    public ApiCall(final String plugin, final String method) {
        mPlugin = plugin;
        mMethod = method;
    }

    public static String getDefaultURL() {
        return DEFAULT_URL;
    }

    /**
     * Null or empty input is ignored, so the default can never be cleared.
     */
    public static void setDefaultURL(final String defalutURL) {
        if (!TextUtils.isEmpty(defalutURL)) {
            DEFAULT_URL = defalutURL;
        }
    }

    /**
     * Builds a {@link URLEncodedForm} for use with POST requests.
     *
     * @return
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    protected URLEncodedForm buildRequestBody() throws JSONException, UnsupportedEncodingException {

        // Create the params JSONObject
        final JSONObject al = getParameters();

        // Create the call JSONObject
        final JSONObject call = new JSONObject();

        // Add basic method (plugin.method)
        final String pluginMethod = mPlugin + "." + mMethod;

        // Method name sent as "plugin.method", e.g. plugin "ads" and method "get" give "ads.get".
        call.put(DapiMethodCallParameter.Method, pluginMethod);

        // Add params JSONObject
        call.put(DapiMethodCallParameter.Args, al);

        // Create the calls JSONArray and add the call
        final JSONArray calls = new JSONArray();

        // Exactly one call per request; ApiResult only reads the first entry of the response calls
        // array.
        calls.put(call);

        // Create the payload JSONObject
        final JSONObject p = new JSONObject();

        p.put(DapiMethodCallParameter.Calls, calls);

        // Add the validation token if necessary
        if (mToken != null) {
            // We have a token to pass to the server
            p.put(DapiMethodCallParameter.Token, mToken.getToken());
        }

        // Create the URLEncodedForm containing the version and payload
        final URLEncodedForm form = new URLEncodedForm();

        // The form carries v=DAPI_VERSION and p=payload JSON, where the payload is
        // {"c":[{"m":..,"al":..}]} plus "t" when a token is set.
        form.append(DapiMethodCallParameter.Version, DAPI_VERSION);
        form.append(DapiMethodCallParameter.Payload, p.toString());

        return form;
    }

    /**
     * Creates an {@link ApiResult} object from a {@link SimpleHttpResponse}.
     *
     * @param response
     * @return
     */
    public abstract Result createResult(final SimpleHttpResponse response);

    /**
     * Executes the dapi call async on the shared Meldelix service thread pool executor.
     *
     * @param completion
     * @return
     */
    public SimpleHttpRequest execute(final CompletionBlock<Result> completion) {
        return execute(ServiceThreadPoolExecutor.getSharedThreadPool(), completion);
    }

    /**
     * Executes the dapi call async on the provided executor.
     *
     * @param executor
     * @param completion
     * @return
     */
    public SimpleHttpRequest execute(final Executor executor, final CompletionBlock<Result> completion) {
        // The request object is created before the async block so the caller gets it back at once;
        // the body is set and sent later on the executor thread.
        final SimpleHttpRequest httpRequest = new SimpleHttpRequest(mURL, HTTP_METHOD);

        executor.execute(new AsyncExecutionBlock<Result>(completion) {
            @Override
            protected Result execute() {
                SimpleHttpResponse httpResponse;

                try {
                    // Create the request body as a URLEncodedForm and set the body on the httpRequest
                    final URLEncodedForm body = buildRequestBody();

                    httpRequest.setBody(body.getBytes(), CONTENT_TYPE);

                    // Execute the httpRequest synchronously
                    httpResponse = httpRequest.executeSynchronously();
                } catch (Exception e) {
                    // Any failure building or sending the request becomes an error response, so
                    // createResult and postExecute still run and the completion always receives a
                    // result.
                    Log.w(LOG_TAG, "Exception creating httpRequest for call " + mPlugin + "." + mMethod, e);
                    httpResponse = new SimpleHttpResponse(e);
                }

                // Create the result from the httpResponse
                final Result result = createResult(httpResponse);

                // Allow sub classes to do something post execution
                postExecute(result);

                return result;
            }
        });

        return httpRequest;
    }

    public String getMethod() {
        return mMethod;
    }

    /**
     * Gets the {@link JSONObject} parameters used as the "al" of the API call
     *
     * @return
     * @throws JSONException
     */
    public abstract JSONObject getParameters() throws JSONException;

    public String getPlugin() {
        return mPlugin;
    }

    /**
     * @return the dapi validation token
     */
    public ApiToken getToken() {
        return mToken;
    }

    public String getURL() {
        return mURL;
    }

    /**
     * Allows a subclass to perform some operation after the execution has completed. The default implementation is a no-op
     *
     * @param result
     */
    protected void postExecute(final Result result) {
    }

    /**
     * Sets the dapi validation token used for this call
     *
     * @param token
     */
    public void setToken(final ApiToken token) {
        mToken = token;
    }

    public void setURL(final String uRL) {
        mURL = uRL;
    }


    /**
     * Inner class for declaring dapi method call parameters
     */
    interface DapiMethodCallParameter {
        String Method = "m";
        String Args = "al";

        String Token = "t";
        String Calls = "c";
        String Version = "v";
        String Payload = "p";
    }
}
