/*
 * Handles C2DM traffic in an IntentService: registration responses, incoming messages,
 * registration retries and taps on posted notifications. onHandleIntent dispatches each of these
 * by intent action to a handler that reports to PushNotificationManager.INSTANCE. Broadcast
 * receivers call runIntentInThisService, which takes a shared static partial wake lock before
 * starting the service, and onHandleIntent releases it in a finally block once the handler
 * returns. Registration ID, backoff and sender ID are read and written through C2DMRegistration. A
 * SERVICE_NOT_AVAILABLE registration error schedules a RETRY broadcast whose delay doubles on each
 * failure.
 */
package com.meldelix.sdk.push.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

import java.util.Arrays;

import org.json.JSONObject;

/**
     <service android:name="com.meldelix.sdk.push.c2dm.C2DMService" />
     <receiver android:name="com.meldelix.sdk.push.c2dm.C2DMRegistrationReceiver" android:permission="com.google.android.c2dm.permission.SEND">
         <intent-filter>
             <action android:name="com.google.android.c2dm.intent.REGISTRATION" />
         </intent-filter>
         <intent-filter>
             <action android:name="com.google.android.c2dm.intent.RECEIVE" />
         </intent-filter>
         <intent-filter >
             <action android:name="com.google.android.c2dm.intent.RETRY" />
         </intent-filter>

     </receiver>
 */
public class C2DMService extends IntentService {
    private static final String TAG = C2DMService.class.getSimpleName();

    /**
     * The only registration error that schedules an automatic retry; other errors are reported and
     * left alone.
     */
    private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    private static final String WAKELOCK_KEY = "C2DM_LIB";

    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_UNREGISTERED = "unregistered";

    /**
     * Extra keys in a received message: the JSON payload is required, while sender and collapse
     * key are optional.
     */
    private static final String BUNDLE_KEY_PAYLOAD = "payload";
    private static final String BUNDLE_KEY_FROM = "from";
    private static final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";

    private static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String INTENT_C2DM_REGISTRATION_RESPONSE = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String INTENT_C2DM_MESSAGE_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
    private static final String INTENT_RETRY_REGISTRATION = "com.google.android.c2dm.intent.RETRY";
    /**
     * Action used for taps on notifications this SDK posts, so they are routed back here instead
     * of to a C2DM receiver.
     */
    private static final String INTENT_NOTIFICATION_SELECTED = "com.meldelix.sdk.push.NOTIFICATION_SELECTED";
    private static final String INTENT_EXTRA_PUSH_APP_DATA = "pushAppData";

    /**
     * Static so the lock acquired in runIntentInThisService, which runs outside any service
     * instance, is the same one onHandleIntent releases.
     */
    private static PowerManager.WakeLock mWakeLock;

    public C2DMService() {
        super("C2DMService");
    }

    /**
     * Builds an explicit intent aimed at this service. The app data is stored as its toString(),
     * so didSelectNotification later receives only that string form, or null when none was given.
     */
    public static Intent getNotificationSelectedIntent(Context context, Object pushAppData) {
        Intent intent = new Intent();
        intent.setClassName(context, C2DMService.class.getName());
        intent.setAction(INTENT_NOTIFICATION_SELECTED);

        if (null != pushAppData) {
            intent.putExtra(INTENT_EXTRA_PUSH_APP_DATA, pushAppData.toString());
        }

        return intent;
    }

