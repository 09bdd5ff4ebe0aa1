/*
 * Wraps an ad engine response, counting it a success only when its data is a JSON object, and in
 * that case pulls out the optional "clientStorage" object that AdEngineMethodCall.postExecute
 * passes to client storage.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONObject;

public class AdEngineResult extends ApiResult {
    interface AdEngineResultKey {
        static final String ClientStorage = "clientStorage";
    }

    private final JSONObject mClientStorageUpdates;
    private final boolean mIsSuccess;

    public AdEngineResult(SimpleHttpResponse resp) {
        super(resp);

        Object data = getData();
        mIsSuccess = data instanceof JSONObject;
        // Data that is not an object, including null, leaves the updates null, as does a
        // successful response without a clientStorage key.
        mClientStorageUpdates = mIsSuccess ? readClientStorageUpdates((JSONObject) data) : null;
    }

    public AdEngineResult(Object data, String message, String rawMessage) {
        super(data, message, rawMessage);
        mIsSuccess = data instanceof JSONObject;
        mClientStorageUpdates = mIsSuccess ? readClientStorageUpdates((JSONObject) data) : null;
    }

    public static JSONObject readClientStorageUpdates(JSONObject data) {
        return data.optJSONObject(AdEngineResultKey.ClientStorage);
    }

    public JSONObject getClientStorageUpdates() {
        return mClientStorageUpdates;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }
}
