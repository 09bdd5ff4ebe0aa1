/*
 * Job-based ADM handler that ADMService registers only when both ADM classes it checks are
 * present. Its callbacks mirror ADMMessageDefaultHandler, except that message handling gets the
 * Context supplied by the job instead of the handler instance.
 */
package com.meldelix.notification.adm

import android.content.Context
import android.content.Intent
import android.util.Log
import com.amazon.device.messaging.ADMMessageHandlerJobBase
import com.meldelix.notification.WozMessagingHelper

class ADMMessageJobHandler : ADMMessageHandlerJobBase() {

    override fun onMessage(context: Context, intent: Intent) {
        Log.d(TAG, "ADMMessageHandlerJobHandler::onMessage")
        WozMessagingHelper.handleMessageIntent(context, intent)
    }

    override fun onRegistered(context: Context, newRegistrationId: String) {
        Log.d(TAG, "ADMMessageHandlerJobHandler::onRegistered $newRegistrationId")
        WozMessagingHelper.handleRegistrationSuccess(newRegistrationId)
    }

    override fun onRegistrationError(context: Context, errorId: String) {
        Log.e(TAG, "ADMMessageHandlerJobHandler::onRegistrationError $errorId")
        WozMessagingHelper.handleRegistrationError(errorId)
    }

    override fun onUnregistered(context: Context, registrationId: String) {
        Log.d(TAG, "ADMMessageHandlerJobHandler::onUnregistered $registrationId")
        // As in the legacy handler, registrationId appears only in the log and is not passed on.
        WozMessagingHelper.handleUnregistration()
    }

    companion object {
        private const val TAG = "ADMMessageHandlerJobHandler"
    }

}
