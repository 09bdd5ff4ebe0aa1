package com.meldelix.sdk.economy.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Global notifications for the Meldelix API interface. The Meldelix API interface delivers
 * a series of important event notifications that can be monitored.
 * In particular, session change and expiration is propagated via this
 * class.
 *
 */
public enum Events {

    // ---------------------------------------
    // ENUM SINGLETON
    // ---------------------------------------

    INSTANCE;

    // ---------------------------------------
    // PRIVATE MEMBERS
    // ---------------------------------------

    /**
     * A broadcast receiver for events that matter to us. For example, network status change.
     *
     */
    private class EventBroadcastReceiver extends BroadcastReceiver {

        /**
         * Receive notifications and handle them
         *
         * @param context  the context provided by the notification
         * @param intent  the intent provided by the notification
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Assumes every delivered intent has an action; a null action would throw here.
            String action = intent.getAction();

            // Only a connected active network counts as available; no active network reports
            // false.
            if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (context != null) {
                    ConnectivityManager connMgr
                        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                    if (networkInfo != null && networkInfo.isConnected()) {
                        Events.INSTANCE.sendNotification(Events.EventType.NETWORK_AVAILABLE, true);
                    } else {
                        Events.INSTANCE.sendNotification(Events.EventType.NETWORK_AVAILABLE, false);
                    }
                }
            } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED) ||
                       action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
                       action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT) ||
                       action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED) ||
                       action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)) {

                // Media was mounted means storage is available; each of the four removal-type
                // actions reports unavailable.
                if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
                    Events.INSTANCE.sendNotification(Events.EventType.EXTERNAL_STORAGE_AVAILABLE, true);
                } else {
                    Events.INSTANCE.sendNotification(Events.EventType.EXTERNAL_STORAGE_AVAILABLE, false);
                }
            }
        }
    }

    /**
     * Log tag
     */
    private static final String LOG_TAG = "Events";

    /**
     * HARDCODED native ECONOMY_EVENT_TYPE_SESSION_CHANGED value
     */
    private static final int JNI_EVENT_SESSION_CHANGED = 0;

    /**
     * HARDCODED native ECONOMY_EVENT_TYPE_SESSION_EXPIRY value
     */
    private static final int JNI_EVENT_SESSION_EXPIRY = 1;

    /**
     * HARDCODED native MELDELIX_SDK_CORE_SESSION_TYPE_INVALID value
     */
    private static final int JNI_EVENT_SESSION_CHANGED_TYPE_INVALID = 0;
    /**
     * Must match the native session-changed type values; 0 means invalid, as when no session is
     * given.
     */
    private static final int JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_ANONYMOUS = 1;
    private static final int JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_SOCIAL = 2;

    /**
     * HARDCODED native MELDELIX_SDK_CORE_SESSION_EXPIRY_TYPE_EXPIRED value
     */
    private static final int JNI_EVENT_SESSION_EXPIRY_TYPE_EXPIRED = 0;

    /**
     * The list of listeners to receive notifications
     */
    private List<EventListener> mListeners = new ArrayList<EventListener>();

    /**
     * Whether or not the event notifier has registered for events
     */
    private boolean mIsInitialized = false;

    /**
     * The broadcast receiver used to gather events and propagate to our listeners
     */
    private BroadcastReceiver mBroadcastReceiver = new EventBroadcastReceiver();

    /**
     * Send notifications to native Meldelix API listeners.
     *
     * @param event  the type of event
     * @param eventInfo  the info for the event
     */
    private native void sendJNINotification(int event, int eventInfo);

    // ---------------------------------------
    // PROTECTED SUBCLASSES
    // ---------------------------------------

    /**
     * Event types received for Meldelix API notifications
     *
     */
    protected enum EventType {
        SESSION_CHANGED,
        SESSION_EXPIRED,
        NETWORK_AVAILABLE,
        EXTERNAL_STORAGE_AVAILABLE
    }

    // ---------------------------------------
    // PUBLIC METHODS
    // ---------------------------------------

