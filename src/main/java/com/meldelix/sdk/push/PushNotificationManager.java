package com.meldelix.sdk.push;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.helpshift.Helpshift;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.game.SimpleDialogManager;
import com.meldelix.helper.WozContextHelper;
import com.meldelix.notification.WozMessagingHelper;
import com.meldelix.sdk.notifications.NotificationCenter;
import com.meldelix.sdk.push.adm.ADMRegistration;
import com.meldelix.sdk.push.gcm.GCMRegistrationService;
import com.meldelix.wizardofoz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for push notification registration and delivery.
 */
public enum PushNotificationManager {
  INSTANCE;

  public static final String TAG = PushNotificationManager.class.getSimpleName();
  private static final String NOTIFICATION_CONFIG_PREF = "notification_config_pref";
  private static final String HAS_NOTIFICATION_PERMISSION_RATIONALE_DISPLAYED = "has_notification_permission_rationale_displayed";

  private final String PREFERENCE = "com.meldelix.sdk.push";
  private final String PREF_KEY_BASE_ASSET_URL = "base_asset_url";

  private Context mContext;
  private SocialUtil.SNID mSnid;
  private PushNotificationListener mNotificationListener;
  private boolean mIsInitialized = false;
  private final List<PushNotificationMessage> mQueuedNotifications = new ArrayList<PushNotificationMessage>();

  /**
   * Initialize the PushNotificationManager.
   * Must be called before registering for PNs or receiving PNs.
   *
   * @param context the Android Context
   * @param snid    the SNID whose session is used for push notifications
   */
  @Deprecated
  public void init(final Context context, final SocialUtil.SNID snid) {
    if (context == null) {
      throw new IllegalArgumentException("context and uniqueId cannot be null");
    }

    Log.d(TAG, "Initializing with snid: " + snid);
    // The application context is kept because this enum instance lives for the whole process.
    mContext = context.getApplicationContext();
    mSnid = snid;
    // Initialization succeeds only when a session already exists for the snid; otherwise every
    // method guarded by mIsInitialized logs and does nothing.
    mIsInitialized = UserSessionManager.getInstance(mContext).getSession(mSnid) != null;

    if (isNotificationEnabled(context)) {
      registerForPushNotifications(false);
    }
  }

  /**
   * @return the snid that is configured for this instance.
   */
  public SocialUtil.SNID getSnid() {
    if (!mIsInitialized) {
      Log.e(TAG, "Cannot return SNID, push manager is uninitialized");
    }
    return mSnid;
  }

  /**
   * Registers with ADM when that library is available, otherwise with GCM, using the sender id
   * from the string resources.
   *
   * @param useForce When true, this forces the device to re-register with the registration service to get a new
   *                 registration ID
   */
  public void registerForPushNotifications(boolean useForce) {
    if (!mIsInitialized) {
      Log.e(TAG, "Cannot return register PN, push manager is uninitialized");
      return;
    }

    if (WozMessagingHelper.INSTANCE.isADMLibraryAvailable()) {
      String registrationId = ADMRegistration.getRegistrationId(mContext);
      String senderId = mContext.getString(R.string.ADMSenderId);
      Log.d(TAG, "Registering for push notifications with sender id: " + senderId + " and force: " + useForce);

      // A saved ID is reused only when it is non-empty and was obtained for the current sender id;
      // changing the sender id resource forces a new registration.
      if (!useForce && !TextUtils.isEmpty(registrationId) &&
        senderId.equals(ADMRegistration.getSenderId(mContext))) {
        Log.d(TAG, "Using previously saved ADM registration ID: " + registrationId);
        didRegisterForPushNotifications(mContext, registrationId);
      } else {
        Log.d(TAG, "New registration");
        // Backoff is reset so a forced or new registration starts immediately instead of waiting
        // out a previous failure delay.
        ADMRegistration.resetBackoff(mContext);
        ADMRegistration.register(mContext, senderId);
      }
    } else {
      String registrationId = GCMRegistrationService.getRegistrationId(mContext);
      String senderId = mContext.getString(R.string.GCMSenderId);
      Log.d(TAG, "Registering for push notifications with sender id: " + senderId + " and force: " + useForce);

      if (!useForce && !TextUtils.isEmpty(registrationId) &&
        senderId.equals(GCMRegistrationService.getSenderId(mContext))) {
        Log.d(TAG, "Using previously saved GCM registration ID: " + registrationId);
        didRegisterForPushNotifications(mContext, registrationId);
      } else {
        Log.d(TAG, "New registration");
        GCMRegistrationService.resetBackoff(mContext);
        GCMRegistrationService.register(mContext, senderId);
      }
    }
  }

