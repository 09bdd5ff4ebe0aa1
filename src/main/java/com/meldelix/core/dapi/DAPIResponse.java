/*
 * Wraps a DAPI JSON reply whose "calls" array holds per-call results. The first call becomes
 * mData, and the data getters read its "data" field, while getError, getMsg and getTranslatedToken
 * read the top level. Errors can appear at either level, and isSuccess checks both.
 */
package com.meldelix.core.dapi;

import com.meldelix.core.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAPIResponse {
    private static final String TAG = DAPIResponse.class.getSimpleName();
    private static final String CALLS = "calls";
    private static final String DATA = "data";
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";
    private static final String TOKEN = "token";

    private final JSONObject mResponse;
    private JSONArray mCalls = null;
    private JSONObject mData = null;

    DAPIResponse(String responseJSON) throws JSONException {
        this.mResponse = new JSONObject(responseJSON);
        this.init();
    }

    DAPIResponse(JSONObject response) {
        this.mResponse = response;
        this.init();
    }

    /**
     * Only the first call is kept; a missing or empty "calls" array leaves mData null.
     */
    private void init() {
        mCalls = mResponse.optJSONArray(CALLS);
        if (mCalls != null) {
            mData = mCalls.optJSONObject(0);
        }
    }

    public JSONArray getCalls() {
        return mCalls;
    }

    /**
     * Returns calls[0].error.message, or null when there is no first call or either field is
     * missing.
     */
    public String getDapiCallError() {
        String message = null;
        if (mData == null) {
            return message;
        }
        try {
            JSONObject dapiError = mData.getJSONObject(ERROR);
            message = dapiError.getString(MESSAGE);
        } catch (JSONException ignored) {}
        return message;
    }

    /**
     * optString gives "" for a missing "data" key; null is returned only when mData is null and
     * the exception is caught.
     */
    public String getData() {
        String strValue = null;
        try{
            Log.d(TAG, "Response data >>>>>> :  "+mData.optString(DATA).toString());
            strValue =  mData.optString(DATA);
        }catch(Exception e){	
        }
    
        return strValue;
    }
    public JSONObject getResponse() {
        Log.d(TAG, "Response data: getResponse >>>>>> :  "+mResponse);
        return mResponse;
    }

    /**
     * The opt getters return defaults (false, NaN, 0, null, "") instead of throwing, but with no
     * first call mData is null and they throw NullPointerException.
     */
    public boolean getDataBoolean() throws JSONException {
        return mData.optBoolean(DATA);
    }

    public double getDataDouble() throws JSONException {
        return mData.optDouble(DATA);
    }

    public int getDataInt() throws JSONException {
        return mData.optInt(DATA);
    }

    public JSONArray getDataJSONArray() throws JSONException {
        return mData.optJSONArray(DATA);
    }

    public JSONObject getDataJSONObject() throws JSONException {
        Log.d(TAG, "Response data >>>>>> :  "+mData.optJSONObject(DATA));
        
        return mData.optJSONObject(DATA);
    }

    public long getDataLong() throws JSONException {
        return mData.optLong(DATA);
    }

    public String getDataString() throws JSONException {
        return mData.optString(DATA);
    }

    public JSONObject getError() {
        return mResponse.optJSONObject(ERROR);
    }

    public String getMsg() {
        String message = null;
        try {
            JSONObject error = mResponse.getJSONObject(ERROR);
            message = error.getString(MESSAGE);
        } catch (JSONException ignored) {}
        return message;
    }

    /**
     * Reads the top-level "token", giving "" when it is absent.
     */
    String getTranslatedToken() {
        return mResponse.optString(TOKEN);
    }

    public boolean isSuccess() {
        // For example {"calls":[{"data":1}]} is a success, while {"calls":[]} or a top-level
        // "error" is not.
        return !mResponse.has(ERROR) && mData != null && !mData.has(ERROR);
    }


    @Override
    public String toString() {
        return mResponse.toString();
    }
}
