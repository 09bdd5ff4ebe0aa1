package com.meldelix.sdk.economy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;

import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilder;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilderManager;
import com.meldelix.sdk.economy.exception.AccountDataNotAvailableException;
import com.meldelix.sdk.economy.listener.ApplyCouponListener;
import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.RealMoneyPurchaseHistoryListener;
import com.meldelix.sdk.economy.listener.ScreenPurchaseListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.localstorage.GameConfigData;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.TransactionRecord.Status;
import com.meldelix.sdk.economy.periodicTasks.PeriodicCounterSender;
import com.meldelix.sdk.economy.periodicTasks.PeriodicEventSender;
import com.meldelix.sdk.economy.periodicTasks.PeriodicSyncTask;
import com.meldelix.sdk.economy.periodicTasks.PeriodicTaskManager;
import com.meldelix.sdk.economy.periodicTasks.PeriodicTransactionSender;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.stores.StoreFront;
import com.meldelix.sdk.economy.stores.amazon.AmazonStoreFront;
import com.meldelix.sdk.economy.stores.cn360.Cn360StoreFront;
import com.meldelix.sdk.economy.stores.google.GooglePlayStoreFront;
import com.meldelix.sdk.economy.util.AdditionalCurrencyGranter;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConfiguration.NetworkMode;
import com.meldelix.sdk.economy.util.EconomyConstants;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.Profiler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main interface to the Economy SDK. The functionality provided includes:
 * <ul><li>Game level configuration</li>
 * <li>Startup, synchronization and merges</li>
 * <li>Catalog, currencies and goods</li>
 * <li>Virtual transactions, transfers and gifts</li>
 * <li>Real money purchases and restoring non-consumable purchases</li>
 * <li>Transaction and purchase history</li>
 * <li>Player messages, counters and custom attributes</li>
 * </ul>
 *
 */
public class EconomyManager {
    private static final String MANAGER_INIT = "EconomyManager.initialize";
    private static final String FETCH_CATALOG = "EconomyManager.fetchCatalog";
    private static final String FETCH_CURRENCIES_AND_GOODS = "EconomyManager.fetchCurrenciesAndGoods";
    private static final String FETCH_PLAYER = "EconomyManager.fetchUserAcountData";
    private static final String FETCH_CUSTOM_ATTRIBUTES = "EconomyManager.fetchCustomAttributes";
    private static final String STORE_CUSTOM_ATTRIBUTES = "EconomyManager.storeCustomAttributes";
    
    private static final String LOG_TAG = EconomyManager.class.getSimpleName();
    
    /**
     * This starts as true and is set to true again by stop(). It is false only between a
     * successful sync and the next stop, and the startup check tests it.
     */
    private volatile boolean mNeedToReSyncPlayerData = true;
    /**
     * This is true while a startup, merge or retry fetch is in flight.
     */
    private final AtomicBoolean mFetchingStartupData = new AtomicBoolean(false);
    
    private PeriodicTransactionSender mPeriodicTransactionSender;
    private PeriodicEventSender mPeriodicEventSender;
    private PeriodicSyncTask mPeriodicSyncTask;
    private StoreFront mStoreFront;
    private Profiler mProfiler = DefaultProfiler.getInstance();
    
    private static EconomyManager mInstance = null;
    private EconomyListener mPrimaryListener;
    
    /**
     * This holds transaction identifiers seen once under duplicate IAP handling.
     */
    private Set<String> mDuplicateSeenTransactions = new HashSet<String>();
    
    private Context mContext;
    /**
     * An empty string means no catalog version is known yet.
     */
    private String mLastSeenCatalogVersion = "";
    
    private boolean mAllowsOfflineAccountCreation = false;
    /**
     * This is set by accountSynced. It is true after an offline-created account, or after a forced
     * fetch that failed over cached data.
     */
    private boolean mDidOfflineAccountCreation = false;
   
    private Map<String, Long> mInitialCurrencyGrants;
    private Map<String, Integer> mInitialGoodGrants; 
    private List<String> mCurrencyCodes;
    
    /**
     * Source of game installation.
     */
    public static enum InstallationSource {
        /**
         * Installed from the Google Play Store
         */
        GOOGLE_PLAY_STORE,
        /**
         * Installed from the Amazon App Store
         */
        AMAZON_APP_STORE,
        /**
         * Installed from the Apple App Store
         */
        APPLE_APP_STORE,
        /**
         * Installed from the CN360 Store
         */
        CN_360
    }
    
    /**
     * Test environment. Used to switch service environments (smoke, staging, development). 
     * NONE will return the service to normal app config operation.
     */
    public static enum TestEnvironment {
    	NONE,
    	SMOKE,
    	STAGING,
    	STAGING_HTTP_DIRECT,
    	DEVELOPMENT,
    	STAGING_HYBRID,
    	SMOKE_HYBRID
    }
    
    /**
     * Wraps the game's listener. Every callback is handed to a new thread, so the game's code
     * never runs on the caller's thread. Two callbacks fired back to back may reach it in either
     * order. Some callbacks also log a tracking event first.
     */
    private class MobileEconomyListenerProxy implements EconomyListener {
        
        private final EconomyListener mListener;
        
        public MobileEconomyListenerProxy(EconomyListener listener) {
            mListener = listener;
        }
        
        @Override
        public boolean handlePurchase(final RealMoneyPurchase purchase, final String economyDigest, final Map<String, String> additionalDetails) {
            
        	// The wrapped listener may block, so it runs on its own thread. When it returns true,
        	// the purchase is finished through the shared manager.
        	new Thread( new Runnable() {
                @Override
                public void run() {
                    if (mListener.handlePurchase(purchase, economyDigest, additionalDetails)) {
                        EconomyManager.getSharedManager().finishPurchase(purchase);
                    }
                }
            }).start();
        	
        	// False is returned at once, because the wrapped listener's answer is known only later
        	// on the background thread. Finishing happens above, not through this return value.
        	return false;
        }
        
        @Override
        public void onPurchaseCancel(final String itemSku, final Map<String, String> additionalDetails) {
        	new Thread( new Runnable() {
                @Override
                public void run() {
                	EconomyTrackHelper.logRealMoneyPurchaseCancelled();
                    mListener.onPurchaseCancel(itemSku, additionalDetails);
                }
            }).start();
        }
        
        @Override
        public void onPurchaseError(final String itemSku, final EconomyErrorCode errorCode, final String message) {
        	new Thread( new Runnable() {
                @Override
                public void run() {
                	EconomyTrackHelper.logRealMoneyPurchaseFailure(errorCode.toString());
                    mListener.onPurchaseError(itemSku, errorCode, message);
                }
            }).start();
        }
        
        @Override
        public void onPurchaseFinished(final RealMoneyPurchase purchase) {
        	new Thread( new Runnable() {
                @Override
                public void run() {
                    mListener.onPurchaseFinished(purchase);
                }
            }).start();
        }
        
        @Override
        public void onPurchaseSuccessPendingGrant(final String itemSku, final Map<String, String> additionalDetails) {
        	new Thread( new Runnable() {
                @Override
                public void run() {
                	EconomyTrackHelper.logRealMoneyPurchaseSuccess();
                    mListener.onPurchaseSuccessPendingGrant(itemSku, additionalDetails);
                }
            }).start();
        }
        
        @Override
        public void onPurchaseWarning(final String itemSku, final Map<String, String> additionalDetails) {
        	new Thread( new Runnable() {
                @Override
                public void run() {
                    mListener.onPurchaseWarning(itemSku, additionalDetails);
                }
            }).start();
        }
        
        @Override
        public void onRestoreNonConsumablePurchasesError(final EconomyErrorCode errorCode, final String message) {
            new Thread( new Runnable() {
                @Override
                public void run() {
                    mListener.onRestoreNonConsumablePurchasesError(errorCode, message);
                }
            }).start();
        }
        
        @Override
        public void onRestoreNonConsumablePurchasesInitiated() {
        	
            new Thread( new Runnable() {
                @Override
                public void run() {
                    mListener.onRestoreNonConsumablePurchasesInitiated();
                }
            }).start();
        }
        
