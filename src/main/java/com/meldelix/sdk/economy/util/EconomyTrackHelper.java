package com.meldelix.sdk.economy.util;

import android.content.Context;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class is intended to be called to report health metrics, which can then be consumed for Track graphs/reports
 * Note: doesn't apply for GWF/OMGPOP sessions as all the calls are made for economy SDK with snid GWF or OMGPOP
 */
public class EconomyTrackHelper {
	private static final String LOG_TAG = "EconomyTrackHelper";
	/**
	 * These are the key names of the JSON payload sent to Track. Renaming one changes what the
	 * server receives.
	 */
	private static final String OVERRIDE_SNID = "overrideSnid";
	private static final String SAMPLE_RATE = "sampleRate";
	private static final String VALUE = "value";
	private static final String KINGDOM = "kingdom";
	private static final String PHYLUM = "phylum";
	private static final String CLASS = "class";
	private static final String FAMILY = "family";
	private static final String GENUS = "genus";
	private static final String COUNTER = "counter";
	private static final String CLIENT_TIMESTAMP = "clientDeviceTs";
	private static final String CLIENT_ID = "clientId";
	
	
	/*
	 * List of metrics that we want to log
	 */
	private static final String ECONOMY_EVENTS = "economyEvent";
	
	private static final String ECONOMY_EXCEPTIONS = "economyExceptions";
	
	/**
	 * The types of virtual transactions we are able to report.
	 */
	public enum VirtualTransactionType {
		/**
		 * Each constant is turned into a label in logVirtualTransactionInitiated. A constant added
		 * here without a case there is reported as "General".
		 */
		PURCHASE,
		GIFT,
		SPEND,
		REWARD,
		GENERAL,
		EXCHANGE
	}
	
	
	/**
	 * Does nothing.
	 * @param context Context from the GamePlayActivity
	 */
	public static void initialize(Context context) {
		// Returns at once; the context is never read or stored, so calling this has no effect on
		// tracking.
		return;
	}
		
	
	//Catalog Metrics begin//
	/**
	 * Initiates catalog fetching
	 */
	public static void logCatalogFetchInitiated() {
		// A 0.01 sample rate tells the server that each log stands for 100 occurrences. The other
		// fetch, startup and virtual transaction metrics use the same rate.
		logCount(ECONOMY_EVENTS, "fetchCatalog", "initiated", null, 1, 0.01);
	}

	/**
	 * Catalog fetching succeeded
	 */
	public static void logCatalogFetchSuccess() {
		logCount(ECONOMY_EVENTS, "fetchCatalog", "success", null, 1, 0.01);
	}

	/**
	 * Catalog fetching failed, optional error
	 * @param attemptError 
	 */
	public static void logCatalogFetchFailure(String attemptError) {
		logCount(ECONOMY_EVENTS, "fetchCatalog", "failure", attemptError, 1, 0.01);
	}
	
	
	//Currency Metrics begin//	
	/**
	 * Initiate the currencies and goods fetch request
	 */
	public static void logCurrenciesAndGoodsFetchInitiated() {
		logCount(ECONOMY_EVENTS, "fetchCurrenciesAndGoods", "initiated", null, 1, 0.01);
	}

	/**
	 * Currencies and goods have been fetched successfully
	 */
	public static void logCurrenciesAndGoodsFetchSuccess() {
		logCount(ECONOMY_EVENTS, "fetchCurrenciesAndGoods", "success", null, 1, 0.01);
	}

	
	/**
	 * Currencies and goods fetch failed, optional error
	 * @param attemptError 
	 */
	public static void logCurrenciesAndGoodsFetchFailure(String attemptError) {
		logCount(ECONOMY_EVENTS, "fetchCurrenciesAndGoods", "failure", attemptError, 1, 0.01);
	}
	
	
	//Startup Metrics begin//	
	/**
	 * Initiate the Startup data fetch request
	 */
	public static void LogStartupDataFetchInitiated() {
		logCount(ECONOMY_EVENTS, "fetchStartupData", "initiated", null, 1, 0.01);
	}

