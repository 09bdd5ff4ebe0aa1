/*
 * Builds a ThirdPartyTargeting from a JSON object whose top-level keys name ad networks. For each
 * key, the nested object goes to an item serializer whose class name comes from the key map; that
 * class is loaded and instantiated by reflection. Keys whose value is not an object, or whose
 * serializer is missing or yields no item, are logged and skipped while the remaining keys are
 * still processed.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is responsible for converting a JSON to it's corresponding POJOs.
 * 
 *
 */
public class ThirdPartyTargetingSerializer {

	static final String LOG_TAG = ThirdPartyTargetingSerializer.class.getSimpleName();

	static final String ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX = "Failed to get json value for key ";
	static final String ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX = "Failed to get targeting item for key ";

	/**
	 * This maps the string 'key' in json to the canonical class name of the ThirdPartyTargetingItemSerializer
	 */
	private static final Map<String, String> defaultMap = new HashMap<String, String>() {
		{
			// Only the "mopub" key has a default serializer, so every other network key is skipped
			// unless a custom map is passed in.
			put("mopub", "com.meldelix.sdk.mobileads.mopubintegration.MoPubTargetingItemSerializer");
		}
	};

	private Map<String, String> map;

	public ThirdPartyTargetingSerializer() {
		this(defaultMap);
	}

	/**
	 * Package-private entry point for an alternate key-to-class map; the map is kept by reference
	 * and consulted on every getItem call.
	 */
	ThirdPartyTargetingSerializer(Map<String, String> map) {
		this.map = map;
	}

	private ThirdPartyTargetingItem getItem(String key, JSONObject json) {
		ThirdPartyTargetingItem item = null;
		String className = map.get(key);
		// An unknown key returns null here, which fromJSON logs as a failed targeting item.
		if (className != null) {
			Class<?> clazz = ReflectionClass.load(className);
			ReflectionConstructor constructor = new ReflectionConstructor(clazz);
			Object object = constructor.invoke();
			// A loaded class that does not implement ThirdPartyTargetingItemSerializer yields null
			// rather than a cast failure.
			if (object != null && object instanceof ThirdPartyTargetingItemSerializer) {
				ThirdPartyTargetingItemSerializer serializer = (ThirdPartyTargetingItemSerializer) object;
				item = serializer.fromJSON(json);
			}
		}
		return item;
	}

	/**
	 * Convert a JSON to ThirdPartyTargeting POJO
	 */
	public ThirdPartyTargeting fromJSON(JSONObject json) {
		ThirdPartyTargeting targeting = null;
		// A null input returns null, while an empty object returns an empty ThirdPartyTargeting.
		if (json != null) {
			targeting = new ThirdPartyTargeting();
			Iterator<?> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				// optJSONObject returns null for a value that is not an object, e.g. "mopub": "x"
				// is logged and skipped.
				JSONObject valueJSON = json.optJSONObject(key);

				if (valueJSON == null) {
					AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX + key);
				} else {
					ThirdPartyTargetingItem item = getItem(key, valueJSON);
					if (item == null) {
						AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX + key);
					} else {
						targeting.add(key, item);
					}
				}
			}
		}
		return targeting;
	}
}
