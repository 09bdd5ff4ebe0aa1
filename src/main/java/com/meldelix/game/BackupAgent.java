/*
 * Registers three shared-preferences files with Android's key/value backup so their contents are
 * saved and restored with the app.
 */
package com.meldelix.game;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * BackupAgent registers the shared preferences files that are included in backups.
 */
public class BackupAgent extends BackupAgentHelper
{
    @Override
    public void onCreate()
    {
        // The second argument is the preferences file name, and each key passed to addHelper must
        // be unique within this agent.
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "anon_prefs");
        addHelper("anon_prefs_backup", prefs);
        
        SharedPreferencesBackupHelper simpleprefs = new SharedPreferencesBackupHelper(this, "zis_prefs");
        addHelper("zis_prefs_backup", simpleprefs);

        SharedPreferencesBackupHelper keystoreprefs = new SharedPreferencesBackupHelper(this, "zyngakeystore_prefs");
        addHelper("zyngakeystore_prefs_backup", keystoreprefs);
    }
}
