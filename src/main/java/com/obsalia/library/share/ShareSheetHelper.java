package com.obsalia.library.share;

import android.app.Activity;
import android.content.Intent;

public class ShareSheetHelper {

    /**
     * Shows the system chooser for sharing the text as plain text.
     */
    public static void showShareSheet(Activity activity, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, null));
    }
}
