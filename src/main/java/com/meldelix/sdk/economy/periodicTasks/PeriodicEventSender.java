package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyEventManager;

public class PeriodicEventSender extends PeriodicTask {

    static {
        // Sets the shared PeriodicTask default as well. The 60000 ms matches the base value.
        DEFAULT_INTERVAL = 60000;
    }

    /**
     * Task that periodically sends the user's event queue to the server.
     */
    public void taskToRun() {
        if(mIsRunning.get()) {
            // Sending runs on its own thread, so a slow send does not hold up the shared Timer
            // thread.
            new Thread(new Runnable() {
                public void run() {
                    EconomyEventManager.getInstance().sendEventQueue();
                }
            }).start();
        }
    }
}
