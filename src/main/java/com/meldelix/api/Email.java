package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>The <i>Email</i> class encapsulates the DAPI calls related to the email module
 *
 */
public class Email {
    private static final String TAG = Email.class.getSimpleName();
    /**
     * Lazily created by getSharedInstance and then shared for the life of the process.
     */
    private static Email sEmail = null;

    private final static String PARAM_EMAIL = "email";
    private final static String PARAM_SENDER = "sender";
    private final static String PARAM_RECEIVER = "receiver";
    private final static String PARAM_GAMEID = "game_id";
    private final static String PARAM_ZID = "zid";
    private final static String PARAM_SNID = "snid";
    private final static String PARAM_EMAIL_ADD = "email.addContact";
    private final static String PARAM_EMAIL_GET = "email.getContact";
    private final static String PARAM_EMAIL_REMOVE = "email.removeContact";
    private final static String PARAM_USER_EMAIL = "userEmail";
    private final static String PARAM_STATUS = "status";
    private final static String PARAM_EMAIL_SEND = "email.send";
    private final static String PARAM_VARS = "vars";
    private final static String PARAM_MESSAGE_BODY = "messageBody";
    private final static String PARAM_MESSAGE_TYPE = "messageType";

    /**
     * Holds the application context supplied through getSharedInstance, and is used for session
     * lookup and connection setup.
     */
    private final Context mContext;

    private Email(final Context context) {
        mContext = context;
    }

    /**
     * This API makes a DAPI call. The results are returned asynchronously to the listener provided
     *
     * @param snid - This is the social network id
     * @param dapiMethod - DAPI method
     * @param jsonObject - JSONObject representing the JSONObject DAPI request data
     * @param handler - This is the handler for the response
     * @throws InvalidParameterException when no user session exists for the snid
     */
    private void executeDapiCall(final SNID snid, final String dapiMethod, final JSONObject jsonObject, final ResponseListener<DAPIResponse> handler)
            throws InvalidParameterException, IllegalStateException {
        // The session is looked up per call. If none exists for the snid, the caller gets a
        // synchronous InvalidParameterException and no listener callback.
        final UserSession userSession =
                UserSessionManager.getInstance(mContext).getSession(snid);
        if (userSession != null) {
            Log.d(TAG, jsonObject.toString());
            Log.d(TAG,dapiMethod);

            final DAPIRequest dapiRequest = new DAPIRequest(
                    "https://api.game-platform.example/", dapiMethod,
                    jsonObject.toString(), userSession.mAppId, snid,
                    userSession.getDapiToken(), userSession.getDapiUser(), handler);
            // The connection manager is initialised with this instance's context before every
            // request, so a request never runs against an uninitialised manager.
            ConnectionManager.INSTANCE.init(mContext);
            ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
        } else {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }
    }

    /**
     * This class represents the response object that will be returned to the caller. It stores an Email object
     *
     */
    public class EmailResponse {
        /**
         * Stays null until setUserEmail is called. The response handler always sets it before
         * passing the object on.
         */
        public UserEmail mEmail = null;

        public UserEmail getUserEmail() {
            return mEmail;
        }

        public void setUserEmail(UserEmail email) {
            mEmail = email;
        }

        @Override
        public String toString() {
            return mEmail.toString();
        }
    }

    /**
     * This class represents the email contact for a user
     *
     */
    public class UserEmail {
        /**
         * Both fields are fixed at construction; the email may be null when the server omitted it.
         */
        private final String mUserEmail;
        private final String mStatus;

        public UserEmail(String email, String status) {
            mUserEmail = email;
            mStatus = status;

        }

        public String getStatus() {
            return mStatus;
        }

        public String getUserEmail() {
            return mUserEmail;
        }

        @Override
        public String toString() {
            final StringBuffer buffer = new StringBuffer();

            buffer.append("userEmail=");
            buffer.append(mUserEmail);
            buffer.append(',');
            buffer.append("status=");
            buffer.append(mStatus);
            buffer.append(',');

            return buffer.toString();

        }
    }

    /**
     * this function is used to creating the singleton email object
     *
     * @param context Application context
     * @return return the singleton shared instance object synchronously
     *
     */
    public synchronized static Email getSharedInstance(final Context context) {
        // Synchronized, so concurrent first calls still create a single instance.
        if (sEmail == null) {
            // Only the application context is kept, so the singleton never holds an Activity. The
            // first caller's context is used for the rest of the process.
            sEmail = new Email(context.getApplicationContext());
        }

        return sEmail;
    }

