/*
 * Gathers device facts (tablet form factor, storage volumes, display aspect ratio, device name and
 * advertising identifier) and keeps them in volatile fields. The compute, fetch and initialize
 * methods run the platform queries through WozContextHelper's application context and write the
 * fields. The getters only read those fields, so each returns its default (-1.0, "", false, -1 or
 * 0.0) until the matching writer has run. Failures are logged or swallowed, and the fields end up
 * holding either a fallback value or their defaults.
 */
package com.meldelix.utils

import android.app.UiModeManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.res.Configuration
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.WindowManager

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.meldelix.helper.WozContextHelper

import java.util.UUID

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

object DeviceInfoUtils {

    private const val TAG = "DeviceInfoUtils"

    /**
     * Set only by initialize; getAspectRatio checks isInitialized so a read before initialize
     * cannot throw.
     */
    private lateinit var metrics: DisplayMetrics

    // Caches for expensive device queries
    @Volatile private var cachedRemainingStorageMB: Double = -1.0
    /**
     * JSON array text with one object per storage volume; empty until computeStorageInfo succeeds,
     * and reset to empty when it fails.
     */
    @Volatile private var cachedDeviceStorageInfos: String = ""
    /**
     * Stays false until computeIsTablet has run.
     */
    @Volatile private var cachedIsTablet: Boolean = false

    // Advertising identifier cache
    @Volatile private var advertisingId: String = ""
    /**
     * 1 means tracking is allowed, 0 means the user limited it, and -1 means unknown or the fetch
     * failed.
     */
    @Volatile private var adTrackingEnabled: Int = -1

    @JvmStatic
    fun computeIsTablet() {
        // Any exception from the multi-signal check falls back to the single smallestScreenWidthDp
        // >= 600 test.
        cachedIsTablet = try {
            computeIsTabletInternal()
        } catch (e: Exception) {
            Log.e(TAG, "isTablet detection failed, falling back to smallestScreenWidthDp", e)
            WozContextHelper.getApplicationContext().resources.configuration.smallestScreenWidthDp >= 600
        }
    }

    /**
     * A non-normal UI mode vetoes first. Then API 33+ trusts smallest width alone, while older
     * APIs need two of three screen signals to agree.
     */
    private fun computeIsTabletInternal(): Boolean {
        val ctx = WozContextHelper.getApplicationContext()

        // Signal 1: UI mode (anything other than normal or undefined is never a tablet)
        try {
            val uiModeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            if (uiModeManager != null) {
                val modeType = uiModeManager.currentModeType
                // A defined mode such as television or car returns false before any screen size is
                // looked at; a failed UiModeManager lookup is only logged and detection goes on.
                if (modeType != Configuration.UI_MODE_TYPE_NORMAL && modeType != Configuration.UI_MODE_TYPE_UNDEFINED) {
                    return false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get UI mode", e)
        }

        val config = ctx.resources.configuration

        // Signal 2: smallestScreenWidthDp (primary signal on API 33+)
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            return config.smallestScreenWidthDp >= 600
        }

        // For API < 33, use multiple signals and require at least 2 to agree
        val signalSwDp = config.smallestScreenWidthDp >= 600
        // The masked size bits are compared as integers, so both LARGE and XLARGE count as
        // positive.
        val signalLayoutSize = (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

        // Signal 4: diagonal screen size >= 7.0 inches
        val signalDiagonal = try {
            val displayMetrics = DisplayMetrics()
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            wm?.let {
                @Suppress("DEPRECATION")
                it.defaultDisplay.getRealMetrics(displayMetrics)
                // Zero dpi would make the division infinite, so it counts as a negative signal.
                // Example: 1600x2560 pixels at 320 dpi gives 5 by 8 inches, a diagonal of about
                // 9.43, so true.
                if (displayMetrics.xdpi > 0 && displayMetrics.ydpi > 0) {
                    val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi.toDouble()
                    val heightInches = displayMetrics.heightPixels / displayMetrics.ydpi.toDouble()
                    val diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches)
                    diagonalInches >= 7.0
                } else {
                    false
                }
            } ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to compute diagonal screen size", e)
            false
        }

        // Example: width 600dp true, normal layout false, 7.5-inch diagonal true gives a count of
        // 2, so the device is a tablet.
        val positiveCount = listOf(signalSwDp, signalLayoutSize, signalDiagonal).count { it }
        return positiveCount >= 2
    }

    @JvmStatic
    fun computeStorageInfo() {
        val ctx = WozContextHelper.getApplicationContext()

        try {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // API 26+: StorageStatsManager for all volumes
                val storageStatsManager = ctx.getSystemService(Context.STORAGE_STATS_SERVICE) as? StorageStatsManager
                    ?: run {
                        Log.e(TAG, "storageStatsManager is null")
                        // This return leaves computeStorageInfo, so both caches keep whatever they
                        // held before.
                        return
                    }
                val storageManager = ctx.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
                    ?: run {
                        Log.e(TAG, "storageManager is null")
                        return
                    }

                var sumFreeBytesForRemaining = 0L
                val jsonArray = JSONArray()

                // Each volume that answers adds its free bytes to the sum and one JSON object to
                // the array. A volume that throws is left out of both.
                for (volume in storageManager.storageVolumes) {
                    // A volume with a null uuid is the primary shared storage, so it is queried
                    // with UUID_DEFAULT. A malformed uuid string makes fromString throw, and that
                    // volume is skipped.
                    try {
                        val uuid = volume.uuid?.let { UUID.fromString(it) } ?: StorageManager.UUID_DEFAULT
                        val freeBytes = storageStatsManager.getFreeBytes(uuid)
                        val totalBytes = storageStatsManager.getTotalBytes(uuid)
                        sumFreeBytesForRemaining += freeBytes

                        val jsonObject = JSONObject()
                        jsonObject.put("FreeSizeInBytes", freeBytes)
                        jsonObject.put("TotalSizeInBytes", totalBytes)
                        jsonObject.put("IsExternal", volume.isRemovable)
                        jsonArray.put(jsonObject)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to query storage volume", e)
                    }
                }

                // Free space of every volume, removable ones included, is summed. Example: 3 GiB
                // plus 1 GiB gives 4096.0 MB.
                cachedRemainingStorageMB = sumFreeBytesForRemaining / (1024.0 * 1024.0)
                cachedDeviceStorageInfos = jsonArray.toString()
            } else {
                // Fallback to deprecated StatFs (API < 26)
                @Suppress("DEPRECATION")
                run {
                    // Below API 26 the remaining MB comes from the external storage directory,
                    // while the JSON entry describes the data directory, so the two values can
                    // differ. The Int block counts are widened to Long before multiplying so the
                    // product cannot overflow Int.
                    val externalStatFs = StatFs(Environment.getExternalStorageDirectory().path)
                    val externalAvailableSize = externalStatFs.availableBlocks.toLong() * externalStatFs.blockSize.toLong()
                    cachedRemainingStorageMB = externalAvailableSize / (1024.0 * 1024.0)

                    val internalStatFs = StatFs(Environment.getDataDirectory().path)
                    val internalAvailableSize = internalStatFs.availableBlocksLong * internalStatFs.blockSizeLong
                    val internalTotalSize = internalStatFs.blockCountLong * internalStatFs.blockSizeLong

                    val jsonArray = JSONArray()
                    val jsonObject = JSONObject()
                    jsonObject.put("FreeSizeInBytes", internalAvailableSize)
                    jsonObject.put("TotalSizeInBytes", internalTotalSize)
                    jsonObject.put("IsExternal", false)
                    jsonArray.put(jsonObject)

                    cachedDeviceStorageInfos = jsonArray.toString()
                }
            }
        } catch (e: Exception) {
            // Any failure resets both caches to their defaults, so callers never see half-written
            // results from this branch.
            Log.e(TAG, "Failed to compute storage info", e)
            cachedRemainingStorageMB = -1.0
            cachedDeviceStorageInfos = ""
        }
    }

