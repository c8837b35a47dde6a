package com.obsalia.library.backup;

import android.content.Context;
import android.content.SharedPreferences;

public class BackupManager {

	/**
	 * Must match the file name DreamBackupAgent registers, or values stored here are not backed
	 * up.
	 */
	public static final String CLOUD_PREFS = "cloud_preferences";

	/**
	 * Returns an empty string when the key has never been set.
	 */
	public static String getCloudBackupValue(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences(CLOUD_PREFS, 0);
		return prefs.getString(key, "");
	}
	
	public static void setCloudBackupValue(Context context, String key, String value)
	{
		SharedPreferences prefs = context.getSharedPreferences(CLOUD_PREFS, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.apply();
	}
	
}