    /**
     * Add a listener to the events
     */
    public synchronized void addListener(EventListener listener) {

        if (listener == null) {
            EconomyLog.w(LOG_TAG, "Cannot add a null Meldelix event listener");
        } else {
            // Listeners are kept unique, so adding one twice still gives a single delivery.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Whether or not the external storage is available
     *
     */
    public boolean isExternalStorageAvailable() {

        return PathSpec.StorageType.EXTERNAL.isAvailable();
    }

    /**
     * Whether or not we can write to external storage
     *
     */
    public boolean isExternalStorageWritable() {

        return PathSpec.StorageType.EXTERNAL.isWritable();
    }

    /**
     * Whether or not the network is available
     *
     */
    public boolean isNetworkAvailable(Context context) {

        boolean isNetworkAvailable = false;

        if (context == null) {
            EconomyLog.w(LOG_TAG, "Network availability check will return false, supplied context is null");
        } else {
            ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                isNetworkAvailable = true;
            }
        }

        return isNetworkAvailable;
    }

    /**
     * Register ourselves to receive network availability and external storage events.
     */
    protected synchronized void registerReceiver(Context context) {

        // Registers only once until unregisterReceiver runs; the application context is used so
        // the receiver outlives any single activity.
        if (!mIsInitialized && context != null) {
            Context applicationContext = context.getApplicationContext();

            IntentFilter networkIntentFilter = new IntentFilter();
            networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            IntentFilter storageFilter = new IntentFilter();
            storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media broadcasts carry a file: URI, so without this data scheme the storage filter
            // would never match.
            storageFilter.addDataScheme("file");

            // The same receiver is registered under two filters; a single unregister call removes
            // both.
            applicationContext.registerReceiver(mBroadcastReceiver, networkIntentFilter);
            applicationContext.registerReceiver(mBroadcastReceiver, storageFilter);

            mIsInitialized = true;
        }
    }

    /**
     * Remove all listeners to the events
     */
    public synchronized void removeAllListeners() {

        mListeners.clear();
    }

    /**
     * Remove a listener.
     */
    public synchronized void removeListener(EventListener listener) {

        if (listener == null) {
            EconomyLog.w(LOG_TAG, "Attempt to remove a null Meldelix event listener is invalid, and will be ignored");
        } else {
            mListeners.remove(listener);
        }
    }

    /**
     * Send notifications to Java and native listeners
     *
     * @param eventType  the event
     * @param eventInfo  the event info
     */
    public synchronized void sendNotification(final EventType eventType, final Object eventInfo) {

        int jniEvent = 0;
        int jniEventInfo = 0;

        // Send to java listeners
        for (EventListener listener : mListeners) {
            // Listeners run while the monitor is held; a listener that adds or removes listeners
            // on this same thread will throw ConcurrentModificationException.
            listener.onEventReceived(eventType, eventInfo);
        }

        // Send to native listeners
        try {
            // Only session events map to native codes; network and storage events are not sent to
            // native listeners.
            switch (eventType) {
                case SESSION_CHANGED:
                    jniEvent = JNI_EVENT_SESSION_CHANGED;
                    jniEventInfo = JNI_EVENT_SESSION_CHANGED_TYPE_INVALID;

                    // For SESSION_CHANGED the info must be a Session or null, or the cast throws
                    // ClassCastException, which is not caught here.
                    Session session = (Session) eventInfo;

                    if (session != null) {
                        if (session.isAnonymous()) {
                            jniEventInfo = JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_ANONYMOUS;
                        } else {
                            jniEventInfo = JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_SOCIAL;
                        }
                    }
                    break;
                case SESSION_EXPIRED:
                    jniEvent = JNI_EVENT_SESSION_EXPIRY;
                    jniEventInfo = JNI_EVENT_SESSION_EXPIRY_TYPE_EXPIRED;
                    break;
                default:
                    return;
            }

            // Native listeners are notified after all Java listeners have run.
            sendJNINotification(jniEvent, jniEventInfo);
        } catch (UnsatisfiedLinkError e) {
            EconomyLog.i(LOG_TAG,
                         "UnsatisfiedLinkError, native Meldelix API event listeners will not receive EventType notifications: " +
                          e.toString());
        }
    }

    /**
     * Unregister ourselves for connectivity events
     */
    protected synchronized void unregisterReceiver(Context context) {

        if (mIsInitialized && context != null) {
            Context applicationContext = context.getApplicationContext();
            applicationContext.unregisterReceiver(mBroadcastReceiver);

            mIsInitialized = false;
        }
    }
}
