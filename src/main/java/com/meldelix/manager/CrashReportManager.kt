/*
 * Holds crash-reporting calls made before Bugsnag can accept them and forwards them once it can.
 * Each public call checks the enabled flag, which only initialize sets, and whether the Bugsnag
 * client exists. When the call can go through, it first flushes everything queued through
 * dumpEnqueuedMsg, so older items reach Bugsnag before the new one. Otherwise the call waits in
 * shared state: a breadcrumb deque, a metadata map, a pending user name or a pending
 * launch-complete flag.
 */
package com.meldelix.manager

import android.util.Log
import com.bugsnag.android.Bugsnag
import java.util.ArrayDeque
import java.util.LinkedHashMap
import kotlin.jvm.JvmStatic

object CrashReportManager
{
    // Stays false until initialize is called. While false, the flush does nothing and user-name
    // and load-complete calls are dropped. Metadata calls made before the client is ready are also
    // dropped.
    var enabled : Boolean = false
        private set

    // Breadcrumbs wait here oldest first, even while disabled. Once ENQUEUED_MSG_LIMIT (100) are
    // held, newer breadcrumbs are discarded, not older ones.
    private val enqueuedMsg = ArrayDeque<String>()
    // Keyed by section, then key, so a later value for the same section and key replaces the
    // queued one. Sections flush in the order they were first queued.
    private val enqueuedMetadata = LinkedHashMap<String, MutableMap<String, String>>()
    private var enqueuedUserName : String? = null
    private var enqueuedLoadComplete : Boolean = false

    private const val ENQUEUED_MSG_LIMIT = 100

    // Sends breadcrumbs, then metadata, then the user, then launch completion. Each queue is
    // emptied or reset as it is sent, so a second flush resends nothing.
    private fun dumpEnqueuedMsg()
    {
        if (enabled)
        {
            while (!enqueuedMsg.isEmpty())
            {
                enqueuedMsg.pollFirst()?.let {
                    Bugsnag.leaveBreadcrumb(it)
                    Log.d("CrashReportManager", "Left breadcrumb: " + it)
                }
            }
            for ( sectionKV in enqueuedMetadata )
            {
                val section = sectionKV.key
                for ( typeKV in sectionKV.value )
                {
                    val type = typeKV.key
                    val data = typeKV.value
                    Bugsnag.addMetadata(section, type, data)
                    Log.d("CrashReportManager", "Set queued metadata: $section - $type $data");
                }
            }
            enqueuedMetadata.clear()
            enqueuedUserName?.let {
                Bugsnag.setUser(it, null, null)
                Log.d("CrashReportManager", "Set queued user name: $it")
                enqueuedUserName = null
            }
            if (enqueuedLoadComplete)
            {
                Bugsnag.markLaunchCompleted()
                Log.d("CrashReportManager", "Marked queued load complete")
                enqueuedLoadComplete = false
            }
        }
    }

    // Any throwable from getClient, such as before Bugsnag is started, counts as not ready.
    private val isBugsnagReady : Boolean
        get() = try { Bugsnag.getClient(); true } catch (e: Throwable) { false }

    @JvmStatic
    fun leaveBreadcrumb(breadcrumb: String)
    {
        leaveBreadcrumb(breadcrumb, true)
    }

    // With shouldEnqueue false, a breadcrumb that cannot be sent right now is lost.
    @JvmStatic
    fun leaveBreadcrumb(breadcrumb: String, shouldEnqueue : Boolean)
    {
        if ( enabled && isBugsnagReady)
        {
            dumpEnqueuedMsg()
            Bugsnag.leaveBreadcrumb(breadcrumb)
            Log.d("CrashReportManager", "Left breadcrumb: " + breadcrumb)
        }
        else if (shouldEnqueue && enqueuedMsg.size < ENQUEUED_MSG_LIMIT)
        {
            enqueuedMsg.add(breadcrumb)
        }
    }

    @JvmStatic
    fun setLoadComplete()
    {
        if ( enabled && isBugsnagReady )
        {
            dumpEnqueuedMsg()
            Bugsnag.markLaunchCompleted()
            Log.d("CrashReportManager", "Load complete")
        }
        else if ( enabled )
        {
            enqueuedLoadComplete = true
            Log.d("CrashReportManager", "Queued load complete")
        }
    }

    @JvmStatic
    fun setMetadata(tab: String, key: String, value: String)
    {
        // Unlike the other setters, this sends whenever the client exists and does not check
        // enabled. While disabled, the flush inside does nothing, so queued items stay behind this
        // direct call.
        if ( isBugsnagReady )
        {
            dumpEnqueuedMsg()
            Bugsnag.addMetadata(tab, key, value)
            Log.d("CrashReportManager", "setMetadata: $tab - $key $value");
        }
        else if ( enabled )
        {
            val _section = enqueuedMetadata.getOrPut(tab, { mutableMapOf() })
            _section[key] = value
            Log.d("CrashReportManager", "Queued metadata: $tab - $key $value");
        }
    }

    @JvmStatic
    fun setUserName(userName: String)
    {
        if (enabled && isBugsnagReady)
        {
            dumpEnqueuedMsg()
            Bugsnag.setUser(userName, null, null)
            Log.d("CrashReportManager", "Set user name: $userName")
        }
        else if ( enabled )
        {
            // Only the latest name is kept, and an earlier queued name is overwritten.
            enqueuedUserName = userName
            Log.d("CrashReportManager", "Queued user name: " + userName);
        }
    }

    fun initialize()
    {
        enabled = true
    }
}
