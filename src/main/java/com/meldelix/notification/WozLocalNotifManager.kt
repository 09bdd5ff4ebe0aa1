package com.meldelix.notification

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meldelix.database.WozDatabase
import com.meldelix.database.WozNotificationDao
import com.meldelix.database.WozNotificationEntity
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Local Notification Manager contains various methods related to 
 * queuing and displaying of local notifications
 *
 */
object WozLocalNotifManager {
  private const val TAG = "WozLocalNotifManager"
  
  object NotificationKeys {
    const val NOTIF_NOTIF_ID = "notifId"
    const val NOTIF_FIRE_TIME = "timeInSecs"
    const val NOTIF_CHANNEL_ID = "channelId"
    const val NOTIF_TICKER_TEXT = "tickerText"
    const val NOTIF_TITLE_TEXT = "titleText"
    const val NOTIF_CONTENT_TEXT = "contentText"
    const val NOTIF_HEADER_TEXT = "headerText"
    const val NOTIF_IMAGE = "richPNImage"
    const val NOTIF_GENUS = "genus"
    const val NOTIF_USER_DATA = "userData"
    const val NOTIF_REDIRECT = "redirect"
    const val NOTIF_INCENTIVE = "incentive"
    const val NOTIF_SEND_KEY = "sendKey"
    const val NOTIF_IS_LOCAL = "isLocal"
  }
  
  // Dedicated dispatcher for notification DB operations
  private val notificationDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
  /**
   * The single-thread executor runs every launched DB task one at a time in launch order, so a
   * queue followed by a cancel cannot interleave. SupervisorJob keeps one failed task from
   * cancelling the scope.
   */
  private val notificationScope = CoroutineScope(SupervisorJob() + notificationDispatcher)
  /**
   * Resolved when this object is first used, so the application context must already be available.
   */
  private val notificationDao: WozNotificationDao =
    WozDatabase.getInstance(WozContextHelper.getApplicationContext()).notificationDao()

  /**
   * Cancels all local notifications
   */
  @JvmStatic
  fun cancelNotifications() {
    notificationScope.launch {
      cancelNotifications(true)
    }
  }

  /**
   * Cancels the local notifications, or all notifications when isLocal is false
   */
  private suspend fun cancelNotifications(isLocal: Boolean) {
    try {
      if (isLocal) {
        notificationDao.deleteAllLocalNotifs()
      } else {
        notificationDao.deleteAll()
      }
      // Cancel OS-level scheduled notifications
      WozNotifChannelManager.cancelScheduledNotifications()
    } catch (e: Throwable) {
      Log.e(TAG, "Failed to cancel notifications", e)
    }
  }
  
  /**
   * Synchronously deletes a notification by ID.
   */
  @JvmStatic
  fun deleteNotificationByIdSync(id: Int) {
    // Runs on the calling thread rather than the notification dispatcher, so it must not be called
    // from the main thread if the DAO blocks.
    notificationDao.deleteById(id)
  }
  
  /**
   * Returns the next due notification (blocking).
   */
  @JvmStatic
  fun getNextDueNotificationSync(): List<WozNotificationEntity> {
    return notificationDao.getNextDue()
  }
  
  /**
   * Synchronously returns a notification by ID.
   */
  @JvmStatic
  fun getNotificationByIdSync(id: Int): List<WozNotificationEntity> {
    return notificationDao.getById(id)
  }

  /**
   * Gets the queued local notifications
   * Reads from Room DB and returns as JSON string via callback
   */
  @JvmStatic
  fun getQueuedNotifications() {
    // Fire-and-forget: result delivered through the native helper callback
    notificationScope.launch {
      getQueuedNotifications(true)
    }
  }

  /**
   * Gets the queued local notifications, or all of them (local & push) when isLocal is false
   */
  private suspend fun getQueuedNotifications(isLocal: Boolean) {
    try {
      val entities = if (isLocal) {
        notificationDao.getAllLocalNotifs()
      } else {
        notificationDao.getAll()
      }
      // Rebuild the notification maps for the JSON callback
      val notificationsList = entities.map { entity ->
        val extras = try {
          // A payload that fails to parse, or parses to null and trips the !!, falls back to an
          // empty map, so one bad row does not drop the whole list.
          Gson().fromJson<Map<String, Any>>(entity.payload, object : TypeToken<Map<String, Any>>() {}.type)!!
        } catch (e: Throwable) {
          emptyMap<String, Any>()
        }
        // Because extras are added last, a payload key with the same name would override these
        // promoted fields; payloads written by mapToEntity exclude the ID, fire time and channel
        // keys.
        mapOf(
          NotificationKeys.NOTIF_NOTIF_ID to entity.id,
          NotificationKeys.NOTIF_CHANNEL_ID to entity.channelId,
          NotificationKeys.NOTIF_FIRE_TIME to entity.fireInMS / 1000,
          NotificationKeys.NOTIF_IS_LOCAL to entity.isLocal
        ) + extras
      }
      val notificationsListJson = Gson().toJson(notificationsList)
      WozNativeHelper.safeOnNotifsFetched(notificationsListJson)
    } catch (e: Throwable) {
      Log.e(TAG, "Failed to get queued notifications", e)
      // On any failure the callback still receives "[]", so the native side always gets an answer.
      val emptyJson = Gson().toJson(emptyList<Map<String, String>>())
      WozNativeHelper.safeOnNotifsFetched(emptyJson)
    }
  }

