package com.meldelix.sdk.economy.remoteservice;

import org.json.JSONObject;

/**
 * Result of a request to the economy server.
 */
public interface RemoteRequestListener {

    /**
     * @param result  the data of the answer
     */
    public void onSuccess(JSONObject result);

    /**
     * @param status  the HTTP or server error code (600 in simulated airplane mode)
     * @param message  a description of the error
     * @param result  the answer's content, when there was one, else null
     */
    public void onError(int status, String message, JSONObject result);
}