    /**
     * Add a contact to the user
     *
     * @param snId - SNId by which the user is registered
     * @param zId - zId Unique user id
     * @param gameId - gameId
     * @param email - Email address such as "test@example.com"
     * @param listener - Listener for the callback
     * @throws InvalidParameterException
     *
     */
    public void addContact(final SNID snId, final String zId, final String gameId, final String email,
            final SocialResponseListener<EmailResponse> listener) throws InvalidParameterException {
        // Check if the input values are valid
        if (zId == null || zId.length() < 1) {
            throw new InvalidParameterException("Invalid zid");
        }

        // Checked after the zid, so a call with both a bad zid and no listener reports the zid.
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        final JSONObject addContactRequest = new JSONObject();

        try {
            // org.json drops null values, so a null email or gameId is simply left out of the
            // request.
            addContactRequest.put(PARAM_EMAIL, email);
            addContactRequest.put(PARAM_GAMEID, gameId);

            // Every handler here is built with -1, so callers always receive -1 on failure. The
            // transport's own error code is never passed on; only its message is.
            executeDapiCall(snId, PARAM_EMAIL_ADD, addContactRequest, new EmailResponseHandler(listener,
                    -1));

        } catch (final JSONException e) {
            Log.e(TAG, "Unable to create addContactRequest", e);
            // A JSON build failure is reported through the listener with code 429 rather than
            // thrown, so callers see it asynchronously in the same way as a request failure.
            listener.onError(429, e.getMessage());
        }

    }

