package com.obsalia.library.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ActivityHelper {

    /**
     * Opens the URL with whatever app handles it, e.g. the browser for an https link.
     */
    public static void startIntentAction(String url, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
