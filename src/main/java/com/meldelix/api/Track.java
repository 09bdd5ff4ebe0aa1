/*
 * Records analytics events for a user session by building JSON payloads and sending them as named
 * "track.*" actions through a DAPI client. Most log methods stamp the session's zid and their own
 * fields onto the caller's payload, then pass it to queue, which adds the clientId, installs a
 * response listener reporting to the shared TrackListener, and enqueues the action. buildSendKey,
 * rebuildSendKey and logInstall go through call instead, which sends at once and reports to a
 * listener given for that call. One instance is kept as a process-wide singleton, and
 * switchSession moves it to another social network's session. A SharedPreferences flag makes
 * logInstall stop sending once one install report has succeeded.
 */
package com.meldelix.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtain the instance through the Context variant of getSharedInstance first. That call creates
 * the client, the zid and the preferences the other methods read.
 */
public class Track {

    /**
     * Callbacks take the action name that was sent, such as "track.logCount". onError also
     * receives an errorCode of 0 when the transport succeeded but the response body reported
     * failure.
     */
    public interface TrackListener {
        void onSuccess(final String api, final String result);

        void onError(final String api, final int errorCode,
                final String errorMessage);
    }

    /**
     * Adds nothing to DAPIClient beyond forwarding the constructor. As a non-static inner class,
     * each instance holds a reference to the Track that created it.
     */
    private class TrackDapiClient extends DAPIClient {
        public TrackDapiClient(Context context, String apiHost,
                SocialUtil.SNID snid) {
            super(context, apiHost, snid);
        }
    }

    private static final String TAG = "Track";

    /**
     * Name of the preferences file, opened in private mode, that holds the install flag.
     */
    private static final String PREFERENCES_KEY = "com.meldelix.api.Track";
    /**
     * Set to true only after a logInstall call succeeds. Once true, logInstall sends nothing more,
     * including on later app runs.
     */
    private static final String LOGINSTALL_SUCCESS_KEY = "logInstall.success";
    /**
     * Static, so it is opened once and shared by every Track instance.
     */
    private static SharedPreferences mPreferences;
    /**
     * The singleton. It stays null until the Context variant of getSharedInstance runs.
     */
    private static Track mTrack = null;
    /**
     * Stays null when no session existed at construction and switchSession has not yet found one.
     */
    private TrackDapiClient mDapiClient;
    /**
     * Kept so that switchSession can build a client later for an instance that started without a
     * session.
     */
    private String mApiHost;
    private SocialUtil.SNID mSnid;
    /**
     * Stamped as "zid" onto most payloads. It is replaced by switchSession.
     */
    private String mZid;
    /**
     * Added as "clientId" to every payload by call and queue.
     */
    private String mClientId;
    /**
     * Receives the results of queued events and of logInstall. Listeners passed to call directly
     * are separate from this one.
     */
    private TrackListener mListener;

    /**
     * Returns null if the Context variant has never been called. It never creates an instance.
     */
    public static synchronized Track getSharedInstance() {
        return mTrack;
    }

    /**
     * Only the first call's apiHost and snid take effect. Later calls return the existing instance
     * unchanged, so use switchSession to change networks.
     */
    public static synchronized Track getSharedInstance(Context context,
            String apiHost, SocialUtil.SNID snid) {
        if (mTrack == null) {
            // The application context is passed so the long-lived singleton and its client do not
            // hold an activity context.
            mTrack = new Track(context.getApplicationContext(), apiHost, snid);
        }

        return mTrack;
    }

    /**
     * Without a session for snid, the client, clientId, zid and snid all stay null. The
     * preferences are still opened so logInstall can read its flag.
     */
    private Track(Context context, String apiHost, SocialUtil.SNID snid) {
        mApiHost = apiHost;

        // the DAPI client is only set up when a session exists for this network
        UserSession userSession = UserSessionManager.getInstance(context)
            .getSession(snid);
        if (null != userSession) {
            mDapiClient = new TrackDapiClient(context, apiHost, snid);
            mClientId = ClientIdUtil.getClientId(context);
            init(userSession.mZid, snid);
        }
        
        // Runs whether or not a session exists, because logInstall reads mPreferences before
        // sending.
        initSharedPreferences(context);
    }

    private void init(String zid, SocialUtil.SNID snid) {
        this.mZid = zid;
        this.mSnid = snid;
    }

    private void initSharedPreferences(Context context) {
        if (mPreferences == null) {
            // Mode 0 is Context.MODE_PRIVATE.
            mPreferences = context.getSharedPreferences(PREFERENCES_KEY, 0);
        }
    }