	/**
	 * Startup data has been fetched successfully
	 */
	public static void LogStartupDataFetchSuccess() {
		logCount(ECONOMY_EVENTS, "fetchStartupData", "success", null, 1, 0.01);
	}

	
	/**
	 * Startup data fetch failed, optional error
	 * @param attemptError
	 */
	public static void LogStartupDataFetchFailure(String attemptError) {
		logCount(ECONOMY_EVENTS, "fetchStartupData", "failure", attemptError, 1, 0.01);
	}
	

	//Player Details Metrics begin//	
	/**
	 * Initiate the player details fetch request
	 */
	public static void logPlayerDetailsFetchInitiated() {
		logCount(ECONOMY_EVENTS, "fetchPlayerDetails", "initiated", null, 1, 0.01);
	}

	/**
	 * player details data has been fetched successfully
	 */
	public static void logPlayerDetailsFetchSuccess() {
		logCount(ECONOMY_EVENTS, "fetchPlayerDetails", "success", null, 1, 0.01);
	}

	
	/**
	 * player details data fetch failed, optional error
	 * @param attemptError
	 */
	public static void logPlayerDetailsFetchFailure(String attemptError) {
		logCount(ECONOMY_EVENTS, "fetchPlayerDetails", "failure", attemptError, 1, 0.01);
	}
	
	
	//Startup Metrics begin//	
	/**
	 * Player data exists for the current user.
	 */
	public static void logStartupExistingUser() {
		logCount(ECONOMY_EVENTS, "startup", "existingUser", null, 1, 0.01);
	}

	/**
	 * First run for the current user.
	 */
	public static void logStartupNewUser() {
		logCount(ECONOMY_EVENTS, "startup", "newUser", null, 1, 0.01);
	}

	/**
	 * Player data exists but does not belong to the current user.
	 */
	public static void logStartupDifferentUser() {
		logCount(ECONOMY_EVENTS, "startup", "differentUser", null, 1, 0.01);
	}

	/**
	 * Player startup initiated; called at the beginning of startup.
	 */
	public static void logStartupInitiated() {
		logCount(ECONOMY_EVENTS, "startup", "initiated", null, 1, 0.01);
	}

	/**
	 * Player startup succeeded.
	 */
	public static void logStartupSuccess() {
		logCount(ECONOMY_EVENTS, "startup", "success", null, 1, 0.01);
	}

	/**
	 * Player startup failed; optional error.
	 * @param attemptError
	 */
	public static void logStartupFailure(String attemptError) {
		logCount(ECONOMY_EVENTS, "startup", "failure", attemptError, 1, 0.01);
	}
	
	
	//logReattemptPurchasesFailure Metrics begin//
	/**
	 * Reattempting purchases failed, optional error
	 * @param attemptError 
	 */
	public static void logReattemptPurchasesFailure(String attemptError) {
		logCount(ECONOMY_EVENTS, "reattemptPurchases", "failure", attemptError, 1, 0.01);
	}
	
	
	//Metrics for economy exceptions begin//
	/**
	 * logClearData
	 */
	public static void logClearData() {
		// Exception metrics use the overload with sample rate 1 and pass a null phylum. The game
		// id and SKU id therefore fill the phylum and class slots.
		logCount(ECONOMY_EXCEPTIONS, "clearData", null, null, 1);
	}
	
	/**
	 * Metrics to track all the force adjustments needed when applying info from /sync to existing data
	 */
	public static void logAfterVirtualTransactionAdjustmentNeeded() {
		logCount(ECONOMY_EXCEPTIONS, "virtualTransactionAdjustment", null, null, 1);
	}
	
	/**
	 * Metrics to track if there was ever a time where the manager wasn't started
	 */
	public static void logManagerNotStarted() {
		logCount(ECONOMY_EXCEPTIONS, "managerNotStarted", null, null, 1);
	}
	