        @Override
        public void onSync(final boolean fullSync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onSync(fullSync);
                }
            }).start();
        }
        
        @Override
        public void onSyncFailed(final EconomyErrorCode errorCode, final String message) {
            new Thread( new Runnable() {
                @Override
                public void run() {
                    mListener.onSyncFailed(errorCode, message);
                }
            }).start();
        }
        
        @Override
        public void onTransactionFailed(final TransactionRecord transactionRecord, final EconomyErrorCode errorCode, final String message) {
        	new Thread( new Runnable() {
                @Override
                public void run() {
                    mListener.onTransactionFailed(transactionRecord, errorCode, message);
                }
            }).start();
        }
        
        @Override
        public void onTransactionFinished(final TransactionRecord transactionRecord) {
        	new Thread( new Runnable() {
                @Override
                public void run() {
                    mListener.onTransactionFinished(transactionRecord);
                }
            }).start();
        }
        
        @Override
        public void onTransactionWarning(final TransactionRecord transactionRecord) {
        	new Thread( new Runnable() {
                @Override
                public void run() {
                    mListener.onTransactionWarning(transactionRecord);
                }
            }).start();
        }
    }
    
    private EconomyManager() {
       // Forcing instantiation through singleton only.
    }
    
    /**
     * This is a lazy singleton. Synchronizing the getter ensures concurrent first calls share one
     * instance.
     */
    public static synchronized EconomyManager getSharedManager() {
        if (mInstance == null) {
            mInstance = new EconomyManager();
        }
        return mInstance;
    }
    
    /**
     * Acknowledges a player message in memory and persists the acknowledgement in the background.
     * 
     * @param messageCode the code of the message to acknowledge
     * @return the result of acknowledging the message in the in-memory cache
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public boolean acknowledgePlayerMessage(final String messageCode) {
        checkStartupHasFinished();
        // The return value reflects the in-memory cache only. The stored acknowledgement is
        // written later on its own thread, and its outcome is not reported.
        boolean acknowledged = LocalStorage.getInstance().getInMemoryCache().acknowledgePlayerMessage(messageCode);
        new Thread() {
            @Override
            public void run() {
                LocalStorage.getInstance().acknowledgePlayerMessage(messageCode);
            }
        }.start();
        return acknowledged;
    }
    
    /**
     * Enables account creation when the server cannot be reached at startup.
     * See disallowOfflineAccountCreation to disable this
     * 
     * @param currencyCodes the currency codes to create offline
     * @param initialCurrencyGrants the initial balances mapped by currency code
     * @param initialGoodGrants the initial inventory mapped by good code
     */
    public void allowOfflineAccountCreation(List<String> currencyCodes, Map<String, Long> initialCurrencyGrants, Map<String, Integer> initialGoodGrants) {
        mAllowsOfflineAccountCreation = true;
        mInitialCurrencyGrants = initialCurrencyGrants;
        mInitialGoodGrants = initialGoodGrants;
        mCurrencyCodes = currencyCodes;
    }
    
    /**
     * Forgets all identity and data managed by Mobile Economy. This is called only when game wants to
     * wipe the data completely. Game would need to upload the data to Mobile Economy again for it to 
     * be available.
     */
    public void clearAllData() {
        EconomyLog.w(LOG_TAG, "clearMobileEconomyCache called");
        EconomyTrackHelper.logClearData();
        // stop() runs first, halting the periodic tasks and marking the remote service stopped
        // before storage is wiped.
        stop();
        LocalStorage.getInstance().wipeAll();
        RemoteService.getInstance().wipeAll();        
        EconomyTransactionManager.getInstance().clear();
    }
    
    /**
     * Call to terminate the manager. 
     */
    public void close() {
    	EconomyLog.i(LOG_TAG, "Close Economy Manager");
    	stop();
    	mContext = null;
        mPrimaryListener = null;
        LocalStorage.getInstance().onDestroy();
        RemoteService.getInstance().onDestroy();
       
    }
    
	/**
	 * Use this method to commit incurred transactions. In particular, use this to commit local transactions just prior to calling discardLocalTransactions.
	 * This can be called any time after you receive a successful startup call.
	 */
    public void commitIncurredTransactions() {
    	EconomyTransactionManager.getInstance().commitIncurredTransactions(EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint(), true);
    }
    
    /**
	 * Use this function to finish listening to a particular transaction and commit it to your local database. See also commitIncurredTransactions()
	 * 
	 * @param transactionIdentifier The given transaction identifier
	 */
    public void commitTransaction(final String transactionIdentifier) {
    	EconomyTransactionManager.getInstance().commitTransaction(transactionIdentifier);
    }
    
    /**
     * Completely disable logging in the SDK
     */
    public void disableLogging() {
    	EconomyLog.disableLogging();
    }
    
    /**
     * Disable the internal sync timers.
     */
    public void disableTimers() {
        PeriodicTaskManager.getInstance().disableTasks();
    }
    
    /**
     *  Disables account creation when user is offline. 
     *  See allowOfflineAccountCreation to enable this 
     */
    public void disallowOfflineAccountCreation() {
        mAllowsOfflineAccountCreation = false;
        mInitialCurrencyGrants = null;
        mInitialGoodGrants = null;    
        mCurrencyCodes = null;
    }
    
	/**
	 * Use this method to discard local transactions in the case that multi-device offline transaction synchronization is enabled.  In particular, use
	 * this method to discard transactions when ending a batch of transactions to be synchronized with an older player record.
	 * 
	 * @note This method has the side effect of wiping all local data and running startup again
	 * 
	 * @param playerCheckpoint The given player checkpoint to return to
	 * 
	 * @param listener listener for handling success and errors for startup call of this method
	 */
    public void discardLocalTransactions(int playerCheckpoint, final StartupListener listener) {
    	// A negative current checkpoint means startup ran with checkpoints off. Only a warning is
    	// logged then, and a negative playerCheckpoint makes the call do nothing at all.
    	if(EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint() < 0) {
    		EconomyLog.w(LOG_TAG, "Multi-device offline synchronization not enabled, need to startup with checkpoint");
    	} else if(playerCheckpoint >= 0) {
    		checkStartupHasFinished();
			Snid snid = getSnid();
			String zid = getZid();
			String snuid = getSnuid();
			String playerId = getPlayerId();
			// Identity and intervals are read before clearAllData, so they are in hand to restart
			// with. clearAllData also calls stop(), which makes the startup check throw until
			// runStartup finishes.
			long interval = this.mPeriodicSyncTask.mInterval;
			long fullSyncInterval = this.mPeriodicSyncTask.mFullSyncInterval;
			clearAllData();
			runStartup(snid, zid, snuid, playerId, interval, fullSyncInterval, playerCheckpoint, listener);
    	}
    }
    
	/**
	 * Use this method to discard server side transactions in the case that cross-device offline transaction synchronization is enabled.  In particular, use
	 * this method to discard transactions that exist on the server when the last local device to have a record of them doesn't have a record of them any longer.
	 * Local data, such as inventory and balances, persist
	 * 
	 * @param listener listener for handling success and errors for the revert call
	 */
    public void discardServerTransactionsAndCommitIncurred(final GenericRequestListener listener) {
    	if(EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint() < 0) {
    		EconomyLog.w(LOG_TAG, "Multi-device offline synchronization not enabled, need to startup with checkpoint");
    	} else {
    		checkStartupHasFinished();
    		// The checkpoint is captured before the request, so the new track applies to
    		// transactions up to this point. Transactions begun while the request is in flight are
    		// not retagged.
    		final int checkpoint = EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint();
			JSONObject object = new JSONObject();
			try {
				object.put("track", LocalStorage.getInstance().getTrack());
				// The server is sent the last synced checkpoint, which marks where its
				// transactions are discarded from.
				object.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
    		RemoteService.getInstance().revertTransactions(object, new RemoteRequestListener() {

				@Override
				public void onError(int status, String message, JSONObject result) {
					if (listener != null) {
						String errorCode = null;
						if (result != null) {
							errorCode = result.optString("code", "");
						}
						// A missing error result gives a null errorCode, which falls to the
						// generic communication error. Only INVALID_TRACK_CHECKPOINT wipes all
						// local data.
						if (EqualsUtils.areEqual(errorCode, "INVALID_TRACK_CHECKPOINT")) {
							EconomyManager.this.clearAllData();
							listener.onError(EconomyErrorCode.InvalidRevertCheckpointError, message);
						}
						else {
							listener.onError(EconomyErrorCode.ServerCommunicationError, message);
						}
					}
				}

				@Override
				public void onSuccess(JSONObject result) {
					try {
						if(!result.has("player")) {
							listener.onError(EconomyErrorCode.ParseError, "No player data in response");
						}
						else {
							// The new track goes to local storage, to the in-memory transaction
							// manager and to the stored incurred transactions. This is done before
							// committing, so the committed transactions carry the new track.
							JSONObject playerJson = result.getJSONObject("player");
							int newTrack = playerJson.getInt("track");
							LocalStorage.getInstance().setTrack(newTrack);
							EconomyTransactionManager.getInstance().updateIncurredTransactionsTrack(newTrack, checkpoint);
							LocalStorage.getInstance().updateIncurredTransactionsTrack(newTrack, checkpoint);
							listener.onSuccess();
							// The listener is told of success before the incurred transactions are
							// committed.
							EconomyTransactionManager.getInstance().commitIncurredTransactions(checkpoint, true);
						}
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}					
				}
    		});
    	}
    }
    
    /**
     * Completely enable logging in the SDK
     */
    public void enableLogging() {
    	EconomyLog.enableLogging();
    }
    
    /**
     * Exchange one virtual item (Good) for another.
     * 
     * @param fromItem object representing the virtual item 
     * @param quantity of the item to use for exchange
     * 
     * @return Returns the transaction id of the exchange transaction.
     * 
     * @throws AccountDataNotAvailableException if the account data is not fully initialized
     */
    public String exchangeVirtual(Item fromItem, int quantity) {
        checkStartupHasFinished();

        // Each call takes the next checkpoint before the transaction is created. With checkpoints
        // off, the current checkpoint is pinned to -1 by runStartup.
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().exchangeVirtual(fromItem, quantity, checkpoint, LocalStorage.getInstance().getTrack());
    }

    /**
     * Fetch all custom attributes for all blob keys.  Same as calling <code>fetchCustomAttributes(null, listener)</code>
     * @param listener request callback
     */
    public void fetchAllCustomAttributes(final CustomAttributesListener listener) {
    	fetchCustomAttributes(null, listener);
    }

    /**
     * Fetch catalog data and update the inventory framework with those new items. You should call this when you need to get the 
     * most up-to-date catalog from the server.
     * 
     * @param listener request callback
     */
    public void fetchCatalog(final GenericRequestListener listener) {
    	mProfiler.startProfile(FETCH_CATALOG);
        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CATALOG, "checkStartupHasFinished() has finished");
        mProfiler.checkpoint(FETCH_CATALOG, "checkCatalogMode() has finished");
        EconomyTrackHelper.logCatalogFetchInitiated();
        RemoteService.getInstance().fetchItemCatalog(new RemoteRequestListener() {

            @Override
            public void onError(final int status, final String message, JSONObject result) {
            	EconomyTrackHelper.logCatalogFetchFailure(Integer.toString(status));
				listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                mProfiler.stopProfileAndPrint(FETCH_CATALOG, false);
            }

            @Override
            public void onSuccess(JSONObject result) {
               LocalStorage.getInstance().updateCatalog(result);
               /** @note to support refresh item catalog, need to reload sku cache */
               mStoreFront.updateItemPrices();
               EconomyTrackHelper.logCatalogFetchSuccess();
        	   listener.onSuccess();
               mProfiler.stopProfileAndPrint(FETCH_CATALOG, true);
            }          
		});
    }
    
    /**
     * Fetch supported currencies and their associated goods and store them locally.
     * You will need to pass in a handler to handle when the currency request is completed.
     * 
     * @param listener request callback
     */
    public void fetchCurrenciesAndGoods(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_CURRENCIES_AND_GOODS);
        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkStartupHasFinished() has finished");
        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkCatalogMode() has finished");
        EconomyTrackHelper.logCurrenciesAndGoodsFetchInitiated();
        RemoteService.getInstance().fetchCurrenciesAndGoods(new RemoteRequestListener() {

            @Override
            public void onError(final int status, final String message, JSONObject result) {
            	EconomyTrackHelper.logCurrenciesAndGoodsFetchFailure(Integer.toString(status));
                listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                mProfiler.stopProfileAndPrint(FETCH_CURRENCIES_AND_GOODS, false);
                if (result != null) {
                    handleCatalogVersion(result.optString("catalog_version"));
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    JSONObject currencyJson = result.getJSONObject("virtual_currency_config");
                    List<Currency> newCurrencies = LocalStorage.getInstance().parseCurrency(currencyJson);
                    LocalStorage.getInstance().setCurrencyConfig(newCurrencies);
                    LocalStorage.getInstance().updateGoods(result);
                    EconomyTrackHelper.logCurrenciesAndGoodsFetchSuccess();
                    listener.onSuccess();
                    if (result != null) {
                        handleCatalogVersion(result.optString("catalog_version"));
                    }
                } catch (JSONException e) {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
                mProfiler.stopProfileAndPrint(FETCH_CURRENCIES_AND_GOODS, true);
            }          
        });
    }

    /**
     * Fetch custom attribute values from server for a specified blob key.
     * @param blobKey The service blob key 
     * @param listener request callback
     */
    public void fetchCustomAttributes(final String blobKey, final CustomAttributesListener listener) {
    	
    	JSONObject params = new JSONObject();
    	
    	// A null blobKey sends empty params, which fetchAllCustomAttributes relies on to fetch
    	// every blob key.
    	if (blobKey != null) {	
    		try {
		    	params.put("blobKey", blobKey);
			} catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Problem building JSON params for attribute request");
			}
    	}    	
    	
        RemoteService.getInstance().fetchAllCustomAttributes(params, new RemoteRequestListener() {
            @Override
            public void onError(final int status, final String message, JSONObject result) {
				listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                mProfiler.stopProfileAndPrint(FETCH_CUSTOM_ATTRIBUTES, false);
                if (result != null) {
                    handleCatalogVersion(result.optString("catalog_version"));
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {

                	Map<String, Map<String,String>> customAttributesByBlobKey = new HashMap<String, Map<String,String>> ();
                	JSONObject attrsByBlobJson = result.optJSONObject("custom_attributes");
                	Iterator<String> iter = attrsByBlobJson.keys();

                	while (iter.hasNext()) {
                		String curKey = iter.next();

                		Map <String, String> extractedAttrs = new HashMap<String, String>();

                		// A blob given as an object becomes a key-to-value map. A blob given as an
                		// array becomes its entries as keys with "" values. Blobs of any other
                		// JSON type are left out of the result.
                		if (attrsByBlobJson.get(curKey) instanceof JSONObject){
                			JSONObject attrsFromJson = attrsByBlobJson.optJSONObject(curKey);

                			Iterator<String> _iter = attrsFromJson.keys();

                			while (_iter.hasNext()) {
                				String _curKey = _iter.next();
                				String _curVal = attrsFromJson.optString(_curKey);
                				extractedAttrs.put(_curKey, _curVal);
                			}

                			customAttributesByBlobKey.put(curKey, extractedAttrs);
                		} else if (attrsByBlobJson.get(curKey) instanceof JSONArray){
                			JSONArray attrsFromJson = attrsByBlobJson.getJSONArray(curKey);

                			for (int i =0; i< attrsFromJson.length(); i++){
                				extractedAttrs.put(attrsFromJson.optString(i),"");
                			}

                			customAttributesByBlobKey.put(curKey, extractedAttrs);
                		}
                	}

                	listener.onSuccess(customAttributesByBlobKey);
                	
                    if (result != null) {
                        handleCatalogVersion(result.optString("catalog_version"));
                    }
                } catch (JSONException e) {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
                mProfiler.stopProfileAndPrint(FETCH_CUSTOM_ATTRIBUTES, true);
            }          
		});
    }

    /**
     * Fetch all data related to user's account (inventory, balances, player messages). You need to do this when:
     *
     * <ol>
     *   <li>value is restored from cache and you need to get the latest inventory (as it may differ from cache).</li>
     *   <li>you need to force update all data to the latest version such as updating after an IAP transaction.</li>
     * </ol>
     *
     * @param listener request callback
     */
    public void fetchPlayerDetails(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_PLAYER);
		EconomyTrackHelper.logPlayerDetailsFetchInitiated();
		RemoteService.getInstance().fetchUserAccountData(new RemoteRequestListener() {

            @Override
            public void onError(final int status, final String message, JSONObject result) {
				EconomyTrackHelper.logPlayerDetailsFetchFailure(Integer.toString(status));
				listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                if (result != null) {
                    handleCatalogVersion(result.optString("catalog_version"));
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
            	try {

            		// The signature must verify before the zid or messages are read from the
            		// response.
            		JSONObject playerJson = result.getJSONObject("player");
					PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
					// Unsigned or tampered player data is rejected before anything is stored.
					if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
						EconomyTrackHelper.logSignatureError("playerData");
	                    listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
					} else {
						// As in startup, outstanding local transactions win over the server
						// record. Only the server zid is taken from it.
						if (!EconomyTransactionManager.getInstance().hasTransactions()) {
							EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
							LocalStorage.getInstance().setPlayerData(playerData);
						} else {
							//@note if we have outstanding transactions discard the record fetched from the server.
							EconomyLog.i(LOG_TAG, "Skipping set player data because of outstanding transactions.");
							LocalStorage.getInstance().setServerZid(playerData.getZid());
						}
						
						if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
							EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
						}

						// Player messages are updated even when the player record was skipped
						// above.
						LocalStorage.getInstance().updatePlayerMessages(playerJson);
						
						EconomyTrackHelper.logPlayerDetailsFetchSuccess();
						listener.onSuccess();
                        if (result != null) {
                            handleCatalogVersion(result.optString("catalog_version"));
                        }
					}
                    
                } catch (JSONException e) {
					EconomyTrackHelper.logParseError("player");
                	EconomyLog.e(LOG_TAG, "Could not parse account json properly", e);                	                	
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
            }          
		});
    }

    /**
     * Fetch from the server and return the list of real money purchases made by this player.
     * @param listener  callback for when the transactions are fetched.
     */
    public void fetchRealMoneyPurchaseHistory(final RealMoneyPurchaseHistoryListener listener) {
        checkStartupHasFinished();
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteService.getInstance().fetchRealMoneyPurchases(null, new RemoteRequestListener() {

                    @Override
                    public void onError(final int status, final String message, JSONObject result) {
                        listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            JSONObject playerObj = result.getJSONObject("player");
                            JSONArray transactions = playerObj.getJSONArray("transactions");
                            List<RealMoneyPurchase> transactionRecords = new ArrayList<RealMoneyPurchase>(transactions.length());
                            for (int i = 0; i < transactions.length(); i++) {
                                RealMoneyPurchase record = LocalStorage.parseRealMoneyPurchase(transactions.getJSONObject(i));
                                transactionRecords.add(record);
                            }
                            listener.onSuccess(transactionRecords);
                        } catch (JSONException e) {
                            listener.onError(EconomyErrorCode.ParseError, e.getMessage());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Finish a purchase. If duplicate IAP handling is enabled in the game config, the first call for a
     * transaction only records it as seen and a later call finishes it.
     * 
     * @param purchase  The purchase record you get when you call purchase or when PaymentProcessor fires 
     * on ReceivePurchaseCallback by the payment processor. 
     */
    public void finishPurchase(RealMoneyPurchase purchase) {
    	// With duplicate IAP handling on, the first call for an identifier only records it, and
    	// the purchase is finished on a later call. Nothing here removes identifiers from the set,
    	// so every later call finishes it again. The startup check sits only in the else branch,
    	// so a first call is recorded even before startup.
    	if (EconomyConfiguration.sharedConfiguration().getGameConfig().duplicateHandleIap() && !mDuplicateSeenTransactions.contains(purchase.getTransactionIdentifier())) {
    		mDuplicateSeenTransactions.add(purchase.getTransactionIdentifier());
    	}
    	else {	    
            checkStartupHasFinished();
            LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), Status.FINISHED);
            mStoreFront.finishPurchase(purchase);
    	}
    }
    
    /**
     * Finish a purchase by its transaction identifier.
     * 
     * @param transactionIdentifier The unique transaction identifying the transaction. It must correspond to a {@link RealMoneyPurchase}.
     */
    public void finishPurchase(final String transactionIdentifier) {
        TransactionRecord transactionRecord = LocalStorage.getInstance().getTransactionRecord(transactionIdentifier);

        if(transactionRecord.isRealPurchase()) {
            RealMoneyPurchase purchase = (RealMoneyPurchase) transactionRecord.getPurchase();
            finishPurchase(purchase);
        }
        else {
            Log.e(LOG_TAG, "Could not finishPurchase, since the transactionId does not correspond to a RealMoneyPurchase");
        }
    }

    /**
     * @hide
     * Return the current activity request code
     * 
     * @return Activity activity request code
     */
    public int getActivityRequestCode() {
        // This returns 0 when there is no store front, before initialize or after a source with
        // none.
        return mStoreFront == null ? 0 : mStoreFront.getActivityRequestCode();
    }
    
    /**
     * Get all player messages for the user.
     * 
     * @return List<PlayerMessage> list of all player messages.
     */
    public List<PlayerMessage> getAllPlayerMessages() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getAllPlayerMessages();
    }
    
    /**
     * Get the application version that you initialized at the startup time.
     * You can use it to check if the user is using the updated version of the game.
     * 
     * @return  app version.
     */
    public String getApplicationVersion() {
        return EconomyConfiguration.sharedConfiguration().getGameVersion();
    }

    /**
     * Get the current catalog of item.
     * 
     * @return The catalog in your database.
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public Catalog getCatalog() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCatalog();
    }
    
    /**
     * Get the client receipt hashing key
     * @return client's hashing key
     */
    public String getClientReceiptKey() {
    	return EconomyConfiguration.sharedConfiguration().getClientReceiptKey();
    }
    
    /**
     * Get the cohorts.
     * May be based on cached value.
     * 
     * @return cached list of all cohorts
     */
    public List<Cohort> getCohorts() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCohorts();
    }
    
    /**
     * Get currency data.
     * May be based on cached value.
     * 
     * @return cached data
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public List<Currency> getCurrencies() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCurrencies();
    }
    
    /**
     * Get currency data by currency code.
     * 
     * @param currencyCode
     * @return The currency details of the given currency.
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public Currency getCurrency(String currencyCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCurrency(currencyCode);
    }
    
    /**
     * Get the current checkpoint marker
     * @return The current checkpoint
     */
    public int getCurrentCheckpoint() {
        return EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint();
    }
    
    /**
     * Get all the in-game goods and their quantities. May be based on cached value.
     * 
     * @return Map<String, Integer> keyed by goodCode, whose value is the current quantity in inventory. 
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public Map<String, Integer> getFullInventory() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getInventory();
    }
    
    /**
     * Get the game id
     * @return game id set
     */
    public int getGameId() {
        return EconomyConfiguration.sharedConfiguration().getGameId();
    }
    
    /**
     * Get the game skuid that you are currently using.
     * 
     * @return The game skuid you initialized with.
     */
    public int getGameSkuId() {
        return EconomyConfiguration.sharedConfiguration().getGameSkuId();
    }
    
    /**
     * Get a good object by its goodCode.
     * 
     * @param goodCode
     * @return Good, the good matching the good code provided; may be null
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public Good getGoodByCode(String goodCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getGood(goodCode);
    }
    
    /**
     * Get all goods.
     * 
     * @return List of all goods
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public List<Good> getGoods() {
    	checkStartupHasFinished();
    	return LocalStorage.getInstance().getInMemoryCache().getGoods();
    }
    
    /**
     * Get All goods of the same type.
     * 
     * @param goodType
     * @return List<Good> goods matching the provide goodType; if none found an empty list
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public List<Good> getGoods(final String goodType) {
    	checkStartupHasFinished();
    	List<Good> goods = new ArrayList<Good>();
    	// A null type returns an empty list rather than matching goods whose type is null.
    	if (goodType != null) {
	    	for (Good good: LocalStorage.getInstance().getInMemoryCache().getGoods()) {
	    		if (goodType.equals(good.getType())) {
	    			goods.add(good);
	    		}
	    	}
    	}
    	return goods;
    }
    
    /**
     * Get the expiry for a durable good by code.
     * 
     * @param goodCode
     * @return Date the objects expires; or null
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public Date getInventoryExpiry(String goodCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getInventoryExpiries(goodCode);
    }
    
    /**
     * Get the last seen checkpoint marker
     * @return The last seen checkpoint
     */
    public int getLastSyncedCheckpoint() {
        return EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint();
    }
    
    /**
     * Get transaction history for real money transactions on this device.
     * @param listener The callback for the history
     */
    public void getLocalRealTransactionHistory(final TransactionHistoryListener listener) {
        checkStartupHasFinished();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from local storage is reported as LocalStorageAccessError on
                    // the background thread.
                    List<TransactionRecord> records = LocalStorage.getInstance().getAllRealTransactionRecords();
                    EconomyLog.d(LOG_TAG, "Sending " + records.size() + " transactions to history listener");
                    listener.onSuccess(records);
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not read transaction history from local storage: " + e.getMessage());
                    listener.onError(EconomyErrorCode.LocalStorageAccessError, e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * Get transaction history for virtual transactions on this device.
     * @param listener The callback for the history
     */
    public void getLocalVirtualTransactionHistory(final TransactionHistoryListener listener) {
        checkStartupHasFinished();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<TransactionRecord> records = LocalStorage.getInstance().getAllVirtualTransactionRecords();
                    EconomyLog.d(LOG_TAG, "Sending " + records.size() + " transactions to history listener");
                    listener.onSuccess(records);
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not read transaction history from local storage: " + e.getMessage());
                    listener.onError(EconomyErrorCode.LocalStorageAccessError, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Get the player id that player maps to.
     * 
     * @return player id
     */
    public String getPlayerId() {
        return EconomyConfiguration.sharedConfiguration().getPlayerId();
    }
    
    /**
     * Get one specific player message for the player for the user.
     * 
     * @param messageCode a specific message code 
     * @return PlayerMessage the player message
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public PlayerMessage getPlayerMessage(String messageCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessage(messageCode);
    }

    /**
     * Get one or more player messages for the player for the user.
     * 
     * @param unacknowledgedOnly true to get only those messages that you haven't acknowledged, false to get all player messages
     * @return List<PlayerMessage> of player messages.
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public List<PlayerMessage> getPlayerMessages(boolean unacknowledgedOnly) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(unacknowledgedOnly);
    }
    
    /**
     * Get the properly formatted localized price based on the locale and currency of the store. 
     * 
     * @param incomingAmount the display cost of your item
     * @param currencyCode the currency code for your item
     * @return parsed string
     */
    public String getPriceInStoreLocale (double incomingAmount, String currencyCode) {
    	// The formatter uses the device's default locale, and setCurrency changes only the symbol
    	// and fraction digits. For example, 4.99 with "EUR" gives "€4.99" in a US locale and "4,99
    	// €" in a German one. Currency.getInstance throws for a code it does not know.
    	NumberFormat formatter;
    	formatter = NumberFormat.getCurrencyInstance();
    	java.util.Currency currency = java.util.Currency.getInstance(currencyCode);
    	
    	EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: GOT CURRENCY");
    	
    	if (currency == null)
    	{
    		EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: NULL CURRENCY");
    		EconomyLog.e(LOG_TAG, Double.toString(incomingAmount));
    		EconomyLog.e(LOG_TAG, currencyCode);
    		
    		return Double.toString(incomingAmount) + " " + currencyCode;
    	}
    	else
    	{
    		EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: NOT NULL CURRENCY");
    		String toReturn = "";
    		
    		formatter.setCurrency(currency);
    		EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: AFTER FORMATTER");
    		toReturn = formatter.format(incomingAmount);
				    		
    		EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: RESULT STRING: " + toReturn);
    		
    		return formatter.format(incomingAmount);
    	}   	
    }
    
    /**
     * Get the properly formatted localized price based on the locale and currency of the store. 
     * 
     * @param price price to format
     * @return parsed string
     */
    public String getPriceInStoreLocale(Price price) { 
    	// The store-provided display price is preferred. Formatting from the amount and code
    	// happens only when the store gave none.
    	if (price.getDisplayPrice() != null)
    		return price.getDisplayPrice();
    	else 
    		return getPriceInStoreLocale(price.getPriceAsDouble(), price.getCurrencyCode());
    }
    
    EconomyListener getPrimaryListener() {
        return mPrimaryListener;
    }
    
    /**
     * Push notification contact token.
     * 
     * @return String
     */
    public String getPushNotificationContactToken() {
        return EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken();
    }
    
    /**
     * Get quantity of the item in inventory
     * 
     * @param goodCode
     * @return int, the current quantity in the users inventory
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public int getQuantityInInventory(String goodCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getGoodQuantity(goodCode);
    }
    
    /**
     * Get server time approximate to now, computed from the client clock and the stored server time offset.
     *
     * @return the current approximate server calculated date
     */
    public Date getServerTime() {
        // The offset is added to the client clock. For example, a client time of 1000000 ms and an
        // offset of -2000 ms give 998000 ms.
        long serverTimeOffset = LocalStorage.getInstance().getServerTimeOffset();
        long currentClientTime = System.currentTimeMillis();
        return new Date(currentClientTime + serverTimeOffset);
    }
    
    /**
     * Get server generated ZID.
     * @return server ZID
     */
    public String getServerZid() {
        return LocalStorage.getInstance().getServerZid();
    }
    
    /**
     * Get the snid used for creating player data, if it's set.
     * 
     * @return the snid
     */
    public Snid getSnid() {
        return EconomyConfiguration.sharedConfiguration().getSnid();
    }
    
    /**
     * Get the snuid used for creating player data, if it's set.
     * 
     * @return the snuid, or null if it's not set.
     */
    public String getSnuid() {
        return EconomyConfiguration.sharedConfiguration().getSnuid();
    }
    
    /**
     * @hide
     * Should never be exposed unless we want to write our own custom code against store purchase flow
     * @return
     */
    StoreFront getStoreFront() {
    	return mStoreFront;
    }
    
    /**
     * Get the latest known balances.
     * May be based on cached value.
     * 
     * @param currencyCode
     * @return Returns the current balance for the user.
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public long getVirtualBalance(String currencyCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalance(currencyCode);
    }
    
    /**
     * Get the virtual balance bought with real money.
     * 
     * @param currencyCode
     * @return Return the balance bought with real money.
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public long getVirtualBalanceFromRealSpend(String currencyCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalanceFromRealSpend(currencyCode);
    }
    
    /**
     * Get the latest known balances.
     * May be based on cached value.
     * 
     * @return Map<String, Long> balances mapped by currency codes.
     * 
     * @throws AccountDataNotAvailableException when account is not initialized
     */
    public Map<String, Long> getVirtualBalances() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalances();
    }
    
    /**
     * Get all the balances bought with real money.
     * 
     * @return Map<String, Long> mapped by currency code.
     */
    public Map<String, Long> getVirtualBalancesFromRealSpend() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalancesFromRealSpend();
    }
    
    /**
     * Get the player's zid if present.
     * 
     * @return ZID of the player. Or null if it is not known.
     */
    public String getZid() {
        return EconomyConfiguration.sharedConfiguration().getZid();
    }
    
    /**
     * Grant additional good to the player in his/her inventory.  
     * 
     * <br><i>IMPORTANT: Transaction is not committed immediately to the server.</i>
     *
     * @param reason The transaction reason
     * @param goodCode  the code of the good
     * @param quantity  the good quantity to get
     */
    public void grantGood(final String reason, String goodCode, int quantity) {
        EconomyTransactionManager.getInstance().grantGood(reason, goodCode, quantity);
    }
    
    /**
     * Grants a good for a given duration.
     * 
     * <br><i>IMPORTANT: Transaction is not committed immediately to the server.</i>
     * 
     * @param reason The transaction reason
     * @param goodCode store good to grant      
     * @param duration duration to grant the good for 
     */
    public void grantGoodForDuration(final String reason, String goodCode, long duration) {
    	EconomyTransactionManager.getInstance().grantGoodForDuration(reason, goodCode, duration);
    }
    
    /**
     * Grant additional virtual currency to the player.  
     * 
     * <br><i>IMPORTANT: Transaction is not committed immediately to the server.</i>
     *
     * @param reason The transaction reason
     * @param currencyCode  the code of the currency
     * @param amount  the credits amount to add
     */
    public void grantVirtualCurrency(final String reason, String currencyCode, long amount) {
        EconomyTransactionManager.getInstance().grantVirtualCurrency(reason, currencyCode, amount);
    }
    
    /**
     * @hide Passes an activity result on to the store front
     * @param requestCode
     * @param resultCode
     * @param data data in intent
     * @return false if there is no store front, otherwise the store front's result
     * 
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mStoreFront == null ? false : mStoreFront.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 
     * Checks the catalog version to determine if a new catalog is available. 
     * 
     * @param catalogVersion
     */
    public void handleCatalogVersion(String catalogVersion) {
        // The first version seen, or the first after a reset to "", is only recorded. For example,
        // with nothing recorded, "7" is stored and nothing is fetched. A later "7" does nothing,
        // and a later "8" triggers a catalog fetch.
        if (mLastSeenCatalogVersion == null || mLastSeenCatalogVersion.equals("")) {
            EconomyLog.i(LOG_TAG, "Initial catalog version: " + catalogVersion);
            mLastSeenCatalogVersion = catalogVersion;
            return;
        }
        if (mLastSeenCatalogVersion.equals(catalogVersion)) {
            return;
        }
        mLastSeenCatalogVersion = catalogVersion; //Set this before we call fetchCatalog, even if fetchCatalog fails.

        // The new version is already recorded, so a change seen while resync is pending is not
        // fetched later, once sync completes.
        if (mNeedToReSyncPlayerData) {
            EconomyLog.i(LOG_TAG, "New catalog version: " + catalogVersion + ", not updating because need resync.");
            return;
        }
        
        EconomyLog.i(LOG_TAG, "New catalog version: " + catalogVersion + ", updating catalog");
        
        // fetchCatalog runs its own startup check. The new thread keeps the request off the thread
        // of the response that carried the version.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EconomyManager.getSharedManager().fetchCatalog(new GenericRequestListener() {
                    @Override
                    public void onError(EconomyErrorCode errorCode, String message) {
                        EconomyLog.i(LOG_TAG, "Update catalog failed: " + message);
                    }
                    
                    @Override
                    public void onSuccess() {
                        EconomyLog.i(LOG_TAG, "Update catalog succeeded.");
                    }    
                });
            }
        }).start();
    }
    
    /**
     * Check if the EconomyManager was initialized with an application context.
     * 
     * @return true if the if the EconomyManager was initialized.
     */
    public boolean hasInitialized() {
    	return mContext != null;
    }
    
    /**
     * Check if the EconomyManager has finished startup and has account data.
     * 
     * @return true if startup has synced and cached data is available.
     */
    public boolean hasStarted() {
    	// Both conditions are needed: the sync flag is cleared and the cache holds data.
    	return !mNeedToReSyncPlayerData && hasData(); 
    }
    
    /**
     * Called to check if there are unacknowledged player messages.
     *
     * @return true if they are any unacknowledged player messages, otherwise false.
     * @throws AccountDataNotAvailableException thrown if the account is not initialized
     */
    public boolean hasUnacknowledgedPlayerMessages() 
    {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().hasUnacknowledgedPlayerMessages();
    }
    
    /**
     * Increment a user behavior counter
     * 
     * @param counterName The code of the counter to increment
     * @param counterVal The val to increment the counter by 
     */
    public void incrementCounter(String counterName, int counterVal) {
    	EconomyLog.i(LOG_TAG, "counter :: Increment counter " +counterName + " with val " + counterVal);
	    Date date = new Date();
    	Counter counter = new Counter(counterName,counterVal, date);
    	EconomyLog.i(LOG_TAG, "counter :: Date is " + date.toString());
    	// The counter is only added to the in-memory cache, and there is no startup check.
    	LocalStorage.getInstance().getInMemoryCache().addCounter(counter);
    }
    
    /**
     * Increment a user behavior counter 
     * 
     * @param counterName The code of the counter to increment
     * @param counterVal The val to increment the counter by 
     * @param counterDate The date of the counted behavior
     */
    public void incrementCounter(String counterName, int counterVal, Date counterDate) {
    	Counter counter = new Counter(counterName, counterVal, counterDate);
    	EconomyLog.i(LOG_TAG, "counter :: Increment counter " +counterName + " with val " + counterVal);
    	EconomyLog.i(LOG_TAG, "counter :: Date is " + counterDate.toString());
    	LocalStorage.getInstance().getInMemoryCache().addCounter(counter);
    }
    
    /**
     * Incur a transaction.
     * 
     * @param identifier The given identifier of the transaction to incur
     */
    public void incurTransaction(String identifier) {
    	EconomyTransactionManager.getInstance().incurTransaction(identifier);
    }
    
    /**
     * You need to call initialize first before you can use most of the functions in the mobile economy. 
     * 
     * @param applicationContext the context; its application context is used. Cannot be null.
     * @param listener the primary listener
     * @param gameVersion should be in the correct format. The preferred/recommended format is to use x.y.z format where x, y, and z are integers.
     * @param gameId is the game id
     * @param gameSkuId is game sku id
     * @param installationSource the store the game was installed from
     * @param clientReceiptKey the client receipt hashing key
     */
    public void initialize(Context applicationContext, EconomyListener listener, String gameVersion, int gameId, int gameSkuId, InstallationSource installationSource, String clientReceiptKey) {
    	EconomyLog.i(LOG_TAG, "Initializing the Economy Manager - AAAAAAAA");
        mProfiler.startProfile(MANAGER_INIT);
        if (applicationContext == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        // Only one initialize is allowed while a context is held. close() and onDestroy() clear
        // mContext, after which initialize may run again.
        if (mContext != null) {
            throw new IllegalStateException("Cannot initialize mobile economy manager more than once.");
        }
        mContext = applicationContext.getApplicationContext();
        mPrimaryListener = new MobileEconomyListenerProxy(listener);
        
        // The manifest meta-data is optional. A missing key leaves the config's public key unset.
        // An app with no meta-data bundle makes ai.metaData null and lands in the
        // NullPointerException branch.
        try {
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			String googlePlayBase64EncodedPublicKey = aBundle.
					getString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
			if (googlePlayBase64EncodedPublicKey != null){
				EconomyLog.i(LOG_TAG, "Google Play Public Key is " +googlePlayBase64EncodedPublicKey);
				EconomyConfiguration.sharedConfiguration().setGooglePlayBase64EncodedPublicKey(googlePlayBase64EncodedPublicKey);
			}
			
		} catch (NameNotFoundException e) {
			EconomyLog.w(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			// if it's null pointer exception something is wrong with the app manifest
			EconomyLog.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
       
        EconomyConfiguration.sharedConfiguration().initialize(gameVersion, gameId, gameSkuId, installationSource, clientReceiptKey);
        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyConfiguration.initialize");
        // The switch uses the installation source as stored by EconomyConfiguration, not the
        // argument directly. Choosing the Apple source throws here, after the context and listener
        // are already set.
        switch (EconomyConfiguration.sharedConfiguration().getInstallationSource()) {
        case GOOGLE_PLAY_STORE:
            mStoreFront = new GooglePlayStoreFront();
            break;
        case AMAZON_APP_STORE:
            mStoreFront = new AmazonStoreFront();
            break;
        case APPLE_APP_STORE:
            throw new RuntimeException("Apple is not supported on Android");
        case CN_360:
        	mStoreFront = new Cn360StoreFront();
        	break;
        default:
            break;
        }
        // The store front gets the proxy, so purchase callbacks from it reach the game on
        // background threads.
        mStoreFront.initialize(mContext, mPrimaryListener);
        EconomyLog.i(LOG_TAG, "counter :: Initialize economy manager!!");
        // The periodic tasks are only registered here. They start when accountSynced first runs
        // after startup.
        mPeriodicTransactionSender = new PeriodicTransactionSender();
        PeriodicTaskManager.getInstance().addTask(mPeriodicTransactionSender);
        mPeriodicEventSender = new PeriodicEventSender();
        PeriodicTaskManager.getInstance().addTask(mPeriodicEventSender);
        mPeriodicSyncTask = new PeriodicSyncTask();
        PeriodicTaskManager.getInstance().addTask(mPeriodicSyncTask);
        PeriodicTaskManager.getInstance().addTask(new PeriodicCounterSender());
        
        // The remote service and local storage take the application context from above, not the
        // one passed in.
        RemoteService.getInstance().initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished RemoteService.initialize");
        LocalStorage.getInstance().initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished LocalStorage.initialize");
        EconomyTrackHelper.initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyTrackHelper.initialize");
        mProfiler.stopProfileAndPrint(MANAGER_INIT, true);
    }
    
    /**
     * Same as isInAirplaneMode.
     * @return  true if airplane mode is enabled.  False otherwise.
     */
    public boolean isAirplaneMode() {
        return RemoteService.getInstance().isAirplaneMode();
    }
    
    /**
     * @return  true if airplane mode is enabled.  False otherwise.
     */
    public boolean isInAirplaneMode() {
        return RemoteService.getInstance().isAirplaneMode();
    }
    
    /**
     * Updates a user login after a merge.
     * @param snid The snid
     * @param zid The zid
     * @param playerId The player id
     * @param token Auth token
     * @param listener The callback
     */
    public void merge(Snid snid, String zid, String playerId, String token, final StartupListener listener) {
        // stop() makes the startup check throw until the merge has synced.
        stop();
        EconomyConfiguration.sharedConfiguration().setOtherSnidZidPlayerIdAndToken(snid, zid, playerId, token);
        runMerge(listener);
    }
  
    /**
     * Call this when you want to completely tear down your app.
     */
    public void onDestroy() {
    	// This resets the startup flags as well, so a fresh initialize and startup can run
    	// afterwards.
    	if (mStoreFront != null) {
    		mStoreFront.onDestroy();
    	}
    	PeriodicTaskManager.getInstance().stopTasks();
    	mContext = null;
        mFetchingStartupData.set(false);
        mNeedToReSyncPlayerData = true;
        LocalStorage.getInstance().onDestroy();
        EconomyConfiguration.sharedConfiguration().onDestroy();
        RemoteService.getInstance().onDestroy();
        
    }
    
    /**
     * Updates the runtime timer values with whatever we got back from the server
     */
    public void overrideDefaultRuntimeValues() {
    	GameConfigData gameConfig = EconomyConfiguration.sharedConfiguration().getGameConfig();
    	// Only values that differ from the built-in defaults are pushed. This needs initialize to
    	// have created the senders.
    	if (gameConfig.getTransactionSenderInterval() != EconomyConstants.DefaultRuntimeValues.TRANSACTION_SENDER_INTERVAL) mPeriodicTransactionSender.resetInterval(gameConfig.getTransactionSenderInterval());
    	if (gameConfig.getVirtualTransactionsMaxBatchSize() != EconomyConstants.DefaultRuntimeValues.TRANSACTION_MAX_BATCH_SIZE) EconomyTransactionManager.getInstance().OverrideTransactionMaxBatchSize(gameConfig.getVirtualTransactionsMaxBatchSize());
    	if (gameConfig.getVirtualTransactionsQueueSendTrigger() != EconomyConstants.DefaultRuntimeValues.TRANSACTION_QUEUE_SEND_TRIGGER) EconomyTransactionManager.getInstance().OverrideTransactionQueueSendTrigger(gameConfig.getVirtualTransactionsQueueSendTrigger());
    	if (gameConfig.eventSenderInterval() != EconomyConstants.DefaultRuntimeValues.EVENT_SENDER_INTERVAL) mPeriodicEventSender.resetInterval(gameConfig.eventSenderInterval());
    }
    
 	/**
	 * Prepare an incentive.  
	 * 
	 * @param item 
	 * @param xData Can be null if none needed.
	 * @throws AccountDataNotAvailableException if the account data is not fully initialized
	 * @throws IllegalArgumentException if the item not valid
	 * 
	 */
	public void prepareIncentive(Item item, JSONObject xData, final GenericRequestListener listener) {
    	checkStartupHasFinished();
    	
    	if (item == null || item.getSku() == null) {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }
    	JSONObject incData = getIncentiveData(item.getSku(), item.getVariantCode(), xData);
    	
        RemoteService.getInstance().prepareIncentive(incData, new RemoteRequestListener() {

            @Override
            public void onError(int status, final String message, JSONObject result) {
                listener.onError(EconomyErrorCode.PrepareIncentiveError, message);
            }

            @Override
            public void onSuccess(JSONObject result) {
            	// A response without "prepared", or with false, counts as a failure.
            	if(result.optBoolean("prepared", false)) {
            		listener.onSuccess();
            	}
            	else {
            		listener.onError(EconomyErrorCode.PrepareIncentiveError, "Could not prepare the given incentive to the current user");
            	}
            }
        });
    }

	/**
	 * applyIncentive
	 * 
	 * Applies an incentive to the current player.
	 * <p>
	 * <b>NOTE -</b> a 428 or 422 status from the server is reported as ApplyIncentiveError in the onError.
	 * 
     * @param item
     * @param xData  additional data, can be null
     * @param listener listeners for handling the apply call
	 */
	public void applyIncentive(final Item item, JSONObject xData, final GenericRequestListener listener) {
		checkStartupHasFinished();
		
		if (item == null || item.getSku() == null) {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }
		
		JSONObject incData = getIncentiveData(item.getSku(), item.getVariantCode(), xData);
		
		   RemoteService.getInstance().applyIncentive(incData, new RemoteRequestListener() {

	            @Override
	            public void onError(int status, final String message, JSONObject result) {
	            	// A 428 or 422 status means the incentive itself was refused. Every other
	            	// status is reported as a communication error.
	            	if(status == 428 || status == 422) {
	            		listener.onError(EconomyErrorCode.ApplyIncentiveError, message);
	            	} else {
	            		listener.onError(EconomyErrorCode.ServerCommunicationError, message);
	            	}
	            }

	            @Override
	            public void onSuccess(JSONObject result) {
	            	try {
	            		JSONObject playerJson = result.getJSONObject("player");
						PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
						if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
							EconomyTrackHelper.logSignatureError("playerData");
		                    listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
						} else {
							// Unlike fetchPlayerDetails, the server record is always stored here,
							// with local transactions applied on top, even while transactions are
							// outstanding.
							EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
							LocalStorage.getInstance().setPlayerData(playerData);
							
							if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
								EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
							}
							listener.onSuccess();
						}	                    
	                } catch (JSONException e) {
	                	EconomyLog.e(LOG_TAG, "Error applying incentive: " + e.getLocalizedMessage(), e);                	
	                    listener.onError(EconomyErrorCode.ParseError, "Could not apply the given incentive to the current user");
	                }
	            }          
			});
	}

	/**
	 * Applies a coupon code through a virtual transaction on the server.
	 * 
	 * @param couponCode the coupon code to apply
	 * @param listener receives the resulting transaction record, or the coupon error
	 */
	public void applyCoupon(String couponCode, final ApplyCouponListener listener) {
		checkStartupHasFinished();
		JSONObject couponData = new JSONObject();
		try {
			// A fresh identifier is made on every call, so a retried coupon is a separate
			// transaction.
			couponData.put("transaction_identifier", UUID.randomUUID().toString());
			couponData.put("occurred_at", DateUtils.currentDateStringInISO8601());
			couponData.put("coupon_code", couponCode);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		RemoteService.getInstance().createVirtualTransaction(couponData, new RemoteRequestListener() {

			@Override
			public void onError(int status, String message, JSONObject result) {
				if (listener != null) {
					String errorReason = null;
					if (result != null) {
						errorReason = result.optString("error_reason", "");
					}
					// A missing result or reason counts as an invalid code. Only the two "used"
					// reasons map to AlreadyUsedCouponCodeError.
					if (!EqualsUtils.areEqual(errorReason, "COUPON_CODE_USED_BY_PLAYER") && !EqualsUtils.areEqual(errorReason, "COUPON_CODE_USED_UP")) {
						listener.onError(EconomyErrorCode.InvalidCouponCodeError, message);
					} else {
						listener.onError(EconomyErrorCode.AlreadyUsedCouponCodeError, message);
					}
				}
				if (result != null) {
					handleCatalogVersion(result.optString("catalog_version"));
				}
			}

			@Override
			public void onSuccess(JSONObject result) {
				try {
					JSONObject playerJson = result.getJSONObject("player");
					PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
					if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
						EconomyTrackHelper.logSignatureError("playerData");
						listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
					} else {
						EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
						LocalStorage.getInstance().setPlayerData(playerData);
						if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
							EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
						}
						JSONObject transactionJson = result.getJSONObject("virtual_transaction");
						if (transactionJson != null) {
							String transactionIdentifier = transactionJson.getString("transaction_identifier");
							Date occurredAt = DateUtils.dateFromISO8601(transactionJson.getString("occurred_at"));
							String reason = transactionJson.getString("reason");
							List<AccountAdjustmentRecord> adjustments = Item.parseAdjustments(transactionJson.optJSONArray("virtual_currency_adjustments"),
									transactionJson.optJSONArray("good_adjustments"),
									transactionJson.optJSONArray("good_adjustment_expiries"));
							// The record is built as already finished, with -1 for its numeric
							// fields, because the server applied it directly.
							TransactionRecord record = new TransactionRecord(transactionIdentifier, occurredAt,
									Status.FINISHED, null, reason, -1, -1, null, null, false, null);
							record.setAdjustments(adjustments);
							listener.onSuccess(record);
						}
						if (result != null) {
							handleCatalogVersion(result.optString("catalog_version"));
						}
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
     * Begins a transaction with the server, committed after updates are sent.
     * 
     * <br><i>IMPORTANT: Transaction is not committed immediately to the server</i>
     *
     * @param reason The transaction reason to update and send
     * @returns object used to update and commit the transaction.
     */
    public EconomyTransaction beginTransaction(String reason) {
        checkStartupHasFinished();
        // This takes a new checkpoint per transaction, the same way as the other begin and
        // purchase methods.
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(reason, checkpoint, LocalStorage.getInstance().getTrack());
    }
    
    /**
     * @deprecated Use {@link #beginTransferTransaction(String, Snid, String)} instead as it properly supports large recipientId values. 
     * @param reason
     * @param recipientSnid
     * @param recipientId
     * @return
     */
    @Deprecated
    public EconomyTransaction beginTransferTransaction(String reason, final Snid recipientSnid, final long recipientId) {
    	// Kept for old callers. The id is passed on as its decimal string.
    	return beginTransferTransaction(reason, recipientSnid, Long.toString(recipientId));
    }
	
    /**
     * Begins a transaction with the server, committed after updates are sent.
     * 
     * <br><i>IMPORTANT: Transaction is not committed immediately to the server</i>
     *
     * @param reason The transaction reason to update and send
     * @param recipientSnid
     * @param recipientId
     * @returns object used to update and commit the transfer transaction.
     */
	public EconomyTransaction beginTransferTransaction(String reason, final Snid recipientSnid, final String recipientId) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransferTransaction(reason, checkpoint, LocalStorage.getInstance().getTrack(), recipientSnid, recipientId);
    }
	/**
	 * @deprecated Use {@link #beginTransferVirtualTransaction(String, Snid, String)} instead as it properly supports large recipientId values. 
	 * @param reason
	 * @param recipientSnid
	 * @param recipientId
	 * @return
	 */
	@Deprecated
	public String beginTransferVirtualTransaction(String reason, final Snid recipientSnid, final long recipientId) { 
		return beginTransferVirtualTransaction(reason, recipientSnid, Long.toString(recipientId));
	}
	
	/**
     * Begins a virtual transaction with the server, committed after updates are sent.
     * 
     * <br><i>IMPORTANT: Transaction is not committed immediately to the server</i>
     *
     * @param reason The transaction reason to update and send
     * @param recipientSnid
     * @param recipientId
     * @returns transactionIdentifer generated for the transaction
     */
	public String beginTransferVirtualTransaction(String reason, final Snid recipientSnid, final String recipientId) { 
		checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransferTransaction(reason, checkpoint, LocalStorage.getInstance().getTrack(), recipientSnid, recipientId).getTransactionIdentifier();
	}
	
    /**
     * Begins a virtual transaction with the server, committed after updates are sent.
     * 
     * <br><i>IMPORTANT: Transaction is not committed immediately to the server</i>
     *
     * @param reason The transaction reason to update and send
     * @returns transactionIdentifer generated for the transaction
     */
    public String beginVirtualTransaction(String reason) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(reason, checkpoint, LocalStorage.getInstance().getTrack()).getTransactionIdentifier();
    }

    /**
     * Begins a virtual transaction with the server, committed after updates are sent.
     *
     * <br><i>IMPORTANT: Transaction is not committed immediately to the server</i>
     *
     * @param reason
     * @param transactionIdentifier The identifier of the transaction
     * @returns boolean which is whether or not the transaction was successful in beginning
     */
    public boolean beginVirtualTransaction(String reason, String transactionIdentifier) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(reason, transactionIdentifier, checkpoint, LocalStorage.getInstance().getTrack());
    }
    
    /**
     * Checks the balance for the given item and quantity.
     * @param item
     * @param quantity
     * @return the result of the balance check
     */
    public boolean checkBalance(final Item item, int quantity) {
    	return checkBalance(item, null, quantity);
    }
    
    /**
     * Checks the balance for the given item, variant and quantity.
     * @param item
     * @param variantCode the variant of the item, may be null
     * @param quantity
     * @return the result of the balance check
     */
    public boolean checkBalance(final Item item, String variantCode, int quantity) {
    	checkStartupHasFinished();
    	return EconomyTransactionManager.getInstance().checkBalance(item, variantCode, quantity);
    }
    
    /**
     * Checks whether an item can be purchased.  If an item only grants durable goods that the user
     * already holds, then this method will return false, indicating that the user cannot purchase this item.
     * 
     * @param item The item that we want to check
     * @return true if the item can be purchased
     */
    public boolean shouldOfferForPurchase(Item item) {
    	if (item == null) {
    		throw new IllegalArgumentException("Item is null or does not contain sku");
    	}
    	
    	// False is returned only when the item grants goods and every one of them is a known
    	// durable good the player already holds. For example, an item granting one durable good
    	// held at quantity 1 returns false. If the same good is held at 0, the result is true.
    	boolean shouldOfferForPurchase = false;
    	if (item.getGoodAdjustments().size() == 0) {
    		shouldOfferForPurchase = true;
    	}
    	
    	for (AccountAdjustmentRecord adjustment : item.getGoodAdjustments()) {
    		// Both lookups throw AccountDataNotAvailableException before startup, even though this
    		// method itself has no startup check.
    		Good good = getGoodByCode(adjustment.getCode());
    		
    		if (good == null) {
    			shouldOfferForPurchase = true;
    			break;
    		}
    		
    		if (!good.isDurable()) {
    			shouldOfferForPurchase = true;
    			break;
    		}
    		
    		int goodQuantity = getQuantityInInventory(good.getCode());
    		if (goodQuantity == 0) {
    			shouldOfferForPurchase = true;
    			break;
    		}
    	}
    	
    	return shouldOfferForPurchase;
    }
    
    /**
     * Checks the balance for the given code through the transaction manager.
     * 
     * @param code
     * @return the result of the balance check
     */
    public boolean checkBalance(String code) {
        // This has no startup check, unlike the item-based overloads.
        return EconomyTransactionManager.getInstance().checkBalance(code);
    }
    
    /**
     * Calls the startup method after things have been cleaned up.
     */
    private void runStartup(final Economy.Snid snid, final String zid, final String snuid, final String playerId, 
    						  final long playerSyncInterval, final long fullSyncInterval, final int currentCheckpoint, final StartupListener listener) {
        EconomyTrackHelper.logStartupInitiated();
        // Only one startup fetch may run at a time. Every path that finishes or fails must reset
        // this flag, or later startups and retries return here without calling their listener.
        if (getSharedManager().mFetchingStartupData.getAndSet(true)) {
            EconomyLog.w(LOG_TAG, "Already fetching startup data!");
            return;
        }
        
        LocalStorage.getInstance().startup(new GenericRequestListener() {
			
			@Override
			public void onSuccess() {
				Locale defaultLocale = Locale.getDefault();
				String defaultLocaleName = defaultLocale.getDisplayName();
				String loginId = "UNKNOWN" + "-LOCALE-" + defaultLocaleName;
				String loginIdBase = "UNKNOWN";
				
				// The login id is built from the first identity present, in this order: playerId,
				// then snid with zid, then snid with snuid, and otherwise "UNKNOWN". The default
				// locale's display name is appended. loginIdBase is the same id without the locale
				// suffix, and it is used below to tell a locale change apart from a user change.
				if(playerId != null && playerId.length() > 0) {
					loginId = "PLAYERID-" + playerId + "-LOCALE-" + defaultLocaleName;
					loginIdBase = "PLAYERID-" + playerId; 
				}
				else if(zid != null && zid.length() > 0) {
					loginId = "SNID-" + snid + "-ZID-" + zid + "-LOCALE-" + defaultLocaleName;
					loginIdBase = "SNID-" + snid + "-ZID-" + zid; 
				}
				else if(snid != null && snuid != null && snuid.length() > 0) {
					loginId = "SNID-" + snid + "-SNUID-" + snuid + "-LOCALE-" + defaultLocaleName;
					loginIdBase = "SNID-" + snid + "-SNUID-" + snuid;
				}
				
				final String loginIdentification = LocalStorage.getInstance().getLoginIdentification();
				if(loginIdentification == null) {
					// This is a brand new install
					EconomyLog.i(LOG_TAG, "New install detected: " + loginId);
					LocalStorage.getInstance().setLoginIdentification(loginId);
					EconomyTrackHelper.logStartupNewUser();
				}
				else if(loginIdentification.startsWith("UNKNOWN") || loginId.startsWith("UNKNOWN")) {
					EconomyLog.i(LOG_TAG, "Hooking up existing unknown user: " + loginId);
					LocalStorage.getInstance().setLoginIdentification(loginId);
					EconomyTrackHelper.logStartupExistingUser();
				}
				else if(!LocalStorage.getInstance().getLoginIdentification().equals(loginId)) {
					EconomyLog.i(LOG_TAG, "Different user detected: " + loginId + " (Old: " + LocalStorage.getInstance().getLoginIdentification() + ")");
			        // Only the locale suffix changed when the stored id starts with the same base.
			        // For example, the stored "PLAYERID-42-LOCALE-English (United States)" and the
			        // new "PLAYERID-42-LOCALE-French (France)" share the base "PLAYERID-42". In
			        // that case only the catalog and goods timestamps are cleared, so the
			        // localized catalog is fetched again. Any other change of identity wipes all
			        // local data.
			        if(LocalStorage.getInstance().getLoginIdentification().startsWith(loginIdBase)) {
						EconomyLog.i(LOG_TAG, "Wiping timestamps data to start with new locale");
			        	LocalStorage.getInstance().clearCatalogAndGoodsTimestamps();
			        }
			        else {
			        	EconomyLog.i(LOG_TAG, "Wiping all data to start fresh");
			        	LocalStorage.getInstance().wipeAll();
			        }
		        	LocalStorage.getInstance().setLoginIdentification(loginId);
		        	EconomyTrackHelper.logStartupDifferentUser();
				}
				else {
					EconomyLog.i(LOG_TAG, "Existing user detected: " + loginId + ".  Will continue using stored data");
					EconomyTrackHelper.logStartupExistingUser();
				}
				
				// The caller's checkpoint is always stored as the last synced one, including -1. A
				// negative value turns checkpoint management off. The current checkpoint is then
				// pinned to -1, and new transactions start as PENDING instead of INCURRED.
				EconomyConfiguration.sharedConfiguration().setLastSyncedCheckpoint(currentCheckpoint);// Set the server synced checkpoint
				
				if(currentCheckpoint < 0)
				{
					EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(-1);
					EconomyTransaction.setInitialStatus(Status.PENDING);
				}
				else
				{
					// The current checkpoint becomes the larger of the caller's value and the
					// highest checkpoint already incurred in the database. For example, a caller
					// value of 10 with a database highest of 14 gives 14. A caller value of 10
					// with a database highest of 3 gives 10. Each new transaction then takes the
					// next value from incrementCurrentCheckpoint.
					int dbMaxCheckpoint = LocalStorage.getInstance().getHighestIncurredCheckpoint();
					if (dbMaxCheckpoint < currentCheckpoint) {
					    EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(currentCheckpoint);
					    EconomyLog.w(LOG_TAG, String.format("Highest incurred checkpoint (%s) less than lastSyncedCheckpoint (%s), using lastSyncedCheckpoint as current checkpoint", dbMaxCheckpoint, currentCheckpoint));
					}
					else {
						EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(dbMaxCheckpoint);
					}
					EconomyTransaction.setInitialStatus(Status.INCURRED);
				}
				
				// Force fetching only when none of these hold
				boolean forceFetchingCatalogAndGoods = !((EconomyConfiguration.sharedConfiguration().getZid() == null && EconomyConfiguration.sharedConfiguration().getSnid() != Economy.Snid.GWF) || mDidOfflineAccountCreation
				        || !LocalStorage.getInstance().getInMemoryCache().getGoods().isEmpty() || LocalStorage.getInstance().getInMemoryCache().getCatalog() != null && !LocalStorage.getInstance().getInMemoryCache().getCatalog().getAllItems().isEmpty());
				// The force flag above is true only when none of these hold: no zid with a snid
				// other than GWF, an offline-created account, any cached goods, or a non-empty
				// cached catalog. In practice it means an identified player with an empty goods
				// list and an empty catalog. Clearing the timestamps then affects how the catalog
				// and goods are fetched next.
				if(forceFetchingCatalogAndGoods) {
					LocalStorage.getInstance().clearCatalogAndGoodsTimestamps();
				}
				
				final boolean cacheAvailable = hasData();
				EconomyLog.i(LOG_TAG, "Cache Available is " + cacheAvailable);
				EconomyLog.i(LOG_TAG, "Force Fetch is " + forceFetchingCatalogAndGoods);
				
				mPeriodicSyncTask.resetInterval(playerSyncInterval, fullSyncInterval);
				
				// Succeed right away with cached data
				if(cacheAvailable && !forceFetchingCatalogAndGoods) {
				    // Cached data is enough, so startup succeeds at once and the flag is released.
				    // For this pair of flags, this is the only call to listener.onSuccess. The
				    // background fetch below reports through the primary listener's onSync or
				    // onSyncFailed only.
				    EconomyLog.i(LOG_TAG, "Startup succeeded with cache data");
				    mFetchingStartupData.set(false);
				    EconomyTrackHelper.logStartupSuccess();
				    accountSynced(false);
					EconomyLog.i(LOG_TAG, "Start the store front");
					mStoreFront.startup();
				    listener.onSuccess();
				}
				// This undoes stop(), which marks the remote service stopped. It must run before
				// the fetch below is issued.
				RemoteService.getInstance().setRemoteServiceStopped(false);
				
				// Now go ahead and get fresh data and trigger success handlers behind the scenes
				fetchStartupData(new FetchStartupDataListener(cacheAvailable, forceFetchingCatalogAndGoods, listener));
				
			}
			@Override
			public void onError(EconomyErrorCode errorCode, String message) {
                EconomyLog.e(LOG_TAG, "Startup failed: " + message);
                mFetchingStartupData.set(false);
				EconomyTrackHelper.logDatabaseInitializationError();
				EconomyTrackHelper.logStartupFailure(errorCode.toString());
				listener.onError(errorCode, message);
			}
		});
    }
    
	private void runMerge(final StartupListener listener) {
		// Merge skips the local-storage startup and login-id checks. cacheAvailable=false means a
		// failed merge either creates the account offline or reports the error.
		RemoteService.getInstance().setRemoteServiceStopped(false);
        mergePlayerData(new FetchStartupDataListener(false, true, listener));
    }
    
    /**
     * Reduce virtual currency.
     * 
     * @param reason The transaction reason
     * @param currencyCode
     * @param amount
     */
    public void reduceVirtualCurrency(String reason, String currencyCode, long amount) {
        EconomyTransactionManager.getInstance().reduceVirtualCurrency(reason, currencyCode, amount);
    }
    
    /**
     * Re-enables timers after they've been disabled
     */
    public void reenableTimers() {
        PeriodicTaskManager.getInstance().reenableTasks();
    }
    
    /**
     * @hide
     * @param reason The transaction reason
     * @param goodCode The code of the good to remove
     * @param quantity The quantity of the good to remove
     */
    public void removeGood(final String reason, String goodCode, int quantity) {
        EconomyTransactionManager.getInstance().removeGood(reason, goodCode, quantity);
    }
    
    /**
     * Restores non-consumable purchases through the store front.
     */
    public void restoreNonConsumablePurchases() {
        checkStartupHasFinished();
        mStoreFront.restoreNonConsumablePurchases();
    }
    
    /**
     * If the account was created offline and there is no server zid yet, fetches startup data again.
     */
    public void retryStartup(final GenericRequestListener listener) {
        // A retry happens only for an account that was created offline, while offline creation is
        // still allowed and no server zid has been seen. Otherwise the call does nothing and the
        // listener is not called.
        if (mAllowsOfflineAccountCreation && getServerZid() == null && mDidOfflineAccountCreation) {
            // This shares the startup flag, so a retry cannot overlap a running startup or another
            // retry.
            if(mFetchingStartupData.getAndSet(true)) {
                EconomyLog.w(LOG_TAG, "Already fetching startup data!");
                return;
            }
            EconomyLog.i(LOG_TAG, "Retry startup");
            fetchStartupData(new GenericRequestListener() {

                @Override
                public void onError(EconomyErrorCode errorCode, String message) {
                    EconomyLog.w(LOG_TAG, "Retry startup failed");
                    mFetchingStartupData.getAndSet(false);
                    if (listener != null) {
                        listener.onError(errorCode, message);
                    }
                }

                @Override
                public void onSuccess() {
                    mFetchingStartupData.getAndSet(false);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }            
            });
        }
    }
    
	/**
	 * Reward virtual item to the player. 
	 * 
	 * @param item
	 * 
	 * @see exchangeVirtual
	 * 
	 * @throws AccountDataNotAvailableException when account is not initialized
	 */
	public String rewardVirtual(Item item, int checkPrice) {
		checkStartupHasFinished();
		int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
		return EconomyTransactionManager.getInstance().rewardVirtual(item, checkPrice, checkpoint, LocalStorage.getInstance().getTrack());
	}

	/**
	 * Starts a real money purchase. The purchase is screened by the server first; if screening fails it is allowed anyway,
	 * if it is rejected the primary listener receives a purchase error.
	 * 
	 * @param item the item to purchase
	 * @param activity the activity used by the store front
	 * @param additionalProperties additional properties passed to the store front
	 * 
	 * @throws AccountDataNotAvailableException when account is not initialized
	 * @throws IllegalArgumentException if the item is null or has no sku
	 */
	public void purchase(final Item item, final Activity activity, final Map<String, String> additionalProperties) throws AccountDataNotAvailableException {
		checkStartupHasFinished();
		if (item == null || item.getSku() == null) {
			throw new IllegalArgumentException("Item is null or does not contain sku");
		}
		EconomyTrackHelper.logRealMoneyPurchaseInitiated();
		PurchaseTrackingEvent screenEvent = new PurchaseTrackingEvent(null, PurchaseTrackingEvent.PurchaseEventName.SCREEN_ON, null, (String) null, item, 1, null);
		// The id from the screening event ties the screening outcome events and the store purchase
		// together.
		final String trackingId = screenEvent.getPurchaseId();
		EconomyEventManager.getInstance().addToEventQueue(screenEvent);
		screenPurchase(item, new ScreenPurchaseListener() {

			// A screening failure, such as a timeout or a server error, still lets the purchase go
			// ahead. Only an explicit reject stops it.
			@Override
			public void onError(EconomyErrorCode errorCode, String message) {
				EconomyLog.w(LOG_TAG, "Screen purchase - Failure (Allow anyway!)");
				EconomyTrackHelper.LogRealMoneyPurchaseCallPaymentProcessor();
				EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId, PurchaseTrackingEvent.PurchaseEventName.SCREEN_TIMED_OUT_OR_FAILED, null, message, item, 1, null));
				mStoreFront.purchase(item, activity, additionalProperties, trackingId);
			}

			@Override
			public void onSuccess(boolean reject) {
				if (reject) {
					EconomyLog.w(LOG_TAG, "Screen purchase - REJECT!");
					EconomyTrackHelper.logRealMoneyPurchaseScreenRejected();
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId, PurchaseTrackingEvent.PurchaseEventName.SCREEN_REJECTED, null, "Screen Purchase was Rejected", item, 1, null));
					// The rejection reaches the game through the proxy, so it is delivered on a
					// background thread.
					mPrimaryListener.onPurchaseError(item.getSku(), EconomyErrorCode.PurchaseRejected, "Purchase was rejected by screening process");
				} else {
					EconomyTrackHelper.LogRealMoneyPurchaseCallPaymentProcessor();
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId, PurchaseTrackingEvent.PurchaseEventName.SCREEN_SUCCEEDED, null, (String) null, item, 1, null));
					mStoreFront.purchase(item, activity, additionalProperties, trackingId);
				}
			}
		});
	}

	/**
	 * Starts a real money purchase that also grants additional currency.
	 * 
	 * @param item the item to purchase
	 * @param activity the activity used by the store front
	 * @param additionalProperties additional properties passed to the store front
	 * @param additionalCurrencyGrant additional currency amounts mapped by currency code. Cannot be null.
	 * 
	 * @throws AccountDataNotAvailableException when account is not initialized
	 */
	public void purchase(Item item, Activity activity, Map<String, String> additionalProperties, Map<String, Long> additionalCurrencyGrant) throws AccountDataNotAvailableException {
		if (additionalCurrencyGrant == null) {
			throw new IllegalArgumentException("additionalCurrencyGrant cannot be null");
		}
		// The grant is folded into additionalProperties, which are then passed to the store front
		// by the overload below.
		AdditionalCurrencyGranter.prepareAdjustment(additionalProperties, additionalCurrencyGrant);
		purchase(item, activity, additionalProperties);
	}

	/**
	 * Purchase a virtual item.
	 * 
	 * @throws AccountDataNotAvailableException when account is not initialized
	 */
	public String purchaseVirtual(Item item, String variantCode, int quantity) {
		checkStartupHasFinished();
		int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
		return EconomyTransactionManager.getInstance().purchaseVirtual(item, variantCode, quantity, checkpoint, LocalStorage.getInstance().getTrack());
	}

	/**
	 * Purchase a virtual item as a gift for a recipient.
	 * 
	 * @throws AccountDataNotAvailableException when account is not initialized
	 */
	public String purchaseVirtualGift(Item item, String variantCode, int quantity, Snid recipientSnid, String recipientId) {
		checkStartupHasFinished();
		int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
		return EconomyTransactionManager.getInstance().purchaseVirtualGift(item, variantCode, quantity, checkpoint, LocalStorage.getInstance().getTrack(), recipientSnid, recipientId);
	}
    
    /**
     * @hide Not meant for normal use.
     * Toggle using airplane mode to simulate no internet connection.
     */
    public void setAirplaneMode(boolean enabled) {
        EconomyLog.w(LOG_TAG, "Changing to airplane mode enabled = " + enabled);
        RemoteService.getInstance().setAirplaneMode(enabled);
    }
    
	/**
     * @hide Sets balances and inventory by granting them in a single transaction.
	 * @param Map that represents balances, items quantities, item durations
	 */
	public void setBalancesAndInventory(
			Map<String, Long> balances,
			Map<String, Integer> goodQuantities, 
			Map<String, Integer> goodDurations,
			boolean isMigration) {
		
		checkStartupHasFinished();
		int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
		// All grants share one transaction and one checkpoint, and are committed together at the
		// end.
		EconomyTransaction transaction = EconomyTransactionManager.getInstance().beginTransaction(isMigration ? "__migration" : "__sync", checkpoint, LocalStorage.getInstance().getTrack());
		// Any known currency missing from balances is added with 0, so every currency appears in
		// the one transaction. This writes into the caller's map, so balances must be non-null and
		// mutable.
		List<Currency> currencies = getCurrencies();
		for (Currency currency : currencies){
			if (!balances.containsKey(currency.getCode())){
				balances.put(currency.getCode(), 0L);
			}
		}
		
		for (Map.Entry<String, Long> currencyEntrySet : balances.entrySet()) {
			transaction.grantVirtualCurrency(currencyEntrySet.getKey(), currencyEntrySet.getValue());
		}
		
		if(goodQuantities != null) {
			for (Map.Entry<String, Integer> goodsEntrySet : goodQuantities.entrySet()) {
				transaction.grantGood(goodsEntrySet.getKey(), goodsEntrySet.getValue());
			}	
		}
		
		if(goodDurations != null) {
			for (Map.Entry<String, Integer> goodDurationsEntrySet : goodDurations.entrySet()) {
				transaction.grantGoodForDuration(goodDurationsEntrySet.getKey(), goodDurationsEntrySet.getValue());
			}	
		}
		
		transaction.commitTransaction();
	}
	
	/**
	 * Sets the client time in the configuration.
	 */
	public void setClientTime(String clientTime) 
	{
		EconomyConfiguration.sharedConfiguration().setClientTime(clientTime);
	}
	
    public void setHttpClientBuilder(EconomyHttpClientBuilder builder) {
    	EconomyHttpClientBuilderManager.setHttpClientBuilder(builder);
    }
	
    /**
     * @hide Overrides the API url. <b>NOT FOR USE BY INTEGRATORS.</b>
     */
    public void setOverrideApiUrl(String overrideApiUrl) {
        EconomyConfiguration.sharedConfiguration().setOverrideApiUrl(overrideApiUrl);
    }
    
    /**
     * Register the contact token for push notifications. 
     */
    public void setPushNotificationContactToken(String pushNotificationContactToken) {
        EconomyConfiguration.sharedConfiguration().setPushNotificationContactToken(pushNotificationContactToken);
    }   
    
    /**
     * @param trackId The Track Id for the channel
     * 
     */
    public void setTrackClientId(int trackId) {
    	EconomyConfiguration.sharedConfiguration().setTrackClientId(trackId);
    }  
   
    /**
     * @param snid The Snid to correspond to the channel
     */
    public void setTrackSnid(Snid snid) {
    	EconomyConfiguration.sharedConfiguration().setTrackSnid(snid);
    }
    
    /**
     * @hide
     * Overrides the default delay for sending transactions
     * @param delay The delay to set
     */
    public void setTransactionSenderDelay(long delay) {
        mPeriodicTransactionSender.resetInterval(delay);
    }

	/**
	 * Sets whether or not the Mobile Economy should use the current client time instead of computing drift
	 * with the server time
	 * 
	 * @param useCurrentClientTime True if the mobile economy should use the current client time
	 */
	public void setUseCurrentClientTime(boolean useCurrentClientTime) {
		EconomyConfiguration.sharedConfiguration().setUseCurrentClientTime(useCurrentClientTime);
	}
	
	public void setUseDeveloperMode(boolean useDeveloperMode) {
		EconomyConfiguration.sharedConfiguration().setUseDeveloperMode(useDeveloperMode);
	}
	
	public void setUseTestEnvironment(TestEnvironment environment) {
		EconomyConfiguration.sharedConfiguration().setUseTestEnvironment(environment);
		// Only these two environments override the API URL and switch to plain HTTP. The other
		// environments are left to EconomyConfiguration.
		if(environment == TestEnvironment.STAGING_HTTP_DIRECT) {
			EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://api.staging.economy.example/v2/");
			EconomyConfiguration.sharedConfiguration().setNetworkMode(NetworkMode.HTTP);
		}
		else if(environment == TestEnvironment.DEVELOPMENT) {
			EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://api.meco.10.0.2.2.xip.io/v2/");
			EconomyConfiguration.sharedConfiguration().setNetworkMode(NetworkMode.HTTP);
		}
		// An initialized remote service is initialized again, so the new URL and network mode take
		// effect.
		if(mContext != null) {
			RemoteService.getInstance().initialize(mContext);
		}
	}
    
	/**
	 * Spend virtual item to buy goods in the game.
	 * 
	 * @param item
	 * 
	 * @see exchangeVirtual
	 * 
	 * @throws AccountDataNotAvailableException when account is not initialized
	 */
	public String spendVirtual(Item item, int checkPrice) {
		checkStartupHasFinished();
		int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
		return EconomyTransactionManager.getInstance().spendVirtual(item, checkPrice, checkpoint, LocalStorage.getInstance().getTrack());
	}
    
    /**
     * Startup method. Must be called before any other method in this class.
     * 
     * @param snid
     * @param snuid the user id on the given snid
     * @param snuidKey corresponds to snid_key from whichever SNID you chose (optional)
     * @param snuidSignature corresponds to snid_signature from whichever snid you chose (optional)
     * @param playerId
     * @param playerSyncInterval how often we sync player data
     * @param fullSyncInterval how often we do a full "sync"
     * @param currentCheckpoint Last synced checkpoint; set to -1 to disable checkpoint management
     * @param listener  @link StartupListener to handle the callback.
     */
    public void startup(Snid snid, final String snuid, String snuidKey, String snuidSignature, String playerId, double playerSyncInterval, double fullSyncInterval, final int currentCheckpoint, final StartupListener listener) {
        // Set the snuid and token
        EconomyConfiguration.sharedConfiguration().setSnuidAndToken(snid, snuid, snuidKey, snuidSignature, playerId);
        runStartup(snid, null, snuid, playerId, (long) playerSyncInterval, (long) fullSyncInterval, currentCheckpoint, listener);
    }
    
    /**
     * Startup method. Must be called before any other method in this class.
     * 
     * @param snid
     * @param snuid the user id on the given snid
     * @param snuidKey corresponds to snid_key from whichever SNID you chose (optional)
     * @param snuidSignature corresponds to snid_signature from whichever snid you chose (optional)
     * @param playerId
     * @param playerSyncInterval  how often we sync player data
     * @param fullSyncInterval how often we do a full "sync"
     * @param listener  @link StartupListener to handle the callback.
     */
    public void startup(Snid snid, final String snuid, String snuidKey, String snuidSignature, String playerId, double playerSyncInterval, double fullSyncInterval, final StartupListener listener) {
        // Set the snuid and token
        EconomyConfiguration.sharedConfiguration().setSnuidAndToken(snid, snuid, snuidKey, snuidSignature, playerId);
        runStartup(snid, null, snuid, playerId, (long) playerSyncInterval, (long) fullSyncInterval, -1, listener);
    }
    
    // Call when the game pauses to avoid having timers keep running
    public void stop() {
    	EconomyLog.i(LOG_TAG, "Stop Economy Manager");
    	// The periodic tasks are stopped and the task manager destroyed. accountSynced starts them
    	// again after the next successful sync.
    	PeriodicTaskManager.getInstance().stopTasks();
    	PeriodicTaskManager.getInstance().destroy();
    	RemoteService.getInstance().setRemoteServiceStopped(true);
    	// From here, every method guarded by checkStartupHasFinished throws
    	// AccountDataNotAvailableException until a startup or merge syncs again.
    	mNeedToReSyncPlayerData = true;
    }
    
    /**
     * Sets a single player attribute that can then be used for subsequent fetches by the player
     * @blobKey A specified partition of the custom attribute blob
     * @param key The key of the attribute
     * @param value The value of the attribute
     * @param listener Callback for request
     */
    public void storeCustomAttribute(final String blobKey, final String key, final String value, final CustomAttributesListener listener) {
    	Map<String,String> _val = new HashMap<String,String>();
    	// A null key is stored under "default".
    	_val.put(key == null ? "default" : key, value);
    	storeCustomAttributes(blobKey, _val, listener);
	}
    
    /**
     * Sets a map of player attributes that can then be used for subsequent fetches by the player
     * @blobKey A specified partition of the custom attribute blob
     * @param inputVal A map of key-value
     * @param listener Callback for request
     */
    public void storeCustomAttributes(final String blobKey, final Map<String,String> inputVal, final CustomAttributesListener listener) {
    	Map<String,JSONObject> _val = new HashMap<String,JSONObject>();
    	// A null blobKey is stored under "default", matching storeCustomAttribute's handling of a
    	// null key. Only object-valued blobs in the response are returned.
    	_val.put(blobKey == null ? "default" : blobKey, new JSONObject(inputVal));
        RemoteService.getInstance().storeCustomAttributes(new JSONObject(_val), new RemoteRequestListener() {

            @Override
            public void onError(int status, final String message, JSONObject result) {
				listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                mProfiler.stopProfileAndPrint(STORE_CUSTOM_ATTRIBUTES, false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                	
                	Map<String, Map<String,String>> customAttributesByBlobKey = new HashMap<String, Map<String,String>> ();
                	JSONObject attrsByBlobJson = result.optJSONObject("custom_attributes");
                	Iterator<String> iter = attrsByBlobJson.keys();
                	
                	while (iter.hasNext()) {
                		String curKey = iter.next();
                		if (attrsByBlobJson.get(curKey) instanceof JSONObject){
                			JSONObject attrsFromJson = attrsByBlobJson.optJSONObject(curKey);
                			Iterator<String> _iter = attrsFromJson.keys();
                			Map <String, String> extractedAttrs = new HashMap<String, String>();   
                			while (_iter.hasNext()) {
                				String _curKey = _iter.next();
                				String _curVal = attrsFromJson.optString(_curKey);
                				extractedAttrs.put(_curKey, _curVal);
                			}
                			customAttributesByBlobKey.put(curKey, extractedAttrs);
                		} 
                	}
                	
                	listener.onSuccess(customAttributesByBlobKey);
                	
					
                } catch (JSONException e) {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
                mProfiler.stopProfileAndPrint(STORE_CUSTOM_ATTRIBUTES, true);
            }          
		});
	}
    
    /**
     * @private
     * Sync player data or do a full sync, depending on the elapsed intervals.
     * Waits for pending transactions to be sent first.
     * @param task The sync task
     * @param playerDataCheckDate The time of checking the player data.
     * @param fullSyncCheckDate The time of checking to the full sync.
     * 
     */
	public void syncData(final PeriodicSyncTask task, final Date playerDataCheckDate, final Date fullSyncCheckDate) {
        long startTime = System.currentTimeMillis();
        
        // Wait for all pending transactions to process before checking MAX period of time (ms)
        long MAX = 5 * 60 * 1000;
        
        // Sending transactions are waited for by polling every 5 s, for at most MAX = 5 * 60 *
        // 1000 = 300000 ms, which is about 60 checks. An interrupt or the timeout ends this run
        // without syncing and without calling the primary listener.
        while (EconomyTransactionManager.getInstance().isSendingTransactionToServer()) {
            EconomyLog.i(LOG_TAG, "Waiting for transactions to send to server");
            try {
                // Sleep for five seconds and try again
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                EconomyLog.e(LOG_TAG, "Failed to wait for transactions to send to server.");
                return;
            }
            
            // Don't wait forever
            if (System.currentTimeMillis() - startTime > MAX) {
                EconomyLog.e(LOG_TAG, "Timed out waiting for transactions to send to server.");
                return;
            }
        }
   
    	final Date now = new Date();
    	// A due full sync takes precedence over a due player sync. Both compare the elapsed
    	// milliseconds against the task's intervals. For example, with mFullSyncInterval at
    	// 3600000 and the last full check 3700000 ms ago, a full sync runs even if the player
    	// interval is also due.
    	if ((now.getTime() - fullSyncCheckDate.getTime()) >= task.mFullSyncInterval) {
    		EconomyLog.i(LOG_TAG, "Sync full data");
    		// Sending is paused for the length of the fetch and resumed on both outcomes. Any new
    		// exit from these callbacks must unpause as well.
    		EconomyTransactionManager.getInstance().pauseSendingTransactions();
    		fetchStartupData(new GenericRequestListener() {

            @Override
            public void onError(EconomyErrorCode errorCode, String message) {
            	EconomyLog.e(LOG_TAG, "Failed to complete full re-sync on timer fired. fetchStartupData failed with error: " + errorCode + " - " + message);
            	EconomyTransactionManager.getInstance().unpauseSendingTransactions();
            	mPrimaryListener.onSyncFailed(EconomyErrorCode.ServerCommunicationError, "Could not sync data at this time.");
            }

            @Override
            public void onSuccess() {
            	EconomyTransactionManager.getInstance().unpauseSendingTransactions();
            	mPrimaryListener.onSync(true);
            }});  
    	} else if ((now.getTime() - playerDataCheckDate.getTime()) >= task.mInterval) {
    	    // The player-data check passes directly to fetchPlayerDetails, whose callbacks are
    	    // where the unpause happens.
    	    EconomyLog.i(LOG_TAG, "Sync player data");
            EconomyTransactionManager.getInstance().pauseSendingTransactions();
            fetchPlayerDetails(new GenericRequestListener() {
                @Override
                public void onError(EconomyErrorCode errorCode, String message) {
                    EconomyLog.e(LOG_TAG, "Failed to re-sync inventory & balances on timer fired. fetchUserAccountData failed with error: " + errorCode + " - " + message);   
                    EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                    mPrimaryListener.onSyncFailed(EconomyErrorCode.ServerCommunicationError, "Could not sync data at this time.");
                }

                @Override
                public void onSuccess() {
                    EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                    // Only the player-data timestamp moves here, and it is set to when this check
                    // started. A full sync stamps its own time in
                    // fetchStartupDataRemoteRequestListener.
                    task.updateLastRun(false, now);
                    mPrimaryListener.onSync(false);
                }            
            });
    	} else {
    	    EconomyLog.i(LOG_TAG, "Skip sync economy.  Not necessary.");
    	}
    }
	
	/**
	 * Use this method for teardown of a player's account.  It clears all local data, stops the manager and closes it.
	 */
    public void tearDown() {
    	EconomyLog.w(LOG_TAG, "Tearing down Economy Manager");
    	clearAllData();
    	close();
    }
    
    /**
     * Transfers a good to another account.
     * 
     * <b>IMPORTANT: Transaction is not committed immediately to the server</b>
     * 
     * @param goodCode Code of the good code to use 
     * @param recipientId the recipient we are giving the good to
     * @param quantity Quantity of good to give
     */
    public void transferGood(final String goodCode, final String recipientId, int quantity) {
        EconomyTransactionManager.getInstance().transferGood(goodCode, recipientId, quantity);
    }
    
    /**
     * Transfers virtual currency to another account.
     * <p>
     * <b>IMPORTANT: Transaction is not committed immediately to the server</b>
     *
     * @param currencyCode The code of the currency to use for the transfer
     * @param recipientId the recipient we are giving the currency to
     * @param amount the credits amount to use for the transfer
     */
    public void transferVirtualCurrency(String currencyCode, String recipientId, long amount) {
        EconomyTransactionManager.getInstance().transferVirtualCurrency(currencyCode, recipientId, amount);
    }
    /*
     * Convenience method that gets incentive data object
     * 
     */
	private JSONObject getIncentiveData(String sku, String variantCode, JSONObject xData) {
		JSONObject incData = new JSONObject();
    	try {
			incData.put("processor_sku", sku);
			incData.put("variant_code", variantCode);
			if (xData != null) incData.put("x_data", xData);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Unable to serialize incentive create request for " + sku, e);
			throw new IllegalStateException("Could not create JSON object", e);
		}
		
		return incData;
	}
    
    /*
     * Convenience method that gets transaction data object
     * 
     */
    private JSONObject getTransactionData(String sku, String variantCode, Price realPrice, Price localizedRealPrice) {
    	// Both prices must be non-null. screenPurchase checks this before calling.
    	JSONObject transactionData = new JSONObject();
    	try {
			transactionData.put("processor_sku", sku);
			transactionData.put("variant_code", variantCode);
			transactionData.put("unit_price_currency_code", realPrice.getCurrencyCode());
			transactionData.put("unit_price_amount", realPrice.getPriceAsDouble());
			transactionData.put("localized_unit_price_currency_code", localizedRealPrice.getCurrencyCode());
			transactionData.put("localized_unit_price_amount", localizedRealPrice.getPriceAsDouble());
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + sku, e);
			throw new IllegalStateException("Could not create JSON object", e);
		}
    	
    	return transactionData;
    }
	
	private void accountSynced(boolean didOfflineAccountCreation) {
	   mDidOfflineAccountCreation = didOfflineAccountCreation;
	   // Only the first sync after a stop starts the periodic tasks and the transaction manager,
	   // and it clears the flag that checkStartupHasFinished tests. Every call pushes queued
	   // transactions.
	   if (mNeedToReSyncPlayerData) {
            mNeedToReSyncPlayerData = false;
            PeriodicTaskManager.getInstance().startTasks();
            EconomyTransactionManager.getInstance().start();
        }
        EconomyTransactionManager.getInstance().sendTransactionsToServer();
	}
	
	/**
	 * Throws if the player data still needs to be synced by startup.
	 * @throws AccountDataNotAvailableException 
	 */
    private void checkStartupHasFinished() throws AccountDataNotAvailableException {
        if (mNeedToReSyncPlayerData) {
            throw new AccountDataNotAvailableException();
        }
    }
	
    /**
     * Creates the account locally from the offline grants, if offline account creation is allowed.
     * 
     * @return true if the account was created offline
     */
    private boolean doOfflineStartup() {
    	boolean cacheAvailable = false;
		if(mAllowsOfflineAccountCreation) {
		    EconomyLog.i(LOG_TAG, "Creating account because we couldn't do it with the server");
		    List<Currency> currencies = new ArrayList<Currency>();
		    // The offline currencies are named from their position. For example, the codes
		    // ["gold", "gems"] become currencies named "currency-0" and "currency-1". This needs
		    // allowOfflineAccountCreation to have been given non-null lists and maps.
		    for (int i = 0; i < mCurrencyCodes.size(); i++) {
		        currencies.add(new Currency(mCurrencyCodes.get(i), "currency-" + i, "currency-" + i));
		    }
	        LocalStorage.getInstance().setCurrencies(currencies);
	        EconomyLog.i(LOG_TAG, "Granting initial amounts");
	        LocalStorage.getInstance().setBalances(mInitialCurrencyGrants);
			LocalStorage.getInstance().setInventory(mInitialGoodGrants);
			LocalStorage.getInstance().loadOfflineCatalog();
	        EconomyLog.i(LOG_TAG, "Startup early response for cache available");
			cacheAvailable = true;
		}
		return cacheAvailable;
    }
    
    
    private boolean hasData() {
        return LocalStorage.getInstance().getInMemoryCache().hasData();
    }
    
    private void fetchStartupData(final GenericRequestListener listener) {
    	EconomyLog.i(LOG_TAG, "Fetch startup data");
    	EconomyTrackHelper.LogStartupDataFetchInitiated();
        RemoteService.getInstance().fetchStartupData(new fetchStartupDataRemoteRequestListener(listener));
    }
    
    private void mergePlayerData(final GenericRequestListener listener) {
    	EconomyLog.i(LOG_TAG, "Merge player data");
        RemoteService.getInstance().mergePlayerData(new fetchStartupDataRemoteRequestListener(listener));        
    }
    
    /**
     * Screen the purchase on the server before allowing it.
     * 
     * @param item the item to screen
     * @param listener receives whether the purchase was rejected
     */
    private void screenPurchase(final Item item, final ScreenPurchaseListener listener) {
        checkStartupHasFinished();
        
        // Both prices must be present, because getTransactionData reads their codes and amounts.
        if (item.getSku() == null) {
            throw new IllegalArgumentException("Item does not contain sku");
        } else if (item.getPrice() == null) {
        	throw new IllegalArgumentException("Item does not contain realPrice");
        } else if (item.getLocalizedPrice() == null) {
        	throw new IllegalArgumentException("Item does not contain localizedRealPrice");
        }
        
        EconomyTrackHelper.LogScreenInitiated();
        
        JSONObject transactionData = getTransactionData(item.getSku(), item.getVariantCode(), item.getPrice(), item.getLocalizedPrice());
        
        RemoteService.getInstance().screenIAPPurchase(transactionData, new RemoteRequestListener() {

            @Override
            public void onError(final int status, final String message, JSONObject result) {
            	EconomyTrackHelper.LogScreenFailure(Integer.toString(status));
                listener.onError(EconomyErrorCode.ServerCommunicationError, message);
            }

            @Override
            public void onSuccess(JSONObject result) {
                // A response without "reject" counts as not rejected.
                boolean screenResult = result.optBoolean("reject", false);
                EconomyTrackHelper.LogScreenSuccess();
                listener.onSuccess(screenResult);
            }
        });
    }

    /**
     * Completes startup once fetching the startup data has succeeded or failed,
     * falling back to cached data or offline account creation on failure.
     */
    public class FetchStartupDataListener implements GenericRequestListener {
        
        private boolean cacheAvailable;
        private boolean forceFetch;
        private StartupListener listener;
        
	    FetchStartupDataListener(boolean cacheAvailable, boolean forceFetch, StartupListener listener) {
            this.cacheAvailable = cacheAvailable;
            this.forceFetch = forceFetch;
            this.listener = listener;
        }

	    @Override
	    public void onError(EconomyErrorCode errorCode, String message) {
            
            // cacheAvailable is the value from before the fetch. Without a cache, the outcome is
            // either an offline-created account or an error to the caller. With a cache and no
            // forced fetch, the caller already got onSuccess from runStartup, so nothing is
            // reported to it here.
            EconomyLog.i(LOG_TAG, "Startup failed.  Cache Available? " + cacheAvailable);
	        
            if (!cacheAvailable) {
                boolean doneWithOfflineStartUp = doOfflineStartup();
                mFetchingStartupData.set(false);
                if (doneWithOfflineStartUp) {
                    EconomyLog.w(LOG_TAG, "Initial Startup failed - Using offline startup " + message);
                    accountSynced(true);
                    EconomyLog.i(LOG_TAG, "Start the store front");
                    mStoreFront.startup();
                    EconomyTrackHelper.logStartupSuccess();
                    listener.onSuccess();
                } else {
                    EconomyLog.e(LOG_TAG, "Initial Startup failed - Could not fetch data from server " + message);
                	EconomyTrackHelper.logStartupFailure(errorCode.toString());
                    listener.onError(errorCode, message);
                }
            } else if (cacheAvailable && forceFetch) {
                EconomyLog.w(LOG_TAG, "Initial Startup completed though force fetch of catalog did not succeed");
                accountSynced(true);
                EconomyLog.i(LOG_TAG, "Start the store front");
                mStoreFront.startup();
                EconomyTrackHelper.logStartupSuccess();
                listener.onSuccess();
            }
            
            // Notify diagnostics of failure to sync
            if (mPrimaryListener != null) {
                // The primary listener hears about every failed startup fetch, even when the
                // caller was told that startup succeeded.
                mPrimaryListener.onSyncFailed(errorCode, message);
            }
        }

	    
	    @Override 
	    public void onSuccess() {
            
            // The catalog_version seen next becomes a new baseline, because handleCatalogVersion
            // treats an empty last-seen value as "nothing known yet".
            EconomyLog.i(LOG_TAG, "Startup succeeded.  Cache Available? " + cacheAvailable);
            
            // version sync only if successful
            mLastSeenCatalogVersion = "";
            
            // This pairs with the early success in runStartup. The caller is notified here only
            // when runStartup did not already notify it, so each startup reports onSuccess to its
            // listener once.
            if (!cacheAvailable || forceFetch) {
                EconomyLog.i(LOG_TAG, "Startup succeeded");
                mFetchingStartupData.set(false);
                accountSynced(false);
                EconomyLog.i(LOG_TAG, "Start the store front");
                mStoreFront.startup();
                EconomyTrackHelper.logStartupSuccess();
                listener.onSuccess();
            }

            // Notify diagnostics of successful sync
            if (mPrimaryListener != null) {
                mPrimaryListener.onSync(true);
            }
        }
	    
	}
    
    public class fetchStartupDataRemoteRequestListener implements RemoteRequestListener {

        private GenericRequestListener listener;

        fetchStartupDataRemoteRequestListener(GenericRequestListener listener) {
            this.listener = listener;
        }


        @Override
        public void onError(final int status, final String message, JSONObject result) {
            EconomyLog.e(LOG_TAG, "Fetch Startup failure: " + message);
        	EconomyTrackHelper.LogStartupDataFetchFailure(Integer.toString(status));
            // The flag is cleared before the listener's thread starts, so a retry triggered from
            // onError can take the flag again.
            mFetchingStartupData.set(false);// the startup data call has finished
            new Thread( new Runnable() {
                @Override
                public void run() {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                }
            }).start();
            if (result != null) {
                handleCatalogVersion(result.optString("catalog_version"));
            }
        }

        @Override
        public void onSuccess(JSONObject result) {
            EconomyLog.i(LOG_TAG, "Fetch startup data success");
        	EconomyTrackHelper.logStartupSuccess();
            try {
                // The player signature is checked before anything from the response is stored. A
                // failure leaves all local state untouched.
                JSONObject playerJson = result.getJSONObject("player");
                PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
                
                if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                    return;
                } else {

                    // The game config must parse and its signature must verify before it replaces
                    // the configuration. A null or unverified config fails the whole startup.
                    GameConfigData gameConfigData = LocalStorage.getInstance().parseGameConfigData(result);                  
                    
                    if (gameConfigData != null && LocalStorage.getInstance().CheckGameConfigDataSignature(gameConfigData)) {
                    	EconomyConfiguration.sharedConfiguration().setGameConfig(gameConfigData);
                    } else {
                        listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                        return;
                    }
                    
                    // This reads the game config set just above, so it must stay after
                    // setGameConfig.
                    getSharedManager().overrideDefaultRuntimeValues();
                    
                    // The currency config is stored before the player data, so balances are
                    // applied against the new currency list.
                    JSONObject currencyJson = result.getJSONObject("virtual_currency_config");
                    List<Currency> newCurrencies = LocalStorage.getInstance().parseCurrency(currencyJson);

                    LocalStorage.getInstance().setCurrencyConfig(newCurrencies);
                    // With transactions still queued, the server's player record is dropped and
                    // the local balances stay as they are. Only the server zid is kept. The queued
                    // transactions are sent later by the transaction manager.
                    if (!EconomyTransactionManager.getInstance().hasTransactions()) {
                        EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
                        LocalStorage.getInstance().setPlayerData(playerData);
                    } else {
                        //@note if we have outstanding transactions discard the record fetched from the server.
                        EconomyLog.i(LOG_TAG, "Skipping set player data because of outstanding transactions.");
                        LocalStorage.getInstance().setServerZid(playerData.getZid());
                    }
                    
                    // A zid from the server is adopted only when none is configured. An existing
                    // zid is never overwritten here.
                    if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                        EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
                    }
                    
                    LocalStorage.getInstance().updateGoods(result);
                    LocalStorage.getInstance().updateCatalog(result);
                    LocalStorage.getInstance().updatePlayerMessages(playerJson);
                    LocalStorage.getInstance().loadCountersIfPresent();
	                LocalStorage.getInstance().syncServerTime(result);
                    // The flag is cleared and the sync task's full-sync time is stamped before the
                    // listener runs on its own thread. The next full sync is then measured from
                    // this moment.
                    if (listener != null) {
                        mFetchingStartupData.set(false);// startup was successful so mark completed
                        mPeriodicSyncTask.updateLastRun(true, new Date());
                        new Thread( new Runnable() {
                            @Override
                            public void run() {
                            	EconomyTrackHelper.LogStartupDataFetchSuccess();
                                listener.onSuccess();
                            }
                        }).start();
                    }
                }
                if (result != null) {
                    // This runs right after listener.onSuccess has been handed to a new thread.
                    // FetchStartupDataListener.onSuccess resets mLastSeenCatalogVersion on that
                    // thread, so the two steps may happen in either order.
                    handleCatalogVersion(result.optString("catalog_version"));
                }
            } catch (final JSONException e) {
            	EconomyTrackHelper.logParseError("startup");
            	EconomyLog.e(LOG_TAG, "Could not parse startup json properly", e);
                mFetchingStartupData.set(false);
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                    }
                }).start();
            } finally {
                // Clearing the flag here covers every return above, including the two signature
                // failures that return early.
                mFetchingStartupData.set(false);//in any case, startup data call finished
            }
        }
        
    }
}
