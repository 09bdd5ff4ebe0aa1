package com.meldelix.sdk.push.adm;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.meldelix.core.util.Log;

/**
 * This implements the Message Handler Job-functionality to be invoked by ADMMessageReceiverImpl when handling
 * messages passed along by Amazon Device Messaging Server. This serves the same purpose as
 * ADMMessageHandlerImpl for ADMMessageHandlerBase.
 */
public class ADMMessageHandlerJobBaseImpl extends ADMMessageHandlerJobBase {
    private static final String TAG = ADMMessageHandlerJobBaseImpl.class.getSimpleName();

    /**
     * Kept public with no arguments so the job framework can create it by reflection.
     */
    public ADMMessageHandlerJobBaseImpl() {
    }

    /**
     * Called when a registration id is delivered by ADM.
     *
     * @param context The Context in which the receiver is running.
     * @param newRegistrationId New registration id
     */
    @Override
    protected void onRegistered(final Context context, final String newRegistrationId) {
        Log.d(TAG, "ADMMessageHandlerJobBaseImpl::onRegistered " + newRegistrationId);
        ADMHelper.handleRegistration(context, newRegistrationId);
    }

    /**
     * Called when an ADM unregistration succeeds
     * @param context The Context in which the receiver is running.
     * @param registrationId from intent's ARGUMENT_REGISTRATION_ID
     */
    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
        Log.d(TAG, "ADMMessageHandlerJobBaseImpl::onUnregistered " + registrationId);

        ADMHelper.handleUnregistration(context, registrationId);
    }

    /**
     * Called when an ADM system error occurs and cannot be automatically recovered.
     * @param context The Context in which the receiver is running.
     * @param error return from intent's ARGUMENT_ERROR, should be treated as a string to display in logs.
     */
    @Override
    protected void onRegistrationError(final Context context, final String error) {
        // Registration errors go through the same helper, so the backoff doubling applies
        // whichever handler receives them.
        Log.e(TAG, "ADMMessageHandlerJobBaseImpl::onRegistrationError " + error);
        ADMHelper.handleRegistrationError(context, error);
    }

    /**
     * Called once for each ADM message received.
     * @param context The Context in which the receiver is running.
     * @param intent from intent's ARGUMENT_MESSAGE
     */
    @Override
    protected void onMessage(final Context context, final Intent intent) {
        Log.d(TAG, "ADMMessageHandlerJobBaseImpl::onMessage");
        // Catches the IllegalArgumentException that ADMHelper throws for an intent without extras.
        try {
            ADMHelper.handleMessage(context, intent);
        } catch (Exception e) {
            Log.e(TAG, "ADMMessageHandlerJobBaseImpl::Could not handle received push notification data", e);
        }
    }

}
