/*
 * Builds user-data requests for a remote JSON API and returns each decoded result through a
 * listener the caller supplies. Callers get the single process-wide instance from
 * getSharedInstance and then call one request method. Each request method checks its arguments by
 * throwing InvalidParameterException, puts required and optional values into a JSONObject body,
 * and wraps the listener in a private handler for the expected result type. It then passes body
 * and handler to executeDapiCall, which finds the session for the given snid, builds a DAPIRequest
 * from that session's app id and credentials, and sends it through the ConnectionManager
 * singleton. Each handler turns a missing or unsuccessful response into onError with a code fixed
 * when it was built, and turns a successful one into a Boolean, Integer, JSONObject or JSONArray
 * for onRequestComplete.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has a private constructor, so getSharedInstance is the only way to get an instance. Every
 * request method needs a non-null listener, and UserSessionManager must hold a session for the
 * snid passed in; otherwise executeDapiCall throws before anything is sent.
 */
public class UserData {

	/**
	 * Body keys for requests about several users or filtered by app. getFriendsByApp,
	 * getUserAttributes and getOptimalGiftRecipients send a "zids" array, while most other methods
	 * send only the single "zid" key.
	 */
	private static final String PARAM_ZIDS = "zids";
	private static final String PARAM_SNID = "snid";
	private static final String PARAM_INCLUDEDAPPS = "includedApps";
	private static final String PARAM_EXCLUDEDAPPS = "excludedApps";

	/**
	 * Remote method names, passed as the apiRequest argument of executeDapiCall. Each request
	 * method below passes exactly one of them, so adding a remote call means adding a constant
	 * here and a method that uses it.
	 */
	private static final String GET_FRIENDSBYAPP = "UserData.getFriendsByApp";
	private static final String GET_ASN = "UserData.getASN";
	private static final String GET_ASNOFFRIENDS = "UserData.getASNOfFriends";
	private static final String GET_NONASN = "UserData.getNonASN";
	private static final String GET_LIKELYTOSHAREFRIENDS = "UserData.getLikelyToShareFriends";
	private static final String GET_ASNINFO = "UserData.getASNInfo";
	private static final String GET_HASHFORZID = "UserData.getHashForZid";
	private static final String GET_ZIDFORHASH = "UserData.getZidForHash";
	private static final String GET_PLAYCOUNT = "UserData.getPlayCount";
	private static final String GET_GAMEPLAYHISTORY = "UserData.getGamePlayHistory";
	private static final String GET_OPTIMALINVITERECIPIENTS = "UserData.getOptimalInviteRecipients";
	private static final String GET_OPTIMALGIFTRECIPIENTS = "UserData.getOptimalGiftRecipients";
	private static final String GET_APPOBJECT = "UserData.getAppObject";
	private static final String SET_APPOBJECT = "UserData.setAppObject";
	private static final String GET_USERATTRIBUTES = "UserData.getUserAttributes";
	private static final String GET_PREDICTEDPRAYERPROPERTIES = "UserData.getPredictedPayerProperties";
	private static final String GET_PREDICTEDPAYERPERCENTILE = "UserData.getPredictedPayerPercentile";
	private static final String GET_INSTALL = "UserData.getInstall";
	private static final String SET_INSTALL = "UserData.setInstall";
	private static final String GET_VISIT = "UserData.getVisit";
	private static final String SET_VISIT = "UserData.setVisit";
	private static final String GET_LEVEL = "UserData.getLevel";
	private static final String SET_LEVEL = "UserData.setLevel";
	private static final String GET_ACHIEVEMENT = "UserData.getAchievement";
	private static final String SET_ACHIEVEMENT = "UserData.setAchievement";
	private static final String UPDATE_ACHIEVEMENT = "UserData.updateAchievement";

	/**
	 * Body keys shared by the request methods. The key strings go out exactly as written here,
	 * including their case.
	 */
	private static final String PARAM_LEVEL = "level";
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_VENDOR = "vendor";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_ZID = "zid";
	private static final String PARAM_APPID = "appId";
	private static final String PARAM_FRIENDS = "friends";
	private static final String PARAM_NEIGHBORS = "neighbors";
	private static final String PARAM_EXPERIMENTNAME = "experimentName";
	private static final String PARAM_BUCKETSIZE = "bucketSize";
	/**
	 * This key is capitalized, so any version value goes out as "Version". setInstall, setVisit
	 * and both optimal-recipient methods use it, and only when their version argument is above
	 * zero.
	 */
	private static final String PARAM_VERSION = "Version";
	private static final String PARAM_OTHERAPPS = "otherApps";
	private static final String PARAM_APPIDS = "appIds";
	private static final String PARAM_MINLOOPSIZE = "minLoopSize";
	private static final String PARAM_NUMDAYS = "numDays";
	private static final String PARAM_OPPONENTZIDS = "opponentZids";
	private static final String PARAM_NUMPLAYS = "numPlays";
	private static final String PARAM_APPOBJDATA = "appObjectData";
	private static final String PARAM_CLIENTID = "clientid";
	private static final String PARAM_PREDICTEDPAYERSCORE = "predictedPayerScore";
	private static final String PARAM_ACHIEVEMENT = "achievement";
	private static final String PARAM_COUNT = "count";
	private static final String PARAM_DELTA = "delta";
	private static final String PARAM_RANKBYENGAGEMENTTYPES = "rankByEngagementTypes";
	private static final String PARAM_ALLOWNONFRIEND = "allowNonFriend";
	private static final String PARAM_WDDAYS = "wdDays";
	private static final String PARAM_INCLUDETYPES = "includeTypes";
	private static final String PARAM_EXCLUDETYPES = "excludeTypes";
	private static final String PARAM_FRIENDIDS = "friendIds";
	private static final String PARAM_ALLFRIENDS = "allFriends";
	private static final String PARAM_USERATTRS = "userAttrs";
	private static final String PARAM_ADD = "add";

