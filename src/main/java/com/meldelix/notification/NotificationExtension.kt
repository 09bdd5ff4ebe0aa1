/*
 * Applies a VibrationConfig's light and vibration settings either to a NotificationChannel or to a
 * pre-channel NotificationCompat.Builder. It also creates channels while swallowing errors,
 * deletes every channel but one, and renders the active settings as a string. serializeConfigData
 * picks its source by SDK level: the first existing channel on Android O and later, or the given
 * config before that.
 */
package com.meldelix.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.IOException

private const val TAG = "NotificationManagerExtension"

/**
 * A null config leaves the channel unchanged. The light uses only the first lightsConfig element
 * as its color, unlike the legacy path.
 */
fun NotificationChannel.applyConfig(vibrationConfig: WozNotifChannelManager.VibrationConfig?) {
    vibrationConfig?.run {

        enableLights(isLightsEnabled)
        enableVibration(isVibrationEnabled)

        if (isLightsEnabled) {
            lightsConfig?.firstOrNull()?.let {
                lightColor = it
            }
        }

        if (isVibrationEnabled) {
            vibrationPattern?.apply {
                // For example, a pattern of 0,500,250,500 is applied, while a single 500 is
                // ignored and the channel default stays.
                if (isNotEmpty() && size % 2 == 0) { //SHOULD BE EVEN
                    this@applyConfig.vibrationPattern = this.toLongArray()
                }
            }
        }

    }
}

fun NotificationCompat.Builder.applyLegacyConfig(vibrationConfig: WozNotifChannelManager.VibrationConfig?) {
    vibrationConfig?.run {

        if (isLightsEnabled) {
            lightsConfig?.apply {
                // The elements are passed as color, on time and off time. A one-element
                // lightsConfig sets nothing here but still sets a color on the channel path.
                if (size >= 3) {
                    setLights(get(0), get(1), get(2))
                }
            }
        }

        if (isVibrationEnabled) {
            vibrationPattern?.apply {
                if (isNotEmpty() && size % 2 == 0) { //SHOULD BE EVEN
                    val vibrationTime = toLongArray()
                    setVibrate(vibrationTime)
                }
            }
        }
    }
}

@Throws(IOException::class)
private fun buildStringFromChannel(channel: NotificationChannel?): String {
    // A null channel gives "". Otherwise the format is, for example, "[vibration
    // 0_500]:light_disabled", with "-1" standing in for a missing pattern.
    if (channel == null) return ""

    var message: String

    message = if (channel.shouldVibrate()) {
        val vibPattern = channel.vibrationPattern?.joinToString("_") ?: "-1"
        "[vibration $vibPattern]"
    } else {
        "vibration_disabled"
    }

    message += ":"

    message += if (channel.shouldShowLights()) {
        val lightColor = channel.lightColor
        "[light $lightColor]"
    } else {
        "light_disabled"
    }

    return message
}

private fun buildStringFromConfig(vibrationConfig: WozNotifChannelManager.VibrationConfig?): String {
    if (vibrationConfig == null) return ""

    var message: String

    message = if (vibrationConfig.isVibrationEnabled) {
        val vibPattern = vibrationConfig.vibrationPattern?.joinToString("_") ?: "-1"
        "[vibration $vibPattern]"
    } else {
        "vibration_disabled"
    }

    message += ":"

    message += if (vibrationConfig.isLightsEnabled) {
        // -1 stands in when lights are on but no color is given.
        val lightColor = vibrationConfig.lightsConfig?.firstOrNull() ?: -1
        "[light $lightColor]"
    } else {
        "light_disabled"
    }

    return message
}

fun NotificationManager.createNotificationChannelSafe(notificationChannel: NotificationChannel) {
    try {
        // Any failure here is swallowed, so the channel may not exist afterwards.
        createNotificationChannel(notificationChannel)
    } catch (e: Throwable) {
        // ignored
    }
}

fun NotificationManager.deleteAllExcept(channelIdToExclude: String) {
    // The ids are collected into a list before any deletion, so deleting does not disturb the
    // iteration.
    notificationChannels.map { it.id }.forEach { channelId ->
        if (channelId != channelIdToExclude) {
            deleteNotificationChannel(channelId)
        }
    }
}

@Throws(IOException::class)
fun NotificationManager.serializeConfigData(vibrationConfig: WozNotifChannelManager.VibrationConfig?): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Only the first channel is reported, even when several exist.
        buildStringFromChannel(notificationChannels.firstOrNull())
    } else {
        buildStringFromConfig(vibrationConfig)
    }
}
