/*
 * Backs up the app's shared preferences through Android's backup framework, registering one helper
 * for the preferences file named by PREFS under PREFS_BACKUP_KEY.
 */
package org.galsabex.galsabex2;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupPrefs extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    private static final String PREFS_BACKUP_KEY = "beermadprefs";
    private static final String PREFS = "MainActivity";

    @Override
    public void onCreate() {
        BackupHelper prefs = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY, prefs);
    }
}
