/*
 * Checks SsoTokenStoreBridge as the native side uses it: entries are JSON strings keyed by their
 * zid. The test reads the zids back from the list that get returns.
 */
package com.meldelix.authentication

import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native side's SSO token store: save, read back, replace and delete by zid. */
@RunWith(RobolectricTestRunner::class)
class SsoTokenStoreBridgeTest {

    private fun zids() = SsoTokenStoreBridge.get()!!.map { JSONObject(it).getLong("zid") }

    @Test
    fun tokensAreKeptPerAccount() {
        SsoTokenStoreBridge.initiate(RuntimeEnvironment.getApplication())
        SsoTokenStoreBridge.deleteAll()

        SsoTokenStoreBridge.save("""{"zid":42,"token":"a"}""")
        SsoTokenStoreBridge.save("""{"zid":7,"token":"b"}""")
        SsoTokenStoreBridge.save("""{"zid":42,"token":"c"}""")
        SsoTokenStoreBridge.save("not json")
        // Saving zid 42 again replaces its entry rather than adding one, and input that is not
        // JSON adds nothing. So two entries remain, 7 then 42, and 42 holds token "c".
        assertEquals(listOf(7L, 42L), zids())
        assertEquals("c", JSONObject(SsoTokenStoreBridge.get()!![1]).getString("token"))

        SsoTokenStoreBridge.delete(42)
        assertEquals(listOf(7L), zids())
        SsoTokenStoreBridge.deleteAll()
        assertEquals(emptyList<Long>(), zids())
    }
}
