// Stand-in for the VK Android SDK: sign-in opens VK's authorisation with an Intent and takes the answer
// from the activity result the game forwards; API commands run off the main thread against VKApiManager.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.Collection;
import java.util.Locale;
import java.util.stream.Collectors;

public class VK {
    private static final String API_VERSION = "5.131";
    private static final int AUTH_REQUEST_CODE = 0x564B;
    private static final VKApiManager apiManager = new VKApiManager(API_VERSION);
    private static int appId;
    /**
     * The token is held in memory only, so a sign-in ends with the process; VK's SDK saves it in
     * SharedPreferences.
     */
    private static volatile VKAccessToken token;

    /** Reads the game's VK app id, the integer resource com_vk_sdk_AppId. */
    public static void initialize(Context context) {
        int id = context.getResources().getIdentifier("com_vk_sdk_AppId", "integer", context.getPackageName());
        // A missing resource leaves the app id 0 here, where VK's SDK throws a RuntimeException.
        appId = id == 0 ? 0 : context.getResources().getInteger(id);
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    public static VKApiManager getApiManager() {
        return apiManager;
    }

    /** Opens VK's authorisation page (the VK app handles it when installed) for the activity's result. */
    public static void login(Activity activity, Collection<VKScope> scopes) {
        String scope = scopes.stream().map(s -> s.name().toLowerCase(Locale.ROOT)).collect(Collectors.joining(","));
        Uri uri = Uri.parse("https://oauth.vk.com/authorize").buildUpon()
                .appendQueryParameter("client_id", String.valueOf(appId))
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("v", API_VERSION)
                .build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), AUTH_REQUEST_CODE);
    }

    /**
     * Takes the login's answer: RESULT_OK with extras access_token and user_id signs in; another result
     * fails with 1 (cancelled), an answer without a token with 0. Other request codes are not VK's.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE) {
            return false;
        }
        String accessToken = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK) {
            callback.onLoginFailed(1);
        } else if (accessToken == null) {
            callback.onLoginFailed(0);
        } else {
            token = new VKAccessToken(accessToken, data.getIntExtra("user_id", 0));
            callback.onLogin(token);
        }
        return true;
    }

    public static void logout() {
        token = null;
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    public static int getUserId() {
        VKAccessToken current = token;
        return current == null ? 0 : current.getUserId();
    }

    /** Runs the command on its own thread; the callback runs on the main thread. */
    public static <T> void execute(final ApiCommand<T> command, final VKApiCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T result = command.execute(apiManager);
                main.post(() -> callback.success(result));
            } catch (Exception e) {
                main.post(() -> callback.fail(e));
            }
        }).start();
    }
}
