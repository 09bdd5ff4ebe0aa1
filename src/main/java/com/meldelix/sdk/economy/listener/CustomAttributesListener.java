package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

import java.util.Map;

/**
 * Result of fetching or storing custom attributes, keyed by blob key.
 */
public interface CustomAttributesListener {
	/**
	 * The outer key is the blob key; the inner map holds that blob's attributes, name to value.
	 */
	void onSuccess(Map<String, Map<String, String>> customAttributesByBlobKey);

	void onError(EconomyErrorCode errorCode, String message);
}
