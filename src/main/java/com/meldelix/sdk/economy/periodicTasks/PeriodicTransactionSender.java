package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyTransactionManager;

public class PeriodicTransactionSender extends PeriodicTask {

    static {
        // Also writes the shared PeriodicTask default, with the same 60000 ms as the base.
        DEFAULT_INTERVAL = 60000;
    }
    /**
     * Task that periodically tries to recover the user's transaction queue.
     */
    public void taskToRun() {
        // A timer tick that lands after stop() does nothing.
        if(mIsRunning.get()) {
            EconomyTransactionManager.getInstance().periodicSender();
        }
    }

}
