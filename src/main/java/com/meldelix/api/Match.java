/*
 * Builds JSON request bodies for three Match remote methods, which check opt-in, set opt-in and
 * recommend friends. Each body is sent with the credentials of a stored user session through the
 * shared connection manager, and the response comes back as a callback on a listener the caller
 * supplies. Each public call validates its required arguments, fills a JSONObject and hands it to
 * executeDapiCall, which finds the session for an SNID and builds the request. The three inner
 * handlers share one flow and differ only in what they deliver: a raw string, a JSONObject or a
 * JSONArray. The static SNID set through setSnid is shared by every instance and used by isOptedIn
 * and setOptedIn, while recommendFriends takes its own SNID argument.
 */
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Match DAPI calls: checking and setting the opt-in state
 * of the user and querying recommended friends.
 */
public class Match {
	private static final String TAG = "Match";

	public static final String API_URL = "https://api.meldelix.com/";
    /**
     * Keys of the JSON request body; for setOptedIn, PARAM_ZID and PARAM_APPID are filled from the
     * session in executeDapiCall rather than by the caller.
     */
    private static final String PARAM_APPID = "appId";
	private static final String PARAM_OPTEDIN = "optedIn";
	private static final String PARAM_ZID = "zid";
	
	private static final String PARAM_SNID = "snid";
	private static final String PARAM_USERATTR = "userAttr";
	private static final String PARAM_NUMFRIENDS = "numFriends";
	private static final String PARAM_LOWERLIMIT = "lowerLimit";
	private static final String PARAM_UPPERLIMIT = "upperLimit";
	private static final String PARAM_CUSTOMVALUES = "customValues";
	
	// User attributes type
	public static final String FIELD_ZID = "zid";
	public static final String FIELD_APP_USER = "appUser";
	public static final String FIELD_SNUID = "snUid";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_FIRST_NAME = "firstName";
	public static final String FIELD_LAST_NAME = "lastName";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_DOB = "dob";
	public static final String FIELD_LAST_LOGIN = "lastLogin";
	public static final String FIELD_LOCALE = "locale";
    
	/**
	 * Sent as the remote method name of each request; executeDapiCall also compares against
	 * MATCH_SETOPTEDIN to decide whether to add session values to the body.
	 */
	public static final String MATCH_ISOPTEDIN = "Match.isOptedIn";
	public static final String MATCH_SETOPTEDIN = "Match.setOptedIn";
	public static final String MATCH_RECOMMEND_FRIENDS = "Match.recommendFriends";
	
	/**
	 * Created lazily by getSharedInstance and guarded by that method's class-level lock.
	 */
	private static Match mMatch = null;
	private final Context mContext;
	/**
	 * Static, so one value serves all instances; it starts as Anonymous, and setSnid never stores
	 * null, so it stays non-null.
	 */
	private static SNID mSnid = SNID.Anonymous;

	/**
	 * Private so that instances only come from getSharedInstance; the connection manager is
	 * initialised with the context once here.
	 */
	private Match(final Context context) {
		mContext = context;
		ConnectionManager.INSTANCE.init(mContext);
	}
	
	/**
	 * Returns a sharedInstance of the client
	 * @param context The Android {@link Context} for the app.
	 * @return a Match instance
	 */
	public static synchronized Match getSharedInstance(final Context context) {
		// Only the context from the first call is kept; later calls return the same instance even
		// when they pass a different context.
		if (mMatch == null)
			mMatch = new Match(context);
		return mMatch;
	}
	
	public static SNID getSnid() {
		return mSnid;
	}

    /**
     * Set the {@link com.meldelix.core.util.SocialUtil.SNID} to be used for this client for all calls.
     * SNID should match the session snid
     * @param snid the snid to use; null is ignored
     */
	public static void setSnid(SNID snid) {
        // A null argument leaves the previous SNID in place rather than resetting it.
        if (snid != null) {
            mSnid = snid;			
		}
	}
			
