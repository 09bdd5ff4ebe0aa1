/*
 * Schedules, cancels and posts this app's local notifications, and keeps an optional
 * vibration/lights configuration that controls which notification channel is used.
 * scheduleNextNotification arms one broadcast alarm for the earliest due entry, and
 * cancelScheduledNotifications disarms it by rebuilding an equal PendingIntent.
 * showCurrentNotification turns a string payload into an intent, then either hands it straight to
 * the running game or posts a tray notification with optional stitched and expanded images. The
 * parsed vibration config is cached in two fields, keyed on the raw JSON it came from.
 */
package com.meldelix.notification

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.text.Html
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.meldelix.database.WozNotificationEntity
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozDeeplinkHelper
import com.meldelix.utils.PrefUtils
import com.meldelix.wizardofoz.R
import me.leolin.shortcutbadger.ShortcutBadger
import org.cocos2dx.lib.getAlarmManager
import org.cocos2dx.lib.getNotificationService
import org.cocos2dx.lib.isAppInForeground

object WozNotifChannelManager {
    private const val TAG: String = "WozNotifChannelManager"
    /**
     * Raw JSON that vibrationConfig was parsed from; a cache hit requires the stored string to
     * equal the current preference value.
     */
    private var vibrationConfigJson: String? = null

    /**
     * Last parse result; it stays null after a failed parse, so a bad JSON string is re-parsed on
     * every call.
     */
    private var vibrationConfig:VibrationConfig? = null

    /**
     * Every property has a default, so Kotlin gives this class a no-arg constructor and keys
     * missing from the JSON keep these defaults when Gson builds it.
     */
    data class VibrationConfig(
        @SerializedName("notif_channel_id") var channelIDSuffix: String = "",
        @SerializedName("lights_enabled") var isLightsEnabled: Boolean = false,
        @SerializedName("vibration_enabled") var isVibrationEnabled: Boolean = false,
        @SerializedName("lights_config") var lightsConfig: List<Int>? = null,
        @SerializedName("vibration_pattern") var vibrationPattern: List<Long>? = null
    )

    @JvmStatic
    fun cancelAllShowingNotifications() {
        /**
         * Returns without doing anything when the notification service cannot be obtained.
         */
        WozContextHelper.applicationContext.getNotificationService()?.cancelAll()
    }

    @JvmStatic
    fun cancelScheduledNotifications() {
        // This intent has the same component and request code 0 as the one in
        // scheduleNextNotification, and extras are ignored when PendingIntents are compared, so
        // this PendingIntent matches the pending alarm.
        val intent = Intent(
            WozContextHelper.applicationContext,
            WozNotifAlarmReceiver::class.java
        )
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added only
        // there.
        val alarmFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val alarmIntent = PendingIntent.getBroadcast(
            WozContextHelper.applicationContext,
            0,
            intent,
            alarmFlags
        )

        WozContextHelper.applicationContext.getAlarmManager()?.cancel(alarmIntent)

        Log.d(TAG, "Cancelled all scheduled notifications")
    }

    @JvmStatic
    fun getVibrationConfig(): VibrationConfig? {
        // When the preference is off, null is returned and the cached fields are left unchanged.
        if (!PrefUtils.isVibrationConfigOn()) {
            return null
        }

        val json = PrefUtils.getVibrationConfig()
        if (json == vibrationConfigJson && vibrationConfig != null) {
            return vibrationConfig
        }

        // Any parse failure is logged and becomes null, and that null is still cached below
        // together with the JSON.
        val cfg: VibrationConfig? = try {
            Gson().fromJson(json, VibrationConfig::class.java)
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to parse vibration config: ${t.message}")
            null
        }

        vibrationConfigJson = json
        vibrationConfig = cfg
        return cfg
    }

    private fun resolveChannelId(
        notifManager: NotificationManager,
        baseId: String
    ): String {
        // With config on, the channel id is the base id followed by the configured suffix;
        // otherwise the lookup below gives the base id whether or not that channel already exists.
        return if (PrefUtils.isVibrationConfigOn()) {
            baseId + getVibrationConfig()?.channelIDSuffix
        } else {
            notifManager.notificationChannels
                .firstOrNull { it.id == baseId }
                ?.id
                ?: baseId
        }
    }

