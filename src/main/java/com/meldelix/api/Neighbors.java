/*
 * Keeps one shared object that sends neighbor operations on the social graph to a remote DAPI
 * endpoint and reports the outcome through the caller's listener. Each public method checks its
 * arguments, puts its parameters into a JSON content object and passes it to executeDapiCall. That
 * method finds the user session for the given SNID, wraps the content in a DAPIRequest and hands
 * it to ConnectionManager. Replies go to one of three inner handlers, chosen by the public method:
 * a map of id-to-boolean flags, a list of ids (optionally with timestamps), or a single boolean.
 * Each handler reports failures with the fixed error code that the public method chose.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Neighbors object to interact with the social graph
 *
 */
public class Neighbors {

    private static final String TAG = Neighbors.class.getSimpleName();
    /**
     * Lazily created by getSharedInstance and never reset, so every caller in the process shares
     * the same instance and the same context.
     */
    private static Neighbors mNeighbors = null;

    /**
     * Always the application context (see getSharedInstance), so the singleton does not hold on to
     * an Activity.
     */
    private final Context mContext;

    /**
     * Remote method names passed as the method argument of DAPIRequest; each public method picks
     * exactly one.
     */
    private static final String ADD_NEIGHBORS = "neighbors.add";
    private static final String GET_NEIGHBORS = "neighbors.get";
    private static final String DELETE_NEIGHBORS = "neighbors.remove";
    private static final String CONFIRM_NEIGHBORS = "neighbors.confirm";
    private static final String DENY_NEIGHBORS = "neighbors.deny";
    private static final String GET_MUTUAL_NEIGHBORS = "neighbors.getMutualNeighbors";
    private static final String ARE_NEIGHBORS = "neighbors.areNeighbors";

    /**
     * Keys of the JSON content object; the server reads the request parameters from these names.
     */
    private static final String PARAM_NEIGHBOR_ZIDS = "neighborZids";
    private static final String PARAM_NEIGHBOR_ZID = "neighborZid";
    private static final String PARAM_WITH_TIMESTAMP = "withTimestamp";
    private static final String PARAM_INCLUDE_PENDING = "includePending";
    private static final String PARAM_STATE = "state";
    /**
     * Values for the state parameter; getPendingInvites and getSentInvites both call GET_NEIGHBORS
     * and differ only in which of these they send.
     */
    private static final String PENDING_INVITE = "pendingInvite";
    private static final String SENT_INVITE = "sentInvite";

    /**
     * Private so that instances come only from getSharedInstance.
     */
    private Neighbors(final Context context) {
        mContext = context;
    }

