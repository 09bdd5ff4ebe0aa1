/*
 * Tracks the networks the system reports as available and derives three cached flags from their
 * capabilities: connected, Wi-Fi and cellular. The network callback registered in initialize adds
 * and removes networks in a concurrent set. Each callback event then recomputes every flag through
 * updateState. Only a change in the overall connected flag is published, both to a StateFlow and
 * to native code through WozNativeHelper. The static getters return the last computed values
 * rather than querying the system.
 */
package com.meldelix.manager

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.telephony.TelephonyManager
import android.util.Log
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import org.cocos2dx.lib.getConnectivityManager
import org.cocos2dx.lib.getTelephonyManager

object ConnectionManager {
    private const val TAG: String = "ConnectionManager"

    /**
     * Changes only when mIsConnected flips, so collectors see one value per transition;
     * awaitNetworkAvailable waits on it.
     */
    private val _isConnected: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isConnectedFlow: StateFlow<Boolean> = _isConnected

    /**
     * The callback thread writes these flags and the getters read them from other threads;
     * volatile makes each write visible, but the three flags are not updated together as one unit.
     */
    @Volatile
    private var mIsConnected: Boolean = false

    @Volatile
    private var mIsWifiConnected: Boolean = false

    @Volatile
    private var mIsCellularConnected: Boolean = false

    /**
     * Used as a concurrent set, with Unit as a placeholder value: onAvailable adds a network and
     * onLost removes it.
     */
    private val validNetworks: ConcurrentHashMap<Network, Unit> = ConcurrentHashMap<Network, Unit>()

    @JvmStatic
    fun checkConnectivity() {
        updateState()
    }

    /**
     * A network counts only if it has both INTERNET and VALIDATED. Networks whose capabilities
     * come back null are dropped by mapNotNull. An empty set or a missing ConnectivityManager
     * yields false.
     */
    private fun computeConnected(): Boolean {
        val cm = getConnectivityManager(WozContextHelper.applicationContext) ?: return false
        return validNetworks.keys()
            .asSequence()
            .mapNotNull { cm.getNetworkCapabilities(it) }
            .any { caps ->
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
    }

    /**
     * Checks transport only, not validation, so this can be true while isConnected is false, for
     * example on an unvalidated Wi-Fi network.
     */
    private fun computeWifiConnected(): Boolean {
        val cm = getConnectivityManager(WozContextHelper.applicationContext) ?: return false
        return validNetworks.keys()
            .asSequence()
            .mapNotNull { cm.getNetworkCapabilities(it) }
            .any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
    }

    private fun computeCellularConnected(): Boolean {
        val cm = getConnectivityManager(WozContextHelper.applicationContext) ?: return false
        return validNetworks.keys()
            .asSequence()
            .mapNotNull { cm.getNetworkCapabilities(it) }
            .any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }
    }

