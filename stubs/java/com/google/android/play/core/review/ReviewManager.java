// Stand-in for Play in-app review: the review flow opens the app's store page with an Intent.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    private final String packageName;

    ReviewManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo(packageName));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + info.packageName)));
        return Tasks.forResult(null);
    }
}
