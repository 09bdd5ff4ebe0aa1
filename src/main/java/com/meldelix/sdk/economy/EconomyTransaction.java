/*
 * Collects account adjustment records into one TransactionRecord and then applies them as a unit.
 * beginTransaction must come first and opens the record; the grant, reduce, remove and transfer
 * methods then append adjustments. incurTransaction checks the size limit and the balance, updates
 * the in-memory cache, writes the record to storage on a background thread, and reports to
 * EconomyTransactionManager. commitTransaction also asks the manager to commit. The initial status
 * is static and shared by every instance, and reset lets one instance be reused with a new
 * identifier.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord.Type;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Item.Stereotype;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.TransactionRecord.Status;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class outlines all of the methods (grants and reductions) that can be performed within a virtual transaction.
 * You can only perform a set number of operations (grants or reductions) within a single virtual transaction.
 */
public class EconomyTransaction {
	/**
	 * A random UUID unless the caller supplies one. beginTransaction copies it onto the purchase
	 * and the record, and the manager receives it when the transaction is incurred or discarded.
	 */
	private String mTransactionIdentifier;
	/**
	 * Null until beginTransaction and again after reset, so the methods that read it need an open
	 * transaction first.
	 */
	private TransactionRecord mTransactionRecord;
	/**
	 * True from beginTransaction until incurTransaction discards or applies the record.
	 * applyAdjustment and beginTransaction both check it.
	 */
	private volatile boolean mInTransaction = false;
	/**
	 * Static, so a single setInitialStatus call applies to the records of every instance; it is
	 * null until set.
	 */
	private static Status mInitialStatus;
	/**
	 * Set mode skips the balance check and the 20-adjustment limit. incurTransaction then hands
	 * absolute values to the cache setters instead of applying each record as a delta.
	 */
	private boolean mIsSet = false;

	EconomyTransaction() {
		mTransactionIdentifier = UUID.randomUUID().toString();
		mIsSet = false;
	}

	/**
	 * A null identifier falls back to a fresh random UUID, as in the no-argument constructor.
	 */
	EconomyTransaction(String transactionIdentifier) {
		if (transactionIdentifier == null) {
			mTransactionIdentifier = UUID.randomUUID().toString();
		} else {
			mTransactionIdentifier = transactionIdentifier;
		}
		mIsSet = false;
	}

	/**
	 * Only appends to the record. Balance and size checks wait until incurTransaction.
	 */
	private void applyAdjustment(AccountAdjustmentRecord adjustment){
		if (!mInTransaction)
			throw new IllegalStateException("Tried to apply an account adjustment without calling beginTransaction() first");

		mTransactionRecord.addAdjustment(adjustment);
	}

	/**
	 * Incurs locally first, then asks the manager to commit incurred transactions up to this
	 * record's checkpoint. The manager is called even when incurTransaction returned early after a
	 * discard or a failed balance check. The public overload passes true; the virtual purchase
	 * paths pass false.
	 */
	private synchronized void commitTransaction(boolean transactionIncur) {
		incurTransaction();

		EconomyTransactionManager.getInstance().commitIncurredTransactions(mTransactionRecord.getCheckpoint(),transactionIncur);
	}

	static void setInitialStatus(Status status) {
		mInitialStatus = status;
	}

	/**
	 * Each record goes through applyAdjustment, so an open transaction is required; an empty list
	 * adds nothing.
	 */
	public void applyAdjustmentRecords(List<AccountAdjustmentRecord>adjustments) {
		for (AccountAdjustmentRecord adjustment : adjustments){
			applyAdjustment(adjustment);
		}
	}

	/**
	 * Throws if a transaction is already open. The purchase is tagged with this identifier so it
	 * matches the record. The record takes the current time and the static initial status. Source
	 * carries extrasId on the virtual purchase path and -1 for gifts.
	 */
	synchronized void beginTransaction(Purchase purchase, String reason, int source, int amount, Economy.Snid senderZid, String receiverZid, boolean isTransfer, boolean set) {
		if (mInTransaction)
			throw new IllegalStateException("beginTransaction() called twice");

		mInTransaction = true;
		if (purchase != null) {
			purchase.setTransactionIdentifier(mTransactionIdentifier);
		}

		mTransactionRecord = new TransactionRecord(mTransactionIdentifier, new Date(), mInitialStatus, purchase, reason, source, amount, senderZid, receiverZid, isTransfer, null);
		mIsSet = set;
	}

	/**
	 * True when the manager's check finds no error code. It reads the record, so beginTransaction
	 * must come first.
	 */
	public synchronized boolean checkBalance() {
		return EconomyTransactionManager.getInstance().checkBalance(mTransactionRecord) == null;
	}