    @JvmStatic
    fun getConnectionType(): String {
        var connectionTypeString: String = ""
        try {
            val cm = getConnectivityManager(WozContextHelper.applicationContext) ?: return connectionTypeString

            // Takes the first validated internet network in the set's iteration order. If Wi-Fi
            // and cellular are both validated, which one is picked depends on ConcurrentHashMap
            // ordering, not on any priority.
            val caps = validNetworks.keys()
                .asSequence()
                .mapNotNull { cm.getNetworkCapabilities(it) }
                .firstOrNull { nc ->
                    nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } ?: return connectionTypeString

            // Wi-Fi is checked first and wins when a network has both transports. An unlisted
            // cellular subtype or a null TelephonyManager leaves the empty string.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectionTypeString = "WiFi"
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                when (getTelephonyManager(WozContextHelper.applicationContext)?.dataNetworkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS -> {
                        connectionTypeString = "GPRS"
                    }
                    TelephonyManager.NETWORK_TYPE_EDGE -> {
                        connectionTypeString = "EDGE"
                    }
                    TelephonyManager.NETWORK_TYPE_CDMA -> {
                        connectionTypeString = "CDMA"
                    }
                    TelephonyManager.NETWORK_TYPE_HSDPA -> {
                        connectionTypeString = "HSDPA"
                    }
                    TelephonyManager.NETWORK_TYPE_HSPA -> {
                        connectionTypeString = "HSPA"
                    }
                    TelephonyManager.NETWORK_TYPE_HSUPA -> {
                        connectionTypeString = "HSUPA"
                    }
                    TelephonyManager.NETWORK_TYPE_HSPAP -> {
                        connectionTypeString = "HSPAP"
                    }
                    TelephonyManager.NETWORK_TYPE_UMTS -> {
                        connectionTypeString = "UMTS"
                    }
                    TelephonyManager.NETWORK_TYPE_1xRTT -> {
                        connectionTypeString = "CDMA1X"
                    }
                    TelephonyManager.NETWORK_TYPE_EVDO_0 -> {
                        connectionTypeString = "CDMAEVDOREV0"
                    }
                    TelephonyManager.NETWORK_TYPE_EVDO_A -> {
                        connectionTypeString = "CDMAEVDOREVA"
                    }
                    TelephonyManager.NETWORK_TYPE_EVDO_B -> {
                        connectionTypeString = "CDMAEVDOREVB"
                    }
                    TelephonyManager.NETWORK_TYPE_EHRPD -> {
                        connectionTypeString = "EHRPD"
                    }
                    TelephonyManager.NETWORK_TYPE_IDEN -> {
                        connectionTypeString = "IDEN"
                    }
                    TelephonyManager.NETWORK_TYPE_LTE -> {
                        connectionTypeString = "LTE"
                    }
                }
            }
        } catch (ex: Throwable) {
            // Every Throwable is caught and logged, so the caller receives whatever string was set
            // before the failure, normally the empty one.
            Log.e(
                TAG,
                "Exception during getConnectionType(): " +
                        ex.message +
                        ". Make sure ACCESS_NETWORK_STATE permission is added."
            )
        }

        return connectionTypeString
    }

    @JvmStatic
    fun isCellularConnected(): Boolean {
        return mIsCellularConnected
    }

    @JvmStatic
    fun isConnected(): Boolean {
        return mIsConnected
    }

    @JvmStatic
    fun isWifiConnected(): Boolean {
        return mIsWifiConnected
    }

    /**
     * Example: moving from validated Wi-Fi to validated cellular keeps mIsConnected true, so
     * nothing is emitted or sent to native code even though the transport flags changed.
     */
    private fun updateState() {
        val wasConnected: Boolean = mIsConnected
        mIsConnected = computeConnected()
        mIsWifiConnected = computeWifiConnected()
        mIsCellularConnected = computeCellularConnected()
        if (wasConnected == mIsConnected) return
        _isConnected.value = mIsConnected
        WozNativeHelper.safeNativeOnConnectionChanged(mIsConnected)
    }

    /**
     * The fast path returns at once. Otherwise it suspends until the flow emits true or
     * NETWORK_TIMEOUT_MS elapses, and a timeout's null becomes false.
     */
    suspend fun awaitNetworkAvailable(): Boolean {
        if (_isConnected.value) {
            return true
        }

        return withTimeoutOrNull(NETWORK_TIMEOUT_MS) {
            isConnectedFlow.filter { it }.first()
        } ?: false
    }

    /**
     * The first updateState runs on the still-empty set, so every flag stays false and nothing is
     * emitted. After registration, the callback's onAvailable calls fill the set and trigger the
     * real recompute.
     */
    fun initialize() {
        updateState()
        val cm: ConnectivityManager = getConnectivityManager(WozContextHelper.applicationContext) ?: return
        cm.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            validNetworks[network] = Unit
            updateState()
        }

        // The compute functions read capabilities live, so this event only needs to trigger a
        // recompute. For example, a network that gains VALIDATED after onAvailable flips connected
        // to true here.
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            updateState()
        }

        override fun onLost(network: Network) {
            validNetworks.remove(network)
            updateState()
        }
    }

    /**
     * That is 90 seconds, the longest awaitNetworkAvailable will wait before returning false.
     */
    private const val NETWORK_TIMEOUT_MS: Long = 90_000
}
