/*
 * Keeps a local SQLite copy of a user's currency balances, goods inventory, time-limited goods'
 * expiry dates and cohorts, in four tables of the account.db database. Real-spend totals share the
 * balances table with ordinary balances: their rows carry the "__RealSpend" suffix on the currency
 * identifier, which the read and write methods add or strip. Bulk setters read the stored rows
 * first, then insert new keys, update changed ones and, for inventory, expiries and cohorts, zero
 * or delete keys missing from the input, all inside one transaction. processTransactionRecord
 * applies every adjustment of a record inside one outer transaction that commits only if every
 * tracked step succeeded. Every public method works through the mDatabase field inherited from
 * DataHome.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter class that provides access to the local database for storing user accnt/store info
 */
class UserAccountDataHome extends DataHome implements LocalStorageConstants
{
	/**
	 * Suffix added to a currency identifier to mark the row holding its real-spend total, e.g.
	 * "gems" is stored as "gems__RealSpend".
	 */
	private static final String  REAL_SPEND = "__RealSpend";
	private static final String LOG_TAG = UserAccountDataHome.class.getSimpleName();

	/**
	 * UserAccountDbHelper class is used to create a new SQLite database for user account/store info
	 */
	private static class UserAccountDbHelper extends SQLiteOpenHelper
	{
		/**
		 * UserAccountDbHelper constructor
		 *
		 * @param context The Android Context that will be used to open or create the database
		 */
		public UserAccountDbHelper(Context context)
		{
			// Opens "account.db" with the default cursor factory at schema version 23; raising
			// this number makes onUpgrade run on devices holding an older version.
			super(context, "account.db", null, 23);
		}
		
		/**
		 * This method will be called each time the database is created, after its tables exist
		 * 
		 * @param db The database that has just been created
		 */
		public void alterTablesOnCreation(SQLiteDatabase db)
		{
		
		}

		/**
		 * This method will be called each time the database is created for the first time
		 *
		 * @param db The database that is being created
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Creates all four tables at the current schema, so a fresh install never passes
			// through onUpgrade.
			DataHome.createTable(db, "account_balances", getCreateBalancesTableStatement());
			DataHome.createTable(db, "account_inventory", getCreateInventoryTableStatement());
			DataHome.createTable(db, "account_cohorts", getCreateCohortsTableStatement());
			DataHome.createTable(db, "account_inventory_expiries", getCreateInventoryExpiriesTableStatement());
			alterTablesOnCreation(db);
		}

		/**
		 * This method will be called when the Android platform detects that the local SQL database version is behind the corresponding
		 * embedded SQL database version
		 *
		 * @param db The database that needs to be updated
		 * @param oldVersion The version number of the existing SQL database
		 * @param newVersion The latest version number that will be used
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Before version 4 the balance, inventory and cohort tables are dropped, losing their
			// rows, and only the first two are recreated here. The cohort table comes back from
			// the version-12 branch, which also runs because any value below 4 is below 12.
			if (oldVersion < 4)
			{
				DataHome.dropTable(db, "account_balances");
				DataHome.dropTable(db, "account_inventory");
				DataHome.dropTable(db, "account_cohorts");
				
				DataHome.createTable(db, "account_balances", getCreateBalancesTableStatement());
				DataHome.createTable(db, "account_inventory", getCreateInventoryTableStatement());
			}
			
			// The branches are cumulative, not exclusive: oldVersion 3 runs all three and ends
			// with four tables, oldVersion 15 runs only the expiries branch, and versions 17 to 22
			// change nothing.
			if (oldVersion < 12)
			{
				DataHome.createTable(db, "account_cohorts", getCreateCohortsTableStatement());
			}
			
			if (oldVersion < 17)
			{
				DataHome.createTable(db, "account_inventory_expiries", getCreateInventoryExpiriesTableStatement());
			}
		}
	}

	/**
	 * Builds the balances table. currency_identifier has no uniqueness constraint, so duplicate
	 * rows can exist: getBalance reads the first match, while getBalances keeps whichever row the
	 * cursor returns last.
	 */
	private static String getCreateBalancesTableStatement()
	{
		// CREATE TABLE account_balances(pk INTEGER PRIMARY KEY AUTOINCREMENT, currency_identifier TEXT, amount NUMERIC)
		StringBuilder table = new StringBuilder();
		table.append("CREATE TABLE ").append("account_balances").append("(");
		table.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		table.append("currency_identifier").append(" TEXT, ");
		table.append("amount").append(" NUMERIC");
		table.append(")");

		return table.toString();
	}

