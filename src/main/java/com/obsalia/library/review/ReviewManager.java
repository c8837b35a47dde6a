package com.obsalia.library.review;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.google.android.play.core.review.ReviewManagerFactory;
import com.obsalia.library.NativeLibrary;

public class ReviewManager {

    private static final String TAG = "ReviewManager";

    /**
     * Huawei opens AppGallery's comment screen, whose result reaches the activity's
     * onActivityResult with REVIEW_REQUEST_CODE. Every other store gets the Play in-app review.
     */
    public static void requestStoreReview(final Activity activity, int storeType) {
        if (storeType == NativeLibrary.HUAWEI_STORE) {
            Intent intent = new Intent("com.huawei.appmarket.intent.action.guidecomment");
            intent.setPackage("com.huawei.appmarket");
            try {
                activity.startActivityForResult(intent, NativeLibrary.REVIEW_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "AppGallery review failed: " + e.getMessage());
            }
            return;
        }

        final com.google.android.play.core.review.ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
            } else {
                Log.w(TAG, "Review flow failed: " + task.getException());
            }
        });
    }
}
