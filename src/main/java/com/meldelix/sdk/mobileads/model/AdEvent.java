package com.meldelix.sdk.mobileads.model;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event reported to the ad engine: its name and parameters, plus the id and upload attempt
 * count it gets once stored on the device.
 */
public class AdEvent {

    public enum DisplayState {
        Waiting, Displayed, Idle
    }

    /**
     * AdEventFactory sends the constant's name, e.g. "NoAd", so renaming a constant changes the
     * reported value.
     */
    public enum FailedAdCause {
        DisplayFailed, Unfulfilled, AdAbandoned, LoadFailed, NoAd
    }

    public enum FailedLoadAdCause {
        NoSelectAdsResult, Unfulfilled, InvalidSelectAdsResult, LoadLineItemFailed, AdAbandoned
    }

    public enum FailedLoadLineItemCause {
        InvalidLineItem, ContentUnsupported, InvalidContent, LoadContentTimeout, LoadContentFailed, ProviderFailed, AdAbandoned
    }

    public enum RestartState {
        Never, Loading, Complete
    }

    public enum DiscardCause {
        Destroyed, PrecacheExpired
    }

    public enum FailedSelectAdsCause {
        Offline, Http, AuthException, AuthExpired, NoData, InvalidData
    }

    /**
     * The causes of an unfulfilled ad, one bit per cause code, written as a hexadecimal number.
     */
    public static class UnfulfilledBitmask {
        /**
         * BigInteger takes cause codes beyond 63; a negative code throws ArithmeticException.
         */
        private BigInteger mBits = BigInteger.ZERO;

        public void addCauseCode(int causeCode) {
            mBits = mBits.setBit(causeCode);
        }

        /**
         * Codes 0 and 5 set bits 0 and 5, i.e. 33, written "21"; with no codes the result is "0".
         */
        public String getBitmask() {
            return mBits.toString(16);
        }
    }

    interface AdEventJson {
        String NAME = "name";
        String PARAMS = "params";
    }

    private final String mName;
    private final JSONObject mParameters;
    /**
     * Boxed so that null can mean not yet stored.
     */
    private Long mId = null;
    private int mAttemptCount = 0;

    /**
     * A null parameter object is sent as an empty one.
     */
    public AdEvent(String name, JSONObject parameters) {
        mName = name;
        // The given object is kept, not copied; later changes to it change the event.
        mParameters = parameters != null ? parameters : new JSONObject();
    }

    /**
     * An event read back from storage.
     */
    public AdEvent(long id, String name, JSONObject parameters, int attemptCount) {
        this(name, parameters);
        mId = id;
        mAttemptCount = attemptCount;
    }

    public String getName() {
        return mName;
    }

    public JSONObject getParameters() {
        return mParameters;
    }

    /**
     * Null until the event is stored.
     */
    public Long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getAttemptCount() {
        return mAttemptCount;
    }

    public void incrementAttemptCount() {
        mAttemptCount++;
    }

    /**
     * The form the event is sent in: {"name":..., "params":{...}}.
     */
    public JSONObject toJSON() throws JSONException {
        // The id and attempt count stay on the device and are not sent.
        JSONObject json = new JSONObject();
        json.put(AdEventJson.NAME, mName);
        json.put(AdEventJson.PARAMS, mParameters);
        return json;
    }

    @Override
    public String toString() {
        return mName + " " + mParameters;
    }
}
