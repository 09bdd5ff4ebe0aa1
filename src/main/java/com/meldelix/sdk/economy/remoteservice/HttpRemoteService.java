/*
 * Sends the SDK's economy operations to a remote server over HTTP and hands each reply, parsed as
 * a JSON object, to a RemoteRequestListener. Most public operations first check simulated airplane
 * mode. They then build an endpoint URL from the base or override URL, wrap their JSON argument
 * under a named key where needed, and run an HttpPostRequest or HttpGetRequest on the calling
 * thread. Both request types attach headers freshly built from EconomyConfiguration and device
 * data, and they share one lazily created HttpClient held by the singleton. Replies pass through
 * HttpRemoteServiceRequestListener, which parses the body and routes the outcome to the caller's
 * onSuccess or onError.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilderManager;
import com.meldelix.sdk.economy.core.HttpResponseListener;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPRemoteService will attempt to fetch data from Economy server.
 * If successful, it will pass the result (already parsed) to the callback.
 *
 */

public class HttpRemoteService extends RemoteService {
	/**
	 * Base URL used when EconomyConfiguration has no override URL; endpoint names are appended to
	 * it directly.
	 */
	private static final String 			ORIGINAL_HTTP_API_URL = "https://api.service.example/v1/";
	private final static String 			LOG_TAG = HttpRemoteService.class.getSimpleName();
	/**
	 * Created eagerly; together with the private constructor, this makes getInstance the only way
	 * to obtain the service.
	 */
	private final static HttpRemoteService 	mInstance = new HttpRemoteService();
	/**
	 * One client shared by every request. It is created in initialize or on first use by
	 * getZNetClient, and cleared in onDestroy.
	 */
	private HttpClient      	       	    mZNetClient;

    /**
     * Adapts raw HttpEntity results to the caller's RemoteRequestListener by parsing the body into
     * a JSONObject first; mUrl is kept only so the parsed reply can be logged against its
     * endpoint.
     */
    private class HttpRemoteServiceRequestListener implements HttpResponseListener<HttpEntity> {
		private static final long serialVersionUID = 7083640325525700034L;
		private String 				mUrl;
		private RemoteRequestListener 			mListener;

		public HttpRemoteServiceRequestListener(String url, RemoteRequestListener listener) {
			this.mUrl 		= url;
			this.mListener 	= listener;
		}

		@Override
		public void onError(int responseCode, String errorMessage, HttpEntity entity) {
			// The body is parsed on errors too, so any JSON error details from the server reach
			// the caller; the content passed on is null when there is no body or it is not a JSON
			// object.
			JSONObject responseContent = getResponseContent(mUrl, responseCode, entity);
			mListener.onError(responseCode, errorMessage, responseContent);
		}

		@Override
	    public void onSuccess(int responseCode, Header[] header, HttpEntity entity) {
			JSONObject responseContent = getResponseContent(mUrl, responseCode, entity);

			// A 2xx reply whose body is missing or is not a JSON object is turned into an error.
			// For example, a 204 with no entity yields null content and so onError(500, "Request
			// failed to parse", null).
			if (responseContent == null) {
				mListener.onError(500, "Request failed to parse", responseContent);
			} else {
				mListener.onSuccess(responseContent);
			}
	    }
	}

    public class HttpPostRequest {
    	private HttpRemoteServiceRequestListener  	mListener;
    	private HttpPost 							mHttpPost;

    	/**
    	 * Builds the POST with the common headers and the given body. If construction throws, the
    	 * error is logged and mHttpPost is left unset.
    	 */
    	public HttpPostRequest(String url, Map<String, String> headers, HttpEntity payload, HttpRemoteServiceRequestListener listener) {
			this.mListener 	= listener;

			try {
				this.mHttpPost = new HttpPost(url);
				// getCommonHeaders builds a new map on every call, so configuration changes take
				// effect on the next request.
				for (Map.Entry<String, String> entry : getCommonHeaders().entrySet()) {
					this.mHttpPost.addHeader(entry.getKey(), entry.getValue());
				}
				this.mHttpPost.setEntity(payload);
			} catch (Exception e) {
				EconomyLog.e(LOG_TAG, "HTTP POST REQUEST CONSTRUCT ERROR with URL: " + url + "with data: " + headers.toString());
			}
		}