	/**
	 * Check if user has opted in for Match.
	 * Return callback with indication of opted in.
	 * 
	 * @param zid the ZID of the user identifier
	 * @param appId the appId for the app
	 * @param listener to receive callback.
	 */
	public void isOptedIn(final String zid, final String appId, final SocialResponseListener<String> listener)
			throws IllegalArgumentException, InvalidParameterException {
		// These checks throw before any request is built, so a missing listener, zid or appId
		// produces an exception and no callback.
		if (listener == null) {
			throw new InvalidParameterException("isOptedIn - Need a listener to callback");
		} else if (zid  == null) {
			throw new InvalidParameterException("isOptedIn - Need valid zid");
		} else if (appId  == null) {
			throw new InvalidParameterException("isOptedIn - Need the appId");
		}
		try {
			final JSONObject requestData = new JSONObject();
			if (mSnid != null) {
				// The body carries the SNID's string form, and the same static value selects the
				// session in executeDapiCall.
				requestData.put(PARAM_SNID, mSnid.toString());
			}	
			requestData.put(PARAM_ZID, zid);
			requestData.put(PARAM_APPID, appId);
			executeDapiCall(mSnid, MATCH_ISOPTEDIN, requestData, new MatchStringResponseHandler(listener, 421));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create isOptedIn request", e);
            // Failures to build the request are reported with code 429, kept apart from the 421
            // the handlers use for failed responses.
            listener.onError(429, e.getMessage());
		}
	}
	
