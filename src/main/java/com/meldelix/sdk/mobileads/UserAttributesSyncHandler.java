/*
 * Runs user-attribute syncing with a remote service on one Looper's message queue. Writes arrive
 * as MSG_SET_ATTRIBUTE messages whose Bundle carries the key, value and attempt count; each is
 * sent to the server and, on a retryable failure, queued again after a fixed delay until the
 * attempt limit. Reads arrive as MSG_FETCH_ATTRIBUTES messages carrying a key set; the result is
 * stored through the attributes manager, and the same fetch is queued again after the periodic
 * interval, so one fetch keeps repeating. A write still in progress defers fetches, pause holds
 * them until resume, and shutdown drops queued work and makes the handler ignore every later
 * message.
 */
package com.meldelix.sdk.mobileads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class UserAttributesSyncHandler extends Handler {

    private static final String LOG_TAG = UserAttributesSyncHandler.class.getSimpleName();

    public static final int MSG_SET_ATTRIBUTE = 1;
    public static final int MSG_FETCH_ATTRIBUTES = 2;
    public static final int MSG_PAUSE = 3;
    public static final int MSG_RESUME = 4;

    public static final String BUNDLE_KEY_ATTRIBUTE_KEY = "bundleAttrKey";
    public static final String BUNDLE_KEY_ATTRIBUTE_STRING_VALUE = "bundleAttrStringValue";
    public static final String BUNDLE_KEY_ATTEMPTS = "bundleAttempts";

    private final int MAX_SET_ATTRIBUTE_RETRY_ATTEMPTS = 3;
    /**
     * Used both as the retry delay for a failed write and as the deferral for a fetch that arrives
     * while a write is still in progress.
     */
    private final int RETRY_ON_FAILURE_DELAY_SECONDS = 20;

    private final AdRemoteService mRemoteService;
    private int mPeriodicSyncInterval;
    /**
     * True from the moment a write is sent until it succeeds, fails without retry or is abandoned;
     * while it is true, fetches are pushed back.
     */
    private boolean mSetAttributesPending = false;
    private boolean mPaused;
    /**
     * Records that a fetch arrived while paused so that resume can start one; only one is
     * remembered, however many arrived.
     */
    private boolean mPendingFetch;
    private boolean mDead = false;
    private final UserAttributesManager mAttributesManager;

    UserAttributesSyncHandler(UserAttributesManager attrsManager, AdRemoteService remoteService, Looper looper) {
        super(looper);
        mAttributesManager = attrsManager;
        mRemoteService = remoteService;
        // The interval is in seconds because fetch() multiplies it by 1000: 60*60*8 = 28800 s.
        mPeriodicSyncInterval = 60 * 60 * 8; // default of 8 hours.
    }

    @Override
    public void handleMessage(Message msg) {
        // After shutdown every message is ignored, including pause and resume messages still in
        // the queue.
        if (mDead) {
            return;
        }
        switch (msg.what) {
            case MSG_SET_ATTRIBUTE:
                Bundle dataBundle = msg.getData();
                if (dataBundle != null) {
                    handleSetAttribute(dataBundle.getString(BUNDLE_KEY_ATTRIBUTE_KEY),
                            dataBundle.getString(BUNDLE_KEY_ATTRIBUTE_STRING_VALUE),
                            dataBundle.getInt(BUNDLE_KEY_ATTEMPTS, 0));
                }
                break;
            case MSG_FETCH_ATTRIBUTES:
                if (mPaused) {
                    // The message's key set is dropped here; the replay in MSG_RESUME calls the
                    // manager's fetch() and does not reuse these keys.
                    mPendingFetch = true; // pause in progress and replay on resume.
                } else {
                    // A message whose obj is not a Set is dropped without a log; the cast to
                    // Set<String> is unchecked and relies on fetch() having stored one.
                    if (msg.obj != null && msg.obj instanceof Set<?>) {
                        @SuppressWarnings("unchecked")
                        Set<String> attrKeys = (Set<String>) msg.obj;
                        handleFetchAttributes(attrKeys);
                    }
                }
                break;
            case MSG_PAUSE:
                mPaused = true;
                break;
            case MSG_RESUME:
                mPaused = false;
                if (mPendingFetch) {
                    mPendingFetch = false;
                    mAttributesManager.fetch();
                }
                break;
            default:
                break;
        }
    }

    private void handleFetchAttributes(final Set<String> attributeKeys) {
        if (mSetAttributesPending) {
            final int delay = RETRY_ON_FAILURE_DELAY_SECONDS;
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Due to pending set attribute, deferring fetch for " + delay);
            }
            // The same key set is queued again 20 seconds later and checked again then, so the
            // fetch keeps being pushed back for as long as writes remain in progress.
            fetch(attributeKeys, delay);
        } else {
            // remove any pending fetch messages between the set and fetch
            // to ensure that local in-memory cache is not corrupted. A subsequent
            // fetch call will be triggered after getAttribute call is complete.
            removeMessages(MSG_FETCH_ATTRIBUTES);
            mRemoteService.getAttributes(attributeKeys, new GetAttributesListener() {

                @Override
                public void onGetAttributes(final Map<String, String> value) {
                    // post() runs the cache update on this handler's Looper, whatever thread the
                    // listener is called on.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (AdLog.isEnabled()) {
                                AdLog.v(LOG_TAG, "fetch attributes: " + value.toString());
                            }
                            mAttributesManager.setLocal(value);
                        }
                    });
                    // Success and failure both queue the same fetch again after
                    // mPeriodicSyncInterval seconds, 8 hours by default, which keeps the periodic
                    // sync running.
                    fetch(attributeKeys, mPeriodicSyncInterval);
                }

                @Override
                public void onFailedToGetAttributes(Set<String> attributesKeys, String errorMessage) {
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "Failed to fetch attributes: " + errorMessage.toString());
                    }
                    fetch(attributesKeys, mPeriodicSyncInterval);
                }
            });
        }
    }

    private void handleSetAttribute(final String key, final String value, int attempts) {
        // A null or empty key or value is dropped without a server call, and the pending flag is
        // cleared so fetches are not held back.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            if (AdLog.isEnabled()) {
                AdLog.w(LOG_TAG, "set attributes call is missing key or value");
            }
            mSetAttributesPending = false;
            return;
        }
        // Worked count: set() starts at 0; attempts 0, 1, 2 and 3 are sent, and each retryable
        // failure queues the pair again with one more, so the message carrying 4 gives up after
        // four sends.
        if (attempts > MAX_SET_ATTRIBUTE_RETRY_ATTEMPTS) {
            // Give up on this call
            if (AdLog.isEnabled()) {
                AdLog.w(LOG_TAG, "Reached maximum attempts while setting attribute");
            }
            mSetAttributesPending = false;
            return;
        } else {
            mSetAttributesPending = true;
            final int nextTry = attempts + 1;
            mRemoteService.setAttributes(Collections.singletonMap(key, (Object) value),
                    new SetAttributesListener() {
                        @Override
                        public void onFailedToSetAttributes(Map<String, Object> attributes,
                                boolean retry, String errorMessage) {
                            // A retryable failure queues the same pair again after 20 seconds and
                            // leaves the pending flag true in between.
                            if (retry) {
                                set(key, value, nextTry, RETRY_ON_FAILURE_DELAY_SECONDS);
                            } else {
                                mSetAttributesPending = false;
                                if (AdLog.isEnabled()) {
                                    AdLog.e(LOG_TAG, "could not set attributes on server: " + errorMessage.toString());
                                }
                            }
                        }

                        @Override
                        public void onSetAttributes(Map<String, Object> attributes) {
                            mSetAttributesPending = false;
                        }
                    });
        }
    }

    void pause() {
        Message m = obtainMessage(MSG_PAUSE);
        sendMessage(m);
    }

    void resume() {
        Message m = obtainMessage(MSG_RESUME);
        sendMessage(m);
    }

    void shutdown() {
        // A null object matches every queued message of that type, so all writes and fetches are
        // removed, including retries and the periodic one.
        removeMessages(MSG_SET_ATTRIBUTE, null);
        removeMessages(MSG_FETCH_ATTRIBUTES, null);
        mDead = true;
    }

    void set(String key, String value) {
        set(key, value, 0, 0);
    }

    private void set(String key, String value, int attempts, int delaySeconds) {
        // put a message onto the queue.
        Bundle dataBundle = new Bundle();
        dataBundle.putString(BUNDLE_KEY_ATTRIBUTE_KEY, key);
        dataBundle.putString(BUNDLE_KEY_ATTRIBUTE_STRING_VALUE, value);
        dataBundle.putInt(BUNDLE_KEY_ATTEMPTS, attempts);
        Message m = obtainMessage(MSG_SET_ATTRIBUTE);
        m.setData(dataBundle);
        // Multiplying by a long keeps the seconds-to-milliseconds conversion from overflowing int;
        // a delay of 0 puts the message on the queue to run at once.
        sendMessageDelayed(m, delaySeconds * 1000L);
    }

    void fetch(Set<String> attributeKeys, int delaySeconds) {
        Message m = obtainMessage(MSG_FETCH_ATTRIBUTES);
        m.obj = attributeKeys;
        sendMessageDelayed(m, delaySeconds * 1000L);
    }

    /**
     * Takes seconds, and applies only to fetches scheduled after this call, not to one already in
     * the queue.
     */
    void setPeriodicSyncInterval(int interval) {
        mPeriodicSyncInterval = interval;
    }

    static interface FetchAttributesListener {
        public void onSuccess(Map<String, Object> result);

        public void onFailure(Set<String> attributeKeys, String errorMessage);
    }
}