	private static String getCreateInventoryTableStatement()
	{
		// CREATE TABLE account_inventory(pk INTEGER PRIMARY KEY AUTOINCREMENT, good_identifier TEXT, quantity NUMERIC)
		StringBuilder table = new StringBuilder();
		table.append("CREATE TABLE ").append("account_inventory").append("(");
		table.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		table.append("good_identifier").append(" TEXT, ");
		table.append("quantity").append(" NUMERIC");
		table.append(")");

		return table.toString();
	}

	/**
	 * The cohorts table has no primary key; rows are matched and deleted by code alone.
	 */
	private static String getCreateCohortsTableStatement()
	{
		// CREATE TABLE account_cohorts(code TEXT, name TEXT)
		StringBuilder table = new StringBuilder();
		table.append("CREATE TABLE ").append("account_cohorts").append("(");
		table.append("code").append(" TEXT, ");
		table.append("name").append(" TEXT");
		table.append(")");

		return table.toString();
	}
	
	/**
	 * Expiries are stored as ISO 8601 text, written and parsed by DateUtils.
	 */
	private static String getCreateInventoryExpiriesTableStatement()
	{
		// CREATE TABLE account_inventory_expiries(pk INTEGER PRIMARY KEY AUTOINCREMENT, good_identifier TEXT, expiry TEXT)
		StringBuilder table = new StringBuilder();
		table.append("CREATE TABLE ").append("account_inventory_expiries").append("(");
		table.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		table.append("good_identifier").append(" TEXT, ");
		table.append("expiry").append(" TEXT");
		table.append(")");

		return table.toString();
	}

	public UserAccountDataHome(Context context)
	{
		// Only builds the helper; the database itself is opened or created when the helper is
		// asked for it.
		mDatabaseHelper = new UserAccountDbHelper(context);
	}

	/**
	 * Routes one adjustment to an additive update: currencies go to the plain balance row, never
	 * the real-spend row, and goods amounts are narrowed to int. A narrowing cast keeps the low 32
	 * bits, so 5,000,000,000 becomes 705,032,704.
	 */
	public boolean processAccountAdjustment(AccountAdjustmentRecord adjustment)
	{
		if (adjustment.isCurrencyAdjustment())
		{
			return adjustBalance(adjustment.getCode(), adjustment.getAmountPlusOrMinus(), false);
		}
		else
		{
			return adjustGoodQuantity(adjustment.getCode(), (int) adjustment.getAmountPlusOrMinus());
		}
	}
	
