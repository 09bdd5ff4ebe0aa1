/*
 * Holds the details of a push notification and converts them to and from JSON payloads. parse
 * reads an incoming payload: text and badge come from the nested "android" object, message type
 * and user data come from top-level keys, and whatever top-level keys remain become app data.
 * format builds an outgoing payload with "vars", "android" and "ios" sections through the private
 * format helpers. Each platform section carries its own fields plus an "appData" object that
 * merges app data with message type and user data. JSON errors are logged rather than thrown, so
 * callers can receive partly filled results.
 */
package com.meldelix.sdk.push;

import android.os.Bundle;

import com.meldelix.core.util.Log;
import com.meldelix.notification.WozMessagingHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object containing the parsed details about a push notification.
 * 
 */
public class PushNotificationMessage {
	private static final String TAG = PushNotificationMessage.class.getSimpleName();
	
	//request
	private String mMessage;
	/**
	 * Defaults to 0. format always writes it, even when it was never set.
	 */
	private int mBadgeCount;
	/**
	 * Written as "expiry" in both platform sections, and 0 when never set. parse never reads it.
	 */
	private long mExpiry;
	private String mSound;
	private String miOSBundleIdFilter;
	private String mUdIdFilter;
	private String mClientIdFilter;
	private String mPackageNameFilter;
	// App specific data for client
	private JSONObject mAppData;
	// Variables for template of client
	private JSONObject mTemplateVariables;

	/**
	 * Written as "et" inside each platform's appData object, and read back from the top-level "et"
	 * by parse.
	 */
	private int mMessageType;
	private String mUserData;

	/**
	 * Only one input to isUsesGCM, which also checks whether the ADM library is available.
	 */
	private boolean usesGCM = true;

	/**
	 * Only the iOS section uses it, and it is written as the string "true" or "false" rather than
	 * a JSON boolean.
	 */
	private boolean useSandbox;
	/**
	 * Neither parse nor format reads or writes this field.
	 */
	private String mFromSenderId = null;	
	/**
	 * Only the Android section carries it, and only when it is non-null.
	 */
	private String mCollapseKey = null;
	
	/**
	 * Key of the nested object inside each platform section, not a top-level key.
	 */
	private static final String PAYLOAD_JSON_KEY_APP_DATA = "appData";
	
	private static final String PAYLOAD_JSON_KEY_TEMPLATE_VARS = "vars";
	
	private static final String PAYLOAD_JSON_KEY_IOS_PAYLOAD = "ios";
	
	private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_MESSAGE =	"message";
	private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_SOUND =	"sound";
	private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_BADGE_COUNT =	"badgeCount";
	private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_EXPIRY_IN_UTC_SECS =	"expiry";
	private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_SANDBOX =	"sandbox";
	private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_BUNDLE_ID_FILTER =	"bundleIdFilter";
	private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_CLIENTID_FILTER =	"clientIdFilter";
	private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_UDID_FILTER =	"udIdFilter";
	
	
	private static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
	
	private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_MESSAGE =	"message";
	private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_BADGE_COUNT =	"badgeCount";
	private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_COLLAPSE_KEY = "collapseKey";
	private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_PACKAGE_NAME_FILTER = "packageNameFilter";
	private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_UDID_FILTER =	"udIdFilter";
	private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_CLIENTID_FILTER =	"clientIdFilter";
	private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_EXPIRY_IN_UTC_SECS =	"expiry";
	private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT = "transport";
	
	/**
	 * parse reads these keys from an incoming "android" object. They differ from the request keys
	 * that formatAndroid writes ("message", "badgeCount").
	 */
	private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE =	"alert";
	private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
	private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
	private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE =	"badge";
	
	/**
	 * formatAndroid writes one of these two values under "transport", chosen by isUsesGCM.
	 */
	private static final String TRANSPORT_GCM = "gcm";
	private static final String TRANSPORT_ADM = "adm";

