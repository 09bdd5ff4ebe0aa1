package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides method to get, associate, and application associate Identities via
 * DAPI.
 */

public class Identities {

	private final static String	 RESPONSE_MAPPINGS	         = "mappings";
	private final static String	 GET_IDENTITIES	             = "identities.get";
	private final static String	 ASSOCIATE_IDENTITIES	     = "identities.associate";
	private final static String	 ASSOCIATE_APP_IDENTITIES	 = "identities.appAssociate";
	private final static String	 PARAM_IDENTITIES_ZID	     = "zid";
	private final static String	 PARAM_IDENTITIES_TOKEN	     = "token";
	private final static String	 PARAM_IDENTITIES_ZIDS	     = "zids";
	private final static String	 PARAM_IDENTITIES_SNIDS	     = "snids";
	private final static String	 TAG	                     = Identities.class.getSimpleName();
	private static Identities	 mIdentities	             = null;

	private final Context	     mContext;

	private Identities(Context context) {
		mContext = context;
	}


	/**
	 * Gets a shared instance to Identities class
	 * 
	 * @param applicationContext
	 *            A Context of your application.
	 * @return A singlton instance of Identities.
	 */
	public static synchronized Identities getSharedInstance(Context applicationContext) {
		// The application context is stored, so the singleton never holds an Activity. Only the
		// first caller's context is used; later arguments are ignored.
		if (null == mIdentities) mIdentities = new Identities(applicationContext.getApplicationContext());
		return mIdentities;
	}

	/**
	 * Set up the DAPI request and get a user session ready for use. Exceptions
	 * are only thrown if the supplied parameters are bad. Once that's validated
	 * the request will be executed asynchronously and the supplied listener
	 * well get the DAPI response (success or error) when the task is completed.
	 */
	private void executeDapiCall(SNID snid, String serviceName, JSONObject params, ResponseListener<DAPIResponse> responseHandler) throws InvalidParameterException, IllegalStateException {
		// Get a user session for the social api calls.
		UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
		// This is thrown synchronously, before any request is built. The public callers catch
		// Exception around this call, so they report it through onError instead of throwing it.
		if (session == null) throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);

		Log.d(TAG, "" + params.toString());
		Log.d(TAG, "" + serviceName);

		DAPIRequest mRequest = new DAPIRequest(
		        "https://api.platform.example/",
		        serviceName,
		        params.toString(),
		        session.mAppId,
		        snid,
		        session.getDapiToken(),
		        session.getDapiUser(),
		        responseHandler);

