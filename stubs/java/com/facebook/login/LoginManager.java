// Stand-in for the Facebook SDK: login through the Facebook app (an Intent the game activity starts for a result).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The login Intent goes to the Facebook app with the app id and the permission list; the app's
 * answer comes back as the activity result: RESULT_OK with an access token, an error message, or
 * RESULT_CANCELED.
 */
public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xFACE;
    public static final String ACTION_LOGIN = "com.facebook.platform.LOGIN";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String EXTRA_APP_ID = "client_id";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_GRAPH_DOMAIN = "graph_domain";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager INSTANCE = new LoginManager();
    private volatile AccessToken currentAccessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        currentAccessToken = null;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK && token != null) {
                currentAccessToken = new AccessToken(token, data.getStringExtra(EXTRA_GRAPH_DOMAIN));
                callback.onSuccess(new LoginResult(currentAccessToken));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("login answered " + resultCode + " without a token"));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String appId = FacebookSdk.getApplicationId();
        if (!FacebookSdk.isInitialized() || appId == null || appId.isEmpty()) {
            throw new FacebookException("the SDK is not initialized with an application id");
        }
        Intent intent = new Intent(ACTION_LOGIN).setPackage(FACEBOOK_PACKAGE)
                .putExtra(EXTRA_APP_ID, appId)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        // Starts only the Facebook app's login Intent, so without that app this throws
        // ActivityNotFoundException, unlike the Facebook SDK, which falls back to a web login.
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