	/**
	 * Recommend friends to invite.
	 * Return callback with array of friends found.
	 * 
	 * @param zid the zid of the user identifier
	 * @param snid the snid for the user
	 * @param appId the appId for the app
	 * @param userAttr the user attributes
	 * @param numFriends the number of friends to return
	 * @param lowerLimit the lower limit
	 * @param upperLimit the upper limit
	 * @param customValues custom values
	 * @param jObj optional values
	 */
	public void recommendFriends(final String zid, final SNID snid, final String appId, final String userAttr, 
			final int numFriends, final int lowerLimit, final int upperLimit, final String customValues,
			final JSONObject jObj,
			final SocialResponseListener<JSONArray> listener)
			throws IllegalArgumentException, InvalidParameterException {
		// Only the object arguments are checked; snid and the three int values pass through
		// without validation.
		if (listener == null) {
			throw new InvalidParameterException("recommendFriends - Need a listener to callback");
		} else if (zid == null) {
			throw new InvalidParameterException("recommendFriends - Need valid zid");
		} else if (appId == null) {
			throw new InvalidParameterException("recommendFriends - Need the appId");
		} else if (userAttr == null) {
			throw new InvalidParameterException("recommendFriends - Need the userAttr parameter");
		} else if (customValues == null) {
			throw new InvalidParameterException("recommendFriends - Need the customValues parameter");
		}		
		try {
			final JSONObject requestData = new JSONObject();
			// Unlike isOptedIn, this method's own snid argument, not the static one, goes into the
			// body and selects the session.
			requestData.put(PARAM_SNID, snid);
			requestData.put(PARAM_ZID, zid);
			requestData.put(PARAM_APPID, appId);
			requestData.put(PARAM_USERATTR, userAttr);
			requestData.put(PARAM_NUMFRIENDS, numFriends);
			requestData.put(PARAM_LOWERLIMIT, lowerLimit);
			requestData.put(PARAM_UPPERLIMIT, upperLimit);
			requestData.put(PARAM_CUSTOMVALUES, customValues);
			// Extra entries are copied after the fixed ones, and JSONObject.put replaces an
			// existing key, so a jObj of {"numFriends": 5} overrides a numFriends argument of 10.
			if (jObj != null) {
				Iterator<String> it = jObj.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object value = jObj.get(key);
					requestData.put(key, value);
				}
			}					
			executeDapiCall(snid, MATCH_RECOMMEND_FRIENDS, requestData, new MatchJSONArrayResponseHandler(listener, 421));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create recommendFriends request", e);
            listener.onError(429, e.getMessage());
		}
	}

    /**
     * API Call to set optedIn value for the user session
     *
     * @param optedIn the value to set optedIn to
      */
    public void setOptedIn(final boolean optedIn, final SocialResponseListener<JSONObject> listener)
            throws IllegalArgumentException, InvalidParameterException {
        // Only the listener is checked, since zid and appId are not parameters here and are added
        // from the session in executeDapiCall.
        if (listener == null) {
            throw new InvalidParameterException("setOptedIn - Need a listener to callback");
        }

        try {
            final JSONObject requestData = new JSONObject();
            if (mSnid != null) {
                requestData.put(PARAM_SNID, mSnid.toString());
            }

            // Stored as a JSON boolean value, not as a string.
            requestData.put(PARAM_OPTEDIN, optedIn);

            // MatchResponseHandler parses the result, so the listener receives a JSONObject or
            // null.
            executeDapiCall(mSnid, MATCH_SETOPTEDIN, requestData, new MatchResponseHandler(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create setOptedIn request", e);
            listener.onError(429, e.getMessage());
        }
    }			
	
	private void executeDapiCall(final SNID snid, final String methodName, final JSONObject data, 
			final ResponseListener<DAPIResponse> responseHandler) throws InvalidParameterException, 
			IllegalStateException, JSONException {
		// The session is looked up on every call rather than cached in this class.
		final UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
		if (session == null) {
			throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
		}

		// For setOptedIn, pass zid and appId
		if (methodName.equals(MATCH_SETOPTEDIN)) {
			data.put(PARAM_ZID, session.mZid);
            data.put(PARAM_APPID, session.mAppId);
		}
		
		Log.d(TAG, data.toString());
		Log.d(TAG, methodName);
		// The session's appId, token and user travel with the request beside the body; for
		// isOptedIn, the appId in the body comes from the caller and can differ from the
		// session's.
		DAPIRequest request = new DAPIRequest(API_URL, methodName, 
						data.toString(),
						session.mAppId,
						snid,
						session.getDapiToken(),
                        session.getDapiUser(), 
                        responseHandler);
		// Make sure init()  was called
		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(request, null); 
	}

	/**
	 * Turns the response data into a JSONObject for the listener; the two handlers below follow
	 * the same steps.
	 */
	private class MatchResponseHandler implements ResponseListener<DAPIResponse> {
		private static final long serialVersionUID = 1L;
		/**
		 * A fixed code given to the listener on every failure in place of the transport status.
		 */
		private final int mErrorCode;
		private final SocialResponseListener<JSONObject> mListener;
		
		public MatchResponseHandler(SocialResponseListener<JSONObject> listener, int errorCode) {
			this.mErrorCode = errorCode;
			this.mListener = listener;
		}
		
		/**
		 * The transport status is dropped: a 500 from the connection reaches the listener as
		 * mErrorCode, here 421, together with the raw response text. Exceptions thrown by the
		 * listener are logged and not rethrown.
		 */
		@Override
		public void onError(int statusCode, String responseString,
				DAPIResponse extra) {
			Log.e(TAG, "Error Connecting to DAPI in Match");
			try {
				mListener.onError(mErrorCode, responseString);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of Match response", e);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				DAPIResponse content) {
			// A response counts only when it is present and flagged successful; anything else
			// takes the else branch with a fixed message.
			if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
				JSONObject data = null;
				try {
					String sData = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + sData);
					// The texts null, [null] and [false], in any letter case, leave data null, so
					// the listener gets null instead of a parse attempt; [FALSE] gives null, while
					// {} is parsed into an empty object.
					if (sData != null && !sData.equalsIgnoreCase("null") 
                        && !sData.equalsIgnoreCase("[null]") 
                        && !sData.equalsIgnoreCase("[false]"))
					{
						data = content.getDataJSONObject(); 
					}
				} catch (JSONException e) {
					Log.e(TAG, "Missing data element from DAPI response");
					mListener.onError(mErrorCode, "Match request failed");
					return;
				}
                Log.d(TAG, "onsuccess, data: " + data);
                // An exception from the listener is logged and kept from reaching the connection
                // layer.
                try {
					mListener.onRequestComplete(data);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
			} else {
				Log.e(TAG, "DAPI Match " + " call request failed: " + (content != null ? content.getMsg() : null));
				// This onError call has no try block, so an exception thrown by the listener here
				// leaves onSuccess.
				mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
			}
		}
	}

	/**
	 * Delivers the data text unparsed; only a null string or the text null counts as empty, so
	 * [null] or [false] reach the listener as strings.
	 */
	private class MatchStringResponseHandler implements ResponseListener<DAPIResponse> {
		private static final long serialVersionUID = 1L;
		private final int mErrorCode;
		private final SocialResponseListener<String> mListener;
		
		public MatchStringResponseHandler(SocialResponseListener<String> listener, int errorCode) {
			this.mErrorCode = errorCode;
			this.mListener = listener;
		}
		
		@Override
		public void onError(int statusCode, String responseString,
				DAPIResponse extra) {
			Log.e(TAG, "Error Connecting to DAPI in Match");
			try {
				mListener.onError(mErrorCode, responseString);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of Match response", e);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				DAPIResponse content) {
			if (content != null && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + statusCode);
				Log.d(TAG, "onsuccess, content: " + content);
				String data = null;
				try {
					String sData = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + sData);
					// Example: a data string of "true" is passed on as "true", while "NULL"
					// becomes null.
					if (sData != null && !sData.equalsIgnoreCase("null")) {
						data = sData; 
					}
				} catch (JSONException e) {
					Log.e(TAG, "Missing data element from DAPI response");
					mListener.onError(mErrorCode, "Match request failed");
					return;
				}
				Log.d(TAG, "onsuccess, data: " + data);
				try {
					mListener.onRequestComplete(data);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response", e);
				}
			} else {
				Log.e(TAG, "DAPI Match " + " call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
			}
		}
	}
	
	/**
	 * Delivers the data as a JSONArray; only a null string or the text null is treated as empty,
	 * so [false] is still handed to getDataJSONArray.
	 */
	private class MatchJSONArrayResponseHandler implements ResponseListener<DAPIResponse> {
		private static final long serialVersionUID = 1L;
		private final int mErrorCode;
		private final SocialResponseListener<JSONArray> mListener;
		
		public MatchJSONArrayResponseHandler(SocialResponseListener<JSONArray> listener, int errorCode) {
			this.mErrorCode = errorCode;
			this.mListener = listener;
		}
		
		@Override
		public void onError(int statusCode, String responseString,
				DAPIResponse extra) {
			Log.e(TAG, "Error Connecting to DAPI in Match");
			try {
				mListener.onError(mErrorCode, responseString);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of Match response", e);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				DAPIResponse content) {
			if (content != null && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + statusCode);
				Log.d(TAG, "onsuccess, content: " + content);
				JSONArray data = null;
				try {
					String sData = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + sData);
					if (sData != null && !sData.equalsIgnoreCase("null"))
					{
						data = content.getDataJSONArray(); 
					}
				} catch (JSONException e) {
					// A parse failure ends with onError and a return, so the listener never gets
					// both callbacks for one response.
					Log.e(TAG, "Missing data response Array from DAPI response");
					mListener.onError(mErrorCode, "Match request failed");
					return;
				}	
				Log.d(TAG, "onsuccess, array data: " + data);
				try {
					mListener.onRequestComplete(data);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response", e);
				}
			} else {
				Log.e(TAG, "DAPI Match " + " call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
			}
		}
	}	
}
