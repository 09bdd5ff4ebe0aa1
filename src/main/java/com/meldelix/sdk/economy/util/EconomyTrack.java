/*
 * Sends counter logs to the server through the current session. logCount builds a TrackApiCall via
 * logCountFunc, which adds zid and counter to the given values. callBooleanMethod then runs the
 * call and logs success when the response carries a result object. Nothing is returned to callers;
 * the outcome reaches EconomyLog only.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.core.ApiCall;
import com.meldelix.sdk.economy.core.ResponseListener;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.core.TaskResult;

import org.json.JSONException;
import org.json.JSONObject;

public class EconomyTrack {
    private static final String COUNTER = "counter";
    protected static final String LOG_COUNT = "track.logCount";
    private static final String LOG_TAG = "EconomyTrack";
    private static final String ZID = "zid";
    
    private EconomyTrack() {
    }
    
    /**
     * Runs tc and only logs the outcome, which is one of three: a null TaskResult, a present
     * result object, or an absent one together with the task's error text.
     */
    private static void callBooleanMethod(TrackApiCall tc, final String operationName, String message) {
        tc.execute(new ResponseListener<JSONObject>() {
            @Override
            public void onComplete(TaskResult<JSONObject> result) {
                if (result == null) {
                    EconomyLog.i(LOG_TAG, "Unable to complete " + operationName + ": " + result + ", null response");
                    return;
                }
                JSONObject object = result.getResult();
                
                if (object != null) {
                    EconomyLog.i(LOG_TAG, operationName + " successful");
                } else {
                    EconomyLog.i(LOG_TAG, "Unable to complete " + operationName + ": " + result.getResult() + ", " + result.getError().toString());
                }
            }
        });
    }
    
    protected static void logCount(String counter, JSONObject valuesMap) {
        TrackApiCall tc = logCountFunc(counter, valuesMap);
        // logCountFunc has already logged why no call could be built
        if (tc == null) {
            return;
        }
        callBooleanMethod(tc, LOG_COUNT, null);
    }
    
    /**
     * Returns null when counter is null or there is no session. A null valuesMap sends a new
     * object holding only zid and counter.
     */
    protected static TrackApiCall logCountFunc(String counter, JSONObject valuesMap) {
        if (counter == null) {
            EconomyLog.e(LOG_TAG, "Counter: missing argument");
            return null;
        }
        Session session = EconomyConfiguration.sharedConfiguration().getSession();
        if (session != null) {
            JSONObject al = new JSONObject();

            if (valuesMap != null) {
                // The caller's own JSONObject is used, not a copy, so zid and counter are written
                // into it and stay there after the call.
                al = valuesMap;
            }
            try {
                // put replaces any zid or counter entry the caller already set.
                al.put(ZID, EconomyConfiguration.sharedConfiguration().getZid());
                al.put(COUNTER, counter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EconomyLog.d(LOG_TAG, "count() al = " + al.toString());

            return new TrackApiCall(LOG_COUNT, al, session);
        } else {
            EconomyLog.e(LOG_TAG, "User must have a valid session");
            return null;
        }
    }
    
    private static class TrackApiCall extends ApiCall {
    	
        TrackApiCall(String relativeMethod, JSONObject parameters, Session session) {
            super(relativeMethod, parameters, session);
        }

        @Override
        synchronized public void execute(ResponseListener<JSONObject> listener) {
            super.execute(listener);
        }
    }
    

}
