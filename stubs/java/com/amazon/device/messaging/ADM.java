// Stand-in for Amazon Device Messaging (ADM), written for this project's build and Robolectric
// tests; not the vendor's code. No messaging service is behind it: see ADMStandIn.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.List;

/**
 * Registration with ADM. startRegister delivers the id a test set (ADMStandIn) as a REGISTRATION
 * intent to the app's own receivers for that action (as listed in its manifest), on the main
 * looper; without such an id nothing is delivered.
 */
public final class ADM {
  private static final String TAG = "ADM";
  private final Context context;

  public ADM(Context context) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public boolean isSupported() {
    return ADMStandIn.isSupported();
  }

  /** The id of a finished registration, or null. */
  public String getRegistrationId() {
    return ADMStandIn.registeredId();
  }

  public void startRegister() {
    final String id = ADMStandIn.takeOfferedId();
    if (id == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(() -> {
      Intent intent = new Intent(ADMMessageReceiver.ACTION_REGISTRATION)
          .addCategory(context.getPackageName())
          .setPackage(context.getPackageName())
          .putExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID, id);
      List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
      for (ResolveInfo info : receivers) {
        try {
          // Each receiver is built with its no-arg constructor and called directly, not sent a
          // broadcast as ADM does.
          BroadcastReceiver receiver = (BroadcastReceiver)
              Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
          receiver.onReceive(context, intent);
        } catch (ReflectiveOperationException | ClassCastException e) {
          Log.e(TAG, "Cannot deliver registration to " + info.activityInfo.name, e);
        }
      }
    });
  }
}
