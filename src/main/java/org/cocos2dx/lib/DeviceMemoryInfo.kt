/*
 * Captures total and available RAM from ActivityManager and external storage space via StatFs when
 * collectMemoryInfo runs, storing raw byte counts beside decimal-unit display strings. The GB
 * getters recompute from the stored bytes on each read with 1024-based units, so they can differ
 * from the display strings.
 */
package org.cocos2dx.lib

import android.app.ActivityManager
import android.os.Environment
import android.os.StatFs
import java.text.CharacterIterator
import java.text.StringCharacterIterator
import java.util.Locale

object DeviceMemoryInfo {
    private val activityManager: ActivityManager? by lazy {
        Cocos2dxContextHelper.getGameActivity()?.let { getActivityManager(it) }
    }
    /**
     * Reused for every query; if the activity manager is null it is never filled, and the earlier
     * values, zero at first, are reported again.
     */
    private val memoryInfo = ActivityManager.MemoryInfo()

    var totalRAM: Long = 0L
        private set
    var totalRAMDisplay = "NA"
        private set
    var availableRAM: Long = 0L
        private set
    var availableRAMDisplay = "NA"
        private set

    var totalStorage: Long = 0L
        private set
    var totalStorageDisplay = "NA"
        private set
    var availableStorage: Long = 0L
        private set
    var availableStorageDisplay = "NA"
        private set

    private const val ONE_GIGABYTE_IN_BYTE: Int = 1024 * 1024 * 1024
    private const val ONE_MEGABYTE_IN_BYTE: Int = 1024 * 1024

    /**
     * Uses decimal (1000-based) units.
     */
    private fun formatSize(inputSize: Long): String {
        var size = inputSize
        // The iterator starts at 'k' because the final size / 1000.0 always applies one more
        // division by 1000.
        if (size in -1000L..1000L) return "$size B"

        val ci: CharacterIterator = StringCharacterIterator("kMGTPE")
        // Stopping at 999,950 keeps one-decimal rounding from printing 1000.0; e.g. 3,500,000,000
        // divides twice to 3500 with 'G' current, printing 3.5 GB.
        while (size <= -999_950L || size >= 999_950L) {
            size /= 1000L
            ci.next()
        }

        return String.format(Locale.US, "%.1f %cB", size / 1000.0, ci.current())
    }

    fun collectMemoryInfo() {
        activityManager?.getMemoryInfo(memoryInfo)

        totalRAM = memoryInfo.totalMem
        totalRAMDisplay = formatSize(totalRAM)

        availableRAM = memoryInfo.availMem
        availableRAMDisplay = formatSize(availableRAM)

        val path: String = Environment.getExternalStorageDirectory().absolutePath
        val stat = StatFs(path)

        totalStorage = stat.totalBytes
        totalStorageDisplay = formatSize(totalStorage)

        availableStorage = stat.availableBytes
        availableStorageDisplay = formatSize(availableStorage)
    }

    val availableRAMDisplayInGB: String
        get() = (String.format("%.2f", (availableRAM / ONE_GIGABYTE_IN_BYTE.toFloat()))) + "GB"

    val totalRAMDisplayInGB: String
        get() = (String.format("%.2f", (totalRAM / ONE_GIGABYTE_IN_BYTE.toFloat()))) + "GB"

    val availStorageDisplayInGB: String
        get() = (String.format("%.2f", (availableStorage / ONE_GIGABYTE_IN_BYTE.toFloat()))) + "GB"

    val totalStorageDisplayInGB: String
        get() = (String.format("%.2f", (totalStorage / ONE_GIGABYTE_IN_BYTE.toFloat()))) + "GB"

    /**
     * Whole mebibytes divided by 1000, e.g. 4096 MiB of RAM rates 4.096.
     */
    val memoryRatingInGB: Float
        get() = (((totalRAM / ONE_MEGABYTE_IN_BYTE)) / 1000.0).toFloat()

    val storageRatingInGB: Float
        get() = (((totalStorage / ONE_MEGABYTE_IN_BYTE)) / 1000.0).toFloat()

}