    public static PendingIntent getNotificationSelectedPendingIntent(Context context, Intent intent) {
        // The request code follows the app data, so notifications with different app data get
        // their own PendingIntent, and the current extras replace any held for the same code.
        String pushAppData = intent.getStringExtra(INTENT_EXTRA_PUSH_APP_DATA);
        // For example, a null app data string gives request code 0. Two different strings with
        // equal hash codes share one PendingIntent, and the later extras replace the earlier ones.
        int requestCode = (null != pushAppData) ? pushAppData.hashCode() : 0;
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Parses the "payload" extra as JSON into a PushNotificationMessage, adds the optional sender
     * ID and collapse key, and passes the message to the manager. A null bundle is ignored.
     */
    private void handleMessageReceived(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (null != bundle) {
            Log.v(TAG, "Bundle keys " + Arrays.toString(bundle.keySet().toArray()));
            try {
                if (!bundle.containsKey(BUNDLE_KEY_PAYLOAD)) {
                    // Thrown only to reach the catch below, so a missing payload is logged like
                    // any other parse failure.
                    throw new IllegalArgumentException("Bundle in C2DM message extra did not contain expected key " + BUNDLE_KEY_PAYLOAD);
                }

                JSONObject json = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));

                PushNotificationMessage pushNotificationMessage = PushNotificationMessage.parse(json);
                Log.v(TAG, "handleMessageReceived messageType " + pushNotificationMessage.getMessageType());

                if (bundle.containsKey(BUNDLE_KEY_FROM)) {
                    pushNotificationMessage.setFromSenderId(bundle.getString(BUNDLE_KEY_FROM));
                }

                if (bundle.containsKey(BUNDLE_KEY_COLLAPSE_KEY)) {
                    pushNotificationMessage.setCollapseKey(bundle.getString(BUNDLE_KEY_COLLAPSE_KEY));
                }

                PushNotificationManager.INSTANCE.didReceiveMessage(context, pushNotificationMessage);
            } catch (Exception e) {
                // Catches JSON errors, parse errors and anything thrown by didReceiveMessage, so
                // onHandleIntent still reaches its finally and releases the wake lock.
                Log.e(TAG, "Could not parse push notification data", e);
            }
        }
    }

    private void handleNotificationSelected(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String pushAppData = null;

        if ((null != bundle) && bundle.containsKey(INTENT_EXTRA_PUSH_APP_DATA)) {
            pushAppData = bundle.getString(INTENT_EXTRA_PUSH_APP_DATA);
        }

        // Called even when the tap carried no app data, in which case the manager receives null.
        PushNotificationManager.INSTANCE.didSelectNotification(pushAppData);
    }

    /**
     * Checks the extras in a fixed order: an "unregistered" extra wins over "error", and "error"
     * wins over success. A response with neither stores whatever registration_id it carries.
     */
    private void handleRegistrationResponse(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
        Log.d(TAG, "registrationId = " + registrationId +
                ", error = " + error +
                ", removed = " + removed);

        if (removed != null) {
            // Remember we are unregistered
            C2DMRegistration.clearRegistrationId(context);
            PushNotificationManager.INSTANCE.didUnregister(context);
        } else if (error != null) {
            C2DMRegistration.clearRegistrationId(context);

            // we are not registered, can try again
            Log.e(TAG, "Registration error " + error);

            PushNotificationManager.INSTANCE.didReceiveRegistrationError(context, error);

            // Registration failed
            if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
                // For example, a stored backoff of 30000 ms fires the retry 30 s from now and
                // stores 60000 ms for the next failure.
                long backoff = C2DMRegistration.getBackoff(context);

                Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);

                Intent retryIntent = new Intent(INTENT_RETRY_REGISTRATION);
                // Fixed request code 0 means each retry reuses one PendingIntent. AlarmManager.set
                // with it replaces any earlier pending retry alarm rather than adding another.
                PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);

                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME counts time since boot and does not wake a sleeping device, so
                // the retry may run later than the backoff.
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);

                // Next retry should wait longer.
                backoff *= 2;
                C2DMRegistration.setBackoff(context, backoff);
            }
        } else {
            C2DMRegistration.setRegistrationId(context, registrationId);

            // Registration succeeded, notify the push notification manager
            PushNotificationManager.INSTANCE.didRegisterForPushNotifications(context, registrationId);
        }
    }

    /**
     * Registers again with the sender ID stored by an earlier registration. Without one it only
     * logs, and nothing is retried.
     */
    private void handleRetryRegistration(Context context, Intent intent) {
        String senderId = C2DMRegistration.getSenderId(context);
        if (null != senderId) {
            Log.d(TAG, "Retrying C2DM registration");
            C2DMRegistration.register(context, senderId);
        } else {
            Log.e(TAG, "Could not retry registration as no sender ID was set. Make sure to call C2DMService.register first");
        }
    }

    /**
     * Since the broadcast intent is received in the main thread, we have to use a wakelock
     * and start a service, this functions helps with that. It will acquire a wake lock, set
     * the class of the intent to this service, call start on it and at the end of handling
     * the intent will release the wake lock.
     *
     */
    static void runIntentInThisService(Context context, Intent intent) {
        // Created lazily on the first broadcast, because receivers reach this static method before
        // any service instance exists.
        if (mWakeLock == null) {
            // This is called from BroadcastReceiver, there is no init.
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }

        // Acquired before startService so the device stays awake until onHandleIntent runs on the
        // worker thread.
        mWakeLock.acquire();
        // Makes the broadcast intent explicit for this service while keeping its C2DM action for
        // the dispatch in onHandleIntent.
        intent.setClassName(context, C2DMService.class.getName());
        context.startService(intent);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();

            // Actions other than these four are ignored, and the finally block below still runs.
            if (intent.getAction().equals(INTENT_C2DM_REGISTRATION_RESPONSE)) {
                handleRegistrationResponse(context, intent);
            } else if (intent.getAction().equals(INTENT_C2DM_MESSAGE_RECEIVED)) {
                handleMessageReceived(context, intent);
            } else if (intent.getAction().equals(INTENT_RETRY_REGISTRATION)) {
                handleRetryRegistration(context, intent);
            } else if (intent.getAction().equals(INTENT_NOTIFICATION_SELECTED)) {
                handleNotificationSelected(context, intent);
            }
        } finally {
            // Wake locks are reference-counted by default, so this single release pairs with one
            // acquire per runIntentInThisService call. The isHeld check covers intents, such as
            // notification taps, that started the service without acquiring the lock.
            if (null != mWakeLock) {
                // Release the power lock, so phone can get in deep sleep.
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
    }
}
