package com.meldelix.sdk.mobileads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Uploads events as a background service.
 *
 */
class AdEventUploader extends Handler {
    /**
     * Bundle key on an upload message; when true the upload runs even while the uploader is
     * paused.
     */
    public static final String BUNDLE_KEY_FORCED = "bundleForcedKey";               // Whether to upload events no matter what

    private static final String LOG_TAG = AdEventUploader.class.getSimpleName();

    /**
     * Message codes are distinct ints because removeMessages(what) clears by code; MSG_SHUTDOWN is
     * checked via hasMessages to drop work queued behind it.
     */
    private static final int MSG_PAUSE = 2;                                         // Pause the uploader
    private static final int MSG_RESUME = 3;                                        // Resume the uploader
    private static final int MSG_SHUTDOWN = 4;                                      // A message to kill the upload handler
    private static final int MSG_UPLOAD_EVENTS = 1;                                 // A message indicating that we should upload events

    /**
     * Lifecycle of one upload: IDLE to UPLOADING, then back to IDLE or, if another upload was
     * requested meanwhile, PENDING, which triggers an immediate resend on completion.
     */
    enum State {
        IDLE,                                                                       // Waiting for the opportunity to upload
        UPLOADING,                                                                  // Now uploading
        PENDING                                                                     // A forced upload occurred during uploading process; please send them again
    }

    private AdConfiguration mConfig;
    /**
     * Set directly by shutdown() on the caller's thread, so handleMessage ignores everything after
     * it even before MSG_SHUTDOWN is reached.
     */
    private boolean mDead;                                                          // Whether the upload should be dead
    private boolean mPaused = false;                                                // Whether the event uploader has been paused
    /**
     * Set when an unforced upload arrives while paused; resume() turns it into one immediate
     * upload.
     */
    private boolean mPendingUpload = false;                                         // Whether there is a pending upload
    private AdRemoteService mRemoteService;                                         // Remote service to use while uploading
    private State mState;                                                           // Current state of affairs
    private AdLocalStorage mStore;                                                  // The local storage mechanism to back everything

    /**
     * Creates an uploader.
     *
     * @param remoteService remote service to report the events with
     * @param localStorage  storage mechanism to use as storage for events and configuration
     * @param config        configuration object to read settings
     * @param looper        looper to schedule maintenance opportunities in
     */
    AdEventUploader(AdRemoteService remoteService, AdLocalStorage localStorage, AdConfiguration config, Looper looper) {
        // All messages and posted callbacks run on this looper, so state fields are only changed
        // on that thread.
        super(looper);
        mRemoteService = remoteService;
        mStore = localStorage;
        mDead = false;
        mConfig = config;

        setState(State.IDLE);
    }

    /**
     * Gets a string describing the message type.
     *
     * @param whatValue raw message value
     * @return string describing what
     */
    private String getMessageWhatString(int whatValue) {
        String rval;
        switch (whatValue) {
            case MSG_UPLOAD_EVENTS:
                rval = "UPLOAD_EVENTS";
                break;
            case MSG_SHUTDOWN:
                rval = "SHUTDOWN";
                break;
            case MSG_PAUSE:
                rval = "PAUSE";
                break;
            case MSG_RESUME:
                rval = "RESUME";
                break;
            default:
                rval = "UNKNOWN";
        }
        return rval;
    }

    /**
     * Gets the current state.
     *
     * @return current state
     */
    private State getState() {
        return mState;
    }