	/**
	 * With shouldUpdateRealSpend true, each amount replaces the stored value. With it false, each
	 * amount is added to the stored value.
	 */
	public boolean processTransactionRecord(TransactionRecord record, boolean shouldUpdateRealSpend)
	{
		boolean success = true;
		
		try
		{
			//Wrap everything in a transaction
			//so that if one local op fails, everything's rolled back.
			mDatabase.beginTransaction();
			
			// The three maps are read once, before the loop, and are never updated. A second
			// adjustment to the same code works from the old value: a stored balance of 100 with
			// adjustments +10 and +5 ends at 105, not 115.
			Map<String,Long> currentBalances = getBalances();
			Map<String,Integer> currentInventoryQuantities = getInventory();
			Map<String,Date> currentInventoryExpiries = getInventoryExpiries();
			for(AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) 
			{    				
				// In this branch success changes only for currency adjustments, so a goods step
				// here cannot stop the commit by returning false.
				if(shouldUpdateRealSpend)
				{
					if(adjustment.isCurrencyAdjustment()) 
					{
						//This plus/minus is normal.
						success = success && setBalance(adjustment.getCode(), adjustment.getAmountPlusOrMinus());
					}
					else
					{
						// A positive duration marks a time-limited good; only its expiry row is
						// written, and its quantity is left alone. Zero or negative durations take
						// the quantity path.
						if(adjustment.getDuration() > 0)
						{
							//Check past expiries
							Date pastExpiry = currentInventoryExpiries.get(adjustment.getCode());
							if(pastExpiry == null)
							{
								//No expiry, it's a white new day!
								ContentValues values = new ContentValues();
								values.put("good_identifier", adjustment.getCode());
								// The expiry is the record's date plus the duration in
								// milliseconds, not the current time. A record dated at 1,000,000
								// ms with a duration of 3,600,000 gets an expiry of 4,600,000 ms,
								// one hour later.
								values.put("expiry", DateUtils.dateToISO8601(new Date(adjustment.getDuration() + record.getDate().getTime())));

								mDatabase.insert("account_inventory_expiries", null, values);
							}
							else
							{
								//Replace the existing expiry.
								adjustGoodExpiry(adjustment.getCode(), new Date(adjustment.getDuration() + record.getDate().getTime()));
							}
						}
						else
						{
							//This plus/minus is normal.
							//Need to reset if null; b/c 0 is a different state from not being in the db
							if (currentInventoryQuantities.get(adjustment.getCode()) == null)
							{
								ContentValues values = new ContentValues();
								values.put("good_identifier", adjustment.getCode());
								values.put("quantity", (int) adjustment.getAmountPlusOrMinus());

								mDatabase.insert("account_inventory", null, values);
							}
							else
							{
								// The two-argument setGoodQuantity writes the amount as the new
								// quantity rather than adding it. It runs in its own nested
								// transaction inside the outer one.
								setGoodQuantity(adjustment.getCode(), (int) adjustment.getAmountPlusOrMinus());
							}
						}
					}
				}
				else
				{
					if(adjustment.isCurrencyAdjustment()) 
					{
						//Add the adjustment to the balance currently stored.
						long newBalance = 0;
						// A missing currency row starts from zero. setBalance only issues an
						// UPDATE, so a currency without a row is inserted instead.
						if(currentBalances.get(adjustment.getCode()) != null)
						{
							// Adds the signed amount to the stored snapshot: a stored 100 with an
							// adjustment of -30 is written as 70.
							newBalance = currentBalances.get(adjustment.getCode()) + adjustment.getAmountPlusOrMinus();	
							success = success && setBalance(adjustment.getCode(), newBalance);
						}
						else
						{
							newBalance = adjustment.getAmountPlusOrMinus();
							ContentValues values = new ContentValues();
							values.put("currency_identifier", adjustment.getCode());
							values.put("amount", newBalance);
							// SQLiteDatabase.insert returns -1 when the row cannot be inserted,
							// which turns success false and blocks the commit.
							success = success && mDatabase.insert("account_balances", null, values) != -1;
						}
						
					}
					else
					{
						// Unlike the currency path, both inventory cases go through the
						// three-argument setGoodQuantity, which inserts or updates depending on
						// its flag.
						int newGoodQuantity = 0;
						if(currentInventoryQuantities.get(adjustment.getCode()) != null)
						{
							//Add to the existing quantity.
							newGoodQuantity = currentInventoryQuantities.get(adjustment.getCode()) + (int) adjustment.getAmountPlusOrMinus();
							success = success && setGoodQuantity(adjustment.getCode(), newGoodQuantity, true);
						}
						else
						{
							newGoodQuantity = (int) adjustment.getAmountPlusOrMinus();
							// A good with no stored row is inserted with the adjustment as its
							// starting quantity, so an adjustment of -2 creates a row holding -2.
							success = success && setGoodQuantity(adjustment.getCode(), newGoodQuantity, false);
						}
					}
				}
			}
			
			// Because of the short-circuit &&, once success is false the later setBalance and
			// setGoodQuantity calls in the loop are skipped. Plain inserts still run, but the
			// uncommitted transaction discards them.
			if(success)
			{
				//Mark as successful ONLY if explicitly every op success.
				mDatabase.setTransactionSuccessful();
			}
		}
		finally
		{
			// Ending the transaction without setTransactionSuccessful rolls back every change made
			// inside the loop.
			mDatabase.endTransaction();
		}
		
		return success;
	}

