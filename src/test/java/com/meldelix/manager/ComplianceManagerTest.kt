/*
 * Checks deleteUserData, which clears the app's files and cache directories except entries named
 * in the kept list. Each test waits for the game's start-up to settle before writing its own
 * files. It then calls delete and checks which files remain.
 */
package com.meldelix.manager

import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The native game's request to delete the user's data, keeping the names it lists. */
@RunWith(RobolectricTestRunner::class)
class ComplianceManagerTest {

    private fun startSettled() {
        startApp()
        assertTrue(waitFor { ShadowLog.getLogsForTag("WozGameFragment").any { it.msg == "All background operations resumed" } })
    }

    /**
     * Creates parent folders as needed and writes the relative path as content, so a kept file's
     * text shows it was left untouched.
     */
    private fun write(dir: File, path: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(path) }

    @Test
    fun deleteUserDataRemovesFilesAndCacheButTheKeptNames() {
        startSettled()
        val app = RuntimeEnvironment.getApplication()
        val kept = write(app.filesDir, "consent.json")
        val save = write(app.filesDir, "save/slot1.dat")
        val cached = write(app.cacheDir, "images/banner.png")

        // A kept name that no file has is no error.
        ComplianceManager.deleteUserData(arrayOf("consent.json", "no-such-file"))

        assertEquals("consent.json", kept.readText())
        assertFalse(save.exists())
        // Folders emptied by the delete are removed too, not just their files.
        assertFalse(save.parentFile!!.exists())
        assertFalse(cached.exists())
    }

    @Test
    fun keptNamesCountAtAnyDepthAndKeepWhatIsBelowThem() {
        startSettled()
        val app = RuntimeEnvironment.getApplication()
        val nested = write(app.filesDir, "patch/v2/manifest.json")
        val besideNested = write(app.filesDir, "patch/v2/data.bin")
        val inKeptFolder = write(app.cacheDir, "fonts/oz/title.ttf")

        // Names match at any depth and by exact name. manifest.json keeps only that file inside
        // patch/v2, and the fonts folder keeps everything beneath it.
        ComplianceManager.deleteUserData(arrayOf("manifest.json", "fonts"))

        assertTrue(nested.exists())
        assertFalse(besideNested.exists())
        assertTrue(inKeptFolder.exists())
    }
}
