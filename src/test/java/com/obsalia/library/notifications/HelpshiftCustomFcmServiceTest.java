/*
 * Checks how the push service routes an incoming push by its "origin" data and by whether the game
 * is in the foreground. The top running task is faked through the ActivityManager shadow, and
 * pushes are told apart by the log lines they leave under the "HelpshiftUnity" and "Unity" tags.
 * ShadowBase replaces the Firebase base class's onMessageReceived and records what reaches it;
 * instrumentedPackages lets Robolectric shadow that non-framework class. The shadow's field is
 * static, so each test resets it before use.
 */
package com.obsalia.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/** Android hands the service its pushes, in the background and in the foreground. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HelpshiftCustomFcmServiceTest.ShadowBase.class,
        instrumentedPackages = "com.google.firebase.messaging")
public class HelpshiftCustomFcmServiceTest {

    /** Records what reaches the base class's (empty) onMessageReceived. */
    @Implements(FirebaseMessagingService.class)
    public static class ShadowBase {
        /**
         * Shared by every test in the class, so tests clear it before checking it.
         */
        static RemoteMessage received;

        @Implementation
        public void onMessageReceived(RemoteMessage message) {
            received = message;
        }
    }

    private final HelpshiftCustomFcmService service =
            Robolectric.buildService(HelpshiftCustomFcmService.class).create().get();

    /**
     * The service judges foreground from the top activity of the first running task; per the
     * assertions, a com.obsalia.game activity counts as foreground, and a launcher or no task at
     * all counts as background.
     */
    private void setTopActivityPackage(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private static RemoteMessage push(String origin) {
        // The origin value picks the route; issue_id only shows up in the logged data map.
        return new RemoteMessage.Builder("x@fcm").addData("origin", origin).addData("issue_id", "7").build();
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Null means nothing was logged under the tag, which the tests use to show a route was not
        // taken.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void helpshiftPushGoesToHelpshiftInBackgroundAndToUnityInForeground() {
        ShadowBase.received = null;
        // With no task set, a helpshift push is handed to Helpshift with its data and nothing is
        // logged for Unity.
        service.onMessageReceived(push("helpshift"));
        assertEquals("handlePush {origin=helpshift, issue_id=7}", lastLog("HelpshiftUnity"));
        assertNull(lastLog("Unity"));

        setTopActivityPackage("com.obsalia.game");
        service.onMessageReceived(push("helpshift"));
        assertEquals("HelpshiftProxy.didReceiveInGamePushNotification()", lastLog("Unity"));
        // The foreground push goes only to Unity, so the Helpshift log count stays 1 and the base
        // class is never reached.
        assertEquals(1, ShadowLog.getLogsForTag("HelpshiftUnity").size());
        assertNull(ShadowBase.received);
    }

    @Test
    public void otherPushGoesToTheBaseClassOnlyInBackground() {
        setTopActivityPackage("com.obsalia.game");
        ShadowBase.received = null;
        service.onMessageReceived(push("marketing"));
        // A non-helpshift push in the foreground is dropped; only in the background is the same
        // message object passed on to the base class.
        assertNull(ShadowBase.received);

        setTopActivityPackage("com.android.launcher");
        RemoteMessage message = push("marketing");
        service.onMessageReceived(message);
        assertSame(message, ShadowBase.received);
        assertNull(lastLog("HelpshiftUnity"));
        assertNull(lastLog("Unity"));
    }
}
