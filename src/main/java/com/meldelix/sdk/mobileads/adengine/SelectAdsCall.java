package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad engine for the line items of the named ad slots; the request id ties the answer and
 * every event of its ads together.
 */
public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {
    interface SelectAdsParameter {
        static final String Slots = "slots";
        static final String RequestId = "requestId";
    }

    private static final String METHOD = "mobileSlotSelectAds";

    private final JSONArray mSlotNames;
    private final String mRequestId;

    public SelectAdsCall(Context context, List<String> slotNames, String requestId, int clientId) {
        super(context, METHOD, clientId);
        // The names are copied when the call is made; later changes to the list are not sent.
        mSlotNames = new JSONArray(slotNames);
        mRequestId = requestId;
    }

    @Override
    public SelectAdsResult createResult(SimpleHttpResponse resp) {
        // The same request id goes to the result, so every line item read from it carries that id.
        return new SelectAdsResult(resp, mRequestId);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject parameters = super.getParameters();
        parameters.put(SelectAdsParameter.Slots, mSlotNames);
        // A null request id leaves the key out, as JSONObject.put removes a key on null.
        parameters.put(SelectAdsParameter.RequestId, mRequestId);
        return parameters;
    }
}
