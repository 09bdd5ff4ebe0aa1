package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a server call.
 */
public class ApiResult {
    
    static final String CHAR_SET = "UTF-8";

    static final String NO_RESPONSE_ERROR_TYPE = "NoResponseBody";
    static final String OK_STATUS_MESSAGE = "OK";

    private final boolean mAuthException;
    private final Object mData;
    private final String mErrorMessage;
    private final String mErrorType;
    private final SimpleHttpResponse mHttpResponse;
    private final boolean mSessionExpired;

    /**
     * Instantiates an {@link ApiResult} object from the json representing the dapi response.
     *
     * @param httpResponse
     */
    public ApiResult(final SimpleHttpResponse httpResponse) {
        String message = null;
        Object data = null;
        String error = null;

        try {
            final JSONObject json = httpResponse.getBodyAsJSONObject(CHAR_SET);

            if (json == null) {
                // there was no body so create an error message with the httpResponse details
                error = NO_RESPONSE_ERROR_TYPE;
                message = "HttpResponse " + httpResponse.getStatusCode() + " " + httpResponse.getStatusMessage();
            } else if (json.has(DapiResponseKey.Error)) {
                // The dapi response contained an error, get the error type and message
                final JSONObject errorObj = json.getJSONObject(DapiResponseKey.Error);

                error = errorObj.getString(DapiResponseKey.Type);
                message = errorObj.getString(DapiResponseKey.Message);
            } else {
                // The dapi response has data or an error
                final JSONArray calls = json.getJSONArray(DapiResponseKey.Calls);
                // Only the first call result is read; a cast fails with ClassCastException if that
                // entry is not an object, and that exception is not caught here.
                final JSONObject callResponse = (JSONObject) calls.get(0);

                if (callResponse.has(DapiResponseKey.Error)) {
                    // Just get the first error
                    final JSONObject errorObj = callResponse.getJSONObject(DapiResponseKey.Error);

                    error = errorObj.getString(DapiResponseKey.Type);
                    message = errorObj.getString(DapiResponseKey.Message);
                } else {
                    // Throws JSONException when the call result has neither error nor data; the
                    // catch turns this into an error type.
                    data = callResponse.get(DapiResponseKey.Data);
                }
            }
        } catch (final JSONException e) {
            // Parse failures are stored as error type and message instead of being thrown, so the
            // constructor only fails on unchecked exceptions.
            error = e.getClass().getSimpleName();
            message = e.getMessage();
        } catch (final UnsupportedEncodingException e) {
            error = e.getClass().getSimpleName();
            message = e.getMessage();
        }

        mData = data;
        mErrorType = error;
        mErrorMessage = message;
        // Derived flags are computed from the final error type, including the exception class name
        // when parsing failed.
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);
        mHttpResponse = httpResponse;
    }

    /**
     * Creates an {@link ApiResult} from the prerequisite elements.
     *
     * @param data
     * @param errorType
     * @param errorMessage
     */
    public ApiResult(final Object data, final String errorType, final String errorMessage) {
        mData = data;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);

        // Create either a successful or failed http response based on the presence of data
        if (data != null) {
            // Any non-null data yields a synthetic 200 OK response with no body; null data yields
            // an error response built from errorType.
            mHttpResponse = new SimpleHttpResponse(200, OK_STATUS_MESSAGE, null);
        } else {
            mHttpResponse = new SimpleHttpResponse(errorType);
        }
    }

    /**
     * Returns whether the errorType represents an auth session expired error
     *
     * @param errorType
     * @return
     */
    public static boolean isAuthSessionExpired(final String errorType) {
        // Case-insensitive; a null errorType gives false.
        return ApiError.AuthSessionExpired.equalsIgnoreCase(errorType);
    }

    /**
     * Returns whether the errorType represents a core auth exception
     *
     * @param errorType
     * @return
     */
    public static boolean isCoreAuthException(final String errorType) {
        return ApiError.CoreAuthException.equalsIgnoreCase(errorType);
    }

    /**
     * Returns the result data
     *
     * @return
     */
    public Object getData() {
        return mData;
    }

    /**
     * Returns the result error message
     *
     * @return
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Returns the result error type
     *
     * @return
     */
    public String getErrorType() {
        return mErrorType;
    }

    /**
     * @return the HttpResponse for this result
     */
    public SimpleHttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    /**
     * Returns whether the result has a auth session expired error
     *
     * @return
     */
    public boolean hasAuthSessionExpiredError() {
        return mSessionExpired;
    }

    /**
     * Returns whether the result has a core auth error
     *
     * @return
     */
    public boolean hasCoreAuthExceptionError() {
        return mAuthException;
    }

    /**
     * Returns whether the result has data
     *
     * @return
     */
    public boolean hasData() {
        return mData != null;
    }


    /**
     * Interface declaring the Dapi Response Keys
     */
    interface DapiResponseKey {
        String Calls = "calls";
        String Data = "data";
        String Error = "error";
        String Message = "message";
        String Type = "type";
    }

    /**
     * Interface declaring the Dapi Errors
     */
    interface ApiError {
        String AuthSessionExpired = "auth.sessionExpired";
        String CoreAuthException = "core.authException";  
    }
}
