/*
 * Shows and dismisses three native dialogs: a forced update prompt, a region ban notice and a
 * consent notice with clickable links. Each kind keeps at most one dialog in a static field. Its
 * create method returns early while that field blocks it, and its dismiss or hide method clears
 * the field. All three are built non-cancelable, and user choices are sent to Unity as strings
 * rather than returned.
 */
package com.obsalia.library.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

public class AlertManager {
    /**
     * Non-null from creation until the update button is tapped or dismissActiveAlert runs. A
     * non-null value makes createForceAlert return early.
     */
    private static AlertDialog activeForceAlert;
    /**
     * createConsentAlert replaces this whenever the dialog it holds is no longer showing.
     */
    private static AlertDialog activeConsentAlert;
    /**
     * Cleared only by dismissActiveRegionBanAlert. The button handler sends a message but leaves
     * this set, so once the dialog closes, createRegionBanAlert still returns early until that
     * dismiss method runs.
     */
    private static AlertDialog activeRegionBanAlert;

    private static final String TAG = "AlertManager";

    public static void createForceAlert(final Activity activity, String title, String description, String updateNowButtonText) {
        if (activeForceAlert != null) {
            return;
        }

        Log.d(TAG, "Showing force alert");
        activeForceAlert = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(description)
                .setCancelable(false)
                .setPositiveButton(updateNowButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        final String appPackageName = activity.getPackageName();
                        try {
                            // The market scheme opens the store app's page for this package. If no
                            // app handles it, ActivityNotFoundException switches to the web store
                            // URL.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        arg0.dismiss();
                        // Clearing the field lets a later createForceAlert show the dialog again.
                        activeForceAlert = null;
                    }
                }).create();

        activeForceAlert.show();
    }

    public static void createRegionBanAlert(final Activity activity, final String gameObjectName, String description, String closeText) {
        if (activeRegionBanAlert != null) {
            return;
        }

        Log.d(TAG, "Showing region ban alert");
        activeRegionBanAlert = new AlertDialog.Builder(activity)
                .setMessage(description)
                .setCancelable(false)
                .setPositiveButton(closeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the button's own text as the value, so Unity can tell a button
                        // press from back_pressed.
                        UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallbackForRegionBan", closeText);
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Reacting only on ACTION_UP gives one message per back press. Returning
                        // true consumes every key, so back never closes the dialog.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallbackForRegionBan", "back_pressed");
                        }

                        return true;
                    }
                })
                .create();

        // Together with setCancelable(false), neither touches outside nor the back key close this
        // dialog.
        activeRegionBanAlert.setCanceledOnTouchOutside(false);

        activeRegionBanAlert.show();

        // Unlike the consent and DMA dialogs, the flags and system UI copy here are applied after
        // show().
        Window activeRegionBanAlertWindow = activeRegionBanAlert.getWindow();
        if (activeRegionBanAlertWindow != null) {
            // The dialog's decor view copies the activity's system UI visibility, with
            // FLAG_NOT_FOCUSABLE set around the copy and cleared afterwards.
            activeRegionBanAlertWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            activeRegionBanAlertWindow.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            activeRegionBanAlertWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }


    public static void createConsentAlert(final Activity activity,
                                          final String gameObjectName,
                                          String title,
                                          String description,
                                          String acceptButtonText,
                                          String titleAlertPrivacy,
                                          String urlAlertPrivacy,
                                          String titleAlertTerms,
                                          String urlAlertTerms
            ) {
        // While a consent dialog is showing, this call does nothing, so it stays reachable
        // through hideConsentAlert.
        if (activeConsentAlert != null && activeConsentAlert.isShowing()) {
            return;
        }

        try {
            Log.d(TAG, "Showing consent alert");

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Links are laid over the description text, so each link title must appear inside
            // description to become clickable.
            builder.append(description);

            addLink(builder, titleAlertPrivacy, urlAlertPrivacy, gameObjectName);
            addLink(builder, titleAlertTerms, urlAlertTerms,gameObjectName);

            activeConsentAlert = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(builder)
                    .setCancelable(false)
                    .setPositiveButton(acceptButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Sends the button text itself as the accept value, then hides the
                            // dialog and clears the field.
                            UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForConsent", acceptButtonText);
                            hideConsentAlert();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back on ACTION_UP reports back_pressed and also closes the dialog,
                            // unlike the region ban dialog, where back only reports.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForConsent", "back_pressed");
                                hideConsentAlert();
                            }
                            return true;
                        }
                    })
                    .create();

            // FLAG_NOT_FOCUSABLE is set and the activity's system UI visibility copied before
            // show(); the flag is cleared right after show().
            Window activeConsentAlertWindow = activeConsentAlert.getWindow();
            if(activeConsentAlertWindow != null) {
                activeConsentAlertWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                activeConsentAlertWindow.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }

            activeConsentAlert.show();

            if(activeConsentAlertWindow != null) {
                activeConsentAlertWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            // LinkMovementMethod lets the ClickableSpans respond to taps; without it, the links
            // would only show as blue text.
            TextView messageView = activeConsentAlert.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setElegantTextHeight(false);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        catch (Exception e)
        {
            // Any failure while building or showing the dialog reports notshown, so Unity still
            // gets an answer. activeConsentAlert may still hold a dialog built before the failure.
            Log.d(TAG, "Showing consent alert threw exception: " + e.getMessage());
            UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForConsent", "notshown");
        }
    }


    /**
     * Colors the first occurrence of linkTitle in the text built so far and makes it clickable.
     * With "Read Privacy and Terms" and "Privacy", index is 5 and linkTo is 12. A title that is
     * not in the text is logged and left as plain text.
     */
    private static void addLink(SpannableStringBuilder spannableStringBuilder, String linkTitle, String url, final String gameObjectName) {
        String text = spannableStringBuilder.toString();
        int index = text.indexOf(linkTitle);
        int linkTo = linkTitle.length() + index;
        if (index == -1) {
            Log.d(TAG, "Can't creating link, " + linkTitle + " is not found in " + spannableStringBuilder.toString());
            return;
        }

        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.BLUE), index, linkTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Taps after the dialog has closed send nothing.
                if (activeConsentAlert == null || !activeConsentAlert.isShowing()) {
                    return;
                }
                // The URL is sent to Unity instead of being opened here.
                UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForConsent", url);
            }
        };
        spannableStringBuilder.setSpan(span, index, linkTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void dismissActiveAlert() {
        if (activeForceAlert == null) {
            return;
        }

        // Clearing the field after dismissal lets createForceAlert show a new alert.
        activeForceAlert.dismiss();
        activeForceAlert = null;
    }

    public static void dismissActiveRegionBanAlert() {
        if (activeRegionBanAlert == null) {
            return;
        }

        activeRegionBanAlert.dismiss();
        activeRegionBanAlert = null;
    }

    public static void hideConsentAlert() {
        Log.d(TAG, "Hiding consent alert");
        // A dialog that exists but is no longer showing keeps its field value until
        // createConsentAlert replaces it.
        if (activeConsentAlert == null || !activeConsentAlert.isShowing()) {
            return;
        }

        activeConsentAlert.dismiss();
        activeConsentAlert = null;
    }
}
