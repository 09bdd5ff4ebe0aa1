// Stand-in for the 360 store SDK's entry point (com.garvotor.insdk.matrix.Matrix); not the
// vendor's code. No store is contacted and no screen is shown: every payment ends cancelled
// (unpaid).
package com.garvotor.insdk.matrix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.garvotor.sdk.protocols.IDispatcherCallback;

public final class Matrix {
  /** The answer of a cancelled flow: error_code -1. */
  static final String CANCELLED = "{\"error_code\":-1,\"error_msg\":\"cancelled\"}";

  private Matrix() {}

  /** Answers the flow the intent describes (a payment) as cancelled, on the main looper. */
  public static void invokeActivity(Context context, Intent intent, final IDispatcherCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onFinished(CANCELLED));
  }
}
