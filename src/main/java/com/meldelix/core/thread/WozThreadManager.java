/*
 * Keeps one WozBackgroundThread per ThreadType in a map held by a lazily created singleton, and
 * routes jobs to those threads. postJob looks up the thread for a type, creates it on first use,
 * and posts the Runnable there. initThread creates a thread only once per type and throws if that
 * type already has one. destroy quits every thread and empties the map, so a later postJob starts
 * new threads.
 */
package com.meldelix.core.thread;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WozThreadManager {
  private static WozThreadManager mInstance;

  /**
   * Each value is a thread that is already running, so an entry removed without calling its
   * destroy keeps its thread looping.
   */
  public Map<ThreadType, WozBackgroundThread> mBackgroundThreadMap = new HashMap<>();

  private WozThreadManager() {}

  public static void initialize() {
    // Calling this again replaces the instance with one whose map is empty.
    mInstance = new WozThreadManager();
  }

  private static boolean isInitialized() {
    return mInstance != null;
  }

  public static WozThreadManager sharedInstance() {
    if (!isInitialized()) {
      initialize();
    }
    return mInstance;
  }

  public void destroy() {
    if (!mBackgroundThreadMap.isEmpty()) {
      // Each thread is quit with quitSafely before the map is cleared, so postJob or initThread
      // called afterwards creates fresh threads.
      for (Map.Entry<ThreadType, WozBackgroundThread> mapEntry : mBackgroundThreadMap.entrySet()) {
        mapEntry.getValue().destroy();
      }
      mBackgroundThreadMap.clear();
    }
  }

  public void initAllThreads() {
    try {
      if (!isInitialized()) {
        initialize();
      }
      for (ThreadType type : ThreadType.AllThreadTypes) {
        initThread(type);
      }
    } catch (WozThreadException e) {
      // Don't need to do anything here because initThread will throw exception if thread is already defined
    }
  }

  public void initThread(ThreadType type) throws WozThreadException {
    if (!mBackgroundThreadMap.containsKey(type)) {
      // The thread is named after the enum constant, such as DEVICE_INFO, and not after the
      // display name from ThreadType.toString(type).
      mBackgroundThreadMap.put(type, WozBackgroundThread.generateBackgroundThread(type.toString()));
    } else {
      throw new WozThreadException("ThreadType already defined", type);
    }
  }

  public void postJob(ThreadType type, Runnable runnable) {
    if (mBackgroundThreadMap.containsKey(type)) {
      Objects.requireNonNull(mBackgroundThreadMap.get(type)).post(runnable);
    } else {
      try {
        // Creates the missing thread, and the finally block then posts the runnable to it.
        initThread(type);
      } catch (WozThreadException e) {
        return;
      } finally {
        Objects.requireNonNull(mBackgroundThreadMap.get(type)).post(runnable);
      }
    }
  }

  public enum ThreadType {
    DEVICE_INFO,
    GOOGLE_BILLING_CONNECTION,
    INSTALL_TRACKER_EVENTS;

    /**
     * EnumSet.allOf yields the constants in declaration order: DEVICE_INFO,
     * GOOGLE_BILLING_CONNECTION, INSTALL_TRACKER_EVENTS.
     */
    public static List<ThreadType> AllThreadTypes = new ArrayList<ThreadType>(EnumSet.allOf(ThreadType.class));

    /**
     * Display names used in exception messages; a null type throws NullPointerException at the
     * switch.
     */
    public static String toString(ThreadType type) {
      switch (type) {
        case DEVICE_INFO:
          return "DeviceInfos";
        case GOOGLE_BILLING_CONNECTION:
          return "GoogleBillingConnection";
        case INSTALL_TRACKER_EVENTS:
          return "InstallTrackerEvents";
      }
      return "";
    }
  }
}
