/*
 * Copies the attribute map into a JSON object when the call is made, so later changes to the map
 * do not alter what is sent. That object is then added under attributes to the base parameters.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores user attributes on the ad engine; they are sent beside the base parameters under
 * "attributes".
 */
public class SetAttributesCall extends AdEngineMethodCall<SetAttributesResult> {
    interface SetAttributesParameter {
        static final String Attributes = "attributes";
    }

    private static final String METHOD = "setAttributes";

    private final JSONObject mAttributes;

    public SetAttributesCall(Context context, Map<String, Object> attributes, int clientId) {
        super(context, METHOD, clientId);
        // The JSONObject constructor copies the map's entries.
        mAttributes = new JSONObject(attributes);
    }

    @Override
    public SetAttributesResult createResult(SimpleHttpResponse resp) {
        return new SetAttributesResult(resp);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject parameters = super.getParameters();
        // This replaces any base parameter with the same key.
        parameters.put(SetAttributesParameter.Attributes, mAttributes);
        return parameters;
    }
}
