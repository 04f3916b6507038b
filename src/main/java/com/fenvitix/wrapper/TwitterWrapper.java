/*
 * Static entry point for two login modes: SDK login through a TwitterAuthClient, and web login
 * through TwitterWebActivity. The host calls initialize before SDK login, then login, and must
 * forward its onActivityResult here, matched against getRequestCode. Web login keeps the caller's
 * callback in the static mWebCallback. Success arrives through handleWebLoginResult, which stores
 * tokens in TwitterWebSession, and closes or errors arrive as a "msg" extra through
 * onActivityResult. Logout clears the SDK session or, in web mode, the stored web session and
 * WebView cookies.
 */
package com.fenvitix.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fenvitix.foundation.INTLLog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.HashSet;

import org.json.JSONObject;

public class TwitterWrapper {
    private static final String LOG_TAG = "TwitterWrapper";
    private static final String TWITTER_COOKIE_URL = "https://.twitter.com";
    private static final String TWITTER_COOKIE_NAME = "auth_token=";
    private static final String TWITTER_API_URL = "https://api.twitter.com";

    /**
     * Failure codes sent to callbacks: 9999 for any SDK authorize failure, -2 for an error result
     * from the web page; handleWebLoginResult uses -3 for unparsable page data.
     */
    public static final int SDK_LOGIN_ERROR_CODE = 9999;
    public static final int WEBVIEW_LOGIN_ERROR_CODE = -2;

    /**
     * Replaced by each SDK login and read by cancelAuthorize, getRequestCode and onActivityResult;
     * null until the first SDK login.
     */
    private static TwitterAuthClient twitterAuthClient;
    /**
     * Callback of the latest web login, shared by handleWebLoginResult and onActivityResult.
     */
    private static TwitterWrapperCallback mWebCallback;

    public static boolean initialize(Activity activity, String key, String secret, boolean debugEnable) {
        // A null activity, or a null or empty key or secret, skips SDK setup and returns false; an
        // exception from Twitter.initialize also gives false.
        if (activity == null || key == null || secret == null || key.isEmpty() || secret.isEmpty()) {
            INTLLog.i("Twitter Login Use SDK, activity or config lost");
            return false;
        }
        try {
            Twitter.initialize(getTwitterConfig(activity, key, secret, debugEnable));
            INTLLog.d("Twitter initialize success");
            return true;
        } catch (Exception e) {
            INTLLog.i("decrypt catch exception : " +  e.toString());
            return false;
        }
    }

    private static void loginWithSDK(Activity activity, final TwitterWrapperCallback callback) {
        if (activity == null || callback == null) {
            INTLLog.e("activity or callback is null");
            return;
        }

        // SDK results are forwarded directly: success wraps the session, and failure reports
        // SDK_LOGIN_ERROR_CODE with the exception message, or an empty string when there is no
        // exception.
        Callback<TwitterSession> twitterSessionCallback = new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                callback.onSuccess(new TwitterWrapperSession(result.data));
            }