	/**
	 * Metrics to track the following: manager detects that server auth and server version of currencies are out of sync
	 */
	public static void logOutOfSyncError() {
		logCount(ECONOMY_EXCEPTIONS, "outOfSyncError", null, null, 1);
	}
	
	/**
	 * Metrics to track sync timeout
	 */
	public static void logSyncTimeout() {
		logCount(ECONOMY_EXCEPTIONS, "syncTimeout", null, null, 1);
	}
	
	
	/**
	 * Metrics to track parseError
	 * @param parseErrorType
	 */
	public static void logParseError(String parseErrorType) {
		logCount(ECONOMY_EXCEPTIONS, "parseError", parseErrorType, null, 1);
	}

	
	/**
	 * Metrics to track signatureErrorType
	 * @param signatureErrorType
	 */
	public static void logSignatureError(String signatureErrorType) {
		logCount(ECONOMY_EXCEPTIONS, "signatureError", signatureErrorType, null, 1);
	}

	
	/**
	 * Metrics to track databaseInitializationError
	 */
	public static void logDatabaseInitializationError() {
		logCount(ECONOMY_EXCEPTIONS, "databaseInitializationError", null, null, 1);
	}
	
	
	//UI screen flow metrics begins here  
	/**
	 * Metrics to track Screen initiated by the player
	 */
	public static void LogScreenInitiated() {
		// Screen, restore and real money purchase metrics use the rate-1 overload, so each log
		// counts once.
		logCount(ECONOMY_EVENTS, "screen", "initiated", null, 1);
	}

	
	/**
	 * Metrics to track Screen is shown to the player
	 */
	public static void LogScreenSuccess() {
	    logCount(ECONOMY_EVENTS,"screen", "success", null, 1);
	}

	
	/**
	 * Metrics to track a screen failure, optional error
	 * @param attemptError 
	 */
	public static void LogScreenFailure(String attemptError) {
	    logCount(ECONOMY_EVENTS, "screen", "failure", attemptError, 1);
	}
	
	
	//Virtual Transaction metrics begins here  
	/**
	 * logVirtualTransactionInitiated
	 */
	public static void logVirtualTransactionInitiated(VirtualTransactionType virtualTransactionType) {
		// This default is returned only if a constant has no case below. A null argument throws
		// NullPointerException at the switch.
		String transactionType = "General";
		
		switch(virtualTransactionType) {
			case PURCHASE:
				transactionType = "Purchase";
				break;
			case GIFT:
				transactionType = "Gift";
				break;
			case SPEND:
				transactionType = "Spend";
				break;
			case REWARD:
				transactionType = "Reward";
				break;
			case GENERAL:
				transactionType = "General";
				break;
			case EXCHANGE:
				transactionType = "Exchange";
				break;
		}
		
		// The transaction label goes into the class slot. That pushes the game id to family and
		// the SKU id to genus.
		logCount(ECONOMY_EVENTS, "virtualTransaction", "initiated", transactionType, 1, 0.01);
	}

	/**
	 * logVirtualTransactionRejected
	 */
	public static void logVirtualTransactionRejected() {
		logCount(ECONOMY_EVENTS, "virtualTransaction", "rejected", null, 1, 0.01);
	}

	/**
	 * logVirtualTransactionInsufficientFunds - Metrics to track currency transactions that are initiated by player but the player does not have enough currency to commit the operation.
	 */
	public static void logVirtualTransactionInsufficientFunds() {
		// The failure reason is a fixed string in the class slot, not a caller-supplied error.
		logCount(ECONOMY_EVENTS, "virtualTransaction", "failure", "insufficientFunds", 1, 0.01);
	}

	/**
	 * logVirtualTransactionTooLarge - Metrics to track currency transactions that are rejected by the SDK because the amount is over the max allowed.
	 */
	public static void logVirtualTransactionTooLarge() {
		logCount(ECONOMY_EVENTS, "virtualTransaction", "failure", "tooLarge", 1, 0.01);
	}

