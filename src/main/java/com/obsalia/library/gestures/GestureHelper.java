package com.obsalia.library.gestures;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obsalia.library.DreamUnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class GestureHelper {

	/// Sets the areas of the content view that are excluded from system gestures.
    public static void handleSystemGestures(Activity activity, boolean isFullScreen) {
        // System gesture exclusion rects exist only from Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        // Throws ClassCastException unless the activity is a DreamUnityPlayerActivity.
        DreamUnityPlayerActivity act = (DreamUnityPlayerActivity) activity;
        List<Rect> rects = new ArrayList<>();

        if (isFullScreen) {
            // An empty rect excludes nothing, so system gestures stay active across the screen in
            // full screen.
            rects.add(new Rect());
        } else {
            //get screen height
            DisplayMetrics displaymetrics = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            //leave a 16dp strip at the bottom for system gestures
            float pixels = 16.0f * displaymetrics.density;

            // Excludes everything above the strip, e.g. density 2.75 gives 44 px, so on a 2400 px
            // screen rows 0 to 2356 are excluded.
            rects.add(new Rect(0, 0, width, height-(int)pixels));
        }

        act.findViewById(android.R.id.content).setSystemGestureExclusionRects(rects);
    }

}
