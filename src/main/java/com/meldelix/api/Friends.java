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
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages friends and neighbors directly with the DAPI.
 */
public class Friends {

    private static final String TAG = Friends.class.getSimpleName();
    /* GetList Method name*/
    private static final String GET_LIST = "friends.getList";
    /* Remove Method name*/
    private static final String REMOVE_FRIEND = "friends.remove";
    /* AreFriends Method name*/
    private static final String ARE_FRIENDS = "friends.areFriends";
    /* Add Method name*/
    private static final String ADD_FRIEND = "friends.add";
    /* Confirm Method name*/
    private static final String CONFIRM_FRIEND = "friends.confirm";
    /* Deny Method name*/
    private static final String DENY_FRIEND = "friends.deny";
    /* GetActiveFriends Method name*/
    private static final String GET_ACTIVE_FRIENDS = "friends.getActiveFriends";
    /* GetActiveFriendsOfFriends Method name*/
    private static final String GET_ACTIVE_FRIENDS_OF_FRIENDS = "friends.getActiveFriendsOfFriends";
    /* GetMutualFriends Method name*/
    private static final String GET_MUTUAL_FRIENDS = "friends.getMutualFriends";
    /* GetNonNeighborFriends Method name*/
    private static final String GET_NON_NEIGHBOR_FRIENDS = "friends.getNonNeighborFriends";
    /* snid parameter name*/
    private static final String PARAM_SNID = "snid";
    /* username parameter name*/
    private static final String PARAM_USERNAME = "name";
    /* first name parameter name*/
    private static final String PARAM_FIRST_NAME = "firstName";
    /* last name parameter name*/
    private static final String PARAM_LAST_NAME = "lastName";
    /* image url parameter name*/
    private static final String PARAM_IMAGE = "image";
    /* Filter friends parameter name*/
    private static final String PARAM_FILTER_FRIENDS = "filterFriends";
    /* Filter neighbors parameter name*/
    private static final String PARAM_FILTER_NEIGHBORS = "filterNeighbors";
    /* Include pending parameter name*/
    private static final String PARAM_INCLUDE_PENDING = "includePending";
    /* Force Refresh parameter name*/
    private static final String PARAM_FORCE_REFRESH = "forceRefresh";
    /* All Friends parameter name*/
    private static final String PARAM_ALL_FRIENDS = "allFriends";
    /* With Info parameter name*/
    private static final String PARAM_WITH_INFO = "withInfo";
    /* Mutual Friends Threshold parameter name*/
    private static final String PARAM_MUTUAL_FRIENDS_THRESHOLD = "mutualFriendsThreshold";
    /* Opt In Check On parameter name*/
    private static final String PARAM_OPT_IN_CHECK_ON = "optInCheckOn";
    /* Zid parameter name*/
    private static final String PARAM_ZID = "zid";
    /* Friend Zids parameter name*/
    private static final String PARAM_FRIEND_ZIDS = "friendZids";
    /* Friend Zid parameter name*/
    private static final String PARAM_FRIEND_ZID = "friendZid";
    /* Limit parameter name*/
    private static final String PARAM_LIMIT = "limit";
    private static Friends mFriends;
    private final Context mContext;

    /**
     * Holds the application context handed in by getSharedInstance, so the singleton never keeps
     * an Activity alive.
     */
    private Friends(Context context) {
        mContext = context;
    }

    /**
     * Gets the shared instance of the Friends class
     *
     * @param context Application context
     * @return Friends singleton.
     */
    public static synchronized Friends getSharedInstance(Context context) {
        if (mFriends == null) {
            // Only the first caller's context is used; later calls return this same instance and
            // ignore their argument.
            mFriends = new Friends(context.getApplicationContext());
        }
        return mFriends;
    }

