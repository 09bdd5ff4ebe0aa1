// Stand-in for Amazon Device Messaging (ADM), written for this project's build and Robolectric
// tests; not the vendor's code. No messaging service is behind it: see ADMStandIn.
package com.amazon.device.messaging;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

/**
 * Job-based handler. The stand-in receiver creates it and calls the matching callback directly
 * with the receiving context, so no job is ever scheduled and onStartJob has nothing to do.
 */
public abstract class ADMMessageHandlerJobBase extends JobService {

  public ADMMessageHandlerJobBase() {}

  protected abstract void onMessage(Context context, Intent intent);

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onRegistrationError(Context context, String errorId);

  protected abstract void onUnregistered(Context context, String registrationId);

  @Override
  public boolean onStartJob(JobParameters params) {
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }

  final void handle(final Context context, Intent intent) {
    ADMMessageReceiver.dispatch(intent, new ADMMessageReceiver.Callbacks() {
      @Override
      public void message(Intent i) {
        onMessage(context, i);
      }

      @Override
      public void registered(String registrationId) {
        onRegistered(context, registrationId);
      }

      @Override
      public void registrationError(String error) {
        onRegistrationError(context, error);
      }

      @Override
      public void unregistered(String registrationId) {
        onUnregistered(context, registrationId);
      }
    });
  }
}