  /**
   * Helper to convert a raw notification map into a Room entity.
   */
  private fun mapToEntity(notifMap: Map<String, String>, isLocal: Boolean): WozNotificationEntity? {
    var notifId = notifMap[NotificationKeys.NOTIF_NOTIF_ID]?.toIntOrNull() ?: 0
    val userData = notifMap[NotificationKeys.NOTIF_USER_DATA] ?: ""
    // A local notification without a valid positive ID is reported and dropped, and mapToEntity
    // returns null so the caller skips it.
    if (notifId <= 0 && isLocal) {
      val sendKey = notifMap[NotificationKeys.NOTIF_SEND_KEY]
      WozNativeHelper.safeNativeCounterStats(
        "android_notif", 1, "notifId_0_issue",
        userData, sendKey ?: "", "queueNotification", "", ""
      )
      return null
    } else if (notifId <= 0) {
      // Missing or non-positive IDs on remote pushes get a random positive ID: masking the sign
      // bit gives 0..Int.MAX_VALUE-1, and +1 keeps the result in 1..Int.MAX_VALUE without
      // overflow.
      notifId = (Random.nextInt() and Int.MAX_VALUE) + 1
    }
    val fireTimeStr = notifMap[NotificationKeys.NOTIF_FIRE_TIME]
    val firetime = fireTimeStr?.toLongOrNull()
    if (firetime == null) {
      WozNativeHelper.safeNativeCounterStats(
        "android_notif", 1, "number_format_exception",
        notifId.toString(), userData, "", "", ""
      )
    }
    // Notifications without a channel go to "default".
    val channelId = notifMap[NotificationKeys.NOTIF_CHANNEL_ID] ?: "default"
    
    // Store all notification data we don't extract as a promoted field
    val excludeKeys = setOf(
      NotificationKeys.NOTIF_NOTIF_ID,
      NotificationKeys.NOTIF_FIRE_TIME,
      NotificationKeys.NOTIF_CHANNEL_ID
    )
    val payload = Gson().toJson(
      notifMap.filterKeys { it !in excludeKeys }
    )
    // A missing or unparsable fire time becomes 0 ms after the stats report above; e.g. "90"
    // seconds becomes 90000 ms.
    val fireInMS = (firetime ?: 0L) * 1000 // firetime is in seconds, the entity stores millis
    return WozNotificationEntity(
      id = notifId,
      channelId = channelId,
      fireInMS = fireInMS,
      isLocal = isLocal,
      payload = payload
    )
  }

  /**
   * Takes raw notification queue, parses it into a list and save all the notifications in the DB
   */
  @JvmStatic
  fun queueMultipleNotifications(json: String) {
    notificationScope.launch {
      queueMultipleNotifications(json, true)
      // Scheduling runs after the insert in the same coroutine, so the next due notification
      // already sees the new rows.
      WozNotifChannelManager.scheduleNextNotification()
    }
  }
  
  /**
   * Takes raw notification queue, parses into a list and queue the notification
   */
  private suspend fun queueMultipleNotifications(json: String, isLocal: Boolean) {
    try {
      // Blank input is reported and ignored before Gson sees it.
      if (json.isBlank()) {
        WozNativeHelper.safeNativeCounterStats(
          "android_notif", 1, "notifications_parameters_queue",
          "notificationsParametersQueue is Empty or Null", "", "", "", ""
        )
        return
      }
      // Parse the JSON string into a list of notification maps
      val notifList: List<Map<String, String>> = Gson().fromJson<List<Map<String, String>>>(
        json,
        object : TypeToken<List<Map<String, String>>>() {}.type
      )
      // Entries that fail validation are skipped; the rest are still inserted.
      val entities = notifList.mapNotNull { notifMap -> mapToEntity(notifMap, isLocal) }
      // An empty batch skips the insert entirely.
      if (entities.isNotEmpty()) {
        notificationDao.insertAll(entities)
      }
    } catch (e: Throwable) {
      Log.e(TAG, "Failed to queue notifications", e)
    }
  }

  /**
   * Takes raw notification queue, parses into a list and queue the notification
   */
  @JvmStatic
  fun queueNotification(json: String) {
    notificationScope.launch {
      queueMultipleNotifications(json, true)
      WozNotifChannelManager.scheduleNextNotification()
    }
  }

  /**
   * Takes remote push data, converts it into an entity and queues the notification
   */
  @JvmStatic
  fun queueNotificationFromRemote(data: Map<String, String>) {
    notificationScope.launch {
      // A null entity ends the coroutine without inserting or rescheduling.
      val entity = mapToEntity(data, false) ?: return@launch
      notificationDao.insert(entity)
      WozNotifChannelManager.scheduleNextNotification()
    }
  }
}
