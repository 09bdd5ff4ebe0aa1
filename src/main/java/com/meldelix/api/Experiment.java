package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import cz.msebera.android.httpclient.Header;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main handler class for all Experiment API operations. Methods as labeled as "legacy" are meant for usage by clients
 * that do not use the "new" authorization framework.
 *
 */
public enum Experiment {
    INSTANCE;

    private static final String LOG_TAG = "Experiment";

    private static final String EXPERIMENT_EXISTS = "Experiment.exists";
    private static final String EXPERIMENT_GET = "Experiment.get";
    private static final String EXPERIMENT_GETDATE = "Experiment.getDate";
    private static final String EXPERIMENT_GETMETA = "Experiment.getMetadata";
    private static final String EXPERIMENT_GETMULTI = "Experiment.getMulti";
    private static final String EXPERIMENT_GETMULTIWITHVARIANTNAME = "Experiment.getMultiWithVariantName";
    private static final String EXPERIMENT_LOGANDGET = "Experiment.logAndGet";
    private static final String EXPERIMENT_LOGANDGETMULTIWITHVARIANTNAME =
            "Experiment.logAndGetMultiWithVariantName";
    private static final String EXPERIMENT_LOGGOAL = "Experiment.logGoal";

    private boolean mIsInitialized = false;
    private String mClientId;

    private ExperimentDapiClient mClient;

    /**
     * Callback handler for Experiment calls, allows wrapping of the response in a handler for the latter on
     * a different thread if so desired.
     *
     * @param <Response>
     */
    public interface ExperimentHandler<Response> {
        void onResponse(Response response);
    }

    /**
     * Internal method for common get functionality. Intended for passthru of most calls.
     *
     * @param method
     * @param expname
     * @param varname
     * @param optionalArgs any optional args to add:
     *                     key = zid
     *                     key = partitionId
     *                     key = overrideLookupAppId
     *                     key = overrideAppId
     *                     key = overrideSnid
     * @param handler Caller handler
     */
    private void get(final String method, final String expname, final int varname, final Map<String,String> optionalArgs, final ExperimentHandler<Integer> handler) {
        if (mIsInitialized) {
            // The zid comes from the client first; a "zid" entry in optionalArgs replaces it in
            // the next step, even with null if the map has other keys but no zid.
            ExperimentModel model = new ExperimentModel(mClientId, mClient.getZid(), expname);
            model.optionalArgsFromMap(optionalArgs);

            // Zero and negative values mean "no version"; the field is then left null and Gson
            // omits it from the request body.
            if (varname > 0) {
                model.setExperimentVersion(String.valueOf(varname));
            }

            mClient.call(method, model.toJSON(), new ExperimentsResponseListener<Integer>(handler) {

                private static final long serialVersionUID = 4812399899311905564L;

                @Override
                protected Integer defaultVal() {
                    return 0;
                }

                @Override
                protected Integer parse(DAPIResponse response) {
                    try {
                        // A data value that is not an int yields 0, the same value an
                        // uninitialized call reports, so callers cannot tell failure from a real
                        // 0.
                        return response.getDataInt();
                    }
                    catch (JSONException e) {
                        return defaultVal();
                    }
                }
            });
        } else {
            // When init has not run, the handler is called synchronously on the caller's thread,
            // unlike the network path.
            handler.onResponse(0);
        }
    }

    /**
     * Internal method for get functionality that returns a String; parses differently from above get but
     * otherwise is similar. Intended for passthru of calls that return something other than an int.
     *
     * @param method
     * @param expname
     * @param type
     * @param optionalArgs any optional args to add:
     *                     key = zid
     *                     key = partitionId
     *                     key = overrideLookupAppId
     *                     key = overrideAppId
     *                     key = overrideSnid
     * @param handler Caller handler
     */
    private void getString(final String method, final String expname, final DateType type, final Map<String, String> optionalArgs, final ExperimentHandler<String> handler) {
        if (mIsInitialized) {
            ExpModelBase model;

            // A null type uses the constructor without a type and no zid, so getDate and
            // getMetaData requests never carry the client zid unless optionalArgs supplies one.
            if (type != null) {
                model = new ExperimentModel(mClientId, expname, type);
            } else {
                model = new ExperimentModel(mClientId, expname);
            }
            model.optionalArgsFromMap(optionalArgs);

            mClient.call(method, model.toJSON(), new ExperimentsResponseListener<String>(handler) {

                private static final long serialVersionUID = 2499603587620008185L;

                @Override
                protected String defaultVal() {
                    return null;
                }

                @Override
                protected String parse(DAPIResponse response) {
                    // Response needs some formatting before being returned
                    final String fixedData = response.getData().replaceAll("[\\[\",\"\\]]", "");
                    return fixedData;
                }
            });
        } else {
            // Unlike the int and boolean variants, the string default is null, so handlers must
            // accept null both here and on request errors.
            handler.onResponse(null);
        }
    }