	/**
	 * logVirtualTransactionWarning
	 */
	public static void logVirtualTransactionWarning() {
		logCount(ECONOMY_EVENTS, "virtualTransaction", "warning", null, 1, 0.01);
	}

	/**
	 * logVirtualTransactionSuccess - Metrics to track successfully queued/committed VirtualTransactions.
	 */
	public static void logVirtualTransactionSuccess() {
		logCount(ECONOMY_EVENTS, "virtualTransaction", "success", null, 1, 0.01);
	}
	
	
	//Purchase restore metrics begin//
	/**
	 * logPurchaseRestoreInitiated
	 */
	public static void logPurchaseRestoreInitiated() {
		logCount(ECONOMY_EVENTS, "restorePurchases", "initiated", null, 1);
	}

	/**
	 * logPurchaseRestoreFailure
	 * @param attemptError
	 */
	public static void logPurchaseRestoreFailure(String attemptError) {
		logCount(ECONOMY_EVENTS, "restorePurchases", "failure", attemptError, 1);
	}
	
	/**
	 * logPurchaseRestoreCompleted
	 */
	public static void logPurchaseRestoreCompleted() {
		logCount(ECONOMY_EVENTS, "restorePurchases", "completed", null, 1);
	}


	//RealMoneyPurchase metrics begin//
	/**
	* Metrics to track attempt by player to make a purchase.
	*/
	public static void logRealMoneyPurchaseInitiated() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "initiated", null, 1);
	}

	/**
	 * Metrics to track found purchase
	 */
	public static void logRealMoneyPurchaseHandle() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "handle", null, 1);
	}

	/**
	 * Metrics to track reinitiating purchase
	 */
	public static void logRealMoneyPurchaseRetryHandle() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "retryHandle", null, 1);
	}

	/**
	 * Metrics to track successful receipt verification
	 */
	public static void logRealMoneyPurchaseSuccess() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "success", null, 1);
	}

	/**
	 * Metrics track failed real money purchase
	 * @param attemptError 
	 */
	public static void logRealMoneyPurchaseFailure(String attemptError) {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "failure", attemptError, 1);
	}

	/**
	 * Metrics track warning in verifying transaction state
	 */
	public static void logRealMoneyPurchaseWarning() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "warning", null, 1);
	}

	/**
	 * Metrics to track that receipt verification has finished
	 */
	public static void logRealMoneyPurchaseFinished() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "finished", null, 1);
	}

	/**
	 * Metrics to track cancelled
	 */
	public static void logRealMoneyPurchaseCancelled() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "cancelled", null, 1);
	}

	/**
	 * Metrics to track receiptRejected
	 */
	public static void logRealMoneyPurchaseReceiptRejected() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "receiptRejected", null, 1);
	}

	/**
	 * Metrics to track screenRejected
	 */
	public static void logRealMoneyPurchaseScreenRejected() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "screenRejected", null, 1);
	}
	
	
	/**
	 * Metrics to track callPaymentProcessor
	 */
	public static void LogRealMoneyPurchaseCallPaymentProcessor() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "callPaymentProcessor", null, 1);
	}
	
	
	/**
	 * Metrics to track successPendingGrant in RealMoneyPurchase
	 */
	public static void LogRealMoneyPurchaseSuccessPendingGrant() {
		logCount(ECONOMY_EVENTS, "realMoneyPurchase", "successPendingGrant", null, 1);
	}

	
	//===========================================================================================================================================================
	
	//Track screen metrics begins here//
	/**
	 * Log a counter using track with a sample rate of 1
	 * @param counter The log's counter (economyEvent/economyExceptions)
	 * @param kingdom The log's kingdom
	 * @param phylum The log's phylum
	 * @param classParam The log's class
	 * @param value The log's value
	 */
	private static void logCount(String counter, String kingdom, String phylum, String classParam, int value) {
		// With a rate of 1, the server counts each log as exactly "value".
		logCount(counter, kingdom, phylum, classParam, value, 1);
	}
	
	
	/**
	 * Log a counter using track
	 * @param counter - economyEvent/economyExceptions
	 * @param kingdom - 
	 * @param phylum - 
	 * @param classParam - 
	 * @param value - Value of the event
	 * @param sampleRate - You can use this value to tell the server not to count logs normally but to scale them up or down to reflect mobile usage.  The safest value is "1" which implies logs are counted as "value" specifies.  Values between "0-1" imply a % discount on usage, e.g. a "0.1" sample rate implies that 1 impression was equivalent to 10 logs.  Values above "1" imply a multiplier on usage, e.g. a 2.0 sample rate implies that the 1 impression was equivalent to 2 logs.
	 */
	private static void logCount(String counter, String kingdom, String phylum, String classParam, int value, double sampleRate) {
		// Only the NONE and SMOKE environments send anything, and only when a token is set. Every
		// other environment returns before a payload is built.
		if((EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.NONE) || (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.SMOKE)) {
			if(EconomyConfiguration.sharedConfiguration().getToken() == null) {
				EconomyLog.i(LOG_TAG, "Track call cannot be made without token");
				return;
			}
		} else {
			EconomyLog.i(LOG_TAG, "Track not enabled for Staging DAPI or Development");
			return;
		}
		
		int gameId = EconomyConfiguration.sharedConfiguration().getGameId();
		int gameSkuId = EconomyConfiguration.sharedConfiguration().getGameSkuId();
		Economy.Snid overrideSnid = EconomyConfiguration.sharedConfiguration().getSnid();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(VALUE, String.valueOf(value));
		map.put(SAMPLE_RATE, String.valueOf(sampleRate));
		map.put(KINGDOM, kingdom);

		// The game id and SKU id always take the two levels below the last non-null one. For
		// example, logClearData gives kingdom "clearData", phylum gameId and class gameSkuId.
		// logCatalogFetchInitiated gives phylum "initiated", class gameId and family gameSkuId. A
		// class value pushes them to family and genus. A null phylum ignores classParam.
		if (phylum == null) {
			// Top level class is the host game id
			map.put(PHYLUM, String.valueOf(gameId));
			map.put(CLASS, String.valueOf(gameSkuId));
		} else if (classParam == null) {
			// Second level class is the host game id and the third level is the gameSkuId
			map.put(PHYLUM, phylum);
			map.put(CLASS, String.valueOf(gameId));
			map.put(FAMILY, String.valueOf(gameSkuId));
		} else {
			// Third level class is the host game id and the fourth level is the gameSkuId
			map.put(PHYLUM, phylum);
			map.put(CLASS, classParam);
			map.put(FAMILY, String.valueOf(gameId));
			map.put(GENUS, String.valueOf(gameSkuId));
		}
		
		map.put(COUNTER, counter);
		map.put(CLIENT_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		// Map values must not be null, so a missing snid is replaced with a fixed default.
		map.put(OVERRIDE_SNID, (overrideSnid == null) ? String.valueOf(22) :  overrideSnid.toString());// Cannot have a null value
		map.put(CLIENT_ID, String.valueOf(3));
		
		// This debug line is written before the snid check, so excluded sessions still log the
		// payload locally.
		EconomyLog.d("TrackHelper Dictionary: ", map.toString());
		
		// GWF, OMGPOP and null-snid sessions are dropped here, after the map is built, and nothing
		// is sent to Track for them.
		if((EconomyConfiguration.sharedConfiguration().getSnid() == Economy.Snid.GWF) || (EconomyConfiguration.sharedConfiguration().getSnid() == Economy.Snid.OMGPOP) || (EconomyConfiguration.sharedConfiguration().getSnid() == null)) {
			EconomyLog.i(LOG_TAG, "Track call cannot be for gwf or omgpop session");
			return;
		} 
		
		EconomyTrack.logCount(counter, new JSONObject(map));
	}
}
