/*
 * Asynchronously reads the install referrer and delivers it to a Unity game object as the string
 * form of InstallReferrerResult. Success and every failure path send to the same
 * NativeCallBackForInstallReferrer method. Failures use code 1 for a service disconnect, 2 for an
 * exception while connecting, 3 for an exception while reading, or the service's own non-OK
 * response code.
 */
package com.obsalia.library.referrer;

import android.app.Activity;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.player.UnityPlayer;

public class InstallReferrerManager {

    /**
     * Static target for Unity messages; each call overwrites it, so callbacks from an earlier
     * request go to the latest name.
     */
    private static String gameObjectName;

    /**
     * Returns before any result exists; delivery happens in the connection callbacks.
     */
    public static void getInstallReferrer(Activity activity, String objectName) {
        gameObjectName = objectName;

        try {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    referrerReceived(responseCode, referrerClient);
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Disconnects are reported as code 1.
                    referrerNotReceived(1, "InstallReferrerServiceDisconnected");
                }
            });
        } catch (Exception e) {
            // Exceptions while building or connecting the client are reported as code 2.
            referrerNotReceived(2, e.getMessage());
        }
    }

    private static void referrerNotReceived(int code, String errorMessage) {
        InstallReferrerResult result = new InstallReferrerResult(code, errorMessage);
        Log.w("InstallReferrer", "Couldn't get install referrer: " + result.toString());
        // With no object name, the failure is only logged.
        if (gameObjectName != null) {
            UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForInstallReferrer", result.toString());
        }
    }

    private static void referrerReceived(int responseCode, InstallReferrerClient referrerClient) {
        try {
            if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                // A non-OK service code is passed through as the failure code with a
                // "ResponseCode=" message.
                referrerNotReceived(responseCode, "ResponseCode=" + responseCode);
                return;
            }

            ReferrerDetails response = referrerClient.getInstallReferrer();
            InstallReferrerResult result = new InstallReferrerResult(responseCode, response);
            Log.w("InstallReferrer", "Install referrer result: " + result.toString());
            if (gameObjectName != null) {
                UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForInstallReferrer", result.toString());
            }
        } catch (Exception e) {
            // Exceptions while reading the details are reported as code 3.
            referrerNotReceived(3, e.getMessage());
        } finally {
            // The connection is closed on every path once setup has finished, including the early
            // non-OK return.
            referrerClient.endConnection();
        }
    }
}
