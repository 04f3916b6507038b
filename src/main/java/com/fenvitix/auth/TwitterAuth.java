/*
 * Logs a user in and out through TwitterWrapper, either by its native SDK or by a web page, and
 * hands the OAuth token and secret to the SDK's plugin observers. The constructor reads config,
 * may initialise the native SDK, and builds a single loginCallback that every login shares. login
 * stores its request in paramsInfo and registers a one-shot activity-result handler under key 1.
 * It may then clear the previous session before starting TwitterWrapper.login. Results come back
 * through loginCallback, which turns a session into a login-plugin result or an auth-result error,
 * or through the lifecycle handler on a missing result or a destroyed activity. Because
 * loginCallback reads paramsInfo, each result is reported against the most recent login call.
 */
package com.fenvitix.auth;

import android.content.Intent;
import android.text.TextUtils;

import com.fenvitix.TwitterLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.common.TwitterUtil;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.fenvitix.wrapper.TwitterWrapper;
import com.fenvitix.wrapper.TwitterWrapperCallback;
import com.fenvitix.wrapper.TwitterWrapperSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter login plugin. The choice between the SDK and the web page is made once, in the
 * constructor, from config and whether the SDK initialised, and every login after that uses it.
 */
public class TwitterAuth implements AuthInterface {
    /**
     * Key in extra_json_ whose boolean value makes login sign out of the previous session first;
     * on success the same key and value are copied into plugin_data_.
     */
    private final String CLEAR_TWITTER_COOKIE = "clearTwitterCookie";

    /**
     * Report type passed to IT.reportLog after both login and logout.
     */
    private final String TWITTER_LOGIN_REPORT_TYPE = "TwitterLogin";
    private final String LABEL_TWITTER_WEB_LOGIN_URL = "TWITTER_WEB_LOGIN_URL";
    private final String DEFAULT_TWITTER_WEB_LOGIN_URL = "https://image.sdk.example/v2/release/jssdk/twitterlogin.html";

    private final String LABEL_GAME_ID = "GAME_ID";

    /**
     * Channel name and id stamped on every successful plugin result built in
     * fillParamsWithAccessToken.
     */
    public static final int TWITTER_CHANNELID = 9;
    public static final String TWITTER_CHANNEL = "Twitter";

    /**
     * Config keys read once in the constructor; key and secret default to empty, and the debug and
     * use-SDK flags default to false.
     */
    private static final String INTL_TWITTER_CONSUMER_KEY = "TWITTER_CONSUMER_KEY";
    private static final String INTL_TWITTER_CONSUMER_SECRET = "TWITTER_CONSUMER_SECRET";
    private static final String INTL_TWITTER_CONSUMER_DEBUG = "TWITTER_CONSUMER_DEBUG";
    private static final String INTL_TWITTER_CONFIG_USE_SDK = "TWITTER_CONSUMER_USE_SDK";

    /**
     * Recomputed on each login as isSupportSDKLogin && isSDKInitSuccess; logout reuses the last
     * value, so before any login it passes false.
     */
    private boolean isUseSDKLoginMode = false;
    private boolean isSupportSDKLogin = false;
    /**
     * Stays false whenever SDK mode is off, because TwitterWrapper.initialize is then never
     * called.
     */
    private boolean isSDKInitSuccess = false;

    /**
     * Params of the latest login call; the shared loginCallback reads seq_id_, method_id_ and
     * extra_json_ from here when a result arrives.
     */
    private INTLBaseParams paramsInfo;

    private TwitterWrapperCallback loginCallback;

