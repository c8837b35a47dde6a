/*
 * Handles incoming FCM messages. Messages whose origin is "helpshift" go to Unity's HelpshiftProxy
 * when the app is in front and to HelpshiftUnity.handlePush otherwise. Any other message reaches
 * the base service only in the background, so it is dropped while the app is in front.
 */
package com.obsalia.library.notifications;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.unityproxy.HelpshiftUnity;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class HelpshiftCustomFcmService extends FirebaseMessagingService {

    private void handleHelpshiftPush(Map<String, String> data) {
        try {
            boolean isForeground = HelpshiftCustomFcmService.isForeground(this);
            if (isForeground) {
                UnityPlayer.UnitySendMessage("HelpshiftProxy", "didReceiveInGamePushNotification", "");
            } else {
                HelpshiftUnity.handlePush(this, data);
            }
        } catch (NoClassDefFoundError e) {
        }
    }

    /**
     * True when the top task's package contains "com.obsalia". With no running task it counts
     * as background, and any other error counts as foreground.
     */
    private static boolean isForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            @SuppressWarnings("deprecation")
            ComponentName componentName = am.getRunningTasks(1).get(0).topActivity;
            String currentPackageName = componentName.getPackageName();
            return currentPackageName.contains("com.obsalia");
        } catch (IndexOutOfBoundsException e) {
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String origin = data.get("origin");

        // A message with no origin key follows the non-Helpshift path.
        if(origin != null && origin.equals("helpshift")) {
            handleHelpshiftPush(data);
        } else {
            boolean isForeground = HelpshiftCustomFcmService.isForeground(this);
            // In the foreground, non-Helpshift messages are not passed on, so the base service
            // never handles them.
            if (!isForeground) {
                super.onMessageReceived(message);
            }
        }
    }
}