    /**
     * Convenience wrapper for above
     *
     * @param expname
     * @param handler
     */
    public void exists(final String expname, final ExperimentHandler<Boolean> handler) {
        exists(expname, null, handler);
    }

    /**
     * Checks whether or not a given experiment exists. Handler will receive true/false
     *
     * @param expname
     * @param optionalArgs any optional args to add:
     *                     key = zid
     *                     key = partitionId
     *                     key = overrideLookupAppId
     *                     key = overrideAppId
     *                     key = overrideSnid
     * @param handler
     */
    public void exists(final String expname, final Map<String,String> optionalArgs, final ExperimentHandler<Boolean> handler) {
        if (mIsInitialized) {
            ExpModelBase model = new ExperimentModel(mClientId, mClient.getZid(), expname);
            model.optionalArgsFromMap(optionalArgs);

            mClient.call(EXPERIMENT_EXISTS, model.toJSON(), new BoolExpResponseListener(handler));
        } else {
            handler.onResponse(false);
        }
    }

    /**
     * Convenience wrapper for above
     *
     * @param expname
     * @param varname
     * @param handler
     */
    public void get(final String expname, final int varname, final ExperimentHandler<Integer> handler) {
        get(expname, varname, null, handler);
    }

    /**
     * See inner "get" method for details.
     *
     * @param expname
     * @param varname
     * @param optionalArgs any optional args to add:
     *                     key = zid
     *                     key = partitionId
     *                     key = overrideLookupAppId
     *                     key = overrideAppId
     *                     key = overrideSnid
     * @param handler
     */
    public void get(final String expname, final int varname, final Map<String,String> optionalArgs, final ExperimentHandler<Integer> handler) {
        get(EXPERIMENT_GET, expname, varname, optionalArgs, handler);
    }

    /**
     * Convenience wrapper for above
     *
     * @param expname
     * @param type
     * @param handler
     */
    public void getDate(final String expname, final DateType type, final ExperimentHandler<String> handler) {
        getDate(expname, type, null, handler);
    }

    /**
     * Gets the requested date type for the specified experiment. See DateType enum for values
     *
     * @param expname
     * @param type
     * @param optionalArgs any optional args to add:
     *                     key = zid
     *                     key = partitionId
     *                     key = overrideLookupAppId
     *                     key = overrideAppId
     *                     key = overrideSnid
     * @param handler
     */
    public void getDate(final String expname, final DateType type, final Map<String,String> optionalArgs, final ExperimentHandler<String> handler) {
        getString(EXPERIMENT_GETDATE, expname, type, optionalArgs, handler);
    }

    /**
     * Convenience wrapper for above
     *
     * @param expname
     * @param type String value corresponding to enum index of DateType (0 = target, 1 = start date, 2 = last change)
     * @param handler
     */
    public void getDate(final String expname, final String type, final ExperimentHandler<String> handler) {
        getDate(expname, type, null, handler);
    }

    /**
     * See above method
     *
     * @param expname
     * @param type
     * @param optionalArgs any optional args to add:
     *                     key = zid
     *                     key = partitionId
     *                     key = overrideLookupAppId
     *                     key = overrideAppId
     *                     key = overrideSnid
     * @param handler
     */
    public void getDate(final String expname, final String type, final Map<String,String> optionalArgs, final ExperimentHandler<String> handler) {
        // Strings other than "0", "1" or "2" leave the type null, which turns the call into a
        // request without a type rather than failing; a null string throws NullPointerException
        // here.
        DateType dtype = null;
        if (type.equalsIgnoreCase("0")) { // target
            dtype = DateType.TARGET;
        } else if (type.equalsIgnoreCase("1")) {
            dtype = DateType.START;
        } else if (type.equalsIgnoreCase("2")) {
            dtype = DateType.LAST_CHANGE;
        }

        getDate(expname, dtype, optionalArgs, handler);
    }

