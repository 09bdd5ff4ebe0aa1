package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Leaderboard class provides an interface to all of the Leaderboard.* calls
 * in DAPI that can be used to get, create, delete leaderboards and getList of scores which meet certain qualifications.
 *
 */

public class Leaderboard {
	private static final String	       TAG	                     = "Leaderboard";
	private static Leaderboard	       mLeaderboard	             = null;
	/**
	 * This value is static and shared by every caller. Every Leaderboard call uses it until
	 * setSnid changes it. It starts as Anonymous.
	 */
	private static SNID	       mSnid	                 = SNID.Anonymous;
	private final Context	           mContext;


	public static final String	API_URL	               = "https://api.platform.example/";
	public static final String	LEADERBOARD_GETCONFIG	 = "Leaderboard.getConfig";
	public static final String	LEADERBOARD_SETSCORE	 = "Leaderboard.setScore";
	public static final String	LEADERBOARD_CREATE	     = "Leaderboard.create";
	public static final String	LEADERBOARD_GETLIST	  = "Leaderboard.getList";
	public static final String	LEADERBOARD_DELETE	    = "Leaderboard.delete";
	public static final String	PARAM_APPID	           = "appId";
	public static final String	PARAM_ZID	             = "zid";
	public static final String	PARAM_SNID	                 = "snid";

	public static final String	PARAM_NAME	             = "name";
	public static final String	PARAM_VALUE	            = "value";
	public static final String	PARAM_PERIOD	          = "period";
	public static final String	PARAM_PERIODCOUNT	    = "periodCount";
	public static final String	PARAM_PERIODSTART	     = "periodStart";
	public static final String	PARAM_PERIODUNITS	     = "periodUnits";
	public static final String	PARAM_SORT	           = "sort";
	public static final String	PARAM_MIN	            = "min";
	public static final String	PARAM_MAX	            = "max";
	public static final String	PARAM_FILTER	         = "filter";
	public static final String	PARAM_FILTER_VALUE_FRIENDS	= "friends";
	public static final String	PARAM_FILTER_VALUE_TOP	= "top";
	public static final String	PARAM_FILTER_VALUE_SAMPLES	= "samples";
	public static final String	PARAM_SAMPLES	= "samples";
	public static final String	PARAM_FILTER_VALUE_SURROUNDING	= "surrounding";
	public static final String	PARAM_COUNT	= "count";
	public static final String	PARAM_EXTRA	= "extra";
	public static final String	PARAM_ZIDS	             = "zids";

	private Leaderboard(Context context) {
		mContext = context;
		// init also runs in executeDapiCall before each request, so requests do not depend on this
		// call alone.
		ConnectionManager.INSTANCE.init(mContext);
	}
	/**
	 * Set up the DAPI request and get a user session ready for use. Exceptions
	 * are only thrown if the supplied parameters are bad. Once that's validated
	 * the request will be executed asynchronously and the supplied listener
	 * well get the DAPI response (success or error) when the task is completed.
	 */
	private void executeDapiCall(SNID snid, String serviceName, JSONObject request, ResponseListener<DAPIResponse> responseHandler) throws InvalidParameterException, IllegalStateException {
		// Get a user session for the social api calls.
		UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
		// This exception is not caught by the public methods below, because they only catch
		// JSONException. It therefore reaches their caller directly.
		if (session == null) throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);

		Log.d(TAG, "" + request.toString());
		Log.d(TAG, "" + serviceName);

