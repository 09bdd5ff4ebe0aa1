package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the requests.send DAPI method, shared as one process-wide instance.
 */
public class Requests {
	private static final String TAG = Requests.class.getSimpleName();

	private static final String TO_ZIDS = "toZids";
	private static final String TYPE = "type";
	private static final String MESSAGE = "message";

	private static final String REQUESTS_SEND = "requests.send";

	private static Requests mRequests;

	private final Context mContext;

	/**
	 * Throws InvalidParameterException when no session exists for snid. Otherwise the request is
	 * signed with that session's app id, DAPI token and DAPI user.
	 */
	private void executeDapiCall(SocialUtil.SNID snid, String method, JSONObject args,
			ResponseListener<DAPIResponse> listener)
			throws InvalidParameterException, IllegalStateException {
		UserSession mUserSession = null;
		mUserSession = UserSessionManager.getInstance(mContext)
				.getSession(snid);
		if (mUserSession == null) {
			throw new InvalidParameterException(
					"User session is null. No valid session found for snid: "
							+ snid);
		}
		Log.d(TAG, args.toString());
		Log.d(TAG, method);

		DAPIRequest request = new DAPIRequest(
				"https://api.dapi-host.example/",
				method, args.toString(),
				mUserSession.mAppId, snid,
				mUserSession.getDapiToken(),
				mUserSession.getDapiUser(), listener);

		// init is called before every request, so that ConnectionManager is always ready even if
		// this is the first network call.
		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(request, null);
	}

	/**
	 * Get a singleton class instance.
	 * 
	 * @param context
	 *            the Application Context
	 * @return a singleton instance of Requests
	 */
	public static synchronized Requests getSharedInstance(Context context) {
		if (mRequests == null) {
			mRequests = new Requests(context.getApplicationContext());
		}
		return mRequests;
	}

	/**
	 * Send a Meldelix Request to another user.
	 * 
	 * @param snid
	 *            Social network ID
	 * @param toZids
	 *            Zids of the receiving user
	 * @param type
	 *            Request type (see RequestType enum)
	 * @param message
	 *            The message that the receiving user will see
	 * @param params
	 *            Additional parameters (optional), a JSON object carrying
	 *            extra information sent along with the request. May be left
	 *            as null
	 * @param responseListener
	 *            Listener wrapper used to return the response and request ID,
	 *            passed/failed
	 * @throws InvalidParameterException
	 *            if the listener is null or no session exists for snid
	 */
	public void sendRequest(SocialUtil.SNID snid, JSONArray toZids, RequestType type,
			String message, JSONObject params,
			SocialUtil.SocialResponseListener<JSONObject> responseListener)
			throws InvalidParameterException {
		if (responseListener == null) {
			throw new InvalidParameterException(
					"listener required for callbacks");
		}

		// When params are passed, that caller-owned object is changed in place: toZids, type and
		// message overwrite any keys with the same names.
		JSONObject requestData = params;
		if (params == null) {
			requestData = new JSONObject();
		}
		try {
			requestData.put(TO_ZIDS, toZids);
			// The enum is passed as an object, so JSONObject's serialisation decides how it
			// appears in the request.
			requestData.put(TYPE, type);
			requestData.put(MESSAGE, message);

			// Every failure reported by the handler uses code 403, whatever the server returned.
			executeDapiCall(snid, REQUESTS_SEND, requestData,
					new RequestResponseHandler(responseListener, 403));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to register device", e);
			// A JSON error is reported with code 429. An InvalidParameterException from a missing
			// session is not caught here and goes to the caller.
			responseListener.onError(429,
					e.getMessage());
		}
	}

	private Requests(Context context) {
		mContext = context;
	}

	private class RequestResponseHandler implements
			ResponseListener<DAPIResponse> {

		private static final long serialVersionUID = 1L;
		private final int mErrorCode;

		private final SocialUtil.SocialResponseListener<JSONObject> mListener;

		public RequestResponseHandler(SocialUtil.SocialResponseListener<JSONObject> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;
		}

		@Override
		public void onError(int errorCode, String errorMessage,
				DAPIResponse response) {
			Log.e(TAG, "DAPIError: " + errorMessage);
			try {
				mListener.onError(mErrorCode, errorMessage);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying onError listener", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers,
				DAPIResponse response) {
			// A null response skips this branch, but the else branch then dereferences it and
			// throws NullPointerException.
			if (response != null && response.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + response);
				JSONObject dataJSONObject = null;
				try {
					dataJSONObject = response.getDataJSONObject();
				} catch (JSONException e) {
					Log.e(TAG, "Missing data element from DAPI response");
					mListener.onError(mErrorCode,
							"Missing data element from DAPI response");
					return;
				}
				try {
					mListener.onRequestComplete(dataJSONObject);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying onRequestComplete listener", e);
				}
			} else {
				Log.e(TAG, "MeldelixAccount call request failed: "
						+ response.getDapiCallError());
				mListener.onError(mErrorCode,
						response.getDapiCallError());
			}
		}
	}

	public static enum RequestType {
		invite, help, gift, other
	}
}
