// Stand-in for the Tencent QQ open SDK (com.tencent.tauth.Tencent): login and shares open the QQ app with an Intent; its answer comes back as the activity result the game forwards to onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    /** Extras of the QQ app's result Intent: the answer as JSON text, or an error code, message and detail. */
    public static final String KEY_RESPONSE = "key_response";
    public static final String KEY_ERROR_CODE = "key_error_code";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_ERROR_DETAIL = "key_error_detail";
    public static final int WARNING_PERMISSION_NOT_GRANTED = -1;
    public static final int ERROR_BAD_RESPONSE = -4;

    private static boolean sPermissionGranted;

    private final String mAppId;
    private final String mAuthorities;
    private String mOpenId = "";
    private String mAccessToken = "";

    private Tencent(String appId, String authorities) {
        mAppId = appId;
        mAuthorities = authorities;
    }

    /** null without an app id: the SDK cannot talk to QQ for an unknown app. */
    public static Tencent createInstance(String appId, Context context, String authorities) {
        return appId == null || appId.isEmpty() ? null : new Tencent(appId, authorities);
    }

    /** The user's consent to the SDK's privacy terms; without it no call opens QQ. */
    public static void setIsPermissionGranted(boolean granted) {
        sPermissionGranted = granted;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    /** The session's token; QQ checks its expiry itself. */
    public void setAccessToken(String accessToken, String expiresIn) {
        // expiresIn is ignored in this stub; the QQ SDK keeps it to judge whether the session is
        // still valid.
        mAccessToken = accessToken;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        login(activity, scope, listener, false);
    }

    public void login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        Bundle extras = new Bundle();
        extras.putString("scope", scope);
        extras.putBoolean("qrcode", qrcode);
        open(activity, new Intent(ACTION_LOGIN), extras, REQUEST_LOGIN, listener);
    }

    /** Forgets the session. */
    public void logout(Context context) {
        setOpenId("");
        setAccessToken("", "0");
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        open(activity, new Intent(Intent.ACTION_SEND), params, REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        open(activity, new Intent(Intent.ACTION_SEND), params, REQUEST_QZONE_SHARE, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        open(activity, new Intent(Intent.ACTION_SEND), params, REQUEST_QZONE_SHARE, listener);
    }

    /** Starts QQ with the request; local files go as content URIs of the app's provider, readable by QQ. */
    private void open(Activity activity, Intent intent, Bundle params, int requestCode, IUiListener listener) {
        if (!sPermissionGranted) {
            listener.onWarning(WARNING_PERMISSION_NOT_GRANTED);
            return;
        }
        intent.setPackage(QQ_PACKAGE).putExtras(params).putExtra("appid", mAppId)
                .putExtra("openid", mOpenId).putExtra("access_token", mAccessToken);
        ArrayList<Uri> streams = new ArrayList<>();
        for (String key : new String[] {"imageLocalUrl", "imageUrl", "videoPath"}) {
            Object value = params.get(key);
            for (Object path : value instanceof List ? (List<?>) value : List.of(value == null ? "" : value)) {
                File file = new File(path.toString());
                if (file.isFile()) {
                    streams.add(FileProvider.getUriForFile(activity, mAuthorities, file));
                }
            }
        }
        if (!streams.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** The QQ app's answer to one of this SDK's requests; false for another request code. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null || (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE
                && requestCode != REQUEST_QZONE_SHARE)) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.hasExtra(KEY_ERROR_CODE)) {
            listener.onError(new UiError(data.getIntExtra(KEY_ERROR_CODE, 0),
                    data.getStringExtra(KEY_ERROR_MSG), data.getStringExtra(KEY_ERROR_DETAIL)));
        } else {
            String response = data.getStringExtra(KEY_RESPONSE);
            try {
                listener.onComplete(new JSONObject(response == null ? "{}" : response));
            } catch (JSONException e) {
                listener.onError(new UiError(ERROR_BAD_RESPONSE, "answer is not JSON", response));
            }
        }
        return true;
    }
}
