/*
 * Call to the "getAttributes" method that sends the requested attribute names as a JSON array
 * alongside the common parameters of AdEngineMethodCall, and wraps responses in
 * GetAttributesResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAttributesCall extends AdEngineMethodCall<GetAttributesResult> {
    interface GetAttributesParameter {
        static final String Attributes = "attributes";
    }

    private static final String METHOD = "getAttributes";

    private final JSONArray mAttributes;

    public GetAttributesCall(Context context, Collection<String> attributes, int clientId) {
        super(context, METHOD, clientId);
        mAttributes = new JSONArray(attributes);
    }

    public GetAttributesResult createResult(SimpleHttpResponse resp) {
        return new GetAttributesResult(resp);
    }

    public JSONArray getAttributes() {
        return mAttributes;
    }

    /**
     * The base parameters are built first, then the attributes array is added at the top level.
     */
    public JSONObject getParameters() throws JSONException {
        JSONObject parameters = super.getParameters();
        parameters.put(GetAttributesParameter.Attributes, mAttributes);
        return parameters;
    }
}