		/**
		 * Runs on the calling thread and blocks until the reply is in. Exceptions are logged and
		 * reported to the listener as an error.
		 */
		public void execute() {
			try {
				// Blocks the calling thread until the server replies, and the listener is called
				// before execute returns, so callers must not run this on the main thread.
				HttpResponse response = getZNetClient().execute(this.mHttpPost);

				if (response == null) {
					mListener.onError(-1, "Null response", null);
				} else {
					HttpEntity entity = response.getEntity();
					int code = response.getStatusLine().getStatusCode();
					Header[] headers = response.getAllHeaders();

					// Only 200 to 299 count as success. A 404, for example, goes to onError with
					// the status line text, such as "HTTP/1.1 404 Not Found", as the message.
					if (response != null && ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))) {
						mListener.onError(code, response.getStatusLine().toString(), entity);
					} else {
						mListener.onSuccess(code, headers, entity);
					}
				}
			} catch (Exception e) {
				// Any exception, including those from the client or from the listener itself, ends
				// up as onError with code -1 and the exception text.
				EconomyLog.e(LOG_TAG, "HTTP POST EXECUTE WITH ERROR: " + e);
				mListener.onError(-1, e.toString(), null);
			}
		}
    }

    public class HttpGetRequest {
		private HttpGet 							mHttpGet;
		private HttpRemoteServiceRequestListener 	mListener;

		public HttpGetRequest(String url, Map<String, String> headers, HttpRemoteServiceRequestListener listener) {
			constructHttpGetRequest(url, headers, null, listener);
		}

		public HttpGetRequest(String url, Map<String, String> headers, Map<String, String> params, HttpRemoteServiceRequestListener listener) {
			constructHttpGetRequest(url, headers, params, listener);
		}

		/**
		 * With params, each pair is added as an encoded query parameter on top of any query
		 * already in url; without params, url is used unchanged. The common headers are added
		 * after the URL is built.
		 */
		private void constructHttpGetRequest(String url, Map<String, String> headers, Map<String, String> params, HttpRemoteServiceRequestListener listener) {
			mListener 	= listener;

			if (params != null) {
				Uri.Builder uri = Uri.parse(url).buildUpon();

                Set<String> keys = params.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Pairs with a null key or a null value are dropped rather than sent as empty
                    // parameters.
                    if ((key != null) && (params.get(key) != null)) {
                            uri.appendQueryParameter(key, params.get(key));
                    }
                }
                try {
					// For example, url ending in "startup" with params {checkpoint=42} becomes
					// that URL followed by "?checkpoint=42".
					mHttpGet = new HttpGet(uri.build().toString());
				} catch (UnsupportedOperationException e) {
					EconomyLog.e(LOG_TAG, "Operation unsupported in constructing GET: " + e.getMessage());
				}
			} else {
				mHttpGet = new HttpGet(url);
			}

			Map<String, String> commonHeaders = getCommonHeaders();
			for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
				mHttpGet.addHeader(entry.getKey(), entry.getValue());
			}
		}

		/**
		 * Adds a header on top of the common ones; it must be called before execute to be sent.
		 */
		public void addHeader(String headerName, String headerValue) {
			mHttpGet.addHeader(headerName, headerValue);
		}

		/**
		 * Runs on the calling thread. An IOException is logged and reported to the listener as an
		 * error.
		 */
		public void execute() {
			try {
				// Blocking call on the calling thread, sharing the client used by POST requests.
				HttpResponse response = getZNetClient().execute(this.mHttpGet);

				if (response == null && mListener != null) {
					mListener.onError(-1, "Null response", null);
				} else {
					HttpEntity entity 		= response.getEntity();
					int code 				= response.getStatusLine().getStatusCode();
					Header[] responseHeader = response.getAllHeaders();

					// The same 2xx rule as for POST decides between onError and onSuccess; each
					// listener call is guarded because mListener may be null.
					if ((response == null) || (response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300)) {
						if(mListener != null){
							mListener.onError(code, response.getStatusLine().toString(), entity);
						}
					} else if(mListener != null){
						mListener.onSuccess(code, responseHeader, entity);
					}
				}
			} catch (IOException e) {
				// Only IOException is caught here, so other runtime exceptions propagate to the
				// caller of execute.
				EconomyLog.e(LOG_TAG, "HTTP GET EXECUTE WITH ERROR: " + e);
				if (mListener != null) {
					mListener.onError(-1, e.toString(), null);
				}
			}
		}
	}

	private HttpRemoteService() {}


	/**
	 * Returns true after reporting error 600 to the callback when isAirplaneMode says so; callers
	 * then skip the network request entirely, so the callback is called exactly once either way.
	 */
	private boolean enforceAirplaneMode(RemoteRequestListener callback) {
		boolean isAirplaneMode = isAirplaneMode();

		if (isAirplaneMode) {
			callback.onError(600, "Could not connect to server (simulated airplane mode)", null);
		}

		return isAirplaneMode;
	}

	/**
	 * Collects the identity, game, device, locale and time-zone headers sent with every request.
	 * It reads the inherited mContext and mScreenLayout, so mContext must be non-null before any
	 * request is built.
	 */
	private Map<String, String> getCommonHeaders() {
		EconomyConfiguration config = EconomyConfiguration.sharedConfiguration();

		Map<String, String> headers = new HashMap<String, String>();

		Economy.Snid snid = config.getSnid();
		// A missing snid and the GWF snid are both sent as ANONYMOUS.
		if (snid == null || snid == Economy.Snid.GWF) {
			snid = Economy.Snid.ANONYMOUS;
		}
		headers.put("me_snid", snid.toString());
		headers.put("me_zid", config.getSnuid());
		headers.put("me_version", "2.16.4.4");

		headers.put("me_game_version", config.getGameVersion());
		headers.put("me_game_id", Integer.toString(config.getGameId()));
		headers.put("me_game_sku_id", Integer.toString(config.getGameSkuId()));

		// Device identifier taken from the Android secure settings.
		headers.put("me_device_id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		headers.put("me_os", "android");
		headers.put("me_os_version", android.os.Build.VERSION.RELEASE);
		headers.put("me_device_model", android.os.Build.MODEL);
		headers.put("me_device_manufacturer", android.os.Build.MANUFACTURER);

		// Sent as a binary string; for example, a layout value of 18 becomes "10010".
		headers.put("me_screen_layout", Integer.toBinaryString(mScreenLayout));

		headers.put("me_language", Locale.getDefault().getLanguage().toString());
		headers.put("me_locale", Locale.getDefault().toString());

		headers.put("me_time_zone", getTimeZone());
		headers.put("me_time_zone_offset", getTimeZoneOffset());

		headers.put("Content-Type", "application/json");

		if (config.isDeveloperMode()) {
			headers.put("me_env", "test");

			// only put me_client_time if should use current time, or client time filled in
			if (config.shouldUseCurrentClientTime() || config.getClientTime() != null) {
				// In developer mode the client time is sent whenever current client time is
				// requested or a client time is set, so the value sent may itself be null.
				headers.put("me_client_time", config.getClientTime());
			}
		}

		headers.put("me_env", "mirror");
		return headers;
	}

	public static HttpRemoteService getInstance() {
		return mInstance;
	}

	/**
	 * Reads the whole entity as a string and parses it as a JSON object, returning null when the
	 * entity is null or unreadable, or when the body is not a JSON object (for example a top-level
	 * JSON array). Reading consumes the entity, so it can be parsed only once.
	 */
	private static JSONObject getResponseContent(String url, int code, HttpEntity entity) {
		JSONObject content = null;
		if (entity != null) {
			try {
				content = new JSONObject(EntityUtils.toString(entity));
			} catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Parsing data failed: " + e.getMessage(), e);
			} catch (IOException e) {
				EconomyLog.e(LOG_TAG, "Parsing data failed: " + e.getMessage(), e);
			}
		}

		EconomyLog.d(LOG_TAG, "RESPONSE: " + url);
		EconomyLog.d(LOG_TAG, "Code: " + code);
		// Logs null rather than an empty string when nothing was parsed, so a failed parse can be
		// told apart in the log.
		EconomyLog.d(LOG_TAG, "Payload: " + (content == null ? content : content.toString()));

		return content;
	}

	private String getUrlWithFunction(String function) {
		EconomyConfiguration config = EconomyConfiguration.sharedConfiguration();
		String overrideUrl = config.getOverrideApiUrl();

		// No separator is inserted, so an override URL must end with the path separator; for
		// example, an override ending in "/v2/" with "catalog" gives that prefix followed by
		// "catalog".
		return (overrideUrl == null ? ORIGINAL_HTTP_API_URL : overrideUrl) + function;
	}

	/**
	 * Recreates the client after onDestroy has cleared it, so requests made after onDestroy still
	 * work.
	 */
	private HttpClient getZNetClient() {
		if(mZNetClient == null){
			mZNetClient = EconomyHttpClientBuilderManager.GetHttpClientBuilder().getNewHttpClient(null, null);
		}

		return mZNetClient;
	}

	/**
	 * Header map is rebuilt for the log, so it shows the common headers only, not headers added
	 * later with addHeader.
	 */
	private void logRequestDetails(String url, JSONObject data) {
		EconomyLog.d(LOG_TAG, "REQUEST: " + url);
		EconomyLog.d(LOG_TAG, "Headers: " + getCommonHeaders().toString());
		EconomyLog.d(LOG_TAG, "Payload: " + (data == null ? "" : data.toString()));
	}

	@Override
	public void applyIncentive(JSONObject incentive, RemoteRequestListener callback) {
		// Posts to the same virtual_transactions endpoint and key as createVirtualTransaction, but
		// without consulting airplane mode first.
		String url = getUrlWithFunction("virtual_transactions");

			logRequestDetails(url, incentive);
			try {
				JSONObject payload = new JSONObject();
				payload.put("virtual_transaction", incentive);
				// getBytes uses the platform default charset, which is UTF-8 on Android, matching
				// the JSON content type header.
				new HttpPostRequest(url,
									getCommonHeaders(),
									new ByteArrayEntity(payload.toString().getBytes()),
									new HttpRemoteServiceRequestListener(url, callback)).execute();
			} catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
				callback.onError(500, e.getLocalizedMessage(), null);
			}
	}

	@Override
	public void createIAPPurchase(JSONObject iAPPurchase, RemoteRequestListener callback) {
		// Wraps the purchase under "transaction" before posting; a JSONException while wrapping is
		// reported to the callback as a 500.
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("transactions");

			logRequestDetails(url, iAPPurchase);
			try {
				JSONObject payload = new JSONObject();
				payload.put("transaction", iAPPurchase);
				new HttpPostRequest(url,
									getCommonHeaders(),
									new ByteArrayEntity(payload.toString().getBytes()),
									new HttpRemoteServiceRequestListener(url, callback)).execute();
			} catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
				callback.onError(500, e.getLocalizedMessage(), null);
			}
		}
	}

	@Override
	public void createVirtualTransaction(JSONObject virtualTransaction, RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("virtual_transactions");

				logRequestDetails(url, virtualTransaction);
				try {
					JSONObject payload = new JSONObject();
					payload.put("virtual_transaction", virtualTransaction);
					new HttpPostRequest(url,
										getCommonHeaders(),
										new ByteArrayEntity(payload.toString().getBytes()),
										new HttpRemoteServiceRequestListener(url, callback)).execute();
				} catch (JSONException e) {
					EconomyLog.e(LOG_TAG, "Could not create Virtual Purchase request.", e);
					callback.onError(500, e.getLocalizedMessage(), null);
				}
		}
	}

	@Override
	public void createVirtualTransactions(JSONArray virtualTransactions, RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("virtual_transactions");

            try {
                JSONObject payload = new JSONObject();
                // The whole array goes under the same singular "virtual_transaction" key used for
                // single transactions.
                payload.put("virtual_transaction", virtualTransactions);
                // Unlike most operations here, this logs the wrapped payload rather than the
                // caller's argument.
                logRequestDetails(url, payload);
				new HttpPostRequest(url,
									getCommonHeaders(),
									new ByteArrayEntity(payload.toString().getBytes()),
									new HttpRemoteServiceRequestListener(url, callback)).execute();

            } catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not create Virtual Purchases request.", e);
                callback.onError(500, e.getLocalizedMessage(), null);
            }
		}
	}

	@Override
	public void failIAPPurchase(JSONObject payload, RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			// Failed purchases are posted under "transaction" to a separate logging endpoint.
			String url = getUrlWithFunction("failed_transactions/log");

			logRequestDetails(url, payload);
			try {
				JSONObject params = new JSONObject();
				params.put("transaction", payload);
				new HttpPostRequest(url,
									getCommonHeaders(),
									new ByteArrayEntity(params.toString().getBytes()),
									new HttpRemoteServiceRequestListener(url, callback)).execute();
			} catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
				callback.onError(500, e.getLocalizedMessage(), null);
			}
		}
	}

	@Override
	public void fetchAllCustomAttributes(JSONObject payload, RemoteRequestListener callback) { }

	@Override
	public void fetchCurrenciesAndGoods(RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("currencies_and_goods");

			logRequestDetails(url, null);
			// Plain GET with no query parameters; the reply is parsed and delivered to callback
			// before this method returns.
			new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, callback)).execute();
		}
	}

	@Override
	public void fetchItemCatalog(RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("catalog");

			logRequestDetails(url, null);
			new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, callback)).execute();
		}
	}

	@Override
	public void fetchRealMoneyPurchases(JSONObject playerAccountData, RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("account");

			logRequestDetails(url, playerAccountData);
			// playerAccountData is sent as the body as-is, without a wrapping key.
			new HttpPostRequest(url,
								getCommonHeaders(),
								new ByteArrayEntity(playerAccountData.toString().getBytes()),
								new HttpRemoteServiceRequestListener(url, callback)).execute();
		}
	}

	@Override
	public void fetchStartupData(RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("startup");

			HttpGetRequest request;

			// A negative checkpoint means no sync has been recorded yet, so the full data is
			// requested; otherwise the checkpoint is passed as a query parameter.
			if (EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() < 0) {
				request = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, callback));
			} else {
				Map<String, String> queryParams = new HashMap<String, String>();
				queryParams.put("checkpoint", Integer.toString(EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint()));

				request = new HttpGetRequest(url, getCommonHeaders(), queryParams, new HttpRemoteServiceRequestListener(url, callback));
			}

			// Extra startup headers are added after construction via addHeader, so they sit
			// alongside the common headers.
			String playerMessages = getAcknowledgedPlayerMessageCodes();
			request.addHeader("acknowledged_player_messages", 		playerMessages);
			request.addHeader("me_last_goods_fetch_date", 			EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());
			request.addHeader("me_last_catalog_fetch_date", 		EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());

			// Optional tracking headers are sent only when set; a track client id of 0 counts as
			// unset.
			if (EconomyConfiguration.sharedConfiguration().getTrackSnid() != null) {
				request.addHeader("me_track_snid", EconomyConfiguration.sharedConfiguration().getTrackSnid().toString());
			}

			if (EconomyConfiguration.sharedConfiguration().getTrackClientId() != 0) {
				request.addHeader("me_track_client_id", EconomyConfiguration.sharedConfiguration().getTrackClientId() + "");
			}

			if (EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken() != null) {
				request.addHeader("contact_token", EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken());
			}

			// Runs only after every header has been added.
			request.execute();
		}
	}

	@Override
	public void fetchUserAccountData(RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("account");

			HttpGetRequest request;

			// Same checkpoint rule as fetchStartupData, but with no extra headers.
			if (EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() < 0) {
				request = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, callback));
			} else {
				Map<String, String> queryParams = new HashMap<String, String>();
				queryParams.put("checkpoint", Integer.toString(EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint()));

				request = new HttpGetRequest(url, getCommonHeaders(), queryParams, new HttpRemoteServiceRequestListener(url, callback));
			}

			request.execute();
		}
	}

	@Override
	public void finishIAPPurchase(JSONObject iAPPurchase, RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("transactions/finish");

			logRequestDetails(url, iAPPurchase);
			try {
				JSONObject payload = new JSONObject();
				payload.put("transaction", iAPPurchase);
				new HttpPostRequest(url,
									getCommonHeaders(),
									new ByteArrayEntity(payload.toString().getBytes()),
									new HttpRemoteServiceRequestListener(url, callback)).execute();
			} catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
				callback.onError(500, e.getLocalizedMessage(), null);
			}
		}
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);

        // Creates the shared client up front so the first request does not have to build it.
        if(mZNetClient == null){
            mZNetClient = EconomyHttpClientBuilderManager.GetHttpClientBuilder().getNewHttpClient(null, null);
        }
	}

	@Override
	public void logCount(JSONObject counter) { }

	@Override
	public void mapPlayer(JSONObject mapTarget, RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("players/map");

			try {
				// Mutates the caller's mapTarget by adding the current snid and zid as old_snid
				// and old_zid before posting it.
				mapTarget.put("old_snid", 	EconomyConfiguration.sharedConfiguration().getSnid());
				mapTarget.put("old_zid", 	EconomyConfiguration.sharedConfiguration().getSnuid());
			} catch (JSONException e) {
				// A failure to add these fields is thrown to the caller instead of being reported
				// through the callback.
				throw new RuntimeException(e);
			}
			logRequestDetails(url, mapTarget);
			new HttpPostRequest(getUrlWithFunction("players/map"),
								getCommonHeaders(),
								new ByteArrayEntity(mapTarget.toString().getBytes()),
								new HttpRemoteServiceRequestListener(url, callback)).execute();
		}
	}

	@Override
	public void mergePlayerData(RemoteRequestListener callback) {
		// Sends the other account's identifiers as headers on a GET; it does not consult airplane
		// mode.
		String url = getUrlWithFunction("merge");

		HttpGetRequest request = new HttpGetRequest(url,
													getCommonHeaders(),
													new HttpRemoteServiceRequestListener(url, callback));

		// me_other_snid is omitted when no other snid is configured, while the zid, player id and
		// token headers are always added.
		Economy.Snid otherSnid = EconomyConfiguration.sharedConfiguration().getOtherSnid();

		if (otherSnid != null) {
			request.addHeader("me_other_snid", otherSnid.toString());
		}

		request.addHeader("me_other_zid", 			EconomyConfiguration.sharedConfiguration().getOtherZid());
		request.addHeader("me_other_player_id",		EconomyConfiguration.sharedConfiguration().getOtherPlayerId());
		request.addHeader("me_other_token", 		EconomyConfiguration.sharedConfiguration().getOtherToken());

		request.execute();
	}

	@Override
	public void onDestroy() {
        // Drops the shared client; getZNetClient creates a new one on the next request.
        if(mZNetClient != null){
            mZNetClient = null;
        }
	}

	@Override
	public void prepareIncentive(JSONObject incentive, RemoteRequestListener callback) {
		// Wraps the incentive under "incentive" and posts it without consulting airplane mode.
		String url = getUrlWithFunction("prepare_incentive");

			logRequestDetails(url, incentive);
			try {
				JSONObject payload = new JSONObject();
				payload.put("incentive", incentive);
				new HttpPostRequest(url,
									getCommonHeaders(),
									new ByteArrayEntity(payload.toString().getBytes()),
									new HttpRemoteServiceRequestListener(url, callback)).execute();
			} catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
				callback.onError(500, e.getLocalizedMessage(), null);
			}
	}

	@Override
	public void recordEvents(JSONArray events, RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("events");

            try {
                JSONObject body = new JSONObject();
                body.put("events", events);
                logRequestDetails(url, body);
				new HttpPostRequest(url,
									getCommonHeaders(),
									new ByteArrayEntity(body.toString().getBytes()),
									new HttpRemoteServiceRequestListener(url, callback)).execute();

            } catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not create Record Events request.", e);
                callback.onError(500, e.getLocalizedMessage(), null);
            }
		}
	}

	@Override
	public void revertTransactions(JSONObject transactions, RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("virtual_transactions/revert");

			logRequestDetails(url, transactions);
			try {
				JSONObject payload = new JSONObject();
				payload.put("revert_transaction", transactions);
				new HttpPostRequest(url,
									getCommonHeaders(),
									new ByteArrayEntity(payload.toString().getBytes()),
									new HttpRemoteServiceRequestListener(url, callback)).execute();
			} catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not create Revert Transaction request.", e);
				callback.onError(500, e.getLocalizedMessage(), null);
			}
		}
	}

	@Override
	public void screenIAPPurchase(JSONObject iAPPurchase, RemoteRequestListener callback) {
		if (!enforceAirplaneMode(callback)) {
			String url = getUrlWithFunction("transactions/screen");

            logRequestDetails(url, iAPPurchase);
            try {
                JSONObject payload = new JSONObject();
                payload.put("transaction", iAPPurchase);
				new HttpPostRequest(url,
									getCommonHeaders(),
									new ByteArrayEntity(payload.toString().getBytes()),
									new HttpRemoteServiceRequestListener(url, callback)).execute();

            } catch (JSONException e) {
					EconomyLog.e(LOG_TAG, "Could not create Screen IAP Purchase request.", e);
                    callback.onError(500, e.getLocalizedMessage(), null);
            }
		}
	}

	@Override
	public void storeCounters(JSONObject counters, RemoteRequestListener callback) {
		String url = getUrlWithFunction("player_counters");

		// Posts counters as the body unwrapped and without request logging or an airplane-mode
		// check; serialization errors are not caught here.
		new HttpPostRequest(url,
							getCommonHeaders(),
							new ByteArrayEntity(counters.toString().getBytes()),
							new HttpRemoteServiceRequestListener(url, callback)).execute();
	}

	@Override
	public void storeCustomAttributes(JSONObject attributes, RemoteRequestListener callback) {

	}
}
