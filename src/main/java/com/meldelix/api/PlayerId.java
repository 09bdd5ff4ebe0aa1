/*
 * Wraps four player-id server calls (assign, get, remove, network-id lookup) behind a process-wide
 * singleton returned by getSharedInstance. Each public method packs its arguments into a
 * JSONObject. executeDapiCall then looks up the user session for the given SNID and sends a
 * DAPIRequest through ConnectionManager. The reply arrives later at one of three private handlers,
 * which check DAPIResponse.isSuccess, parse the data where needed, and pass a Boolean, a String or
 * a list of PlayerNetworkIds to the caller's SocialResponseListener. Callback failures reach the
 * listener with the error code fixed when the handler was built, while JSON build failures report
 * 429 directly.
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
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerId {

	private static final String TAG = PlayerId.class.getSimpleName();

	/**
	 * Server method names sent as the DAPIRequest method; each public operation uses exactly one
	 * of them.
	 */
	private static final String PLAYER_ID_ASSIGN = "playerid.assign";
	private static final String PLAYER_ID_GET = "playerid.get";
	private static final String PLAYER_ID_REMOVE = "playerid.remove";
	private static final String PLAYER_ID_NETWORKIDS = "playerId.getNetworkIds";
	
	private final Context mContext;
	/**
	 * Singleton holder, set once by getSharedInstance and never cleared.
	 */
	private static PlayerId mAccount;

	private PlayerId(Context context) {
		mContext = context;
	}

	/**
	 * Sends methodName with jData serialized as the request body, authenticating with the app id,
	 * token and user of the session stored for snid. Throws InvalidParameterException when no
	 * session exists. None of the public callers catch it, so it reaches their caller rather than
	 * the listener. The callback runs later through ConnectionManager, not inside this method.
	 */
	private void executeDapiCall(SocialUtil.SNID snid, String methodName, JSONObject jData,
			ResponseListener<DAPIResponse> callback)
			throws InvalidParameterException, IllegalStateException {

		UserSession userSession = UserSessionManager.getInstance(mContext)
				.getSession(snid);
		if (userSession == null) {
			throw new InvalidParameterException(
					"User session is null. No valid session found for snid: "
							+ snid);
		}
		Log.d(TAG, jData.toString());
		Log.d(TAG, methodName);
		// Q:should we pre-check json object for allowed methods?
		DAPIRequest dapiRequest = new DAPIRequest("https://api.game-platform.example/",
				methodName, jData.toString(), 
				userSession.mAppId, snid,
				userSession.getDapiToken(), userSession.getDapiUser(),
				callback);
		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
	}
	
	/**
	 * 
	 * Singleton accessor method
	 * 
	 * @param ctx
	 * @return PlayerId instance
	 */
	public static synchronized PlayerId getSharedInstance(Context ctx) {
		// Only the first caller's context is used, and its application context is stored so the
		// long-lived singleton does not keep an Activity alive.
		if (mAccount == null) {
			mAccount = new PlayerId(ctx.getApplicationContext());
		}
		return mAccount;
	}
	
	/**
	 * Asks the server to link playerId to networkId for appId; the listener receives true only
	 * when the response body reports success. A JSONException while building parameters is
	 * reported synchronously as error 429, and no request is sent.
	 */
	public void assignPlayerId(SNID snid, String appId, String networkId,
			String playerId,
			final SocialResponseListener<Boolean> listener) {
		JSONObject jParams = new JSONObject();
		try {
			
			jParams.put("appId", appId);
			jParams.put("networkId", networkId);
			jParams.put("playerId", playerId);
			
			executeDapiCall(snid, PLAYER_ID_ASSIGN, jParams, 
					new PlayerIdBooleanResponseHandler(listener, 403));
		}
		catch(JSONException e){
			Log.e(TAG, "Unable to get account info", e);
			listener.onError(429, e.getMessage());		
		}
	}
	
	/**
	 * Each list is sent only when non-null, so a null list is left out of the request rather than
	 * sent as empty. On success the listener receives the playerIds object of the first result
	 * entry as a JSON string.
	 */
	public void getPlayerId(SNID snid, ArrayList<String> networkIds, ArrayList<String> appIds, ArrayList<String> validNetworkSnids,
				final SocialResponseListener<String> listener) {
		JSONObject jParams = new JSONObject();
		try {
			
			if(networkIds != null) {
				jParams.put("networkIds", new JSONArray(networkIds));
			}
			
			if(appIds != null) {
				jParams.put("appIds", new JSONArray(appIds));
			}
			
			if(validNetworkSnids != null) {
				jParams.put("validNetworkSnids", new JSONArray(validNetworkSnids));
			}
			
			executeDapiCall(snid, PLAYER_ID_GET, jParams, 
					new PlayerIdGetResponseHandler(listener, 403));
		}
		catch(JSONException e){
			Log.e(TAG, "Unable to get account info", e);
			listener.onError(429, e.getMessage());		
		}
	}
	
	/**
	 * Builds one object per requested player, all sharing the same appId. For ids a and b with
	 * appId x, the body is
	 * {"playerIds":[{"playerId":"a","appId":"x"},{"playerId":"b","appId":"x"}]}. playerIds must
	 * not be null, because the loop dereferences it and only JSONException is caught.
	 */
	public void getPlayerNetworkId(SNID snid, ArrayList<String> playerIds, String appId,
				final SocialResponseListener<List<PlayerNetworkIds>> listener) {
		JSONObject jParams = new JSONObject();
		
		JSONArray jPlayerIdArray = new JSONArray();
		try {
			for (String playerId : playerIds) {
				JSONObject jPlayerId = new JSONObject();
				jPlayerId.put("playerId", playerId);
				jPlayerId.put("appId", appId);
				jPlayerIdArray.put(jPlayerId);
			}
			
			jParams.put("playerIds", jPlayerIdArray);
			
			executeDapiCall(snid, PLAYER_ID_NETWORKIDS, jParams, 
					new PlayerNetworkIdGetResponseHandler(listener, 403));
		}
		catch(JSONException e){
			Log.e(TAG, "Unable to get account info", e);
			listener.onError(429, e.getMessage());		
		}
	}
	
	/**
	 * Unlinks playerId from appId and reuses the Boolean handler, so success is reported as true,
	 * just as in assignPlayerId.
	 */
	public void removePlayerId(SNID snid, String appId, String playerId, 
			final SocialResponseListener<Boolean> listener) {
		JSONObject jParams = new JSONObject();
		try {
			
			jParams.put("appId", appId);
			jParams.put("playerId", playerId);
			
			executeDapiCall(snid, PLAYER_ID_REMOVE, jParams, 
					new PlayerIdBooleanResponseHandler(listener, 403));
		}
		catch(JSONException e){
			Log.e(TAG, "Unable to get account info", e);
			listener.onError(429, e.getMessage());		
		}
	}

	/**
	 * Turns a DAPI reply into a Boolean result: success delivers true, and anything else delivers
	 * the server's call error, or a fixed message when the response is null. Every failure path
	 * reports mErrorCode, not the transport status code.
	 */
	private class PlayerIdBooleanResponseHandler implements
			ResponseListener<DAPIResponse> {
		private static final long serialVersionUID = 1L;
		private final SocialResponseListener<Boolean> mListener;
		private final int mErrorCode;

		public PlayerIdBooleanResponseHandler(SocialResponseListener<Boolean> listener, int errorCode) {
			mListener = listener;
			mErrorCode = errorCode;
		}

		@Override
		public void onError(int statusCode, String message, DAPIResponse errorResponse) {
			Log.e(TAG, "DAPI Error " + statusCode + message);
			try {
				mListener.onError(mErrorCode, message);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying onError listener", e);
				mListener.onError(mErrorCode,
						"Error notifying onError listener");
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
			// Reaching onSuccess is not enough: the DAPI body must also report success, otherwise
			// the caller is notified through onError.
			if (response != null && response.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + statusCode);
				Log.d(TAG, "onsuccess, content: " + response);
				
				try {
					mListener.onRequestComplete(true);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying onRequestComplete listener", e);
					mListener.onError(mErrorCode,
							"Error notifying onRequestComplete listener");
				}
			} else {
				String error = response != null ? response.getDapiCallError() : "DAPI response is null";
				Log.e(TAG, "DAPI request failed: " + error);
				mListener.onError(mErrorCode, error);
			}

		}

	}
	
	/**
	 * Delivers a String result; unlike the Boolean handler, an exception from the listener's
	 * onError is only logged.
	 */
	private class PlayerIdGetResponseHandler implements
			ResponseListener<DAPIResponse> {
		private static final long serialVersionUID = 1L;
		private final SocialResponseListener<String> mListener;
		private final int mErrorCode;

		public PlayerIdGetResponseHandler(SocialResponseListener<String> listener, int errorCode) {
			mListener = listener;
			mErrorCode = errorCode;
		}

		@Override
		public void onError(int statusCode, String message, DAPIResponse errorResponse) {
			Log.e(TAG, "DAPIError: " + message);
			try {
				mListener.onError(mErrorCode, message);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying onError listener", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse response) {
			if (response != null && response.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + response);
				String content = null;
				try {
					
					// Only the first entry of data.list is read. An empty list, or a missing list
					// or playerIds key, throws JSONException, which is sent to onError and returns
					// before onRequestComplete.
					JSONArray jList = response.getDataJSONObject().getJSONArray("list");
					JSONObject jPlayerNetworkIds = jList.getJSONObject(0).getJSONObject("playerIds");
					content = jPlayerNetworkIds.toString();
					
				} catch (JSONException e) {
					Log.e(TAG, "Cant get string value from response");
					mListener.onError(mErrorCode, "Cant get string value from response");
					return;
				}

				try {
					mListener.onRequestComplete(content);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying onRequestComplete listener", e);
					mListener.onError(mErrorCode,
							"Error notifying onRequestComplete listener");
				}
			} else {
				String error = response != null ? response.getDapiCallError() : "DAPI response is null";
				Log.e(TAG, "Dapi call request failed: " + error);
				mListener.onError(mErrorCode, error);
			}

		}
	}
	
	/**
	 * Maps every entry of data.list to a PlayerNetworkIds; an empty list yields an empty result
	 * list, not an error.
	 */
	private class PlayerNetworkIdGetResponseHandler implements
		ResponseListener<DAPIResponse> {
			private static final long serialVersionUID = 1L;
			private final SocialResponseListener<List<PlayerNetworkIds>> mListener;
			private final int mErrorCode;
			
			public PlayerNetworkIdGetResponseHandler(SocialResponseListener<List<PlayerNetworkIds>> listener, int errorCode) {
				mListener = listener;
				mErrorCode = errorCode;
			}
			
			@Override
			public void onError(int statusCode, String message, DAPIResponse errorResponse) {
				Log.e(TAG, "DAPIError: " + message);
				try {
					mListener.onError(mErrorCode, message);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying onError listener", e);
				}
			}

			@Override
			public void onSuccess(int responseCode, Header[] headers, DAPIResponse response) {
				List<PlayerNetworkIds> playerNetworkIds = new ArrayList<PlayerNetworkIds>();
				if (response != null && response.isSuccess()) {
					Log.d(TAG, "onsuccess, responseCode: " + responseCode);
					Log.d(TAG, "onsuccess, content: " + response);
					
					try {
				
						JSONArray jList = response.getDataJSONObject().getJSONArray("list");
						for (int i=0; i<jList.length(); i++) {
							JSONObject jNetworkId = jList.getJSONObject(i);
							String mPlayerId = jNetworkId.getString("playerId");
							
							PlayerNetworkIds mNetworks = new PlayerNetworkIds();
							
							JSONArray jNetworkIds = jNetworkId.getJSONArray("networkIds");
							// Each networkIds element adds snId mapped to zid. A repeated snId
							// keeps the last zid, so [{snId:"1",zid:"a"},{snId:"1",zid:"b"}]
							// leaves {"1":"b"}.
							for (int j=0; j<jNetworkIds.length(); j++) {
								JSONObject jSnId = jNetworkIds.getJSONObject(j);
								mNetworks.add(jSnId.getString("snId"), jSnId.getString("zid"));
							}

							mNetworks.setPlayerId(mPlayerId);
							playerNetworkIds.add(mNetworks);
						}
					} catch (JSONException e) {
						Log.e(TAG, "Cant get string value from response");
						mListener.onError(mErrorCode, "Cant get string value from response");
						return;
					}
					
					try {
						mListener.onRequestComplete(playerNetworkIds);
					} catch (Exception e) {
						Log.e(TAG, "Error notifying onRequestComplete listener", e);
						mListener.onError(mErrorCode,
								"Error notifying onRequestComplete listener");
					}
				} else {
					String error = response != null ? response.getDapiCallError() : "DAPI response is null";
					Log.e(TAG, "Dapi call request failed: " + error);
					mListener.onError(mErrorCode, error);
				}
			}
	}
	
	/**
	 * Result holder for one player: its player id plus a map, filled by add, from network key to
	 * id. Both fields are public and mutable. As a non-static inner class, it can only be
	 * instantiated through a PlayerId instance.
	 */
	public class PlayerNetworkIds {
		public Map<String, String> mPlayerNetwork = new HashMap<String, String>();
		public String mPlayerId;

		public void add(String network, String id) {
			// A second add for the same network replaces the earlier id.
			mPlayerNetwork.put(network,id);
		}

		public String getPlayerId() {
			return mPlayerId;
		}

		public void setPlayerId(String mPlayerId) {
			this.mPlayerId = mPlayerId;
		}
	}
	
}
