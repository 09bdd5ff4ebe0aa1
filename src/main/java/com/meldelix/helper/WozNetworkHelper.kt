package com.meldelix.helper

import android.content.Context
import android.util.Log
import org.cocos2dx.lib.connectivityManager

/**
 * Hands the device's HTTP proxy to the native curl client as "host:port".
 */
object WozNetworkHelper {
    private const val TAG = "WozNetworkHelper"

    /**
     * With no proxy configured nothing is sent, so curl keeps connecting directly.
     */
    fun sendAndroidProxySettingsToCurl(context: Context) {
        val proxy = context.connectivityManager?.defaultProxy
        val host = proxy?.host
        if (host.isNullOrEmpty()) {
            Log.d(TAG, "No proxy set")
            return
        }
        WozNativeHelper.safeNativeSetProxyInfo("$host:${proxy.port}")
    }
}
