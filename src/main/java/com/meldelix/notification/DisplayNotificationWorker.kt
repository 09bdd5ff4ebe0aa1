/*
 * Runs a WorkManager job that shows a stored local notification and then schedules the next one.
 * Unless the input action is boot-completed, it reads a notification id from the input data and
 * loads that record. It parses the record's JSON payload into a string map and, when the map names
 * a rich image, fetches a collapsed and an expanded bitmap. It hands these to
 * WozNotifChannelManager and then deletes the record. A notification is scheduled next on every
 * run, and the result is always success.
 */
package com.meldelix.notification

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class DisplayNotificationWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        private const val TAG = "DisplayNotificationWorker"
    }

    private fun displayCurrentNotification() {
        // -1 is the default when the id is absent, so the worker treats it as missing.
        val notifId = inputData.getInt("key_notifId", -1)
        if (notifId == -1) {
            Log.d(TAG, "No notification ID provided")
            return
        }

        val notif = WozLocalNotifManager.getNotificationByIdSync(notifId).firstOrNull()
        if (notif == null) {
            Log.d(TAG, "No notification found with ID $notifId")
            return
        }

        val notifData: Map<String, String>
        try {
            // A bad payload returns before the notification is shown or deleted, so the stored
            // record stays.
            notifData = Gson().fromJson(notif.payload, object : TypeToken<Map<String, String>>() {}.type)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to parse notification payload: ${e.message}")
            return
        }

        // The second let turns a Pair of nullable bitmaps into a non-null pair, or into null when
        // either side is null. A failed download then shows the notification without images.
        WozNotifChannelManager.showCurrentNotification(
            applicationContext,
            notifId,
            notifData,
            notifData["richPNImage"]?.let { downloadNotificationImages(it) }?.let { (a, b) -> if (a != null && b != null) Pair(a, b) else null }
        )

        // The record is deleted only after the show call returns normally.
        WozLocalNotifManager.deleteNotificationByIdSync(notifId)
    }

    private fun downloadBitmap(url: String): Bitmap? {
        // A new client is built for each image with 30 s connect and 60 s read timeouts. The
        // execute call blocks, which works here because doWork runs on a background thread.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder().url(url).build()

        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val inputStream = response.body.byteStream()
            BitmapFactory.decodeStream(inputStream)
        }
    }

    // Downloads the collapsed/expanded images, falling back to bundled drawables on error
    private fun downloadNotificationImages(richPNImage: String): Pair<Bitmap?, Bitmap?>? {
        // The outer runCatching only sees errors thrown from the drawable fallback, and it turns
        // them into Pair(null, null).
        return runCatching {
            try {
                // richPNImage serves as a URL prefix. For example, "promo" becomes
                // "promo_amazon_collapsed.png" without Play Services and "promo_collapsed.png"
                // with it.
                val (collapsedImageUrl, expandedImageUrl) = if(!WozMessagingHelper.isGooglePlayServicesAvailable){
                    Pair("${richPNImage}_amazon_collapsed.png", "${richPNImage}_amazon_expanded.png")
                } else {
                    Pair("${richPNImage}_collapsed.png", "${richPNImage}_expanded.png")
                }

                val collapsed = downloadBitmap(collapsedImageUrl)
                val expanded = downloadBitmap(expandedImageUrl)

                // If one image is missing without an exception, the result is null and the bundled
                // drawables are not tried.
                if (collapsed != null && expanded != null) {
                    Pair(collapsed, expanded)
                } else {
                    null
                }
            } catch (e: Throwable) {
                val resources = applicationContext.resources
                val packageName = applicationContext.packageName

                // Drawable names never use the amazon variant, and getIdentifier returns 0 when no
                // such drawable exists.
                val collapsedResId = resources.getIdentifier("${richPNImage}_collapsed", "drawable", packageName)
                val expandedResId = resources.getIdentifier("${richPNImage}_expanded", "drawable", packageName)

                val collapsed = BitmapFactory.decodeResource(resources, collapsedResId)
                val expanded = BitmapFactory.decodeResource(resources, expandedResId)

                if (collapsed != null && expanded != null) {
                    Pair(collapsed, expanded)
                } else {
                    null
                }
            }
        }.getOrElse { e ->
            Log.e(TAG, "Failed to download notification images: ${e.message}")
            Pair(null, null)
        }
    }

    override fun doWork(): Result {
        val action = inputData.getString("key_action")
        // Boot-completed runs skip the display and only reschedule.
        if (Intent.ACTION_BOOT_COMPLETED != action) {
            displayCurrentNotification()
        }
        WozNotifChannelManager.scheduleNextNotification()
        // Success is reported even when the display aborted, so WorkManager does not retry.
        return Result.success()
    }
}
