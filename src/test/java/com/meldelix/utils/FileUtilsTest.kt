/*
 * Checks the file, device and settings helpers once startApp has brought the app up under
 * Robolectric. The file steps build, fill and remove a tree under the base path, and each step
 * relies on what the step before left on disk. Disk and memory figures come from Robolectric
 * shadows. The second test pins hash, UUID, query and escaping formats, then round-trips
 * preferences of each type.
 */
package com.meldelix.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.SystemClock
import com.meldelix.TestSupport.startApp
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Files, strings and settings, called as the native game calls them once the app is up. */
@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {

    @Test
    fun filesForTheNativeSide() {
        startApp()
        val app = RuntimeEnvironment.getApplication()
        val base = FileUtils.getCachesPath()
        // The base is the app's files directory with a trailing slash, so every path below is
        // built by plain concatenation, as in base + "dl/assets".
        assertEquals(app.filesDir.path + "/", base)

        assertTrue(FileUtils.createDirectory(base + "dl/assets"))
        assertTrue(FileUtils.isDirectory(base + "dl/assets"))
        assertTrue(FileUtils.copyDirectory("sample", base + "dl/assets"))
        assertArrayEquals(arrayOf("hello.txt", "world.txt"), FileUtils.getDirectoryContents(base + "dl/assets").sortedArray())
        assertEquals("hello\n", FileUtils.readFileText(base + "dl/assets/hello.txt"))

        val save = base + "dl/saves/slot1.dat"
        // The saves directory does not exist yet, so saveToFile is expected to create it. The size
        // is 13 because "woz save data" is 3 + 1 + 4 + 1 + 4 bytes.
        assertTrue(FileUtils.saveToFile(save, "woz save data".toByteArray()))
        assertEquals(13L, FileUtils.getFileSize(save))
        assertEquals("6f98c0af1e579bf09d568c354bff604b", FileUtils.getMD5ForFile(File(save)))
        // A move onto an existing file without replace is refused and leaves both in place.
        assertFalse(FileUtils.moveFile(save, base + "dl/assets/hello.txt", false))
        assertTrue(FileUtils.moveFile(save, base + "dl/saves/slot2.dat", false))
        assertNull(FileUtils.readFileText(save))
        assertTrue(FileUtils.deleteFile(base + "dl/saves/slot2.dat"))
        assertTrue(FileUtils.deleteDirectory(base + "dl"))
        assertFalse(File(base + "dl").exists())

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 500)
        // The stats are 1000 blocks, 600 free and 500 available. Free disk space is the available
        // count times the block size, not the free count.
        assertEquals(500L * ShadowStatFs.BLOCK_SIZE, FileUtils.getFreeDiskspace())
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 3L shl 30; totalMem = 8L shl 30 })
        // 3 shl 30 is 3 GiB, so the available figure is returned, not the 8 GiB total.
        assertEquals(3L shl 30, FileUtils.getFreeMemory())
        assertEquals(SystemClock.elapsedRealtime(), FileUtils.getUptime())
    }

    @Test
    fun stringsAndSettingsForTheNativeSide() {
        startApp()
        assertEquals("ab27177cc5d16efee60d983b999ed0bd", StringUtils.generateMD5("salt", "data"))
        val uuid = StringUtils.generateNewUuid()
        assertTrue(uuid.matches(Regex("[0-9a-f]{32}")))
        assertNotEquals(uuid, StringUtils.generateNewUuid())
        val id = StringUtils.generateUuid()
        // Unlike generateNewUuid, generateUuid keeps the dashed form: parsing it and printing it
        // again gives the same string, which also means it is lowercase.
        assertEquals(id, UUID.fromString(id).toString())
        assertEquals("level=3&world=oz", StringUtils.buildQueryString(linkedMapOf("level" to "3", "world" to "oz")))
        assertEquals("Dorothy''s shoes", StringUtils.getDatabaseFieldCompliantString("Dorothy's shoes"))

        val file = "device_test_prefs"
        PrefUtils.putBoolean(file, "b", true)
        PrefUtils.putFloat(file, "f", 1.5f)
        PrefUtils.putInt(file, "i", 7)
        // 1 shl 40 is beyond Int range, so the stored value cannot pass through an int unchanged.
        PrefUtils.putLong(file, "l", 1L shl 40)
        PrefUtils.putString(file, "s", "emerald")
        assertTrue(PrefUtils.getBoolean(file, "b", false))
        assertEquals(1.5f, PrefUtils.getFloat(file, "f", 0f))
        assertEquals(7, PrefUtils.getInt(file, "i", 0))
        assertEquals(1L shl 40, PrefUtils.getLong(file, "l", 0L))
        assertEquals("emerald", PrefUtils.getString(file, "s", ""))
        // A key that was never written reads as the caller's default.
        assertEquals(-1, PrefUtils.getInt(file, "missing", -1))
        PrefUtils.remove(file, "s")
        assertFalse(PrefUtils.contains(file, "s"))
        assertTrue(PrefUtils.contains(file, "i"))
        PrefUtils.clear(file)
        // Read through the platform API, so PrefUtils is expected to store into the private
        // SharedPreferences file of the same name.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).all.isEmpty())
    }
}