	/**
	 * Log tag used by every message in this class, including those logged from the inner response
	 * handlers.
	 */
	private static final String TAG = Friends.class.getSimpleName();

	/**
	 * The shared instance. It is created lazily and read and written only inside the synchronized
	 * getSharedInstance, and it stays for the life of the process once created.
	 */
	private static UserData mUserData = null;

	/**
	 * Holds the application context taken in getSharedInstance. executeDapiCall uses it to find
	 * sessions and to initialize ConnectionManager.
	 */
	private final Context mContext;
	/**
	 * Private so that instances come only from getSharedInstance. The context stored here is
	 * already the application context.
	 */
	private UserData(final Context context) {
		mContext = context;
	}

	/**
	 * Common send path for every request method. Callers must have finished building dapiParam,
	 * because it is turned into a string here and later changes are not sent. The result or
	 * failure reaches the caller only through responseListener's onSuccess or onError, never as a
	 * return value.
	 */
	private void executeDapiCall(SNID snid, String apiRequest, JSONObject dapiParam,
			ResponseListener<DAPIResponse> responseListener) throws InvalidParameterException,
			IllegalStateException {
		// The session decides which credentials and app id go with the request. A missing session
		// stops the call before any logging or network work happens.
		UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
		// InvalidParameterException is unchecked, so the JSONException catch blocks in the request
		// methods do not catch it. It goes straight to whoever called the public method, and that
		// caller's listener is not notified.
		if (session == null) {
			throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
		}
		// Writes the whole request body to the debug log, including user ids and any other values
		// the caller put in.
		Log.d(TAG, dapiParam.toString());
		Log.d(TAG, apiRequest);

		// The app id in the request comes from the session, not from the appId argument a request
		// method may have placed in the body. The two can therefore differ if a caller passes an
		// appId for another app. Token and user come from the session as well.
		DAPIRequest request = new DAPIRequest("https://api.game-service.example/", apiRequest, dapiParam.toString(),
				session.mAppId, snid, session.getDapiToken(), session.getDapiUser(),
				responseListener);

		// ConnectionManager gets the stored context before every request, so no separate setup
		// step is needed before the first call through this class.
		ConnectionManager.INSTANCE.init(mContext);
		// Hands the built request to ConnectionManager. The listener wrapped inside the request is
		// what later receives the response.
		ConnectionManager.INSTANCE.executeRequest(request, null);
	}

	/**
	 * Synchronized on the class, so two threads calling at once cannot create two instances. Later
	 * calls return the first instance and ignore the context they pass. A null context throws
	 * NullPointerException on the first call, when getApplicationContext is invoked.
	 */
	public static synchronized UserData getSharedInstance(final Context context) {
		if (mUserData == null) {
			// Stores the application context rather than the one passed in, so an Activity given
			// as context is not kept alive by the singleton.
			mUserData = new UserData(context.getApplicationContext());
		}
		return mUserData;
	}

