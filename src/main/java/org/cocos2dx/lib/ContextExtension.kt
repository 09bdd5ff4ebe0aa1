/*
 * Extension properties on Context look up Android system services with getSystemService and a safe
 * cast, so a missing or mismatched service gives null rather than an exception. The state checks
 * (foreground, asleep, locked, fullscreen input) build on these lookups and report false whenever
 * a service or its data is unavailable. Nothing is cached, so each read queries the system again.
 * The functions at the end expose the same values under explicit JVM names.
 */
package org.cocos2dx.lib

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

private const val TAG = "ContextExtension"

val Context.activityManager: ActivityManager?
    get() = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

val Context.alarmManager: AlarmManager?
    get() = getSystemService(Context.ALARM_SERVICE) as? AlarmManager

val Context.audioManager: AudioManager?
    get() = getSystemService(Context.AUDIO_SERVICE) as? AudioManager

/**
 * Each property falls back to its own default when getProperty returns null; for example, a rate
 * of "48000" with no frame count gives (48000, 192). A non-numeric string makes toInt throw, and
 * then the catch discards both values and returns the fallback pair.
 */
val Context.audioSampleRateAndFramesPerBuffer: Pair<Int, Int>
    get() {
        fun fallback(): Pair<Int, Int> {
            return Pair(44100, 192)
        }

        try {
            val manager = audioManager
            val audioSampleRate =
                manager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toInt() ?: 44100
            val audioFramesPerBuffer =
                manager?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toInt() ?: 192
            return Pair(audioSampleRate, audioFramesPerBuffer)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to parse audio properties", e)
        }
        return fallback()
    }

val Context.clipboardManager: ClipboardManager?
    get() = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

val Context.connectivityManager: ConnectivityManager?
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

val Context.notificationService: NotificationManager?
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

val Context.powerManager: PowerManager?
    get() = getSystemService(Context.POWER_SERVICE) as? PowerManager

val Context.sensorManager: SensorManager?
    get() = getSystemService(Context.SENSOR_SERVICE) as? SensorManager

val Context.telephonyManager: TelephonyManager?
    get() = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

val Context.vibrator: Vibrator?
    get() = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

/**
 * Reads the same service as vibrator; vibratorServiceOf below goes through this property.
 */
val Context.vibratorService: Vibrator?
    get() = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

val Context.wifiManager: WifiManager?
    get() = getSystemService(Context.WIFI_SERVICE) as? WifiManager

val Context.windowManager: WindowManager?
    get() = getSystemService(Context.WINDOW_SERVICE) as? WindowManager

val Context.isAndroidEmulator: Boolean
    get() {
		Log.d(TAG, "model=" + Build.MODEL)
		Log.d(TAG, "product=" + Build.PRODUCT)
        // A null PRODUCT makes the let yield null, which the return turns into false.
        // "sdk_gphone_x86" matches through "sdk_", while a name merely containing "sdk" without an
        // underscore, other than exactly "sdk", does not.
        val isEmulator = Build.PRODUCT?.let { product ->
            product == "sdk" || product.contains("_sdk") || product.contains("sdk_")
        }
		// Model, product and result are logged at debug level on every read.
		Log.d(TAG, "isEmulator=" + isEmulator)
        return isEmulator ?: false
    }

/**
 * The process name must equal packageName exactly, so a process whose name differs, such as one
 * with a suffix, never counts. A null manager, null list or empty list all give false.
 */
val Context.isAppInForeground: Boolean
    get() = activityManager?.let { activityManager ->
        activityManager.runningAppProcesses?.let { runningAppProcesses ->
            if (runningAppProcesses.isNotEmpty()) {
                runningAppProcesses.any { info ->
                    info.processName == packageName && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }
            } else {
                false
            }
        }
    } ?: false

/**
 * Without a PowerManager the device is reported awake.
 */
val Context.isDeviceAsleep: Boolean
    get() = powerManager?.let { powerManager ->
        !powerManager.isInteractive
    } ?: false

val Context.isDeviceLocked: Boolean
    get() = (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isDeviceLocked ?: false

val Context.isFullscreenMode: Boolean
    get() = (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.isFullscreenMode ?: false

val Context.isLowLatencySupported: Boolean
    get() = packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)

/**
 * apply runs on the nullable manager, so each branch uses this?. and does nothing when the service
 * is missing. Hiding uses the view's window token, which is null when view is null.
 */
fun Context.showSoftInput(view: View?, show: Boolean, flags: Int) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager).apply {
        if (show) {
            this?.showSoftInput(view, flags)
        } else {
            this?.hideSoftInputFromWindow(view?.windowToken, flags)
        }
    }
}

/**
 * Catching Throwable turns any failure, such as no activity matching the intent, into a logged
 * false instead of a crash.
 */
fun Context.startActivitySafe(intent: Intent): Boolean = try {
    startActivity(intent)
    true
} catch (e: Throwable) {
    Log.e(TAG, "Failed to start activity", e)
    false
}

// The function forms in which callers read the properties above
@JvmName("activityManagerOf") fun Context.getActivityManager() = activityManager
/**
 * Each function here would compile to the same static signature as its property's getter, because
 * the extension receiver becomes the first parameter. This one would also match the function above
 * it. The distinct JvmName values keep all of them apart on the JVM.
 */
@JvmName("activityManagerFor") fun getActivityManager(context: Context) = context.activityManager
@JvmName("alarmManagerOf") fun Context.getAlarmManager() = alarmManager
@JvmName("clipboardManagerOf") fun Context.getClipboardManager() = clipboardManager
@JvmName("connectivityManagerFor") fun getConnectivityManager(context: Context) = context.connectivityManager
@JvmName("notificationServiceOf") fun Context.getNotificationService() = notificationService
@JvmName("telephonyManagerFor") fun getTelephonyManager(context: Context) = context.telephonyManager
@JvmName("vibratorServiceOf") fun Context.getVibratorService() = vibratorService
/**
 * An "is" property's getter keeps the property's own name, so this function needs a different JVM
 * name.
 */
@JvmName("isAppInForegroundOf") fun Context.isAppInForeground() = isAppInForeground
@JvmName("isDeviceAsleepOf") fun Context.isDeviceAsleep() = isDeviceAsleep
@JvmName("isDeviceLockedOf") fun Context.isDeviceLocked() = isDeviceLocked
