package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an MRAID ad may use on this device, answered to the ad's mraid.supports(feature).
 */
public class MRAIDSupportedFeatures {
    private final boolean mSms;
    private final boolean mTel;
    private final boolean mInlineVideo;

    /**
     * Inline video is supported.
     */
    public MRAIDSupportedFeatures(Context context) {
        this(context, true);
    }

    public MRAIDSupportedFeatures(Context context, boolean inlineVideo) {
        // sms and tel both follow the telephony feature, so a device without telephony reports
        // neither.
        boolean telephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        mSms = telephony;
        mTel = telephony;
        mInlineVideo = inlineVideo;
    }

    /**
     * {"sms":..., "tel":..., "calendar":false, "storePicture":false, "inlineVideo":...}
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("sms", mSms);
            json.put("tel", mTel);
            // Calendar events and storing pictures are never offered, whatever the device.
            json.put("calendar", false);
            json.put("storePicture", false);
            json.put("inlineVideo", mInlineVideo);
        } catch (JSONException e) {
            // only boolean values are put
        }
        return json;
    }
}
