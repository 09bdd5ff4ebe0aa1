/*
 * Turns an ad's event parameters into the named events of its life. Each factory method starts
 * from a fresh copy of those parameters, adds its own values through put, and wraps the result in
 * an AdEvent. Because of the copy, one parameter object can be reused for every event of an ad
 * without the events' values leaking into it.
 */
package com.meldelix.sdk.mobileads.model;

import android.util.Log;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the events of an ad's life. Each takes the ad's own event parameters (which may be null)
 * and adds the values of the event; times are in milliseconds.
 */
public class AdEventFactory {
    private static final String LOG_TAG = AdEventFactory.class.getSimpleName();

    public interface EventName {
        String Impression = "impression";
        String DisplayedAd = "displayedAd";
        String DismissedAd = "dismissedAd";
        String FailedAd = "failedAd";
        String ActivityClientComplete = "activityClientComplete";
        String Click = "click";
    }

    interface EventParameter {
        String LoadTime = "loadTime";
        String ShowOrder = "showOrder";
        String ShowTime = "showTime";
        String Backgrounded = "backgrounded";
        String Cause = "cause";
        String ErrorMessage = "errorMessage";
        String ClickUrl = "clickUrl";
    }

    /**
     * A null source gives an empty object; the copy is a new top-level object, so the puts made on
     * it never touch the caller's parameters.
     */
    private static JSONObject copy(JSONObject eventParameters) {
        return new JSONObjectBuilder().copyFrom(eventParameters).getJSONObject();
    }

    /**
     * A null value removes the key, including one copied from the ad's parameters; a JSONException
     * is logged and the key skipped rather than thrown.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not put " + key, e);
        }
    }

    public static AdEvent impression(JSONObject eventParameters) {
        return new AdEvent(EventName.Impression, copy(eventParameters));
    }

    public static AdEvent displayedAd(JSONObject eventParameters, long loadTime, int showOrder) {
        JSONObject params = copy(eventParameters);
        put(params, EventParameter.LoadTime, loadTime);
        put(params, EventParameter.ShowOrder, showOrder);
        return new AdEvent(EventName.DisplayedAd, params);
    }

    public static AdEvent dismissedAd(JSONObject eventParameters, long showTime) {
        JSONObject params = copy(eventParameters);
        put(params, EventParameter.ShowTime, showTime);
        return new AdEvent(EventName.DismissedAd, params);
    }

    public static AdEvent failedAd(JSONObject eventParameters, long showTime, int backgrounded,
                                   AdEvent.FailedAdCause cause, String errorMessage) {
        JSONObject params = copy(eventParameters);
        put(params, EventParameter.ShowTime, showTime);
        put(params, EventParameter.Backgrounded, backgrounded);
        // The cause is sent by its enum name, e.g. FailedAdCause.NoAd as "NoAd"; a null cause or
        // error message leaves that key out.
        put(params, EventParameter.Cause, cause != null ? cause.name() : null);
        put(params, EventParameter.ErrorMessage, errorMessage);
        return new AdEvent(EventName.FailedAd, params);
    }

    public static AdEvent activityClientComplete(JSONObject eventParameters) {
        return new AdEvent(EventName.ActivityClientComplete, copy(eventParameters));
    }

    public static AdEvent click(JSONObject eventParameters, String clickUrl) {
        JSONObject params = copy(eventParameters);
        // A null click URL leaves the clickUrl key out of the event.
        put(params, EventParameter.ClickUrl, clickUrl);
        return new AdEvent(EventName.Click, params);
    }
}
