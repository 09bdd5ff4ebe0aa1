/*
 * Holds the app-wide Application and its context, set by init, plus a weakly held main activity
 * and a shared I/O coroutine scope. Both lateinit properties throw if read before init runs. The
 * weak reference lets the activity be collected, after which mainActivity returns null.
 * SupervisorJob keeps one failing child from cancelling the others.
 */
package com.meldelix.helper

import android.app.Application
import android.content.Context
import com.meldelix.ui.WozMainActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object WozContextHelper {
    lateinit var applicationContext: Context
    private var mainActivityRef: WeakReference<WozMainActivity>? = null

    @JvmStatic
    val mainActivity: WozMainActivity?
        get() = mainActivityRef?.get()

    // Global I/O coroutine scope
    val appIOScope =  CoroutineScope(Dispatchers.IO + SupervisorJob())

    lateinit var application: Application

    fun init(application: Application) {
        this.application = application
        applicationContext = application.applicationContext
    }

    // The function forms in which Kotlin callers read the properties above
    @JvmName("applicationContextOf") fun getApplicationContext() = applicationContext
    @JvmName("mainActivityOf") fun getMainActivity() = mainActivity
    @JvmName("applicationOf") fun getApplication() = application

    fun setMainActivity(activity: WozMainActivity) {
        mainActivityRef = WeakReference(activity)
    }
}
