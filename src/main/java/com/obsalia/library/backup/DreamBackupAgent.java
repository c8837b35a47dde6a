package com.obsalia.library.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class DreamBackupAgent extends BackupAgentHelper {

	static final String CLOUD_PREFS_BACKUP_KEY = "cloud_preferences_key";

	@Override
	public void onCreate() { 

		// Only the file BackupManager stores its values in is backed up.
		BackupHelper prefsHelper = new SharedPreferencesBackupHelper(this, BackupManager.CLOUD_PREFS);
		addHelper(CLOUD_PREFS_BACKUP_KEY, prefsHelper);	
	}
}
