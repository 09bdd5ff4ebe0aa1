package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton client for the externalSn friend and user-info calls. Each public call builds a JSON
 * parameter object, sends it as a DAPI request through ConnectionManager, and reports the outcome
 * asynchronously to a SocialResponseListener.
 */
public class ExternalSn {

	private static final String TAG = "ExternalSn";

	public static final String GET_APP_USING_SN_FRIENDS = "externalSn.getAppUsingFriendList";
	public static final String GET_NON_APP_USING_SN_FRIENDS = "externalSn.getNonAppUsingFriendList";
	public static final String GET_SN_FRIENDS = "externalSn.getFriendList";
    public static final String GET_SN_USER_INFO = "externalSn.getUserInfoList";

	public static final String FIELD_ZID = "zid";
	public static final String FIELD_SNUID = "snUid";
	public static final String FIELD_APP_USER = "appUser";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_FIRST_NAME = "firstName";
	public static final String FIELD_LAST_NAME = "lastName";
	public static final String FIELD_DOB = "dob";
	public static final String FIELD_LOCALE = "locale";
	public static final String FIELD_SEX = "sex";
	public static final String FIELD_PIC = "pic";
	public static final String FIELD_PICSQUARE = "picSquare";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_LAST_LOGIN = "lastLogin";

    private static final String PARAM_SNID = "snId";
	private static final String PARAM_ZIDS = "zids";
    private static final String PARAM_ZID = "zid";
	private static final String PARAM_FIELDS = "fields";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_OFFSET = "offset";

	private final Context mContext;
	public static final String API_URL = "https://api.meldelix.com/";

	/**
	 * Set once by getSharedInstance and kept for the life of the process. The Context given on the
	 * first call is the one every later request uses.
	 */
	private static ExternalSn mExternalSn = null;

	/**
	 * Listener handling the response to a friend list API call.
	 * 
	 */
	class FriendListResponseListener implements ResponseListener<DAPIResponse> {

		private static final long serialVersionUID = 1L;

		SocialResponseListener<ArrayList<Friend>> mListener;

		/**
		 * Wraps the caller's listener so every friend-list method shares one parsing path. Errors
		 * reach the caller with code 411.
		 */
		FriendListResponseListener(
				SocialResponseListener<ArrayList<Friend>> listener) {
			mListener = listener;
		}