    /**
     * Shared send path for every public method: resolves the session, builds the request and
     * queues it, so the listener's callbacks, not this method, carry the result.
     */
    private void executeDapiCall(final SocialUtil.SNID snid,
                                 final String method,
                                 final JSONObject content,
                                 ResponseListener<DAPIResponse> listener)
            throws InvalidParameterException, IllegalStateException {
        // The session supplies the app id, DAPI token and DAPI user that authenticate the request;
        // without a session for this SNID there is nothing to sign with.
        UserSessionManager userSessionManager = UserSessionManager.getInstance(mContext);
        UserSession session = userSessionManager.getSession(snid);

        // This exception is not caught by the public methods' JSONException handlers, so it
        // reaches the caller of add, get and the other public methods, and the listener is not
        // called.
        if (session == null) {
            throw new InvalidParameterException("User session is null. Not a valid snid: " +
                                                snid);
        }

        Log.d(TAG, content.toString());
        Log.d(TAG, method);

        // The content object is serialized to a string here, so changes made to it after this call
        // are not sent.
        final DAPIRequest request = new DAPIRequest("https://api.dapi.example/",
                method,
                content.toString(),
                session.mAppId, snid,
                session.getDapiToken(),
                session.getDapiUser(),
                listener);
        // init runs before every request, so the first call works even if nothing else has set up
        // ConnectionManager with a context.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances; only the first
     * caller's context is used, and contexts passed in later calls are ignored.
     */
    public static synchronized Neighbors getSharedInstance(final Context context) {
        if (mNeighbors == null) {
            // Use application context because we have a singleton
            mNeighbors = new Neighbors(context.getApplicationContext());
        }
        return mNeighbors;
    }

    /**
     * Add the users to the neighbors list
     *
     * @param snid
     * @param userNsids
     * @param listener
     * @throws InvalidParameterException
     */
    public void add(SocialUtil.SNID snid, JSONArray userNsids,
                    SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        // Rejects a null or empty array before any request is built; for example, an empty
        // JSONArray has length 0 and throws here.
        if (userNsids == null || userNsids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        // The body is a single key mapped to the whole id array, e.g. neighborZids -> ["a","b"].
        JSONObject content = new JSONObject();
        try {
            content.put(PARAM_NEIGHBOR_ZIDS, userNsids);
            // The handler reads a map of id-to-boolean and returns only the ids marked true; 415
            // is the code it reports on any failure.
            this.executeDapiCall(snid, ADD_NEIGHBORS, content,
                    new NeighborListResponseHandler(listener, 415));

        } catch (JSONException e) {
            // A JSON build failure is reported to the listener right away with code 429 instead of
            // being thrown, while a missing session still throws from executeDapiCall.
            Log.e(TAG, "Unable to create addNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Determine whether the two users are currently neighbors
     *
     * @param snid
     * @param zid2
     * @param includePending
     * @param listener
     * @throws InvalidParameterException
     */
    public void areNeighbors(final SocialUtil.SNID snid,
                             String zid2,
                             boolean includePending,
                             SocialUtil.SocialResponseListener<Boolean> listener)
            throws InvalidParameterException {
        // TextUtils.isEmpty treats both null and "" as empty, so either one throws before a
        // request is made.
        if (TextUtils.isEmpty(zid2)) {
            throw new InvalidParameterException("Must supply a non-empty zid to areNeighbors " +
                                                "zid2 was " + zid2);
        }
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject content = new JSONObject();
        try {
            // includePending is sent as given; the server decides what counts as pending.
            content.put(PARAM_NEIGHBOR_ZID, zid2);
            content.put(PARAM_INCLUDE_PENDING, includePending);
            // The reply is read as one boolean flag, and failures are reported with code 418.
            this.executeDapiCall(snid, ARE_NEIGHBORS, content,
                    new BooleanResponseHandler(listener,
                            418));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create areNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Confirm the user id list of neighbors
     *
     * @param snid
     * @param userNsids
     * @param listener
     * @throws InvalidParameterException
     */
    public void confirm(SocialUtil.SNID snid, JSONArray userNsids,
                        SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        // Same argument rules as add: a null or empty id array throws, and a null listener throws.
        if (userNsids == null || userNsids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject content = new JSONObject();
        try {
            content.put(PARAM_NEIGHBOR_ZIDS, userNsids);
            // Uses the same id-to-boolean reply handling as add, so the listener receives only the
            // ids the server marked true.
            this.executeDapiCall(snid, CONFIRM_NEIGHBORS, content,
                    new NeighborListResponseHandler(listener, 415));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create confirmNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Deny the user list of neighbor ids specified
     *
     * @param snid
     * @param userNsids
     * @param listener
     * @throws InvalidParameterException
     */
    public void deny(SocialUtil.SNID snid, JSONArray userNsids,
                     SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        // Same argument checks as add and confirm, done before any session lookup.
        if (userNsids == null || userNsids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject content = new JSONObject();
        try {
            content.put(PARAM_NEIGHBOR_ZIDS, userNsids);
            // The deny reply is parsed like add and confirm, with failures reported as code 415.
            this.executeDapiCall(snid, DENY_NEIGHBORS, content,
                    new NeighborListResponseHandler(listener, 415));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create denyNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Get the list of neighbors for the user
     *
     * @param snid
     * @param withModifiedTime
     * @param listener
     * @throws InvalidParameterException
     */
    public void get(SocialUtil.SNID snid, boolean withModifiedTime,
                    SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        // No id argument is needed; only the listener is checked.
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject content = new JSONObject();
        try {
            // The same flag is sent to the server and also given to the handler below. The two
            // must match, because the handler expects an id-to-timestamp object when it is true
            // and a plain id array when it is false.
            content.put(PARAM_WITH_TIMESTAMP, withModifiedTime);
            // List replies use error code 416 here, while getMutualNeighbors uses 418.
            this.executeDapiCall(snid, GET_NEIGHBORS, content,
                    new FriendListResponseHandler(listener, withModifiedTime,
                            416));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Get the neighbors the user shares with the given user
     *
     * @param snid
     * @param zid2
     * @param listener
     * @throws InvalidParameterException
     */
    public void getMutualNeighbors(final SocialUtil.SNID snid,
                                   String zid2,
                                   SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        // Checked before the listener, so an empty id throws even if the listener is also null.
        if (TextUtils.isEmpty(zid2)) {
            throw new InvalidParameterException("Must supply a non-empty zid to " +
                                                "getMutualNeighbors zid2 was " + zid2);
        }
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject content = new JSONObject();
        try {
            content.put(PARAM_NEIGHBOR_ZID, zid2);
            // Passes false for the timestamp flag, so the reply is parsed as a plain array of ids.
            this.executeDapiCall(snid, GET_MUTUAL_NEIGHBORS, content,
                    new FriendListResponseHandler(listener, false,
                            418));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getMutualNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Get a list of pending neighbor invites currently sent to the user
     *
     * @param snid
     * @param listener
     * @throws InvalidParameterException
     */
    public void getPendingInvites(final SocialUtil.SNID snid,
                                  final SocialUtil.SocialResponseListener<ArrayList<Friend>>
                                          listener) throws InvalidParameterException {
        // Only the listener is checked; the SNID is checked later by executeDapiCall.
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject content = new JSONObject();
        try {
            // Sends state=pendingInvite with no withTimestamp key; the handler is built with
            // false, so the reply is read as a plain id array.
            content.put(PARAM_STATE, PENDING_INVITE);
            this.executeDapiCall(snid, GET_NEIGHBORS, content,
                    new FriendListResponseHandler(listener, false,
                            416));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNeighbors request", e);
            // Unlike most methods here, this sends a fixed message instead of the exception's
            // message.
            listener.onError(429,
                    "Unable to create getPendingNeighborInvites request");
        }
    }

    /**
     * Get the list of neighbor invites sent by the user but not yet responded to
     *
     * @param snid
     * @param listener
     * @throws InvalidParameterException
     */
    public void getSentInvites(final SocialUtil.SNID snid,
                               final SocialUtil.SocialResponseListener<ArrayList<Friend>>
                                       listener) throws InvalidParameterException {
        // Same shape as getPendingInvites; only the state value differs.
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject content = new JSONObject();
        try {
            // Sends state=sentInvite to the same GET_NEIGHBORS method and reads the reply as a
            // plain id array.
            content.put(PARAM_STATE, SENT_INVITE);
            this.executeDapiCall(snid, GET_NEIGHBORS, content,
                    new FriendListResponseHandler(listener, false,
                            416));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNeighbors request", e);
            listener.onError(429,
                    "Unable to create getSentNeighborInvites request");
        }
    }

    /**
     * Remove the list of user ids specified from the users neighbor list
     *
     * @param snid
     * @param userNsids
     * @param listener
     * @throws InvalidParameterException
     */
    public void remove(SocialUtil.SNID snid, JSONArray userNsids,
                       SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        // Same argument rules as the other list-changing methods.
        if (userNsids == null || userNsids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject content = new JSONObject();
        try {
            content.put(PARAM_NEIGHBOR_ZIDS, userNsids);
            // Failures from remove are reported as 418, not the 415 used by add, confirm and deny.
            this.executeDapiCall(snid, DELETE_NEIGHBORS, content,
                    new NeighborListResponseHandler(listener, 418));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create deleteNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Turns a reply whose data is a JSON object of id -> boolean into the list of ids whose value
     * is true; used by add, confirm, deny and remove.
     */
    private class NeighborListResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialUtil.SocialResponseListener<ArrayList<Friend>> mListener;
        /**
         * A fixed code set by the public method; each failure path reports this code, not the
         * transport's response code.
         */
        private final int mErrorCode;
        private static final long serialVersionUID = 1L;

        public NeighborListResponseHandler(
                SocialUtil.SocialResponseListener<ArrayList<Friend>> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * Transport-level failure: the responseCode is only logged, and the listener gets the
         * stored code with the raw content. An exception thrown by the listener is logged instead
         * of being passed on.
         */
        public void onError(final int responseCode, final String content,
                            final DAPIResponse response) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, content);

            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Neighbor response", e);
            }
        }

        public void onSuccess(final int responseCode, final Header[] headers,
                              DAPIResponse dapiResponse) {

            // A reply that arrives but is missing or marked unsuccessful is reported as an error
            // and produces no list.
            if (dapiResponse == null || !dapiResponse.isSuccess()) {
                Log.e(TAG, "DAPI Neighbors  call request failed: " +
                        (dapiResponse != null ? dapiResponse.getMsg() : null));
                mListener.onError(mErrorCode, "Neighbors request failed - " +
                        "content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + dapiResponse);

            JSONObject obj;
            try {
                // If the data element cannot be read as a JSON object, the whole reply is treated
                // as a failure.
                obj = dapiResponse.getDataJSONObject();
            } catch (JSONException e) {
                Log.e(TAG, "Invalid data element from DAPI response");
                mListener.onError(mErrorCode, "Neighbors request failed");
                return;
            }

            // An object with no keys produces an empty list (not null), and that empty list is
            // passed to onRequestComplete.
            final Iterator<String> it = obj.keys();
            ArrayList<Friend> response = new ArrayList<>();
            while (it.hasNext()) {
                String zid = it.next();
                try {
                    // For example, {"a":true,"b":false} yields a single Friend for "a". A value
                    // that is not a boolean throws; it is logged and skipped, and the other ids
                    // are still processed.
                    if (obj.getBoolean(zid)) {
                        Friend friend = new Friend(zid);
                        response.add(friend);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error getting friend object from dapi response", e);
                }
            }
            try {
                // Exceptions thrown by the caller's callback are caught and logged, so they do not
                // reach ConnectionManager.
                mListener.onRequestComplete(response);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }
    }

    /**
     * Builds a list of Friend objects from the data string. With timestamps the data is an object
     * of id -> timestamp string; without them it is an array of ids.
     */
    private class FriendListResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialUtil.SocialResponseListener<ArrayList<Friend>> mListener;
        private final int mErrorCode;
        /**
         * Must match what the request asked for, because it selects object parsing or array
         * parsing below.
         */
        private final boolean mWithTimestamp;
        private static final long serialVersionUID = 1L;

        public FriendListResponseHandler(
                SocialUtil.SocialResponseListener<ArrayList<Friend>> listener,
                boolean withTimestamp,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
            mWithTimestamp = withTimestamp;
        }

        public void onError(final int responseCode, final String content,
                            final DAPIResponse response) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, content);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of getFriend response", e);
            }
        }

        public void onSuccess(final int responseCode, final Header[] headers,
                              DAPIResponse dapiResponse) {

            // Missing or unsuccessful replies are reported with the stored code before any
            // parsing.
            if (dapiResponse == null || !dapiResponse.isSuccess()) {
                Log.e(TAG, "DAPI Neighbors  call request failed: " +
                        (dapiResponse != null ? dapiResponse.getMsg() : null));
                mListener.onError(mErrorCode, "Neighbors request failed - " +
                            "content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + dapiResponse);

            // The raw data string is read here and parsed below according to mWithTimestamp.
            final String dataStr = dapiResponse.getData();

            // Stays null for an empty string, the literal "null", or an empty object or array, so
            // in those cases the listener receives null rather than an empty list.
            ArrayList<Friend> response = null;
            Log.d(TAG, dataStr + ": " + !TextUtils.isEmpty(dataStr));
            // The string "null" is checked as well as an empty string, since that is how a JSON
            // null data field can arrive as text.
            if (!TextUtils.isEmpty(dataStr) && !"null".equals(dataStr)) {
                // Timestamp form: for example, {"a":"t1","b":"t2"} becomes Friend("a","t1") and
                // Friend("b","t2").
                if (mWithTimestamp) {
                    JSONObject arr;
                    try {
                        arr = new JSONObject(dataStr);
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse JSON data", e);
                        mListener.onError(mErrorCode, "Neighbors request failed");
                        return;
                    }

                    // An empty object has length 0, so no list is created and null is delivered.
                    int length = arr.length();
                    if (length > 0) {
                        response = new ArrayList<>(length);

                        // names() gives the object's keys as an array; its length equals the
                        // object's, so indexes 0..length-1 are all valid.
                        JSONArray keys = arr.names();
                        for (int i = 0; i < length; i++) {
                            try {
                                String zid = keys.getString(i);
                                // A value that cannot be read as a string throws, and this aborts
                                // the whole list instead of skipping the entry.
                                Friend friend = new Friend(zid, arr.getString(zid));
                                response.add(friend);
                            } catch (Exception e) {
                                Log.e(TAG, "Error building getFriends response", e);
                                // On a bad entry the listener gets only this error, and
                                // onRequestComplete is not called.
                                mListener.onError(mErrorCode,
                                        "Neighbors request failed");
                                return;
                            }
                        }
                    }
                } else {
                    // Plain form: for example, ["a","b"] becomes Friend("a") and Friend("b").
                    JSONArray arr;
                    try {
                        arr = new JSONArray(dataStr);
                    } catch (JSONException e) {
                        Log.e(TAG, "Missing data element from DAPI response");
                        mListener.onError(mErrorCode, "Neighbors request failed");
                        return;
                    }

                    // "[]" gives length 0, so response stays null.
                    int length = arr.length();
                    if (length > 0) {
                        response = new ArrayList<>(length);

                        for (int i = 0; i < length; i++) {
                            try {
                                // Any element that cannot be read as a string stops processing
                                // with an error, and items already added are dropped.
                                Friend friend = new Friend(arr.getString(i));
                                response.add(friend);
                            } catch (Exception e) {
                                Log.e(TAG, "Error building dapi response", e);
                                mListener.onError(mErrorCode,
                                        "Neighbors request failed");
                                return;
                            }
                        }
                    }
                }
            }

            // Reached on success, including the cases where response is null; listener exceptions
            // are logged and not passed on.
            try {
                mListener.onRequestComplete(response);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }
    }

    /**
     * Reports a single yes/no result; used by areNeighbors.
     */
    private class BooleanResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialUtil.SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;
        private static final long serialVersionUID = 1L;

        public BooleanResponseHandler(SocialUtil.SocialResponseListener<Boolean> listener,
                                      int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        public void onError(final int responseCode, final String content,
                            final DAPIResponse response) {
            // Adds the response's own message, if there is one, to the log and to the text passed
            // to the listener.
            final String msg = response != null ? response.getMsg() : null;
            Log.e(TAG, "Error Connecting to DAPI in Social Graph" + responseCode + content +
                    msg);
            try {
                // The listener receives the stored code with the transport content and the
                // response message joined as one string.
                mListener.onError(mErrorCode, content + msg);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
                mListener.onError(mErrorCode, "Neighbors request failed");
            }
        }

        public void onSuccess(final int responseCode, final Header[] headers,
                              DAPIResponse response) {

            // Response is null or the request failed
            if (response == null || !response.isSuccess()) {
                // Logs the server message when there is one; the listener gets only a fixed text.
                Log.e(TAG, "DAPI Neighbors  call request failed: " +
                        (response != null ? response.getMsg() : null));
                mListener.onError(mErrorCode, "Neighbors request failed");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + response);

            // Defaults to false, so if the flag cannot be read, the listener still gets
            // onRequestComplete(false) and not an error.
            boolean result = false;
            try {
                // Any exception here is logged, and the false default is kept.
                result = response.getDataBoolean();
            } catch (Exception e) {
                Log.e(TAG, "Failed to retrieve result");
            }

            try {
                // If the callback throws, the listener is then given onError with the stored code,
                // so it may receive both calls.
                mListener.onRequestComplete(result);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of getFriend response", e);
                mListener.onError(mErrorCode, "Neighbors request failed");
            }
        }
    }
}
