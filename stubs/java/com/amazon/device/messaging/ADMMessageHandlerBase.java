// Stand-in for Amazon Device Messaging (ADM), written for this project's build and Robolectric
// tests; not the vendor's code. No messaging service is behind it: see ADMStandIn.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Legacy handler: a service that gets each ADM intent the receiver started it with and calls the
 * matching callback on its worker thread.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

  protected ADMMessageHandlerBase(String className) {
    super(className);
  }

  protected abstract void onMessage(Intent intent);

  protected abstract void onRegistered(String registrationId);

  protected abstract void onRegistrationError(String errorId);

  protected abstract void onUnregistered(String registrationId);

  @Override
  protected final void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    ADMMessageReceiver.dispatch(intent, new ADMMessageReceiver.Callbacks() {
      @Override
      public void message(Intent i) {
        onMessage(i);
      }

      @Override
      public void registered(String registrationId) {
        onRegistered(registrationId);
      }

      @Override
      public void registrationError(String error) {
        onRegistrationError(error);
      }

      @Override
      public void unregistered(String registrationId) {
        onUnregistered(registrationId);
      }
    });
  }
}
