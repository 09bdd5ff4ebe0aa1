package com.meldelix.core.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.core.net.dao.DaoMaster;
import com.meldelix.core.net.dao.DaoSession;
import com.meldelix.core.net.dao.Request;
import com.meldelix.core.net.dao.RequestDao;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;
import com.meldelix.lh.CurlHttpClient;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Process-wide singleton. It notifies observers either on a fixed-rate burst timer or piggy-backed
 * on immediate requests, so clients can drain their on-disk request queue.
 */
public class ConnectionManager extends Observable
{
	public static final ConnectionManager INSTANCE = new ConnectionManager();

	private static final String LOG_TAG = "ConnectionManager";
	private static final String DB_THREAD_NAME = "znet_thread";
	private static final long WIFI_BUFFER_MODIFIER = 86400000L;
	private static final int IMMEDIATE_POOL_SIZE = 2;
	private static final int NON_IMMEDIATE_POOL_SIZE = 3;

	private static int WIFI_ONLY_BUFFER = 1;
	private static int CONNECTION_TIMEOUT = 10000;
	private static int SOCKET_TIMEOUT = 30000;
	private static long BURST_INTERVAL = 120000;// Default burst at 2 mins

	private UnknownClientOwner mUnknownClientOwner;
	private Context mContext;
	private Timer mBurstTimer;
	private ExecutorService mImmediateExecutor;
	private ExecutorService mNonImmediateExecutor;
	@SuppressWarnings("rawtypes")
	private RequestQueue<RequestTask> mQueue = new RequestQueue<RequestTask>();
	private Handler mBackgroundHandler;
	private List<String> mUniqueClientNames = new ArrayList<String>();

	private ConnectionManager()
	{
		// The timer starts in the constructor before any init(). Bursts can therefore fire before
		// the DB exists, and observers must cope with that.
		restartBurstTimer();

		// Create thread pools for threaded dispatch
		mImmediateExecutor = Executors.newFixedThreadPool(IMMEDIATE_POOL_SIZE);
		mNonImmediateExecutor = Executors.newFixedThreadPool(NON_IMMEDIATE_POOL_SIZE);

		// This background handler will service FIFO buffer dao calls which must
		// be done off the main thread.
		HandlerThread thread = new HandlerThread(DB_THREAD_NAME);
		thread.start();
		mBackgroundHandler = new Handler(thread.getLooper());
	}

	public synchronized void init(Context context)
	{
		if (context != null)
		{
			// The guard is the DB state, not mContext. If the DB open failed, a later init() call
			// tries again and replaces the context and the unknown owner.
			if (!DBHelper.INSTANCE.isInitialized())	// db + client context is only initialized once
			{
				mContext = context.getApplicationContext();
				DBHelper.INSTANCE.init(mContext);
				mUnknownClientOwner = new UnknownClientOwner(mContext);
			}
		}
	}

	/**
	 * Overridden to make methods synchronized, needed for thread safety
	 */
	@Override
	public synchronized void addObserver(Observer observer)
	{
		// Observers are keyed by class name, so two instances of the same class cannot both
		// observe. Removing any instance of a class frees that name for re-adding.
		String client = observer.getClass().getName();
		if (mUniqueClientNames.contains(client))
			throw new UnsupportedOperationException("Observer has already been added on connection manager");

		mUniqueClientNames.add(client);
		super.addObserver(observer);
	}

	/**
	 * Overridden to make methods synchronized, needed for thread safety
	 */
	@Override
	public synchronized  void deleteObserver(Observer observer)
	{
		mUniqueClientNames.remove(observer.getClass().getName());
		super.deleteObserver(observer);
	}

	/**
	 * Overridden to make methods synchronized, needed for thread safety
	 */
	@Override
	public synchronized void deleteObservers()
	{
		mUniqueClientNames.clear();
		super.deleteObservers();
	}

	public void setWifiOnlyBuffer(int daysToBuffer)
	{
		if (daysToBuffer > 0)
			WIFI_ONLY_BUFFER = daysToBuffer;
		else
			Log.w(LOG_TAG, "Unable to alter wifi buffer, supplied value is 0 or less");
	}

