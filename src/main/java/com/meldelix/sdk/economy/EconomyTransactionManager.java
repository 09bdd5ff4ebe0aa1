/*
 * Tracks the lifecycle of virtual-economy transactions and delivers their records to the remote
 * service. Methods that start or create a transaction take an EconomyTransaction from the pool and
 * register it in an ongoing map under its identifier. Per-identifier calls (grant, remove, incur,
 * commit) look that transaction up there. The package-level callbacks transactionIncurred,
 * transactionCommitted and transactionDiscarded move it on into an incurred map or drop it.
 * commitIncurredTransactions moves incurred records into an ordered queue, and
 * sendTransactionsToServer sends the head of that queue singly or in a batch. Response handlers
 * check signatures, adopt the server's player data with unconfirmed local records replayed onto
 * it, dequeue confirmed records and notify the primary listener. One lock guards the two maps; a
 * second guards the queue and the sending and paused flags.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Item.Stereotype;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.TransactionRecord.Status;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConstants;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.SignatureGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance; all state lives in instance fields guarded
 * by the two lock objects below.
 */
public class EconomyTransactionManager {
  private static final String LOG_TAG = "EconomyTransactionManager";
  /**
   * Created lazily on the first getInstance call; that method is synchronized on the class, so
   * only one instance is ever built.
   */
  private static EconomyTransactionManager mInstance = null;
  /**
   * Guards mOngoingTransactions and mIncurredTransactionRecords. Where both locks are held at once
   * (hasTransactions), this one is taken first.
   */
  private final Object mOngoingAndIncurredTransactionsLock = new Object();
  /**
   * Guards mTransactionQueue, mIsSendingTransaction and mPauseSendingTransactions, so queue edits
   * and the in-flight check happen together.
   */
  private final Object mTransactionQueueLock = new Object();
  /**
   * True from the moment sendTransactionsToServer picks a batch until finishedSendingTransaction
   * or finishedSendingTransactions clears it; while it is set, further send calls return at once,
   * so at most one request is outstanding.
   */
  private boolean mIsSendingTransaction = false;
  /**
   * When set, sendTransactionsToServer returns without sending; records keep accumulating in the
   * queue until unpauseSendingTransactions clears it.
   */
  private boolean mPauseSendingTransactions = false;
  /**
   * Largest number of queued records taken per send; for example, with 25 records queued and a
   * limit of 10, the first request carries the first 10 and the rest wait for later sends.
   */
  private int mTransactionMaxBatchSize = EconomyConstants.DefaultRuntimeValues.TRANSACTION_MAX_BATCH_SIZE;
  /**
   * When batching is enabled, commitIncurredTransactions sends only once the queue holds at least
   * this many records; for example, with a trigger of 5 and 3 queued records nothing is sent on
   * commit.
   */
  private int mTransactionQueueSendTrigger  = EconomyConstants.DefaultRuntimeValues.TRANSACTION_QUEUE_SEND_TRIGGER;
  /**
   * Transactions that have begun but are not yet incurred, committed or discarded, keyed by
   * identifier; every per-identifier method requires the id to be present here.
   */
  private final Map<String, EconomyTransaction> mOngoingTransactions = new HashMap();
  /**
   * Records incurred locally and waiting for a commitIncurredTransactions call whose checkpoint is
   * at least their own; keyed by identifier, so a repeated id replaces the earlier record.
   */
  private final Map<String,TransactionRecord> mIncurredTransactionRecords = new HashMap();
  /**
   * Committed records awaiting delivery, in send order; the head is sent first and an entry leaves
   * the list only when the server confirms it or a permanent failure purges the queue.
   */
  private List<TransactionRecord> mTransactionQueue = new ArrayList();

  private EconomyTransactionManager() {
  }

  public static synchronized EconomyTransactionManager getInstance() {
    if(mInstance == null) {
      mInstance = new EconomyTransactionManager();
    }

    return mInstance;
  }

  /**
   * Takes effect on the next send; no range check is applied to the value.
   */
  public void OverrideTransactionMaxBatchSize(int batchSize) {
    mTransactionMaxBatchSize = batchSize;
  }

  /**
   * Read only by commitIncurredTransactions when deciding whether to send straight away.
   */
  public void OverrideTransactionQueueSendTrigger(int trigger) {
    mTransactionQueueSendTrigger = trigger;
  }

  // Writes the adjustments into json (when given) and returns the summary string used for the digest.
  private String addAdjustmentsToJSONObject(TransactionRecord transaction, JSONObject json) throws JSONException {
    // Currency totals are indexed by the currency's ordinal in the in-memory cache, so the array
    // lines up with the cache's currency order.
    JSONArray currencies = new JSONArray();
    Iterator currencyIterator = transaction.getAdjustmentRecords().iterator();

    while(currencyIterator.hasNext()) {
      AccountAdjustmentRecord adjustment = (AccountAdjustmentRecord)currencyIterator.next();
      if(adjustment.isCurrencyAdjustment()) {
        // Several adjustments of one currency are summed into one slot; for example, -5 and then
        // +2 on ordinal 1 leaves -3 there. optLong yields 0 for a slot that is absent or null, and
        // JSONArray.put pads with nulls when the index lies beyond the current length.
        int ordinal = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustment.getCode());
        long current = currencies.optLong(ordinal, 0L);
        currencies.put(ordinal, adjustment.getAmountPlusOrMinus() + current);
      }
    }

    // Every known currency gets an entry, filling gaps left by the padding with 0; for example,
    // with three currencies and only ordinal 1 adjusted, the array becomes [0,-3,0].
    int currencyCount = LocalStorage.getInstance().getInMemoryCache().getCurrencies().size();

    for(int i = 0; i < currencyCount; ++i) {
      if(i >= currencies.length() || currencies.isNull(i)) {
        currencies.put(i, 0);
      }
    }

    // The summary begins with the array text stripped of its brackets, followed by the separator;
    // the example above gives "0,-3,0---".
    StringBuilder summary = (new StringBuilder()).append(currencies.toString().replaceAll("[\\[\\]]", "")).append("---");
    JSONArray goods = new JSONArray();
    // Goods are keyed by code, so a later adjustment of the same good replaces an earlier one
    // instead of adding to it, and the HashMap gives no fixed ordering of codes in either the JSON
    // or the summary.
    Map good_adjustments = new HashMap();
    Iterator goodIterator = transaction.getAdjustmentRecords().iterator();

    while(goodIterator.hasNext()) {
      AccountAdjustmentRecord adjustment = (AccountAdjustmentRecord)goodIterator.next();
      if(adjustment.isGoodAdjustment()) {
        good_adjustments.put(adjustment.getCode(), adjustment);
      }
    }

    boolean first = true;

    // The update clause clears first after each pass, so a comma is written before every entry
    // except the first.
    for(Iterator codes = good_adjustments.keySet().iterator(); codes.hasNext(); first = false) {
      String code = (String)codes.next();
      JSONObject good_adjustment = new JSONObject();
      long amount = ((AccountAdjustmentRecord)good_adjustments.get(code)).getAmountPlusOrMinus();
      long duration = ((AccountAdjustmentRecord)good_adjustments.get(code)).getDuration();
      good_adjustment.put("qty", amount);
      good_adjustment.put("expiry_seconds", duration);
      goods.put((new JSONObject()).put(code, good_adjustment));
      // A timed good contributes its duration and any other good its signed quantity; for example,
      // good x with quantity 1 and duration 3600 appends "x,3600", giving the summary
      // "0,-3,0---x,3600".
      long expiryOrQuantity = duration > 0L?duration:amount;
      if(!first) {
        summary.append(",");
      }

      summary.append(code).append(",").append(expiryOrQuantity);
    }

    String adjustmentsSummary = summary.toString();
    // The JSON is filled only when a target object is passed; the digest path passes null and uses
    // only the returned summary.
    if(json != null) {
      json.put("virtual_currency_adjustments", currencies);
      json.put("good_adjustments", goods);
    }