    /**
     * Handles a failed upload. Events that hit their retry limit or don't warrant a retry are removed from the store.
     *
     * @param events  events that failed to upload
     * @param retry   The error was one that warrants a retry.
     * @param message A technical description of the problem
     */
    private void handleUploadEventsFailure(final List<AdEvent> events, final boolean retry, final String message) {
        // Posted so store updates and state changes happen on the handler thread, whichever thread
        // the remote service calls back on.
        post(new Runnable() {
            @Override
            public void run() {
                List<AdEvent> eventsToDelete = new ArrayList<AdEvent>();
                if (retry == true) {
                    // Walk the list in reverse, removing events that have met the retry limit
                    for (ListIterator<AdEvent> iter = events.listIterator(events.size()); iter.hasPrevious(); ) {
                        AdEvent event = iter.previous();
                        event.incrementAttemptCount();
                        // With a limit of 3, an event is deleted on its third failed attempt; a
                        // limit of 0 or 1 deletes every event on its first failure.
                        if (event.getAttemptCount() >= mConfig.getEventRetryLimit()) {
                            eventsToDelete.add(event);
                            iter.remove();
                        }
                    }

                    // Track the attempt counts of the remaining events
                    mStore.updateEventAttemptCount(events);

                    if (AdLog.isEnabled() && eventsToDelete.size() > 0) {
                        AdLog.v(LOG_TAG, "Retry limit reached for " + eventsToDelete.size() + " event(s), will delete");
                    }

                    // Delete the events that have hit their retry limit
                    mStore.deleteEvents(eventsToDelete);

                    // Reset the remaining events so we can try to send them again
                    mStore.resetEvents(events);
                } else {
                    // Delete the events whose failure doesn't warrant a retry
                    mStore.deleteEvents(events);
                }

                // Another upload was requested during this one, so send right away instead of
                // waiting the retry interval.
                if (getState() == State.PENDING) {
                    sendEventsImmediately();
                } else {
                    setState(State.IDLE);
                    // Schedule another upload attempt
                    if (!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000)) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a failure");
                    }
                }
            }
        });
    }

    /**
     * Handles a successful upload. This removes the events from the store.
     *
     * @param events list of events that were uploaded
     */
    private void handleUploadEventsSuccess(final List<AdEvent> events) {
        post(new Runnable() {
            @Override
            public void run() {
                // Null or empty happens when uploadEvents found nothing to send; it still
                // reschedules the next periodic check.
                if (events != null && events.size() > 0) {
                    mStore.deleteEvents(events);
                }
                if (getState() == State.PENDING) {
                    sendEventsImmediately();
                } else {
                    setState(State.IDLE);
                    // Schedule another upload attempt
                    if (!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000)) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a success");
                    }
                }
            }
        });
    }

    /**
     * Sets the new state.
     *
     * @param state new state
     */
    private void setState(State state) {
        this.mState = state;
    }

    /**
     * Uploads events, if possible.  Events which are already pending will not be removed.
     */
    private void uploadEvents() {
        // Excludes events marked pending by an upload still in flight, so no event is sent twice
        // concurrently.
        List<AdEvent> events = mStore.getNonPendingEvents();
        if (events != null && events.size() > 0) {
            AdLog.d(LOG_TAG, String.format("Found %d events to send", events.size()));
            // Must happen before reportEvents, since its callback may run before this method
            // returns.
            mStore.setEventsPending(events);    // Mark events as pending so we don't resend

            try {
                mRemoteService.reportEvents(events, new ReportEventsListener() {

                    @Override
                    public void onFailedToReportEvents(List<AdEvent> events, boolean retry, String message) {
                        AdLog.e(LOG_TAG, "report fail! " + message);
                        handleUploadEventsFailure(events, retry, message);
                    }

                    @Override
                    public void onReportedEvents(List<AdEvent> events) {
                        if (AdLog.isEnabled()) {    // So we don't compute string formatting unless debug is enabled
                            AdLog.d(LOG_TAG, String.format("Reported %d events successfully", events.size()));
                        }
                        handleUploadEventsSuccess(events);
                    }
                });
            } catch (Exception e) {
                AdLog.e(LOG_TAG, "Failed to report " + events.size() + " events to remote service", e);
                // A thrown exception is treated as retryable, so the events are reset and retried
                // rather than lost.
                handleUploadEventsFailure(events, true, e.getLocalizedMessage());
            }
        } else {
            AdLog.d(LOG_TAG, "No events to send right now");
            // Passes the null or empty list on so the state returns to IDLE and the next check is
            // scheduled.
            handleUploadEventsSuccess(events);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        boolean uploadForced = false;
        // A queued MSG_SHUTDOWN makes every message handled before it a no-op.
        if (!mDead && msg != null && !hasMessages(MSG_SHUTDOWN)) {
            if (msg.getData() != null) {
                uploadForced = msg.getData().getBoolean(AdEventUploader.BUNDLE_KEY_FORCED);
            }

            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "Handling message " + getMessageWhatString(msg.what));
            }

            // Remove any scheduled messages for this type; we only allow one at a time
            removeMessages(msg.what);

            switch (msg.what) {
                case MSG_UPLOAD_EVENTS:
                    /**
                     * If the state is uploading, that means we're already uploading
                     * report that there were events meanwhile so loop.
                     */
                    if (mPaused && !uploadForced) {
                        /**
                         * The handler is paused and the upload
                         * isn't forced; remember the upload for
                         * when the handler resumes.
                         */
                        mPendingUpload = true;
                        if (AdLog.isEnabled()) {
                            AdLog.i(LOG_TAG, "Message not handled because the service is paused");
                        }
                    } else {
                        // Only one upload runs at a time; a request during it becomes PENDING and
                        // is replayed when the upload finishes.
                        if (mState == State.UPLOADING) {
                            setState(State.PENDING);
                        } else {
                            setState(State.UPLOADING);
                            uploadEvents();
                        }
                    }

                    break;
                case MSG_PAUSE:
                    mPaused = true;
                    break;
                case MSG_RESUME:
                    mPaused = false;

                    if (mPendingUpload) {
                        // Clear pending upload
                        mPendingUpload = false;

                        // Clear any scheduled upload of events
                        removeMessages(AdEventUploader.MSG_UPLOAD_EVENTS);

                        // Send an immediate upload of events
                        sendMessage(obtainMessage(AdEventUploader.MSG_UPLOAD_EVENTS));
                        if (AdLog.isEnabled()) {
                            AdLog.i(LOG_TAG, "resuming uploading of events, service is resumed.");
                        }
                    }
                    break;
            }
        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Message not handled because it's null or shutting down");
            }
        }
    }

    /**
     * Pause the event uploader
     */
    void pause() {
        sendMessage(obtainMessage(AdEventUploader.MSG_PAUSE));
    }

    /**
     * Resume the event uploader.
     */
    void resume() {
        sendMessage(obtainMessage(AdEventUploader.MSG_RESUME));
    }

    /**
     * Asks the uploader to send all events immediately, regardless of interval information.  This will cause the event
     * uploader to upload events even if the interval has not completed.
     */
    void sendEventsImmediately() {
        Bundle b = new Bundle();
        b.putBoolean(AdEventUploader.BUNDLE_KEY_FORCED, true);
        Message m = obtainMessage(AdEventUploader.MSG_UPLOAD_EVENTS);
        m.setData(b);
        // Drops any delayed upload so only this forced one runs; a later one is rescheduled when
        // it completes.
        removeMessages(AdEventUploader.MSG_UPLOAD_EVENTS);
        sendMessage(m);
    }

    /**
     * Shuts down the handler. This will kill the handler.
     */
    void shutdown() {
        // Clears queued uploads before marking dead; mDead then blocks any message already being
        // delivered.
        removeMessages(MSG_UPLOAD_EVENTS);
        mDead = true;
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }
}
