/*
 * Shows a consent dialog whose message starts cut to its first paragraph, followed by a clickable
 * more text that expands it to the full message. Accept, reject and back results go to Unity on
 * one callback method, and expanding sends a separate more-clicked message. At most one dialog is
 * kept in a static field. createDmaConsentAlert returns early while that dialog is showing, and
 * hideDmaConsentAlert dismisses it and clears the field.
 */
package com.obsalia.library.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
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

public class DmaConsentHelper {

    /**
     * Replaced on the next create once it stops showing, and cleared only by hideDmaConsentAlert.
     */
    private static AlertDialog activeDmaConsentAlert;
    private static final String TAG = "DmaConsent";

    /**
     * Returns the index of the first newline, or half the length when there is none. "Intro\nMore
     * details" gives 5, "abcdef" gives 3 and cuts mid-text, and an empty message gives 0.
     */
    private static int getFirstParagraphIndex(String message) {
        for (int i = 0; i < message.length(); i++) {
            char curChar = message.charAt(i);
            if (curChar == '\n') {
                return i;
            }
        }

        return message.length() / 2;
    }

    public static void createDmaConsentAlert(final Activity activity,
                                             final String gameObjectName,
                                             String message,
                                             final String positiveButtonText,
                                             final String negativeButtonText,
                                             final String moreButtonText) {
        if (activeDmaConsentAlert != null && activeDmaConsentAlert.isShowing()) {
            return;
        }

        try {
            Log.d(TAG, "Showing dma consent alert");

            int firstParagraphIndex = getFirstParagraphIndex(message);
            // The cut text ends just before the first newline, then a newline and moreButtonText
            // are added, so "Intro\nRest" with "More" becomes "Intro\nMore". An empty message
            // gives just the newline and the more text. A null message throws inside the try and
            // reaches the catch.
            String shortMessage = message.substring(0, firstParagraphIndex) +
                    "\n" + moreButtonText;

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(shortMessage);
            expandMessage(builder, moreButtonText, message, gameObjectName);

            activeDmaConsentAlert = new AlertDialog.Builder(activity)
                    .setMessage(builder)
                    .setCancelable(false)
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // True - Accept
                            UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForDmaConsent", "1");
                            hideDmaConsentAlert();
                        }
                    })
                    .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // False - Reject
                            UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForDmaConsent", "0");
                            hideDmaConsentAlert();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // This checks no key action. Returning true consumes every key, so
                            // back always sends a reject instead of closing silently.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // False - Reject
                                UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForDmaConsent", "0");
                                hideDmaConsentAlert();
                            }
                            return true;
                        }
                    })
                    .create();

            Window activeDmaConsentAlertWindow = activeDmaConsentAlert.getWindow();
            if(activeDmaConsentAlertWindow != null) {
                // FLAG_NOT_FOCUSABLE is set and the activity's system UI visibility copied before
                // show(); the flag is cleared right after show().
                activeDmaConsentAlertWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                activeDmaConsentAlertWindow.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }

            activeDmaConsentAlert.show();

            if(activeDmaConsentAlertWindow != null) {
                activeDmaConsentAlertWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            // Lets the more span receive taps.
            TextView messageView = activeDmaConsentAlert.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setElegantTextHeight(false);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        catch(Exception e)
        {
            // Errors go to the same callback method as "1" and "0" and carry the exception text,
            // so Unity has to treat any other value as a failure.
            Log.d(TAG, "Showing dma consent alert threw exception: " + e.getMessage());
            UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForDmaConsent", "Showing dma consent alert threw exception: " + e.getMessage());
        }


    }

    /**
     * Styles the last occurrence of linkTitle, the more text appended after the first paragraph.
     * With "Intro\nMore", index is 6 and linkTo is 10.
     */
    private static void expandMessage(SpannableStringBuilder spannableStringBuilder,
                                      String linkTitle,
                                      final String longMessage,
                                      final String gameObjectName) {
        String text = spannableStringBuilder.toString();
        // lastIndexOf matters when moreButtonText also appears in the first paragraph, because
        // indexOf would link that earlier copy.
        int index = text.lastIndexOf(linkTitle);
        int linkTo = linkTitle.length() + index;
        if (index == -1) {
            Log.d(TAG, "cannot expand message : " + longMessage);
            return;
        }

        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.BLUE),
                index,
                linkTo,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (activeDmaConsentAlert == null || !activeDmaConsentAlert.isShowing()) {
                    return;
                }

                // The full message replaces the short one as plain text without spans, so the more
                // link disappears and cannot be tapped twice. The buttons stay.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(longMessage);


                activeDmaConsentAlert.setMessage(builder);
                // Sent with an empty value; only the method name carries the event.
                UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForDmaConsentMoreClicked", "");
            }
        };
        spannableStringBuilder.setSpan(span, index, linkTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void hideDmaConsentAlert() {
        Log.d(TAG, "Hiding dma consent alert");
        // When the dialog is not showing, the field is left as it is, and createDmaConsentAlert
        // then builds a new dialog.
        if (activeDmaConsentAlert == null || !activeDmaConsentAlert.isShowing()) {
            return;
        }

        activeDmaConsentAlert.dismiss();
        activeDmaConsentAlert = null;
    }
}
