/*
 * Wraps a remote push-notification service reached through DAPIClient.call. Each public request
 * method builds a JSON argument object (in most of them a "platform" of "android" and the current
 * session's zid), names a remote method, and passes an anonymous DAPIResponseHandler whose parse
 * turns the response data into the type the caller's listener expects. The handler sends failed
 * calls and parse exceptions to the listener's onError, and parsed results to onSuccess. One
 * shared instance per process comes from getSharedInstance; its user session comes from the base
 * class for the current SNID and is refreshed by setSocialNetworkId. Exceptions thrown while
 * building arguments are caught, logged and reported to the listener's onError when a listener is
 * given.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/***************************
Meldelix Push Notification
*****************************/
public class PushNotification extends DAPIClient {

	public static final String TAG = PushNotification.class.getSimpleName();
	/**
	 * Created once by getSharedInstance with the first SNID passed in; later calls return this
	 * same object whatever SNID they pass, so switching networks goes through setSocialNetworkId.
	 */
	private static PushNotification mPushNotification = null;
	/**
	 * Its zid is sent with every request; it is replaced whenever setSocialNetworkId runs.
	 */
	private UserSession mUserSession = null;
	/**
	 * Read once at construction and sent only with contact registrations.
	 */
	private final String mClientId;
	/**
	 * Sent as "skuId" by addToContactList only while non-null; otherwise the key is left out.
	 */
	private String mMobileMasterGameId;
	/**
	 * Starts as the context's package name; used as the contact appId in removeFromContactList,
	 * and in addToContactList when no appId is given.
	 */
	private String mPackageName;

	/**
	 * Value sent as "filter" by getContactList and removeFromContactList; toString yields the wire
	 * value, for example GAME becomes "game".
	 */
	public enum FilterType {
		PRIMARY("primary"), GAME("game"), ALL("all");

		private String mName;

