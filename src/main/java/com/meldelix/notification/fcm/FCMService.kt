/*
 * Firebase entry point. Incoming messages go to WozMessagingHelper.handleMessageRemote, and each
 * refreshed token goes to handleRegistrationSuccess, the same route ADM registrations take.
 */
package com.meldelix.notification.fcm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.meldelix.notification.WozMessagingHelper

class FCMService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "Received new message")
        WozMessagingHelper.handleMessageRemote(this, message)
    }

    override fun onNewToken(token: String) {
        // The base implementation runs before the token is forwarded.
        super.onNewToken(token)
        Log.d(TAG, "Received new token")
        WozMessagingHelper.handleRegistrationSuccess(token)
    }

    companion object {
        private const val TAG = "FCMService"
    }
}
