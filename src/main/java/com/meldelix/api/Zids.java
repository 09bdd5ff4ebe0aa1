/*
 * Maps uids from a social network to the platform's own zids through a single zids.map call on a
 * DAPIClient. The first getSharedInstance call creates the one process-wide instance. map checks
 * its arguments and builds a JSON body from the network name and the uid array, and getMappings
 * sends that body and turns the response into a list of Friend pairs for the listener. Invalid
 * arguments throw before any request is made. A failed, unparsable or errored response is reported
 * through listener.onError with a numeric code, while success goes to onRequestComplete.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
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

public class Zids extends DAPIClient {

    public static final String GET_USER_MAPPINGS = "zids.map";

    private static final String TAG = Zids.class.getSimpleName();

    public static final String RESPONSE_RESULT = "result";
    public static final String RESPONSE_MSG = "msg";
    public static final String RESPONSE_DATA = "data";


    public static final String KEY_FROM_NETWORK = "fromNetwork";
    public static final String KEY_UIDS = "uids";

    /**
     * Lazily created singleton. Both synchronized getters make the null check and the assignment
     * one atomic step, so concurrent first calls cannot create two instances.
     */
    private static Zids mZids = null;

    private Zids(Context context, String url, String appId) {
        super(context);
        this.setUrl(url);
        this.setAppId(appId);
    }

    private Zids(Context context, String appId) {
        super(context);
        this.setAppId(appId);
    }

    /**
     * Only the first call's url and appId take effect, and later calls return the existing
     * instance unchanged whichever overload they use. Storing the application context means the
     * instance does not keep a reference to the context passed in.
     */
    public synchronized static Zids getSharedInstance(Context context, String url, String appId) {
        if (mZids == null) {
            mZids = new Zids(context.getApplicationContext(), url, appId);
        }

        return mZids;
    }

    /**
     * Unlike the other overload, this path never calls setUrl.
     */
    public synchronized static Zids getSharedInstance(Context context, String appId) {
        if (mZids == null) {
            mZids = new Zids(context.getApplicationContext(), appId);
        }

        return mZids;
    }


    /**
     * Maps the given network uids to zids
     *
     * @param network - network the uids belong to
     * @param uidList - list of network uids
     * @param listener
     */
    public void map(SocialUtil.SNID network, JSONArray uidList, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        // A null or empty uid array and a null listener are rejected by throwing. The network is
        // not checked, and a null network makes network.toString() throw NullPointerException.
        if (uidList ==  null || uidList.length()==0) throw new InvalidParameterException("Need valid snUids to get zids");
        if (listener == null) throw new InvalidParameterException("Need a listener for callback with the mapped zids");
        JSONObject params = new JSONObject();
        try {
            // The request body has the form {fromNetwork: <network toString>, uids: [...]}.
            params.put(KEY_FROM_NETWORK, network.toString());
            params.put(KEY_UIDS, uidList);
            Log.d(TAG, " params: " + params.toString(2));
        } catch (JSONException e ) {
            Log.e(TAG, e.getMessage());
            listener.onError(418, "Error creating getUserMappings calls " + e.getMessage());
        }
        getMappings(network, params, listener);
    }

    private void getMappings(SocialUtil.SNID network, JSONObject params, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {

        try {

            call(GET_USER_MAPPINGS, params.toString(), true, new ResponseListener<DAPIResponse>() {
                private static final long serialVersionUID = 1L;

                @Override
                public void onSuccess(
                        int responseCode,
                        Header[] headers,
                        DAPIResponse content) {
                    // A null response, or one whose success flag is false, stops here with code
                    // 418 and the response message, which is null when there was no response.
                    if (content == null || !content.isSuccess()) {
                        String msg = content == null ? null : content.getMsg();
                        Log.e(TAG, "DAPI usermappings call request failed: " + msg);
                        listener.onError(418, "DAPI usermappings call request failed: " + msg);
                        return;
                    }

                    Log.d(TAG, "onsuccessgetmapping, responseCode: " + responseCode);
                    Log.d(TAG, "onsuccessgetmapping, content: " + content);
                    JSONObject data = null;
                    try {
                        // getData must parse as a JSON object with one key per mapped entry, each
                        // value being an object from network name to uid.
                        data = new JSONObject(content.getData());
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse JSON data", e);
                        listener.onError(418, "Failed to parse JSON data" + e.getMessage());
                        return;
                    }

                    // Each top-level entry adds one Friend(zid, network uid) in the order the JSON
                    // iterator returns keys. For example, {M: "7", N: "42"}, where M is the
                    // Meldelix SNID string and N any other network name, becomes Friend("7",
                    // "42").
                    ArrayList<Friend> result = new ArrayList<Friend>();
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject zidToSnid = null;
                        try {
                            zidToSnid = data.getJSONObject(key);
                            Iterator<String> networkNames = zidToSnid.keys();
                            String meldelixUid = null;
                            String netUid = null;
                            // Inside each entry, the key equal to the Meldelix SNID string gives the
                            // zid, and any other key gives the network uid. With several non-Meldelix
                            // keys, the last one iterated wins. A missing side stays null in the
                            // Friend.
                            while (networkNames.hasNext()) {
                                String name = networkNames.next();
                                if (name.equals(SocialUtil.SNID.Meldelix.toString())) {
                                    meldelixUid = zidToSnid.getString(name);
                                } else {
                                    netUid = zidToSnid.getString(name);
                                }
                            }

                            result.add(new Friend(meldelixUid, netUid));

                        } catch (JSONException e) {
                            Log.e(TAG, "Error building getUserMapping response", e);
                            listener.onError(418,  "Error building getUserMapping response" + e.getMessage());
                            return;
                        }
                    }
                    // An exception thrown by the listener's own success handler is logged and
                    // swallowed, so it does not propagate back into the response callback.
                    try {
                        listener.onRequestComplete(result);
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing getUserMapping request", e);
                    }
                }

                @Override
                public void onError(
                        int errorCode,
                        String errorMessage,
                        DAPIResponse content) {
                    // Call-level errors are passed on with code 1 and the original message, while
                    // the incoming error code and response are only logged.
                    Log.d(TAG, "onErrorgetmapping, errorCode: " + errorCode + ", errorMessage: " + errorMessage + ", content: " + content);
                    try {
                        listener.onError(1, errorMessage);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying listener of getFriend response", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            listener.onError(420,  e.getMessage());
        }
    }
}