    /**
     * The caller's payload object is modified in place: zid and channel overwrite any existing
     * values, and call adds clientId. A null payload is replaced by a fresh object.
     */
    public void buildSendKey(String channel, JSONObject payload,
            final TrackListener listener) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent immediately rather than queued, so the given listener receives this request's own
        // response.
        call("track.buildSendkey", payload, listener);
    }

    /**
     * Adds clientId to the payload and sends the action at once. Every failure, including a null
     * client when no session was ever found, is caught and printed, so nothing reaches the
     * listener.
     */
    protected void call(final String action, JSONObject jsonObjectData,
            final TrackListener listener) {
        try {
            // A JSONException here is only printed. The request still goes out without clientId.
            jsonObjectData.put("clientId", mClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The anonymous listener captures action and listener, so each request reports to the
            // listener passed for that request.
            mDapiClient.call(action, jsonObjectData.toString(),
                    new ResponseListener<DAPIResponse>() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void onError(int errorCode,
                                String errorMessage, DAPIResponse baseData) {
                            Log.v(TAG, "for " + action
                                    + ", error at " + new Date()
                                    + ": errorCode=" + errorCode
                                    + ", errorMessage: " + "\""
                                    + errorMessage + "\", data=\""
                                    + baseData + "\"");

                            // A null listener is allowed; the response is then only logged.
                            // Exceptions thrown by the listener are caught and logged so they do
                            // not escape the client callback.
                            if (listener != null) {
                                try {
                                    listener.onError(action, errorCode,
                                            errorMessage);
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }

                        }

                        @Override
                        public void onSuccess(int statusCode,
                                Header[] headers, DAPIResponse baseData) {
                            Log.v(TAG, "for "
                                    + action + ", success at "
                                    + new Date() + ": responseCode="
                                    + statusCode + "\", data=\""
                                    + baseData.toString() + "\"");

                            if (listener != null) {
                                try {
                                    // A response that arrived successfully can still report
                                    // failure in its body. That case goes to onError with code 0
                                    // and the response text; for example, an isSuccess of false
                                    // yields onError(action, 0, baseData.toString()).
                                    if (!baseData.isSuccess()) {
                                        listener.onError(action, 0, baseData.toString());
                                    } else {
                                        listener.onSuccess(action, baseData.getDataString());
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until a session has been found, either at construction or through switchSession.
     */
    public SocialUtil.SNID getSocialNetworkId() {
        return this.mSnid;
    }

    /**
     * action must be non-null, since its toString call is outside the JSONException handling. The
     * friend list is sent as a JSON array.
     */
    public void logAppFriend(TrackConstants.FriendAction action,
            List<String> friendZidList, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("friendZidList",
                    new JSONArray(friendZidList));
            payload.put("action", action.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logAppFriend", payload);
    }

    /**
     * Unlike the other log methods, this keeps a zid the caller already put in the payload. It
     * only adds the session zid when the key is absent or JSON null.
     */
    public void logAssociate(String attribute, String value1,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            // putOpt does nothing when mZid is null, so an instance without a session sends no zid
            // here.
            if (payload.isNull("zid")) {
                payload.putOpt("zid", mZid);
            }
            payload.put("attribute", attribute);
            payload.put("value1", value1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logAssociate", payload);
    }

    /**
     * Queued rather than sent directly, so the result goes to the shared mListener.
     */
    public void logCount(String counter, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("counter", counter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "count() al = " + payload.toString());
        queue("track.logCount", payload);
    }

    /**
     * Only zid is added. The payload's other fields come from the caller unchanged.
     */
    public void logCountDetail(JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logCountDetail", payload);
    }

    /**
     * Each argument overwrites the key of the same role in the caller's payload. username is
     * stored as "userName" and zipcode as "zip".
     */
    public void logDemographic(int age, String firstName,
            String lastName, String username, String gender, String email,
            String city, String state, String country, String zipcode,
            String locale, String timezone, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("age", age);
            payload.put("firstName", firstName);
            payload.put("lastName", lastName);
            payload.put("userName", username);
            payload.put("gender", gender);
            payload.put("email", email);
            payload.put("city", city);
            payload.put("state", state);
            payload.put("country", country);
            payload.put("zip", zipcode);
            payload.put("locale", locale);
            payload.put("timezone", timezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logDemographic", payload);
    }

    public void logDirectPermission(String key, TrackConstants.PermissionAction action,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("key", key);
            payload.put("action", action.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logDirectPermission", payload);
    }

    /**
     * Amounts and currencies are passed through as strings without parsing or validation.
     */
    public void logEconomy(String amount1, String currency1,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("amount1", amount1);
            payload.put("currency1", currency1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logEconomy", payload);
    }

    /**
     * The enum variant sends goodsType and goodsSubType as their toString values under the same
     * action as the String overload. Both must be non-null.
     */
    @Deprecated
    public void logGoodsPurchase(String goodsName,
            TrackConstants.GoodsType goodsType, TrackConstants.GoodsSubType goodsSubType,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("goodsName", goodsName);
            payload.put("goodsType", goodsType.toString());
            payload.put("goodsSubType", goodsSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logGoodsPurchase", payload);
    }

    /**
     * Same action and keys as the enum overload. Calling toString on a String returns that same
     * text.
     */
    public void logGoodsPurchase(String goodsName,
            String goodsType, String goodsSubType, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("goodsName", goodsName);
            payload.put("goodsType", goodsType.toString());
            payload.put("goodsSubType", goodsSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logGoodsPurchase", payload);
    }

    @Deprecated
    public void logGoodsUse(String goodsName,
            TrackConstants.GoodsType goodsType, TrackConstants.GoodsSubType goodsSubType,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("goodsName", goodsName);
            payload.put("goodsType", goodsType.toString());
            payload.put("goodsSubType", goodsSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logGoodsUse", payload);
    }

    public void logGoodsUse(String goodsName, String goodsType,
            String goodsSubType, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("goodsName", goodsName);
            payload.put("goodsType", goodsType.toString());
            payload.put("goodsSubType", goodsSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logGoodsUse", payload);
    }

    /**
     * Sent with call, not queue, because this instance's own listener has to see the result and
     * set the flag. Results are forwarded to mListener.
     */
    public void logInstall(final String channel, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The flag is read before sending and written only on success. Failed attempts are
        // therefore retried on the next call, and calls made before the first success arrives each
        // send again.
        if (!mPreferences.getBoolean(LOGINSTALL_SUCCESS_KEY, false)) {
            call("track.logInstall", payload, new TrackListener() {
                @Override
                public void onError(String api, int errorCode,
                        String errorMessage) {
                    Log.v(TAG, "for " + api + ", success at "
                            + new Date() + ", error: " + errorCode
                            + ", errorMessage=" + "\"" + errorMessage
                            + "\"");
                    // The shared listener may be unset; the error is then only logged.
                    if (mListener != null)
                        mListener.onError(api, errorCode, errorMessage);
                }

                @Override
                public void onSuccess(String api, String result) {
                    // commit writes synchronously, so the flag is stored before mListener is
                    // notified.
                    mPreferences.edit().putBoolean(LOGINSTALL_SUCCESS_KEY, true)
                            .commit();

                    Log.v(TAG, "for "
                            + api + ", success at " + new Date()
                            + ", data=\"" + result + "\"");
                    if (mListener != null)
                        mListener.onSuccess(api, result);
                }

            });
        }
    }

    /**
     * Records an install attributed to a send key.
     */
    public void logInstallSendKey(String sendKey, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("sendKey", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logInstallSendKey", payload);
    }

    public void logLanguage(String language, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logLanguage", payload);
    }

    public void logLevel(String level, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logLevel", payload);
    }

    /**
     * The recipients list becomes a JSON array under "toZidList".
     */
    public void logMessage(List<String> toZidList, String channel,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            // Always sends an empty sendKey, overwriting any sendKey the caller put in the
            // payload.
            payload.put("sendKey", "");
            payload.put("toZidList", new JSONArray(toZidList));
            payload.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessage", payload);
    }

    public void logMessageClick(JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessageClick", payload);
    }

    public void logMessageClickSendKey(String sendKey,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("sendKey", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessageClickSendKey", payload);
    }

    /**
     * Adds no zid; the event is keyed by sendKey and status alone.
     */
    public void logMessageSendKey(String sendKey, String status,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("sendKey", sendKey);
            payload.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessageSendKey", payload);
    }

    public void logMilestone(JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMilestone", payload);
    }

    /**
     * The enum metric is sent as its toString value, and numFriends as a JSON number.
     */
    public void logNumFriends(int numFriends, TrackConstants.FriendMetric metric,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("metric", metric.toString());
            payload.put("numFriends", numFriends);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logNumFriends", payload);
    }

    /**
     * provider must be non-null, because its toString call is outside the JSONException handling.
     */
    public void logPayment(String amount1, String currency1,
            TrackConstants.PaymentProvider provider, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("amount1", amount1);
            payload.put("currency1", currency1);
            payload.put("provider", provider.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logPayment", payload);
    }

    public void logPerf(TrackConstants.PerfMetric metric, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("metric", metric.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logPerf", payload);
    }

    /**
     * Both timestamps are sent as the given strings, with no ordering check between start and end.
     */
    public void logSession(String startTs, String endTs, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("startTs", startTs);
            payload.put("endTs", endTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logSession", payload);
    }

    public void logSocial(String action, List<String> targetZidList,
            JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("action", action);
            payload.put("targetZidList", new JSONArray(targetZidList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logSocial", payload);
    }

    public void logUninstall(JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logUninstall", payload);
    }

    public void logUserAgent(String userAgent, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("userAgent", userAgent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logUserAgent", payload);
    }

    public void logVisit(JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logVisit", payload);
    }

    public void logVisitSendKey(String sendKey, JSONObject payload) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("zid", mZid);
            payload.put("sendKey", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logVisitSendKey", payload);
    }

    /**
     * Adds clientId, installs the response listener for queued actions on the client, then
     * enqueues. The listener is installed again for each queued event.
     */
    protected void queue(final String action, JSONObject jsonObjectData) {
        try {
            jsonObjectData.put("clientId", mClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Logs the full argument list at debug level, including any demographic fields it
        // contains.
        Log.d(TAG, "track call argList: " + jsonObjectData);

        try {
            // set the global listener to handle the response
            mDapiClient.setNonImmediateResponseListener(new ResponseListener<DAPIResponse>() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void onError(int errorCode,
                                String errorMessage, DAPIResponse baseData) {
                            Log.v(TAG, "response for track call, error at "
                                    + new Date()
                                    + ": errorCode=" + errorCode
                                    + ", errorMessage: " + "\""
                                    + errorMessage + "\", data=\""
                                    + baseData + "\"");

                            // Results go only to the shared mListener. When none is set, responses
                            // are only logged.
                            if (mListener != null) {
                                try {
                                    mListener.onError(action, errorCode,
                                            errorMessage);
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                            
                        }

                        @Override
                        public void onSuccess(int responseCode,
                                Header[] headers, DAPIResponse baseData) {
                            Log.v(TAG,
                                    "response for track call, success at "
                                            + new Date() + ": responseCode="
                                            + responseCode + "\", data=\""
                                            + baseData.toString() + "\"");

                            if (mListener != null) {
                                try {
                                    // Same rule as in call: a delivered response whose body is not
                                    // a success is reported as onError with code 0.
                                    if (!baseData.isSuccess()) {
                                        Log.d(TAG, "content is not successfull");
                                        mListener.onError(action, 0, baseData.toString());
                                    } else {
                                        mListener.onSuccess(action, baseData.getDataString());
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage(),
                                            e);
                                }
                            }

                        }
                    });

            // queue the dapi to send
            mDapiClient.queue(action, jsonObjectData.toString());
        } catch (Exception e) {
            // Covers a null client, which happens when no session was ever found. The event is
            // then dropped after printing the stack trace.
            e.printStackTrace();
        }
    }

    /**
     * Adds no zid, only the old key. It is sent immediately so the listener receives the response.
     */
    public void rebuildSendKey(String sendKeyOld, JSONObject payload,
            final TrackListener listener) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("sendKeyOld", sendKeyOld);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        call("track.rebuildSendKey", payload, listener);
    }

    /**
     * Affects queued events and logInstall. call uses the listener passed to it directly.
     */
    public void setTrackListener(TrackListener listener) {
        mListener = listener;
    }

    /**
     * Builds a fresh payload, so the only fields are userIp and the clientId added by queue.
     */
    public void setUserIp(String userIp) {

        JSONObject payload = new JSONObject();
        try {
            payload.put("userIp", userIp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.setUserIp", payload);
    }
    
    /**
     * This returns false and leaves snid, zid and the client unchanged when snid has no session.
     * On true, later events carry the new session's zid. The client id is only set here when the
     * client is first created.
     */
    public synchronized boolean switchSession(Context context, SocialUtil.SNID snid){

        // The session is looked up through the application context, as in the constructor.
        UserSession session = UserSessionManager.getInstance(context.getApplicationContext()).getSession(snid);
        boolean needSwitch = false;
    
        // A missing session leaves every field untouched and returns false.
        if(null == session) return needSwitch;
        else needSwitch = true;

        // The network is switched on the singleton's client, which is this instance's own client
        // whenever this is the shared instance. If the instance was built without a session, the
        // client is created here first.
        if (mTrack.mDapiClient == null) {
            // Built with the host stored at construction, so the apiHost passed to
            // getSharedInstance is reused.
            mTrack.mDapiClient = new TrackDapiClient(context.getApplicationContext(), mApiHost, snid);
            mTrack.mClientId = ClientIdUtil.getClientId(context.getApplicationContext());
        }
        // The existing client is switched to the new network instead of being rebuilt.
        mTrack.mDapiClient.setSocialNetworkId(snid);
        this.mSnid = snid;
        // Payloads built from now on carry this zid. Events already queued keep the zid they were
        // built with.
        this.mZid = session.mZid;
        
        return needSwitch;
        
    }

}
