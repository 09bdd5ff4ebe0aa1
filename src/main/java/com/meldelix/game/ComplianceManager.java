/*
 * Deletes the app's own files from its internal files and cache directories, sparing any file or
 * folder whose bare name is in a caller-given list. initialize must be called with an Activity
 * first; until then deleteUserData does nothing. The walk recurses into subfolders but deletes
 * only files, so emptied folders remain.
 */
package com.meldelix.game;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class ComplianceManager {
    private static Activity activity = null;

    public static void initialize(Activity main) {
        activity = main;
    }

    /**
     * namesToSkip must not be null, since Arrays.asList throws NullPointerException on it; an
     * empty array removes every file in both trees.
     */
    public static void deleteUserData(String[] namesToSkip) {

        if (activity == null) return;

        Log.d("ComplianceManager", "Deleting User Data...");

        cleanDirectory(activity.getFilesDir(), Arrays.asList(namesToSkip));

        cleanDirectory(activity.getCacheDir(), Arrays.asList(namesToSkip));
    }

    private static void cleanDirectory(File dir, Collection<String> dontDelete) {
        if (dir == null) return;

        Log.d("ComplianceManager", "Cleaning directory: " + dir.getPath());

        File[] files = dir.listFiles();
        if (files == null) return;

        for (File file : files) {
            // Don't delete files that are in the skip list
            if (dontDelete.contains(file.getName())) {
                Log.d("ComplianceManager", "Skipped: " + file.getName());
            }
            else if (file.isDirectory()) {
                cleanDirectory(file, dontDelete);
            } else {
                try {
                    // A false result is only logged, and the loop goes on with the next entry.
                    if (file.delete()) {
                        Log.d("ComplianceManager", "Deleted file: " + file.getName());
                    } else {
                        Log.w("ComplianceManager", "Failed to delete file: " + file.getName());
                    }
                } catch (SecurityException ex) {
                    Log.w("ComplianceManager", "Failed to delete file: " + file.getName() + " with error: " + ex.getMessage());
                }
            }
        }
    }
}