    /**
     * Get contact information for the user
     *
     * @param snId - SNId by which the user is registered
     * @param zId - zId Unique user id
     * @param listener - Listener for the callback
     * @throws InvalidParameterException
     *
     */
    public void getContact(final SNID snId, final String zId, final SocialResponseListener<EmailResponse> listener)
            throws InvalidParameterException {
        // getContact and removeContact validate only the listener; all other inputs are passed
        // through as given.
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        final JSONObject getContactRequest = new JSONObject();

        try {
            // zId is not validated. When it is null, the request body is sent as {}.
            getContactRequest.put(PARAM_ZID, zId);

            executeDapiCall(snId, PARAM_EMAIL_GET, getContactRequest, new EmailResponseHandler(listener,
                    -1));

        } catch (final JSONException e) {
            Log.e(TAG, "Unable to create getContactRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Remove a contact of the user
     *
     * @param snId - SNId by which the user is registered
     * @param email - Email address to remove
     * @param listener - Listener for the callback
     * @throws InvalidParameterException
     *
     */
    public void removeContact(final SNID snId, final String email,
            final SocialResponseListener<EmailResponse> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        final JSONObject addContactRequest = new JSONObject();
        try {
            // A null email leaves the body empty.
            addContactRequest.put(PARAM_EMAIL, email);

            executeDapiCall(snId, PARAM_EMAIL_REMOVE, addContactRequest, new EmailResponseHandler(listener,
                    -1));
        } catch (final JSONException e) {
            Log.e(TAG, "Unable to create addContactRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Send an email by providing sender and receiver email id and message body
     *
     * @param snId - SNId by which the user is registered
     * @param senderZId - Unique user id
     * @param msgType - msgType
     * @param msgVars - msgVars
     * @param receiverSnId - Social network inswhich the receiver is present
     * @param receiverZId - Unique user id of the receiver
     * @param listener - Listener for email send call response
     * @throws InvalidParameterException
     *
     */
    public void sendEmail(final SNID snId, final String senderZId, final String msgType, final JSONObject msgVars,
                          final String receiverSnId, final String receiverZId,
            final SocialResponseListener<String> listener) throws InvalidParameterException {
        // Each identifier is checked with TextUtils.isEmpty, so both null and "" are rejected
        // before any request is built.
        if (TextUtils.isEmpty(senderZId)) {
            throw new InvalidParameterException("Invalid sender zid");
        }

        if (TextUtils.isEmpty(receiverZId)) {
            throw new InvalidParameterException("Invalid receiver zid");
        }

        if (TextUtils.isEmpty(receiverSnId)) {
            throw new InvalidParameterException("Invalid receiver snid");
        }

        // The listener is checked last, so a bad id is reported before a missing listener.
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        try {
            // Now create the json param
            final JSONObject receiverParam = new JSONObject();
            receiverParam.put(PARAM_ZID, receiverZId);
            receiverParam.put(PARAM_SNID, receiverSnId);

            final JSONObject senderParam = new JSONObject();
            senderParam.put(PARAM_ZID, senderZId);
            // snId must be non-null, because its string form is written into the sender object.
            senderParam.put(PARAM_SNID, snId.toString());

            final JSONObject messageBodyParam = new JSONObject();

            // Add the vars only if they are provided
            if (msgVars != null) {
                // When msgVars is null the "vars" key is left out, but "messageBody" is still sent
                // as an empty object {}.
                messageBodyParam.put(PARAM_VARS, msgVars);
            }

            // Resulting shape:
            // {"sender":{"zid","snid"},"receiver":{"zid","snid"},"messageBody":{"vars"?},"messageType"}.
            final JSONObject emailRequest = new JSONObject();
            emailRequest.put(PARAM_SENDER, senderParam);
            emailRequest.put(PARAM_RECEIVER, receiverParam);
            emailRequest.put(PARAM_MESSAGE_BODY, messageBodyParam);
            // org.json drops a key whose value is null, so a null msgType sends no "messageType"
            // key.
            emailRequest.put(PARAM_MESSAGE_TYPE, msgType);

            executeDapiCall(snId, PARAM_EMAIL_SEND, emailRequest, new SendEmailResponseHandler(listener,
                    -1));

        } catch (final JSONException e) {
            Log.e(TAG, "Unable to create send email request", e);
            listener.onError(429, e.getMessage());
        }


    }

    /**
     * This class will handle the response from the DAPI call
     *
     */
    private class EmailResponseHandler implements
            ResponseListener<DAPIResponse> {
        // A caller supplied listener notified of the result
        private final SocialResponseListener<EmailResponse> mListener;
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;

        /**
         * Constructor
         *
         * @param listener the listener that will get the response from the DAPI call
         * @param errorCode error code reported to the listener on failure
         */
        public EmailResponseHandler(final SocialResponseListener<EmailResponse> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers,
                final DAPIResponse dapiResponse) {
            // A null response or one not marked successful is reported as an error, even when the
            // HTTP call itself succeeded.
            if (dapiResponse != null && dapiResponse.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + dapiResponse);

                JSONObject responseObject;
                try {
                    responseObject = dapiResponse.getDataJSONObject();
                } catch (final JSONException e) {
                    Log.e(TAG, "Invalid data element from DAPI response");
                    mListener.onError(mErrorCode, "Email request failed");
                    // Return after reporting the error, so the listener never also gets
                    // onRequestComplete for the same response.
                    return;
                }

                final EmailResponse emailResponse = new EmailResponse();
                emailResponse.setUserEmail(new UserEmail(responseObject.optString(PARAM_USER_EMAIL, null), Boolean
                    .toString(responseObject.optBoolean(PARAM_STATUS, false))));

                // An exception thrown by the caller's listener is caught and logged here, so it
                // never propagates back into the connection layer.
                try {
                    mListener.onRequestComplete(emailResponse);
                } catch (final Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }



            } else {
                Log.e(TAG, "DAPI Email call request failed: " + (dapiResponse != null ? dapiResponse.getMsg() : null));
                mListener.onError(mErrorCode, "Email request failed - content null or result is failure");
            }

        }

        @Override
        public void onError(final int errorCode, final String msg,
                final DAPIResponse response) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                // The incoming errorCode is ignored; the code fixed at construction is reported
                // instead, together with the transport message.
                mListener.onError(mErrorCode, msg);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying listener of Neighbor response", e);
            }

        }
    }

    /**
     * This class will handle the response from the DAPI call for send email call
     *
     */
    private class SendEmailResponseHandler implements
            ResponseListener<DAPIResponse> {
        // A caller supplied listener notified of the result
        private final SocialResponseListener<String> mListener;
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;

        /**
         * Constructor
         *
         * @param listener the listener that will get the response from the DAPI call
         * @param errorCode error code reported to the listener on failure
         */
        public SendEmailResponseHandler(final SocialResponseListener<String> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers,
                final DAPIResponse dapiResponse) {
            // Same rule as the contact handler: an HTTP success whose DAPI result is a failure
            // goes to onError.
            if (dapiResponse != null && dapiResponse.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + dapiResponse);


                try {
                    // The raw data string of the response is handed to the listener unparsed.
                    mListener.onRequestComplete(dapiResponse.getData());
                } catch (final Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }

            } else {
                Log.e(TAG, "DAPI Send Email call request failed: " + (dapiResponse != null ? dapiResponse.getMsg() : null));
                mListener.onError(mErrorCode, "Send Email request failed - content null or result is failure");
            }

        }

        @Override
        public void onError(final int errorCode, final String msg,
                final DAPIResponse response) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, msg);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying listener of Neighbor response", e);
            }

        }
    }
}
