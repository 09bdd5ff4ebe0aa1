/*
 * Wraps a flat DAPI JSON reply with top-level "result", "data" and "msg" fields. The typed data
 * getters use strict JSONObject getters, which throw JSONException when "data" is absent or of the
 * wrong type. getData and getMsg return null instead.
 */
package com.meldelix.core.dapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAPIResponse1 {

    private JSONObject mResponse;

    DAPIResponse1(String responseJSON) throws JSONException {
        this.mResponse = new JSONObject(responseJSON);
    }

    DAPIResponse1(JSONObject response) {
        this.mResponse = response;
    }

    /**
     * Returns the "data" value as text, or null when it is missing.
     */
    public String getData() {
        String data = null;
        try {
            data = mResponse.getString("data");
        } catch (JSONException ignored) {}
        return data;
    }

    public JSONObject getResponse() {
        return mResponse;
    }

    /**
     * Strict getters: a missing or unconvertible "data" throws JSONException rather than yielding
     * a default.
     */
    public boolean getDataBoolean() throws JSONException {
        return mResponse.getBoolean("data");
    }

    public double getDataDouble() throws JSONException {
        return mResponse.getDouble("data");
    }

    public int getDataInt() throws JSONException {
        return mResponse.getInt("data");
    }

    public JSONArray getDataJSONArray() throws JSONException {
        return mResponse.getJSONArray("data");
    }

    public JSONObject getDataJSONObject() throws JSONException {
        return mResponse.getJSONObject("data");
    }

    public long getDataLong() throws JSONException {
        return mResponse.getLong("data");
    }

    public String getDataString() throws JSONException {
        return mResponse.getString("data");
    }

    public String getMsg() {
        String message = null;
        try {
            message = mResponse.getString("msg");
        } catch (JSONException ignored) {}
        return message;
    }

    public boolean isSuccess() {
        // A missing "result" defaults to "failure", so only an exact lowercase "success" counts as
        // a success.
        return "success".equals(mResponse.optString("result", "failure"));
    }

    @Override
    public String toString() {
        return mResponse.toString();
    }
}
