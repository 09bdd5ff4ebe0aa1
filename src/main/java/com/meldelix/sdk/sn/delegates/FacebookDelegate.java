/*
 * Connects to Facebook through FacebookWrapper, maps the Facebook user ID to a zid through
 * MiSocial, and keeps a FacebookUserSession in the shared session manager. connectToSN must run
 * first: it sets mFBWrapper, which authorizeCallback, disconnectFromSN and
 * sendRequestToFriendsWithSnuids depend on. It also registers a listener that copies refreshed
 * tokens into the stored session. Failures reach callers through listener callbacks: 405 when the
 * zid lookup fails, 418 when a friend request fails. A 406 login error triggers a disconnect
 * followed by a fresh connect.
 */
package com.meldelix.sdk.sn.delegates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.Cache;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.snwrappers.FacebookWrapper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class FacebookDelegate extends SocialNetworkDelegate {
	private static final String TAG = "FacebookDelegate";

	@SuppressWarnings(value = { "deprecation" })
	private FacebookWrapper mFBWrapper;

	/**
	 * Rebuilt on every connect; it pushes a refreshed token and expiry time into whatever Facebook
	 * session the manager holds at that moment.
	 */
	private FacebookWrapper.FaceBookTokenUpdateListener mFbTokenUpdateListner;

	public FacebookDelegate(Activity activity, Context context, UserSessionManager sessionManager, Cache cache) {
		super(activity, context, sessionManager, cache);
	}

	/**
	 * If no Facebook session exists when a token arrives, the update is silently dropped.
	 */
	private void initializeFacebookTokenUpdater() {
		mFbTokenUpdateListner = new FacebookWrapper.FaceBookTokenUpdateListener() {
			public void onTokenUpdated(String token, long expTime) {
				FacebookUserSession session = (FacebookUserSession) m_sessionManager.getSession(SocialUtil.SNID.Facebook);

				if (null != session) {
					session.update(token, expTime);
				}
			}
		};
	}

	/**
	 * Forwards the activity result of the login flow to the wrapper. Before the first connectToSN
	 * there is no wrapper, and the result is ignored.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (null != mFBWrapper) {
			mFBWrapper.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Logs in, looks up the zid for the Facebook user ID, makes sure a session exists, and reports
	 * the zid. Permissions are null when extras are absent or lack the "permissions" key.
	 */
	public void connectToSN(final String appId, Bundle extras, final SocialUtil.SocialResponseListener<String> connectListener) {
		initializeFacebookTokenUpdater();
		String[] permissions = null;
		if (extras != null) {
			permissions = extras.getStringArray("permissions");
		}
		mFBWrapper = FacebookWrapper.getInstance(m_context, appId);
		mFBWrapper.login(m_activity, permissions, new SocialUtil.SocialResponseListener<Integer>() {
			@SuppressWarnings("synthetic-access")
			public void onRequestComplete(Integer responseCode) {
				try {
					// The zid lookup runs only after the wrapper reports a successful login,
					// because it needs the wrapper's user ID.
					MiSocial.getZidOnSN(SocialUtil.SNID.Facebook, mFBWrapper.getUserId(), new SocialUtil.SocialResponseListener<String>() {
						public void onRequestComplete(String zid) {
							if (!TextUtils.isEmpty(zid)) {
								FacebookUserSession session = (FacebookUserSession) m_sessionManager
										.getSession(SocialUtil.SNID.Facebook);
								// An existing session is kept as it is. Only a new one is built
								// from the wrapper's current token and expiry; after that the
								// token listener keeps it up to date.
								if (session == null) {
									// Valid zid, add a session if none exists
									session = new FacebookUserSession(zid, MiSocial.getInstance().getZLiveAppId(),
											mFBWrapper.getUserId(), mFBWrapper.getAccessToken(), mFBWrapper
													.getAccessTokenExpTime());
									m_sessionManager.addSession(SocialUtil.SNID.Facebook, session);
								}

								mFBWrapper.addTokenUpdateListener(mFbTokenUpdateListner);
								connectListener.onRequestComplete(zid);
							} else {
								// A null or empty zid is treated the same as a failed lookup and
								// reported as 405.
								connectListener.onError(405, "MiSocial Login to SN failed to get the zid");
							}
						}

						public void onError(int errorCode, String errorMessage) {
							connectListener.onError(405, "MiSocial Login to SN failed to get the zid");
						}
					});
				} catch (Exception e) {
					// Catches exceptions thrown directly by the lookup call or by getUserId, and
					// reports them as the same 405 failure.
					Log.e(TAG, e.getMessage(), e);
					
					connectListener.onError(405, "MiSocial Login to SN failed to get zid");
				}
			}

			public void onError(int errorCode, String errorMessage) {
				// A 406 from login is retried once through MiSocial: disconnect, then connect
				// again with the same app ID and listener. The caller therefore gets a single
				// final callback from the reconnect.
				if (errorCode == 406) {
					// On 406, disconnect and connect again
					MiSocial.disconnectFromSN(SocialUtil.SNID.Facebook, new SocialUtil.SocialResponseListener<Integer>() {
						public void onRequestComplete(Integer responseCode) {
							MiSocial.connectToSN(m_activity, SocialUtil.SNID.Facebook, appId, connectListener);
						}

						public void onError(int errorCode, String errorMessage) {
							connectListener.onError(errorCode, errorMessage);
						}
					});
				} else {
					connectListener.onError(errorCode, errorMessage);
				}
			}
		});
	}

	/**
	 * Throws if connectToSN never ran. The stored session is deleted only after logout succeeds,
	 * so a failed logout leaves it in place.
	 */
	public void disconnectFromSN(final SocialUtil.SocialResponseListener<Integer> disconnectListener) throws InvalidParameterException {
		if (null == mFBWrapper) {
			throw new InvalidParameterException("Not connected to Fb - cannot disconnect if not connected");
		}

		mFBWrapper.logout(new SocialUtil.SocialResponseListener<Integer>() {
			public void onRequestComplete(Integer responseCode) {
				// Remove session from session manager
				m_sessionManager.deleteSession(SocialUtil.SNID.Facebook);
				disconnectListener.onRequestComplete(responseCode);
			}

			public void onError(int errorCode, String errorMessage) {
				disconnectListener.onError(errorCode, errorMessage);
			}
		});
	}

	public void sendRequestToFriendsWithSnuids(final JSONArray snuidFriends, final String message, final String title,
			final Bundle optionalArgs, final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> requestListener)
			throws InvalidParameterException {
		// A missing flag reads as false. The flag is removed from the caller's bundle, so the
		// remaining arguments go to the dialog without it.
		boolean useSuggestedFriends = false;
		if (null != optionalArgs) {
			useSuggestedFriends = optionalArgs.getBoolean("useSuggestedFriends");
			optionalArgs.remove("useSuggestedFriends");
		}

		// Needs both a wrapper and a valid Facebook session; otherwise the listener immediately
		// gets 418 and no dialog is shown.
		if ((null != mFBWrapper) && mFBWrapper.hasValidSession()) {
			final ArrayList<Friend> friends = new ArrayList<Friend>();

			// Each snuid becomes a Friend with a null first field. Entries that throw
			// JSONException are logged and skipped, so the list can be shorter than the input
			// array.
			for (int i = 0; i < snuidFriends.length(); i++) {
				try {
					friends.add(new Friend(null, snuidFriends.getString(i)));
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);

					// Bad snuids are logged and left out of the list
				}
			}

			// The dialogs are shown on the UI thread through runOnUiThread. Exceptions thrown
			// there are reported to the listener as 418 from that thread.
			if (useSuggestedFriends) {
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mFBWrapper.presentRequestDialogWithSuggestedFriends(m_activity, friends, message, title,
									optionalArgs, requestListener);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							
							requestListener.onError(418, e.getMessage());
						}
					}
				});
			} else {
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mFBWrapper.presentRequestDialogToFriends(m_activity, friends, message, title,
									optionalArgs, requestListener);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							
							requestListener.onError(418, e.getMessage());
						}
					}
				});
			}
		} else {
			requestListener.onError(418,
					"User not connected to facebook - call connect to SN with snid " + SocialUtil.SNID.Facebook);
		}
	}
}