	public Map<String, Long> getBalances()
	{
		// Reads all balance rows and leaves out the real-spend rows. The initial capacity of 10 is
		// only a sizing hint.
		Map<String, Long> balances = new HashMap<String, Long>(10);
		Cursor cursor = mDatabase.query("account_balances", null, null, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				String currencyIdentifier = cursor.getString(cursor.getColumnIndex("currency_identifier"));
				long amount = cursor.getLong(cursor.getColumnIndex("amount"));
				if (currencyIdentifier.endsWith(REAL_SPEND) == false)
				{
					balances.put(currencyIdentifier, Long.valueOf(amount));
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return balances;
	}
	

	public Map<String, Long> getBalancesFromRealSpend()
	{
		Map<String, Long> balances = new HashMap<String, Long>(10);
		Cursor cursor = mDatabase.query("account_balances", null, null, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				String currencyIdentifier = cursor.getString(cursor.getColumnIndex("currency_identifier"));
				long amount = cursor.getLong(cursor.getColumnIndex("amount"));
				if (currencyIdentifier.endsWith(REAL_SPEND))
				{
					// String.replace removes every occurrence of the suffix, not only the trailing
					// one; "gems__RealSpend" becomes the key "gems".
					balances.put(currencyIdentifier.replace(REAL_SPEND, ""), Long.valueOf(amount));
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return balances;
	}

	private long getBalance(String currencyIdentifier)
	{
		// Returns 0 both when the currency has no row and when its stored amount is zero.
		long balance = 0;
		Cursor cursor = mDatabase.query("account_balances", 
				null, 
				"currency_identifier = ?", 
				new String[] {  currencyIdentifier }, 
				null, 
				null, 
				null);
		try
		{
			if (cursor.moveToFirst())
			{
				final int index = cursor.getColumnIndex("amount");
				balance = cursor.getLong(index);
			}
		}
		finally
		{
			cursor.close();
		}
		return balance;
	}
	
	private long getBalanceFromRealSpend(String currencyIdentifier)
	{
		long balance = 0;
		Cursor cursor = mDatabase.query("account_balances", 
				null, 
				"currency_identifier = ?", 
				new String[] {  currencyIdentifier + REAL_SPEND }, 
				null, 
				null, 
				null);
		try
		{
			if (cursor.moveToFirst())
			{
				final int index = cursor.getColumnIndex("amount");
				balance = cursor.getLong(index);
			}
		}
		finally
		{
			cursor.close();
		}
		return balance;
	}

	private boolean adjustBalance(String currencyIdentifier, long adjustmentAmount, boolean shouldUpdateRealSpend)
	{
		// The sum is computed before the transaction begins. If no row matches, the update changes
		// nothing and no row is created, yet the method still returns true.
		long newBalance = shouldUpdateRealSpend ? getBalanceFromRealSpend(currencyIdentifier) + adjustmentAmount : getBalance(currencyIdentifier) + adjustmentAmount;

		mDatabase.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("amount", newBalance);
			mDatabase.update("account_balances", 
					values, 
					"currency_identifier = ?", 
					new String[] { shouldUpdateRealSpend ? currencyIdentifier + REAL_SPEND : currencyIdentifier });
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update balance in local db" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}

	/**
	 * Has no transaction of its own, so it is meant to run inside a caller's transaction. It
	 * returns false only when update throws, not when no row matches.
	 */
	private boolean setBalance(String currencyIdentifier, long newBalance)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("amount", newBalance);
			mDatabase.update("account_balances", 
					values, 
					"currency_identifier = ?", 
					new String[] { currencyIdentifier });

		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update balance in local db" , e);
			return false;
		}
		return true;
	}
	
	/**
	 * Same update as the two-argument form, but wrapped in its own nested transaction, and able to
	 * target the real-spend row through the suffix.
	 */
	private boolean setBalance(String currencyIdentifier, long newBalance, boolean shouldUpdateRealSpend)
	{
		mDatabase.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("amount", newBalance);
			mDatabase.update("account_balances", 
					values, 
					"currency_identifier = ?", 
					new String[] { shouldUpdateRealSpend ? currencyIdentifier + REAL_SPEND : currencyIdentifier });
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update balance in local db" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}

	/**
	 * Updates changed balances and inserts unknown currencies. Currencies missing from the input
	 * keep their stored rows and amounts, unlike setInventory, which zeroes them. Real-spend rows
	 * are not touched because getBalances filters them out.
	 */
	public boolean setBalances(Map<String, Long> balances)
	{
		mDatabase.beginTransaction();
		try
		{
			Map<String, Long> oldBalances = getBalances();
			for (String currencyIdentifier : balances.keySet())
			{
				if (oldBalances.get(currencyIdentifier) != null)
				{
					if (oldBalances.get(currencyIdentifier).longValue() != balances.get(currencyIdentifier).longValue())
					{
						// This call's return value is ignored. If its nested transaction fails,
						// Android still rolls back this whole sync when the outer transaction
						// ends.
						setBalance(currencyIdentifier, balances.get(currencyIdentifier).longValue(), false);
					}
				}
				else
				{
					ContentValues values = new ContentValues();
					values.put("currency_identifier", currencyIdentifier);
					values.put("amount", balances.get(currencyIdentifier));

					mDatabase.insert("account_balances", null, values);
				}
			}
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not sync balances with local database" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}
	
	/**
	 * Input keys are bare currency identifiers: they are compared against the suffix-stripped map
	 * and get the suffix appended on insert or update.
	 */
	public boolean setBalancesFromRealSpend(Map<String, Long> realSpendBalances)
	{
		mDatabase.beginTransaction();
		try
		{
			Map<String, Long> realSpendBalancesFromDb = getBalancesFromRealSpend();
			for (String currencyIdentifier : realSpendBalances.keySet())
			{
				if (realSpendBalancesFromDb.get(currencyIdentifier) != null)
				{
					if (realSpendBalancesFromDb.get(currencyIdentifier).longValue() != realSpendBalances.get(currencyIdentifier).longValue())
					{
						setBalance(currencyIdentifier, realSpendBalances.get(currencyIdentifier).longValue(), true);
					}
				}
				else
				{
					ContentValues values = new ContentValues();
					values.put("currency_identifier", currencyIdentifier + REAL_SPEND);
					values.put("amount", realSpendBalances.get(currencyIdentifier));

					mDatabase.insert("account_balances", null, values);
				}
			}
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not sync balances with local database" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}

	public Map<String, Integer> getInventory()
	{
		// If two rows share an identifier, the row read last overwrites the earlier one in the
		// map.
		Map<String, Integer> inventory = new HashMap<String, Integer>();
		Cursor cursor = mDatabase.query("account_inventory", null, null, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				String assetIdentifier = cursor.getString(cursor.getColumnIndex("good_identifier"));
				int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
				inventory.put(assetIdentifier, quantity);
			}
		}
		finally
		{
			cursor.close();
		}
		return inventory;
	}

	private int getGoodQuantity(String goodIdentifier)
	{
		int quantity = 0;
		Cursor cursor = mDatabase.query("account_inventory", 
				null, 
				"good_identifier = ?", 
				new String[] {  goodIdentifier }, 
				null, 
				null, 
				null);
		try
		{
			if (cursor.moveToFirst())
			{
				final int index = cursor.getColumnIndex("quantity");
				quantity = cursor.getInt(index);
			}
		}
		finally
		{
			cursor.close();
		}
		return quantity;
	}

	private boolean adjustGoodQuantity(String goodIdentifier, int adjustmentQuantity)
	{
		// Adds to the stored quantity, which is 0 when no row exists. In that case the update
		// matches no row, nothing is stored, and true is returned.
		final long newQuantity = getGoodQuantity(goodIdentifier) + adjustmentQuantity;
		mDatabase.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("quantity", newQuantity);
			mDatabase.update("account_inventory", 
					values, 
					"good_identifier = ?", 
					new String[] { goodIdentifier});
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update inventory in local db" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}
	
	private boolean setGoodQuantity(String goodIdentifier, int adjustmentQuantity)
	{
		// Despite the parameter name, the value is the new absolute quantity. It is widened to
		// long and written over the stored one.
		final long newQuantity = (long) adjustmentQuantity;
		mDatabase.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("quantity", newQuantity);
			mDatabase.update("account_inventory", 
					values, 
					"good_identifier = ?", 
					new String[] { goodIdentifier});
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update inventory in local db" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}
	
	/**
	 * Has no transaction of its own; the flag chooses between inserting a new row (false) and
	 * updating the existing one (true).
	 */
	private boolean setGoodQuantity(String goodIdentifier, int adjustmentQuantity, boolean alreadyInventory)
	{
		try
		{
			if(!alreadyInventory)
			{
				//Add new to the inventory.
				ContentValues values = new ContentValues();
				values.put("good_identifier", goodIdentifier);
				values.put("quantity", adjustmentQuantity);

				mDatabase.insert("account_inventory", null, values);
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put("quantity", adjustmentQuantity);
				mDatabase.update("account_inventory", 
						values, 
						"good_identifier = ?", 
						new String[] { goodIdentifier});
			}
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update inventory in local db" , e);
			return false;
		}
		return true;
	}

	/**
	 * Stored goods missing from the input keep their rows but get quantity 0. Example: stored
	 * {sword:2, shield:1} and input {sword:5, bow:1} give sword 5, a new bow row of 1, and shield
	 * 0.
	 */
	public boolean setInventory(Map<String, Integer> inventory)
	{
		mDatabase.beginTransaction();
		try
		{
			Map<String, Integer> oldInventory = getInventory();
			for (String goodIdentifier : inventory.keySet())
			{
				if (oldInventory.get(goodIdentifier) == null)
				{
					ContentValues values = new ContentValues();
					values.put("good_identifier", goodIdentifier);
					values.put("quantity", inventory.get(goodIdentifier));

					mDatabase.insert("account_inventory", null, values);
				}
				else
				{
					setGoodQuantity(goodIdentifier, inventory.get(goodIdentifier));
					// Removing each matched good leaves only the goods missing from the input for
					// the zeroing loop that follows.
					oldInventory.remove(goodIdentifier);
				}
			}

			for (String goodIdentifier: oldInventory.keySet())
			{
				//reset quantities that havent arrived to 0;
				setGoodQuantity(goodIdentifier, 0);
			}
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not sync inventory with local database" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}
	
	/**
	 * Retrieves the inventory expiries from local storage
	 *
	 * @return Returns a Map of key-value pairs corresponding to the good's identifier and the good's expiry date
	 */
	public Map<String, Date> getInventoryExpiries()
	{
		Map<String, Date> inventoryExpiries = new HashMap<String, Date>();
		Cursor cursor = mDatabase.query("account_inventory_expiries", null, null, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				String assetIdentifier = cursor.getString(cursor.getColumnIndex("good_identifier"));
				Date expiry = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("expiry")));
				inventoryExpiries.put(assetIdentifier, expiry);
			}
		}
		finally
		{
			cursor.close();
		}
		return inventoryExpiries;
	}
	
	/**
	 * Create mapping entries that indicate our inventory item expiries
	 *
	 * @param inventoryExpiries key-value pairs corresponding to the good's identifier and its expiry date
	 * @return Returns a boolean value indicating if locally-stored inventory expiries were successfully updated
	 */
	public boolean setInventoryExpiries(Map<String, Date> inventoryExpiries)
	{
		// Unlike setInventory, expiries of goods missing from the input are deleted rather than
		// reset.
		mDatabase.beginTransaction();
		try
		{
			Map<String, Date> oldExpiryMap = getInventoryExpiries();
			
			for (String goodIdentifier : inventoryExpiries.keySet())
			{
				if (oldExpiryMap.get(goodIdentifier) == null)
				{
					ContentValues values = new ContentValues();
					values.put("good_identifier", goodIdentifier);
					values.put("expiry", DateUtils.dateToISO8601(inventoryExpiries.get(goodIdentifier)));

					mDatabase.insert("account_inventory_expiries", null, values);
				}
				else
				{
					adjustGoodExpiry(goodIdentifier, inventoryExpiries.get(goodIdentifier));
					// The removal leaves oldExpiryMap holding only the goods whose expiries should
					// be deleted by the loop below.
					oldExpiryMap.remove(goodIdentifier);
				}
			}
			
			for (String goodIdentifier : oldExpiryMap.keySet())
			{
				deleteInventoryExpiry(goodIdentifier);
			}
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not sync inventory expiries with local database" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}

	/**
	 * Replaces the expiry text of every row for the good. If no row exists, nothing is written,
	 * yet true is still returned.
	 */
	private boolean adjustGoodExpiry(String goodIdentifier, Date newExpiry)
	{
		mDatabase.beginTransaction();
		String newExpiryString = DateUtils.dateToISO8601(newExpiry);
		try
		{
			ContentValues values = new ContentValues();
			values.put("expiry", newExpiryString);
			mDatabase.update("account_inventory_expiries", 
					values, 
					"good_identifier = ?", 
					new String[] { goodIdentifier});
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update inventory expiries in local db" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}
	
	private void deleteInventoryExpiry(String goodIdentifier)
	{
		// Deletes every expiry row for the good, so duplicate rows go too. No transaction is
		// opened here; it runs in the caller's.
		mDatabase.delete("account_inventory_expiries", "good_identifier = ?", new String[] {goodIdentifier});
	}
	

	/**
	 * Rows come back in cursor order, and duplicates by code are kept as separate Cohort objects.
	 */
	public List<Cohort> getCohorts()
	{
		List<Cohort> cohorts = new ArrayList<Cohort>();
		Cursor cursor = mDatabase.query("account_cohorts", null, null, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				String code = cursor.getString(cursor.getColumnIndex("code"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				cohorts.add(new Cohort(code, name));
			}
		}
		finally
		{
			cursor.close();
		}
		return cohorts;
	}

	public boolean setCohorts(List<Cohort> cohorts)
	{
		mDatabase.beginTransaction();
		try
		{
			// Indexes the stored cohorts by code; with duplicate stored codes, the last one read
			// wins.
			List<Cohort> oldCohorts = getCohorts();
			Map<String, Cohort> oldCohortsMap = new HashMap<String, Cohort>();
			for (Cohort cohort : oldCohorts)
			{
				oldCohortsMap.put(cohort.getCode(), cohort);
			}

			// A code repeated in the input is inserted again on its later occurrences. The first
			// occurrence either inserted it without adding it to the map, or removed it from the
			// map.
			for (Cohort cohort : cohorts)
			{
				final String code = cohort.getCode();
				if (oldCohortsMap.get(code) == null)
				{
					ContentValues values = new ContentValues();
					values.put("code", code);
					values.put("name", cohort.getName());

					mDatabase.insert("account_cohorts", null, values);
				}
				else
				{
					// Rewrites the name only when it differs, so an unchanged cohort costs no
					// write.
					if (!oldCohortsMap.get(code).getName().equals(cohort.getName()))
					{
						updateCohortName(code, cohort.getName());
					}
					oldCohortsMap.remove(code);
				}
			}

			// Cohorts stored locally but absent from the input are deleted, so after a successful
			// sync the table matches the input's codes.
			for (String code: oldCohortsMap.keySet())
			{
				//delete cohorts that havent arrived;
				deleteCohort(code);
			}

			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not sync cohorts with local database" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}

	private boolean updateCohortName(String code, String name)
	{
		// Runs as a nested transaction when called from setCohorts; a failure there rolls back the
		// enclosing sync.
		mDatabase.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("name", name);
			mDatabase.update("account_cohorts", 
					values, 
					"code = ?", 
					new String[] { code });
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update cohort name in local db" , e);
			return false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return true;
	}

	private void deleteCohort(String code)
	{
		// Deletes every row with this code, including duplicates, without opening a transaction of
		// its own.
		mDatabase.delete("account_cohorts", "code = ?", new String[] {code});
	}

	
}
