/*
 * Reports whether notifications are enabled through an AndroidNotificationCenterExtensions built
 * from the application context's NotificationManager, which initialize must create first.
 */
package com.obsalia.library.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

public class AndroidNotificationManager {

    private boolean isInitialized = false;
    private AndroidNotificationCenterExtensions androidNotificationCenterExtensions;

    public boolean areNotificationsEnabled() {
        // Before initialize, this reports enabled instead of reading the still-null extensions
        // field.
        if (!this.isInitialized) {
            return true;
        }

        return androidNotificationCenterExtensions.areNotificationsEnabled();
    }

    public void initialize(Activity activity) {
        Log.d("NOTIFICATION", "initializing");
        Context context = activity.getApplicationContext();
        NotificationManager provider = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.androidNotificationCenterExtensions = AndroidNotificationCenterExtensions.getExtensionsImpl(context, provider);
        this.isInitialized = true;
        Log.d("NOTIFICATION", "initialized");
    }
}
