/*
 * Schedules player-data and full syncs through EconomyManager, keeping two intervals and the time
 * each kind of sync last ran in this session. The timer fires at the player interval, and each
 * tick hands itself and both last-run dates to syncData. updateLastRun records a finished sync.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Date;

public class PeriodicSyncTask extends PeriodicTask {

    /**
     * Both defaults are in milliseconds: 600000 is ten minutes and 1800000 is thirty.
     */
    private static long DEFAULT_PLAYER_INTERVAL = 600000;
    private static long DEFAULT_FULL_SYNC_INTERVAL = 1800000;

    public long mFullSyncInterval;

    /**
     * Keeps track of last full sync for this app-session.
     */
    private Date mFullSyncLastRun;

    /**
     * Keeps track of last player data sync for this app-session.
     */
    private Date mSyncLastRun;

    public PeriodicSyncTask() {
        this(DEFAULT_PLAYER_INTERVAL, DEFAULT_FULL_SYNC_INTERVAL);
    }

    public PeriodicSyncTask(long playerInterval, long fullInterval) {
        mInterval = playerInterval;
        if (!EconomyConfiguration.sharedConfiguration().isDeveloperMode()) {
            // A zero or negative interval is left as is, so start() will log and not schedule.
            if (mInterval < DEFAULT_PLAYER_INTERVAL && mInterval > 0) {
                EconomyLog.w(LOG_TAG, "Player Data Sync Interval can't be less than 5 minutes. Adjusting to 5 minutes.");
                mInterval = DEFAULT_PLAYER_INTERVAL;
            }
            if (fullInterval < DEFAULT_FULL_SYNC_INTERVAL && mInterval > 0) {
                EconomyLog.w(LOG_TAG, "Full Sync Interval can't be less than 30 minutes. Adjusting to 30 minutes.");
                fullInterval = DEFAULT_FULL_SYNC_INTERVAL;
            }
        }
        mFullSyncInterval = fullInterval;

        // Both dates start at the epoch until updateLastRun stores a real sync time.
        mFullSyncLastRun = new Date(0);
        mSyncLastRun = new Date(0);
    }

    public synchronized void resetInterval(long playerInterval, long fullSyncInterval) {
        mInterval = playerInterval;
        mFullSyncInterval = fullSyncInterval;
        // A stopped task keeps the new values for its next start(), while a running one is
        // rescheduled at once.
        if (mIsRunning.get()) {
            start();
        }
    }

    /**
     * Initiates the syncData() call in the EconomyManager.
     */
    public void taskToRun() {
        EconomyManager.getSharedManager()
                .syncData(this, mSyncLastRun, mFullSyncLastRun);
    }

    public void updateLastRun(boolean wasFullSync, Date syncDate) {
        if (wasFullSync) {
            mFullSyncLastRun = syncDate;
        }
        // A full sync also counts as a player sync, so this date moves on every call.
        mSyncLastRun = syncDate;
    }

}