    private void executeDapiCall(SNID snid, String dapiMethod, JSONObject params,
            ResponseListener<DAPIResponse> responseListener)
            throws InvalidParameterException, IllegalStateException {
        // A session must already exist for this snid; the request carries its app id, DAPI token
        // and DAPI user, so without one nothing can be sent.
        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
        if (userSession == null) {
            // Thrown synchronously to the caller, before any request is built; the listener is not
            // called in this case.
            throw new InvalidParameterException("User session is null. No valid session found "
                    + "for snid: " + snid);
        }

        Log.d(TAG, params.toString());
        Log.d(TAG, dapiMethod);

        DAPIRequest request = new DAPIRequest("https://api.meldelix.com/",
                dapiMethod,
                params.toString(),
                userSession.mAppId, snid,
                userSession.getDapiToken(),
                userSession.getDapiUser(),
                responseListener);
        // init runs on every call with the application context, so the shared connection manager
        // is ready even if nothing else set it up first.
        ConnectionManager connectionManager = ConnectionManager.INSTANCE;
        connectionManager.init(mContext);
        // The request runs asynchronously; results arrive later through the response listener
        // attached to the request, not through this method.
        connectionManager.executeRequest(request, null);
    }

    /**
     * Add the specfied friends to {@code zid}
     *
     * @param snid                The snid to add friends to {@code zid}.
     * @param zid                 The id to add friends to.
     * @param friendZids          The friend ids to add to {@code zid}.
     * @param socialResponseLsitener The listener to be notified of the
     *                            success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void add(SNID snid, String zid,
            JSONArray friendZids,
            final SocialResponseListener<Map<String, Boolean>> socialResponseLsitener)
            throws InvalidParameterException {
        // Validation happens before any request is built, so a missing listener or an empty zid
        // list fails fast with an exception and no network call.
        if (socialResponseLsitener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }
        if (friendZids == null || friendZids.length() == 0) {
            throw new InvalidParameterException("Need to provide at least one zid to add as friend");
        }

        JSONObject params = new JSONObject();
        try {
            // The SNID object itself is put here, while areFriends and getActiveFriends put
            // snid.toString(); the JSON form then depends on how JSONObject stores that object.
            params.put(PARAM_SNID, snid);
            params.put(PARAM_ZID, zid);
            params.put(PARAM_FRIEND_ZIDS, friendZids);

            // The anonymous subclass only adds a serialVersionUID; it behaves the same as the
            // plain handler. Error code 411 reaches the listener on any failure.
            executeDapiCall(snid, ADD_FRIEND, params,
                    new FriendsAddConfirmRemoveResponseHandler(socialResponseLsitener,
                            411) {
                        private static final long serialVersionUID = 1L;
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create add friend request", e);
            // 429 is reported only when the parameters cannot be put into JSON; network and
            // response failures use the handler's own code instead.
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Gets a boolean indicating if the user and {@code friendZid} are friends
     *
     * @param snid        user snid
     * @param friendZid   ZID of potential friend
     * @param socialResponseLsitener Listener to be notified of success or failure
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void areFriends(SNID snid, String friendZid,
            SocialResponseListener<Boolean> socialResponseLsitener)
            throws InvalidParameterException {
        // Defaults includePending to false.
        areFriends(snid, friendZid, false, socialResponseLsitener);
    }

    /**
     * Gets a boolean indicating if the user and {@code friendZid} are friends
     *
     * @param snid                   user snid
     * @param friendZid              ZID of potential friend
     * @param includePending         controls if the pending state of the friend reltionship matters
     * @param socialResponseLsitener Listener to be notified of success or failure
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void areFriends(SNID snid, String friendZid, boolean includePending,
            SocialResponseListener<Boolean> socialResponseLsitener)
            throws InvalidParameterException {
        // friendZid is checked before the listener, so an empty zid throws even when the listener
        // is also null.
        if (TextUtils.isEmpty(friendZid)) {
            throw new InvalidParameterException(
                    "Must supply a non-empty zid to areFriends: friendZid was " + friendZid);
        }
        if (socialResponseLsitener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_FRIEND_ZID, friendZid);
            params.put(PARAM_INCLUDE_PENDING, includePending);
            // snid is dereferenced here, so a null snid throws NullPointerException rather than
            // InvalidParameterException.
            params.put(PARAM_SNID, snid.toString());

            executeDapiCall(snid, ARE_FRIENDS, params,
                    new BooleanResponseHandler(socialResponseLsitener, 418));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create areFriendsRequest", e);
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Confirm the specfied friends to {@code zid}
     *
     * @param snid                   The snid to confirm friends to {@code zid}.
     * @param zid                    The id to confirm friends to.
     * @param friendZids             The pending friend ids to confirm
     * @param socialResponseLsitener The listener to be notified of the
     *                               success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void confirm(SNID snid, String zid,
            JSONArray friendZids,
            final SocialResponseListener<Map<String, Boolean>> socialResponseLsitener)
            throws InvalidParameterException {
        if (socialResponseLsitener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }
        // An empty JSONArray is rejected the same as null; the server is never asked to confirm
        // zero friends.
        if (friendZids == null || friendZids.length() == 0) {
            throw new InvalidParameterException(
                    "Need to provide at least one zid to confirm as friend");
        }

        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_SNID, snid);
            params.put(PARAM_ZID, zid);
            params.put(PARAM_FRIEND_ZIDS, friendZids);

            executeDapiCall(snid, CONFIRM_FRIEND, params,
                    new FriendsAddConfirmRemoveResponseHandler(socialResponseLsitener,
                            411) {
                        private static final long serialVersionUID = 1L;
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create confirm friend request", e);
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Deny the specfied friends to {@code zid}
     *
     * @param snid                   The snid to deny friends to {@code zid}.
     * @param zid                    The id to deny friends to.
     * @param friendZids             The pending friend ids to deny
     * @param socialResponseLsitener The listener to be notified of the
     *                               success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void deny(SNID snid, String zid,
            JSONArray friendZids,
            final SocialResponseListener<Map<String, Boolean>> socialResponseLsitener)
            throws InvalidParameterException {
        if (socialResponseLsitener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }
        // Deny has the same preconditions and result handling as add, confirm and remove: a
        // per-zid map of booleans.
        if (friendZids == null || friendZids.length() == 0) {
            throw new InvalidParameterException(
                    "Need to provide at least one zid to deny friend");
        }

        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_SNID, snid);
            params.put(PARAM_ZID, zid);
            params.put(PARAM_FRIEND_ZIDS, friendZids);

            executeDapiCall(snid, DENY_FRIEND, params,
                    new FriendsAddConfirmRemoveResponseHandler(socialResponseLsitener,
                            411) {
                        private static final long serialVersionUID = 1L;
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create confirm friend request", e);
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Get active friends for the specified snid
     *
     * @param snid                   the snid to retrieve active friends of.
     * @param socialResponseLsitener The listener to be notified of the
     *                               success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void getActiveFriends(SNID snid,
            SocialResponseListener<ArrayList<Friend>> socialResponseLsitener)
            throws InvalidParameterException {
        // Defaults to no neighbor filtering and the opt-in check off.
        getActiveFriends(snid, false, false, socialResponseLsitener);
    }

    /**
     * Get active friends for the specified snid
     *
     * @param snid                   the snid to retrieve active friends of.
     * @param filterNeighbors        If the list should filter users that are already
     *                               neighbors
     * @param optInCheckOn           controls the DAPI opt-in check
     * @param socialResponseLsitener The listener to be notified of the
     *                               success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void getActiveFriends(SNID snid, boolean filterNeighbors, boolean optInCheckOn,
            SocialResponseListener<ArrayList<Friend>> socialResponseLsitener)
            throws InvalidParameterException {
        if (socialResponseLsitener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_FILTER_NEIGHBORS, filterNeighbors);
            params.put(PARAM_OPT_IN_CHECK_ON, optInCheckOn);
            params.put(PARAM_SNID, snid.toString());
            // withInfo is always true, so each returned entry carries the profile fields that
            // FriendListResponseHandler reads.
            params.put(PARAM_WITH_INFO, true);

            executeDapiCall(snid, GET_ACTIVE_FRIENDS, params,
                    new FriendListResponseHandler(socialResponseLsitener,
                            418));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getActiveFriendsRequest", e);
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Get a list of active users who are friends of the user's friends
     *
     * @param snid                       the snid to retrieve active friends of friends of.
     * @param limit                      limit number of results returned.
     * @param filterNeighbors            If the list should filter users that are
     *                                   already neighbors with snid.
     * @param mutualFriendsThreshold     how many mutual friends are required for a
     *                                   result to be returned; sent only when positive
     * @param filterFriends              If the list should exclude friends of
     *                                   {@code snid}
     * @param allFriends                 If the list should include all of
     *                                   {@code snid}'s friends
     * @param forceRefresh               If the list should ignore any cached results
     *                                   and go to the DAPI for new results
     * @param socialResponseLsitener     The listener to be notified of the
     *                                   success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void getActiveFriendsOfFriends(SNID snid, int limit, boolean filterNeighbors,
            int mutualFriendsThreshold,
            boolean filterFriends, boolean allFriends, boolean forceRefresh,
            SocialResponseListener<ArrayList<Friend>> socialResponseLsitener) {
        if (socialResponseLsitener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }
        // Zero and negative limits are both rejected before any request is made.
        if (limit <= 0) {
            throw new InvalidParameterException(
                    "getActiveFriendsOfFriends - Must pass a non-zero limit");
        }

        try {
            JSONObject params = new JSONObject();
            params.put(PARAM_SNID, snid);
            params.put(PARAM_LIMIT, limit);
            params.put(PARAM_FILTER_NEIGHBORS, filterNeighbors);
            params.put(PARAM_FILTER_FRIENDS, filterFriends);
            params.put(PARAM_FORCE_REFRESH, forceRefresh);
            params.put(PARAM_ALL_FRIENDS, allFriends);
            params.put(PARAM_WITH_INFO, true);

            // The threshold is optional: zero or a negative value leaves the key out entirely,
            // rather than sending it. For example, 3 sends mutualFriendsThreshold=3, while 0 sends
            // nothing.
            if (mutualFriendsThreshold > 0) {
                params.put(PARAM_MUTUAL_FRIENDS_THRESHOLD, mutualFriendsThreshold);
            }

            executeDapiCall(snid, GET_ACTIVE_FRIENDS_OF_FRIENDS, params,
                    new FriendListResponseHandler(socialResponseLsitener,
                            415));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create addNeighborsRequest", e);
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Gets the friends for the snid specified.
     *
     * @param snid                   the user's snid
     * @param socialResponseLsitener The listener to be notified of the
     *                               success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void getList(SNID snid,
            SocialResponseListener<ArrayList<Friend>> socialResponseLsitener)
            throws InvalidParameterException {
        if (socialResponseLsitener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_WITH_INFO, true);
            params.put(PARAM_SNID, snid);

            executeDapiCall(snid, GET_LIST, params,
                    new FriendListResponseHandler(socialResponseLsitener,
                            411) {
                        private static final long serialVersionUID = 1L;
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Gets the Mutual friends for two users
     *
     * @param snid                   the snid of user one
     * @param friendZid              the zid of user two
     * @param socialResponseLsitener The listener to be notified of the
     *                               success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void getMutualFriends(SNID snid, String friendZid,
            SocialResponseListener<ArrayList<Friend>> socialResponseLsitener)
            throws InvalidParameterException {
        // Unlike the other list methods, the listener is not null-checked here; a null listener is
        // only hit when a response or JSON error arrives.
        if (TextUtils.isEmpty(friendZid)) {
            throw new InvalidParameterException(
                    "Must supply two non-empty zids to areFriends zid2 was "
                            + friendZid);
        }

        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_FRIEND_ZID, friendZid);
            params.put(PARAM_SNID, snid.toString());
            params.put(PARAM_WITH_INFO, true);

            executeDapiCall(snid, GET_MUTUAL_FRIENDS, params,
                    new FriendListResponseHandler(socialResponseLsitener,
                            418));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getMutualFriendsRequest", e);
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Gets the friends who are not neighbors for {@code snid}
     *
     * @param snid                   The user's SNID to get non-neighbor friends of
     * @param socialResponseLsitener The listener to be notified of the
     *                               success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */
    public void getNonNeighborFriends(SNID snid,
            SocialResponseListener<ArrayList<Friend>> socialResponseLsitener)
            throws InvalidParameterException {
        if (socialResponseLsitener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_WITH_INFO, true);
            params.put(PARAM_SNID, snid.toString());

            executeDapiCall(snid, GET_NON_NEIGHBOR_FRIENDS, params,
                    new FriendListResponseHandler(socialResponseLsitener,
                            416));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNonNeighborFriends", e);
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Removes the specified friends from {@code zid}
     *
     * @param snid                   The snid to remove friends from {@code zid}.
     * @param zid                    The id to remove friends from.
     * @param friendZids             The friend ids to remove from {@code zid}.
     * @param socialResponseLsitener The listener to be notified of the
     *                               success update or failure of this call
     * @throws InvalidParameterException an invalid parameter was detected
     */

    public void remove(SNID snid, String zid,
            JSONArray friendZids,
            final SocialResponseListener<Map<String, Boolean>> socialResponseLsitener)
            throws InvalidParameterException {
        if (socialResponseLsitener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }
        if (friendZids == null || friendZids.length() == 0) {
            throw new InvalidParameterException("Need to provide at least one zid to remove");
        }

        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_SNID, snid);
            params.put(PARAM_ZID, zid);
            params.put(PARAM_FRIEND_ZIDS, friendZids);

            executeDapiCall(snid, REMOVE_FRIEND, params,
                    new FriendsAddConfirmRemoveResponseHandler(socialResponseLsitener,
                            411) {
                        private static final long serialVersionUID = 1L;
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create remove friend request", e);
            socialResponseLsitener.onError(429, e.getMessage());
        }
    }

    /**
     * Handles DAPI responses whose data is a single boolean, such as the result of areFriends.
     */
    private class BooleanResponseHandler implements ResponseListener<DAPIResponse> {
        private final SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        private static final long serialVersionUID = 1L;

        public BooleanResponseHandler(SocialResponseListener<Boolean> listener, int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onError(final int statusCode, final String errorMsg,
                final DAPIResponse errorResponse) {
            final String msg = errorResponse != null ? errorResponse.getMsg() : null;
            Log.e(TAG, "Error Connecting to DAPI in Social Graph"
                    + statusCode + errorMsg + msg);
            try {
                // errorResponse is null when the request failed before any response arrived. If
                // the listener throws, it is notified a second time with a generic message.
                mListener.onError(mErrorCode, errorMsg + msg);
            } catch (Exception ex) {
                Log.e(TAG, "Error notifying listener of the response", ex);
                mListener.onError(mErrorCode, "Friends request failed");
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
            // A delivered response whose result flag is false is treated as a failure, just like a
            // null response.
            if (response == null || !response.isSuccess()) {
                Log.e(TAG, "DAPI Friends  call request failed: "
                        + (response != null ? response.getMsg() : null));
                mListener.onError(mErrorCode, "Friends request failed");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + statusCode);
            Log.d(TAG, "onsuccess, content: " + response);

            // Defaults to false; if the data cannot be read as a boolean, the listener still gets
            // onRequestComplete(false), not an error.
            boolean areSocialFriends = false;
            try {
                areSocialFriends = response.getDataBoolean();
            } catch (Exception e) {
                Log.e(TAG, "Failed to retrieve result");
            }

            try {
                mListener.onRequestComplete(areSocialFriends);
            } catch (Exception ex) {
                Log.e(TAG, "Error notifying listener of getFriend response", ex);
                // If onRequestComplete throws, the same listener also receives onError, so it may
                // see both callbacks for one request.
                mListener.onError(mErrorCode, "Friends request failed");
            }

        }
    }

    /**
     * Shared by add, confirm, deny and remove. It turns the response data object into a map from
     * zid to success flag.
     */
    private class FriendsAddConfirmRemoveResponseHandler
            implements ResponseListener<DAPIResponse> {
        private final SocialResponseListener<Map<String, Boolean>> mListener;
        private final int mErrorCode;

        private static final long serialVersionUID = 1L;

        public FriendsAddConfirmRemoveResponseHandler(
                SocialResponseListener<Map<String, Boolean>> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onError(final int statusCode, final String errorMsg,
                final DAPIResponse errorResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                // Passes on only the transport message; unlike BooleanResponseHandler, it does not
                // append the response's message.
                mListener.onError(mErrorCode, errorMsg);
            } catch (Exception ex) {
                Log.e(TAG, "Error notifying listener of add/confirm/remove response", ex);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
            if (response == null || !response.isSuccess()) {
                Log.e(TAG, "DAPI Friends  call request failed: "
                        + (response != null ? response.getMsg() : null));
                // Null response and failed result share one message, so the listener cannot tell
                // the two apart.
                mListener.onError(mErrorCode,
                        "Friends request failed - content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + statusCode);
            Log.d(TAG, "onsuccess, content: " + response);

            JSONObject data = null;
            try {
                data = response.getDataJSONObject();
            } catch (JSONException e) {
                Log.e(TAG, "Missing data element from DAPI response");
                mListener.onError(mErrorCode, "Friends request failed");
                return;
            }

            // If the data object is null, the listener receives a null map rather than an empty
            // one.
            Map<String, Boolean> zidResultMap = null;
            if (data != null) {
                zidResultMap = new HashMap<String, Boolean>(data.length());
                Iterator<String> i = data.keys();
                while (i.hasNext()) {
                    Object key = i.next();
                    // optBoolean gives false for a value that is not a boolean, so an unexpected
                    // value reads as a failure for that zid, not as an error for the whole call.
                    zidResultMap.put(key.toString(),
                            data.optBoolean(key.toString()));
                }
            }

            try {
                mListener.onRequestComplete(zidResultMap);
            } catch (Exception ex) {
                // Exceptions from the listener are only logged here; onError is not called
                // afterwards, unlike in BooleanResponseHandler.
                Log.e(TAG, "Error notifying listener of the response", ex);
            }
        }
    }

    /**
     * Turns a response whose data holds a "list" array into Friend objects; used by every method
     * that returns a list of friends.
     */
    private class FriendListResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<ArrayList<Friend>> mListener;

        private static final long serialVersionUID = 1L;

        public FriendListResponseHandler(SocialResponseListener<ArrayList<Friend>> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onError(final int statusCode, final String errorMsg,
                final DAPIResponse errorResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, errorMsg);
            } catch (Exception ex) {
                Log.e(TAG, "Error notifying listener of getFriend response", ex);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
            if (response == null || !response.isSuccess()) {
                Log.e(TAG, "DAPI Friends  call request failed: "
                        + (response != null ? response.getMsg() : null));
                mListener.onError(mErrorCode,
                        "Friends request failed - content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + statusCode);
            Log.d(TAG, "onsuccess, content: " + response);

            JSONObject data = null;
            try {
                data = response.getDataJSONObject();
            } catch (JSONException e) {
                Log.e(TAG, "Missing data element from DAPI response");
                mListener.onError(mErrorCode, "Friends request failed");
                return;
            }

            // A missing "list" key is an error, not an empty result; an empty array, by contrast,
            // yields an empty list.
            if ((data == null) || !data.has("list")) {
                Log.w(TAG, "DAPI Friends  call request failed: ");
                mListener.onError(mErrorCode, "Friends request failed - object null or no "
                        + "list object");
                return;
            }

            JSONArray list = null;
            try {
                list = data.getJSONArray("list");
            } catch (JSONException e) {
                Log.e(TAG, "Missing data element from DAPI response");
                mListener.onError(mErrorCode, "Friends request failed");
                return;
            }

            int fLength = list.length();
            ArrayList<Friend> friendList = new ArrayList<Friend>(fLength);
            for (int i = 0; i < fLength; i++) {
                try {
                    // Each element is fetched as a string and parsed again, so both nested objects
                    // and JSON-encoded strings are accepted.
                    JSONObject user = new JSONObject(list.getString(i));
                    // zid is required and getString throws without it; the other fields use
                    // optString and fall back to an empty string. The whole raw object is kept on
                    // the Friend.
                    Friend friend = new Friend(user.getString("zid"),
                            user.optString("snUid"),
                            user.optString("name"),
                            user.optString("firstName"),
                            user.optString("lastName"),
                            user.optString("image"),
                            user);
                    friendList.add(friend);
                } catch (Exception e) {
                    Log.e(TAG, "Error building dapi response", e);
                    // One bad entry fails the entire call; the entries already parsed are
                    // discarded and no partial list is delivered.
                    mListener.onError(mErrorCode, "Friends request failed");
                    return;
                }
            }
            try {
                // Delivers the entries in server order.
                mListener.onRequestComplete(friendList);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }

        }
    }

}