    return adjustmentsSummary;
  }

  /**
   * Serializes gift and purchase records by item rather than by adjustments; the cast requires the
   * record's purchase to be a VirtualPurchase.
   */
  private void addPurchaseToJSONObject(TransactionRecord transaction, JSONObject json) throws JSONException {
    VirtualPurchase purchase = (VirtualPurchase)transaction.getPurchase();
    json.put("processor_sku", purchase.getItemSku());
    json.put("variant_code", purchase.getItemVariantCode());
    json.put("quantity", purchase.getQuantity());
    // A priced purchase sends the ordinal of its price currency. An unpriced one is marked free,
    // with the string "true", only when the catalog finds the item by sku and variant and its
    // stereotype is PURCHASABLE; otherwise neither key is written.
    if(purchase.getItemPrice() != null) {
      json.put("virtual_currency_price_ordinal", LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(purchase.getItemPrice().getCurrencyCode()));
    } else {
      Item item = EconomyManager.getSharedManager().getCatalog().getItemBySkuAndVariantCode(purchase.getItemSku(), purchase.getItemVariantCode());
      if(item != null && item.getStereotype().equals(Stereotype.PURCHASABLE)) {
        json.put("free", "true");
      }
    }

  }

  /**
   * Brings local state in line with what the server applied for a purchase, and is called from
   * processTransactionResponse only after the signature passes. removeMatches leaves only the
   * unmatched entries in the two lists. Each leftover local adjustment is then reversed by
   * applying its inverse, and each leftover server adjustment is granted.
   */
  private void auditLocalAdjustments(TransactionRecord transaction, JSONObject response) {
    List serverAdjustments = Item.parseAdjustments(response.optJSONArray("virtual_currency_adjustments"), response.optJSONArray("good_adjustments"), response.optJSONArray("good_adjustment_expiries"));
    List localAdjustments = transaction.getAdjustmentRecords();
    EconomyLog.d("EconomyTransactionManager", "Auditing adjustments (SERVER TRANS ID): " + response.optString("transaction_identifier"));
    EconomyLog.d("EconomyTransactionManager", "Auditing adjustments (LOCAL TRANS ID): " + transaction.getTransactionIdentifier());
    EconomyLog.d("EconomyTransactionManager", "Auditing adjustments (SERVER): " + serverAdjustments);
    EconomyLog.d("EconomyTransactionManager", "Auditing adjustments (LOCAL): " + localAdjustments);
    // After this call, serverAdjustments and localAdjustments hold only entries that have no equal
    // partner on the other side.
    this.removeMatches(serverAdjustments, localAdjustments);
    Iterator adjustments = localAdjustments.iterator();

    AccountAdjustmentRecord adjustment;
    while(adjustments.hasNext()) {
      adjustment = (AccountAdjustmentRecord)adjustments.next();
      EconomyLog.e("EconomyTransactionManager", "Found adjustment mismatch during transaction, revoking " + adjustment);
      // Each correction is recorded on the transaction, applied to stored player data and then fed
      // to the in-memory cache, keeping those three views in step.
      LocalStorage.getInstance().addAdjustmentToTransaction(adjustment.getInverse(), transaction.getTransactionIdentifier());
      LocalStorage.getInstance().applyAccountAdjustmentRecord(adjustment.getInverse());
      LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(adjustment.getInverse(), transaction);
    }

    adjustments = serverAdjustments.iterator();

    while(adjustments.hasNext()) {
      adjustment = (AccountAdjustmentRecord)adjustments.next();
      EconomyLog.e("EconomyTransactionManager", "Found adjustment mismatch during transaction, granting " + adjustment);
      LocalStorage.getInstance().addAdjustmentToTransaction(adjustment, transaction.getTransactionIdentifier());
      LocalStorage.getInstance().applyAccountAdjustmentRecord(adjustment);
      LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(adjustment, transaction);
    }

    // A single tracking event is logged per audit, and only when at least one correction was made.
    if(localAdjustments.size() > 0 || serverAdjustments.size() > 0) {
      EconomyTrackHelper.logAfterVirtualTransactionAdjustmentNeeded();
    }

  }

  // Removes each server adjustment that has an equal local one, together with that local one.
  private void removeMatches(List<AccountAdjustmentRecord> serverAdjustments, List<AccountAdjustmentRecord> localAdjustments) {
    // The server list is walked from the end so that removing index i cannot shift entries not yet
    // visited. The break lets each server entry consume at most one local entry. For example,
    // server [A,B] and local [B,C] end as server [A] and local [C].
    for(int i = serverAdjustments.size() - 1; i >= 0; --i) {
      for(int j = 0; j < localAdjustments.size(); ++j) {
        if(EqualsUtils.areEqual(serverAdjustments.get(i), localAdjustments.get(j))) {
          serverAdjustments.remove(i);
          localAdjustments.remove(j);
          break;
        }
      }
    }
  }

  /**
   * Registers the transaction immediately; it differs from beginTransaction(String, int, int) only
   * in the final boolean passed to EconomyTransaction.beginTransaction.
   */
  public EconomyTransaction beginSetTransaction(String reason, int checkpoint, int track) {
    EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
    transaction.beginTransaction(null, reason, checkpoint, track, null, null, false, true);
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      this.mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
      return transaction;
    }
  }

  /**
   * Returns the registered pooled transaction; the caller then drives it through the
   * per-identifier methods until it is incurred, committed or discarded.
   */
  public EconomyTransaction beginTransaction(String reason, int checkpoint, int track) {
    EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
    transaction.beginTransaction(null, reason, checkpoint, track, null, null, false, false);
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      this.mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
      return transaction;
    }
  }

  /**
   * Uses a caller-supplied identifier. When LocalStorage reports the id as already seen, nothing
   * is registered and false is returned. Otherwise the id is recorded as used, so a second call
   * with the same id returns false.
   */
  public boolean beginTransaction(String transactionIdentifier, String reason, int checkpoint, int track) {
    boolean started = false;
    if(!LocalStorage.getInstance().isTransactionIdentifierDistinct(transactionIdentifier)) {
      EconomyLog.i("EconomyTransactionManager", "Duplicate Transaction Identifier for Virtual Transaction detected");
    } else {
      EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction(transactionIdentifier);
      transaction.beginTransaction(null, reason, checkpoint, track, null, null, false, false);
      synchronized(this.mOngoingAndIncurredTransactionsLock) {
        this.mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
      }

      LocalStorage.getInstance().insertDistinctTransactionIdentifier(transactionIdentifier);
      started = true;
    }

    return started;
  }

  /**
   * Passes the receiver's snid and zid and sets the transfer flag, which the other begin methods
   * leave null and false.
   */
  public EconomyTransaction beginTransferTransaction(String reason, int checkpoint, int track, Snid toSnid, String toZid) {
    EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
    transaction.beginTransaction(null, reason, checkpoint, track, toSnid, toZid, true, false);
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      this.mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
      return transaction;
    }
  }

  /**
   * Returns the first shortfall found, or null when every non-grant adjustment fits. Currency is
   * checked as balance minus getAmount, and any non-currency adjustment is checked as a good. For
   * example, a balance of 10 and a removal of 15 gives -5, so InsufficientCurrency is returned
   * unless the game config allows negative balances.
   */
  public EconomyErrorCode checkBalance(TransactionRecord transaction) {
    Iterator adjustments = transaction.getAdjustmentRecords().iterator();

    while(adjustments.hasNext()) {
      AccountAdjustmentRecord adjustmentRecord = (AccountAdjustmentRecord)adjustments.next();
      if(adjustmentRecord.isGrant()) {
        continue;
      }

      if(adjustmentRecord.isCurrencyAdjustment()) {
        if(!EconomyConfiguration.sharedConfiguration().getGameConfig().allowNegativeBalances() && EconomyManager.getSharedManager().getVirtualBalance(adjustmentRecord.getCode()) - adjustmentRecord.getAmount() < 0L) {
          return EconomyErrorCode.InsufficientCurrency;
        }
      } else if(!EconomyConfiguration.sharedConfiguration().getGameConfig().allowNegativeGoods() && EconomyManager.getSharedManager().getQuantityInInventory(adjustmentRecord.getCode()) - adjustmentRecord.getAmount() < 0L) {
        return EconomyErrorCode.InsufficientGoods;
      }
    }

    return null;
  }

  /**
   * Prices a throwaway pooled transaction and recycles it after the check, so nothing is
   * registered. With a null currency code, rewards and free purchasables or subscriptions pass at
   * once, and any other item must be spend or exchange. A non-null code must name a known
   * currency. The -1 checkpoint and track mark the trial as unattached.
   */
  public boolean checkBalance(Item item, String virtualCurrencyCode, int quantity) {
    if(quantity <= 0) {
      throw new IllegalArgumentException("quantity must be greater than zero");
    } else {
      if(virtualCurrencyCode == null) {
        if(item.getStereotype() == Stereotype.REWARD || (item.getStereotype() == Stereotype.PURCHASABLE || item.getStereotype() == Stereotype.SUBSCRIPTION) && item.isFree()) {
          return true;
        }

        if(item.getStereotype() != Stereotype.SPEND && item.getStereotype() != Stereotype.EXCHANGE) {
          throw new IllegalArgumentException("Check balance expected an item with stereotype Spend or Exchange");
        }
      } else {
        this.validateCurrencyCode(virtualCurrencyCode);
      }

      // The currency only matters for purchasable and subscription items; for example, a spend
      // item checked with a valid code is priced as if no currency was given.
      if(virtualCurrencyCode != null && item.getStereotype() != Stereotype.PURCHASABLE && item.getStereotype() != Stereotype.SUBSCRIPTION) {
        virtualCurrencyCode = null;
      }

      EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
      transaction.prepareVirtualTransaction(item, virtualCurrencyCode != null?item.getVirtualPrice(virtualCurrencyCode):null, quantity, -1, -1);
      boolean result = transaction.checkBalance();
      EconomyTransactionPool.recycle(transaction);
      return result;
    }
  }

  /**
   * throwIfInvalidId runs first, so an unknown id raises IllegalArgumentException instead of
   * reaching the lookup.
   */
  public boolean checkBalance(String transactionIdentifier) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    return transaction.checkBalance();
  }

  /**
   * Rebuilds the string the server signed from the returned adjustments and compares its encoding
   * with the given signature, character for character. When the game config skips checksums, true
   * is returned without computing anything.
   */
  public boolean checkTransactionSignature(String transactionIdentifier, List<AccountAdjustmentRecord> currencyAdjustments, List<AccountAdjustmentRecord> goodAdjustments, String signature) {
    boolean res = false;
    if(EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
      res = true;
    } else {
      StringBuilder s = new StringBuilder();
      List currencies = LocalStorage.getInstance().getInMemoryCache().getCurrencies();
      EconomyLog.i("EconomyTransactionManager", (new StringBuilder()).append("virtual currencies are ").append(currencies).toString());
      EconomyLog.i("EconomyTransactionManager", "virtual currencies size are " + currencies.size());

      // One value per known currency, in cache order: the first matching adjustment's signed
      // amount, or 0. For example, currencies [A,B,C] with only B:+5 give "0,5,0".
      for(int index = 0; index < currencies.size(); ++index) {
        if(index != 0) {
          s.append(",");
        }

        boolean found = false;
        Iterator adjustments = currencyAdjustments.iterator();

        while(adjustments.hasNext()) {
          AccountAdjustmentRecord adjustment = (AccountAdjustmentRecord)adjustments.next();
          if(adjustment.getCode().equals(((Currency)currencies.get(index)).getCode())) {
            s.append(adjustment.getAmountPlusOrMinus());
            found = true;
            break;
          }
        }

        if(!found) {
          s.append("0");
        }
      }

      s.append("---");
      boolean first = true;

      // Goods follow in list order in the same code,value form that addAdjustmentsToJSONObject
      // uses. The encoded text is the identifier, the separator and this string, for example
      // "t1---0,5,0---x,3600"; unlike the digest, it carries no date.
      for(Iterator goods = goodAdjustments.iterator(); goods.hasNext(); first = false) {
        AccountAdjustmentRecord good = (AccountAdjustmentRecord)goods.next();
        String code = good.getCode();
        long expiryOrQuantity = good.getAmountPlusOrMinus();
        long duration = good.getDuration();
        expiryOrQuantity = duration > 0L?duration:expiryOrQuantity;
        if(!first) {
          s.append(",");
        }

        s.append(code).append(",").append(expiryOrQuantity);
      }

      String encoded = this.encodeReceipt(transactionIdentifier + "---" + s.toString());
      res = encoded.equals(signature);
    }

    return res;
  }

  /**
   * Empties the two maps and the queue without recycling ongoing transactions, deleting stored
   * records or changing the sending and paused flags.
   */
  public void clear() {
    EconomyLog.w("EconomyTransactionManager", "Transaction Manager clear");
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      this.mOngoingTransactions.clear();
      this.mIncurredTransactionRecords.clear();
    }

    synchronized(this.mTransactionQueueLock) {
      this.mTransactionQueue.clear();
    }
  }

  /**
   * Returns at once; the work runs on a new thread. Incurred records with checkpoint at or below
   * the given one are copied out, ordered, marked PENDING, queued and removed from the incurred
   * map. Stored statuses are then updated, and a send is started when batching is off or the queue
   * has reached the trigger.
   */
  public void commitIncurredTransactions(final int checkpoint, boolean saveLoadComplete) {
    if(saveLoadComplete) {
      EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.GENERAL);
    }

    (new Thread(new Runnable() {
      public void run() {
        ArrayList vec = new ArrayList();
        synchronized(EconomyTransactionManager.this.mOngoingAndIncurredTransactionsLock) {
          Iterator records = EconomyTransactionManager.this.mIncurredTransactionRecords.values().iterator();

          TransactionRecord record;
          while(records.hasNext()) {
            record = (TransactionRecord)records.next();
            if(record.getCheckpoint() <= checkpoint) {
              vec.add(record);
            }
          }

          // order by checkpoint, then by date
          Collections.sort(vec, new Comparator() {
            // Equal checkpoints order by date, earlier first; for example, two records at
            // checkpoint 3 go oldest first, and any record at checkpoint 2 precedes both.
            public int compare(Object first, Object second) {
              TransactionRecord a = (TransactionRecord)first;
              TransactionRecord b = (TransactionRecord)second;
              if(a.getCheckpoint() == b.getCheckpoint()) {
                return a.getDate().before(b.getDate())?-1:(a.getDate().after(b.getDate())?1:0);
              } else {
                return a.getCheckpoint() < b.getCheckpoint()?-1:(a.getCheckpoint() >= b.getCheckpoint()?1:0);
              }
            }
          });
          // The loop walks the copied list, not the map, so transactionCommitted can remove map
          // entries without disturbing an iterator. Its lock is the one already held, which Java
          // monitors allow because they are reentrant.
          Iterator sorted = vec.iterator();

          while(sorted.hasNext()) {
            record = (TransactionRecord)sorted.next();
            record.setStatus(Status.PENDING);
            EconomyTransactionManager.this.addTransactionToQueue(record);
            EconomyTransactionManager.this.transactionCommitted(record.getTransactionIdentifier());
          }
        }

        // Runs after the in-memory move and outside the lock, so the stored records for this
        // checkpoint are brought in line with what was just queued.
        LocalStorage.getInstance().updateIncurredTransactionsStatus(checkpoint);
        if(!EconomyConfiguration.sharedConfiguration().getGameConfig().batchVirtualTransactions() || EconomyTransactionManager.this.mTransactionQueue.size() >= EconomyTransactionManager.this.mTransactionQueueSendTrigger) {
          EconomyTransactionManager.this.sendTransactionsToServer();
        }

      }
    })).start();
  }

  /**
   * Delegates to the transaction; the move out of the ongoing map happens through the callbacks,
   * not here.
   */
  public void commitTransaction(String transactionIdentifier) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    transaction.commitTransaction();
  }

  /**
   * Builds one Long per known currency, starting at 0, and places each map entry at its currency's
   * ordinal; codes whose ordinal is -1 are skipped. For example, {B:7, Z:1} with currencies
   * [A,B,C] gives [0,7,0].
   */
  public List<Long> convertToBalancesArray(Map<String,Long> map) {
    int currenciesCount = LocalStorage.getInstance().getInMemoryCache().getCurrencies().size();
    ArrayList result = new ArrayList(currenciesCount);

    int iter;
    for(iter = 0; iter < currenciesCount; ++iter) {
      result.add(Long.valueOf(0L));
    }

    Iterator codes = map.keySet().iterator();

    while(codes.hasNext()) {
      String code = (String)codes.next();
      Long amount = map.get(code);
      iter = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(code);
      if(iter != -1) {
        result.set(iter, amount);
      }
    }

    return result;
  }

  /**
   * Validates quantity and stereotype, registers a pooled transaction, then lets
   * createVirtualTransaction build and process it. The identifier is read before recycle hands the
   * object back to the pool.
   */
  public String exchangeVirtual(Item item, int quantity, int checkpoint, int track) {
    if(quantity <= 0) {
      throw new IllegalArgumentException("quantity must be greater than zero");
    } else if(item.getStereotype() != Stereotype.EXCHANGE) {
      throw new IllegalArgumentException("item\'s stereotype must be exchange");
    } else {
      EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
      synchronized(this.mOngoingAndIncurredTransactionsLock) {
        this.mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
      }

      transaction.createVirtualTransaction(item, null, quantity, checkpoint, track);
      String result = transaction.getTransactionIdentifier();
      EconomyTransactionPool.recycle(transaction);
      return result;
    }
  }

  /**
   * Signs with the client receipt key from configuration. Both the outgoing digest and the
   * response check use this, so each side's text must be built the same way to match.
   */
  private String encodeReceipt(String receipt) {
    String encoded = SignatureGenerator.generate(receipt, EconomyConfiguration.sharedConfiguration().getClientReceiptKey());
    EconomyLog.d("EconomyTransactionManager", "Receipt was encoded. " + "encoded_receipt" + "=" + encoded);
    return encoded;
  }

  /**
   * A confirmed record leaves the queue; an unconfirmed one stays at its place, so the next send
   * retries it. The in-flight flag is cleared in both cases, and only then does a success start
   * the next send, because sendTransactionsToServer returns early while the flag is set.
   */
  public void finishedSendingTransaction(TransactionRecord transaction, boolean success) {
    if(success) {
      synchronized(this.mTransactionQueueLock) {
        this.mTransactionQueue.remove(transaction);
      }
    }

    synchronized(this.mTransactionQueueLock) {
      this.mIsSendingTransaction = false;
    }

    if(success) {
      this.sendTransactionsToServer();
    }

  }

  /**
   * Removes every confirmed record, clears the in-flight flag and reports each one finished. It
   * does not start another send itself; the batch handler does that after a fully successful
   * response.
   */
  public void finishedSendingTransactions(List<TransactionRecord> transactions) {
    synchronized(this.mTransactionQueueLock) {
      Iterator records = transactions.iterator();

      while(records.hasNext()) {
        TransactionRecord record = (TransactionRecord)records.next();
        this.mTransactionQueue.remove(record);
      }
    }

    synchronized(this.mTransactionQueueLock) {
      this.mIsSendingTransaction = false;
    }

    this.processSuccessfulTransactions(transactions);
  }

  /**
   * Replays every unconfirmed record; the empty set excludes nothing.
   */
  public void applyLocalTransactions(PlayerData player) {
    this.applyLocalTransactions(player, new HashSet());
  }

  /**
   * Excludes one record, used after a single-record send, since the server's player data already
   * contains that record's effect.
   */
  public void applyLocalTransactions(PlayerData player, String ignoreTransactionId) {
    HashSet ignoreTransactions = new HashSet();
    ignoreTransactions.add(ignoreTransactionId);
    this.applyLocalTransactions(player, ignoreTransactions);
  }

  /**
   * Replays unconfirmed local work onto player data received from the server, so adopting that
   * data does not lose it. Incurred records come first, in HashMap order, and then queued records
   * in queue order. A null ignore set excludes nothing.
   */
  public void applyLocalTransactions(PlayerData player, Set<String> ignoreTransactions) {
    ArrayList transactionsToApply = new ArrayList();
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      Iterator incurred = this.mIncurredTransactionRecords.values().iterator();

      while(incurred.hasNext()) {
        TransactionRecord incurredRecord = (TransactionRecord)incurred.next();
        transactionsToApply.add(incurredRecord);
      }
    }

    synchronized(this.mTransactionQueueLock) {
      transactionsToApply.addAll(this.mTransactionQueue);
    }

    Iterator records = transactionsToApply.iterator();

    while(records.hasNext()) {
      TransactionRecord record = (TransactionRecord)records.next();
      if(ignoreTransactions == null || !ignoreTransactions.contains(record.getTransactionIdentifier())) {
        // migration and sync transactions replace the player's state instead of adjusting it
        boolean replacesState = record.isMigration() || record.isSync();
        if(replacesState) {
          // Clearing happens when the replacing record is reached, so adjustments already replayed
          // from records earlier in this pass are wiped and only this record and later ones
          // remain.
          player.clear();
        }

        Iterator adjustments = record.getAdjustmentRecords().iterator();

        while(adjustments.hasNext()) {
          AccountAdjustmentRecord adjustment = (AccountAdjustmentRecord)adjustments.next();
          long value;
          if(replacesState) {
            if(adjustment.isCurrencyAdjustment()) {
              value = adjustment.getAmountPlusOrMinus();
              player.setBalance(LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustment.getCode()), value);
            } else if(adjustment.getDuration() == 0L) {
              value = adjustment.getAmountPlusOrMinus();
              player.setInventory(adjustment.getCode(), value);
            } else {
              value = adjustment.getDuration();
              Date expiry = new Date(record.getDate().getTime() + value);
              player.setExpiringInventory(adjustment.getCode(), expiry);
            }
          } else if(adjustment.isCurrencyAdjustment()) {
            value = adjustment.getAmountPlusOrMinus();
            player.adjustBalance(LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustment.getCode()), value);
          } else if(adjustment.getDuration() == 0L) {
            value = adjustment.getAmountPlusOrMinus();
            player.adjustInventory(adjustment.getCode(), value);
          } else {
            value = adjustment.getDuration();
            // Outside migration and sync, a timed good is extended from the current server time
            // instead of from the record's date.
            player.adjustExpiringInventory(adjustment.getCode(), value, EconomyManager.getSharedManager().getServerTime().getTime());
          }
        }
      }
    }

  }

  /**
   * Gifts and purchases are signed by item sku; every other record is signed by its adjustments
   * summary. A JSONException there is rethrown unchecked.
   */
  public String getEconomyDigestForVirtualTransaction(TransactionRecord transaction) {
    if(!transaction.isGift() && !transaction.isPurchase()) {
      try {
        String adjustments = this.addAdjustmentsToJSONObject(transaction, null);
        return this.getEconomyDigestForVirtualTransactionWithoutItem(transaction, adjustments);
      } catch (JSONException ex) {
        throw new RuntimeException(ex);
      }
    } else {
      return this.getEconomyDigestForVirtualTransactionWithItem(transaction);
    }
  }

  /**
   * Text signed is identifier, ISO 8601 date and adjustments summary joined by the separator, for
   * example "t1---<date>---0,-3,0---x,3600".
   */
  private String getEconomyDigestForVirtualTransactionWithoutItem(TransactionRecord transaction, String adjustmentsStr) {
    String digestStr = transaction.getTransactionIdentifier() + "---";
    digestStr = digestStr + DateUtils.dateToISO8601(transaction.getDate()) + "---";
    digestStr = digestStr + adjustmentsStr;
    return this.encodeReceipt(digestStr);
  }

  /**
   * Text signed is identifier, ISO 8601 date and item sku joined by the separator.
   */
  private String getEconomyDigestForVirtualTransactionWithItem(TransactionRecord transaction) {
    String digestStr = transaction.getTransactionIdentifier() + "---";
    digestStr = digestStr + DateUtils.dateToISO8601(transaction.getDate()) + "---";
    digestStr = digestStr + transaction.getPurchase().getItemSku();
    return this.encodeReceipt(digestStr);
  }

  /**
   * Returns parsed JSON only when error.data is a string holding JSON. getJSONObject and get throw
   * JSONException when "error" or "data" is absent, and every caller catches that and treats the
   * send as a temporary failure.
   */
  private JSONObject getDataFromError(JSONObject error) throws JSONException {
    JSONObject data = null;
    if(error != null) {
      JSONObject errorObject = error.getJSONObject("error");
      if(errorObject != null) {
        Object dataObject = errorObject.get("data");
        if(dataObject instanceof String) {
          data = new JSONObject((String)dataObject);
        }
      }
    }

    return data;
  }

  /**
   * Per-identifier operations share one shape: throwIfInvalidId rejects unknown ids, the lookup
   * runs under the lock, and the transaction itself is called outside it.
   */
  public void grantGood(String transactionIdentifier, String itemSku, int quantity) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    transaction.grantGood(itemSku, quantity);
  }

  public void grantGoodForDuration(String transactionIdentifier, String itemSku, long secondsDuration) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    transaction.grantGoodForDuration(itemSku, secondsDuration);
  }

  public void grantVirtualCurrency(String transactionIdentifier, String virtualCurrencyCode, long amount) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    transaction.grantVirtualCurrency(virtualCurrencyCode, amount);
  }

  /**
   * Only ongoing transactions count; an incurred or queued record returns false here.
   */
  public boolean hasActiveTransaction(String transactionIdentifier) {
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      return this.mOngoingTransactions.containsKey(transactionIdentifier);
    }
  }

  /**
   * Takes both locks, ongoing before queue, so the two sizes are read as one consistent snapshot.
   */
  public boolean hasTransactions() {
    boolean hasIncurredTransactions = false;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      synchronized(this.mTransactionQueueLock) {
        hasIncurredTransactions = this.mIncurredTransactionRecords.size() > 0;
        hasIncurredTransactions = hasIncurredTransactions || this.mTransactionQueue.size() > 0;
      }
    }

    return hasIncurredTransactions;
  }

  public void incurTransaction(String transactionIdentifier) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    transaction.incurTransaction();
  }

  /**
   * Free items skip currency validation, so the code may be null; in that case getVirtualPrice
   * receives null and the result goes to createVirtualTransaction as is.
   */
  public String purchaseVirtual(Item item, String currencyCode, int quantity, int checkpoint, int track) {
    if(quantity <= 0) {
      throw new IllegalArgumentException("quantity must be greater than zero");
    } else if(item.getStereotype() != Stereotype.PURCHASABLE && item.getStereotype() != Stereotype.SUBSCRIPTION) {
      throw new IllegalArgumentException("item\'s stereotype must be purchasable or subscription");
    } else {
      if(!item.isFree()) {
        this.validateCurrencyCode(currencyCode);
      }

      EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
      synchronized(this.mOngoingAndIncurredTransactionsLock) {
        this.mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
      }

      transaction.createVirtualTransaction(item, item.getVirtualPrice(currencyCode), quantity, checkpoint, track);
      String result = transaction.getTransactionIdentifier();
      EconomyTransactionPool.recycle(transaction);
      return result;
    }
  }

  /**
   * Unlike purchaseVirtual, the currency is validated for every item and the stereotype is not
   * checked.
   */
  public String purchaseVirtualGift(Item item, String currencyCode, int quantity, int checkpoint, int track, Snid toSnid, String giftMessage) {
    if(quantity <= 0) {
      throw new IllegalArgumentException("quantity must be greater than zero");
    } else {
      this.validateCurrencyCode(currencyCode);
      EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
      Price price = item.getVirtualPrice(currencyCode);
      synchronized(this.mOngoingAndIncurredTransactionsLock) {
        this.mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
      }

      transaction.purchaseVirtualGift(item, price, quantity, checkpoint, track, toSnid, giftMessage);
      String result = transaction.getTransactionIdentifier();
      EconomyTransactionPool.recycle(transaction);
      return result;
    }
  }

  /**
   * Rewards carry no price, so null is passed.
   */
  public String rewardVirtual(Item item, int quantity, int checkpoint, int track) {
    if(quantity <= 0) {
      throw new IllegalArgumentException("quantity must be greater than zero");
    } else if(item.getStereotype() != Stereotype.REWARD) {
      throw new IllegalArgumentException("item\'s stereotype must be reward");
    } else {
      EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
      synchronized(this.mOngoingAndIncurredTransactionsLock) {
        this.mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
      }

      transaction.createVirtualTransaction(item, null, quantity, checkpoint, track);
      String result = transaction.getTransactionIdentifier();
      EconomyTransactionPool.recycle(transaction);
      return result;
    }
  }

  /**
   * Spend items carry no price either; what they cost is left to createVirtualTransaction.
   */
  public String spendVirtual(Item item, int quantity, int checkpoint, int track) {
    if(quantity <= 0) {
      throw new IllegalArgumentException("quantity must be greater than zero");
    } else if(item.getStereotype() != Stereotype.SPEND) {
      throw new IllegalArgumentException("item\'s stereotype must be spend");
    } else {
      EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
      synchronized(this.mOngoingAndIncurredTransactionsLock) {
        this.mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
      }

      transaction.createVirtualTransaction(item, null, quantity, checkpoint, track);
      String result = transaction.getTransactionIdentifier();
      EconomyTransactionPool.recycle(transaction);
      return result;
    }
  }

  public void reduceVirtualCurrency(String transactionIdentifier, String virtualCurrencyCode, long amount) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    transaction.reduceVirtualCurrency(virtualCurrencyCode, amount);
  }

  public void removeGood(String transactionIdentifier, String itemSku, int quantity) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    transaction.removeGood(itemSku, quantity);
  }

  public void transferGood(String transactionIdentifier, String itemSku, int quantity) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    transaction.transferGood(itemSku, quantity);
  }

  /**
   * Calls transferCurrency on the transaction, which is expected to have been started by
   * beginTransferTransaction so that a receiver is set.
   */
  public void transferVirtualCurrency(String transactionIdentifier, String virtualCurrencyCode, long amount) {
    this.throwIfInvalidId(transactionIdentifier);
    EconomyTransaction transaction;
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      transaction = this.mOngoingTransactions.get(transactionIdentifier);
    }

    transaction.transferCurrency(virtualCurrencyCode, amount);
  }

  boolean isSendingTransactionToServer() {
    synchronized(this.mTransactionQueueLock) {
      return this.mIsSendingTransaction;
    }
  }

  /**
   * Blocks only new sends; a request already in flight still completes and clears its flag
   * normally.
   */
  void pauseSendingTransactions() {
    EconomyLog.i("EconomyTransactionManager", "Pause sending transactions.");
    synchronized(this.mTransactionQueueLock) {
      this.mPauseSendingTransactions = true;
    }
  }

  void unpauseSendingTransactions() {
    EconomyLog.i("EconomyTransactionManager", "Unpause sending transactions.");
    synchronized(this.mTransactionQueueLock) {
      this.mPauseSendingTransactions = false;
    }
  }

  /**
   * Scans stored records by status for real-money purchases, each handled on its own thread. Every
   * PROCESSED one goes to the primary listener. PENDING, FINISHED and FAILED ones go to the store
   * front, at most one per status per call, and only when a store front exists. The virtual queue
   * is sent last.
   */
  public void periodicSender() {
    List processedRecords = LocalStorage.getInstance().getAllTransactionRecords(Status.PROCESSED);
    EconomyLog.i("EconomyTransactionManager", "handle processed transactions : " + processedRecords.size());
    Iterator processedIterator = processedRecords.iterator();

    while(processedIterator.hasNext()) {
      final TransactionRecord processedRecord = (TransactionRecord)processedIterator.next();
      if(processedRecord.isRealPurchase() && processedRecord.getPurchase() != null) {
        (new Thread(new Runnable() {
          public void run() {
            EconomyManager.getSharedManager().getPrimaryListener().handlePurchase((RealMoneyPurchase)processedRecord.getPurchase(), processedRecord.getEconomyDigest(), null);
          }
        })).start();
      }
    }

    if(EconomyManager.getSharedManager().getStoreFront() != null) {
      List records = LocalStorage.getInstance().getAllTransactionRecords(Status.PENDING);
      EconomyLog.i("EconomyTransactionManager", "handle pending transactions : " + records.size());
      Iterator recordIterator = records.iterator();

      while(recordIterator.hasNext()) {
        // Only the first pending real purchase is resubmitted per call; the break leaves the rest
        // for later calls.
        final TransactionRecord pendingRecord = (TransactionRecord)recordIterator.next();
        if(pendingRecord.isRealPurchase() && pendingRecord.getPurchase() != null) {
          (new Thread(new Runnable() {
            public void run() {
              EconomyManager.getSharedManager().getStoreFront().createPurchase((RealMoneyPurchase)pendingRecord.getPurchase(), pendingRecord.getTransactionIdentifier());
            }
          })).start();
          break;
        }
      }

      records = LocalStorage.getInstance().getAllTransactionRecords(Status.FINISHED);
      EconomyLog.i("EconomyTransactionManager", "handle finished transactions : " + records.size());
      recordIterator = records.iterator();

      while(recordIterator.hasNext()) {
        final TransactionRecord finishedRecord = (TransactionRecord)recordIterator.next();
        if(finishedRecord.isRealPurchase() && finishedRecord.getPurchase() != null) {
          (new Thread(new Runnable() {
            public void run() {
              EconomyManager.getSharedManager().getStoreFront().reconcileFinishedPurchase((RealMoneyPurchase)finishedRecord.getPurchase());
            }
          })).start();
          break;
        }
      }

      List failedRecords = LocalStorage.getInstance().getAllTransactionRecords(Status.FAILED);
      EconomyLog.i("EconomyTransactionManager", "handle failed transactions : " + failedRecords.size());
      Iterator failedIterator = failedRecords.iterator();

      while(failedIterator.hasNext()) {
        final TransactionRecord failedRecord = (TransactionRecord)failedIterator.next();
        if(failedRecord.isRealPurchase() && failedRecord.getPurchase() != null) {
          (new Thread(new Runnable() {
            public void run() {
              EconomyManager.getSharedManager().getStoreFront().recordFailedPurchase((RealMoneyPurchase)failedRecord.getPurchase());
            }
          })).start();
          break;
        }
      }
    }

    this.sendTransactionsToServer();
  }

  /**
   * Guards run in order: suppressed config, a send in flight, paused, no server zid (which asks
   * the manager to retry startup) and an empty queue. The in-flight flag is set before the lock is
   * released, so concurrent callers return early.
   */
  void sendTransactionsToServer() {
    if(!EconomyConfiguration.sharedConfiguration().getGameConfig().getSuppressVirtualTransactions()) {
      ArrayList transactionsToSend;
      synchronized(this.mTransactionQueueLock) {
        if(this.mIsSendingTransaction) {
          return;
        }

        if(this.mPauseSendingTransactions) {
          EconomyLog.i("EconomyTransactionManager", "transaction sending is paused (" + this.mTransactionQueue.size() + ")");
          return;
        }

        EconomyLog.i("EconomyTransactionManager", "Sending transactions to server (" + this.mTransactionQueue.size() + ")");
        if(EconomyManager.getSharedManager().getServerZid() == null) {
          EconomyLog.i("EconomyTransactionManager", "Have not started yet.  Try to start up again");
          EconomyManager.getSharedManager().retryStartup(null);
          return;
        }

        if(this.mTransactionQueue.size() == 0) {
          return;
        }

        this.mIsSendingTransaction = true;
        // Takes the smaller of queue size and batch limit; for example, 3 queued with a limit of
        // 10 sends 3.
        int endIndex = this.mTransactionQueue.size() > this.mTransactionMaxBatchSize?this.mTransactionMaxBatchSize:this.mTransactionQueue.size();
        // copied while locked so later changes to the queue do not affect this batch
        transactionsToSend = new ArrayList(this.mTransactionQueue.subList(0, endIndex));
      }

      // The batch endpoint is used only for more than one record with batching enabled; a single
      // record always goes through the single-record endpoint.
      if(transactionsToSend.size() != 1 && EconomyConfiguration.sharedConfiguration().getGameConfig().batchVirtualTransactions()) {
        final Map recordMap = new HashMap();
        // When the whole request fails, the first record stands for the batch.
        // finishedSendingTransaction with false removes nothing, so every sent record stays queued
        // for the retry.
        final TransactionRecord firstRecord = (TransactionRecord)transactionsToSend.get(0);
        Iterator records = transactionsToSend.iterator();

        while(records.hasNext()) {
          TransactionRecord record = (TransactionRecord)records.next();
          recordMap.put(record.getTransactionIdentifier(), record);
        }

        ArrayList transactionsCopy = new ArrayList(transactionsToSend);
        JSONArray recordJSONObjects = new JSONArray();
        Iterator copies = transactionsCopy.iterator();

        while(copies.hasNext()) {
          TransactionRecord record = (TransactionRecord)copies.next();
          JSONObject recordObject = this.getTransactionRecordAsJSONObject(record);
          recordJSONObjects.put(recordObject);
        }

        RemoteService.getInstance().createVirtualTransactions(recordJSONObjects, new RemoteRequestListener() {
          public void onSuccess(JSONObject or) {
            EconomyTransactionManager.this.processMultipleTransactionResponse(or, firstRecord, recordMap);
          }

          // An error body may carry data in the same shape as a success response; in that case it
          // is processed per record, otherwise the batch counts as a temporary failure.
          public void onError(int code, String status, JSONObject or) {
            try {
              JSONObject data = EconomyTransactionManager.this.getDataFromError(or);
              if(data != null) {
                EconomyTransactionManager.this.processMultipleTransactionResponse(data, firstRecord, recordMap);
              } else {
                EconomyTransactionManager.this.finishedSendingTransaction(firstRecord, false);
                EconomyTransactionManager.this.processTemporaryTransactionFailure(firstRecord, status);
              }
            } catch (JSONException ex) {
              EconomyLog.e("EconomyTransactionManager", "Could not parse multiple transaction error response" + ex);
              EconomyTransactionManager.this.finishedSendingTransaction(firstRecord, false);
              EconomyTransactionManager.this.processTemporaryTransactionFailure(firstRecord, status);
            }

          }
        });
      } else {
        final TransactionRecord transaction = (TransactionRecord)transactionsToSend.get(0);
        JSONObject recordObject = this.getTransactionRecordAsJSONObject(transaction);
        RemoteService.getInstance().createVirtualTransaction(recordObject, new RemoteRequestListener() {
          public void onSuccess(JSONObject or) {
            // Player data is parsed and its signatures checked before anything is applied, so a
            // bad signature leaves local state and the queue untouched.
            JSONObject playerData = or.optJSONObject("player");
            PlayerData player = LocalStorage.getInstance().parsePlayerData(playerData);
            boolean signatureOK = LocalStorage.getInstance().checkPlayerDataSignatures(player);
            if(!signatureOK) {
              EconomyTrackHelper.logSignatureError("playerData");
              EconomyTransactionManager.this.finishedSendingTransaction(transaction, false);
              EconomyTransactionManager.this.processTemporaryTransactionFailure(transaction, "Invalid signature on player data");
            } else {
              JSONObject transactionResponse = or.optJSONObject("virtual_transaction");
              // Order matters. The response is validated, which deletes the stored record. The
              // other unconfirmed records are replayed onto the server data, the result is stored,
              // the record is dequeued and the next send started, and then the listener is told.
              if(EconomyTransactionManager.this.processTransactionResponse(or, transactionResponse, transaction)) {
                EconomyTransactionManager.this.applyLocalTransactions(player, transaction.getTransactionIdentifier());
                LocalStorage.getInstance().setPlayerData(player);
                EconomyTransactionManager.this.finishedSendingTransaction(transaction, true);
                EconomyTransactionManager.this.processSuccessfulTransaction(transaction);
              } else {
                EconomyTransactionManager.this.finishedSendingTransaction(transaction, false);
                EconomyTransactionManager.this.processTemporaryTransactionFailure(transaction, "Invalid signature on transaction");
              }
            }

          }

          // The in-flight flag is cleared first, before the error data is read; a rejected request
          // then becomes a permanent failure and any other error a temporary one.
          public void onError(int error, String message, JSONObject or) {
            try {
              EconomyTransactionManager.this.finishedSendingTransaction(transaction, false);
              JSONObject data = EconomyTransactionManager.this.getDataFromError(or);
              EconomyTransactionManager.this.processTransactionErrorResponse(error, message, data, transaction);
            } catch (JSONException ex) {
              EconomyLog.e("EconomyTransactionManager", "Could not parse transaction error response" + ex);
              EconomyTransactionManager.this.finishedSendingTransaction(transaction, false);
              EconomyTransactionManager.this.processTemporaryTransactionFailure(transaction, message);
            }

          }
        });
      }

    }
  }

  /**
   * Builds the request body for one record; a JSONException becomes an IllegalStateException.
   */
  private JSONObject getTransactionRecordAsJSONObject(TransactionRecord transaction) {
    JSONObject record = new JSONObject();

    try {
      String transactionIdentifier = transaction.getTransactionIdentifier();
      String occurredAt = DateUtils.dateToISO8601(transaction.getDate());
      record.put("transaction_identifier", transactionIdentifier);
      record.put("occurred_at", occurredAt);
      // Branches the same way as the digest, sending adjustments plus reason, or the purchase by
      // item, so the server can check the receipt against the same fields.
      if(!transaction.isGift() && !transaction.isPurchase()) {
        this.addAdjustmentsToJSONObject(transaction, record);
        record.put("reason", transaction.getReason());
      } else {
        this.addPurchaseToJSONObject(transaction, record);
      }

      record.put("virtual_transaction_receipt", transaction.getEconomyDigest());
      if(transaction.getReceiverSnid() != null) {
        record.put("receiver_snid", transaction.getReceiverSnid().toString());
      }

      if(transaction.getReceiverZid() != null) {
        record.put("receiver_zid", transaction.getReceiverZid());
      }

      // Negative checkpoint or track values, such as the -1 used for trial transactions, are left
      // out of the request.
      if(transaction.getCheckpoint() >= 0) {
        record.put("checkpoint", transaction.getCheckpoint());
      }

      if(transaction.getTrack() >= 0) {
        record.put("track", transaction.getTrack());
      }

      return record;
    } catch (JSONException ex) {
      EconomyLog.e("EconomyTransactionManager", "Unable to serialize transaction create request for " + transaction.getTransactionIdentifier(), ex);
      throw new IllegalStateException("Could not create JSON object", ex);
    }
  }

  /**
   * Player signatures are checked first. Entries are then processed in server order, matched by
   * identifier to the sent records; entries that are not objects or name an unknown identifier are
   * skipped. Processing stops at the first failing entry, keeping the successes so far.
   */
  private void processMultipleTransactionResponse(JSONObject response, TransactionRecord causingTransaction, Map<String,TransactionRecord> recordMap) {
    JSONObject pData = response.optJSONObject("player");
    PlayerData pdata = LocalStorage.getInstance().parsePlayerData(pData);
    boolean checksumsOK = LocalStorage.getInstance().checkPlayerDataSignatures(pdata);
    if(!checksumsOK) {
      EconomyTrackHelper.logSignatureError("playerData");
      this.finishedSendingTransaction(causingTransaction, false);
      this.processTemporaryTransactionFailure(causingTransaction, "Invalid signature on player data");
    } else {
      JSONArray transactions = response.optJSONArray("virtual_transactions");
      if(transactions == null) {
        EconomyTrackHelper.logVirtualTransactionWarning();
        this.finishedSendingTransaction(causingTransaction, false);
        this.processTemporaryTransactionFailure(causingTransaction, "Empty transactions found.");
      } else {
        ArrayList successfulTransactions = new ArrayList();
        HashSet transactionIdsToIgnore = new HashSet();

        int i;
        for(i = 0; i < transactions.length(); ++i) {
          JSONObject transactionResponse = transactions.optJSONObject(i);
          if(transactionResponse != null) {
            String transactionIdentifier = transactionResponse.optString("transaction_identifier");
            if(transactionIdentifier != null) {
              TransactionRecord drec = recordMap.get(transactionIdentifier);
              if(drec != null) {
                boolean ok = transactionResponse.optBoolean("ok", false);
                if(!ok) {
                  boolean permanentFailure = transactionResponse.optBoolean("permanent_failure", false);
                  // On a permanent failure the server data is stored without replaying local
                  // records, the successes so far are dequeued, and
                  // processPermanentTransactionFailure then purges every unfinished record.
                  if(permanentFailure) {
                    LocalStorage.getInstance().setPlayerData(pdata);
                    this.finishedSendingTransactions(successfulTransactions);
                    this.processPermanentTransactionFailure(drec, transactionResponse.optString("error_message"));
                    return;
                  }

                  // On a temporary failure, every record not yet confirmed is replayed onto the
                  // server data before storing it; the failing record and those after it stay
                  // queued.
                  this.applyLocalTransactions(pdata, transactionIdsToIgnore);
                  LocalStorage.getInstance().setPlayerData(pdata);
                  this.finishedSendingTransactions(successfulTransactions);
                  this.processTemporaryTransactionFailure(drec, transactionResponse.optString("error_message"));
                  return;
                }

                // Validation also deletes the stored record, so a confirmed record is excluded
                // from the replay through transactionIdsToIgnore.
                boolean validated = this.processTransactionResponse(response, transactionResponse, drec);
                if(validated) {
                  successfulTransactions.add(drec);
                  transactionIdsToIgnore.add(drec.getTransactionIdentifier());
                } else {
                  this.applyLocalTransactions(pdata, transactionIdsToIgnore);
                  LocalStorage.getInstance().setPlayerData(pdata);
                  this.finishedSendingTransactions(successfulTransactions);
                  this.processTemporaryTransactionFailure(drec, "Invalid signature on transaction");
                  return;
                }
              }
            }
          }
        }

        // With every entry confirmed, the queue advances and the next batch is sent at once.
        this.applyLocalTransactions(pdata, transactionIdsToIgnore);
        LocalStorage.getInstance().setPlayerData(pdata);
        this.finishedSendingTransactions(successfulTransactions);
        this.sendTransactionsToServer();
      }
    }
  }

  /**
   * Any code other than the server-rejected one is treated as temporary. On rejection, signed
   * player data in the error body is adopted when its signatures verify, and then every unfinished
   * record is purged.
   */
  private void processTransactionErrorResponse(int error, String message, JSONObject errorData, TransactionRecord transaction) {
    boolean isTempFailure = error != RemoteService.getServerRejectedRequestCode();
    if(isTempFailure) {
      this.processTemporaryTransactionFailure(transaction, message);
    } else {
      if(errorData != null) {
        JSONObject playerData = errorData.optJSONObject("player");
        PlayerData player = LocalStorage.getInstance().parsePlayerData(playerData);
        boolean signatureOK = LocalStorage.getInstance().checkPlayerDataSignatures(player);
        if(!signatureOK) {
          EconomyTrackHelper.logSignatureError("playerData");
        } else {
          LocalStorage.getInstance().setPlayerData(player);
        }
      }

      this.processPermanentTransactionFailure(transaction, message);
    }

  }

  /**
   * Returns false for a missing response. Migration and sync records skip verification; other
   * records need a matching identifier and signature, and purchases are also audited. On success
   * the stored record is deleted and the last synced checkpoint becomes this record's checkpoint.
   */
  private boolean processTransactionResponse(JSONObject response, JSONObject transactionResponse, TransactionRecord transaction) {
    boolean validated = false;
    if(transactionResponse != null) {
      if(!transaction.isMigration() && !transaction.isSync()) {
        String transactionIdentifierResponse = transactionResponse.optString("transaction_identifier");
        List currencyAdjustments = Item.parseCurrencyAdjustments(transactionResponse.optJSONArray("virtual_currency_adjustments"));
        List goodAdjustments = Item.parseGoodAdjustments(transactionResponse.optJSONArray("good_adjustments"), transactionResponse.optJSONArray("good_adjustment_expiries"));
        String signature = transactionResponse.optString("transaction_verification_signature");
        boolean checksumsOK = this.verifyTransaction(transaction.getTransactionIdentifier(), transactionIdentifierResponse, currencyAdjustments, goodAdjustments, signature, false);
        if(!checksumsOK) {
          EconomyTrackHelper.logSignatureError("virtualTransaction");
          return validated;
        }

        if(transaction.isPurchase()) {
          this.auditLocalAdjustments(transaction, transactionResponse);
        }
      }

      EconomyTrackHelper.logVirtualTransactionSuccess();
      LocalStorage.getInstance().deleteTransactionRecord(transaction.getTransactionIdentifier());
      EconomyConfiguration.sharedConfiguration().setLastSyncedCheckpoint(transaction.getCheckpoint());
      validated = true;
    }

    return validated;
  }

  /**
   * Leaves the record queued and only warns the listener, so the next send retries it.
   */
  private void processTemporaryTransactionFailure(TransactionRecord transaction, String errorMessage) {
    EconomyTrackHelper.logVirtualTransactionWarning();

    if(EconomyManager.getSharedManager().getPrimaryListener() != null) {
      EconomyManager.getSharedManager().getPrimaryListener().onTransactionWarning(transaction);
    }

  }

  /**
   * Rejection discards all unsent local work, not only the failing record: every incurred and
   * queued record plus this one is deleted from storage and memory before the listener gets
   * ServerRejectedRequest.
   */
  private void processPermanentTransactionFailure(TransactionRecord transaction, String errorMessage) {
    EconomyTrackHelper.logVirtualTransactionRejected();

    ArrayList causingTransactionCopy = new ArrayList();
    causingTransactionCopy.add(transaction);
    this.purgeUnfinishedTransactions(causingTransactionCopy);
    if(EconomyManager.getSharedManager().getPrimaryListener() != null) {
      EconomyManager.getSharedManager().getPrimaryListener().onTransactionFailed(transaction, EconomyErrorCode.ServerRejectedRequest, errorMessage);
    }

  }

  private void processSuccessfulTransaction(TransactionRecord transaction) {
    if(EconomyManager.getSharedManager().getPrimaryListener() != null) {
      EconomyManager.getSharedManager().getPrimaryListener().onTransactionFinished(transaction);
    }

  }

  private void processSuccessfulTransactions(List<TransactionRecord> transactions) {
    if(EconomyManager.getSharedManager().getPrimaryListener() != null) {
      Iterator records = transactions.iterator();

      while(records.hasNext()) {
        TransactionRecord t = (TransactionRecord)records.next();
        EconomyManager.getSharedManager().getPrimaryListener().onTransactionFinished(t);
      }
    }

  }

  /**
   * Removes the id from both maps, since a commit can follow either a begin or an incur, and
   * recycles the pooled object only if it was still ongoing.
   */
  void transactionCommitted(String transactionIdentifier) {
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      EconomyTransaction ongoingTransaction = this.mOngoingTransactions.remove(transactionIdentifier);
      this.mIncurredTransactionRecords.remove(transactionIdentifier);
      if(ongoingTransaction != null) {
        EconomyTransactionPool.recycle(ongoingTransaction);
      }

    }
  }

  /**
   * Drops an ongoing transaction without keeping any record of it.
   */
  void transactionDiscarded(String transactionIdentifier) {
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      EconomyTransaction ongoingTransaction = this.mOngoingTransactions.remove(transactionIdentifier);
      if(ongoingTransaction != null) {
        EconomyTransactionPool.recycle(ongoingTransaction);
      }

    }
  }

  /**
   * The record is taken from the transaction before recycle hands the object back to the pool.
   */
  void transactionIncurred(String transactionIdentifier) {
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      EconomyTransaction ongoingTransaction = this.mOngoingTransactions.remove(transactionIdentifier);
      if(ongoingTransaction != null) {
        this.mIncurredTransactionRecords.put(transactionIdentifier, ongoingTransaction.getTransactionRecord());
        EconomyTransactionPool.recycle(ongoingTransaction);
      }

    }
  }

  /**
   * Sets the track on every incurred record at or below the checkpoint, the same selection
   * commitIncurredTransactions uses.
   */
  void updateIncurredTransactionsTrack(int track, int checkpoint) {
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      Iterator records = this.mIncurredTransactionRecords.values().iterator();

      while(records.hasNext()) {
        TransactionRecord t = (TransactionRecord)records.next();
        if(t.getCheckpoint() <= checkpoint) {
          t.setTrack(track);
        }
      }

    }
  }

  /**
   * The contains check keeps a record from being queued twice, for example when start and
   * commitIncurredTransactions both offer it.
   */
  void addTransactionToQueue(TransactionRecord transaction) {
    synchronized(this.mTransactionQueueLock) {
      if(!this.mTransactionQueue.contains(transaction)) {
        this.mTransactionQueue.add(transaction);
      }

    }
  }

  /**
   * Snapshots both collections under their own locks, deletes every stored record outside the
   * locks, then empties both collections.
   */
  private void purgeUnfinishedTransactions(List<TransactionRecord> toDelete) {
    ArrayList unfinishedTransactions = new ArrayList();
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      unfinishedTransactions.addAll(this.mIncurredTransactionRecords.values());
    }

    synchronized(this.mTransactionQueueLock) {
      unfinishedTransactions.addAll(this.mTransactionQueue);
    }

    unfinishedTransactions.addAll(toDelete);
    Iterator records = unfinishedTransactions.iterator();

    while(records.hasNext()) {
      TransactionRecord t = (TransactionRecord)records.next();
      LocalStorage.getInstance().deleteTransactionRecord(t.getTransactionIdentifier());
    }

    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      this.mIncurredTransactionRecords.clear();
    }

    synchronized(this.mTransactionQueueLock) {
      this.mTransactionQueue.clear();
    }
  }

  /**
   * Does nothing when incurred records are already loaded. Otherwise it removes finished virtual
   * records from storage, loads INCURRED records into the map and queues PENDING records that are
   * not real purchases, which periodicSender handles instead.
   */
  public void start() {
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      if(this.mIncurredTransactionRecords.size() != 0) {
        return;
      }

      LocalStorage.getInstance().removeAllFinishedVirtualTransactions();
      List incurredTransactions = LocalStorage.getInstance().getAllTransactionRecords(Status.INCURRED);
      Iterator incurred = incurredTransactions.iterator();

      while(incurred.hasNext()) {
        TransactionRecord record = (TransactionRecord)incurred.next();
        this.mIncurredTransactionRecords.put(record.getTransactionIdentifier(), record);
      }
    }

    List pendingTransactions = LocalStorage.getInstance().getAllTransactionRecords(Status.PENDING);
    Iterator pending = pendingTransactions.iterator();

    while(pending.hasNext()) {
      TransactionRecord record = (TransactionRecord)pending.next();
      if(!record.isRealPurchase()) {
        this.addTransactionToQueue(record);
      }
    }

  }

  /**
   * Valid only when both values are non-null, the identifiers are equal and the signature matches;
   * otherwise the details are logged and tracked as a real-money or virtual warning.
   */
  public boolean verifyTransaction(String localTransactionIdentifier, String responseTransactionIdentifier, List<AccountAdjustmentRecord> currencyAdjustments, List<AccountAdjustmentRecord> goodAdjustments, String signature, boolean isRealMoney) {
    boolean isResponseValid = false;
    if(responseTransactionIdentifier != null && signature != null && responseTransactionIdentifier.equals(localTransactionIdentifier) && this.checkTransactionSignature(responseTransactionIdentifier, currencyAdjustments, goodAdjustments, signature)) {
      isResponseValid = true;
    } else {
      EconomyLog.i("EconomyTransactionManager", "transaction identifier is " + responseTransactionIdentifier);
      EconomyLog.i("EconomyTransactionManager", "transaction signature is " + signature);
      EconomyLog.i("EconomyTransactionManager", "our identifier is " + localTransactionIdentifier);
      EconomyLog.w("EconomyTransactionManager", "Invalid signature or incorrect transactionIdentifier.  Ignoring response.");
      if(isRealMoney) {
        EconomyTrackHelper.logRealMoneyPurchaseWarning();
        EconomyTrackHelper.logSignatureError("transaction");
      } else {
        EconomyTrackHelper.logVirtualTransactionWarning();
        EconomyTrackHelper.logSignatureError("virtualTransaction");
      }
    }

    return isResponseValid;
  }

  /**
   * Every per-identifier method calls this first, so a committed, incurred or unknown id raises
   * IllegalArgumentException before any lookup.
   */
  private void throwIfInvalidId(String transactionIdentifier) {
    synchronized(this.mOngoingAndIncurredTransactionsLock) {
      if(!this.mOngoingTransactions.containsKey(transactionIdentifier)) {
        throw new IllegalArgumentException("No ongoing transaction found with id " + transactionIdentifier + ". Did you already commit it?");
      }
    }
  }

  /**
   * Rejects a null code or one the in-memory cache does not know.
   */
  void validateCurrencyCode(String currencyCode) throws IllegalArgumentException {
    if(currencyCode == null || LocalStorage.getInstance().getInMemoryCache().getCurrency(currencyCode) == null) {
      throw new IllegalArgumentException("Invalid currency code: " + currencyCode);
    }
  }
}