            @Override
            public void failure(TwitterException exception) {
                String msg = exception == null ? "" : exception.getMessage();
                callback.onFailure(SDK_LOGIN_ERROR_CODE, msg);
            }
        };

        // Each login creates a new client, so cancelAuthorize and onActivityResult act on the
        // latest attempt.
        TwitterWrapper.twitterAuthClient = new TwitterAuthClient();
        TwitterWrapper.twitterAuthClient.authorize(activity, twitterSessionCallback);
    }

    private static TwitterConfig getTwitterConfig(Activity activity, String key, String secret, boolean debugEnable) {
        TwitterConfig.Builder builder = new TwitterConfig.Builder(activity);
        builder.debug(debugEnable);
        builder.twitterAuthConfig(new TwitterAuthConfig(key, secret));
        return builder.build();
    }

    public static void login(boolean isUseSDKLogin, final Activity activity, String twitterWebUrl, final TwitterWrapperCallback callback) {
        if (activity == null || callback == null) {
            INTLLog.i("activity or callback is null");
            return;
        }
        if (isUseSDKLogin) {
            loginWithSDK(activity, callback);
        } else {
            if (twitterWebUrl.isEmpty()) {
                INTLLog.i("web login url is null");
                return;
            }

            // The URL goes in as the "url" extra, and request code 1 matches what
            // getRequestCode(false) returns.
            mWebCallback = callback;
            Intent intent = new Intent(activity, TwitterWebActivity.class);
            intent.putExtra("url", twitterWebUrl);
            activity.startActivityForResult(intent, 1);
        }
    }

    public static void cancelAuthorize(boolean isSDKLogin) {
        // Web mode has nothing to cancel and only logs; the page reports its own closes through
        // onActivityResult.
        if (isSDKLogin && twitterAuthClient != null) {
            INTLLog.i("user cancel login");
            twitterAuthClient.cancelAuthorize();
        } else {
            INTLLog.i("twitter webview login mode user cancel login");
        }
    }

    public static void logout(Context context, boolean isUseSDKLogin) {
        if (isUseSDKLogin) {
            // SDK logout clears only the SDK's active session and leaves the web session and
            // cookies in place.
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        } else {
            logoutWebView(context, true);
        }
    }

    public static void logoutWebView(Context context, boolean clearDomainCookie) {
        if (context == null) {
            return ;
        }
        TwitterWebSession.clearSession();
        CookieManager cookieManager = CookieManager.getInstance();
        // Overwrites the auth_token cookie at the site's cookie URL with an empty value.
        cookieManager.setCookie(TWITTER_COOKIE_URL, TWITTER_COOKIE_NAME);
        // Persist the cookie change
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
        // When asked, every cookie visible for TWITTER_API_URL is also expired across its related
        // domains.
        if (clearDomainCookie) {
            deleteCookiesForDomain(context, TWITTER_API_URL);
        }
    }

    private static void deleteCookiesForDomain(Context context, String deleteCookieDomain) {
        CookieManager manager = CookieManager.getInstance();
        if (null == manager) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                && deleteCookieDomain.startsWith(".")) {
            deleteCookieDomain = deleteCookieDomain.substring(1);
        }

        // getCookie gives a "name=value; name=value" string, or null when there is none, in which
        // case nothing is deleted or flushed.
        String cookieGlob = manager.getCookie(deleteCookieDomain);
        Log.d(LOG_TAG, "cookieGlob：" + (cookieGlob != null ? "present" : "null"));
        if (cookieGlob != null) {
            String[] cookieArr = cookieGlob.split(";");
            for (String cookieEntry : cookieArr) {
                String[] pair = cookieEntry.split("=");
                for (String curDomain : getDomainSet(deleteCookieDomain)) {
                    // Each cookie name is set with an empty value and an Expires attribute in the
                    // past, for each domain variant, so the WebView drops it.
                    String setString = pair[0] + "=; Expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                    manager.setCookie(curDomain, setString);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                manager.flush();
            } else {
                CookieSyncManager.createInstance(context);
                CookieSyncManager.getInstance().sync();
            }
            // Read back after flushing only to log whether any cookie remains.
            cookieGlob = manager.getCookie(deleteCookieDomain);
            Log.d(LOG_TAG, "delete domain cookie：" + (cookieGlob != null ? "present" : "null"));
        }
    }

    /**
     * Builds the host, its dotted form and, when the host has two or more dots, its parent domain.
     * Example: TWITTER_API_URL gives host api.twitter.com, producing api.twitter.com,
     * .api.twitter.com and .twitter.com; a host with one dot yields only the first two.
     */
    private static HashSet<String> getDomainSet(String topDomain) {
        HashSet<String> domainList = new HashSet<>();
        String host = Uri.parse(topDomain).getHost();
        domainList.add(host);
        domainList.add("." + host);
        if (host.indexOf(".") != host.lastIndexOf(".")) {
            domainList.add(host.substring(host.indexOf('.')));
        }
        return domainList;
    }

    /**
     * Reflects only the web session; an SDK login does not make this true.
     */
    public static boolean isChannelLogin() {
        return TwitterWebSession.isValid();
    }

    public static TwitterWrapperSession getSession() {
        if (TwitterWebSession.isValid()) {
            return TwitterWebSession.getSession();
        } else {
            return null;
        }
    }

    /**
     * Web mode returns 1, the code login passes to startActivityForResult; SDK mode returns -1
     * until an SDK login has created a client.
     */
    public static int getRequestCode(boolean isUseSDKLogin) {
        if (!isUseSDKLogin) {
            return 1;
        } else {
            return twitterAuthClient != null ? twitterAuthClient.getRequestCode() : -1;
        }
    }

    public static void onActivityResult(boolean isSDKLogin, int requestCode, int resultCode, Intent data) {
        if (isSDKLogin && twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        // Any result with a "msg" extra becomes a failure using the raw resultCode: 0 for the
        // close button or back key, RESULT_OK (-1) for a failed app switch, 1501 when the WebView
        // could not be created. The success path sets no "msg", so nothing is added here.
        if (!isSDKLogin && data != null && data.getStringExtra("msg") != null) {
            mWebCallback.onFailure(resultCode, data.getStringExtra("msg"));
        }
    }

    public static void handleWebLoginResult(String resultJsonData) {
        // No callback fires when no web login registered one or the data is empty, as when the
        // page's prompt carried another INTLMethod.
        if (mWebCallback == null || resultJsonData == null || resultJsonData.isEmpty()) {
            Log.e(LOG_TAG, "web login result or callback is null");
            return;
        }
        try {
            JSONObject json = new JSONObject(resultJsonData);
            int code = json.getInt("code");
            // On code 0, missing fields default to empty strings; onSuccess is called even if the
            // stored session then fails isValid, which needs token, secret and user_id.
            if (code == 0) {
                JSONObject jsonMsg = json.getJSONObject("msg");
                String oauthToken = jsonMsg.has("oauth_token") ? jsonMsg.getString("oauth_token") : "";
                String oauthTokenSecret = jsonMsg.has("oauth_token_secret") ? jsonMsg.getString("oauth_token_secret") : "";
                String userId = jsonMsg.has("user_id") ? jsonMsg.getString("user_id") : "";
                String userName = jsonMsg.has("screen_name") ? jsonMsg.getString("screen_name") : "";
                TwitterWebSession.setSession(oauthToken, oauthTokenSecret, userId, userName);
                mWebCallback.onSuccess(TwitterWebSession.getSession());
            } else {
                // Other codes pass through with msg as text; an object msg becomes its JSON
                // string, such as {"msg":"…"} for WEBVIEW_LOGIN_ERROR_CODE.
                int failureCode = json.optInt("code");
                String msg = json.opt("msg") != null ? json.opt("msg").toString() : "";
                mWebCallback.onFailure(failureCode, msg);
            }
        } catch (Exception e) {
            String errorMsg = "TwitterWeb page data parse with exception : " + e.getMessage();
            Log.e(LOG_TAG, errorMsg);
            // Malformed JSON or a missing code reports -3 with the exception message.
            mWebCallback.onFailure(-3, errorMsg);
        }
    }

    /**
     * Static storage for the web login. Every field starts empty, so isValid is false until
     * setSession receives a non-empty token, secret and user id; the user name is stored but not
     * needed for validity.
     */
    private static class TwitterWebSession {
        private static String webOAuthToken = "";
        private static String webOAuthTokenSecret = "";
        private static String webUserId = "";
        private static String webUserName = "";

        static boolean isValid() {
            return !webOAuthToken.isEmpty() && !webOAuthTokenSecret.isEmpty() && !webUserId.isEmpty();
        }

        static void setSession(String token, String secret, String id, String name) {
            webOAuthToken = token;
            webOAuthTokenSecret = secret;
            webUserId = id;
            webUserName = name;
        }

        static void clearSession() {
            webOAuthToken = "";
            webOAuthTokenSecret = "";
            webUserId = "";
            webUserName = "";
        }

        /**
         * Builds a new wrapper from the current values on each call.
         */
        static TwitterWrapperSession getSession() {
            return new TwitterWrapperSession(webOAuthToken, webOAuthTokenSecret, webUserId, webUserName);
        }
    }
}