    @JvmStatic
    fun scheduleNextNotification() {
        // Only the first entry of the due list is armed; the next one has to be scheduled by a
        // later call.
        val next: WozNotificationEntity? = WozLocalNotifManager.getNextDueNotificationSync().firstOrNull()

        if (next == null) {
            Log.d(TAG, "No notifications left to schedule")
            return
        }

        val intent = Intent(
            WozContextHelper.applicationContext,
            WozNotifAlarmReceiver::class.java
        ).apply {
            putExtra("key_notifId", next.id)
        }
        val alarmFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Request code 0 and FLAG_UPDATE_CURRENT reuse a single PendingIntent and swap its notifId
        // extra, so setting the alarm replaces any alarm armed earlier instead of adding a second
        // one.
        val pending = PendingIntent.getBroadcast(
            WozContextHelper.applicationContext,
            0,
            intent,
            alarmFlags
        )

        // RTC compares fireInMS with wall-clock time and does not wake a sleeping device; on API
        // 19 and later set() may deliver the alarm late.
        WozContextHelper.applicationContext.getAlarmManager()?.set(
            AlarmManager.RTC,
            next.fireInMS,
            pending
        )

        Log.d("Notification", "Scheduled alarm for notifId=${next.id} at ${next.fireInMS}")
    }

    private fun showAppBadge(context: Context) {
        runCatching {
            // Clearing first and then applying 1 means the badge always shows 1, not a running
            // count.
            ShortcutBadger.removeCount(context)
            ShortcutBadger.applyCount(context, 1)
        }.onFailure { t: Throwable ->
            Log.e(TAG, "Failed to show app badge: ${t.message}")
        }
    }