	/**
	 * Both platforms use the same "et"/"ud" keys for message type and user data in their appData.
	 */
	private static final String PAYLOAD_JSON_KEY_ANDROID_APPDATA_MESSAGE_TYPE = "et";
	private static final String PAYLOAD_JSON_KEY_ANDROID_APPDATA_USERDATA = "ud";
	private static final String PAYLOAD_JSON_KEY_IOS_APPDATA_MESSAGE_TYPE = "et";
	private static final String PAYLOAD_JSON_KEY_IOS_APPDATA_USERDATA = "ud";
		
	/**
	 * Make an empty message object. 
	 */
	public PushNotificationMessage() {
		
	}

	public PushNotificationMessage(Bundle bundle) throws JSONException {
		
	}
	
	/**
	 * Parse a notification payload into a message object.
	 * 
	 * @param json notification payload
	 * @return PushNotificationMessage representing payload
	 */
	public static PushNotificationMessage parse(JSONObject json)  {
	    // This object is returned even when parsing stops partway, so it keeps default values for
	    // any step that was not reached.
	    PushNotificationMessage message = new PushNotificationMessage();

	    try {
	    	// A null json throws here, outside the JSONException catch.
	    	Log.v(TAG, "PushNotificationMessage::parse json " + json.toString());
	    	// Throws JSONException when "android" is missing or is not an object. In that case the
	    	// message stays empty, the badge stays 0 and app data stays null.
	    	JSONObject pnsPayload = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
	    	// optString gives "" when "alert" is absent, so the message is never null after this
	    	// step.
	    	message.setMessage(pnsPayload.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE));	    	
	        message.setBadgeCount(pnsPayload.optInt(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE, 0));
	        // The removals change the caller's object. Once "android", "et" and "ud" are gone, the
	        // keys left over become app data. For example,
	        // {"android":{"alert":"Hi","badge":2},"et":3,"ud":"x","k":"v"} yields message "Hi",
	        // badge 2, type 3, user data "x" and app data {"k":"v"}.
	        json.remove(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
	    	message.setMessageType(json.optInt(PAYLOAD_JSON_KEY_ANDROID_APPDATA_MESSAGE_TYPE, 0));
	    	json.remove(PAYLOAD_JSON_KEY_ANDROID_APPDATA_MESSAGE_TYPE);
	    	// When "ud" is absent this stores "" rather than null, so a later format writes
	    	// "ud":"" into appData.
	    	message.setUserData(json.optString(PAYLOAD_JSON_KEY_ANDROID_APPDATA_USERDATA));
	    	json.remove(PAYLOAD_JSON_KEY_ANDROID_APPDATA_USERDATA);
	    	// The same JSONObject the caller passed in, already stripped, becomes the app data.
	    	message.setAppData(json);
	            
	    } catch(JSONException e) {
	    	Log.e(TAG, "error parsing", e);
	    }
	    
	    return message;
	}

	/**
	 * Format a message object into a JSON notification payload.
	 * 
	 * @param message to format
	 * @return JSON payload
	 */
	public static JSONObject format(PushNotificationMessage message) {
		JSONObject jsonResult = new JSONObject();
		try {
			// Returns null when no template variables were set. org.json removes a key that is put
			// with a null value, so "vars" is then left out.
			JSONObject varPayload	= formatVars(message);
			JSONObject pnsPayload = formatAndroid(message);
			JSONObject ios = formatIOS(message);
			jsonResult.put(PAYLOAD_JSON_KEY_TEMPLATE_VARS, varPayload);
			jsonResult.put(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD, pnsPayload);
			jsonResult.put(PAYLOAD_JSON_KEY_IOS_PAYLOAD, ios);
			Log.v(TAG, "PushNotificationMessage:format " + jsonResult);
		} catch (JSONException e) {
			// A failure leaves jsonResult holding only the sections put before the exception.
			Log.e(TAG, "Unable to format exception", e);
		}
		
		return jsonResult;
	}	



