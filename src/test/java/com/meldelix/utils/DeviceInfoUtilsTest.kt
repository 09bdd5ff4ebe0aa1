/*
 * Sets up storage volumes, storage stats, the Android id and, in one test, a tablet screen, then
 * starts the app. Each test waits for WozGameFragment to log that its background work is done and
 * reads the collected facts from DeviceInfo. The first test checks the storage JSON, free
 * megabytes, tablet flag, advertising id and writable path. The second test adds a removable card
 * with a short volume id and expects the storage report to be unchanged.
 */
package com.meldelix.utils

import android.app.usage.StorageStatsManager
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.Settings
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.meldelix.core.platform.DeviceInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StorageVolumeBuilder

/** The device facts that WozGameFragment gathers at start, as the native side reads them. */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoUtilsTest {

    @Test
    @Config(qualifiers = "sw600dp")
    fun gameStartGathersStorageAdvertisingIdAndTablet() {
        val app = RuntimeEnvironment.getApplication()
        // The internal volume is primary and emulated, with a null fsUuid.
        val internal = StorageVolumeBuilder("emulated", File(app.filesDir, "volume"), "Internal", UserHandle.getUserHandleForUid(0), "mounted")
            .setIsPrimary(true).setIsEmulated(true).setFsUuid(null).build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(internal)
        // Free space is 3L shl 30 = 3,221,225,472 bytes (3 GiB) and total space is 64 GiB, both
        // under UUID_DEFAULT.
        shadowOf(app.getSystemService(StorageStatsManager::class.java))
            .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 3L shl 30, 64L shl 30)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")

        startApp()
        // DeviceInfo is read only after this log line, so every background fact has been gathered.
        assertTrue(waitFor { ShadowLog.getLogsForTag("WozGameFragment").any { it.msg == "All background operations completed" } })

        // A single entry for the internal volume, with IsExternal false.
        assertEquals("""[{"FreeSizeInBytes":${3L shl 30},"TotalSizeInBytes":${64L shl 30},"IsExternal":false}]""", DeviceInfo.getDeviceStorageInfos())
        // 3,221,225,472 bytes / 1,048,576 = 3072.0 MB exactly, hence the zero tolerance.
        assertEquals(3072.0, DeviceInfo.getRemainingStorageSizeMB(), 0.0)
        assertTrue(DeviceInfo.isTablet())
        // Play services are absent: the advertising id is unknown and the Android id stands in.
        assertEquals(-1, DeviceInfo.isAdvertisingTrackingEnabled())
        assertEquals("0123456789abcdef", DeviceInfo.getAdvertId())
        // The writable path is the app's files directory.
        assertEquals(app.filesDir.absolutePath, DeviceInfo.getWritablePath())
    }

    @Test
    fun aCardWithAShortVolumeIdLeavesTheOtherStorageReported() {
        val app = RuntimeEnvironment.getApplication()
        val internal = StorageVolumeBuilder("emulated", File(app.filesDir, "volume"), "Internal", UserHandle.getUserHandleForUid(0), "mounted")
            .setIsPrimary(true).setIsEmulated(true).setFsUuid(null).build()
        // The card is removable and has a short fsUuid, and no storage stats are set for it.
        val card = StorageVolumeBuilder("public:179,1", File(app.filesDir, "card"), "SD card", UserHandle.getUserHandleForUid(0), "mounted")
            .setIsRemovable(true).setFsUuid("1A2B-3C4D").build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(internal)
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(card)
        shadowOf(app.getSystemService(StorageStatsManager::class.java))
            .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 3L shl 30, 64L shl 30)

        startApp()
        assertTrue(waitFor { ShadowLog.getLogsForTag("WozGameFragment").any { it.msg == "All background operations completed" } })

        // The JSON still lists only the internal volume, and the free megabytes below are
        // unchanged, so the card adds no entry and breaks nothing.
        assertEquals("""[{"FreeSizeInBytes":${3L shl 30},"TotalSizeInBytes":${64L shl 30},"IsExternal":false}]""", DeviceInfo.getDeviceStorageInfos())
        assertEquals(3072.0, DeviceInfo.getRemainingStorageSizeMB(), 0.0)
    }
}
