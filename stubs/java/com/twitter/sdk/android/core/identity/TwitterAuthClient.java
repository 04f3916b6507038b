// Stand-in for the Twitter Kit SDK: TwitterAuthClient, sign-in through the Twitter app. authorize
// starts the app's sign-in screen with an Intent; the activity result the game forwards carries the
// user ("token", "secret", "user_id", "screen_name") or an "error".
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    /**
     * Twitter Kit's default request code is 140, not this value.
     */
    private static final int REQUEST_CODE = 2140;
    private final TwitterCore core = TwitterCore.getInstance();
    private Callback<TwitterSession> pending;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        pending = callback;
        // Only the Twitter app is tried: without it startActivityForResult throws
        // ActivityNotFoundException, where Twitter Kit falls back to web sign-in.
        Intent intent = new Intent("com.twitter.android.action.SIGN_IN").setPackage("com.twitter.android");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void cancelAuthorize() {
        pending = null;
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback = pending;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        pending = null;
        String token = data == null ? null : data.getStringExtra("token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            TwitterSession session = new TwitterSession(token, data.getStringExtra("secret"),
                    data.getLongExtra("user_id", 0), data.getStringExtra("screen_name"));
            core.getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        } else {
            String error = data == null ? null : data.getStringExtra("error");
            callback.failure(new TwitterException(error != null ? error : "sign-in cancelled"));
        }
    }
}
