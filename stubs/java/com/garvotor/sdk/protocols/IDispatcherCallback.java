// Stand-in for the 360 store SDK's result callback (com.garvotor.sdk.protocols); not the vendor's
// code. See com.garvotor.insdk.matrix.Matrix.
package com.garvotor.sdk.protocols;

/** Receives the result of a store flow as JSON text ("error_code", "error_msg"). */
public interface IDispatcherCallback {
  void onFinished(String data);
}