		FilterType(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * Permission group sent as "group"; toString yields the wire value, for example MARKETING
	 * becomes "marketing".
	 */
	public enum GroupType {
		MARKETING("marketing"), TRANSACTIONAL("transactional");

		private String mName;

		GroupType(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * Throws IllegalArgumentException when the base class has no session for snId, so
	 * getSharedInstance propagates it and leaves the singleton null, letting a later call try
	 * again.
	 */
	private PushNotification(Context context, SocialUtil.SNID snId) {
		super(context.getApplicationContext(), snId);
		mPackageName = context.getPackageName();

		mUserSession = this.getUserSession();
		this.mClientId = ClientIdUtil.getClientId(context);

		if (mUserSession == null) {
			throw new IllegalArgumentException(
					"Could not acquire user session based on SNID: " + snId);
		}
	}

	/**
	 * Only the exact string "on" maps to TRUE; "off", "ON" or any other text maps to FALSE, and a
	 * null argument throws NullPointerException.
	 */
	public static Boolean getPermissionAsBoolean(String permission) {
		return permission.equals("on") ? Boolean.TRUE : Boolean.FALSE;
	}

	public static String getPermissionString(boolean enabled) {
		return enabled ? "on" : "off";
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized PushNotification getSharedInstance(
			Context context, SocialUtil.SNID snid) {
		if (mPushNotification == null) {
			mPushNotification = new PushNotification(
					context.getApplicationContext(), snid);
		}
		return mPushNotification;
	}

	/**
	 * Registers a device token as a contact. With appId null or empty, appId becomes the package
	 * name and no "transport" key is sent; with appId "x", appId is "x" and transport is "gcm".
	 * The listener receives the response's "status" boolean, or null when that key is absent.
	 */
	public void addToContactList(String deviceToken, String udId,
			String appId, PushNotificationResponseListener<Boolean> listener) {
		JSONObject argsJSONObject = new JSONObject();
		JSONObject contactJSONObject = new JSONObject();
		try {
			if(TextUtils.isEmpty(appId)) {
				contactJSONObject.put("appId", mPackageName);
			} else {
			    contactJSONObject.put("appId", appId);
			}
			contactJSONObject.put("udId", udId);
			contactJSONObject.put("token", deviceToken);
			if (mMobileMasterGameId != null) {
				contactJSONObject.put("skuId", mMobileMasterGameId);
			}
			contactJSONObject.put("clientId", mClientId);
			// An explicit app id means the contact is registered over GCM
			if (!TextUtils.isEmpty(appId)) {
			    argsJSONObject.put("transport", "gcm");
			}
			argsJSONObject.put("platform", "android");
			argsJSONObject.put("contact", contactJSONObject);
			argsJSONObject.put("zid", mUserSession.mZid);
			call("pushNotification.addToContactList", argsJSONObject.toString(),
					new DAPIResponseHandler<Boolean>("registerToken", listener) {
						private static final long serialVersionUID = 1L;

						@Override
						public Boolean parse(String result) throws Exception {
							JSONObject obj = new JSONObject(result);
							if (obj.has("status")) {
								return Boolean.valueOf(obj.getBoolean("status"));
							} else {
								return null;
							}
						}

					});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call addToContactList", e);
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}

	}

	/**
	 * Fetches messages by id. parse maps null, "null" and "[]" all to null, so the listener never
	 * receives an empty array: "[]" gives null, while "[{…}]" gives a one-element array.
	 */
	public void get(String messageId,
			PushNotificationResponseListener<JSONArray> listener) {
		JSONObject argsJSONObject = new JSONObject();
		try {
			argsJSONObject.put("platform", "android");
			argsJSONObject.put("messageId", messageId);
			argsJSONObject.put("zid", mUserSession.mZid);
			call("pushNotification.get", argsJSONObject.toString(),
					new DAPIResponseHandler<JSONArray>("getMessage", listener) {
						private static final long serialVersionUID = 1L;

						@Override
						public JSONArray parse(String result) throws Exception {
							if (!"null".equals(result) && result != null
									&& !"[]".equals(result)) {
								return new JSONArray(result);
							} else {
								return null;
							}
						}
					});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call getMessage", e);
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}
	}

	/**
	 * A null type leaves out the "filter" key entirely rather than sending a default.
	 */
	public void getContactList(FilterType type,
			PushNotificationResponseListener<JSONObject> listener) {
		JSONObject argsJSONObject = new JSONObject();
		try {
			argsJSONObject.put("platform", "android");
			argsJSONObject.put("zid", mUserSession.mZid);
			if (type != null) {
				argsJSONObject.put("filter", type.toString());
			}
			call("pushNotification.getContactList", argsJSONObject.toString(),
					new DAPIResponseHandler<JSONObject>("getDeviceList",
							listener) {
						private static final long serialVersionUID = 1L;

						@Override
						public JSONObject parse(String result)
								throws Exception {
							// "null".equals is called first because it is safe on a null result;
							// the listener receives null for either form.
							if (!"null".equals(result) && result != null) {
								return new JSONObject(result);
							} else {
								return null;
							}
						}

					});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call getDeviceList", e);
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}
	}

	/**
	 * parse reads the nested "permission" object; if that key is missing, getJSONObject throws and
	 * the listener gets onError instead of an empty permission set.
	 */
	public void getPermissionList(
			PushNotificationResponseListener<PushNotificationPermissions> listener) {
		JSONObject argsJSONObject = new JSONObject();
		try {
			argsJSONObject.put("platform", "android");
			argsJSONObject.put("zid", mUserSession.mZid);
			call("pushNotification.getPermissionList",
					argsJSONObject.toString(),
					new DAPIResponseHandler<PushNotificationPermissions>(
							"getPermissionList", listener) {
						private static final long serialVersionUID = 1L;

						@Override
						public PushNotificationPermissions parse(String result)
								throws Exception {
							if (!"null".equals(result) && result != null) {
								return new PushNotificationPermissions(
										new JSONObject(result)
												.getJSONObject("permission"));
							} else {
								return null;
							}
						}

					});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call getPermissionList", e);
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}
	}

	/**
	 * The response data is ignored; on success the listener's onSuccess is called with null.
	 */
	public void remove(String messageId,
			PushNotificationResponseListener<Void> listener) {

		JSONObject argsJSONObject = new JSONObject();
		try {
			argsJSONObject.put("platform", "android");
			argsJSONObject.put("messageId", messageId);
			argsJSONObject.put("zid", mUserSession.mZid);
			call("pushNotification.remove", argsJSONObject.toString(),
					new DAPIResponseHandler<Void>("removeMessage", listener) {
						private static final long serialVersionUID = 1L;

						@Override
						public Void parse(String result) throws Exception {
							return null;
						}
					});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call removeMessage", e);
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}

	}

	/**
	 * Unlike addToContactList, the appId here is always the stored package name; there is no
	 * parameter to override it.
	 */
	public void removeFromContactList(String deviceToken, FilterType type,
			PushNotificationResponseListener<Boolean> listener) {

		JSONObject argsJSONObject = new JSONObject();
		JSONObject contactJSONObject = new JSONObject();
		try {
			contactJSONObject.put("appId", mPackageName);
			contactJSONObject.put("token", deviceToken);
			argsJSONObject.put("platform", "android");
			argsJSONObject.put("contact", contactJSONObject);
			argsJSONObject.put("zid", mUserSession.mZid);
			if (type != null) {
				argsJSONObject.put("filter", type.toString());
			}
			call("pushNotification.removeFromContactList",
					argsJSONObject.toString(),
					new DAPIResponseHandler<Boolean>("removeDeviceFromList",
							listener) {

						private static final long serialVersionUID = 1L;

						@Override
						public Boolean parse(String result) throws Exception {
							JSONObject obj = new JSONObject(result);
							if (obj.has("status")) {
								return Boolean.valueOf(obj.getBoolean("status"));
							} else {
								return null;
							}
						}

					});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call removeFromContactList", e);
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}

	}

	/**
	 * Sends a message to another user. No "platform" key is added. The sender snId depends only on
	 * the session class: an AnonUserSession sends "24", and any other session sends "18".
	 * messageType is sent as a string, so 5 becomes "5". The listener receives the raw response
	 * data string without parsing.
	 */
	public void send(int messageType, String receiverZId, SocialUtil.SNID receiverSNID,
			JSONObject messageBody,
			PushNotificationResponseListener<String> responseListener) {

		JSONObject argsJSONObject = new JSONObject();
		JSONObject senderJSONObject = new JSONObject();
		JSONObject receiverJSONObject = new JSONObject();

		
		try{
			senderJSONObject.put("zid", mUserSession.mZid);
			if(mUserSession instanceof AnonUserSession)
				senderJSONObject.put("snId", "24");
			else
				senderJSONObject.put("snId", "18");
			receiverJSONObject.put("zid", receiverZId);
			receiverJSONObject.put("snId", receiverSNID);
			argsJSONObject.put("messageType", String.valueOf(messageType));
			argsJSONObject.put("sender", senderJSONObject);
			argsJSONObject.put("receiver", receiverJSONObject);
			argsJSONObject.put("messageBody", messageBody);
			
			// Logs the full arguments, including messageBody, at info level.
			Log.i(TAG, "smac args: " + argsJSONObject.toString());
			
			call("pushNotification.send", argsJSONObject.toString(),
					new DAPIResponseHandler<String>("sendNotification",
							responseListener) {
						private static final long serialVersionUID = 1L;

						@Override
						public String parse(String result) throws Exception {
							return result;
						}
					});
		}catch (Exception e) {
			Log.e(TAG, "Unable to call sendNotification", e);
			if (responseListener != null) {
				responseListener.onError(e.getMessage());
			}
		}

	}

	/**
	 * true is sent as "on" and false as "off". parse reads back the "permission" field, so an
	 * echoed "on" gives TRUE. If the field is missing, the listener gets null.
	 */
	public void setAppLevelPermission(GroupType group, boolean permission,
			PushNotificationResponseListener<Boolean> responseListener) {
		JSONObject argsJSONObject = new JSONObject();
		try {
			argsJSONObject.put("platform", "android");
			argsJSONObject.put("zid", mUserSession.mZid);
			// A null group throws NullPointerException here; it is caught and logged, and the
			// listener's onError is called.
			argsJSONObject.put("group", group.toString());
			argsJSONObject.put("permission", getPermissionString(permission));
			call("pushNotification.setAppLevelPermission",
					argsJSONObject.toString(),
					new DAPIResponseHandler<Boolean>("setAppLevelPermission",
							responseListener) {
						private static final long serialVersionUID = 1L;

						@Override
						public Boolean parse(String result) throws Exception {
							JSONObject obj = new JSONObject(result);
							if (obj.has("permission")) {
								return PushNotification
										.getPermissionAsBoolean(obj
												.getString("permission"));
							} else {
								return null;
							}
						}

					});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call setAppLevelPermission", e);
			if (responseListener != null) {
				responseListener.onError(e.getMessage());
			}
		}
	}

	/**
	 * The listener receives the whole response data as a JSONObject; text that is not a JSON
	 * object ends in onError.
	 */
	public void setMessageLevelPermission(int messageType, boolean permission,
			PushNotificationResponseListener<JSONObject> responseListener) {
		JSONObject argsJSONObject = new JSONObject();
		try {
			argsJSONObject.put("platform", "android");
			argsJSONObject.put("zid", mUserSession.mZid);
			argsJSONObject.put("messageType", String.valueOf(messageType));
			argsJSONObject.put("permission", getPermissionString(permission));
			call("pushNotification.setMessageLevelPermission",
					argsJSONObject.toString(),
					new DAPIResponseHandler<JSONObject>(
							"setMessageLevelPermission", responseListener) {
						private static final long serialVersionUID = 1L;

						@Override
						public JSONObject parse(String result) throws Exception {
							return new JSONObject(result);
						}
					});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call setMessageLevelPermission", e);
			if (responseListener != null) {
				responseListener.onError(e.getMessage());
			}
		}

	}

	/**
	 * Passing null clears the id, so later registrations leave out "skuId".
	 */
	public void setMobileMasterGameId(String mobileMasterGameId) {
		mMobileMasterGameId = mobileMasterGameId;
	}

	/**
	 * A null name is ignored, and the previous value is kept.
	 */
	public void setPackageName(String packageName) {
		if (packageName != null) {
			mPackageName = packageName;
		}
	}

	/**
	 * Re-reads the session after the base class switches networks so that later requests carry the
	 * new zid. No null check happens here, so a missing session makes later request builders throw
	 * inside their try blocks, and the error reaches the listener's onError.
	 */
	@Override
	public void setSocialNetworkId(SocialUtil.SNID snId) {
		super.setSocialNetworkId(snId);
		mUserSession = this.getUserSession();
	}

	/**
	 * Same request shape as setAppLevelPermission but sent to the user-level method; a null group
	 * fails the same way, through the catch block.
	 */
	public void setUserLevelPermission(GroupType group, boolean permission,
			PushNotificationResponseListener<Boolean> responseListener) {
		JSONObject argsJSONObject = new JSONObject();
		try {
			argsJSONObject.put("platform", "android");
			argsJSONObject.put("zid", mUserSession.mZid);
			argsJSONObject.put("group", group.toString());
			argsJSONObject.put("permission", getPermissionString(permission));
			call("pushNotification.setUserLevelPermission",
					argsJSONObject.toString(),
					new DAPIResponseHandler<Boolean>("setUserLevelPermission",
							responseListener) {
						private static final long serialVersionUID = 1L;

						@Override
						public Boolean parse(String result) throws Exception {
							JSONObject obj = new JSONObject(result);
							if (obj.has("permission")) {
								return PushNotification
										.getPermissionAsBoolean(obj
												.getString("permission"));
							}
							return null;

						}
					});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call setUserLevelPermission", e);
			if (responseListener != null) {
				responseListener.onError(e.getMessage());
			}
		}
	}

	/**
	 * Adapts DAPI callbacks to a PushNotificationResponseListener; each request method supplies
	 * parse to convert the response's data string.
	 */
	private abstract class DAPIResponseHandler<T> implements
			ResponseListener<DAPIResponse> {

		private static final long serialVersionUID = 1L;

		private final PushNotificationResponseListener<T> mListener;
		private final String mMethodName;
		/**
		 * For example, the method name "registerToken" gives the tag
		 * "registerTokenDAPIResponseHandler".
		 */
		private final String HANDLER_TAG;

		public DAPIResponseHandler(String methodName,
				PushNotificationResponseListener<T> listener) {
			mMethodName = methodName;
			mListener = listener;
			HANDLER_TAG = mMethodName + "DAPIResponseHandler";
		}

		/**
		 * The response may be null here, so it is logged only when present; the numeric errorCode
		 * is dropped and only the message is passed on.
		 */
		@Override
		public void onError(int errorCode, String errorMessage,
				DAPIResponse response) {
			if (response != null) {
				Log.v(HANDLER_TAG, response.toString());
			}
			mListener.onError(errorMessage);
		}

		/**
		 * A transport-level success can still be a failed call: when isSuccess is false, the
		 * response's message goes to onError. Because the listener's onSuccess runs inside the
		 * try, an exception thrown by the listener itself is also caught and reported through
		 * onError.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				DAPIResponse response) {
			Log.v(HANDLER_TAG, response.toString());
			if (response.isSuccess()) {
				try {
					T result = parse(response.getData());
					mListener.onSuccess(result);
				} catch (Throwable th) {
					Log.e(HANDLER_TAG, "Failed to parse result", th);
					mListener.onError(th.getMessage());
				}
			} else {
				mListener.onError(response.getMsg());
			}
		}

		/**
		 * Receives response.getData(); returning null is allowed and is passed to onSuccess as is.
		 */
		public abstract T parse(String data) throws Exception;

	}

	/**
	 * Callback for every request method; onSuccess may receive null, depending on each method's
	 * parse.
	 */
	public interface PushNotificationResponseListener<T> {
		public void onError(String error);

		public void onSuccess(T result);
	}
}