	/**
	 * @return the message
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.mMessage = message;
	}

	/**
	 * @return the badgeCount
	 */
	public int getBadgeCount() {
		return mBadgeCount;
	}

	/**
	 * @param badgeCount the badgeCount to set
	 */
	public void setBadgeCount(int badgeCount) {
		this.mBadgeCount = badgeCount;
	}

	/**
	 * Get the expiry.
	 * 
	 * @return the expiry
	 */
	public long getExpiry() {
		return mExpiry;
	}

	/**
	 * Set the expiry.
	 * 
	 * @param expiry the expiry to set
	 */
	public void setExpiry(long expiry) {
		this.mExpiry = expiry;
	}

	/**
	 * Get the sound.
	 * 
	 * @return the sound
	 */
	public String getSound() {
		return mSound;
	}

	/**
	 * Set the sound.
	 * 
	 * @param sound the sound to set
	 */
	public void setSound(String sound) {
		this.mSound = sound;
	}

	/**
	 * @return the iOSBundleIdFilter
	 */
	public String getIOSBundleIdFilter() {
		return miOSBundleIdFilter;
	}

	/**
	 * @param bundleIdFilter the bundleIdFilter to set
	 */
	public void setIOSBundleIdFilter(String bundleIdFilter) {
		this.miOSBundleIdFilter = bundleIdFilter;
	}

	/**
	 * @return the udIdFilter
	 */
	public String getUdIdFilter() {
		return mUdIdFilter;
	}

	/**
	 * @param udIdFilter the udIdFilter to set
	 */
	public void setUdIdFilter(String udIdFilter) {
		this.mUdIdFilter = udIdFilter;
	}

	/**
	 * @return the packageNameFilter
	 */
	public String getPackageNameFilter() {
		return mPackageNameFilter;
	}

	/**
	 * @param packageNameFilter the packageNameFilter to set
	 */
	public void setPackageNameFilter(String packageNameFilter) {
		this.mPackageNameFilter = packageNameFilter;
	}

	/**
	 * @return the clientIdFilter
	 */
	public String getClientIdFilter() {
		return mClientIdFilter;
	}

	/**
	 * @param clientIdFilter the clientIdFilter to set
	 */
	public void setClientIdFilter(String clientIdFilter) {
		this.mClientIdFilter = clientIdFilter;
	}

	/**
	 * @return the message type
	 */
	public int getMessageType() {
		return mMessageType;
	}

	/**
	 * @param messageType the message type to set
	 */
	public void setMessageType(int messageType) {
		this.mMessageType = messageType;
	}

	/**
	 * Replaces the object that addVarData adds to, so later addVarData calls go into this
	 * instance.
	 */
	public void setTemplateVariables(JSONObject templateVariables) {
		mTemplateVariables = templateVariables;
	}
	
	public JSONObject getTemplateVariables() {
		return mTemplateVariables;
	}

	/**
	 * @return the mAppData
	 */
	@Deprecated
	public JSONObject getAppData() {
		// Returns the live object, so changes made by the caller show up in later format output.
		return mAppData;
	}

	/**
	 * @param appData the mAppData to set
	 */
	@Deprecated
	public void setAppData(JSONObject appData) {
		this.mAppData = appData;
	}
	
	/**
	 * @return the userData
	 */
	public String getUserData() {
		return mUserData;
	}

	/**
	 * @param userData the userData to set
	 */
	public void setUserData(String userData) {
		this.mUserData = userData;
	}

	/**
	 * The fromSenderId of the Push Notification Server
	 * in case there are multiple servers.
	 * @return the fromSenderId
	 */
	public String getFromSenderId() {
		return mFromSenderId;
	}

	/**
	 * Set the fromSenderId, in case there are multiple PNS servers.
	 * @param fromSenderId the fromSenderId to set
	 */
	public void setFromSenderId(String fromSenderId) {
		this.mFromSenderId = fromSenderId;
	}

