package com.meldelix.helper

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import org.cocos2dx.lib.activityManager

/**
 * Polled by the game fragment in dev builds: tells native code when the system reports low memory.
 */
object WozMemoryHelper {
    private const val TAG = "WozMemoryHelper"

    fun checkSystemPressure(context: Context) {
        val memoryInfo = ActivityManager.MemoryInfo()
        // With no activity manager the check is skipped and native code is told nothing.
        context.activityManager?.getMemoryInfo(memoryInfo) ?: return
        Log.d(TAG, "Available memory: ${memoryInfo.availMem}, threshold: ${memoryInfo.threshold}")
        if (memoryInfo.lowMemory) {
            WozNativeHelper.safeNativeApplicationDidReceiveLowMemoryWarning()
        }
    }
}
