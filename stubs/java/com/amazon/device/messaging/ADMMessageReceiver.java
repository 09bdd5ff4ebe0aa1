// Stand-in for Amazon Device Messaging (ADM), written for this project's build and Robolectric
// tests; not the vendor's code. No messaging service is behind it: see ADMStandIn.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives ADM intents (REGISTRATION and RECEIVE) and hands them to the app's handler: to the job
 * handler class when one is registered, called at once with the receiving context; otherwise to
 * the legacy handler service, through Context.startService.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
  static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
  static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
  static final String EXTRA_REGISTRATION_ID = "registration_id";
  static final String EXTRA_ERROR = "error";
  static final String EXTRA_UNREGISTERED = "unregistered";

  private static final String TAG = "ADMMessageReceiver";
  private final Class<? extends ADMMessageHandlerBase> handlerClass;
  private Class<? extends ADMMessageHandlerJobBase> jobHandlerClass;

  public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
    this.handlerClass = handlerClass;
  }

  /** The job id is kept only for the real SDK's scheduling; the stand-in calls the handler. */
  public void registerJobServiceClass(
      Class<? extends ADMMessageHandlerJobBase> jobHandlerClass, int jobId) {
    this.jobHandlerClass = jobHandlerClass;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (jobHandlerClass != null) {
      try {
        jobHandlerClass.getDeclaredConstructor().newInstance().handle(context, intent);
      } catch (ReflectiveOperationException e) {
        Log.e(TAG, "Cannot create " + jobHandlerClass.getName(), e);
      }
      return;
    }
    context.startService(new Intent(intent).setClass(context, handlerClass));
  }

  /** Calls the callback an ADM intent stands for. */
  static void dispatch(Intent intent, Callbacks callbacks) {
    if (ACTION_RECEIVE.equals(intent.getAction())) {
      callbacks.message(intent);
    } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
      if (intent.hasExtra(EXTRA_ERROR)) {
        callbacks.registrationError(intent.getStringExtra(EXTRA_ERROR));
      } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
        callbacks.unregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
      } else {
        callbacks.registered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
      }
    }
  }

  /** The four handler callbacks, whichever handler base calls them. */
  interface Callbacks {
    void message(Intent intent);

    void registered(String registrationId);

    void registrationError(String error);

    void unregistered(String registrationId);
  }
}
