package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries an extra currency grant with a real-money purchase. The grant travels in the
 * purchase's additional properties (which become its x_data), and is signed with the client
 * receipt key before the purchase goes to the server.
 */
public class AdditionalCurrencyGranter {
	private static final String LOG_TAG = AdditionalCurrencyGranter.class.getSimpleName();
	static final String GRANT_KEY = "additional_currency_grant";
	static final String SIGNATURE_KEY = "additional_currency_grant_signature";

	private AdditionalCurrencyGranter() {
	}

	/**
	 * Puts the grant (currency code to amount) into the purchase's additional properties.
	 */
	public static void prepareAdjustment(Map<String, String> additionalProperties, Map<String, Long> additionalCurrencyGrant) {
		// The grant is stored as JSON text, e.g. {"gold":50}, and it replaces any earlier grant in
		// the map.
		additionalProperties.put(GRANT_KEY, new JSONObject(additionalCurrencyGrant).toString());
	}

	/**
	 * Signs the grant a purchase carries, over its transaction identifier and the grant; a
	 * purchase without a grant is left as it is.
	 */
	public static void applySignature(RealMoneyPurchase purchase) {
		JSONObject xData = purchase.getXData();
		// A purchase with no x_data, or with x_data but no grant, has nothing to sign and is
		// returned unchanged.
		if (xData == null || !xData.has(GRANT_KEY)) {
			return;
		}
		String grant = xData.optString(GRANT_KEY);
		// The transaction identifier is part of the signed text, e.g. "T1---{"gold":50}". That
		// ties the signature to this one purchase, so it cannot carry the same grant on another.
		String signature = SignatureGenerator.generate(purchase.getTransactionIdentifier() + "---" + grant,
				EconomyConfiguration.sharedConfiguration().getClientReceiptKey());
		try {
			xData.put(SIGNATURE_KEY, signature);
		} catch (JSONException e) {
			// On failure the purchase goes on without a signature; the error is only logged.
			EconomyLog.e(LOG_TAG, "Could not sign the additional currency grant", e);
		}
	}
}