    /**
     * Convenience wrapper for above
     *
     * @param expname
     * @param handler
     */
    public void getMetaData(final String expname, final ExperimentHandler<String> handler) {
        getMetaData(expname, null, handler);
    }

    /**
     * See inner "getString" method for details.
     *
     * @param expname
     * @param optionalArgs any optional args to add:
     *                     key = zid
     *                     key = partitionId
     *                     key = overrideLookupAppId
     *                     key = overrideAppId
     *                     key = overrideSnid
     * @param handler Caller handler to receive metadata as a String
     */
    public void getMetaData(final String expname, final Map<String,String> optionalArgs, final ExperimentHandler<String> handler) {
        getString(EXPERIMENT_GETMETA, expname, null, optionalArgs, handler);
    }

    /**
     * Intended for bulk get operations. See MultiExpModel object for construction details.
     * Returned Map keys the experiment name to its selected data point
     *
     * @param multiExpModel
     * @param handler
     */
    public void getMulti(final MultiExpModel multiExpModel, final ExperimentHandler<Map<String,Integer>> handler) {
        if (mIsInitialized) {
            mClient.call(EXPERIMENT_GETMULTI, multiExpModel.toJSON(), new ExperimentsResponseListener<Map<String,Integer>>(handler) {

                private static final long serialVersionUID = -1598994092630759351L;

                @Override
                protected Map<String, Integer> defaultVal() {
                    // Request failures deliver an empty immutable map, whereas the uninitialized
                    // path below delivers null; handlers must check both.
                    return Collections.emptyMap();
                }

                @Override
                protected Map<String, Integer> parse(DAPIResponse response) {
                    try {
                        Map<String, Integer> rvMap = new HashMap<String, Integer>();

                        JSONObject jsonData = response.getDataJSONObject();
                        Iterator<String> it = jsonData.keys();

                        while (it.hasNext()) {
                            String key = it.next();
                            // Any non-int value makes getInt throw, which discards every key
                            // already parsed and returns the empty default.
                            rvMap.put(key, jsonData.getInt(key));
                        }

                        return rvMap;
                    }
                    catch (JSONException e) {
                        Log.w(LOG_TAG, "Error parsing response. Default value will be returned: ", e);
                        return defaultVal();
                    }
                }
            });
        } else {
            handler.onResponse(null);
        }
    }

    /**
     * Intended for bulk get operations. See MultiExpModel object for construction details.
     * Returned Map keys the variant name to its selected data point
     *
     * @param multiExpModel
     * @param handler
     */
    public void getMultiWithVariantName(final MultiExpModel multiExpModel, final ExperimentHandler<Map<String,Integer>> handler) {
        if (mIsInitialized) {
            mClient.call(EXPERIMENT_GETMULTIWITHVARIANTNAME, multiExpModel.toJSON(), new ExperimentsResponseListener<Map<String,Integer>>(handler) {

                private static final long serialVersionUID = 7247572267637640214L;

                @Override
                protected Map<String, Integer> defaultVal() {
                    return Collections.emptyMap();
                }

                @Override
                protected Map<String, Integer> parse(DAPIResponse response) {
                    try {
                        Map<String, Integer> rvMap = new HashMap<String, Integer>();

                        JSONObject json = response.getDataJSONObject();
                        Iterator<String> it = json.keys();

                        while (it.hasNext()) {
                            String key = it.next();
                            rvMap.put(key, json.getInt(key));
                        }

                        return rvMap;
                    }
                    catch (JSONException e) {
                        Log.w(LOG_TAG, "Error parsing response. Default value will be returned: ", e);
                        return defaultVal();
                    }
                }
            });
        } else {
            handler.onResponse(null);
        }
    }

