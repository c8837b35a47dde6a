/*
 * Plays haptic feedback requested from Unity in two ways: performHapticFeedback on the Unity
 * player view, or one-shot Vibrator pulses for older devices. Both play methods run their sequence
 * on one shared single-thread executor and store its Future in latestHapticThread, so starting
 * either one cancels whichever sequence was running before. The test methods play a single effect
 * and report the outcome back to a named Unity GameObject through UnitySendMessage. Every method
 * that casts the activity needs a DreamUnityPlayerActivity.
 */
package com.obsalia.library.haptic;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.obsalia.library.DreamUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HapticHelper {

	/**
	 * A single worker thread means at most one sequence plays at a time; a new task starts only
	 * after the cancelled one has left its loop.
	 */
	private static final ExecutorService hapticExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Wall-clock time in ms of the last throttled vibration. It is static, so the throttle carries
	 * over from one playOldDeviceHaptic sequence to the next.
	 */
	static long previousTimeForOldDevice = 0;
	/**
	 * Future of the most recently submitted sequence from either play method; null until the first
	 * play call.
	 */
	static Future<?> latestHapticThread = null;

	public static boolean canPlayHaptic(Activity activity) {
		// Needs API 26 and a vibrator with amplitude control, so any device with a vibrator but no
		// amplitude control also returns false.
		if (!deviceSupportsMinimumPlatformVersion()) {
			return false;
		}
		Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		return vibrator != null && vibrator.hasVibrator() && vibrator.hasAmplitudeControl();
	}

	private static VibrationEffect createCustomVibrationEffect(int msVal) {
		// VibrationEffect exists only from API 26, so callers reach this only inside an O check.
		return VibrationEffect.createOneShot(msVal, VibrationEffect.DEFAULT_AMPLITUDE);
	}

	private static long[] createVibrationPattern(int msVal) {
		// Pattern for the pre-API 26 vibrate(long[], int): wait 0 ms, then vibrate for msVal ms.
		return new long[]{0, msVal};
	}

	static boolean deviceSupportsMinimumPlatformVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * The result is passed to performHapticFeedback. Types 7 to 9 need API 27 and otherwise fall
	 * back to VIRTUAL_KEY, as does any unlisted type.
	 */
	private static int getHapticType(int type) {
		int hapticType;
		switch (type) {
			case 0:
				hapticType = HapticFeedbackConstants.LONG_PRESS;
				break;
			case 3:
				hapticType = HapticFeedbackConstants.KEYBOARD_TAP;
				break;
			case 4:
				hapticType = HapticFeedbackConstants.CLOCK_TICK;
				break;
			case 6:
				hapticType = HapticFeedbackConstants.CONTEXT_CLICK;
				break;
			case 7:
				hapticType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? HapticFeedbackConstants.KEYBOARD_RELEASE : HapticFeedbackConstants.VIRTUAL_KEY;
				break;
			case 8:
				hapticType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? HapticFeedbackConstants.VIRTUAL_KEY_RELEASE : HapticFeedbackConstants.VIRTUAL_KEY;
				break;
			case 9:
				hapticType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? HapticFeedbackConstants.TEXT_HANDLE_MOVE : HapticFeedbackConstants.VIRTUAL_KEY;
				break;
			default:
				hapticType = HapticFeedbackConstants.VIRTUAL_KEY;
		}
		return hapticType;
	}
	
	 public static boolean isSystemVibrationActive(Activity activity)
	    {
		 
		 // The setting is read as a string; null or non-numeric text makes parseInt throw and the
		 // method return false, and only 1 counts as active.
		 String hapticFeedbackEnabled = Settings.System.getString(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
		 try {
			 return Integer.parseInt(hapticFeedbackEnabled) == 1;
		 }
		 catch (Exception ignore){

		 }
		 
		 return false;
		 
	    }

	public static void playHaptic(Activity activity, final int[] times, int type) {
		final int hapticFeedbackTypeToPlay = getHapticType(type);
		final UnityPlayer player = ((DreamUnityPlayerActivity) activity).getUnityPlayer();

		if(HapticHelper.latestHapticThread != null)
		{
			// cancel(true) interrupts a sleeping task, which breaks out of its loop; a task not
			// yet started never runs.
			HapticHelper.latestHapticThread.cancel(true);
		}

		HapticHelper.latestHapticThread = hapticExecutor.submit(new Runnable() {
			@Override
			public void run() {
				// times holds offsets in ms from the start, not gaps: {0, 50, 120} sleeps 0, 50
				// and 70 ms and fires three times.
				int previousTime = 0;
				for (final int time : times) {
					int delay = time - previousTime;
					previousTime = time;
					try {
						//noinspection BusyWait
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						// Thread has been interrupted, stops playing haptic.
						break;
					}
					player.performHapticFeedback(hapticFeedbackTypeToPlay);
				}
			}

		});

	}

	public static void playOldDeviceHaptic(Activity activity, final int[] times, final int eachRequestInMsDelay, final int msVal) {
		final Vibrator vibrator = tryGetVibrator(activity);

		// A missing vibrator returns without cancelling any sequence that is already playing.
		if(vibrator == null || !vibrator.hasVibrator()){
			return;
		}

		if(HapticHelper.latestHapticThread != null)
		{
			HapticHelper.latestHapticThread.cancel(true);
		}

		HapticHelper.latestHapticThread = hapticExecutor.submit(new Runnable() {
			@Override
			public void run() {
				int previousTime = 0;
				for (final int time : times) {
					int delay = time - previousTime;
					previousTime = time;
					try {
						//noinspection BusyWait
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						// Thread has been interrupted, stops playing haptic.
						break;
					}
                    long currentTime = System.currentTimeMillis();

					// Throttle: a vibration fires only if eachRequestInMsDelay ms have passed
					// since the last recorded one; zero or less disables it. With delay 100 and
					// times {0, 30, 150}, the pulses at 0 and 150 fire and the one at 30 is
					// skipped.
					if((currentTime - previousTimeForOldDevice) >= eachRequestInMsDelay || eachRequestInMsDelay <= 0){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            VibrationEffect vibrationEffect = createCustomVibrationEffect(msVal);
                            vibrator.vibrate(vibrationEffect);
                        }
                        else {
                            @SuppressWarnings("deprecation") long[] vibrationPattern = createVibrationPattern(msVal);
                            vibrator.vibrate(vibrationPattern, -1);
                        }
						// Time is recorded only while throttling is on, so unthrottled pulses do
						// not hold back a later throttled sequence.
						if(eachRequestInMsDelay > 0){
                            previousTimeForOldDevice = currentTime;
						}
					}
				}
			}
		});
	}

	public static void testHaptic(Activity activity, String gameObjectName, int type) {
		View view = ((DreamUnityPlayerActivity) activity).getUnityPlayer();
		try {
			// Sends the feedback result and the requested type, such as "true,3"; if anything
			// throws, no callback is sent at all.
			UnityPlayer.UnitySendMessage(
					gameObjectName,
					"NativeCallBackForHapticResult",
					view.performHapticFeedback(getHapticType(type))+","+type
			);
		} catch (Exception e) {
		}
	}

	/**
	 * Always sends exactly one callback: "true" after a 40 ms pulse, or "false" when there is no
	 * vibrator or vibrating throws.
	 */
	public static void testOldDeviceHaptic(Activity activity, String gameObjectName) {
		Vibrator vibrator = tryGetVibrator(activity);
		if(vibrator != null && vibrator.hasVibrator()){
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					VibrationEffect vibrationEffect = createCustomVibrationEffect(40);
					vibrator.vibrate(vibrationEffect);
				} else {
					@SuppressWarnings("deprecation") long[] vibrationPattern = createVibrationPattern(40);
					vibrator.vibrate(vibrationPattern, -1);
				}
				UnityPlayer.UnitySendMessage(
						gameObjectName,
						"NativeCallBackForOldDeviceHapticResult",
						"true"
				);
			} catch (Exception e) {
				UnityPlayer.UnitySendMessage(
						gameObjectName,
						"NativeCallBackForOldDeviceHapticResult",
						"false"
				);
			}
		}
		else{
			UnityPlayer.UnitySendMessage(
					gameObjectName,
					"NativeCallBackForOldDeviceHapticResult",
					"false"
			);
		}
	}

	private static Vibrator tryGetVibrator(Activity activity) {
		// From API 31 the default vibrator comes from VibratorManager; older versions use
		// VIBRATOR_SERVICE directly. The result can be null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			VibratorManager vibratorManager = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
			return vibratorManager == null ? null : vibratorManager.getDefaultVibrator();
		}
		return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

}