  /**
   * Call this before registering for PNs to deliver notifications
   *
   * @return true if PNs are enabled, false otherwise.
   */
  public boolean isNotificationEnabled(final Context context) {
    // From API 26 a single channel with importance NONE counts as notifications disabled, even
    // when the app-level switch is on.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (!mNotificationManager.areNotificationsEnabled()) {
        return false;
      }
      List<NotificationChannel> mChannelsList = mNotificationManager.getNotificationChannels();
      for (int i = 0; i < mChannelsList.size(); i++) {
        // This will check whether channels of the system related to the application
        // are enabled or disabled
        NotificationChannel notificationChannel = mChannelsList.get(i);
        if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
          return false;
        }
      }
      return true;
    }
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  /**
   * Checks if user had selected `Never Ask Again` for push permission btn
   * Will return false in scenario where permission request prompt is never displayed for user.
   *
   * @param context context of push manager.
   * @return true or false.
   */

  public boolean wasPermissionNeverAskSelected(Context context) {
    Activity activity = WozContextHelper.getMainActivity();
    //check if activity is not null.
    if (activity != null) {
      //check if app provisioned permission rational dialog to user.
      boolean hasDisplayedRationale = getHasRationaleDisplayed(context);
      boolean shouldShowRequestPermissionRationale = activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS);
      // The rationale flag is set once the app has shown its own explanation; after that, the
      // system reporting no rationale needed means the user blocked further prompts. Before any
      // prompt both are false and this returns false.
      return hasDisplayedRationale && !shouldShowRequestPermissionRationale;
    } else {
      return false;
    }
  }

  /**
   * Stores in preference if push permission rationale has been displayed.
   *
   * @param context context of push manager.
   */
  public static void setHasRationaleDisplayed(Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences(
      NOTIFICATION_CONFIG_PREF, Context.MODE_PRIVATE).edit();
    editor.putBoolean(HAS_NOTIFICATION_PERMISSION_RATIONALE_DISPLAYED, true);
    // apply() writes asynchronously, so a read right after this call on the same preferences still
    // sees the new value in memory.
    editor.apply();
  }


  /**
   * Returns if application has provisioned push notification permission rationale on-screen.
   *
   * @param context context of push manager.
   * @return true if rationale has been displayed and false otherwise.
   */

  public static boolean getHasRationaleDisplayed(Context context) {
    SharedPreferences settings = context.getSharedPreferences(
      NOTIFICATION_CONFIG_PREF, Context.MODE_PRIVATE);
    return settings.getBoolean(HAS_NOTIFICATION_PERMISSION_RATIONALE_DISPLAYED, false);
  }

  /**
   * Returns if runtime permission is supported by platform and current OS.
   *
   * @return true if runtime permission is supported and false otherwise.
   */
  public boolean isPermissionSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
  }

  /**
   * Invoke push permission flow.
   */
  public void showPermissionRequestDialog() {
    SimpleDialogManager.showRequestPermission(SimpleDialogManager.SystemPermissions.NOTIFICATION_PERMISSION.getValue(), true);
  }

  /**
   * Launch push settings directly
   *
   * @param context context of push manager.
   */
  public void launchSettingsForNotification(Context context) {
    Intent intent = new Intent();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      // Before API 26 the package and uid are passed under these literal extra keys instead of
      // Settings.EXTRA_APP_PACKAGE.
      intent.putExtra("app_package", context.getPackageName());
      intent.putExtra("app_uid", context.getApplicationInfo().uid);
    } else {
      intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setData(Uri.parse("package:" + context.getPackageName()));
    }

    // The intent carries no new-task flag, so a non-activity context may be rejected when starting
    // it.
    context.startActivity(intent);
  }

  /**
   * Check if device has registered for push notifications.
   *
   * @param context the Android Context
   * @return true if device has registered for push, false otherwise.
   */
  public boolean hasRegisteredForRemoteNotifications(Context context) {
    if (WozMessagingHelper.INSTANCE.isADMLibraryAvailable()) {
      return !TextUtils.isEmpty(ADMRegistration.getRegistrationId(context));
    } else {
      return !TextUtils.isEmpty(GCMRegistrationService.getRegistrationId(context));
    }
  }

  /**
   * Get the registration token for current running game
   *
   * @return Registration token string. Empty if the push manager is uninitialized.
   */
  public String getPNRegistrationToken() {
    if (!mIsInitialized) {
      Log.d(TAG, "Cannot return PN device token, push manager is uninitialized");
      return "";
    }
    if (WozMessagingHelper.INSTANCE.isADMLibraryAvailable()) {
      return ADMRegistration.getRegistrationId(mContext);
    } else {
      return GCMRegistrationService.getRegistrationId(mContext);
    }
  }

  /**
   * Register a listener to receive push notifications on.
   * Messages that arrive to this PushNotificationManager before a listener is registered
   * will be queued and dispatched to the listener when one is connected.
   *
   * @param listener the listener instance
   */
  public void registerNotificationListener(final PushNotificationListener listener) {
    // Assigning null removes the listener, and later messages are queued again.
    mNotificationListener = listener;

    // dispatch any queued messages to the newly registered listener
    if (mNotificationListener != null && !mQueuedNotifications.isEmpty()) {
      synchronized (mQueuedNotifications) {
        for (Iterator<PushNotificationMessage> iter = mQueuedNotifications.iterator(); iter.hasNext(); ) {
          PushNotificationMessage queuedMsg = iter.next();
          Log.d(TAG, "Notifying new listener of queued messages");
          if (queuedMsg != null) {
            mNotificationListener.onMessage(queuedMsg);
          }
          // Each queued message is removed after dispatch so it is delivered to at most one
          // listener; null entries are dropped without dispatch.
          iter.remove();
        }
      }
    }
  }

  /**
   * Called when the client has successfully registered for Push Notifications and
   * received its registration token.
   *
   * @param context       The Android context.
   * @param deviceTokenId The registration token, passed on to Helpshift and native code
   */
  public void didRegisterForPushNotifications(final Context context, final String deviceTokenId) {
    Log.d(TAG, "PushNotificationManager successfully received the registration token");
    //Send this setup to helpshift
    Helpshift.registerPushToken(deviceTokenId);
    //send out PN registration token to native.
    PushNotificationManager.nativePushTokenReceived(deviceTokenId);
  }

  /**
   * Called if we fail to receive the registration token.
   *
   * @param context The Android context.
   * @param error   The error message sent by the push notification provider service.
   */
  public void didReceiveRegistrationError(final Context context, final String error) {
    Log.d(TAG, "PushNotificationManager failed to receive the registration token");
    //send out PN failure to native.
    PushNotificationManager.nativePushTokenFailure(error);
  }

  /**
   * Called when the client has unregistered for Push Notifications.
   *
   * @param context The Android context.
   */
  public void didUnregister(final Context context) {
  }

  /**
   * Called when the client receives a message from the Push Notification Service with a payload
   * of {PushNotificationMessage}.
   *
   * @param context The Android context.
   * @param message The message received with a {PushNotificationMessage} payload.
   */
  public void didReceiveMessage(final Context context, final PushNotificationMessage message) {
    Log.d(TAG, "PushNotificationManager received notification message " + PushNotificationMessage.format(message));

    Map<String, Object> userInfo = new HashMap<String, Object>();
    userInfo.put("icon", 0);

    // The push title falls back to the app name when the payload has no "title".
    userInfo.put("titleText",
      message.getAppData().optString("title", context.getResources().getString(R.string.app_name)));

    userInfo.put("timeInSecs", 1);

    // Both of these use the "message" field of the push notification message.
    userInfo.put("contentText", message.getMessage());
    userInfo.put("tickerText", message.getMessage());
    userInfo.put("sendKey", message.getAppData().optString("sendkey"));
    userInfo.put("incentive", message.getAppData().optString("incentive"));
    String richPNImageString = "";
    String baseAssetUrl = getBaseAssetUrl();
    // optString returns "" for a missing key, so absent rich data takes the non-rich branch rather
    // than failing.
    String richPNLocalString = message.getAppData().optString("android_rich");
    if (!richPNLocalString.isEmpty()) {
      //Rich PN Image String
      if (baseAssetUrl.isEmpty()) {
        Log.d(TAG, "BaseAssetUrl is empty, using default CDN");
        // Any failure reading the app name metadata, including a missing key, is caught and leaves
        // the image string empty.
        try {
          String appName = context.getPackageManager().getApplicationInfo(context.getPackageName(),
            PackageManager.GET_META_DATA).metaData.getString("com.meldelix.game.AppName");
          // Only these two app names get a fallback host; any other name leaves the image string
          // empty.
          if (appName.equals("Wizard of Oz")) {
            richPNImageString = "https://assets-a.example/rich_pn/" + richPNLocalString;
          } else if (appName.equals("Wonka")) {
            richPNImageString = "https://assets-b.example/rich_pn/" + richPNLocalString;
          }
          Log.d(TAG, "Fallback Rich PN IMG: " + richPNImageString);
        } catch (Exception e) {
          Log.e(TAG, "BaseAssetUrl fallback failed");
        }
      } else {
        richPNImageString = baseAssetUrl + "/rich_pn/" + richPNLocalString;
        Log.d(TAG, "Rich PN IMG: " + richPNImageString);
      }
    } else {
      Log.d(TAG, "Non-Rich PN");
    }
    userInfo.put("richPNImage", richPNImageString);
    userInfo.put("subject", message.getAppData().optString("subject"));

    // The local notification is queued before the listener runs, so it appears whether or not a
    // listener is registered.
    NotificationCenter.queueNotification(context, userInfo);

    // Fire any associated event callbacks
    if (mNotificationListener != null) {
      Log.d(TAG, "PushNotificationManager invoking listener for " + message.getMessage());
      mNotificationListener.onMessage(message);
    } else {
      // Messages are queued under the same lock used when draining, so none is lost while a
      // listener is attached.
      synchronized (mQueuedNotifications) {
        Log.d(TAG, "Queueing received notification for message type " + message.getMessageType());
        mQueuedNotifications.add(message);
      }
    }
  }

  /**
   * Called when the user selects a push notification. Opens the app through its NOTIFICATION
   * action with the push's send key and incentive, as a tap on the notification that
   * didReceiveMessage queues does.
   *
   * @param pushAppData The app data of the selected push as a JSON string, or null when it had none.
   */
  public void didSelectNotification(final String pushAppData) {
    Log.d(TAG, "PushNotificationManager notification selected with app data " + pushAppData);
    Context context = WozContextHelper.INSTANCE.getApplicationContext();
    Intent intent = new Intent(context.getPackageName() + ".NOTIFICATION");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (pushAppData != null) {
      try {
        JSONObject appData = new JSONObject(pushAppData);
        intent.putExtra("sendKey", appData.optString("sendkey"));
        String incentive = appData.optString("incentive");
        if (!incentive.isEmpty()) {
          intent.putExtra("incentive", incentive);
        }
      } catch (JSONException e) {
        Log.e(TAG, "Could not parse selected notification app data", e);
      }
    }
    context.startActivity(intent);
  }

  private String getBaseAssetUrl() {
    // Before initialization mContext may be null, so no preferences are read and the empty URL
    // selects the fallback path.
    if (mIsInitialized) {
      final SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
      return preferences.getString(PREF_KEY_BASE_ASSET_URL, "");
    } else {
      return "";
    }
  }

  private static native void nativePushTokenReceived(String token);

  private static native void nativePushTokenFailure(String error);
}
