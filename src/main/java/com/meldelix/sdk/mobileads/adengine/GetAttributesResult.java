/*
 * Reads the "attributes" object of a response into a map of strings, on top of the client storage
 * handling of AdEngineResult. Data that is not a JSON object, or lacks that key, gives an empty
 * map rather than null.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GetAttributesResult extends AdEngineResult {
    interface GetAttributesResultKey {
        static final String Attributes = "attributes";
    }

    private final Map<String, String> mAttributes;

    public GetAttributesResult(SimpleHttpResponse resp) {
        super(resp);
        mAttributes = readAttributes(getData());
    }

    public GetAttributesResult(Object data, String message, String rawMessage) {
        super(data, message, rawMessage);
        mAttributes = readAttributes(getData());
    }

    public static Map<String, String> readAttributes(Object data) {
        Map<String, String> attributes = new HashMap<String, String>();

        if (data instanceof JSONObject) {
            readAttributes((JSONObject) data, attributes);
        }

        return attributes;
    }

    protected static void readAttributes(JSONObject data, Map<String, String> attributes) {
        JSONObject jsonAttributes = data.optJSONObject(GetAttributesResultKey.Attributes);

        if (jsonAttributes != null) {
            Iterator<String> it = jsonAttributes.keys();

            while(it.hasNext()) {
                String key = it.next();
                // optString turns non-string values into text, e.g. 3 becomes "3" and true becomes
                // "true".
                String value = jsonAttributes.optString(key);

                if (value != null) {
                    attributes.put(key, value);
                }
            }
        }
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
