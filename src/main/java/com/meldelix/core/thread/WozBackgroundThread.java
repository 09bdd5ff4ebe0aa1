/*
 * Runs posted Runnables in order on one named HandlerThread, which is started at construction with
 * a Handler bound to its Looper; destroy ends that thread.
 */
package com.meldelix.core.thread;

import android.os.Handler;
import android.os.HandlerThread;

public class WozBackgroundThread {

  private HandlerThread mBackgroundHandlerThread = null;
  private Handler mHandler = null;

  protected WozBackgroundThread(String threadName) {
    mBackgroundHandlerThread = new HandlerThread(threadName);
    // Must run before getLooper, which returns null for a thread that has not been started.
    mBackgroundHandlerThread.start();
    mHandler = new Handler(mBackgroundHandlerThread.getLooper());
  }

  public static WozBackgroundThread generateBackgroundThread(String threadName) {
    return new WozBackgroundThread(threadName);
  }

  public void destroy() {
    mBackgroundHandlerThread.quitSafely();
  }

  public void post(Runnable runnable) {
    mHandler.post(runnable);
  }
}