    /**
     * Newer init method that uses the ZwingCreds inner workings to grab authentication info
     *
     * @param context
     * @param snId
     */
    public void init(Context context, SocialUtil.SNID snId) {
        // A null context leaves the previous state untouched, including mIsInitialized, so a prior
        // init stays in effect.
        if (context != null) {
            //If the instance was already initialized over a legacy (or invalid/non-useable) DAPIClient then we will reset that here
            if (mClient == null) {
                mClient = new ExperimentDapiClient(context.getApplicationContext(), snId);
            }
            else {
                mClient.setSocialNetworkId(snId);
                mClient.setIsLegacy(false);
            }
            // Only this init sets the client id; after the legacy init alone it stays null and
            // requests are sent with a null clientId.
            mClientId = ClientIdUtil.getClientId(context);
            mIsInitialized = true;
        }
        else {
            Log.e(LOG_TAG, "Cannot init experiment manager, context is null");
        }
    }

    /**
     * Legacy init method
     *
     * @param context
     * @param appId
     * @param snId
     * @param zid
     * @param appSecret
     */
    @Deprecated
    public void init(Context context, String appId, SocialUtil.SNID snId, String zid, String appSecret) {
        if (context != null) {
            // On an existing client the user id and session token are cleared and app-level auth
            // is forced, matching the app-secret constructor.
            if (mClient == null) {
                mClient = new ExperimentDapiClient(context.getApplicationContext(), appId, snId, zid, appSecret);
            }
            else {
                mClient.setLegacyElements(appId, snId, zid, appSecret, null, null);
                mClient.setIsLegacy(true);
                mClient.setIsLegacyAppAuth(true);
            }
            mIsInitialized = true;
        } else {
            Log.e(LOG_TAG, "Cannot init experiment manager, context is null");
        }
    }

    /**
     * Convenience method for below
     *
     * @param expname
     * @param varname
     * @param handler
     */
    public void logAndGet(final String expname, final int varname, final ExperimentHandler<Integer> handler) {
        logAndGet(expname, varname, null, handler);
    }

    /**
     * See inner get method for details.
     *
     * @param expname
     * @param varname
     * @param optionalArgs any optional args to add:
     *                     key = zid
     *                     key = partitionId
     *                     key = overrideLookupAppId
     *                     key = overrideAppId
     *                     key = overrideSnid
     * @param handler
     */
    public void logAndGet(final String expname, final int varname, final Map<String,String> optionalArgs, final ExperimentHandler<Integer> handler) {
        get(EXPERIMENT_LOGANDGET, expname, varname, optionalArgs, handler);
    }

    /**
     * See MultiExpModel for request construction details. Same as getMultiWithVariantName except it logs
     * right away instead of once a goal is hit
     *
     * @param multiExpModel
     * @param handler
     */
    public void logAndGetMultiWithVariantName(final MultiExpModel multiExpModel, final ExperimentHandler<Map<String,Integer>> handler) {
        if (mIsInitialized) {
            mClient.call(EXPERIMENT_LOGANDGETMULTIWITHVARIANTNAME, multiExpModel.toJSON(), new ExperimentsResponseListener<Map<String,Integer>>(handler) {

                private static final long serialVersionUID = -7385717915055209405L;

                @Override
                protected Map<String, Integer> defaultVal() {
                    return Collections.emptyMap();
                }

                @Override
                protected Map<String, Integer> parse(DAPIResponse response) {
                    try {
                        Map<String, Integer> rvMap = new HashMap<String, Integer>();

                        JSONObject json = response.getDataJSONObject();
                        Iterator<String> it = json.keys();

                        while (it.hasNext()) {
                            String key = it.next();
                            rvMap.put(key, json.getInt(key));
                        }

                        return rvMap;
                    }
                    catch (JSONException e) {
                        Log.w(LOG_TAG, "Error parsing response. Default value will be returned: ", e);
                        return defaultVal();
                    }
                }
            });
        } else {
            handler.onResponse(null);
        }
    }

    /**
     * Convenience wrapper for above
     *
     * @param expname
     * @param goal
     * @param value
     * @param handler
     */
    public void logGoal(final String expname, final String goal, final String value, final ExperimentHandler<Boolean> handler) {
        logGoal(expname, goal, value, null, handler);
    }

