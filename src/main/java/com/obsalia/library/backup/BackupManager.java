/*
 * Reads and writes string values in the private SharedPreferences file named by CLOUD_PREFS, which
 * is the file DreamBackupAgent registers for backup.
 */
package com.obsalia.library.backup;

import android.content.Context;
import android.content.SharedPreferences;

public class BackupManager {

	/**
	 * The file DreamBackupAgent backs up.
	 */
	public static final String CLOUD_PREFS = "cloud_preferences";

	public static String getCloudBackupValue(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}
	
	public static void setCloudBackupValue(Context context, String key, String value)
	{
		SharedPreferences prefs = context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		// apply() updates the in-memory values at once and writes to disk in the background, so
		// this call reports no write failure.
		edit.apply();
	}
	
}