		// init runs before every request. The request itself runs asynchronously, so the result
		// reaches responseHandler later, never as a return value.
		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(mRequest, null);
	}

	/**
	 * Use the app token in the current session to associate the app with the
	 * specified zIds
	 * 
	 * @param UserId
	 *            The snid of the active user
	 * @param zids
	 *            An array of zingaIds that will be used to associate the app
	 * @param responseHandler
	 *            A listener that will be called when the response is received.
	 */
	public void appAssociate(SNID UserId, JSONArray zids, final SocialResponseListener<List<Identity>> responseHandler) throws InvalidParameterException {

		// Validate required params
		if ((null == zids) || (zids.length() < 1)) throw new InvalidParameterException("Must supply at least one zid to associate");

		// The listener must be checked before the try block, because the catch below reports
		// failures through it.
		if (null == responseHandler) throw new InvalidParameterException("Need a listener to callback with the response");

		// DAPI Params
		final int RESPONSE_ERROR_CODE = 418;

		// Create a JSONObject to hold the fields we are going to use in our
		// request
		JSONObject message = new JSONObject();

		// The catch takes every Exception, including a missing session from executeDapiCall. All
		// of them reach the listener as onError with code 429.
		try {
			message.put(PARAM_IDENTITIES_ZIDS, zids); // zIDs Array
			executeDapiCall(UserId, ASSOCIATE_APP_IDENTITIES, message, new AssociateResponseHandler(responseHandler, RESPONSE_ERROR_CODE));

		} catch (Exception JSONException) {
			Log.e(TAG, "Unable to create appAssociateIdentitiesRequest", JSONException);
			responseHandler.onError(429, JSONException.getMessage());
		}
	}

	/**
	 * Associate the userToken with the meldelix id
	 * 
	 * @param UserId
	 *            The snid of the active user
	 * @param zid
	 *            The zingId to be associated with the token
	 * @param userToken
	 *            The user token to be associated with the zid
	 * @param responseHandler
	 *            A listener that will be called when a response is received.
	 */
	public void associate(SNID UserId, String zid, JSONObject userToken,
	        final SocialResponseListener<List<Identity>> responseHandler) throws InvalidParameterException {
		// Validate required params
		if (TextUtils.isEmpty(zid)) throw new InvalidParameterException("Must supply a non-empty zid to associate user token with.");

		if (null == responseHandler) throw new InvalidParameterException("Need a listener to callback with the response");

		// DAPI Params
		final int RESPONSE_ERROR_CODE = 418;

		// Create a JSONObject to hold the fields we are going to use for our
		// association request
		JSONObject message = new JSONObject();

		try {
			message.put(PARAM_IDENTITIES_ZID, zid);
			// With org.json, putting a null userToken removes the key, so a null token is sent
			// without any "token" field.
			message.put(PARAM_IDENTITIES_TOKEN, userToken);
			executeDapiCall(UserId, ASSOCIATE_IDENTITIES, message, new AssociateResponseHandler(responseHandler, RESPONSE_ERROR_CODE));
		} catch (Exception JSONException) {
			Log.e(TAG, "Unable to create associateIdentitiesRequest", JSONException);
			responseHandler.onError(429, JSONException.getMessage());
		}
	}

	/**
	 * Gets the identities for the specified zIds and social networks
	 * 
	 * @param UserId
	 *            The snid of the active user
	 * @param zids
	 *            An array of zingaIds to look up
	 * @param snids
	 *            An array of socialNetworks in string fromat
	 * @param responseHandler
	 *            A listener that will be called when the response is received.
	 */

	public void get(SNID UserId, JSONArray zids, JSONArray snids, final SocialResponseListener<GetIdentityResponse> responseHandler) throws InvalidParameterException {

		// Validate required params
		if (null == responseHandler) throw new InvalidParameterException("Need a listener to callback with the response");

		// DAPI Params
		final int RESPONSE_ERROR_CODE = 418;

		// Create a JSONObject to hold the fields we are going to use in our
		// request
		JSONObject message = new JSONObject();

		// zids and snids are not validated here. A null array drops its key from the message, and
		// an empty array is sent as it is.
		try {
			message.put(PARAM_IDENTITIES_ZIDS, zids); // zIDs Array
			message.put(PARAM_IDENTITIES_SNIDS, snids); // App snids

			executeDapiCall(UserId, GET_IDENTITIES, message, new GetResponseHandler(responseHandler, RESPONSE_ERROR_CODE));

		} catch (Exception JSONException) {
			Log.e(TAG, "Unable to create getIdentitiesRequest", JSONException);
			responseHandler.onError(429, JSONException.getMessage());
		}
	}

	/**
	 * Holds the identities returned by the identities.get request, keyed by
	 * the mapping key of the response.
	 */
	public class GetIdentityResponse {
		/**
		 * The map is keyed by the response's mapping keys, not by zid, even though getZids returns
		 * these keys.
		 */
		private Map<String, List<Identity>>	mIdentityMapping	= new HashMap<String, List<Identity>>();

		/**
		 * Gets the list of identities stored under the given key.
		 * @param snid The key to be used.
		 * @return The list of identities stored under the key.
		 */
		public List<Identity> get(String snid) {
			return mIdentityMapping.get(snid);
		}

		public Set<String> getZids() {
			return mIdentityMapping.keySet();
		}

		public void put(String fb, List<Identity> identities) {
			mIdentityMapping.put(fb, identities);
		}

		@Override
		public String toString() {
			return mIdentityMapping.toString();
		}
	}

	public class Identity {
		private String	mZid;
		private String	mSnid;

		public Identity(String zid, String snid) {
			this.mZid = zid;
			this.mSnid = snid;
		}

		public String getSnid() {
			return mSnid;
		}

		public String getZid() {
			return mZid;
		}

		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("zid=");
			result.append(this.mZid);
			result.append(',');
			result.append("snid=");
			result.append(this.mSnid);
			return result.toString();
		}
	}

	/**
	 * A private class used for processing the response from Identities.Get.
	 * Note: All results will be pulled into a set of Identity objects.
	 */
	private class GetResponseHandler implements ResponseListener<DAPIResponse> {
		/**
		 * This field only matters if the handler is serialized.
		 */
		private static final long			                             serialVersionUID	= 1L;
		private final SocialResponseListener<GetIdentityResponse>	     mListener;
		private final int	                                             mErrorCode;

		public GetResponseHandler(SocialResponseListener<GetIdentityResponse> listener, int errorCode) {
			mListener = listener;
			mErrorCode = errorCode;
		}

		@Override
		public void onError(int statusCode, String error, DAPIResponse errorResponse) {
			Log.e(TAG, "Error Connecting to DAPI in Social Graph");

			try {
				mListener.onError(mErrorCode, error);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of Identities Get response", ex);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse result) {

			// results stays null when the response has no "mappings" object, and that null is
			// still delivered through onRequestComplete.
			GetIdentityResponse results = null;
			// The listener receives mErrorCode (418 from get), never the transport statusCode.
			if (null == result || !result.isSuccess()) {
				String msg = (null == result) ? null : result.getMsg();
				Log.e(TAG, "DAPI Identities call request failed: " + msg);
				mListener.onError(mErrorCode, "Identities request failed: " + msg);
				return;
			}
			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + result);

			String contentString = result.getData();
			// An empty data string is reported as an error, not as an empty result.
			if (TextUtils.isEmpty(contentString)) {
				Log.e(TAG, "Empty response");

				mListener.onError(mErrorCode, "Identities request failed");
				return;
			}

			// First. Need to massage the data into a JSONObject
			JSONObject jobj = null;
			try {
				jobj = new JSONObject(contentString);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to parse JSON reponse");
				mListener.onError(mErrorCode, "Identities request failed");
				return;
			}

			// Now get the mappings object. Each key maps to an object of
			// zid -> snid pairs.
			try {
				// optJSONObject returns null for a missing key or a value that is not an object.
				// Either case skips parsing.
				JSONObject mappings = jobj.optJSONObject(RESPONSE_MAPPINGS);
				if (null != mappings) {
					// For now just put all these into a list.
					results = new GetIdentityResponse();
					Iterator<?> keys = mappings.keys();
					while (keys.hasNext()) {
						String currKey = (String) keys.next();
						List<Identity> identiesList = new ArrayList<Identity>();

						// A key whose value is not an object still gets an entry, holding an empty
						// list.
						JSONObject intObj = mappings.optJSONObject(currKey);
						if (null != intObj) {
							Iterator<?> zids = intObj.keys();
							while (zids.hasNext()) {
								String zid = (String) zids.next();
								// optString gives "" when a value cannot be read, so an Identity
								// can carry an empty snid.
								String snid = intObj.optString(zid);
								identiesList.add(new Identity(zid, snid));
							}
						}
						results.put(currKey, identiesList);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to retrieve result", ex);
			}

			// Now callback to the listener with the results
			try {
				// Exceptions thrown by the listener are caught, so they never reach the connection
				// layer.
				mListener.onRequestComplete(results);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of the response", ex);
			}
		}
	}

	/**
	 * A private class used for processing the response from
	 * Identities.appAssociate and Identities.associate.
	 * Note: All results will be pulled into a set of Identity objects.
	 */
	private class AssociateResponseHandler implements ResponseListener<DAPIResponse> {
		private static final long   	            serialVersionUID	= 1L;
		private final SocialResponseListener <List<Identity>>	        mListener;
		private final int	                        mErrorCode;

		public AssociateResponseHandler(SocialResponseListener<List<Identity>> listener, int errorCode) {
			mListener = listener;
			mErrorCode = errorCode;
		}

		@Override
		public void onError(int statusCode, String error, DAPIResponse responseError) {
			Log.e(TAG, "Error Connecting to DAPI in Social Graph");

			try {
				mListener.onError(mErrorCode, error);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of Identities Associate response", ex);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse result) {

			ArrayList<Identity> results = null;
			// As in GetResponseHandler, the listener sees the code chosen by the caller (418), not
			// the transport status code.
			if (null == result || !result.isSuccess()) {
				String msg = (null == result) ? null : result.getMsg();
				Log.e(TAG, "DAPI Identities call request failed: " + msg);
				mListener.onError(mErrorCode, "Identities request failed: " + msg);
				return;
			}
			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + result);

			// Need to massage the data into a JSONObject
			String contentString = result.getData();
			if (TextUtils.isEmpty(contentString)) {
				Log.e(TAG, "Empty response");

				mListener.onError(mErrorCode, "Identities associate failed");
				return;
			}

			JSONObject jobj = null;
			try {
				jobj = new JSONObject(contentString);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to parse JSON reponse");
				mListener.onError(mErrorCode, "Identities associate failed");
				return;
			}

			// Now get and parse the mappings object, read as
			// mappings : { zid: id }
			try {
				// The mappings object is flat, zid to id. For example, {"mappings":{"12":"34"}}
				// yields a single Identity with zid "12" and snid "34".
				JSONObject mappings = jobj.optJSONObject(RESPONSE_MAPPINGS);
				if (mappings != null) {
					// For now just put all these into a list.
					results = new ArrayList<Identity>();
					Iterator<?> zids = mappings.keys();
					while (zids.hasNext()) {
						String zid = (String) zids.next();

						String id = mappings.optString(zid);

						Identity identity = new Identity(zid, id);
						results.add(identity);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to retrieve result", ex);
			}

			// Now callback to the listener with the results
			try {
				mListener.onRequestComplete(results);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of the response", ex);
			}
		}
	}
}
