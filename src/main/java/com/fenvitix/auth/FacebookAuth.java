/*
 * Runs Facebook sign-in and sign-out for the auth plugin through the Facebook SDK's LoginManager.
 * login first clears any earlier Facebook session and builds the read-permission list. It then
 * registers an activity-result handler in FacebookLifeCycleObserver's queue and a LoginManager
 * callback before starting the login from the current activity. The callback turns success into a
 * plugin result carrying the token and app ID, and turns a cancel or an error into an auth result.
 * All error paths go through notifyError, where the handleErrorInternally extra chooses which
 * observer gets the result.
 */
package com.fenvitix.auth;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenvitix.FacebookLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.common.FacebookUtil;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.device_info.EmulatorHelper;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.FileUtils;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth implements AuthInterface {

    private final String FACEBOOK_LOGIN_REPORT_TYPE = "FacebookAuth";

    /**
     * Key read from the login's extra JSON; when it is true, errors go to the login plugin
     * observer instead of the auth result observer.
     */
    private final String HANDLE_ERROR_INTERNALLY = "handleErrorInternally";

    /**
     * Config key that, when true, makes login collect ADB logs until the login succeeds, is
     * cancelled or fails.
     */
    private static final String GET_ADBLOG_CONFIG = "GET_ADBLOG_CONFIG";

    public FacebookAuth(String seqID) {
        INTLLog.i("[ " + seqID + "] Facebook Login initialize start");
        FacebookUtil.initialize(seqID);
    }

    public void commandExec(String command) {

        // Passes the command unchanged to EmulatorHelper's single instance.
        EmulatorHelper.getSingleInstance().exec(command);
    }

    @Override
    public void login(final INTLBaseParams intlBaseParams, String strPermission) {

        // Optionally collect ADB logs while the login is in progress
        Boolean isCollectAdblog = INTLSDK.Config.getConfig(GET_ADBLOG_CONFIG, false);
        // Any earlier collection is stopped before a new one starts, and each outcome below stops
        // it again.
        if (isCollectAdblog) {
            FileUtils.stopCollectADBlLog();
            FileUtils.collectADBlLog();
        }

        INTLLog.i("[ " + intlBaseParams.seq_id_ + " ] methodID : " + intlBaseParams.method_id_
                + ", login with permissions : " + strPermission + ", extra : " + intlBaseParams.extra_json_);

        // Read before logOut, so that a logOut failure is also routed the way the caller chose.
        final boolean handleErrorInternally = IT.getJsonBoolean(intlBaseParams.extra_json_, HANDLE_ERROR_INTERNALLY);

        try {
            // Logs out of any earlier Facebook session so that the new login starts from none; if
            // this throws, a 1501 error is reported and login stops.
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
            handleWebViewError(intlBaseParams, e.getMessage(), handleErrorInternally);
            if (isCollectAdblog) {
                FileUtils.stopCollectADBlLog();
            }
            return;
        }
        List<String> permissions = new ArrayList<>();

        if (EmptyUtils.isNonEmpty(strPermission)) {
            // Splits on commas together with any spaces around them, so " email , user_friends"
            // gives ["email", "user_friends"].
            Collections.addAll(permissions, strPermission.trim().split("\\s*,\\s*"));
        }

        // When no permissions are given, login asks for email and public_profile.
        if (permissions.size() == 0) {
            permissions.add("email");
            permissions.add("public_profile");
        }
        INTLLog.i("[ " + intlBaseParams.seq_id_ + " ] facebook permission list : " + Arrays.deepToString(permissions.toArray()));
        final CallbackManager callbackManager = CallbackManager.Factory.create();

        // Slot 1 of the lifecycle queue receives this login's activity results; the handler
        // forwards each one to this login's CallbackManager and removes itself after one result or
        // on destroy.
        FacebookLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                INTLLog.i("[ " + intlBaseParams.seq_id_ + " ] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                callbackManager.onActivityResult(requestCode, resultCode, intent);
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }

            @Override
            public void onDestroy() {
                INTLLog.i("[ " + intlBaseParams.seq_id_ + " ] onDestroy");
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }
        });

        // The callback fires only when the CallbackManager above is fed an activity result, which
        // the slot-1 handler does.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                INTLLog.i("[ " + intlBaseParams.seq_id_ + " ] onSuccess");
                notifyLoginParams(intlBaseParams.seq_id_, intlBaseParams.method_id_, loginResult.getAccessToken());

                if (isCollectAdblog) {
                    FileUtils.stopCollectADBlLog();
                }
            }

            @Override
            public void onCancel() {
                INTLLog.i("[ " + intlBaseParams.seq_id_ + " ] onCancel");
                // A cancel is reported with 2 as both codes and the message "Cancelled".
                INTLAuthResult result = new INTLAuthResult(intlBaseParams.method_id_, 2, 2, "Cancelled");
                notifyError(result, intlBaseParams.seq_id_, handleErrorInternally);

                if (isCollectAdblog) {
                    FileUtils.stopCollectADBlLog();
                }
            }

            @Override
            public void onError(FacebookException e) {
                INTLLog.w("[ " + intlBaseParams.seq_id_ + " ] onError,  msg : " + e.getMessage());
                // SDK errors carry 9999 and -1 as codes plus the SDK message, while a throw from
                // starting the login below uses 11 in place of -1.
                INTLAuthResult authResult = new INTLAuthResult(intlBaseParams.method_id_, 9999,
                        "facebook error occur", -1, e.getMessage());
                notifyError(authResult, intlBaseParams.seq_id_, handleErrorInternally);

                if (isCollectAdblog) {
                    FileUtils.stopCollectADBlLog();
                }
            }
        });
        try {
            LoginManager.getInstance().logInWithReadPermissions(INTLSDK.getActivityCur(), permissions);
        } catch (Exception e) {
            INTLLog.w("[ " + intlBaseParams.seq_id_ + " ] logInWithReadPermissions error, message : " + e.getMessage());
            INTLAuthResult result = new INTLAuthResult(intlBaseParams.method_id_,
                    9999, "facebook error occur", 11, e.getMessage());
            notifyError(result, intlBaseParams.seq_id_, handleErrorInternally);
            if (isCollectAdblog) {
                FileUtils.stopCollectADBlLog();
            }
        }

        // Both reports run even if starting the login threw; the second records whether the
        // Facebook app package is installed.
        IT.reportLog(FACEBOOK_LOGIN_REPORT_TYPE, intlBaseParams.seq_id_);
        IT.reportLog(INTLTools.isAppInstalled(INTLSDK.getActivityCur(), "com.facebook.katana") ? "FacebookInstalled" : "FacebookNotInstall", intlBaseParams.seq_id_);
    }


    /**
     * Used when logOut throws, in login and in logout; it reports 1501 as both codes together with
     * the exception message.
     */
    private void handleWebViewError(INTLBaseParams intlBaseParams, String errorMessage, boolean handleErrorInternally) {
        INTLAuthResult result = new INTLAuthResult(intlBaseParams.method_id_,
                1501, "facebook error occur",
                1501, errorMessage);
        notifyError(result, intlBaseParams.seq_id_, handleErrorInternally);
    }

    @Override
    public void logout(final INTLBaseParams intlBaseParams) {
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
            // Logout has no handleErrorInternally choice, so its errors always go to the auth
            // result observer.
            handleWebViewError(intlBaseParams, e.getMessage(), false);
            return;
        }
        INTLLog.i("[ " + intlBaseParams.seq_id_ + " ] " + "logout success");

        // Success is posted only after logOut returns without throwing.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN, new INTLResult(107, 0), intlBaseParams.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel faceBook");
        // The timeout lookup is keyed by the Facebook app package.
        return INTLAuth.getPluginAuthOverTime("com.facebook.katana", 45);
    }

    /**
     * Wraps the access token string and the configured FACEBOOK_APP_ID as JSON in plugin_data_; if
     * that fails, the result is still posted without plugin data, and the graph domain is only
     * logged.
     */
    private void notifyLoginParams(final String seqID, final int methodID, AccessToken data) {
        INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodID);
        pluginResult.channel_ = "Facebook";
        pluginResult.channelid_ = FacebookUtil.FACEBOOK_CHANNELID;

        JSONObject jsonObject = new JSONObject();
        try {
            String appId = INTLConfig.getConfig("FACEBOOK_APP_ID", "");
            jsonObject.put("access_token", data.getToken());
            jsonObject.put("app_id", appId);
            pluginResult.plugin_data_ = jsonObject.toString();
        } catch (JSONException e) {
            INTLLog.w("[ " + seqID + " ] login json op error: " + e.getMessage());
        }

        INTLLog.i("[ " + seqID + " ] methodID : " + methodID + ", pluginResult : " + pluginResult.toString()
                + ", graph domain : " + data.getGraphDomain());
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN, pluginResult, seqID);
    }

    /**
     * Without internal handling, the auth result goes straight to the auth result observer. With
     * it, the result is copied through its JSON form into a plugin result tagged as Facebook and
     * posted to the login plugin observer; a JSON failure there is only logged, and nothing is
     * posted.
     */
    private void notifyError(INTLAuthResult authResult, String seqID, boolean handleErrorInternally) {
        if (!handleErrorInternally) {
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, authResult, seqID);
            return;
        }
        try {
            INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(authResult.toJSONObject());
            pluginResult.channel_ = "Facebook";
            pluginResult.channelid_ = FacebookUtil.FACEBOOK_CHANNELID;

            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN, pluginResult, seqID);
        } catch (JSONException e) {
            INTLLog.w("[ " + seqID + " ] notifyError JSON parse error: " + e.getMessage());
        }
    }
}
