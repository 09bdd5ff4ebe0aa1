package com.meldelix.sdk.mobileads.json;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSONObject without checked exceptions: a value that cannot be stored is logged and
 * left out.
 */
public class JSONObjectBuilder {
    private static final String LOG_TAG = JSONObjectBuilder.class.getSimpleName();

    /**
     * getJSONObject hands out this object itself, so later puts change what callers hold.
     */
    private final JSONObject mJSONObject = new JSONObject();

    public JSONObjectBuilder() {
    }

    public JSONObjectBuilder put(String key, int value) {
        return putObject(key, value);
    }

    public JSONObjectBuilder put(String key, String value) {
        return putObject(key, value);
    }

    public JSONObjectBuilder put(String key, JSONArray value) {
        return putObject(key, value);
    }

    public JSONObjectBuilder put(String key, JSONObject value) {
        return putObject(key, value);
    }

    /**
     * A null value removes the key instead of storing JSON null; a rejected value is logged and
     * the builder goes on.
     */
    private JSONObjectBuilder putObject(String key, Object value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not put " + key, e);
        }
        return this;
    }

    /**
     * Copies every key of source into this builder, replacing keys it already holds. A null source
     * copies nothing.
     */
    public JSONObjectBuilder copyFrom(JSONObject source) {
        if (source != null) {
            copy(source, mJSONObject);
        }
        return this;
    }

    /**
     * Copies every key of this builder into destination, replacing keys it already holds.
     */
    public void copyTo(JSONObject destination) {
        copy(mJSONObject, destination);
    }

    /**
     * Values are shared, not copied: nested objects and arrays are the same instances in both.
     */
    private static void copy(JSONObject source, JSONObject destination) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                destination.put(key, source.opt(key));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Could not copy " + key, e);
            }
        }
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
