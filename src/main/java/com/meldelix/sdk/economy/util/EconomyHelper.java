package com.meldelix.sdk.economy.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the server's JSON.
 */
public class EconomyHelper {
	private static final String LOG_TAG = EconomyHelper.class.getSimpleName();

	private EconomyHelper() {
	}

	/**
	 * Reads a meta-data field ("x_data"), which the server sends either as a JSON object or as
	 * JSON text.
	 *
	 * @return the meta-data, or null when the field is missing, null or not JSON
	 */
	public static JSONObject parseJsonMetaData(JSONObject json, String key) {
		// isNull() is true both for a missing key and for a JSON null.
		if (json == null || key == null || json.isNull(key)) {
			return null;
		}
		// The object form is tried first; only if it is absent is the value read as text.
		JSONObject metaData = json.optJSONObject(key);
		if (metaData == null) {
			// optString turns a number or boolean into text, which then fails to parse and is
			// logged. An empty string yields null without a log entry.
			String text = json.optString(key, null);
			if (text != null && text.length() > 0) {
				try {
					metaData = new JSONObject(text);
				} catch (JSONException e) {
					EconomyLog.w(LOG_TAG, "Meta data " + key + " is not JSON: " + text);
				}
			}
		}
		return metaData;
	}
}
