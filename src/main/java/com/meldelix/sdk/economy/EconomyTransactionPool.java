package com.meldelix.sdk.economy;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps finished EconomyTransaction objects for reuse. A transaction handed back by recycle is
 * only reset when it is handed out again, so its record stays readable until then; handing the
 * same transaction back twice keeps it once.
 */
class EconomyTransactionPool {
	/**
	 * At most 10 are kept. Recycled transactions beyond that are left to the garbage collector.
	 */
	private static final int MAX_POOL_SIZE = 10;
	private static final List<EconomyTransaction> mPool = new ArrayList<EconomyTransaction>();

	private EconomyTransactionPool() {
	}

	static EconomyTransaction newEconomyTransaction() {
		synchronized (mPool) {
			if (!mPool.isEmpty()) {
				EconomyTransaction transaction = mPool.remove(mPool.size() - 1);
				// Reset on reuse, not in recycle, so a recycled record stays readable until now.
				transaction.reset();
				return transaction;
			}
		}
		// Created outside the lock, since a new object touches no pool state.
		return new EconomyTransaction();
	}

	static EconomyTransaction newEconomyTransaction(String transactionIdentifier) {
		synchronized (mPool) {
			if (!mPool.isEmpty()) {
				EconomyTransaction transaction = mPool.remove(mPool.size() - 1);
				transaction.reset(transactionIdentifier);
				return transaction;
			}
		}
		return new EconomyTransaction(transactionIdentifier);
	}

	static void recycle(EconomyTransaction transaction) {
		synchronized (mPool) {
			// Identity check, not equals, so distinct transactions with equal content are both
			// kept.
			for (EconomyTransaction pooled : mPool) {
				if (pooled == transaction) {
					return;
				}
			}
			if (mPool.size() < MAX_POOL_SIZE) {
				mPool.add(transaction);
			}
		}
	}
}