		DAPIRequest mDapiRequest = new DAPIRequest(
		                API_URL,
		                serviceName,
		                request.toString(),
		                session.mAppId,
		                snid,
		                session.getDapiToken(),
		                session.getDapiUser(),
		                responseHandler);

		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(mDapiRequest, null);
	}

	/**
	 * Gets a shared instance to Leaderboard class
	 * 
	 * @param applicationContext
	 *            A Context of your application.
	 * @return A singlton instance of Leaderboard.
	 */
	public static synchronized Leaderboard getSharedInstance(Context applicationContext) {
		// Unlike Identities, the given context is stored as it is. Passing an Activity here keeps
		// it alive for as long as the singleton lives.
		if (null == mLeaderboard) mLeaderboard = new Leaderboard(applicationContext);
		return mLeaderboard;
	}

	/**
	 * Get the snid of the currently active DAPI user
	 */
	public static SNID getSnid() {
		return mSnid;
	}

	/**
	 * Set the snid to be used for DAPI calls. Use one of the supported network
	 * ids stored in SNID; null is ignored.
	 * 
	 * @param aSNID
	 *            The social network id
	 */
	public static void setSnid(SNID aSNID) {
		// Passing null leaves the current snid unchanged.
		if ((aSNID != null)) mSnid = aSNID;
	}

	/**
	 * Creates a leaderboard.
	 * 
	 * @param name
	 *           UniqueId
	 *           
	 * @param extra
	 * 
	 * @param completionHandler
	 *            A listener to deliver the response to when the network
	 *            transaction is complete. The response is a JSON Object in our DAPI server.
	 */
	public void create(String name, JSONObject extra, final SocialResponseListener<JSONObject> completionHandler) throws IllegalArgumentException, InvalidParameterException {
		// Validate required params
		if (null == completionHandler) throw new InvalidParameterException("create - Need a listener to callback");
		// Only null is rejected. An empty name is sent to the server.
		if (null == name) throw new InvalidParameterException("create - Must specify the name of Leaderboard being accessed");
		try {
			// Construct the JSONObject that will be used to do the query
			if (null == extra) extra = new JSONObject();
			extra.put(PARAM_NAME, name);

			// The request always uses the static mSnid, not any value passed per call.
			executeDapiCall(mSnid,
			                LEADERBOARD_CREATE,
			                extra,
			                new LeaderboardResponseHandler(completionHandler, 421) {

				                private static final long	serialVersionUID	= 1L;
			                });
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create create request", ex);
			completionHandler.onError(429, ex.getMessage());
		}
	}

	/**
	 * Deletes the leaderboard
	 * 
	 * @param name
	 *            UniqueId
	 * @param completionHandler
	 *            A listener to deliver the response to when the network
	 *            transaction is complete.
	 */
	public void delete(String name, final SocialResponseListener<JSONArray> completionHandler) throws IllegalArgumentException, InvalidParameterException {
		// Validate required params
		if (null == completionHandler) throw new InvalidParameterException("delete - Need a listener to callback");
		// Delete sends only the name; it has no extra options.
		if (null == name) throw new InvalidParameterException("delete - Must specify the name of Leaderboard being accessed");
		try {
			// Construct the JSONObject that will be used to do the query
			JSONObject extra = new JSONObject();
			extra.put(PARAM_NAME, name);

			executeDapiCall(mSnid,
			                LEADERBOARD_DELETE,
			                extra,
			                new LeaderboardJSONArrayResponseHandler(completionHandler, 421) {

				                private static final long	serialVersionUID	= 1L;
			                });
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create delete request", ex);
			completionHandler.onError(429, ex.getMessage());
		}

	}

	/**
	 * Gets the leaderboard config
	 * 
	 * @param name
	 *            UniqueId
	 * @param completionHandler
	 *            A listener to deliver the response to when the network
	 *            transaction is complete.
	 */
	public void getConfig(String name, final SocialResponseListener<JSONObject> completionHandler) throws IllegalArgumentException, InvalidParameterException {
		// Validate required params
		if (null == completionHandler) throw new InvalidParameterException("getConfig - Need a listener to callback");
		if (null == name) throw new InvalidParameterException("getConfig - Must specify the name of Leaderboard being accessed");

		try {
			// Construct the JSONObject that will be used to do the query
			JSONObject extra = new JSONObject();
			extra.put(PARAM_NAME, name);

			executeDapiCall(mSnid,
			                LEADERBOARD_GETCONFIG,
			                extra,
			                new LeaderboardResponseHandler(completionHandler, 421) {

				                private static final long	serialVersionUID	= 1L;
			                });
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create getConfig request", ex);
			completionHandler.onError(429, ex.getMessage());
		}

	}

	/**
	 * Gets the scores which meet certain qualifications specified in the extra
	 * containing elegibilityOptions
	 * 
	 * @param name
	 *            UniqueId
	 * @param filter
	 *            what is the filter supplied.
	 * @param extra
	 *            containing eligibility options
	 * @param completionHandler
	 *            A listener to deliver the response to when the network
	 *            transaction is complete.
	 * 
	 */

	public void getList(String name, String filter, JSONObject extra, final SocialResponseListener<JSONArray> completionHandler) throws IllegalArgumentException, InvalidParameterException {
		// Validate required params
		if (null == completionHandler) throw new InvalidParameterException("getList - Need a listener to callback");
		if (null == name) throw new InvalidParameterException("getList - Must specify the name of Leaderboard being accessed");
		if (null == filter) throw new InvalidParameterException("getList - Must specify the filter used to retrieve the list");
		try {
			// Construct the JSONObject that will be used to do the query
			if (null == extra) extra = new JSONObject();
			// name and filter overwrite any keys with the same names in extra. The filter string
			// is not checked against the PARAM_FILTER_VALUE_* constants.
			extra.put(PARAM_NAME, name);
			extra.put(PARAM_FILTER, filter);

			executeDapiCall(mSnid,
			                LEADERBOARD_GETLIST,
			                extra,
			                new LeaderboardJSONArrayResponseHandler(completionHandler, 421) {

				                private static final long	serialVersionUID	= 1L;
			                });
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create getList request", ex);
			completionHandler.onError(429, ex.getMessage());
		}

	}

	/**
	 * Sets the score
	 * 
	 * @param name
	 *            UniqueId
	 * @param value
	 * @param extra
	 * @param completionHandler
	 *            A listener to deliver the response to when the network
	 *            transaction is complete.
	 */

	public void setScore(String name, int value, JSONObject extra, final SocialResponseListener<JSONArray> completionHandler) throws IllegalArgumentException, InvalidParameterException {

		// Validate required params
		if (null == completionHandler) throw new InvalidParameterException("setScore - Need a listener to callback");
		if (null == name) throw new InvalidParameterException("setScore - Must specify the name of Leaderboard being accessed");

		try {
			// Construct the JSONOBject that will be used to do the query
			if (null == extra) extra = new JSONObject();
			extra.put(PARAM_NAME, name);
			// The score is stored as a JSON number under "value", replacing any "value" already in
			// extra.
			extra.put(PARAM_VALUE, value);
			executeDapiCall(mSnid,
			                LEADERBOARD_SETSCORE,
			                extra,
			                new LeaderboardJSONArrayResponseHandler(completionHandler, 421) {

				                private static final long	serialVersionUID	= 1L;
			                });

		} catch (JSONException jsonException) {
			Log.e(TAG, "Unable to create setScore request", jsonException);
			completionHandler.onError(429, jsonException.getMessage());
		}

	}


	/**
	 * A private class used for processing the response from Leaderboard calls.
	 */
	private class LeaderboardResponseHandler implements ResponseListener<DAPIResponse> {

		private static final long	                      serialVersionUID	= 1L;
		private final SocialResponseListener<JSONObject>	mListener;
		private final int	                              mErrorCode;

		public LeaderboardResponseHandler(SocialResponseListener<JSONObject> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;
		}

		@Override
		public void onError(int statusCode, String error, DAPIResponse errorResponse) {
			Log.e(TAG, "Error Connecting to DAPI in Match");

			try {
				mListener.onError(mErrorCode, error);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of Match response", ex);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse result) {

			JSONObject data = null;
			// Both a null response and a non-success result go to onError. They are never
			// delivered as a successful null.
			if (null == result || !result.isSuccess()) {
				// Make sure we have a clean response to indicate failure
				Log.e(TAG, "DAPI Match  call request failed: " + ((null == result) ? null : result.getMsg()));
				mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
				return;
			}

			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + result);

			// Read the data element; empty markers give null data, a JSON
			// error is reported as a failure.
			try {
				String dataString = result.getDataString();
				Log.d(TAG, "onsucess, getDataString: " + dataString);

				// The strings "null", "[null]" and "[false]" are compared without regard to case.
				// Each is treated as no data, and null is delivered as a successful result.
				if (dataString == null || dataString.equalsIgnoreCase("null") || dataString.equalsIgnoreCase("[null]") || dataString.equalsIgnoreCase("[false]")) {
					data = null;
				} else
					data = result.getDataJSONObject();

			} catch (JSONException ex) {
				Log.e(TAG, "Missing data element from DAPI response");
				mListener.onError(mErrorCode, "Match request failed");
				return;
			}

			Log.d(TAG, "onsuccess, data: " + data);

			// Now callback to the listener with the results
			try {
				// The listener may receive null data on success, so listeners must handle null.
				mListener.onRequestComplete(data);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of the response", ex);
			}
		}
	}

	/**
	 * A private class used for processing the response a list of JSONObjects
	 * from Leaderboard calls.
	 */
	private class LeaderboardJSONArrayResponseHandler implements ResponseListener<DAPIResponse> {

		private static final long	                     serialVersionUID	= 1L;
		private final SocialResponseListener<JSONArray>	mListener;
		private final int	                             mErrorCode;

		public LeaderboardJSONArrayResponseHandler(SocialResponseListener<JSONArray> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;
		}

		@Override
		public void onError(int statusCode, String error, DAPIResponse errorResponse) {
			Log.e(TAG, "Error Connecting to DAPI in Match");

			try {
				mListener.onError(mErrorCode, error);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of Match response", ex);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse result) {

			JSONArray data = null;
			if (null == result || !result.isSuccess()) {
				// Make sure we have a clean response to indicate failure
				Log.e(TAG, "DAPI Match  call request failed: " + ((null == result) ? null : result.getMsg()));
				mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
				return;
			}

			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + result);

			// Read the data array; an empty marker gives null data, a JSON
			// error is reported as a failure.
			try {
				String dataString = result.getDataString();
				Log.d(TAG, "onsucess, getDataString: " + dataString);

				// Only "null" counts as an empty marker here. "[null]" or "[false]" are parsed as
				// arrays and delivered.
				if (dataString == null || dataString.equalsIgnoreCase("null"))
					data = null;
				else
					data = result.getDataJSONArray();

			} catch (JSONException ex) {
				Log.e(TAG, "Missing data response Array from DAPI response");
				mListener.onError(mErrorCode, "Match request failed");
				return;
			}

			Log.d(TAG, "onsuccess, array data: " + data);

			// Now callback to the listener with the results
			try {
				// Listener exceptions are logged and swallowed, so they never reach the connection
				// layer.
				mListener.onRequestComplete(data);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of the response", ex);
			}
		}
	}

}