    /**
     * Sends a goal for the specified experiment. Handler will receive true if the goal was set properly, otherwise false
     *
     * @param expname
     * @param goal
     * @param value
     * @param optionalArgs any optional args to add:
     *                     key = zid
     *                     key = partitionId
     *                     key = overrideLookupAppId
     *                     key = overrideAppId
     *                     key = overrideSnid
     * @param handler
     */
    public void logGoal(final String expname, final String goal, final String value, final Map<String,String> optionalArgs, final ExperimentHandler<Boolean> handler) {
        if (mIsInitialized) {
            ExpModelBase model = new ExperimentModel(mClientId, mClient.getZid(), expname, goal, value);
            model.optionalArgsFromMap(optionalArgs);

            mClient.call(EXPERIMENT_LOGGOAL, model.toJSON(), new BoolExpResponseListener(handler));
        } else {
            handler.onResponse(false);
        }
    }

    /**
     * Actual ResponseListener implementation used by the request classes. Just a simple wrapper
     * to call the Experiment's handler from the request.
     *
     * @param <Response>
     */
    private static abstract class ExperimentsResponseListener<Response> implements ResponseListener<DAPIResponse> {

        private static final long serialVersionUID = 1L;

        /**
         * Returned in places where the request fails, allows errors to propogate up.
         * In some cases (mainly Boolean ones) this is false, in others it is 0.
         *
         * @return Defaulted response value
         */
        protected abstract Response defaultVal();

        /**
         * Handles custom parsing of response data. Handles JSONException such that a call to this method can be wrapped
         * on the callback thread.
         *
         * @param response
         * @return
         */
        protected abstract Response parse(DAPIResponse response);

        private final ExperimentHandler<Response> mExpListener;

        ExperimentsResponseListener(final ExperimentHandler<Response> expListener) {
            mExpListener = expListener;
        }

        @Override
        public final void onError(int error, String errorString, DAPIResponse response) {
            // Errors are never rethrown; every failure path ends in exactly one handler call with
            // defaultVal().
            Log.w(LOG_TAG, "Variant operation error: " + error + ", " + errorString);
            mExpListener.onResponse(defaultVal());
        }

