package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * This contains the targeting information for all the targeted ad networks.
 * The 'add' API can be used to add targeting for a particular ad network.
 * The 'get' API can be used to fetch the targeting for a particular ad network.
 *
 */
public class ThirdPartyTargeting {

	static final String LOG_TAG = ThirdPartyTargeting.class.getSimpleName();

	private Map<String, ThirdPartyTargetingItem> map = new HashMap<String, ThirdPartyTargetingItem>();

	/**
	 * Add targeting info for a specific ad network
	 */
	public void add(String key, ThirdPartyTargetingItem item) {
		// A second add with the same key replaces the earlier item.
		map.put(key, item);
	}

	/**
	 * Get targeting info for a specific ad network
	 */
	@SuppressWarnings("unchecked")
	public <T extends ThirdPartyTargetingItem> T get(String key, Class<T> clazz) {
		T targetingItem = null;
		try {
			// Returns null both for an unknown key and for an item of the wrong type; the cast
			// failure is only logged.
			targetingItem = clazz.cast(map.get(key));
		} catch (ClassCastException e) {
			AdLog.e(LOG_TAG, e.getMessage());
		}

		return targetingItem;
	}
}