		@Override
		public void onError(int errorCode, String msg, DAPIResponse content) {
			Log.d(TAG, "onError" + ", errorCode: " + errorCode + ", errorMessage: "
					+ msg + ", content: " + content);
			// Listener exceptions are caught and logged so they do not propagate back into the
			// connection layer's callback.
			try {
				mListener
						.onError(411, msg);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of getFriend response", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers,
				DAPIResponse daresponse) {
			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + daresponse);
			JSONObject content;

			// On success the payload is expected to be a JSON object whose "list" array holds one
			// JSON object per friend.
			if (daresponse != null && daresponse.isSuccess()) {
				try {
					content = new JSONObject(daresponse.getData());
				} catch (JSONException e) {
					Log.e(TAG, "Failed to parse JSON data", e);
					mListener.onError(
							411,
							"Failed to parse JSON data" + e.getMessage());
					// Returning here guarantees the listener never receives onRequestComplete
					// after it has been sent onError for the same request.
					return;
				}
				JSONArray array = content.optJSONArray("list");
				int length = array.length();
				// Presized to the array length. Entries that createFriendFromJSON cannot build (it
				// returns null) are skipped, so the list may be shorter than the response.
				ArrayList<Friend> friendsList = new ArrayList<Friend>(length);

				for (int i = 0; i < length; i++) {
					try {
						Friend friend = createFriendFromJSON(array
								.getJSONObject(i));
						if (null != friend) {
							friendsList.add(friend);
						}

					} catch (JSONException e) {
						Log.e(TAG, "Error building getFriends response", e);
						mListener
								.onError(
										411,
										"Error building getFriends response"
												+ e.getMessage());
						return;
					}
				}
				// Invoke onRequestComplete, passing the list as data.
				try {
					mListener.onRequestComplete(friendsList);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying listener of getFriend response",
							e);
				}
			} else {
				Log.e(TAG, "DAPI getFriends request failed: "
						+ daresponse.getMsg());
				mListener.onError(411,
						"DAPI getFriends request failed: " + daresponse.getMsg());
			}
		}
	}

	/**
	 * Get the singleton handle to the ExternalSns
	 * 
	 * @return the shared ExternalSn instance
	 */
	public static synchronized ExternalSn getSharedInstance(Context context) {
		// The method is synchronized, so only one instance is created even when the first calls
		// race. Contexts passed on later calls are ignored.
		if (mExternalSn == null) {
			mExternalSn = new ExternalSn(context);
		}
		return mExternalSn;
	}

	/**
	 * Constructor for the ExternalSn class
	 * 
	 * @param context
	 *            The application context from which this is invoked
	 */
	private ExternalSn(Context context) {
		// ConnectionManager is initialised here, so it happens once per process, before any
		// request can be executed.
		mContext = context;

		// init ConnectionManager
		ConnectionManager.INSTANCE.init(mContext);
	}

	/**
	 * Retrieve the friends that use the game and are on the given SN
	 * 
	 * @param snid
	 *            The id of the SN for which to retrieve friends for
	 * @param filter
	 *            Unused
	 * @param fields
	 *            Fields must be specified for which data to obtain about each
	 *            friend. It is a JSONArray of the fields disired for a
	 *            game-spec friend object. Note: Not specifing any reports an
	 *            error to the listener.
	 * @param limit
	 *            Indicates the number of entries to return (e.g. 10)
	 * @param offset
	 *            Indicates the starting index for fetching entries (e.g. 10 if
	 *            paging)
	 * @param listener
	 *            The user defined listener that will be notified on the status
	 *            of the result. All parameters are expected as non-null.
	 */
	public void getAppUsingFriendList(final SNID snid, String filter,
			JSONArray fields, String limit, String offset,
			final SocialResponseListener<ArrayList<Friend>> listener)
			throws InvalidParameterException {
		// The filter argument is ignored. A null limit or offset becomes 0. A non-numeric string
		// makes Integer.parseInt throw NumberFormatException to the caller before any request is
		// built. For example, limit "10" and offset "20" become 10 and 20.
		getFriends(GET_APP_USING_SN_FRIENDS, snid, fields,
				limit != null ? Integer.parseInt(limit) : 0,
				offset != null ? Integer.parseInt(offset) : 0, listener);
	}

	/**
	 * Retrieve the friends that use the game and are on the given SN
	 *
	 * @param snid
	 *            The id of the SN for which to retrieve friends for
	 * @param fields
	 *            Fields must be specified for which data to obtain about each
	 *            friend. It is a JSONArray of the fields disired for a
	 *            game-spec friend object. Note: Not specifing any reports an
	 *            error to the listener.
	 * @param limit
	 *            Indicates the number of entries to return (e.g. 10)
	 * @param offset
	 *            Indicates the starting index for fetching entries (e.g. 10 if
	 *            paging)
	 * @param listener
	 *            The user defined listener that will be notified on the status
	 *            of the result. All parameters are expected as non-null.
	 */
	public void getAppUsingFriendList(final SNID snid, JSONArray fields,
			int limit, int offset,
			final SocialResponseListener<ArrayList<Friend>> listener)
			throws InvalidParameterException {
		// Same as the string overload, but limit and offset are passed through unchanged. A limit
		// of 0 means no paging parameters are sent.
		getFriends(GET_APP_USING_SN_FRIENDS, snid, fields, limit, offset, listener);
	}

	/**
	 * Retrieve the friends (include non-app-using) that are on the given SN
	 *
	 * @param snid
	 *            The id of the SN for which to retrieve friends for
	 * @param filter
	 *            Unused
	 * @param fields
	 *            Fields must be specified for which data to obtain about each
	 *            friend. It is a JSONArray of the fields disired for a
	 *            game-spec friend object. Note: Not specifing any reports an
	 *            error to the listener.
	 * @param limit
	 *            Indicates the number of entries to return (e.g. 10)
	 * @param offset
	 *            Indicates the starting index for fetching entries (e.g. 10 if
	 *            paging)
	 * @param listener
	 *            The user defined listener that will be notified on the status
	 *            of the result. All parameters are expected as non-null.
	 */
	public void getFriendList(final SNID snid, String filter,
			JSONArray fields, String limit, String offset,
			final SocialResponseListener<ArrayList<Friend>> listener)
			throws InvalidParameterException {
		// Unlike the app-using variants, this calls externalSn.getFriendList, which covers both
		// app-using and non-app-using friends. filter is ignored and the null and parse rules for
		// limit and offset are the same.
		getFriends(GET_SN_FRIENDS, snid, fields,
				limit != null ? Integer.parseInt(limit) : 0,
				offset != null ? Integer.parseInt(offset) : 0, listener);
	}

	/**
	 * Retrieve the friends (include non-app-using) that are on the given SN
	 *
	 * @param snid
	 *            The id of the SN for which to retrieve friends for
	 * @param fields
	 *            Fields must be specified for which data to obtain about each
	 *            friend. It is a JSONArray of the fields disired for a
	 *            game-spec friend object. Note: Not specifing any reports an
	 *            error to the listener.
	 * @param limit
	 *            Indicates the number of entries to return (e.g. 10)
	 * @param offset
	 *            Indicates the starting index for fetching entries (e.g. 10 if
	 *            paging)
	 * @param listener
	 *            The user defined listener that will be notified on the status
	 *            of the result. All parameters are expected as non-null.
	 */
	public void getFriendList(final SNID snid, JSONArray fields,
			int limit, int offset,
			final SocialResponseListener<ArrayList<Friend>> listener)
			throws InvalidParameterException {
		getFriends(GET_SN_FRIENDS, snid, fields, limit, offset, listener);
	}

	/**
	 * Retrieve the friends that do not use the game and are on the given SN
	 * 
	 * @param snid
	 *            The id of the SN for which to retrieve friends for
	 * @param filter
	 *            Unused
	 * @param fields
	 *            Fields must be specified for which data to obtain about each
	 *            friend. It is a JSONArray of the fields disired for a
	 *            game-spec friend object. Note: Not specifing any reports an
	 *            error to the listener.
	 * @param limit
	 *            Indicates the number of entries to return (e.g. 10)
	 * @param offset
	 *            Indicates the starting index for fetching entries (e.g. 10 if
	 *            paging)
	 * @param listener
	 *            The user defined listener that will be notified on the status
	 *            of the result. All parameters are expected as non-null.
	 */
	public boolean getNonAppUsingFriendList(final SNID snid, String filter,
			JSONArray fields, String limit, String offset,
			final SocialResponseListener<ArrayList<Friend>> listener)
			throws InvalidParameterException {
		// The returned value is always true. It does not reflect whether the request succeeds,
		// because the outcome arrives later through the listener.
		getFriends(GET_NON_APP_USING_SN_FRIENDS, snid, fields,
				limit != null ? Integer.parseInt(limit) : 0,
				offset != null ? Integer.parseInt(offset) : 0, listener);
		return true;
	}

	/**
	 * Retrieve the friends that do not use the game and are on the given SN
	 *
	 * @param snid
	 *            The id of the SN for which to retrieve friends for
	 * @param fields
	 *            Fields must be specified for which data to obtain about each
	 *            friend. It is a JSONArray of the fields disired for a
	 *            game-spec friend object. Note: Not specifing any reports an
	 *            error to the listener.
	 * @param limit
	 *            Indicates the number of entries to return (e.g. 10)
	 * @param offset
	 *            Indicates the starting index for fetching entries (e.g. 10 if
	 *            paging)
	 * @param listener
	 *            The user defined listener that will be notified on the status
	 *            of the result. All parameters are expected as non-null.
	 */
	public boolean getNonAppUsingFriendList(final SNID snid, JSONArray fields,
			int limit, int offset,
			final SocialResponseListener<ArrayList<Friend>> listener)
			throws InvalidParameterException {
		// This call also always returns true, whatever the request's eventual outcome.
		getFriends(GET_NON_APP_USING_SN_FRIENDS, snid, fields, limit, offset, listener);
		return true;
	}

	/**
	 * Get the user's info associated with the input zids.
	 * 
	 * @param snid
	 *            The id of the SN for which to retrieve friends for
	 * @param zids
	 *            A JSONArray of zids for which to obtain info about. The fields
	 *            in the zids' profile which are fetched is based off the fields
	 *            param.
	 * @param fields
	 *            Fields must be specified for which data to obtain about each
	 *            user. It is a JSONArray of the fields disired for a
	 *            game-spec-formatted users. Note: Not specifying any throws
	 *            an InvalidParameterException.
	 * @param listener
	 *            The user defined listener that will be notified on the status
	 *            of the result.
	 * 
	 */
	public void getUserInfoList(final SNID snid, JSONArray zids,
			JSONArray fields,
			final SocialResponseListener<ArrayList<Friend>> listener)
			throws IllegalArgumentException, InvalidParameterException {
		// Unlike getFriends, these checks throw to the caller synchronously. An empty zids or
		// fields array is rejected here, before any network work.
		if (null == listener) {
			throw new InvalidParameterException(
					"Need a listener to callback with the users' info");
		}
		if (null == zids || 0 == zids.length()) {
			throw new InvalidParameterException(
					"Need valid zids to get users' info.");
		}
		if (null == fields || 0 == fields.length()) {
			throw new InvalidParameterException(
					"Need the fields that define the information needed about the users");
		}

		// From this point on, any failure (missing session, JSON build error, request
		// construction) is reported to the listener with code 429 instead of being thrown.
		try {

			JSONObject params = new JSONObject();
			params.put(PARAM_SNID, snid.toString());
			params.put(PARAM_ZIDS, zids);
			params.put(PARAM_FIELDS, fields);

			final ResponseListener<DAPIResponse> responseListener = new ResponseListener<DAPIResponse>() {
				private static final long serialVersionUID = 1L;

				@Override
				public void onError(int errorCode, String errorMessage,
						DAPIResponse content) {
					Log.d(TAG, "onErrorgetmapping" + ", errorCode: " + errorCode
							+ ", errorMessage: " + errorMessage + ", content: "
							+ content);
					try {
						// All response-side failures for user info are reported with code 418.
						// This keeps them distinct from the 429 used for failures while building
						// the request.
						listener.onError(418,
								errorMessage);

					} catch (Exception e) {
						Log.e(TAG,
								"Error notifying listener of getUserInfo response",
								e);
					}
				}

				@Override
				public void onSuccess(int responseCode, Header[] headers,
						DAPIResponse daresponse) {
					if (daresponse != null && daresponse.isSuccess()) {
						Log.d(TAG, "onsuccessgetuserInfo, responseCode: "
								+ responseCode);
						Log.d(TAG, "onsuccessgetuserInfo, content: "
								+ daresponse);
						JSONObject content;
						try {
							content = new JSONObject(daresponse.getData());
						} catch (JSONException e) {
							Log.e(TAG, "Failed to parse JSON data", e);
							listener.onError(
									418,
									"Failed to parse JSON data" + e.getMessage());
							return;
						}
						ArrayList<Friend> userInfoList = new ArrayList<Friend>();
						// The response object is keyed by zid, with one user object per key. The
						// result therefore follows the iteration order of content.keys(), not the
						// order of the zids that were requested.
						Iterator<?> keys = content.keys();
						while (keys.hasNext()) {
							try {

								// key is zid, object is user info.
								String zid = (String) keys.next();
								// createFriendFromJSON can return null, and this loop does not
								// filter, so a user object without a zid adds a null entry to the
								// list.
								userInfoList
										.add(createFriendFromJSON(content
												.getJSONObject(zid)));

							} catch (JSONException e) {
								Log.e(TAG,
										"Error building getFriends response", e);
								listener.onError(
										418,
										"Error building getUserInfo response"
												+ e.getMessage());
								return;
							}
						}
						try {
							listener.onRequestComplete(userInfoList);
						} catch (Exception e) {
							Log.e(TAG,
									"Error notifying listener of getUserInfo response",
									e);
						}

					} else {
						Log.e(TAG, "DAPI getUserInfo request failed: "
								+ daresponse.getMsg());
						listener.onError(418,
								"DAPI getUserInfo request failed: "
										+ daresponse.getMsg());
					}

				}
			};

			// The session supplies the zid, app id and DAPI credentials. Without a session for
			// this snid no request can be signed, so the exception is caught below and sent to the
			// listener as a 429 error.
			UserSession session = UserSessionManager.getInstance(mContext)
					.getSession(snid);
			if (session == null) {
				throw new IllegalArgumentException(
						"Invalid user session based on snid: " + snid);
			}
			// Construct JSON encoded DAPI request using the method name,
			// parameters and listener defined above.
			DAPIRequest request = new DAPIRequest(API_URL,
					GET_SN_USER_INFO, params.toString(), session.mAppId, snid,
					session.getDapiToken(), session.getDapiUser(),
					responseListener);

			// Pass request to ConnectionManager
			ConnectionManager.INSTANCE.executeRequest(request, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			listener.onError(
					429,
					"Error creating/making dapi request " + e.getMessage());
		}
	}

	/**
	 * Get the user's info associated with the input zids.
	 *
	 * @param snid
	 *            The id of the SN for which to retrieve friends for
	 * @param zids
	 *            An array of zids for which to obtain info about. The fields
	 *            in the zids' profile which are fetched is based off the fields
	 *            param.
	 * @param fields
	 *            Fields must be specified for which data to obtain about each
	 *            user. It is an array of the fields disired for a
	 *            game-spec-formatted users. Note: Not specifying any throws
	 *            an InvalidParameterException.
	 * @param listener
	 *            The user defined listener that will be notified on the status
	 *            of the result.
	 *
	 */
	public void getUserInfoList(final SNID snid, String[] zids,
								String[] fields,
								final SocialResponseListener<ArrayList<Friend>> listener)
			throws IllegalArgumentException, InvalidParameterException{

		// The zids and fields arrays must be non-null because Arrays.asList is applied to them
		// directly. The empty checks of the JSONArray overload then apply to the converted arrays.
		getUserInfoList(snid, new JSONArray(Arrays.asList(zids)), new JSONArray(Arrays.asList(fields)), listener);

	}

	// Non-public methods

	/**
	 * Retrieve the users' friends from the desired SN.
	 *
	 * @param methodName
	 * 			  Name of the RPC.
	 * @param snid
	 *            The id of the SN for which to retrieve friends for
	 * @param fields
	 *            Fields must be specified for which data to obtain about each
	 *            friend. It is a JSONArray of the fields disired for a
	 *            game-spec friend object. Note: Not specifing any reports an
	 *            error to the listener.
	 * @param limit
	 *            Indicates the number of entries to return (e.g. 10)
	 * @param offset
	 *            Indicates the starting index for fetching entries (e.g. 10 if
	 *            paging)
	 * @param listener
	 *			The user defined listener that will be notified on the status
	 *			of the result. All parameters are expected as non-null.
	 * @throws InvalidParameterException
	 *            if no listener is given
	 */

	private void getFriends(final String methodName, final SNID snid,
							JSONArray fields, int limit, int offset,
						 	final SocialResponseListener<ArrayList<Friend>> listener)
			throws InvalidParameterException {
		// A missing listener is the only condition thrown synchronously. Every later failure is
		// reported through the listener with code 429 or 411.
		if (null == listener) {
			throw new InvalidParameterException(
					"Need a listener to callback with the appUsing friends' info");
		}
		// fields is a required parameter
		if (null == fields || fields.length() == 0) {
			// This reports the missing-fields error and returns, so no request is built or sent.
			listener.onError(
					429,
					"Need the fields that define the information needed about the appUsingFriends");
			return;
		}
		try {

			// The session is looked up before the parameters are built because its zid is part of
			// the request, identifying whose friends to list.
			UserSession session = UserSessionManager.getInstance(mContext)
					.getSession(snid);
			if (session == null) {
				throw new IllegalArgumentException(
						"Invalid user session based on snid: " + snid);
			}
            JSONObject params = new JSONObject();
			params.put(PARAM_SNID, snid.toString());
			params.put(PARAM_ZID, session.mZid);
			params.put(PARAM_FIELDS, fields);

			// add limit and offset only when a limit is given
			if (limit != 0) {
				params.put(PARAM_LIMIT, limit);
				params.put(PARAM_OFFSET, offset);
			}
			// Construct JSON encoded DAPI request using the method name,
			// parameters and listener defined above.
			DAPIRequest request = new DAPIRequest(API_URL, methodName,
					params.toString(), session.mAppId, snid,
					session.getDapiToken(), session.getDapiUser(),
					new FriendListResponseListener(listener));

			// Pass request to ConnectionManager
			ConnectionManager.INSTANCE.executeRequest(request, null);
		} catch (Exception e) {
			// Everything raised while building or submitting the request, including the
			// missing-session case, ends up here as a 411 error, not as an exception to the
			// caller.
			Log.e(TAG, "Could not complete getFriends request: ", e);
			listener.onError(
					411,
					"Could not complete getFriends request: " + e.getMessage());
		}
	}

	/**
	 * Format the info obtained from a user-friend obj into a Friend object.
	 * 
	 * @param friendJSON
	 *            The JSON info of a "friend" user. Exact info in the fields is
	 *            determined by the request to externalsns
	 */
	private Friend createFriendFromJSON(JSONObject friendJSON) {
		// Stays null when the zid field is absent or not a string. Callers must be prepared for a
		// null result.
		Friend friend = null;
		try {

			// Friend needs zId, snId, and name collectively.
			friend = new Friend(friendJSON.getString(FIELD_ZID),
					friendJSON.optString(FIELD_SNUID).substring(
							friendJSON.optString(FIELD_SNUID).indexOf(":") + 1),
					friendJSON.optString(FIELD_NAME), friendJSON);

		} catch (JSONException e) {
			Log.e(TAG, "Friend format read failure", e);
		}
		return friend;
	}
}