    @JvmStatic
    fun showCurrentNotification(
        context: Context,
        notifId: Int,
        payload: Map<String, String>,
        images: Pair<Bitmap, Bitmap>? = null
    ): Result<Unit> {
        // Exceptions become a failed Result. A missing service returns from the lambda early,
        // which still yields success.
        return runCatching {
            val notifManager = WozContextHelper.applicationContext.getNotificationService()
            if (notifManager == null) {
                Log.e(TAG, "Failed to get notification service")
                return@runCatching
            }
            val baseId = "5003043"
            val hasOreoPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            val channelId = if (hasOreoPlus) {
                val resolved = resolveChannelId(notifManager, baseId)
                // The resolved id is computed before the call so that channel is kept, and the
                // channel is then rebuilt with the current config and registered.
                notifManager.deleteAllExcept(resolved)
                NotificationChannel(
                    resolved,
                    "Wizard of Oz",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    applyConfig(getVibrationConfig())
                }.also(notifManager::createNotificationChannelSafe)
                resolved
            } else {
                baseId
            }
            val titleText: String = payload["titleText"].orEmpty()
            val tickerText: String = payload["tickerText"].orEmpty()
            val contentText: String = payload["contentText"].orEmpty()
            val headerText: String = payload["headerText"].orEmpty()
            val redirect: String? = payload["redirect"]
            val incentive: String? = payload["incentive"]
            val sendKey: String = payload["sendKey"].orEmpty()
            // FROM_HTML_MODE_COMPACT needs API 24. An absent key becomes an empty string and
            // renders as empty text.
            val title = Html.fromHtml(titleText, Html.FROM_HTML_MODE_COMPACT)
            val content = Html.fromHtml(contentText, Html.FROM_HTML_MODE_COMPACT)
            // The action is derived from the package name. The same intent is used for direct
            // delivery and as the tray tap target.
            val intent = Intent("${context.packageName}.NOTIFICATION").apply {
                putExtra("notifId", notifId)
                putExtra("contentText",content)
                putExtra("sendKey", sendKey)
                // The same serialized config is attached on both paths, so the receiver sees which
                // vibration setup was active.
                putExtra("genus", notifManager.serializeConfigData(getVibrationConfig()))

                if (!incentive.isNullOrEmpty()) {
                    putExtra("incentive", incentive)
                }
                if (!redirect.isNullOrEmpty()) {
                    putExtra("redirect", redirect)
                }
            }
            // Direct delivery needs both the foreground check and the game's readiness; otherwise
            // the notification goes to the tray.
            if (context.isAppInForeground() && WozContextHelper.mainActivity?.isGameReadyToShow() == true) {
                // App is in foreground - deliver payload to game directly, no banner.
                WozDeeplinkHelper.pnDebugLog("showCurrentNotification: app is FOREGROUND, delivering payload to game (no banner, no click analytics), notifId=$notifId sendKey=${payload["sendKey"]}")
                WozDeeplinkHelper.handleNotifications(intent, false)
            } else {
                // App is not in foreground - build and post the tray notification, with optional custom images.
                WozDeeplinkHelper.pnDebugLog("showCurrentNotification: app is BACKGROUND, posting banner to tray, notifId=$notifId sendKey=${payload["sendKey"]}")
                // Using notifId as the request code keeps a separate PendingIntent per
                // notification, so taps on older entries keep their own extras.
                val notificationPendingIntent = PendingIntent.getActivity(
                    context, notifId, intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    else
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
                val builder = NotificationCompat.Builder(context, channelId)
                    .setTicker(tickerText)
                    .setSmallIcon(R.drawable.notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.notification_large))
                    .setContentTitle(if (title.toString() == "201643569099") "Wizard of Oz" else title)
                    .setContentText(content)
                builder.applyLegacyConfig(getVibrationConfig())

                // The custom view is built only when a first image exists. Otherwise, for example
                // when images is null, the plain layout with subtext and BigTextStyle is used.
                if (images?.first == null || builder.setCustomContentView(RemoteViews(context.packageName, R.layout.notification).apply {
                        setImageViewBitmap(
                            R.id.notification_icon,
                            stitchBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.notification_large), images.first)
                        )
                    }) == null) {
                    // The subtext is skipped when it merely repeats the title: a header of "Sale"
                    // with a title of "sale" is not shown.
                    if (headerText.isNotEmpty() && !headerText.equals(titleText, ignoreCase = true)) {
                        builder.setSubText(Html.fromHtml(headerText, Html.FROM_HTML_MODE_COMPACT))
                    }
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(content))
                }
                builder.setContentIntent(notificationPendingIntent).setAutoCancel(true)
                val builderNotification = builder.build()
                // The expanded view is assigned after build() so it is placed on the built
                // Notification. The aspect test is exact: 1000x500 gives 2.0 and the 200 layout,
                // while 1000x501 gets the 100 layout.
                images?.second?.let { uiImage ->
                    val isWideImage = uiImage.width.toFloat() / uiImage.height == 2f
                    builderNotification.bigContentView = RemoteViews(
                        context.packageName,
                        if (isWideImage) R.layout.notification_expanded_200 else R.layout.notification_expanded_100
                    ).apply {
                        setImageViewBitmap(
                            if (isWideImage) R.id.notification_expanded_image_200 else R.id.notification_expanded_image_100,
                            uiImage
                        )
                    }
                }
                // Posting with an id that is already showing replaces that notification rather
                // than adding another.
                notifManager.notify(notifId, builderNotification)

                showAppBadge(WozContextHelper.applicationContext)
            }
        }.onFailure { t: Throwable ->
            Log.e(TAG, "Failed to show notification: ${t.message}")
        }
    }

    private fun stitchBitmap(primaryBM: Bitmap, secondaryBM: Bitmap): Bitmap {
        // The secondary image is scaled to the primary's height while keeping its aspect ratio.
        // Multiplying before the integer division truncates the result: a 128x128 primary and a
        // 400x200 secondary give 400*128/200 = 256, so the width is 384. A secondary height of 0
        // throws, and the caller's runCatching catches it.
        val newWidth = (secondaryBM.width * primaryBM.height / secondaryBM.height
        ) + primaryBM.width
        val combinedBitmap = Bitmap.createBitmap(
            newWidth,
            primaryBM.height, Bitmap.Config.ARGB_8888
        )
        val scaledUiImageBitmap = Bitmap.createScaledBitmap(
            secondaryBM,
            newWidth - primaryBM.width,
            primaryBM.height,
            false
        )
        // The primary is drawn at the left edge and the scaled secondary directly to its right, at
        // x = primary width, for example x = 128.
        Canvas(combinedBitmap).apply {
            drawBitmap(primaryBM, 0f, 0f, null)
            drawBitmap(scaledUiImageBitmap, primaryBM.width.toFloat(), 0f, null)
        }
        return combinedBitmap
    }
}
