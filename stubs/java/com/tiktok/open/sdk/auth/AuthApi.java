// Stand-in for the TikTok open SDK: login through the TikTok app, which answers by opening the
// redirect URI with code=... (or error=..., error_code=..., error_description=...) in its query.
package com.tiktok.open.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class AuthApi {
    /**
     * Only TikTokApp exists in this stub, and authorize ignores the method; the TikTok SDK also
     * offers a browser (ChromeTab) login.
     */
    public enum AuthMethod { TikTokApp }

    public static final String ACTION_AUTHORIZE = "com.tiktok.open.sdk.action.AUTHORIZE";
    private final Activity activity;

    public AuthApi(Activity activity) {
        this.activity = activity;
    }

    /** Opens TikTok's login screen with the request; the code verifier itself stays here. */
    public boolean authorize(AuthRequest request, AuthMethod method) {
        String tiktok = TikTokAppCheckUtil.installedPackage(activity);
        if (tiktok == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(tiktok)
                .putExtra("client_key", request.clientKey)
                .putExtra("scope", request.scope)
                .putExtra("redirect_uri", request.redirectUri)
                .putExtra("state", request.state)
                .putExtra("code_challenge", PKCEUtils.codeChallenge(request.codeVerifier))
                .putExtra("code_challenge_method", "S256")
                .putExtra("caller_package", activity.getPackageName());
        activity.startActivity(intent);
        return true;
    }

    /** The answer carried by an Intent that opened redirectUrl, or null for any other Intent. */
    public AuthResponse getAuthResponseFromIntent(Intent intent, String redirectUrl) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || redirectUrl.isEmpty() || !uri.toString().startsWith(redirectUrl)) {
            return null;
        }
        String error = uri.getQueryParameter("error");
        String errorCode = uri.getQueryParameter("error_code");
        int code = errorCode != null ? Integer.parseInt(errorCode) : (error != null ? -1 : 0);
        return new AuthResponse(uri.getQueryParameter("code"), code, error, uri.getQueryParameter("error_description"));
    }
}