	/**
	 * @return the collapse key
	 */
	public String getCollapseKey() {
		return mCollapseKey;
	}

	/**
	 * @param collapseKey the collapse key to set
	 */
	public void setCollapseKey(String collapseKey) {
		this.mCollapseKey = collapseKey;
	}

	/**
	 * Puts a String value. Failures, such as a null key, are logged and dropped instead of being
	 * thrown.
	 */
	private void addKeyValue(JSONObject jsonObject, String key, String value) {
		try {
			jsonObject.put(key, value);
		} catch (JSONException e) {
			//log the error
			Log.e(TAG, "Unable to set '" + value + "' on key '" + key + "' for object '" + jsonObject + "': " + e.getMessage());
		}
	}
	/**
	 * Creates the template variable object on first use. A repeated key overwrites the earlier
	 * value.
	 */
	public void addVarData(String key, String value) {
		if (mTemplateVariables == null) {
			mTemplateVariables = new JSONObject();
		}
		
		addKeyValue(mTemplateVariables, key, value);
	}

	/**
	 * Creates app data on first use. A repeated key overwrites the earlier value. For keys "et" or
	 * "ud", the format helpers replace the value with message type or user data.
	 */
	public void addAppData(String key, String value) {
		if (mAppData == null) {
			mAppData = new JSONObject();
		}
		
		addKeyValue(mAppData, key, value);
	}

	public boolean isUsesGCM() {
		// True only when the ADM library is reported unavailable and the flag is set. While ADM is
		// available, setUsesGCM(true) still gives false, so the transport becomes "adm".
		return !WozMessagingHelper.INSTANCE.isADMLibraryAvailable() && usesGCM;
	}

	public void setUsesGCM(boolean usesGCM) {
		this.usesGCM = usesGCM;
	}

	public boolean isUseSandbox() {
		return useSandbox;
	}

	public void setUseSandbox(boolean useSandbox) {
		this.useSandbox = useSandbox;
	}


	/**
	 * Builds the "ios" section. Message, sound and the three filters appear only when non-null,
	 * while badge, sandbox and expiry are always written. Package name filter and collapse key are
	 * not included.
	 */
	private static JSONObject formatIOS(PushNotificationMessage message) {
		JSONObject pnsPayload = new JSONObject();

		try {
			if (message.getMessage() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_IOS_REQUEST_MESSAGE, message.getMessage());
			}

			pnsPayload.put(PAYLOAD_JSON_KEY_IOS_REQUEST_BADGE_COUNT, message.getBadgeCount());

			if (message.getSound() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_IOS_REQUEST_SOUND, message.getSound());
			}

			pnsPayload.put(PAYLOAD_JSON_KEY_IOS_REQUEST_SANDBOX, Boolean.toString(message.isUseSandbox()));

			pnsPayload.put(PAYLOAD_JSON_KEY_IOS_REQUEST_EXPIRY_IN_UTC_SECS, message.getExpiry());