	/**
	 * Requests GET_ASN for one user in one app. zid and appId must be non-null, and the body is
	 * exactly zid, snid and appId. The listener receives a JSONObject, or null when the response
	 * data is empty or the literal text null. Transport or server failures reach it as onError
	 * with code 421.
	 */
	public void getASN(String zid, SNID snid, String appId, SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		// The listener is checked before anything else because the catch block below reports
		// errors through it. With a null listener, that catch would itself fail.
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to get ASN info.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for which neighbors are required");
		}
		JSONObject json = new JSONObject();
		// A JSONException while building the body is reported to the listener with code 429
		// instead of being thrown. In that case no request is sent.
		try {
			json.put(PARAM_ZID, zid);
		    json.put(PARAM_SNID, snid);
		    json.put(PARAM_APPID, appId);

			// An empty anonymous subclass of the JSON object handler. Its only member is its own
			// serialVersionUID, so it behaves exactly like the handler class.
			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_ASN, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getASN request", e);
			// Called on the caller's thread before this method returns, because the failure
			// happened before any request existed.
			listener.onError(429, e.getMessage());
		}
	}

	/******
	 * API : getASNInfo
	 *****************/
	public void getASNInfo(String zid, SNID snid, String appId, SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		// Same argument checks, body and result handling as getASN, and failures again use code
		// 421. Only the remote method name, GET_ASNINFO, differs.
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to get ASN info.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for which neighbors are required");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
		    json.put(PARAM_SNID, snid);
		    json.put(PARAM_APPID, appId);

			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_ASNINFO, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getASNInfo request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * @param zid
	 * @param snid
	 * @param appId
	 * @param friendIds
	 * @param allFriends
	 * @param allowNonFriend
	 * @param wdDays
	 * @param rankByEngagementTypes
	 * @param includeTypes
	 * @param excludeTypes
	 * @param bucketSize
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void getASNOfFriends(String zid, SNID snid, String appId, JSONArray friendIds,
			JSONArray allFriends, boolean allowNonFriend, String wdDays, String rankByEngagementTypes,
			JSONArray includeTypes, JSONArray excludeTypes, int bucketSize, SocialResponseListener<JSONArray> listener)
			throws InvalidParameterException {

		// Required inputs: listener, zid, appId and a non-empty friendIds array. For example,
		// passing new JSONArray() as friendIds throws here. Every other argument is optional and
		// is left out of the body rather than sent empty or false.
		if (listener == null) {
			throw new InvalidParameterException(
					"getASNOfFriends - Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to getASNOfFriends call");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId required for getASNOfFriends call");
		}
		if (friendIds == null || (friendIds.length() == 0)) {
			throw new InvalidParameterException(
					"getASNOfFriends - Need valid friendIds parameter.");
		}

		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			json.put(PARAM_FRIENDIDS, friendIds);
			// An allFriends array that is null or has no elements is left out, so the key appears
			// only when it has at least one entry.
			if ((allFriends != null) && (allFriends.length() > 0)) {
				json.put(PARAM_ALLFRIENDS, allFriends);
			}

			// rankByEngagementTypes and wdDays are strings and are sent as given whenever they are
			// non-null, including an empty string.
			if (rankByEngagementTypes != null) {
				json.put(PARAM_RANKBYENGAGEMENTTYPES, rankByEngagementTypes);
			}
			// Only true is ever sent. With allowNonFriend false the key is absent, so the body
			// never contains "allowNonFriend": false.
			if (allowNonFriend) {
				json.put(PARAM_ALLOWNONFRIEND, allowNonFriend);
			}
			if (wdDays != null) {
				json.put(PARAM_WDDAYS, wdDays);
			}
			if ((includeTypes != null) && (includeTypes.length() > 0)) {
				json.put(PARAM_INCLUDETYPES, includeTypes);
			}
			if ((excludeTypes != null) && (excludeTypes.length() > 0)) {
				json.put(PARAM_EXCLUDETYPES, excludeTypes);
			}
			// bucketSize is sent only when positive. For example, 25 adds "bucketSize":25, while 0
			// or -1 leaves the key out.
			if (bucketSize > 0) {
				json.put(PARAM_BUCKETSIZE, bucketSize);
			}

			// This call expects an array result, so the listener is typed for JSONArray. It
			// receives null when the response data is empty or the literal null.
			UserDataJSONArrayResponseHandler userDataJSONArrayHandler = new UserDataJSONArrayResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_ASNOFFRIENDS, json, userDataJSONArrayHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getASNOfFriends request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Reads achievement data for zid in appId. Like getASN, it needs listener, zid and appId, and
	 * it returns a JSONObject or null through the listener, with 421 on failure.
	 */
	public void getAchievement(final String zid, final SNID snid, final String appId,
			final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response for getAchievement call");
		}
		if (zid == null) {
			throw new InvalidParameterException("Need valid zid to getAchievement call.");
		}
		if (appId == null) {
			throw new InvalidParameterException("Need the appId for getAchievement call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);

			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};

			// execute call
			executeDapiCall(snid, GET_ACHIEVEMENT, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getAchievement request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Although it reads an app object, the result goes through the Boolean handler. The listener
	 * gets true or false, or false when the response data is empty or the literal null.
	 */
	public void getAppObject(String zid, SNID snid, String appId,
			int clientId, SocialResponseListener<Boolean> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for getAppObject call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to getAppObject call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getAppObject call");
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			
			// clientId is optional and is sent only when positive. For example, 7 adds
			// "clientid":7, while 0 leaves the key out.
			if (clientId > 0) {
				json.put(PARAM_CLIENTID, clientId);
			}
			
			UserDataBooleanResponseHandler userDataBooleanHandler = new UserDataBooleanResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};

			// execute call
			executeDapiCall(snid, GET_APPOBJECT, json, userDataBooleanHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getAppObject request", e);
			listener.onError(429, e.getMessage());
		}
	}
	
	/**
	 * Needs a non-empty zids array and an includedApps string; excludedApps is optional. This is
	 * one of the two methods whose handler reports failures with code 411 instead of 421.
	 */
	public void getFriendsByApp(JSONArray zids, SNID snid, String includedApps,
			String excludedApps, SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"getFriendsByApp - Need a listener to callback with the response");
		}
		if (zids == null || (zids.length() == 0)) {
			throw new InvalidParameterException(
					"getFriendsByApp - Need valid zids to get users' info.");
		}
		if (includedApps == null) {
			throw new InvalidParameterException(
					"getFriendsByApp - Must specify includedApps parameter");
		}

		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZIDS, zids);
			json.put(PARAM_SNID, snid);
			// includedApps is sent as a single string value, not as a JSON array. excludedApps
			// below is sent the same way.
			json.put(PARAM_INCLUDEDAPPS, includedApps.toString());
			if (null != excludedApps)
				json.put(PARAM_EXCLUDEDAPPS, excludedApps.toString());
			
			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 411) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_FRIENDSBYAPP, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getFriendsByApp request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Only listener and zid are required, and no appId is sent. All filters are optional, so the
	 * smallest possible body is zid plus snid.
	 */
	public void getGamePlayHistory(String zid, SNID snid, JSONArray opponentZids, JSONArray appIds,
			int numPlays, int numDays, SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"getGamePlayHistory - Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid for getGamePlayHistory call.");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			// Filter arrays are sent only when they are non-null and non-empty. The same rule
			// applies to appIds on the next check.
			if ((opponentZids != null) && (opponentZids.length() > 0)) {
				json.put(PARAM_OPPONENTZIDS, opponentZids);
			}
			if ((appIds != null) && (appIds.length() > 0)) {
				json.put(PARAM_APPIDS, appIds);
			}
			// Counts are sent only when positive. For example, numPlays 10 with numDays 0 produces
			// a body with "numPlays":10 and no "numDays" key.
			if (numPlays > 0) {
				json.put(PARAM_NUMPLAYS, numPlays);
			}
			if (numDays > 0) {
				json.put(PARAM_NUMDAYS, numDays);
			}

			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_GAMEPLAYHISTORY, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getGamePlayHistory request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Needs zid and vendor, and the body is zid, snid and vendor. The result is a JSONArray, or
	 * null for empty data, and failures use 421.
	 */
	public void getHashForZid(String zid, SNID snid, String vendor, SocialResponseListener<JSONArray> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for getHashForZid call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to getHashForZid call.");
		}
		if (vendor == null) {
			throw new InvalidParameterException(
					"Need the vendor for getHashForZid call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_VENDOR, vendor);

			UserDataJSONArrayResponseHandler userDataJSONArrayHandler = new UserDataJSONArrayResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_HASHFORZID, json, userDataJSONArrayHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getHashForZid request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Reads install data for zid in appId. The body is zid, snid and appId, and a JSONObject or
	 * null comes back through the listener.
	 */
	public void getInstall(String zid, SNID snid, String appId,
			SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for getInstall call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to getInstall call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getInstall call");
		}

		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);

			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_INSTALL, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getInstall request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Reads the level as an Integer. When the response data is empty or the literal null, the
	 * listener receives -1 instead of null.
	 */
	public void getLevel(String zid, SNID snid, String appId,
			SocialResponseListener<Integer> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for getLevel call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to getLevel call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getLevel call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);

			UserDataIntegerResponseHandler userDataIntegerHandler = new UserDataIntegerResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_LEVEL, json, userDataIntegerHandler);
			
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getLevel request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * @param zid
	 * @param snid
	 * @param appId
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void getLikelyToShareFriends(String zid, SNID snid, String appId, SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"getLikelyToShareFriends - Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to get ASN info.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getLikelyToShareFriends UserData call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
		    json.put(PARAM_SNID, snid);
		    json.put(PARAM_APPID, appId);

			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_LIKELYTOSHAREFRIENDS, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getLikelyToShareFriends request", e);
			listener.onError(429, e.getMessage());
		}
	}
	
	/**
	 * @param zid
	 * @param snid
	 * @param appId
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void getNonASN(String zid, SNID snid, String appId,
			SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {

		if (listener == null) {
			throw new InvalidParameterException(
					"getNonASN - Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"getNonASN - Need valid zid to get NonASN info.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getNonASN UserData call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);

			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_NONASN, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getNonASN request", e);
			listener.onError(429, e.getMessage());
		}
	}
	
	/**
	 * @param zid
	 * @param zids
	 * @param snid
	 * @param appId
	 * @param experimentName
	 * @param bucketSize
	 * @param version
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void getOptimalGiftRecipients(String zid, JSONArray zids, SNID snid, String appId, String experimentName, int bucketSize, int version, SocialResponseListener<JSONArray> listener)
			throws InvalidParameterException {

		if (listener == null) {
			throw new InvalidParameterException(
					"getOptimalGiftRecipients - Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid for getOptimalGiftRecipients call.");
		}
		if ((zids == null) || (zids.length() == 0)) {
			throw new InvalidParameterException(
					"Need valid zids for getOptimalGiftRecipients call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getOptimalGiftRecipients UserData call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_ZIDS, zids);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);

			if (experimentName != null) {
				json.put(PARAM_EXPERIMENTNAME, experimentName);
			}
			if (bucketSize > 0) {
				json.put(PARAM_BUCKETSIZE, bucketSize);
			}
			if (version > 0) {
				json.put(PARAM_VERSION, version);
			}

			UserDataJSONArrayResponseHandler userDataJSONArrayHandler = new UserDataJSONArrayResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_OPTIMALGIFTRECIPIENTS, json, userDataJSONArrayHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getOptimalGiftRecipients request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * @param zid
	 * @param friends
	 * @param neighbors
	 * @param snid
	 * @param appId
	 * @param experimentName
	 * @param type
	 * @param otherApps
	 * @param bucketSize
	 * @param version
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void getOptimalInviteRecipients(String zid, JSONArray friends, JSONArray neighbors, SNID snid, String appId, String experimentName, String type, JSONArray otherApps, int bucketSize, int version, SocialResponseListener<JSONArray> listener)
			throws InvalidParameterException {

		if (listener == null) {
			throw new InvalidParameterException(
					"getOptimalInviteRecipients - Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid for getOptimalInviteRecipients call.");
		}
		if ((friends == null) || (friends.length() == 0)) {
			throw new InvalidParameterException(
					"Need valid zids for getOptimalInviteRecipients call.");
		}
		if ((neighbors == null) || (neighbors.length() == 0)) {
			throw new InvalidParameterException(
					"Need valid zids for getOptimalInviteRecipients call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getOptimalInviteRecipients UserData call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_FRIENDS, friends);
			json.put(PARAM_NEIGHBORS, neighbors);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);

			if (experimentName != null) {
				json.put(PARAM_EXPERIMENTNAME, experimentName);
			}
			if (type != null) {
				json.put(PARAM_TYPE, type);
			}
			if ((otherApps != null) && (otherApps.length() > 0)) {
				json.put(PARAM_OTHERAPPS, otherApps);
			}
			if (bucketSize > 0) {
				json.put(PARAM_BUCKETSIZE, bucketSize);
			}
			if (version > 0) {
				json.put(PARAM_VERSION, version);
			}

			UserDataJSONArrayResponseHandler userDataJSONArrayHandler = new UserDataJSONArrayResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_OPTIMALINVITERECIPIENTS, json, userDataJSONArrayHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getOptimalInviteRecipients request", e);
			listener.onError(429, e.getMessage());
		}
	}
	
	/**
	 * @param zid
	 * @param snid
	 * @param opponentZids
	 * @param appIds
	 * @param minLoopSize
	 * @param numDays
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void getPlayCount(String zid, SNID snid, JSONArray opponentZids,
			JSONArray appIds, int minLoopSize, int numDays,
			SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"getPlayCount - Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid for getPlayCount call.");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			if ((opponentZids != null) && (opponentZids.length() > 0)) {
				json.put(PARAM_OPPONENTZIDS, opponentZids);
			}
			if ((appIds != null) && (appIds.length() > 0)) {
				json.put(PARAM_APPIDS, appIds);
			}
			if (minLoopSize > 0) {
				json.put(PARAM_MINLOOPSIZE, minLoopSize);
			}
			if (numDays > 0) {
				json.put(PARAM_NUMDAYS, numDays);
			}

			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_PLAYCOUNT, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getPlayCount request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * All four body values are required. The score is always sent, so a score of 0 still goes out
	 * as a value. The result arrives as a JSONArray.
	 */
	public void getPredictedPayerPercentile(String zid, SNID snid, String appId, float predictedPayerScore, SocialResponseListener<JSONArray> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for getPredictedPayerPercentile call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to getPredictedPayerPercentile call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getPredictedPayerPercentile call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			// The float is widened to double for JSONObject.put, which throws JSONException for
			// NaN or infinite values. Passing Float.NaN therefore sends nothing and calls
			// listener.onError with code 429.
			json.put(PARAM_PREDICTEDPAYERSCORE, predictedPayerScore);

			UserDataJSONArrayResponseHandler userDataJSONArrayHandler = new UserDataJSONArrayResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_PREDICTEDPAYERPERCENTILE, json, userDataJSONArrayHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getPredictedPayerPercentile request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * @param zid
	 * @param snid
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void getPredictedPayerProperties(String zid, SNID snid, SocialResponseListener<JSONArray> listener)
			throws InvalidParameterException {
		// Needs only listener and zid; no appId is checked or sent. The body is zid plus snid, and
		// the result is a JSONArray.
		if (listener == null) {
			throw new InvalidParameterException(
					"getFriendsByApp - Need a listener to callback with the response");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"getPredictedPayerProperties - Need valid zids to get users' info.");
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);

			UserDataJSONArrayResponseHandler userDataJSONArrayHandler = new UserDataJSONArrayResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_PREDICTEDPRAYERPROPERTIES, json, userDataJSONArrayHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getPredictedPayerProperties request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * @param zids
	 * @param snid
	 * @param appId
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void getUserAttributes(JSONArray zids, SNID snid, String appId, JSONArray userAttrs, SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {

		// Needs a non-empty zids array and appId, while userAttrs is optional and left out when
		// null or empty. Like getFriendsByApp, its handler reports failures with code 411.
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response");
		}
		if (zids == null || zids.length() == 0) {
			throw new InvalidParameterException(
					"Need valid zids to get users' info.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for which neighbors are required");
		}

		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZIDS, zids);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			if (userAttrs != null && userAttrs.length() > 0) {
				json.put(PARAM_USERATTRS, userAttrs);
			}

			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 411) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_USERATTRIBUTES, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getUserAttributes request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Reads visit data for zid in appId, with the same checks and JSONObject result as getInstall.
	 * Only the remote method name differs.
	 */
	public void getVisit(String zid, SNID snid, String appId,
			SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for getVisit call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to getVisit call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getVisit call");
		}

		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);

			UserDataJSONResponseHandler userDataJSONHandler = new UserDataJSONResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, GET_VISIT, json, userDataJSONHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getASN request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * @param snId
	 * @param hash
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void getZidForHash(SNID snId, String hash, SocialResponseListener<JSONArray> listener) 
			throws InvalidParameterException {
		// The body holds only the hash, and snId is used only to choose the session in
		// executeDapiCall. No zid, snid or appId is sent in the body.
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for getZidForHash call");
		}
		if (hash == null) {
			throw new InvalidParameterException(
							"Need the hash for getZidForHash call");
		}

		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_HASH, hash);
			
			UserDataJSONArrayResponseHandler userDataJSONArrayHandler = new UserDataJSONArrayResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snId, GET_ZIDFORHASH, json, userDataJSONArrayHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getZidForHash request", e);
			listener.onError(429, e.getMessage());
		}
	}
	
	/**
	 * Needs zid, appId and an achievement name. The body always includes the count, so a count of
	 * 0 or below is sent as given. The result is a Boolean, with 421 on failure.
	 */
	public void setAchievement(String zid, SNID snid, String appId, String achievement, int count, SocialResponseListener<Boolean> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for setAchievement call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to setAchievement call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for setAchievement call");
		}
		// achievement is required here because the body always sends it.
		if (achievement == null) {
			throw new InvalidParameterException(
					"Need the appId for setAchievement call");
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			json.put(PARAM_ACHIEVEMENT, achievement);
			json.put(PARAM_COUNT, count);
			
			UserDataBooleanResponseHandler userDataBooleanHandler = new UserDataBooleanResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};

			// execute call
			executeDapiCall(snid, SET_ACHIEVEMENT, json, userDataBooleanHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create setAchievement request", e);
			listener.onError(429, e.getMessage());
		}
	}
	
	/**
	 * @param zid
	 * @param snid
	 * @param appId
	 * @param appObjectData
	 * @param clientId
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void setAppObject(String zid, SNID snid, String appId,
			JSONArray appObjectData, int clientId, SocialResponseListener<JSONArray> listener)
			throws InvalidParameterException {
		// Needs a non-empty appObjectData array along with zid and appId, and clientId is sent
		// only when positive. Unlike getAppObject, the result comes back as a JSONArray.
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for setAppObject call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to setAppObject call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for setAppObject call");
		}
		if (appObjectData == null || appObjectData.length() == 0) {
			throw new InvalidParameterException(
					"Need the appObjectData for setAppObject call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			json.put(PARAM_APPOBJDATA, appObjectData);
			
			if (clientId > 0) {
				json.put(PARAM_CLIENTID, clientId);
			}

			UserDataJSONArrayResponseHandler userDataJSONArrayHandler = new UserDataJSONArrayResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, SET_APPOBJECT, json, userDataJSONArrayHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create setAppObject request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * @param zid
	 * @param snid
	 * @param appId
	 * @param version
	 * @param clientId
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void setInstall(String zid, SNID snid, String appId, int version, int clientId,
			SocialResponseListener<Boolean> listener)
			throws InvalidParameterException {
		// Records an install for zid in appId. version and clientId are each sent only when
		// positive, and the listener receives a Boolean.
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for setInstall call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to setInstall call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for setInstall call");
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			
			// For example, version 3 goes out as "Version":3, and version 0 leaves the key out.
			if (version > 0) {
				json.put(PARAM_VERSION, version);
			}
			
			if (clientId > 0) {
				json.put(PARAM_CLIENTID, clientId);
			}

			UserDataBooleanResponseHandler userDataBooleanHandler = new UserDataBooleanResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, SET_INSTALL, json, userDataBooleanHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create setInstall request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * level is a String and is sent as given, for example "12". A null level is rejected before
	 * the body is built.
	 */
	public void setLevel(String zid, SNID snid, String appId, String level,
			SocialResponseListener<Boolean> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for setLevel call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to setLevel call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for setLevel call");
		}
		if (level == null) {
			throw new InvalidParameterException(
					"Need the level for setLevel call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			json.put(PARAM_LEVEL, level);

			UserDataBooleanResponseHandler userDataBooleanHandler = new UserDataBooleanResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, SET_LEVEL, json, userDataBooleanHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create setLevel request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Same body rules as setInstall, with version and clientId sent only when positive, but sent
	 * as SET_VISIT. The result is a Boolean.
	 */
	public void setVisit(String zid, SNID snid, String appId, int version, int clientId,
			SocialResponseListener<Boolean> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for getVisit call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to getVisit call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for getVisit call");
		}

		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			if (version > 0) {
				json.put(PARAM_VERSION, version);
			}
			if (clientId > 0) {
				json.put(PARAM_CLIENTID, clientId);
			}

			UserDataBooleanResponseHandler userDataBooleanHandler = new UserDataBooleanResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, SET_VISIT, json, userDataBooleanHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getASN request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Needs zid, appId and an achievement name. delta is always sent, so 0 or a negative value
	 * goes out unchanged. add is sent only when false.
	 */
	public void updateAchievement(String zid, SNID snid, String appId, String achievement, int delta, boolean add, SocialResponseListener<Boolean> listener)
			throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response for updateAchievement call");
		}
		if (zid == null) {
			throw new InvalidParameterException(
					"Need valid zid to updateAchievement call.");
		}
		if (appId == null) {
			throw new InvalidParameterException(
					"Need the appId for updateAchievement call");
		}
		if (achievement == null) {
			throw new InvalidParameterException(
					"Need the appId for updateAchievement call");
		}
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_ZID, zid);
			json.put(PARAM_SNID, snid);
			json.put(PARAM_APPID, appId);
			json.put(PARAM_ACHIEVEMENT, achievement);
			json.put(PARAM_DELTA, delta);
			// Only false is written. For example, delta 5 with add false sends
			// "delta":5,"add":false, while add true sends no "add" key at all.
			if (!add) {
				// don't setup the default value
				json.put(PARAM_ADD, add);
			}

			UserDataBooleanResponseHandler userDataBooleanHandler = new UserDataBooleanResponseHandler(listener, 421) {
				private static final long serialVersionUID = 1L;
			};
			
			// execute call
			executeDapiCall(snid, UPDATE_ACHIEVEMENT, json, userDataBooleanHandler);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to create updateAchievement request", e);
			listener.onError(429, e.getMessage());
		}
	}
	
	// passes a boolean DAPI result to the listener
	private class UserDataBooleanResponseHandler implements
	ResponseListener<DAPIResponse> {

		/**
		 * Each handler declares its own serialVersionUID, and so does each anonymous subclass
		 * created in the request methods.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * The one code this handler reports on every failure. The server's responseCode is never
		 * passed on to the listener.
		 */
		private final int mErrorCode;
		private final SocialResponseListener<Boolean> mListener;

		public UserDataBooleanResponseHandler(SocialResponseListener<Boolean> listener, int errCode) {
			mErrorCode = errCode;
			mListener = listener;
		}

		/**
		 * Transport-level failure. errMsg is passed on, but the response code is replaced by
		 * mErrorCode.
		 */
		@Override
		public void onError(int responseCode, String errMsg, DAPIResponse errorResponse) {
			Log.e(TAG, "Error Connecting to DAPI in UserData");
			try {
				// Wrapped so that an exception thrown inside the caller's listener is only logged
				// and does not escape into the network layer.
				mListener.onError(mErrorCode, errMsg);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of UserData response", e);
			}
		}

		/**
		 * Success needs a non-null response whose isSuccess() is true. Anything else goes to the
		 * else branch and becomes an error.
		 */
		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
			if (content != null && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);

				// Stays false when the response carries no data, so callers cannot tell "no data"
				// apart from a real false.
				Boolean response = false;

				try {
					String objContentData = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + objContentData);
					// Treats both a missing data string and the text "null" in any letter case,
					// such as "NULL", as no data. In that case the default value stays.
					if (objContentData != null && !objContentData.equalsIgnoreCase("null")) {
						response = content.getDataBoolean();
					}
				} catch (JSONException e) {
					// Returning here makes sure the listener gets onError and not
					// onRequestComplete as well for the same response.
					Log.e(TAG, "Could not add data to JSONArray");
					mListener.onError(mErrorCode, "UserData request failed");
					return;
				}

				Log.d(TAG, "onsuccess, response data: " + response);
				try {
					mListener.onRequestComplete(response);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response",
							e);
				}
			} else {
				// Reached when the response is null or reports failure. The server's message is
				// logged, but the listener gets a fixed text and mErrorCode. This onError call is
				// not wrapped in a try, so an exception from the listener reaches the caller of
				// onSuccess.
				Log.e(TAG,
						"DAPI UserData  call request failed: " + (content != null ? content.getMsg() : null));
				mListener
						.onError(
								mErrorCode,
								"DAPI UserData request failed - content null or result is failure");
			}
		}
	}
	
	// passes an integer DAPI result to the listener
	private class UserDataIntegerResponseHandler implements
	ResponseListener<DAPIResponse> {

		private static final long serialVersionUID = 1L;
		private final int mErrorCode;
		private final SocialResponseListener<Integer> mListener;

		/**
		 * Built with 421 by getLevel, the only method that uses this handler.
		 */
		public UserDataIntegerResponseHandler(SocialResponseListener<Integer> listener, int errCode) {
			mErrorCode = errCode;
			mListener = listener;
		}

		@Override
		public void onError(int responseCode, String errMsg, DAPIResponse errorResponse) {
			Log.e(TAG, "Error Connecting to DAPI in UserData");
			try {
				mListener.onError(mErrorCode, errMsg);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of UserData response", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
			if (content != null && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);

				// -1 is what the listener receives when the response has no data, so a real level
				// of -1 looks the same as missing data.
				Integer response = -1;

				try {
					String objContentData = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + objContentData);
					if (objContentData != null && !objContentData.equalsIgnoreCase("null")) {
						// Any parse failure from getDataInt surfaces as a JSONException. It is
						// reported through onError with mErrorCode, and the method then returns.
						response = content.getDataInt();
					}
				} catch (JSONException e) {
					Log.e(TAG, "Could not add data to JSONArray");
					mListener.onError(mErrorCode, "UserData request failed");
					return;
				}

				Log.d(TAG, "onsuccess, response data: " + response);
				try {
					mListener.onRequestComplete(response);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response",
							e);
				}
			} else {
				Log.e(TAG,
						"DAPI UserData  call request failed: " + (content != null ? content.getMsg() : null));
				mListener
						.onError(
								mErrorCode,
								"DAPI UserData request failed - content null or result is failure");
			}
		}
	}
	
	// passes a JSON object DAPI result to the listener
	private class UserDataJSONResponseHandler implements
			ResponseListener<DAPIResponse> {

		/**
		 * This handler serves every request method whose listener is typed for JSONObject. Only
		 * getFriendsByApp and getUserAttributes build it with 411; all others use 421.
		 */
		private static final long serialVersionUID = 1L;
		private final int mErrorCode;
		private final SocialResponseListener<JSONObject> mListener;
		
		public UserDataJSONResponseHandler(SocialResponseListener<JSONObject> listener, int errCode) {
			mErrorCode = errCode;
			mListener = listener;
		}

		@Override
		public void onError(int responseCode, String errMsg, DAPIResponse errorResponse) {
			Log.e(TAG, "Error Connecting to DAPI in UserData");
			try {
				mListener.onError(mErrorCode, errMsg);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of UserData response", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
			if (content != null && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);

				// Stays null when the response has no data, so JSONObject listeners must accept a
				// null result.
				JSONObject jo = null;

				try {
					String objContentData = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + objContentData);
					if (objContentData != null && !objContentData.equalsIgnoreCase("null")) {
						// getDataJSONObject is read only after the string check, so data that is
						// missing or the literal null never reaches the parser.
						jo = content.getDataJSONObject();
					}
				} catch (JSONException e) {
					// A data value that is not a JSON object ends up here, and the listener gets
					// the fixed text "UserData request failed".
					Log.e(TAG, "Missing data response JSON from DAPI response");	
					mListener.onError(mErrorCode, "UserData request failed");
					return;
				}

				Log.d(TAG, "onsuccess, array data: " + jo);
				try {
					mListener.onRequestComplete(jo);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response",
							e);
				}
			} else {
				Log.e(TAG,
						"DAPI UserData  call request failed: " + (content != null ? content.getMsg() : null));
				mListener
						.onError(
								mErrorCode,
								"DAPI UserData request failed - content null or result is failure");
			}
		}
		
	} // End of UserDataJSONResponseHandler
	
	// passes a JSON array DAPI result to the listener
	private class UserDataJSONArrayResponseHandler implements
			ResponseListener<DAPIResponse> {

		/**
		 * Used by every request method whose listener is typed for JSONArray, and always built
		 * with 421.
		 */
		private static final long serialVersionUID = 1L;
		private final int mErrorCode;
		private final SocialResponseListener<JSONArray> mListener;
		
		public UserDataJSONArrayResponseHandler(SocialResponseListener<JSONArray> listener, int errCode) {
			mErrorCode = errCode;
			mListener = listener;
		}

		@Override
		public void onError(int responseCode, String errMsg, DAPIResponse errorResponse) {
			Log.e(TAG, "Error Connecting to DAPI in UserData");
			try {
				mListener.onError(mErrorCode, errMsg);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of UserData response", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
			if (content != null && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);

				// Create the array response
				JSONArray jArray = null;

				try {
					String objContentData = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + objContentData);
					if (objContentData != null && !objContentData.equalsIgnoreCase("null")) {
						// Same rule as the object handler. The listener gets null for missing or
						// literal-null data, and onError if the data is not an array.
						jArray = content.getDataJSONArray();
					}
				} catch (JSONException e) {
					Log.e(TAG, "Missing data response Array from DAPI response");	
					mListener.onError(mErrorCode, "UserData request failed");
					return;
				}

				Log.d(TAG, "onsuccess, array data: " + jArray);
				try {
					mListener.onRequestComplete(jArray);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response",
							e);
				}
			} else {
				Log.e(TAG,
						"DAPI UserData  call request failed: " + (content != null ? content.getMsg() : null));
				mListener
						.onError(
								mErrorCode,
								"DAPI UserData request failed - content null or result is failure");
			}
		}
		
	} // End of UserDataJSONArrayResponseHandler

	/**
	 * Holds fourteen string fields set once in the constructor and never changed afterward. It is
	 * a non-static inner class, so it is created through an existing UserData instance, for
	 * example userData.new UserDataInfo(...).
	 */
	public class UserDataInfo {

		private final String mZid;
		private final String mFirstName;
		private final String mLastName;
		private final String mLevel;
		private final String mUserType;
		private final String mGender;
		private final String mFirstDate;
		private final String mLastDate;
		private final String mPictureUrl;
		private final String mCity;
		private final String mCountry;
		private final String mUserUid;
		private final String mVersion;
		private final String mEmail;

		/**
		 * Assigns the arguments to the fields as given, without checks. Any of them may be null.
		 */
		public UserDataInfo(String zid, String firstName, String lastName,
				String level, String userType, String gender,
				String firstDate, String lastDate, String pictureUrl,
				String city, String country, String userUid, String version,
				String email) {

			mZid = zid;
			mFirstName = firstName;
			mLastName = lastName;
			mLevel = level;
			mUserType = userType;
			mGender = gender;
			mFirstDate = firstDate;
			mLastDate = lastDate;
			mPictureUrl = pictureUrl;
			mCity = city;
			mCountry = country;
			mUserUid = userUid;
			mVersion = version;
			mEmail = email;
		}

		/**
		 * Produces comma-separated key=value pairs in field order, with a comma after the last
		 * pair too. Null fields appear as the text null, for example
		 * "zid=5,firstName=null,...,email=a@b,". The picture field is labeled pictureURL.
		 */
		@Override
		public String toString() {
			final StringBuffer buffer = new StringBuffer();
			buffer.append("zid=").append(mZid).append(',');
			buffer.append("firstName=").append(mFirstName).append(',');
			buffer.append("lastName=").append(mLastName).append(',');
			buffer.append("level=").append(mLevel).append(',');
			buffer.append("userType=").append(mUserType).append(',');
			buffer.append("gender=").append(mGender).append(',');
			buffer.append("firstDate=").append(mFirstDate).append(',');
			buffer.append("lastDate=").append(mLastDate).append(',');
			buffer.append("pictureURL=").append(mPictureUrl).append(',');
			buffer.append("city=").append(mCity).append(',');
			buffer.append("country=").append(mCountry).append(',');
			buffer.append("userUid=").append(mUserUid).append(',');
			buffer.append("version=").append(mVersion).append(',');
			buffer.append("email=").append(mEmail).append(',');
			return buffer.toString();
		}
	}

	/**
	 * A mutable holder for one UserData reference. Like UserDataInfo, it is a non-static inner
	 * class and needs an enclosing UserData instance.
	 */
	public class UserDataResponse {
		/**
		 * Public and mutable, so it can be set directly or through setUserEmail. It is null until
		 * one of the two is used.
		 */
		public UserData mUserData = null;

		public UserData getUserData() {
			return mUserData;
		}

		/**
		 * Replaces the held UserData reference with data, which may be null.
		 */
		public void setUserEmail(UserData data) {
			mUserData = data;
		}

		/**
		 * Delegates to the held UserData, so calling this before a reference is set throws
		 * NullPointerException.
		 */
		@Override
		public String toString() {
			return mUserData.toString();
		}
	}
}
