/*
 * Holds a singleton list of periodic tasks and applies start, stop, disable and re-enable to each
 * task in turn.
 */
package com.meldelix.sdk.economy.periodicTasks;

import java.util.ArrayList;

public final class PeriodicTaskManager {

    private static PeriodicTaskManager mInstance = null;
    private ArrayList<PeriodicTask> periodicTaskCollection;

    /**
     * The instance is created lazily under the class lock.
     */
    public static synchronized PeriodicTaskManager getInstance() {
        if (mInstance == null) {
            mInstance = new PeriodicTaskManager();
        }
        return mInstance;
    }

    public PeriodicTaskManager() {
        periodicTaskCollection = new ArrayList<PeriodicTask>();
    }

    public void addTask(PeriodicTask task) {
        boolean foundMatchingTask = false;

        for(PeriodicTask periodicTask : periodicTaskCollection) {
            // Rejects the new task when it is an instance of an existing task's class, so one task
            // per type is kept and the first one added wins.
            if(periodicTask.getClass().isInstance(task)) {
                foundMatchingTask = true;
                break;
            }
        }

        if(!foundMatchingTask) {
            periodicTaskCollection.add(task);
        }
    }

    public void destroy() {
        // Only drops the references; tasks that are still running are not stopped here.
        periodicTaskCollection.clear();
    }

    public void disableTasks() {
        for(PeriodicTask task : periodicTaskCollection) {
            task.disableTimer();
        }
    }

    public void reenableTasks() {
        for(PeriodicTask task : periodicTaskCollection) {
            task.reenableTimer();
        }
    }

    public void startTasks() {
        for(PeriodicTask task : periodicTaskCollection) {
            task.start();
        }
    }

    public void stopTasks() {
        for(PeriodicTask task : periodicTaskCollection) {
            task.stop();
        }
    }

}
