/*
 * Reads the app's own process exit history on API 30 and above and takes its newest record, giving
 * its timestamp in epoch ms or its reason code as a string. On older versions, with empty history,
 * or on any exception, the methods return -1 or "-1".
 */
package com.obsalia.library.metric;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class MetricManager {
	
	public static long getLastExitTime(Activity activity) {
		long ret = -1;
		
		try 
		{
			ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// A null package means this app's own package; pid 0 and max 0 mean no filter and
				// no limit.
				List<ApplicationExitInfo> appExitReasons = manager.getHistoricalProcessExitReasons(null, 0, 0);
				if(appExitReasons.size() > 0){
					ret = appExitReasons.get(0).getTimestamp();
				}
			}
			
		} 
		catch (Exception ignore) 
		{
		}
		
		return ret;
	}
	
	public static String getLastExitReason(Activity activity) {
		
		String exitReason = "-1";
		try 
		{
			ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				List<ApplicationExitInfo> appExitReasons = manager.getHistoricalProcessExitReasons(null, 0, 0);
				if(appExitReasons.size() > 0){
					exitReason = Integer.toString(appExitReasons.get(0).getReason());
				}
			}				
		} 
		catch (Exception ignore) 
		{
		}
		
		return exitReason;
	}
}
