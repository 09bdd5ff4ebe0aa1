/*
 * Checks ConnectionManager's connectivity queries and the change events it sends to native, by
 * driving Robolectric's ConnectivityManager shadow. One network id first gets validated WiFi
 * capabilities, then cellular capabilities without validation. After each change the test polls
 * until isConnected reflects it. Native calls logged before these changes are skipped by count, so
 * only the two connection events they caused are compared, in order.
 */
package com.meldelix.manager

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Connectivity as the native game asks for it, and network changes as they reach the native side. */
@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {

    /** A network of one transport with what the app's request asks for; validated if so given. */
    private fun capabilities(transport: Int, validated: Boolean) = ShadowNetworkCapabilities.newInstance().also { caps ->
        shadowOf(caps).addTransportType(transport)
        // Every network gets this same set, so the cases differ only in transport and validation.
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED, ShadowNetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED,
        ).forEach { shadowOf(caps).addCapability(it) }
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    @Test
    fun networkChangesReachTheNativeSide() {
        startApp()
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // Before any network is set, isConnected reports false.
        assertFalse(ConnectionManager.isConnected())
        val logged = nativeCalls().size
        // The same network is reused, so the second setNetworkCapabilities updates it rather than
        // adding a second network.
        val network = ShadowNetwork.newInstance(4201)

        cm.setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI, validated = true))

        assertTrue(waitFor { ConnectionManager.isConnected() })
        assertTrue(ConnectionManager.isWifiConnected())
        assertEquals("WiFi", ConnectionManager.getConnectionType())

        // A cellular network that is not validated yet counts as cellular but not connected.
        cm.setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, validated = false))

        assertTrue(waitFor { !ConnectionManager.isConnected() })
        assertTrue(ConnectionManager.isCellularConnected())
        assertFalse(ConnectionManager.isWifiConnected())
        // The connection type is the empty string when not connected, even though the transport is
        // cellular.
        assertEquals("", ConnectionManager.getConnectionType())
        assertEquals(listOf("nativeOnConnectionChanged(true)", "nativeOnConnectionChanged(false)"),
            nativeCalls().drop(logged).filter { it.startsWith("nativeOnConnectionChanged(") })
    }
}