	public synchronized void commitTransaction() {
		commitTransaction(true);
	}

	/**
	 * Logs the initiation by item stereotype; other stereotypes log nothing. With extrasId >= 0,
	 * for example 3, the transaction is only incurred; with -1 it is incurred and then committed
	 * with false. The identifier is returned even if the record was discarded or failed the
	 * balance check.
	 */
	String createVirtualTransaction(Item item, Price purchasePrice, int quantity, int extrasId, int amount) {

		if(item.getStereotype() == Stereotype.PURCHASABLE){
			EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.PURCHASE);
		}else if(item.getStereotype() == Stereotype.REWARD){
			EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.REWARD);
		}else if(item.getStereotype() == Stereotype.SPEND){
			EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.SPEND);
		}else if(item.getStereotype() == Stereotype.EXCHANGE){
			EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.EXCHANGE);
		}

		prepareVirtualTransaction(item, purchasePrice, quantity, extrasId, amount);
		if (extrasId >= 0) {
			incurTransaction();
		}else{
			commitTransaction(false);
		}
		return getTransactionIdentifier();
	}

	public String getTransactionIdentifier() {
		return mTransactionIdentifier;
	}

	public TransactionRecord getTransactionRecord() {
		return mTransactionRecord;
	}

	/**
	 * Use this method to grant a specific quantity of any one good.
	 * 
	 * @param goodIdentifier The identifier of the good.
	 * @param amount The quantity number of that particular good you wish to grant.
	 */
	public void grantGood(String goodIdentifier, int amount) {
		if (amount <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}

		// The good identifier is not validated here, unlike currency codes in
		// grantVirtualCurrency.
		applyAdjustment(new AccountAdjustmentRecord(Type.GRANT_GOOD, goodIdentifier, amount));
	}

	/**
	 * Use this method to grant a Durable Good
	 * 
	 * @param goodIdentifier The identifier of the good.
	 * @param durationInMillis The duration, in milliseconds, of the Durable Good.
	 */
	public void grantGoodForDuration(String goodIdentifier, long durationInMillis) {
		// The duration is refused only for a good the cache knows and marks non-durable. An
		// unknown identifier or a zero duration passes, and the grant always has quantity 1.
		if (durationInMillis != 0 && LocalStorage.getInstance().getInMemoryCache().getGood(goodIdentifier) != null && !LocalStorage.getInstance().getInMemoryCache().getGood(goodIdentifier).isDurable())
			throw new IllegalArgumentException("duration can only be set for durable goods");

		applyAdjustment(new AccountAdjustmentRecord(Type.GRANT_GOOD, goodIdentifier, 1L, durationInMillis));
	}

	/**
	 * Use this method to grant a specific amount of a currency.
	 * 
	 * @param currencyIdentifier Currency identifier.
	 * @param amount The amount of the virtual currency you wish to grant.
	 */
	public void grantVirtualCurrency(String currencyIdentifier, long amount) {
		if (amount <= 0) {
			throw new IllegalArgumentException("amount must be greater than zero");
		}

		// Runs after the amount check, so a bad amount is reported before a bad code.
		EconomyTransactionManager.getInstance().validateCurrencyCode(currencyIdentifier);

		applyAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, currencyIdentifier, amount));
	}

	/**
	 * Validates and applies the open transaction, then marks it closed and reports it to the
	 * manager. A failed balance check notifies the primary listener and returns, leaving the
	 * transaction open.
	 */
	public synchronized void incurTransaction() {
		if (!mInTransaction) {
			// Also thrown when beginTransaction was never called, because only that method sets
			// the flag.
			throw new IllegalStateException("incurTransaction() called more than once");
		}

		final TransactionRecord transaction = mTransactionRecord;
		// An empty record is discarded without notifying the listener.
		if (transaction.getAdjustmentRecords().isEmpty()) {
			mInTransaction = false;

			EconomyTransactionManager.getInstance().transactionDiscarded(mTransactionIdentifier);
			return;
		}else{
			// Outside set mode, 21 adjustments discard the record and throw, while 20 pass. Set
			// mode has no limit.
			if(!mIsSet && transaction.getAdjustmentRecords().size() > 20){
				mInTransaction = false;
				EconomyTransactionManager.getInstance().transactionDiscarded(mTransactionIdentifier);

				EconomyTrackHelper.logVirtualTransactionTooLarge();

				throw new IllegalStateException("incurTransaction() called with more than 20 adjustments");
			}
		}

		EconomyErrorCode errorCode = null;

		// Set mode skips this check; its records are written below as absolute values, not applied
		// as deltas.
		if (!mIsSet) {
			errorCode = EconomyTransactionManager.getInstance().checkBalance(transaction);
		}

		if (errorCode != null) {

			EconomyTrackHelper.logVirtualTransactionInsufficientFunds();

			EconomyManager.getSharedManager().getPrimaryListener().onTransactionFailed(transaction, errorCode, errorCode.name());
			return;
		}

		// The digest is computed from the record before the cache is changed below.
		transaction.setEconomyDigest(EconomyTransactionManager.getInstance().getEconomyDigestForVirtualTransaction(transaction));

		if (mIsSet) {

			// Builds fresh maps from the records and passes them to the cache setters. A later
			// record for the same code overwrites an earlier one through put.
			Map<String, Long> cachedBalances = new HashMap<String, Long>();
			Map<String, Integer> cachedInventory = new HashMap<String, Integer>();
			Map<String, Date> cachedInventoryExpiries = new HashMap<String, Date>();

			for (AccountAdjustmentRecord accountAdjustment : transaction.getAdjustmentRecords()) {
				if (accountAdjustment.isCurrencyAdjustment()) {
					cachedBalances.put(accountAdjustment.getCode(), accountAdjustment.getAmount());
				} else {
					// A good with a positive duration adds only an expiry, the transaction date
					// plus the duration: a date at t ms and a duration of 3600000 gives t +
					// 3600000. Its amount is not put in inventory.
					if (accountAdjustment.getDuration() > 0) {
						cachedInventoryExpiries.put(accountAdjustment.getCode(), new Date(transaction.getDate().getTime() + accountAdjustment.getDuration()));
					} else {
						// The cast narrows the long amount to int, so values beyond the int range
						// wrap.
						int val = (int)accountAdjustment.getAmount();
						cachedInventory.put(accountAdjustment.getCode(), val);
					}
				}
			}

			LocalStorage.getInstance().getInMemoryCache().setBalances(cachedBalances);
			LocalStorage.getInstance().getInMemoryCache().setInventory(cachedInventory);
			LocalStorage.getInstance().getInMemoryCache().setInventoryExpiries(cachedInventoryExpiries);
		} else {
			// Outside set mode, each record is applied to the cache in order.
			for (AccountAdjustmentRecord accountAdjustment : transaction.getAdjustmentRecords()) {
				LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(accountAdjustment, transaction);
			}
		}

		// Copied to a final local because the anonymous Runnable can only capture final locals,
		// and reset can change mIsSet before the thread runs.
		final boolean set = mIsSet;

		// Storage is written on a new thread, so it can finish after this method returns and after
		// the manager is told. The record is added before it is applied.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LocalStorage.getInstance().addTransactionRecord(transaction);

				LocalStorage.getInstance().applyTransactionRecord(transaction, set);
			}
		});
		thread.start();

		// The identifier is not renewed here, so a later beginTransaction on this instance reuses
		// it unless reset is called.
		mInTransaction = false;
		EconomyTransactionManager.getInstance().transactionIncurred(getTransactionIdentifier());
	}


	/**
	 * Opens a gift record with source -1 and a sender and receiver, then adds only the currency
	 * reduction. The item's own adjustments are not added, unlike in prepareVirtualTransaction.
	 */
	void prepareVirtualPurchaseGift(Item item, Price purchasePrice, int quantity, int extrasId, int amount, Economy.Snid senderZid, String receiverZid) {
		beginTransaction(new VirtualPurchase(item, purchasePrice, quantity), "gift", -1, amount, senderZid, receiverZid, false, false);

		if (!item.isFree()) {
			// Goes through applyAdjustment directly, so the receiver check in
			// reduceVirtualCurrency does not apply. The price is truncated as in
			// prepareVirtualTransaction.
			applyAdjustment(new AccountAdjustmentRecord(Type.REDUCE_CURRENCY,
					purchasePrice.getCurrencyCode(), 
					(int)item.getVirtualPrice(purchasePrice.getCurrencyCode()).getPriceAsDouble() * quantity));
		}
	}

	/**
	 * Opens a non-transfer record with the stereotype's reason string and extrasId as source. Each
	 * item adjustment is then scaled by quantity, so a grant of 5 bought 3 times becomes 15.
	 */
	void prepareVirtualTransaction(Item item, Price purchasePrice, int quantity, int extrasId, int amount) {
		beginTransaction(new VirtualPurchase(item, purchasePrice, quantity), item.getStereotype().toReasonString(), extrasId, amount, null, null, false, false);

		final List<AccountAdjustmentRecord> adjustments = item.getAllAdjustments();

		for (AccountAdjustmentRecord accountAdjustment : adjustments) {
			applyAdjustment(new AccountAdjustmentRecord(accountAdjustment.getType(), accountAdjustment.getCode(), accountAdjustment.getAmount() * quantity));
		}

		if (!item.isFree()) {
			// The double price is cast to int before multiplying: a price of 2.5 with quantity 4
			// gives (int)2.5 * 4 = 8, not 10.
			applyAdjustment(new AccountAdjustmentRecord(Type.REDUCE_CURRENCY,
					purchasePrice.getCurrencyCode(), 
					(int)item.getVirtualPrice(purchasePrice.getCurrencyCode()).getPriceAsDouble() * quantity));
		}
	}

	/**
	 * Logs a GIFT initiation, then follows the same extrasId rule as createVirtualTransaction:
	 * incur only for extrasId >= 0, otherwise commit with false.
	 */
	String purchaseVirtualGift(Item item, Price purchasePrice, int quantity, int extrasId, int amount, Economy.Snid senderZid, String receiverZid) {

		EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.GIFT);

		prepareVirtualPurchaseGift(item, purchasePrice, quantity, extrasId, amount, senderZid, receiverZid);
		if (extrasId >= 0) {
			incurTransaction();
		}else{
			commitTransaction(false);
		}

		return getTransactionIdentifier();
	}

	/**
	 * Use this method to reduce a specific amount of a currency.
	 * 
	 * @param currencyIdentifier Currency identifier.
	 * @param amount The amount of the virtual currency you wish to remove.
	 */
	public void reduceVirtualCurrency(String currencyIdentifier, long amount) {
		if (amount <= 0) {
			throw new IllegalArgumentException("amount must be greater than zero");
		}

		// A record with a receiver snid or zid accepts grants only, so reductions and removals are
		// refused here.
		if (mTransactionRecord.getReceiverSnid() != null || mTransactionRecord.getReceiverZid() != null) {
			throw new IllegalArgumentException("attempting to reduce virtual currency on a transfer transaction");
		}

		EconomyTransactionManager.getInstance().validateCurrencyCode(currencyIdentifier);

		applyAdjustment(new AccountAdjustmentRecord(Type.REDUCE_CURRENCY, currencyIdentifier, amount));
	}

	/**
	 * Use this method to remove a specific quantity of a good.
	 * 
	 * @param goodIdentifier The identifier of the good.
	 * @param quantity The quantity of the good you wish to remove.
	 */
	public void removeGood(String goodIdentifier, int quantity) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}

		if (mTransactionRecord.getReceiverSnid() != null || mTransactionRecord.getReceiverZid() != null) {
			throw new IllegalArgumentException("attempting to remove good on a transfer transaction");
		}

		applyAdjustment(new AccountAdjustmentRecord(Type.REMOVE_GOOD, goodIdentifier, quantity));
	}

	/**
	 * Drops any open transaction and its adjustments without telling the manager, and draws a new
	 * random identifier.
	 */
	public void reset() {
		mIsSet = false;
		mInTransaction = false;
		mTransactionRecord = null;
		mTransactionIdentifier = UUID.randomUUID().toString();
	}

	/**
	 * Same as reset(), but keeps the given identifier; null means a new random one.
	 */
	public void reset(String transactionIdentifier) {
		mIsSet = false;
		mInTransaction = false;
		mTransactionRecord = null;
		if (transactionIdentifier == null) {
			mTransactionIdentifier = UUID.randomUUID().toString();
		} else {
			mTransactionIdentifier = transactionIdentifier;
		}
	}

	/**
	 * Needs a record created with isTransfer true. The amount and code are recorded as a currency
	 * grant without the sign or code checks that grantVirtualCurrency makes.
	 */
	public void transferCurrency(String currencyIdentifier, long amount) {
		if (!mTransactionRecord.isTransfer()) {
			throw new IllegalStateException("Cannot call transfer method on non-transfer transaction");
		}

		applyAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, currencyIdentifier, amount));
	}

	/**
	 * Applies the same transfer check. The quantity is recorded as a goods grant without a sign
	 * check.
	 */
	public void transferGood(String goodIdentifier, int quantity) {
		if (!mTransactionRecord.isTransfer()) {
			throw new IllegalStateException("Cannot call transfer method on non-transfer transaction");
		}

		applyAdjustment(new AccountAdjustmentRecord(Type.GRANT_GOOD, goodIdentifier, quantity));
	}
}
