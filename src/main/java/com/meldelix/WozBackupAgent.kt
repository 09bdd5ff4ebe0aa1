/*
 * Adds one shared-preferences backup helper, so Android backs up and restores that preferences
 * file.
 */
package com.meldelix

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

class WozBackupAgent : BackupAgentHelper() {
    override fun onCreate() {
        addHelper("zyngakeystore_prefs_backup", SharedPreferencesBackupHelper(this, "zyngakeystore_prefs"))
    }
}
