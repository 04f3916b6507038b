/*
 * Logs in through the VK SDK and forwards the access token and the configured VK_APP_ID to the
 * login-plugin observer. login builds a callback for each call and registers a one-shot
 * activity-result handler under key 1 of VKLifeCycleObserver's queue. That handler feeds results
 * into VK.onActivityResult. login then turns the comma-separated permission string into VKScope
 * values and starts VK.login. logout calls VK.logout and reports 107/0 without checking its
 * outcome.
 */
package com.fenvitix.auth;

import android.content.Intent;

import com.fenvitix.VKLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.common.VKUtil;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VKAuth implements AuthInterface {
    private final String VK_LOGIN_REPORT_TYPE = "VKAuth";

    public VKAuth(String seqID) {
        INTLLog.i("[ " + seqID + "] VK Login initialize start");

        VKUtil.initialize(seqID);
    }

    @Override
    public void login(final INTLBaseParams params, String permission) {
        INTLLog.i("[ " + params.seq_id_ + " ] methodID : " + params.method_id_ + ", login with permissions : " + permission + ", extra : " + params.extra_json_);

        // Captures this call's params, so the callback reports with the ids of the login that
        // created it.
        final VKAuthCallback vkAuthCallback = new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken vkAccessToken) {
                INTLLog.i("[ " + params.seq_id_ + " ] onSuccess");
                notifyLoginParams(params.seq_id_, params.method_id_, vkAccessToken);
            }

            @Override
            public void onLoginFailed(int errorCode) {
                // 1 means the user cancelled the login
                if (errorCode == 1) {
                    INTLLog.i("[ " + params.seq_id_ + " ] onCancel");
                    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, new INTLAuthResult(params.method_id_, 2, 2, "Cancelled"), params.seq_id_);
                } else {
                    INTLLog.w("[ " + params.seq_id_ + " ] onError,  msg : unKnown error " + errorCode);
                    // Any code other than 1 becomes ret 9999, with the raw code in the message,
                    // e.g. "unKnown error 5".
                    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, new INTLAuthResult(params.method_id_, 9999, "vk error occur", -1, "unKnown error " + errorCode), params.seq_id_);
                }
            }
        };

        VKLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.i("[ " + params.seq_id_ + " ] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);

                // Every activity result is forwarded whatever its request code, and key 1 is
                // removed afterwards, so only the first result after login is handled.
                VK.onActivityResult(requestCode, resultCode, data, vkAuthCallback);
                VKLifeCycleObserver.mActivityMessageQueue.delete(1);
            }

            @Override
            public void onDestroy() {
                INTLLog.i("[ " + params.seq_id_ + " ] onDestroy");
                // Only unregisters the handler; no auth result is posted when the activity is
                // destroyed.
                VKLifeCycleObserver.mActivityMessageQueue.delete(1);
            }
        });

        List<VKScope> scopes = new ArrayList<VKScope>();
        if (EmptyUtils.isNonEmpty(permission)) {
            // Each name must exactly match a VKScope constant. For example, "FRIENDS,photos,
            // EMAIL" adds only FRIENDS, while "photos" and " EMAIL" throw and are logged and
            // skipped. If every name fails, VK.login gets an empty list.
            String[] scopeStrings = permission.split(",");
            for (String s : scopeStrings) {
                try {
                    scopes.add(VKScope.valueOf(s));
                } catch (Exception e) {
                    INTLLog.i("[ " + params.seq_id_ + " ] vk permission not exists : " + e.getMessage());
                }
            }
        } else {
            // With no permission string, the single default scope is OFFLINE.
            scopes.add(VKScope.valueOf("OFFLINE"));
        }
        VK.login(INTLSDK.getActivity(), scopes);
    }

    @Override
    public void logout(INTLBaseParams params) {
        VK.logout();
        INTLLog.i("[ " + params.seq_id_ + " ] logout success");
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN, new INTLResult(107, 0), params.seq_id_);
        IT.reportLog(VK_LOGIN_REPORT_TYPE, params.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel vk");
        return INTLAuth.getPluginAuthOverTime("com.vkontakte.android", 45);
    }

    /**
     * Fixes ret_code_ 0 and "success"; if the JSON step fails plugin_data_ stays unset, but the
     * result is still sent.
     */
    private void notifyLoginParams(String seqID, int methodID, VKAccessToken vkAccessToken) {
        INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodID);
        pluginResult.channel_ = "VK";
        pluginResult.channelid_ = VKUtil.VK_CHANNELID;
        pluginResult.ret_code_ = 0;
        pluginResult.ret_msg_ = "success";
        JSONObject vkdata = new JSONObject();
        try {
            String vkAppId = INTLConfig.getConfig("VK_APP_ID", "");
            vkdata.put("token", vkAccessToken.getAccessToken());
            vkdata.put("app_id", vkAppId);
            pluginResult.plugin_data_ = vkdata.toString();
        } catch (JSONException e) {
            INTLLog.w("[ " + seqID + " ] login json op error: " + e.getMessage());
        }
        INTLLog.i("[ " + seqID + " ] methodID : " + methodID + ", pluginResult : " + pluginResult.toString());
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN, pluginResult, seqID);
    }
}