			if (message.getIOSBundleIdFilter() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_IOS_REQUEST_BUNDLE_ID_FILTER, message.getIOSBundleIdFilter());
			}

			if (message.getUdIdFilter() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_IOS_REQUEST_UDID_FILTER, message.getUdIdFilter());
			}

			if (message.getClientIdFilter() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_IOS_REQUEST_CLIENTID_FILTER, message.getClientIdFilter());
			}
			pnsPayload.put(PAYLOAD_JSON_KEY_APP_DATA, formatIOSAppData(message));

		} catch (JSONException e) {
			Log.e(TAG,"error formatting android data ", e);
		}
		return pnsPayload;
	}
	/**
	 * Builds the "android" section. Message, collapse key and the three filters appear only when
	 * non-null, while badge, expiry and transport are always written. Sound, sandbox and bundle id
	 * filter are not included.
	 */
	private static JSONObject formatAndroid(PushNotificationMessage message) {
		JSONObject pnsPayload = new JSONObject();

		try {
			if (message.getMessage() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_MESSAGE, message.getMessage());
			}

			pnsPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_BADGE_COUNT, message.getBadgeCount());

			if (message.getCollapseKey() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_COLLAPSE_KEY, message.getCollapseKey());
			}

			if (message.getPackageNameFilter() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_PACKAGE_NAME_FILTER, message.getPackageNameFilter());
			}

			if (message.getUdIdFilter() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_UDID_FILTER, message.getUdIdFilter());
			}

			if (message.getClientIdFilter() != null) {
				pnsPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_CLIENTID_FILTER, message.getClientIdFilter());
			}

			pnsPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_EXPIRY_IN_UTC_SECS, message.getExpiry());

			// Writes "adm" first and overwrites it with "gcm" when isUsesGCM holds, so the key
			// always exists before the log line reads it back with get.
			pnsPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT, TRANSPORT_ADM);
			if (message.isUsesGCM()) {
				pnsPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT, TRANSPORT_GCM);
			}
			Log.d(TAG, "Android Transport is set to " + pnsPayload.get(PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT));

			pnsPayload.put(PAYLOAD_JSON_KEY_APP_DATA, formatAndroidAppData(message));

		} catch (JSONException e) {
			Log.e(TAG,"error formatting android data ", e);
		}
		return pnsPayload;
	}

	/**
	 * Returns the message's own template variable object, not a copy.
	 */
	private static JSONObject formatVars(PushNotificationMessage message) {
		Log.d(TAG, "PushNotificationMessage vars is " + (message.getTemplateVariables() == null ? "<null>" : message.getTemplateVariables().toString()));
		return message.getTemplateVariables();
	}
	
	/**
	 * Copies each app data key, then writes "et" and "ud" last so they replace same-named app data
	 * keys. For example, app data {"a":1,"et":"x"} with type 5 gives {"a":1,"et":5}.
	 */
	private static JSONObject formatAndroidAppData(PushNotificationMessage message) {
		JSONObject appdata = new JSONObject();		
		
		try {
			Log.d(TAG, "PushNotificationMessage appData is " + (message.getAppData() == null ? "<null>" : message.getAppData().toString()));
			if (message.getAppData() != null) {
				Iterator<String> iter = message.getAppData().keys();
				while (iter.hasNext()) {
					String key = iter.next();
					appdata.put(key, message.getAppData().get(key));
				}
			}
			appdata.put(PAYLOAD_JSON_KEY_ANDROID_APPDATA_MESSAGE_TYPE, message.getMessageType());
			// "ud" is left out when user data is null. A message from parse holds "" at minimum,
			// so it always gets "ud".
			if (message.getUserData() != null)
				appdata.put(PAYLOAD_JSON_KEY_ANDROID_APPDATA_USERDATA, message.getUserData());
			
		} catch (JSONException e) {
			Log.e(TAG,"error formatting android data ", e);
		}
		return appdata;
	}
	
	/**
	 * Builds the same content as formatAndroidAppData, as a separate object, so the two sections
	 * do not share a JSONObject.
	 */
	private static JSONObject formatIOSAppData(PushNotificationMessage message) {
		JSONObject appdata = new JSONObject();		
		
		try {
			Log.d(TAG, "PushNotificationMessage appData is " + (message.getAppData() == null ? "<null>" : message.getAppData().toString()));
			if (message.getAppData() != null) {
				Iterator<String> iter = message.getAppData().keys();
				while (iter.hasNext()) {
					String key = iter.next();
					appdata.put(key, message.getAppData().get(key));
				}
			}			
			appdata.put(PAYLOAD_JSON_KEY_IOS_APPDATA_MESSAGE_TYPE, message.getMessageType());
			if (message.getUserData() != null)
				appdata.put(PAYLOAD_JSON_KEY_IOS_APPDATA_USERDATA, message.getUserData());
			
		} catch (JSONException e) {
			Log.e(TAG,"error formatting android data ", e);
		}
		return appdata;
	}

	
}
