/*
 * Base for timer-driven jobs: start() creates a fresh Timer and TimerTask that call the subclass's
 * taskToRun every mInterval milliseconds, with the first run after one interval. disableTimer and
 * reenableTimer pause and resume without touching the running flag. stop() tears everything down
 * and clears both the running and disabled flags, so reenableTimer does not revive a stopped task.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PeriodicTask {
    static long DEFAULT_INTERVAL = 60000;
    /**
     * For example, a sync task logs as EconomyManagerPeriodicSyncTask.
     */
    final String LOG_TAG = EconomyManager.class.getSimpleName() + this.getClass().getSimpleName();

    /**
     * Boolean to flag whether timer was disabled or not
     */
    private boolean mDisabledTimer = false;
    private long mPreviousTimerFireDate;

    private Timer mTimer;
    private Task task;
    final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    public long mInterval;

    protected PeriodicTask() {
        mInterval = DEFAULT_INTERVAL;
    }

    public void disableTimer() {
        if(mTimer != null) {
            mPreviousTimerFireDate = task.scheduledExecutionTime();
            task.cancel();
            task = null;
            mTimer.cancel();
            mTimer = null;
            mDisabledTimer = true;
            EconomyLog.i(LOG_TAG, "Disabled task");
        }
    }

    public void reenableTimer() {
        if(mDisabledTimer) {
            mTimer = new Timer();
            task = new Task();
            long start = System.currentTimeMillis();
            // The delay is the time left until the saved fire time, or zero once that time has
            // passed; a saved time 5000 ms ahead gives a 5000 ms delay.
            long delayTime = mPreviousTimerFireDate <= start ? 0 : mPreviousTimerFireDate - start;
            mTimer.schedule(task, delayTime, mInterval);
            mDisabledTimer = false;
            EconomyLog.i(LOG_TAG, "Reenabled task");
        }
    }

    public synchronized void resetInterval(long interval) {
        mInterval = interval;
        if (mIsRunning.get()) start();
    }

    public synchronized void start() {
        // Stopping first keeps only one timer per task, even when resetInterval calls start()
        // again.
        stop();
        if (mInterval <= 0) {
            EconomyLog.w(LOG_TAG, String.format("Interval less than 0, not starting"));
        } else {
            mTimer = new Timer();
            task = new Task();
            // Timer.schedule is fixed-delay, so a slow run pushes later runs back.
            mTimer.schedule(task, mInterval, mInterval);
            mIsRunning.set(true);
            EconomyLog.i(LOG_TAG, String.format("Task initialized with interval of %d seconds", mInterval/1000));
        }
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            task.cancel();
            task = null;
            EconomyLog.i(LOG_TAG, "Task stopped");
        }
        mIsRunning.set(false);
        mDisabledTimer = false;
    }

    /**
     * Executes the task.
     */
    abstract void taskToRun();

    /**
     * A new instance is made for each schedule because a cancelled TimerTask cannot be scheduled
     * again.
     */
    private class Task extends TimerTask {
        @Override
        public void run() {
            taskToRun();
        }
    }
}
