/*
 * ADM receiver whose constructor picks the handler. ADMMessageDefaultHandler is always given to
 * the base receiver. ADMMessageJobHandler is also registered only when WozMessagingHelper reports
 * both the ADM class and the job-handler base class as available; otherwise only a log line notes
 * the legacy path.
 */
package com.meldelix.notification.adm

import android.util.Log
import com.amazon.device.messaging.ADMMessageReceiver
import com.meldelix.notification.WozMessagingHelper

class ADMService : ADMMessageReceiver(ADMMessageDefaultHandler::class.java) {
    init {
        if (WozMessagingHelper.isClassAvailable(ADM_CLASSNAME) && WozMessagingHelper.isClassAvailable(ADMV2_HANDLER)) {
            registerJobServiceClass(ADMMessageJobHandler::class.java, MESSAGE_HANDLER_JOB_ID)
            Log.d(TAG, "Receiver is using message handler implementation of ADMMessageHandlerJobBase")
        } else {
            Log.d(TAG, "Receiver is using legacy message handler implementation of ADMMessageHandlerBase")
        }
    }

    companion object {
        /**
         * Job ID passed to registerJobServiceClass together with ADMMessageJobHandler.
         */
        private const val MESSAGE_HANDLER_JOB_ID = 1578953463
        const val ADM_CLASSNAME = "com.amazon.device.messaging.ADM"
        const val ADMV2_HANDLER = "com.amazon.device.messaging.ADMMessageHandlerJobBase"
        private const val TAG = "ADMService"
    }
}