        @Override
        public final void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
            // If there is a JSONException in parsing data for whatever reason, callback with the default val
            // Do it this way so we can wrap up the rest of the onSuccess in a handler if the caller elects
            if (response.isSuccess() && (response.getData() != null)) {
                // parse runs before logging so the handler receives the value first; a parse that
                // throws something other than JSONException escapes to the caller of onSuccess and
                // the handler is never called.
                mExpListener.onResponse(parse(response));
                Log.i(LOG_TAG, "Operation success: " + statusCode + ", " + response.getData());
            } else {
                // A successful HTTP response whose body reports failure or has no data gets the
                // same default as a network error.
                mExpListener.onResponse(defaultVal());
                Log.w(LOG_TAG, "DAPI failure or content empty - msg: " + response.getMsg() + ", data: " + response.getData());
            }
        }
    }

    /**
     * Convenience generic for getting Booleans instead of Ints from responses. Pretty much the same, it just
     * defaults to false instead of 0 and parses as a boolean rather than an int.
     */
    private final static class BoolExpResponseListener extends ExperimentsResponseListener<Boolean> {
        private static final long serialVersionUID = 1L;

        BoolExpResponseListener(final ExperimentHandler<Boolean> expListener) {
            super(expListener);
        }

        @Override
        protected Boolean defaultVal() {
            return false;
        }

        @Override
        protected Boolean parse(DAPIResponse response) {
            try {
                return response.getDataBoolean();
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error parsing response. Default value will be returned: ", e);
                return defaultVal();
            }
        }
    }

    /**
     * For getDate requests several return values are available. This enum may be used to
     * get the exact value you are looking for. You may also pass a string value corresponding to the
     * integer value (see above enum) if desired.
     */
    public static enum DateType {
        TARGET,
        START,
        LAST_CHANGE,
    }

    /**
     * Base model to be extended by any Experiment object. Many base elements
     * are commonly needed regardless of operation.
     */
    public static class ExpModelBase {

        @SerializedName("clientId")
        private final String mClientId;

        @SerializedName("zid")
        private String mZid; // Used in requests as first fallback to client authorization zid

        //The below params are not required, but are used if manually set
        @SerializedName("partitionId")
        private String mPartitionId;

        @SerializedName("overrideLookupAppId")
        private String mOverrideLookupAppId;

        @SerializedName("overrideAppId")
        private String mOverrideAppId;

        @SerializedName("overrideSnid")
        private String mOverrideSnid;


        public ExpModelBase(final String clientId) {
            this(clientId, null);
        }

        public ExpModelBase(final String clientId, final String zid) {
            mClientId = clientId;
            mZid = zid;
        }

        /**
         * Follows a Map<String,String> holding optional values by key for the following:
         * zid
         * partitionId
         * overrideLookupAppId
         * overrideAppId
         * overrideSnid
         * 
         * @param data Map containing optional data items.
         */
        public void optionalArgsFromMap(Map<String,String> data) {
            // Each setter runs unconditionally once the map is non-empty, so a key missing from
            // the map writes null over any value already set, including the zid passed to the
            // constructor.
            if ((data != null) && !data.isEmpty()) {
                setZid(data.get("zid"));
                setPartitionId(data.get("partitionId"));
                setOverrideLookupAppId(data.get("overrideLookupAppId"));
                setOverrideAppId(data.get("overrideAppId"));
                setOverrideSnid(data.get("overrideSnid"));
            }
        }

        public String getClientId() {
            return mClientId;
        }
        public String getPartitionId() {
            return mPartitionId;
        }

        public String getOverrideLookupAppId() {
            return mOverrideLookupAppId;
        }

        public String getOverrideAppId() {
            return mOverrideAppId;
        }

        public String getOverrideSnid() {
            return mOverrideSnid;
        }

        public String getZid() {
            return mZid;
        }

        public void setPartitionId(String partitionId) {
            this.mPartitionId = partitionId;
        }
        public void setOverrideLookupAppId(String overrideLookupAppId) {
            this.mOverrideLookupAppId = overrideLookupAppId;
        }

        public void setOverrideAppId(String overrideAppId) {
            this.mOverrideAppId = overrideAppId;
        }

        public void setOverrideSnid(String overrideSnid) {
            this.mOverrideSnid = overrideSnid;
        }

        public void setZid(String zid) {
            this.mZid = zid;
        }

        /**
         * A new Gson instance per call serializes the annotated fields, including subclass fields;
         * null fields are left out of the JSON by Gson's default.
         */
        protected String toJSON() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Main model object used in construction of most Experiment request presets. Base
     * information is handled in the parent as the bare minimum in creating a new Experiment
     * object will be the client ID itself.
     */
    public static class ExperimentModel extends ExpModelBase {

        @SerializedName("experimentName")
        private final String mName;

        @SerializedName("experimentVer")
        private String mVersion;

        @SerializedName("goal")
        private String mGoal;

        @SerializedName("value")
        private String mValue;

        @SerializedName("type")
        private String mType;


        /**
         * Constructs an Experiment object with clientId and name. Partition ID will
         * be automatically set from the client. Authentication is done in the client as well.
         * 
         * @param clientId
         * @param expname
         */
        public ExperimentModel(final String clientId, final String expname) {
            this(clientId, null, expname);
        }

        /**
         * Constructs an Experiment object with clientId, name, and type. Partition ID will
         * be automatically set from the client. Authentication is done in the client as well.
         * This method will overwrite the zid value set on initialization.
         * 
         * @param clientId
         * @param expname
         * @param type
         */
        public ExperimentModel(final String clientId, final String expname, final DateType type) {
            this(clientId, null, expname);
            // The enum constant name (for example "LAST_CHANGE") is what is sent; renaming a
            // constant changes the wire value. A null type throws here.
            mType = type.toString();
        }

        /**
         * Constructs an Experiment object with clientId, name, and zid. Partition ID will
         * be automatically set from the client. Authentication is done in the client as well.
         * This method overwrites any zid set during client authentication (such as legacy use).
         * 
         * @param clientId
         * @param zid
         * @param expname
         */
        public ExperimentModel(final String clientId, final String zid, final String expname) {
            super(clientId, zid);
            mName = expname;
        }

        /**
         *  Constructs an Experiment object with clientId, name, zid, goal, and value. partition ID will
         * be automatically set from the client. Authentication is done in the client as well.
         * This method overwrites any zid set during client authentication (such as legacy use).
         * 
         * @param clientId
         * @param zid
         * @param expname
         * @param goal
         * @param value
         */
        public ExperimentModel(final String clientId, final String zid, final String expname, final String goal, final String value) {
            this(clientId, zid, expname);
            mGoal = goal;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public String getVersion() {
            return mVersion;
        }

        public String getGoal() {
            return mGoal;
        }

        public String getValue() {
            return mValue;
        }

        public String getType() {
            return mType;
        }

        public void setExperimentVersion(String varname) {
            mVersion = varname;
        }
    }

    /**
     * Model object for bulk Experiment requests. Used along the lines of getMulti and its various
     * other versions. Any requested experiment in its most basic form will only contain the experiment
     * name from which it is requesting a variant, but optionally the version can be set.
     * The experiments themselves are sorted by name (ascending) then version (ascending), with null
     * version sorting last.
     */
    public static class MultiExpModel extends ExpModelBase {

        private static final String EXPERIMENT_NAME = "experimentName";
        private static final String EXPERIMENT_VERSION = "experimentVersion";

        /**
         * Because the TreeSet uses this comparator for equality, two entries with the same name
         * and same version (or both without a version) count as duplicates, and the second add is
         * silently dropped.
         */
        private static final Comparator<Map<String,Object>> EXP_COMPARATOR = new Comparator<Map<String,Object>>() {

            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                // Start with whatever name byte order sort gives us first
                int diff = ((String)lhs.get(EXPERIMENT_NAME)).compareTo((String)rhs.get(EXPERIMENT_NAME));
                // If equal, then compare by version, considering null versions as "after" values that have them
                if (diff == 0) {
                    Integer lversion = (Integer)lhs.get(EXPERIMENT_VERSION);
                    Integer rversion = (Integer)rhs.get(EXPERIMENT_VERSION);

                    if (lversion != null) {
                        if (rversion != null) {
                            diff = lversion.compareTo(rversion);
                        } else {
                            diff = -1; // Compared to null
                        }
                    } else {
                        if (rversion == null) {
                            diff = 0;
                        } else {
                            diff = 1; // Compared to non-null
                        }
                    }
                }

                return diff;
            }
        };

        @SerializedName("experiments")
        private final Collection<Map<String,Object>> mExperiments;

        public MultiExpModel(final String clientId) {
            super(clientId);
            // Entries are kept sorted, so the serialized "experiments" array always comes out in
            // comparator order regardless of insertion order.
            mExperiments = new TreeSet<Map<String,Object>>(EXP_COMPARATOR);
        }

        /**
         * Adds the given Experiment without a specified version
         *
         * @param name
         * @return A reference to the Experiment data, for any further modification if desired
         */
        public Map<String,Object> addExperiment(final String name) {
            // Passing 0 relies on the version > 0 check below to omit the version key.
            return addExperiment(name, 0);
        }

        /**
         * Adds the given Experiment with the specified version.
         *
         * @param name
         * @param version
         * @return A reference to the Experiment data, for any further modification if desired
         */
        public Map<String,Object> addExperiment(final String name, final int version) {
            if (name == null) {
                throw new IllegalArgumentException("Name should not be null");
            }

            Map<String,Object> data = new HashMap<String,Object>();
            data.put(EXPERIMENT_NAME, name);

            // Zero or negative versions are left out entirely so the entry sorts as "no version",
            // after all entries with the same name that carry one.
            if (version > 0) {
                data.put(EXPERIMENT_VERSION, version);
            }

            // If an equal entry already exists, the set keeps the old map and this new map is not
            // stored, yet it is still returned; changes made to it afterwards will not reach the
            // request.
            mExperiments.add(data);

            // Callers can modify the returned map, but altering the name or version after
            // insertion changes its sort key inside the TreeSet and can break later lookups and
            // duplicate detection.
            return data;
        }
    }

    /**
     * Non-static inner class of the enum singleton; it is created once on first init and then
     * reconfigured rather than replaced.
     */
    private class ExperimentDapiClient extends DAPIClient {

        private boolean mIsLegacy;
        private boolean mIsLegacyAppAuth;
        private String mLegacyAppId = null;
        private SocialUtil.SNID mLegacySnId = null;
        private String mLegacyZid = null;
        private String mLegacyAppSecret = null;
        private String mLegacyUserId = null;
        private String mLegacySessionToken = null;

        /**
         * Creates a client using the ZwingCreds framework for authentication
         *
         * @param context
         * @param snId
         */
        public ExperimentDapiClient(Context context, SocialUtil.SNID snId) {
            super(context, snId);
            mIsLegacy = false;
        }

        /**
         * Use this constructor if using application level authentication. This will also continue to work if
         * you are using it on a client that is already using the ZwingCreds framework.
         * 
         * @param context
         * @param appId
         * @param snId
         * @param zid
         * @param appSecret
         */
        public ExperimentDapiClient(Context context, String appId, SocialUtil.SNID snId, String zid, String appSecret) {
            super(context, snId);

            mIsLegacy = true;
            mIsLegacyAppAuth = true;
            mLegacyAppId = appId;
            mLegacySnId = snId;
            mLegacyZid = zid;
            mLegacyAppSecret = appSecret;
        }

        /**
         * Use this constructor if using user level authentication. This will also continue to work if
         * you are using it on a client that is already using the ZwingCreds framework.
         * 
         * @param context
         * @param appId
         * @param snId
         * @param zid
         * @param userId
         * @param sessionToken
         */
        public ExperimentDapiClient(Context context, String appId, SocialUtil.SNID snId, String zid, String userId, String sessionToken) {
            super(context, snId);

            mIsLegacy = true;
            mIsLegacyAppAuth = false;
            mLegacyAppId = appId;
            mLegacySnId = snId;
            mLegacyZid = zid;
            mLegacyUserId = userId;
            mLegacySessionToken = sessionToken;
        }

        @Override
        public void call(String method, String body, ResponseListener<DAPIResponse> listener) {
            // Legacy mode builds the request itself with the stored credentials and bypasses the
            // superclass call, so any behavior added in DAPIClient.call is skipped here.
            if (mIsLegacy) {
                // Dynamically alter the request based on whether or not it's app or user-level auth
                DAPIRequest request;

                // App auth signs with the app secret; otherwise the session token and user id are
                // used. The flag must be set together with the matching credentials in
                // setLegacyElements.
                if (mIsLegacyAppAuth) {
                    request = new DAPIRequest(getUrl(), method, body, mLegacyAppId, mLegacySnId, mLegacyAppSecret, listener);
                } else {
                    request = new DAPIRequest(getUrl(), method, body, mLegacyAppId, mLegacySnId, mLegacySessionToken, mLegacyUserId, listener);
                }

                addRequestToQueue(request);
            } else {
                super.call(method, body, listener);
            }
        }

        public void setIsLegacy(boolean isLegacy) {
            mIsLegacy = isLegacy;
        }

        public void setIsLegacyAppAuth(boolean isAppAuth) {
            mIsLegacyAppAuth = isAppAuth;
        }

        public void setLegacyElements(String appId, SocialUtil.SNID snId, String zid, String appSecret, String userId, String sessionToken) {
            mLegacyAppId = appId;
            mLegacySnId = snId;
            mLegacyZid = zid;
            mLegacyAppSecret = appSecret;
            mLegacyUserId = userId;
            mLegacySessionToken = sessionToken;
        }

        /**
         * The legacy zid takes priority; only when it is null does this fall back to the zid of
         * the current user session, and it returns null if neither exists.
         */
        public String getZid() {
            String zid = mLegacyZid;

            // In the case where an App calls init like so:
            // Experiment.INSTANCE.init( getApplicationContext(), (SocialUtil.SNID)null);
            if( zid == null ){
                UserSession session = getUserSession();
                if( session != null ) {
                    return session.mZid;
                }
            }


            return zid;
        }
    }
}
