/*
 * Keeps one process-wide store of expiring client values, loaded from SharedPreferences when it is
 * built and written back to them after each update. update applies the "set" and then the "incrBy"
 * entries of a JSON object to the in-memory map, after dropping expired entries. It then
 * serializes the map with expirations and hands the write to the shared thread pool, tagged with a
 * rising version so that a background write never replaces a newer one already stored.
 * getValuesAsJSON gives the live values without expirations for sending with requests. Map access
 * synchronizes on the instance, and preference writes lock a separate object.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AdEngineClientStorage {
	/**
	 * Names of the top-level objects that update reads from an update object.
	 */
	interface ClientStorageCommand {
		static final String Set = "set";
		static final String IncrBy = "incrBy";
	}

    private static final String SHARED_PREFS = "adengine_clientstorage";
    // only one preference state is ever stored using one key
    private static final String SHARED_PREFS_KEY = "clientstorage_json";
	/**
	 * Lifetime given to an entry whose update carries no expiration: 10 * 60 = 600 seconds.
	 */
	private static final int DEFAULT_EXPIRATION_IN_SECONDS = 10 * 60; // 10 minutes

	private static final String LOG_TAG = AdEngineClientStorage.class.getSimpleName();

	private static AdEngineClientStorage sStorage = null;
	/**
	 * Creates the instance on first use; the context passed on that first call picks the
	 * preferences, and contexts passed later are ignored.
	 */
	public synchronized static AdEngineClientStorage getSharedStorage(Context context)
	{
		if (sStorage == null) {
			sStorage = new AdEngineClientStorage(context);
		}

		return sStorage;
	}

	private SharedPreferences mPrefs;
	/**
	 * May still hold expired entries until the next purge, which runs before every read or update
	 * of the map.
	 */
	private Map<String,ClientStorageValue> mValues;

	// Make sure to lock this object before writing to shared preferences
	// to enforce ordering and prevent lost updates
	private Object mWriteLock = new Object();

	// increments for each call to update
	private int mNextVersion = 0;

	// version of the last update stored in the prefs
	private int mVersion = 0;

	/**
	 * Read at each update, so a change applies only to entries set or incremented after it.
	 */
	private int mDefaultExpirationInSeconds = DEFAULT_EXPIRATION_IN_SECONDS;

	AdEngineClientStorage(Context context) {
		mPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		// The stored state is loaded synchronously, on the thread that builds the instance.
		mValues = readStorageValues();
	}

	/**
	 * With includeExpiry each entry is nested as an object holding value and expiration, the shape
	 * readStorageValues parses back; without it each entry's object is turned into a string, e.g.
	 * {"k":"{\"value\":\"3\"}"}. Returns null rather than an empty object when nothing is left
	 * after purging.
	 */
	synchronized private JSONObject getValuesAsJSON(boolean includeExpiry) throws JSONException {
		purgeValuesIfNecessary();
		JSONObject root = new JSONObject();

		for (String key : mValues.keySet()) {
			ClientStorageValue v = mValues.get(key);
			JSONObject p = v.getJSON(includeExpiry);
			if (includeExpiry) {
				root.put(key, p);
			} else {
				root.put(key, p.toString());
			}
		}

		return root.length() == 0 ? null : root;
	}

	/**
	 * JSON errors are logged and give null, the same result as empty storage.
	 */
	private String getValuesAsJSONString(boolean includeExpiry) {
		String valuesAsJSON = null;

		try {
			JSONObject jsonObject = getValuesAsJSON(includeExpiry);
			if (jsonObject != null) {
				valuesAsJSON = jsonObject.toString();
			}
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "Unable to create JSON from AdEngineClientStorage", ex);
		}

		return valuesAsJSON;
	}

	/**
	 * Keys are gathered first and removed afterwards, so the map is not changed while its key
	 * iterator is in use; an entry goes when its value or expiry is missing or its expiry is
	 * before now.
	 */
	synchronized private void purgeValuesIfNecessary() {
		Date checkTime = new Date();
        List<String> keysToPurge = new ArrayList<String>();

		Iterator<String> it = mValues.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			ClientStorageValue v = mValues.get(key);
			if (v.shouldBePurged(checkTime)) {
				keysToPurge.add(key);
			}
		}

        // run through our cached keys of what needs to be purged and remove them from the map
        for (String deletedKey : keysToPurge) {
            mValues.remove(deletedKey);
        }
	}

	/**
	 * Each stored entry needs both value and expiration; one missing either is logged and skipped
	 * while the other keys still load, and absent or unparsable data gives an empty map.
	 */
	private Map<String,ClientStorageValue> readStorageValues() {
		Map<String,ClientStorageValue> values = new HashMap<String,ClientStorageValue>();
		String json = null;

		if (mPrefs.contains(SHARED_PREFS_KEY)) {
			try {
				// getString throws ClassCastException when the key holds a non-string value; that
				// case is logged and treated as no data.
				json = mPrefs.getString(SHARED_PREFS_KEY, null);
			} catch (ClassCastException ex) {
				Log.e(LOG_TAG, "Exception reading json", ex);
			}
		}

		JSONObject o = null;

		if (json != null) {
			try {
				o = new JSONObject(json);
			} catch (JSONException ex) {
				Log.e(LOG_TAG, "Exception parsing JSON " + json, ex);
			}
		}

		if (o != null) {
			Iterator<String> keys = o.keys();

			while(keys.hasNext()) {
				String key = keys.next();
				try {
					JSONObject cv = o.getJSONObject(key);
					String value = cv.getString(ClientStorageValue.ClientStorageJsonKey.Value);
					long expiry = cv.getLong(ClientStorageValue.ClientStorageJsonKey.Expiry);
					values.put(key, new ClientStorageValue(value, expiry));
				} catch (JSONException ex) {
					Log.e(LOG_TAG, "Exception reading json for stored key " + key, ex);
				}
			}
		}

		return values;
	}

	/**
	 * Runs on a pool thread, where writes from several updates may arrive in any order.
	 */
	private void writeStorageValues(int version, String json) {
		synchronized (mWriteLock) {
			// to prevent errant writes from the async callback from
			// writing over client storage, only write greater versions
			if (version > mVersion) {
				SharedPreferences.Editor e = mPrefs.edit();
				e.putString(SHARED_PREFS_KEY, json);
				// commit writes synchronously on this pool thread, and mVersion moves only after
				// it, under the same lock as the version check.
				e.commit();
				mVersion = version;
			}
		}
	}

	public int getDefaultExpirationInSeconds() {
		return mDefaultExpirationInSeconds;
	}

	synchronized public JSONObject getValuesAsJSON() throws JSONException {
        return getValuesAsJSON(false);
	}

    public String getValuesAsJSONString() {
        return getValuesAsJSONString(false);
    }

	public void setDefaultExpirationInSeconds(int expirationInSeconds) {
		mDefaultExpirationInSeconds = expirationInSeconds;
	}

	/**
	 * Set entries are applied before incrBy entries, so a key in both is set and then incremented,
	 * e.g. set "5" and incrBy 2 leave "7". A failing key is logged without stopping the others,
	 * and a null argument changes and writes nothing.
	 */
	synchronized public void update(JSONObject updates) {
		if (updates != null) {
			purgeValuesIfNecessary();

			JSONObject setUpdates = updates.optJSONObject(ClientStorageCommand.Set);
			JSONObject incrByUpdates = updates.optJSONObject(ClientStorageCommand.IncrBy);

			if (setUpdates != null) {
				Iterator<String> keys = setUpdates.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					try {
						if (mValues.containsKey(key)) {
							mValues.get(key).set(setUpdates.getJSONObject(key),
									mDefaultExpirationInSeconds);
						} else {
							ClientStorageValue v = new ClientStorageValue();
							v.set(setUpdates.getJSONObject(key),
									mDefaultExpirationInSeconds);
							mValues.put(key, v);
						}
					} catch (JSONException ex) {
						Log.e(LOG_TAG, "Exception handling storage Set for key " + key, ex);
					}
				}
			}

			if (incrByUpdates != null) {
				Iterator<String> keys = incrByUpdates.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					try {
						if (mValues.containsKey(key)) {
							mValues.get(key).incrBy(incrByUpdates.getJSONObject(key),
									mDefaultExpirationInSeconds);
						} else {
							ClientStorageValue v = new ClientStorageValue();
							v.incrBy(incrByUpdates.getJSONObject(key),
									mDefaultExpirationInSeconds);
							mValues.put(key, v);
						}
					} catch (JSONException ex) {
						Log.e(LOG_TAG, "Exception handling storage IncrBy for key " + key, ex);
					}
				}
			}

			// The version and the snapshot are taken inside this synchronized method, so a higher
			// version always goes with a later state; when storage is empty the snapshot is null.
			final int version = ++mNextVersion;
			final String stringValue = getValuesAsJSONString(true);

			ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
				public void run() {
					writeStorageValues(version, stringValue);
				}});
		}
	}

	/**
	 * Returns true for null or empty input and for any string that parses as a JSON object, and
	 * false only when parsing fails; keys that update skips still count as success.
	 */
	public boolean updateWithJsonString(String updatesJsonString)
	{
		boolean didUpdateJSON = true;
		// an empty string means there is nothing to update
		if (!TextUtils.isEmpty(updatesJsonString)) {
			try {
				JSONObject updatesJSON = new JSONObject(updatesJsonString);
				update(updatesJSON);
			} catch (JSONException ex) {
				Log.e(LOG_TAG, "Unable to parse update string " + updatesJsonString, ex);
				didUpdateJSON = false;
			}
		}

		return didUpdateJSON;
	}
}
