package com.obsalia.library.notifications;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Notification queries that AndroidNotificationManager answers through.
 */
public class AndroidNotificationCenterExtensions {

    private final NotificationManager notificationManager;

    private AndroidNotificationCenterExtensions(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public static AndroidNotificationCenterExtensions getExtensionsImpl(Context context, NotificationManager notificationManager) {
        return new AndroidNotificationCenterExtensions(notificationManager);
    }

    /**
     * False when the user has blocked the app's notifications.
     */
    public boolean areNotificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }
}