    public TwitterAuth(final String seqID) {
        INTLLog.i("[ " + seqID + "] TwitterLogin initialize start ");

        TwitterUtil.initialize(seqID);

        // 判断是使用sdk还是webview登录
        isSupportSDKLogin = INTLConfig.getConfig(INTL_TWITTER_CONFIG_USE_SDK, false);

        String twitterConsumerKey = INTLConfig.getConfig(INTL_TWITTER_CONSUMER_KEY, "");
        String twitterConsumerSecret = INTLConfig.getConfig(INTL_TWITTER_CONSUMER_SECRET, "");
        boolean twitterConsumerDebug = INTLConfig.getConfig(INTL_TWITTER_CONSUMER_DEBUG, false);

        // The native SDK is only initialised when config enables it; a failed initialisation
        // leaves every later login on the web flow.
        if (isSupportSDKLogin) {
            INTLLog.i("Twitter Login Use SDK. now initialize...");
            isSDKInitSuccess = TwitterWrapper.initialize(
                    INTLSDK.getActivity(),
                    twitterConsumerKey,
                    twitterConsumerSecret,
                    twitterConsumerDebug);
            INTLLog.i("Twitter Login Use SDK. now initialize " + (isSDKInitSuccess ? "OK" : "failed"));
        }

        loginCallback = new TwitterWrapperCallback() {
            @Override
            public void onSuccess(TwitterWrapperSession twitterSession) {
                // 直接透传返回oauth
                if (null != twitterSession) {
                    String userID = twitterSession.getUserId();
                    String userName = twitterSession.getUserName();
                    INTLLog.i("[ " + paramsInfo.seq_id_ + " ] Twitter success data, userId : " + userID + ", userName : " + userName);
                    String authToken = twitterSession.getAuthToken();
                    String authTokenSecret = twitterSession.getAuthTokenSecret();
                    // Token and secret must both be non-empty; a session missing either one falls
                    // through to the 9999 error below, the same as a null session.
                    if (!EmptyUtils.isEmpty(authToken) && !EmptyUtils.isEmpty(authTokenSecret)) {
                        fillParamsWithAccessToken(paramsInfo.extra_json_, paramsInfo.method_id_, paramsInfo.seq_id_, authToken, authTokenSecret);
                        return;
                    }
                }

                String errorMsg = "Twitter login success, but return empty TwitterSession | TwitterAuthToken";
                INTLLog.e("[ " + paramsInfo.seq_id_ + " ] " + errorMsg);
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, new INTLAuthResult(paramsInfo.method_id_, 9999, "Twitter error occur", -1, errorMsg), paramsInfo.seq_id_);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                INTLLog.e("[ " + paramsInfo.seq_id_ + " ] Twitter login failure, code : " + errorCode + ", msg : " + errorMsg);
                // Maps wrapper codes to ret_code: 0, -2 and 9999 count as a cancel (ret_code 2,
                // with the reported code rewritten to 1), and 1501 passes through unchanged. Any
                // other code, e.g. 42, becomes ret_code 9999 with 42 kept as the detail code.
                int ret_code = 1501;
                if (errorCode == 0 || errorCode == -2 || errorCode == 9999) {
                    ret_code = 2;
                    errorCode = 1;
                } else if (errorCode == 1501) {
                    ret_code = 1501;
                } else {
                    ret_code = 9999;
                }
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, new INTLAuthResult(paramsInfo.method_id_, ret_code, errorCode, "Cancelled" + errorMsg), paramsInfo.seq_id_);
            }
        };
    }

    @Override
    public void login(final INTLBaseParams params, String permission) {
        INTLLog.i("[ " + params.seq_id_ + " ] methodID : " + params.method_id_ + ", Twitter login with permissions : " + permission);
        
        // Must be set before TwitterWrapper.login starts, so that loginCallback reports with this
        // request's ids.
        paramsInfo = params;

        isUseSDKLoginMode = isSupportSDKLogin && isSDKInitSuccess;
        String loginUrl = INTLConfig.getTwitterUrl();

        // Only the web flow needs a URL, so in SDK mode an empty URL still proceeds; otherwise
        // code 11 is posted and no handler is registered.
        if (EmptyUtils.isEmpty(loginUrl) && !isUseSDKLoginMode) {
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, new INTLAuthResult(params.method_id_, 11, "Twitter using web login but login url is empty", -1, ""), params.seq_id_);
            INTLLog.i("[ " + params.seq_id_ + " ] Twitter using web login but login url is empty");
            return;
        }

        INTLLog.i("[ " + params.seq_id_ + " ] TwitterLoginUsingWeb, TwitterWeb login with url: " + loginUrl);

        // 绑定onActivityResult
        TwitterLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            // Set once a matching activity result arrives, so onDestroy posts a cancel only when
            // the activity was torn down without one.
            private boolean bActivityCallbackFlag = false;

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.i("[ " + params.seq_id_ + " ] Twitter onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);

                // The expected request code depends on the mode; results for other requests are
                // ignored and the handler stays registered.
                if (requestCode == TwitterWrapper.getRequestCode(isUseSDKLoginMode)) {
                    // A null Intent is posted as a cancel (ret 2), and the null data is still
                    // forwarded to TwitterWrapper below.
                    if (null == data) {
                        IT.onPluginRetCallback(
                                INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT,
                                new INTLAuthResult(params.method_id_,
                                        2,
                                        "Cancelled",
                                        -1,
                                        "activity destroyed with out twitter callback"), params.seq_id_);
                    }

                    bActivityCallbackFlag = true;

                    TwitterWrapper.onActivityResult(isUseSDKLoginMode, requestCode, resultCode, data);

                    // Removing key 1 makes the handler one-shot; the next login puts a fresh one.
                    TwitterLifeCycleObserver.mActivityMessageQueue.delete(1);
                }
            }

            @Override
            public void onDestroy() {
                INTLLog.i("[ " + params.seq_id_ + " ] Twitter lifecycle onDestroy");

                // The pending authorisation is cancelled on every destroy, whether or not a result
                // already arrived.
                TwitterWrapper.cancelAuthorize(isUseSDKLoginMode);
                if (!bActivityCallbackFlag) {
                    IT.onPluginRetCallback(
                            INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT,
                            new INTLAuthResult(params.method_id_,
                                    2,
                                    "Cancelled",
                                    -1,
                                    "activity destroyed with out twitter callback"), params.seq_id_);
                }
            }
        });

        // Malformed extra_json_ is only logged, and login goes on without clearing the session.
        try {
            // 如果存在，则先清理上一次的cookie
            if (!TextUtils.isEmpty(params.extra_json_)) {
                JSONObject jsonObject = new JSONObject(params.extra_json_);
                if (jsonObject.has(CLEAR_TWITTER_COOKIE)) {
                    // getBoolean throws a JSONException for a value it cannot read as a boolean,
                    // and the catch below handles it.
                    boolean needClearTwitterCookie = jsonObject.getBoolean(CLEAR_TWITTER_COOKIE);
                    if (needClearTwitterCookie) {
                        // 清理
                        TwitterWrapper.logout(INTLSDK.getActivity().getApplicationContext(), isUseSDKLoginMode);
                    }
                }
            }
        } catch (JSONException e) {
            INTLLog.e("[ " + params.seq_id_ + " ] Twitter login json op error : " + e.getMessage());
        }

        // loginUrl is passed in SDK mode too, where it may be empty.
        TwitterWrapper.login(isUseSDKLoginMode, INTLSDK.getActivity(), loginUrl, loginCallback);
        IT.reportLog(TWITTER_LOGIN_REPORT_TYPE, params.seq_id_);
    }

    @Override
    public void logout(final INTLBaseParams params) {
        // Uses the mode chosen by the last login, not the current config.
        TwitterWrapper.logout(INTLSDK.getActivity().getApplicationContext(), isUseSDKLoginMode);
        INTLLog.i("[ " + params.seq_id_ + " ] Twitter logout success");
        // Reports 107/0 to the logout observer without any result from TwitterWrapper.logout.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN, new INTLResult(107, 0), params.seq_id_);
        IT.reportLog(TWITTER_LOGIN_REPORT_TYPE, params.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel twitter");
        // The timeout comes from INTLAuth for this package name, with 45 as the fallback value.
        return INTLAuth.getPluginAuthOverTime("com.twitter.android", 45);
    }

    /**
     * Builds plugin_data_ JSON such as
     * {"oauth_token":"t","oauth_secret":"s","clearTwitterCookie":true}, where the last key appears
     * only when the request's extra_json_ carries it.
     */
    private void fillParamsWithAccessToken(String extra_json, int methodID, String seqID, String token, String secret) {
        INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodID);
        pluginResult.channel_ = TWITTER_CHANNEL;
        pluginResult.channelid_ = TWITTER_CHANNELID;
        JSONObject twitterUserData = new JSONObject();
        try {
            twitterUserData.put("oauth_token", token);
            twitterUserData.put("oauth_secret", secret);

            if (!TextUtils.isEmpty(extra_json)) {
                JSONObject jsonObject = new JSONObject(extra_json);
                INTLLog.e("[ " + seqID + " ] Twitter extraJson has clearTwitterCookie  : " + jsonObject.has(CLEAR_TWITTER_COOKIE));
                if (jsonObject.has(CLEAR_TWITTER_COOKIE)) {
                    twitterUserData.put("clearTwitterCookie", jsonObject.getBoolean(CLEAR_TWITTER_COOKIE));
                }
            }

            pluginResult.plugin_data_ = twitterUserData.toString();
        } catch (JSONException e) {
            // On a JSON error plugin_data_ stays unset, but the result is still sent below.
            INTLLog.e("[ " + seqID + " ] Twitter login json op error : " + e.getMessage());
        }
        INTLLog.i("[ " + seqID + " ] Twitter methodID : " + methodID + ", pluginResult : " + pluginResult.toString());
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN, pluginResult, seqID);
    }
}