    @JvmStatic
    fun getRemainingStorageSizeMB(): Double {
        return cachedRemainingStorageMB
    }

    @JvmStatic
    fun getDeviceStorageInfos(): String {
        return cachedDeviceStorageInfos
    }

    @JvmStatic
    fun getAspectRatio(): Double {
        // Example: 1080x2400 gives 0.45. Before initialize, or with zero height, the result is 0.0
        // instead of a division by zero.
        return if (::metrics.isInitialized && metrics.heightPixels != 0) {
            metrics.widthPixels.toDouble() / metrics.heightPixels.toDouble()
        } else {
            0.0
        }
    }

    @JvmStatic
    fun getDeviceName(): String {
        // Manufacturer and model joined with a hyphen, read straight from Build with no caching.
        return "${android.os.Build.MANUFACTURER}-${android.os.Build.MODEL}"
    }

    @JvmStatic
    fun initialize() {
        // If the window manager or display is missing, this fresh object keeps zero sizes, and
        // getAspectRatio then returns 0.0.
        val calibratedMetrics = DisplayMetrics()

        // Read display metrics from the default display, if available.
        (WozContextHelper.getApplicationContext().getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.apply {
            val defaultDisplay: Display? = this.defaultDisplay
            defaultDisplay?.apply {
                // getMetrics can report a smaller area than getRealMetrics, which the diagonal
                // check uses, so the two methods may disagree on pixel sizes.
                getMetrics(calibratedMetrics)
            }
        }
        metrics = calibratedMetrics
    }

    @JvmStatic
    fun isTablet(): Boolean {
        return cachedIsTablet
    }

    @JvmStatic
    fun fetchAdvertisingInfo() {
        try {
            // This library call blocks and throws on the main thread, so this method belongs on a
            // background thread. Any exception restores both defaults.
            val info = AdvertisingIdClient.getAdvertisingIdInfo(WozContextHelper.getApplicationContext())
            advertisingId = info.id ?: ""
            // The flag is inverted: limit-tracking off becomes 1 and on becomes 0.
            adTrackingEnabled = if (!info.isLimitAdTrackingEnabled) 1 else 0
        } catch (e: Exception) {
            advertisingId = ""
            adTrackingEnabled = -1
        }
    }

    @JvmStatic
    fun getAdvertisingId(): String {
        return advertisingId
    }

    @JvmStatic
    fun isAdvertisingTrackingEnabled(): Int {
        return adTrackingEnabled
    }
}