	/**
	 * Builds an HTTP client from defaults
	 * @return Fully constructed HTTP Client instance
	 */
	private HttpClient buildClient()
	{
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);

        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemes);
        return new CurlHttpClient(manager, params);
	}

	private boolean hasActiveNetwork()
	{
		// With no context this is always false, so immediate requests fail with error 600 until
		// init() is called.
		return getNetworkInfo() != null;
	}

	private NetworkInfo getNetworkInfo()
	{
		NetworkInfo networkInfo = null;
		if (mContext == null)
		{
			Log.w(LOG_TAG, "Active network is missing a valid context, will always fail");
		}
		else
		{
			ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = manager.getActiveNetworkInfo();
		}

		return networkInfo;
	}

	private NetworkInfo getNetworkInfoByType(int inNetworkType)
	{
		NetworkInfo networkInfo = null;
		if (mContext == null)
		{
			Log.w(LOG_TAG, "Active network is missing a valid context, will always fail");
		}
		else
		{
			ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = manager.getNetworkInfo(inNetworkType);
		}

		return networkInfo;
	}

	/**
	 * Executes a single request regardless of background/immediate status
	 * @param request Request to execute
	 * @param initiator Owner of the request
	 */
	public void executeRequest(final BaseRequest<?> request, final ClientDispatchHandler initiator)
	{
		if (!request.isCancelled())
		{
			if (request.isImmediate())
			{
				// Execute request immediately
				if (hasActiveNetwork())
				{
					// Start timer cancellation and notification in the background
					mBackgroundHandler.post(new Runnable()
					{
						public void run()
						{
							sendPiggyBackBurst(initiator);
						}
					});

					mImmediateExecutor.execute(new RequestTask(request));
				}
				else
				{
					// 600 is outside the HTTP status range, so callers can tell a local no-network
					// failure apart from a server response.
					request.setError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, "No active network");
					request.cancel();
				}
			}
			else
			{
				// Store background request
				if (DBHelper.INSTANCE.isInitialized())
				{
					mBackgroundHandler.post(new Runnable()
					{
						public void run()
						{
							ObjectOutputStream oos = null;
							try
							{
								ByteArrayOutputStream baos = new ByteArrayOutputStream();

								oos = new ObjectOutputStream(baos);
								oos.writeObject(request);

								// Construct entity and persist
								String clientId = (initiator == null)
										? mUnknownClientOwner.getClass().getName()
										: initiator.getClass().getName();
								// A null id lets the DAO assign the key. That key later becomes
								// the tracking id used for deletion.
								Request dbRequest = new Request(null, clientId, baos.toByteArray(),
										request.getPriority().ordinal(), request.isWifiOnly(), System.currentTimeMillis());
								DBHelper.INSTANCE.getRequestDao().insert(dbRequest);

								Log.i(LOG_TAG, "Storing non-immediate request for client: " + clientId);
							}
							catch (IOException ie)
							{
								Log.e(LOG_TAG, "IO Exception writing object to stream: " + ie.toString());
							}
							catch (SQLiteDiskIOException se)
							{
								Log.e(LOG_TAG, "Disk IO Exception writing object to stream: " + se.toString());
							}
							finally
							{
								try
								{
									if (oos != null)
										oos.close();
								}
								catch (IOException ie)
								{
									Log.e(LOG_TAG, "IO Exception closing object stream: " + ie.getMessage());
								}
							}
						}
					});
				}
				else
				{
					Log.e(LOG_TAG, "Unable to persist non-immediate request, connection manager requires init()");
				}
			}
		}
	}

	/**
	 * Handles the timer cancellation and state notification used to notify observers they'll
	 * be called a second time for burst purposes
	 * @param notifier Client calling this method
	 */
	private synchronized void sendPiggyBackBurst(ClientDispatchHandler notifier)
	{
		if (mBurstTimer != null)
		{
			// This only notifies while a timer is pending. After the first immediate request,
			// later ones do not notify again until restartBurstTimer runs.
			notifyStateChange();

			String from = (notifier == null)
					? "ad-hoc immediate request"
					: notifier.getClass().getName();
			Log.i(LOG_TAG, "Notifying observers of piggy-back burst from: " + from);
		}

		cancelBurstTimer();
	}

	/**
	 * Called to notify observing clients their on-disk buffer is ready to be processed
	 */
	private synchronized void notifyStateChange()
	{
		setChanged();
		notifyObservers();
	}

	/**
	 * Retrieves the number of requests currently in the table for the given client ID
	 * @param clientId Client class name
	 * @return Number of requests for given client
	 */
	public int getRequestCount(String clientId)
	{
		int size = 0;

		if (DBHelper.INSTANCE.isInitialized() && clientId != null)
		{
			size = (int)DBHelper.INSTANCE.getRequestDao().queryBuilder()
				.where(RequestDao.Properties.ClientId.eq(clientId)).list().size();
		}

		return size;
	}

	/**
	 * To be called when requests are expired, invalid, bad data etc to flush for good from DB storage
	 * @param trackingId ID from DB to be manually removed
	 */
	public void dropRequestFromDB(final long trackingId)
	{
		if (DBHelper.INSTANCE.isInitialized() && trackingId >= 0)
		{
			try
			{
				DBHelper.INSTANCE.getRequestDao().deleteByKey(trackingId);
			}
			catch (SQLiteDiskIOException se)
			{
				Log.e(LOG_TAG, "Disk IO Exception deleting request from disk: " + se.toString());
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void executeRequestQueue(final ClientDispatchHandler initiator, final int limit, final boolean wifiOnlyFlag, final long eventTime)
	{
		if (hasActiveNetwork() && DBHelper.INSTANCE.isInitialized())
		{
			cancelBurstTimer();

			List<BaseRequest< ? >> requests = new ArrayList<BaseRequest<?>>();
			RequestDao dao = DBHelper.INSTANCE.getRequestDao();
			// initiator must be non-null here, unlike executeRequest. Only rows stored under its
			// class name are read.
			String clientId = initiator.getClass().getName();
			List<Request> orderedResults = null;

			Log.i(LOG_TAG, "execute requests for client: " + clientId + ", wifiOnlyFlag: " + wifiOnlyFlag);

			// check for wifi requirement
			NetworkInfo networkInfo = getNetworkInfoByType(ConnectivityManager.TYPE_WIFI);
			boolean isWifi = (networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED);
			// if is wifi, can just query as normal
			if (isWifi || !wifiOnlyFlag)
			{
				Log.i(LOG_TAG, "network: wifi");

				// Retrieve requests ordered by highest priority, for the given client
				orderedResults = dao.queryBuilder().where(RequestDao.Properties.ClientId.eq(clientId))
					.orderDesc(RequestDao.Properties.Priority).limit(limit).list();
			}
			// if not wifi, skip "wifi only" records that are still inside the buffer window
			else
			{
				Log.i(LOG_TAG, "network: NOT wifi");

				StringBuilder sb = new StringBuilder();
				sb.append("where ");
				sb.append(RequestDao.Properties.ClientId.columnName);
				sb.append(" = ? and (");
				sb.append(RequestDao.Properties.WifiOnly.columnName);
				sb.append(" = 0 or ");
				sb.append(RequestDao.Properties.Created.columnName);
				sb.append(" < ?) order by ");
				sb.append(RequestDao.Properties.Priority.columnName);
				sb.append(" desc limit ?");
				// Cutoff is eventTime minus the buffer in days at 86400000 ms per day, e.g.
				// eventTime 1000000000000 with a 1-day buffer gives 999913600000. Off wifi,
				// wifi-only rows created before that time are sent anyway, and newer ones wait. A
				// non-positive eventTime is treated as 0, so the cutoff goes negative and no
				// wifi-only row qualifies.
				long cutoffTime = (eventTime > 0 ? eventTime : 0L) - (WIFI_BUFFER_MODIFIER * WIFI_ONLY_BUFFER);
				// The limit is bound as a string. SQLite converts it back to an integer for LIMIT,
				// so the raw query returns at most the same number of rows as the wifi branch.
				orderedResults = (List<Request>)dao.queryRaw(sb.toString(), clientId, String.valueOf(cutoffTime), String.valueOf(limit));
			}

			for (Request r : orderedResults)
			{
				// Rows with empty data, or rows that fail to deserialize, are skipped but not
				// deleted. They will be read again on every drain.
				if (r.getData() != null && r.getData().length > 0)
				{
					ObjectInputStream ois = null;

					try
					{
						ByteArrayInputStream bais = new ByteArrayInputStream(r.getData());
						ois = new ObjectInputStream(bais);

						// Cast and add to final return list
						BaseRequest<?> rehydrated = (BaseRequest<?>)ois.readObject();
						// Links the rehydrated request to its row, so done() or cancel() can
						// delete it from disk.
						rehydrated.setTrackingId(r.getId());
						requests.add(rehydrated);
					}
					catch (StreamCorruptedException se)
					{
						Log.e(LOG_TAG, "Stream corrupted while reading object stream: " + se.getMessage());
					}
					catch (IOException ie)
					{
						Log.e(LOG_TAG, "IO Exception reading object from stream: " + ie.getMessage());
					}
					catch (ClassNotFoundException ce)
					{
						Log.e(LOG_TAG, "Class not found re-inflating object: " + ce.getMessage());
					}
					finally
					{
						try
						{
							if (ois != null)
								ois.close();
						}
						catch (IOException ie)
						{
							Log.e(LOG_TAG, "IO Exception closing object stream: " + ie.getMessage());
						}
					}
				}
			}

			// Ordered and ready for handler to strip/modify/drop etc. to execute the queued mRequest later
			List<BaseRequest<?>> dispatch = initiator.preQueueDispatch(requests);
			boolean dispatched = false;

			// Instantiate each mRequest with dispatch locations
			if (dispatch != null && dispatch.size() > 0)
			{
				for (BaseRequest<?> req : dispatch)
				{
					if (!req.isCancelled())
					{
						dispatched = true;
						RequestTask task = new RequestTask(req);

						// Immediate requests go to the immediate executor. Otherwise queue for background dispatch
						if (req.isImmediate())
						{
							mImmediateExecutor.execute(task);
						}
						else
						{
							mNonImmediateExecutor.execute(task);
						}
					}
				}
			}

			// No task will complete to restart the timer, so restart it here
			if (!dispatched)
				restartBurstTimer();
		}
		else
		{
			Log.w(LOG_TAG, "No active network, or connection manager requires init() in order process client queues");
		}
	}

	/**
	 * Restarts the burst/poll timer used to notify observers they should execute their queued requests stored on disk
	 */
	public synchronized void restartBurstTimer()
	{
		cancelBurstTimer();

		try
		{
			Log.i(LOG_TAG, "Restarting burst timer");

			// Timer cannot be rescheduled after cancel, so a fresh one is created every time.
			mBurstTimer = new Timer();
			mBurstTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					// Used to consolidate some of the code for observer notifications
					notifyStateChange();

					Log.i(LOG_TAG, "Burst notification to observing clients sent");
				}

			}, BURST_INTERVAL, BURST_INTERVAL);

			Log.i(LOG_TAG, "Burst timer has been started");
		}
		catch (IllegalArgumentException iae)
		{
			Log.e(LOG_TAG, iae.getMessage());
		}
		catch (IllegalStateException ise)
		{
			Log.e(LOG_TAG, ise.getMessage());
		}
	}

	/**
	 * Cancels mBurstTimer timer if non-null, clears reference when done
	 */
	private synchronized void cancelBurstTimer()
	{
		if (mBurstTimer != null)
		{
			mBurstTimer.cancel();
			mBurstTimer.purge();
			mBurstTimer = null;

			Log.i(LOG_TAG, "Cancelled burst timer");
		}
	}

	public synchronized void setBurstTimer(long ms)
	{
		// Only takes effect on the next restartBurstTimer. A value of 0 or less makes
		// scheduleAtFixedRate throw, and that exception is just logged.
		BURST_INTERVAL = ms;
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			DBHelper.INSTANCE.close();
		}
		finally
		{
			super.finalize();
		}
	}

	private class RequestTask extends FutureTask<Void>
	{
		private BaseRequest<?> mRequest;

		public RequestTask(final BaseRequest<?> request)
		{
			// Runs the mRequest in a future task on network executor
			super(new Runnable()
			{
				public void run()
				{
					// Each execution builds its own client and connection manager, so no
					// connections are pooled across requests.
					request.execute(buildClient());
				}
			}, null);

			mRequest = request;

			// Queue if non-immediate
			if (!request.isImmediate())
				mQueue.add(this);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning)
		{
			// Cancel without interrupting a running request
			boolean cancelled = super.cancel(false);

			if (cancelled)
			{
				dropRequestFromDB();
				mRequest.cancel();

				// Remove from queue
				mQueue.remove(this);
			}

			return cancelled;
		}

		/**
		 * Removes the request from the on-disk storage
		 */
		private void dropRequestFromDB()
		{
			// Immediate requests were never persisted, and a negative tracking id means the
			// request has no row.
			if (DBHelper.INSTANCE.isInitialized() && !mRequest.isImmediate() && mRequest.getTrackingId() >= 0)
			{
				DBHelper.INSTANCE.getRequestDao().deleteByKey(mRequest.getTrackingId());
			}
		}

		@Override
		protected void done()
		{
			// Cancelled tasks are skipped here because cancel() already removed the DB row and the
			// queue entry. Running them again here would notify and restart the timer twice.
			if (!isCancelled())
			{
				dropRequestFromDB();
				mRequest.onPostExecute();

				// Remove from background queue
				mQueue.remove(this);
			}
		}
	}

	/**
	 * Lazy queue (could be replaced by Queue<> entirely but synchronized add/remove overrides needed)
	 */
	public class RequestQueue<T>
	{
		private List<T> mQueue = new ArrayList<T>();

		public void add(T task)
		{
			// Locks on the outer instance, so queue edits serialize with the synchronized methods
			// of ConnectionManager.
			synchronized (ConnectionManager.this)
			{
				mQueue.add(task);
			}
		}

		public void remove(T task)
		{
			int size;
			synchronized (ConnectionManager.this)
			{
				mQueue.remove(task);
				size = mQueue.size();
			}

			// Request in DB were possibly re-queued async to now
			// over the size of the changed queue, so we notify upon
			// emptiness of the queue and reset the timer only if there
			// is nothing left in DB.
			if (size == 0)
			{
				if (DBHelper.INSTANCE.isInitialized())
				{
					long count = DBHelper.INSTANCE.getRequestDao().count();
					if (count > 0)
					{
						notifyStateChange();
					}
					else
					{
						ConnectionManager.this.restartBurstTimer();
					}
				}
				else
				{
					ConnectionManager.this.restartBurstTimer();
				}
			}
		}
	}

	/**
	 * Singleton class for internally handling the SQLite DB access
	 */
	private enum DBHelper
	{
		INSTANCE;

		private static final String DB_NAME = "meldelix-request-db";

		private boolean mIsInitialized = false;

		private RequestDao mRequestDao;
		private DaoSession mSession;
		private SQLiteDatabase mDb;

		public void init(Context context)
		{
			if (context != null)
			{

				try
				{
					DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
					mDb = helper.getWritableDatabase();
					DaoMaster daoMaster = new DaoMaster(mDb);
					mSession = daoMaster.newSession();
					mRequestDao = mSession.getRequestDao();
					mIsInitialized = true;
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, e.getMessage());
				}
			}
			else
			{
				Log.e(LOG_TAG, "Could not init DB helper, context is null");
			}
		}

		public void close()
		{
			if (mDb != null && mDb.isOpen())
			{
				mRequestDao = null;
				mSession.clear();
				mSession = null;
				mDb.close();
				mDb = null;
			}

			mIsInitialized = false;
		}

		public boolean isInitialized()
		{
			return mIsInitialized;
		}

		public RequestDao getRequestDao()
		{
			return mRequestDao;
		}
	}

	/**
	 * Used to encapsulate clients that lose their ability to identify themselves when loading from client serialized queue
	 * This *should* only be used if a client fails to identify itself on initial queue. Net manager will not allow this to be replaced
	 */
	private class UnknownClientOwner extends BaseClient
	{
		public UnknownClientOwner(Context context)
		{
			super(context);
		}

		@Override
		public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requests)
		{
			return requests;
		}
	}
}
