/*
 * Checks the key store the native game reads and writes. Writes land in memory and in the JSON
 * that PrefUtils keeps, only the account key is copied to Block Store, and reset empties both.
 * Play services are unavailable in the test, so Block Store work is only logged. The tests
 * therefore count KeyStoreManager log lines written after a marker instead of inspecting Block
 * Store. Further tests cover restoring values from the file, the backup agent that lists the
 * key-store preferences file, and the backup request each write makes.
 */
package com.meldelix.manager

import android.app.backup.BackupHelperDispatcher
import android.app.backup.BackupManager
import android.app.backup.SharedPreferencesBackupHelper
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.meldelix.WozBackupAgent
import com.meldelix.utils.PrefUtils
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The account key store the native game reads and writes, its Block Store copy and its backup. */
@RunWith(RobolectricTestRunner::class)
class KeyStoreManagerTest {

    /**
     * Account key used by the tests; its value is a one-entry JSON array holding install
     * credentials and a game account.
     */
    private val account = "meldelix_accounts_v2_test"
    private val accountJson = """[{"install_credentials":{"id":"install-1"},"game_account":{"zid":"42"}}]"""

    /** Starts the app and waits until its start-up work, which restores the key store, is done. */
    private fun startSettled() {
        startApp()
        assertTrue(waitFor { ShadowLog.getLogsForTag("WozGameFragment").any { it.msg == "All background operations resumed" } })
    }

    /**
     * Parses the stored JSON on each call, so each check sees the latest write.
     */
    private fun stored() = JSONObject(PrefUtils.getMeldelixAccountV2())

    private fun keyStoreLog() = ShadowLog.getLogsForTag("KeyStoreManager").map { it.msg }

    @Test
    fun valuesGoToTheKeyStoreFileAndTheAccountToBlockStore() {
        startSettled()
        // Clears whatever start-up restored, so the test starts from empty values.
        KeyStoreManager.reset()

        // Log size before the writes; drop(logged) then keeps only the lines they caused.
        val logged = keyStoreLog().size

        KeyStoreManager.setValue(account, accountJson)
        KeyStoreManager.setValue("device_token", "token-7")

        assertEquals(accountJson, KeyStoreManager.getValue(account))
        assertEquals("token-7", stored().getString("device_token"))
        assertEquals(accountJson, stored().getString(account))
        // Only the account is copied to Block Store, which is skipped as Play services are absent.
        val copies = keyStoreLog().drop(logged).filter { it.startsWith("Google Play Services not available: resultCode=9") }
        assertEquals(1, copies.size)
        // A blank value removes the key.
        KeyStoreManager.setValue("device_token", " ")
        // A removed key reads back as the empty string.
        assertEquals("", KeyStoreManager.getValue("device_token"))
        assertFalse(stored().has("device_token"))

        KeyStoreManager.reset()
        // Reset leaves an empty JSON object in the file, not an absent value.
        assertEquals("{}", PrefUtils.getMeldelixAccountV2())
        assertEquals("", KeyStoreManager.getValue(account))
    }

    @Test
    fun sessionDataIsRestoredFromTheFileOnlyWhenItHoldsValues() {
        startSettled()
        KeyStoreManager.reset()
        // After reset the file holds no values, so restore reports false.
        assertFalse(KeyStoreManager.restoreSessionData())

        // What an earlier run of the game left in the file.
        PrefUtils.setMeldelixAccountV2("""{"$account":"restored","device_token":"t-1"}""", true)
        val logged = keyStoreLog().size
        KeyStoreManager.restoreFromBlockStore()
        // The Block Store restore is skipped and logs why, leaving the file's values for
        // restoreSessionData.
        assertEquals("restoreFromBlockStore: skipped - Google Play Services not available", keyStoreLog().drop(logged).last())
        assertTrue(KeyStoreManager.restoreSessionData())
        assertEquals("restored", KeyStoreManager.getValue(account))
        assertEquals("t-1", KeyStoreManager.getValue("device_token"))

        // A file that does not parse leaves the values in memory as they are.
        PrefUtils.setMeldelixAccountV2("not json", true)
        // restoreSessionData still returns true here, so its result does not signal a parse
        // failure.
        assertTrue(KeyStoreManager.restoreSessionData())
        assertEquals("restored", KeyStoreManager.getValue(account))
        KeyStoreManager.reset()
    }

    @Test
    fun backupAgentBacksUpTheKeyStoreFile() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest names WozBackupAgent as the app's backup agent.
        assertEquals(WozBackupAgent::class.java.name, app.applicationInfo.backupAgentName)

        val agent = Robolectric.buildBackupAgent(WozBackupAgent::class.java).create().get()

        // Reflection reads the dispatcher's helper map, which is keyed by the name each helper was
        // added under.
        val helpers = BackupHelperDispatcher::class.java.getDeclaredField("mHelpers").apply { isAccessible = true }.get(agent.dispatcher) as Map<*, *>
        val helper = helpers[KeyStoreManager.PREFERENCES_BACKUP_KEY] as SharedPreferencesBackupHelper
        val files = SharedPreferencesBackupHelper::class.java.getDeclaredField("mPrefGroups").apply { isAccessible = true }.get(helper)
        // The helper backs up exactly one preferences file, the key store.
        assertArrayEquals(arrayOf(PrefUtils.PREF_KEY_STORE), files as Array<*>)
    }

    @Test
    fun eachWriteOfTheKeyStoreAsksForABackup() {
        startSettled()
        val backup = shadowOf(BackupManager(RuntimeEnvironment.getApplication()))
        // The baseline is taken after start-up, so start-up's own writes are not counted.
        val asked = backup.dataChangedCount

        KeyStoreManager.setValue("device_token", "token-7")
        KeyStoreManager.reset()

        // One request comes from setValue and one from reset, so a reset counts as a write.
        assertEquals(asked + 2, backup.dataChangedCount)
    }
}
