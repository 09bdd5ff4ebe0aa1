package com.meldelix.sdk.push.adm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.meldelix.core.util.Log;

/**
 * This implements the Message Handler that receives communication
 * from Amazon Device Messaging Server.
 */
public class ADMMessageHandlerImpl extends ADMMessageHandlerBase {
    private static final String TAG = ADMMessageHandlerImpl.class.getSimpleName();


    /**
     * The no-argument constructor is needed so the system can create the service; it names the
     * handler after this class.
     */
    public ADMMessageHandlerImpl() {
        super(ADMMessageHandlerImpl.class.getName());
    }

    /**
     * Creates the handler under the given name.
     *
     * @param name class name
     */
    public ADMMessageHandlerImpl(final String name) {
        super(name);
    }



    /**
     * Called when an ADM message is delivered.
     *
     * @param intent the IntentAdm message containing the message to be handled.
     */
    @Override
    protected void onMessage(final Intent intent) {
        Log.d(TAG, "ADMMessageHandlerImpl::onMessage ");

        // ADMHelper throws when extras are missing, so this catch stops a malformed intent from
        // escaping the handler.
        try {
          ADMHelper.handleMessage(getApplicationContext(), intent);
        } catch (Exception e) {
            Log.e(TAG, "Could not handle received push notification data", e);
        }
    }

    /**
     * Called when an ADM system error occurs and cannot be automatically recovered.
     * @param error the Error returned from ADM.
     */
    @Override
    protected void onRegistrationError(final String error) {
        Log.e(TAG, "ADMMessageHandlerImpl::onRegistrationError " + error);
        ADMHelper.handleRegistrationError(getApplicationContext(), error);
    }

    /**
     * Called when Amazon Device Messaging completes a registration successfully.
     * @param newRegistrationId the new regsitration Id
     */
    @Override
    protected void onRegistered(final String newRegistrationId) {
        Log.d(TAG, "ADMMessageHandlerImpl::onRegistered " + newRegistrationId);

        ADMHelper.handleRegistration(getApplicationContext(), newRegistrationId);
    }

    /**
     * Called when an ADM unregistration succeeds
     * @param oldRegistrationId The old regisration Id that was just invalidated.
     */
    @Override
    protected void onUnregistered(final String oldRegistrationId) {
        // The old id is passed on only for symmetry; ADMHelper ignores it.
        Log.d(TAG, "ADMService::onUnregistered");
        ADMHelper.handleUnregistration(getApplicationContext(), oldRegistrationId);
    }
}
