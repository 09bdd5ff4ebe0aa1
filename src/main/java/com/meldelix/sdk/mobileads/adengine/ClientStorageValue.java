/*
 * Holds one client storage entry: its text, an integer copy kept for increments, and an absolute
 * expiry time. set replaces the text and restarts the expiry; incrBy parses the text as an integer
 * once, then keeps adding to the copy and writes it back as text. AdEngineClientStorage purges
 * entries through shouldBePurged before it reads or updates them.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientStorageValue {
	private static final String LOG_TAG = ClientStorageValue.class.getSimpleName();
	interface ClientStorageJsonKey {
		static final String Value = "value";
		static final String Expiry = "expiration";
	}
	/**
	 * Returned by getExpiryDate when no expiry has been set.
	 */
	private static final long INVALID_EXPIRY_DATE = -1;

	// stored value as either a string value or an int value
	private String mStringValue = null;
	private ClientStorageValueInt mIntValue = null;
	/**
	 * Once set, later increments change nothing until set clears it.
	 */
	private boolean mIntCoercionError = false;

	// null when no expiry has been set
	private Date mExpiryDate = null;

	private class ClientStorageValueInt {
		int mInt;
	}

	public ClientStorageValue()
	{
	}

	public ClientStorageValue(String value, long expiryMillis) {
		super();
		mStringValue = value;
		mExpiryDate = new Date(expiryMillis);
	}

    public long getExpiryDate() {
        return mExpiryDate == null ? INVALID_EXPIRY_DATE : mExpiryDate.getTime();
    }

    /**
     * Text that parses as a JSON object is nested as an object, while other text such as "7" stays
     * a string; the expiry is written as milliseconds in string form.
     */
    public JSONObject getJSON(boolean includeExpiry) throws JSONException {
        JSONObject o = new JSONObject();

        JSONObject jsonValue = null;
        try {
            jsonValue = new JSONObject(mStringValue);
        } catch (JSONException e) {
            // not a JSON object; the plain string is used
        }

        o.put(ClientStorageJsonKey.Value, jsonValue == null ? mStringValue : jsonValue);
		if (includeExpiry &&  mExpiryDate != null) {
			o.put(ClientStorageJsonKey.Expiry, String.valueOf(mExpiryDate.getTime()));
		}

		return o;
    }

	public String getValue() {
		return mStringValue;
	}

	/**
	 * Example: stored "5" with increment 2 gives "7" and a new expiry; stored "abc" sets the
	 * coercion error and leaves text and expiry unchanged. A missing or non-integer increment
	 * throws before anything changes.
	 */
	public void incrBy(JSONObject value, int defaultExpirationInSeconds) throws JSONException {
		int increment = value.getInt(ClientStorageJsonKey.Value);

		if (!mIntCoercionError) {
			if (mIntValue == null) {
				try {
					// With no stored text the count starts from 0, so a new entry incremented by 3
					// holds "3".
					int newValue = mStringValue != null ? Integer.parseInt(mStringValue) : 0;
					mIntValue = new ClientStorageValueInt();
					mIntValue.mInt = newValue + increment;
					mStringValue = Integer.toString(mIntValue.mInt);
				} catch (NumberFormatException ex) {
					Log.e(LOG_TAG, "Could not coerce client storage value into int", ex);
					mIntCoercionError = true;
				}
			} else {
				mIntValue.mInt += increment;
				mStringValue = Integer.toString(mIntValue.mInt);
			}
		}

		if (!mIntCoercionError) {
			int intervalSeconds = value.optInt(ClientStorageJsonKey.Expiry,
					defaultExpirationInSeconds);
			// Multiplying by 1000L works in long arithmetic, so a large number of seconds does not
			// overflow an int.
			mExpiryDate = new Date(System.currentTimeMillis() + intervalSeconds * 1000L);
		} else {
			Log.e(LOG_TAG, "Unable to IncrBy non-int value " + mStringValue);
		}
	}

	public void set(JSONObject value, int defaultExpirationInSeconds) throws JSONException {
		mStringValue = value.getString(ClientStorageJsonKey.Value);
		mIntValue = null;
		mIntCoercionError = false;
		int intervalSeconds = value.optInt(ClientStorageJsonKey.Expiry,
				defaultExpirationInSeconds);
		mExpiryDate = new Date(System.currentTimeMillis() + intervalSeconds * 1000L);
	}

	/**
	 * Entries without text or expiry are purged too, as are those whose expiry is already past.
	 */
	public boolean shouldBePurged(Date checkTime) {
		return mStringValue == null || mExpiryDate == null || mExpiryDate.before(checkTime);
	}
}
