/*
 * Legacy ADM message handler that ADMService registers by default and keeps using when the
 * job-based handler classes are unavailable. Each callback logs and delegates to
 * WozMessagingHelper, and the handler itself serves as the context for incoming messages.
 */
package com.meldelix.notification.adm

import android.content.Intent
import android.util.Log
import com.amazon.device.messaging.ADMMessageHandlerBase
import com.meldelix.notification.WozMessagingHelper

class ADMMessageDefaultHandler : ADMMessageHandlerBase {

    /**
     * The no-argument constructor passes this class's own name to the base handler.
     */
    constructor() : super(ADMMessageDefaultHandler::class.java.name)

    constructor(className: String) : super(className)

    override fun onMessage(intent: Intent) {
        Log.d(TAG, "ADMMessageDefaultHandler::onMessage")
        WozMessagingHelper.handleMessageIntent(this, intent)
    }

    override fun onRegistered(registrationId: String) {
        Log.d(TAG, "ADMMessageDefaultHandler::onRegistered $registrationId")
        WozMessagingHelper.handleRegistrationSuccess(registrationId)
    }

    override fun onRegistrationError(error: String) {
        Log.e(TAG, "ADMMessageDefaultHandler::onRegistrationError $error")
        WozMessagingHelper.handleRegistrationError(error)
    }

    override fun onUnregistered(registrationId: String) {
        Log.d(TAG, "ADMMessageDefaultHandler::onUnregistered")
        // The unregistered ID is only received, not forwarded, so WozMessagingHelper does not
        // learn which token was dropped.
        WozMessagingHelper.handleUnregistration()
    }

    companion object {
        private const val TAG = "ADMMessageDefaultHandler"
    }

}
