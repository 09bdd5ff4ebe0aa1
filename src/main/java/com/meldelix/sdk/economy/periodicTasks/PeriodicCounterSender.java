/*
 * Periodically pushes cached counters to the remote service. On each tick where new or pending
 * counters exist, the ready-to-sync queue is moved into the pending collection and that
 * collection's map is sent as one JSON object. On failure the listener saves the same payload to
 * disk; on success it clears that payload from disk and memory. Sending happens only while the
 * base timer marks the task as running.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PeriodicCounterSender extends PeriodicTask {

    static {
        // Assigns the static interval inherited from PeriodicTask, which its constructor reads;
        // 180000 ms is three minutes.
        DEFAULT_INTERVAL = 180000;
    }

    public PeriodicCounterSender() {
        super();
    }

    /**
     * Task that periodically sends counters to the server.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void taskToRun() {
        // Skips work for a tick that runs after stop() has cleared the running flag.
        if(mIsRunning.get()) {
            EconomyLog.i(LOG_TAG, "Sending task has started");
            boolean areNewCountersAvailable = LocalStorage.getInstance().getInMemoryCache().shouldSyncCountersOnTimer();
            boolean arePendingCountersAvailable = !LocalStorage.getInstance().getInMemoryCache().getCountersCollection().isEmpty();
            EconomyLog.i(LOG_TAG, String.format("Are new counters present? (%s) and are pending counters present? (%s)",
                areNewCountersAvailable,
                arePendingCountersAvailable));

            // Either flag is enough: pending counters alone are resent, as happens after a failed
            // send, because onError leaves the collection uncleared.
            boolean shouldSend = areNewCountersAvailable || arePendingCountersAvailable;

            if(shouldSend) {
                EconomyLog.i(LOG_TAG, "We should sync with server");

                List<Counter> readyCounters = LocalStorage.getInstance().getInMemoryCache().getCountersToSync();
                // Moving the ready counters and then clearing the queue keeps each one in a single
                // place before the payload is built below.
                if(!readyCounters.isEmpty()) {
                    EconomyLog.i(LOG_TAG, "Ready to sync queue is not empty");
                    LocalStorage.getInstance().getInMemoryCache().getCountersCollection().addAll(readyCounters);
                    LocalStorage.getInstance().getInMemoryCache().clearReadyToSyncCounters();
                }

                // The payload is captured here so the error path writes to disk exactly what was
                // sent, and the success path takes exactly that off the pending counters.
                final Map<String, Map<String, Integer>> sentCounters = LocalStorage.getInstance().getInMemoryCache().getCountersCollectionMap();
                final JSONObject jsonCounters = new JSONObject(sentCounters);
                RemoteService.getInstance().storeCounters(jsonCounters, new RemoteRequestListener() {

                    @Override
                    public void onError(int status, String message, JSONObject jsonObject) {
                        // The disk write uses the captured payload rather than the current cache,
                        // so counters added meanwhile are not written here.
                        EconomyLog.i(LOG_TAG, "Failed to send counters to disk, saving them to disk with error " + status + ": " + message);
                        boolean success = LocalStorage.getInstance().writeCountersToDisk(jsonCounters);
                        EconomyLog.i(LOG_TAG, "Did file get saved? " + success);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        EconomyLog.i(LOG_TAG, "Successfully sent counters to server, deleting old counters if present (on disk and in-memory");
                        // On success the disk copy is removed and the sent counters are taken off
                        // the in-memory ones; counters added while the request was in flight stay.
                        LocalStorage.getInstance().clearCounters(sentCounters);
                    }
                });
            }
        }
    }
}
