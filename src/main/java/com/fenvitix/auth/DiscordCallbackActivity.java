/*
 * Receives both the start of a Discord client login and the deep links Discord sends back, and
 * turns them into results for the auth plugin. A start intent with the action "discord_login"
 * begins a client exchange login. A redirect whose scheme and host match the client callback URI
 * is then exchanged for tokens, which are posted to the login plugin observer. Other deep links go
 * to DiscordRouter, whose join action returns to the main activity. Three flags record whether
 * this instance started a login, has been paused and has seen a redirect, so that coming back
 * without a redirect counts as a cancel.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.discord.connect.DiscordConnect;
import com.discord.connect.DiscordLoginSession;
import com.discord.connect.DiscordRouter;
import com.discord.connect.auth.Authorization;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.common.DiscordAccountManager;
import com.fenvitix.common.DiscordConstants;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.discord.R;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscordCallbackActivity extends Activity {

    /**
     * Set once a redirect matching the callback URI arrives, whether it carries an error or not.
     */
    private boolean mHasLoginResult;
    /**
     * Set when this instance was started with the discord_login action.
     */
    private boolean mIsLoginAction;
    /**
     * Set on the first onPause and never cleared, so every later onResume counts as a return.
     */
    private boolean mIsPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callback);
        // Runs before parseIntent, so the Discord SDK is set up before a deep link is routed or a
        // login session starts.
        DiscordConnect.initialize();

        parseIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 用户登录时，如果点击取消，不会回调到 回调界面，没 finish，手动取消
        if (mIsPause && mIsLoginAction && !mHasLoginResult) {
            DiscordUtil.showLoginCancel();
            finish();
        }
    }

    private void parseIntent(Intent intent) {
        if (intent == null) {
            DiscordUtil.showLoginError("discord callback intent null");
            finish();
            return;
        }

        // A missing wrapper or login param means the login that started this flow is gone, so the
        // activity closes without reporting any result.
        if (DiscordUtil.getWrapper() == null || DiscordUtil.getWrapper().getLoginParam() == null) {
            INTLLog.e("Login state error, maybe process has been shutdown and revoke by Discord auth page again.");
            finish();
            return;
        }

        String discordAction = intent.getStringExtra("action");
        // The action check comes before the data check because the login start intent carries no
        // URI; its permissions extra is passed on to the exchange request.
        if (!TextUtils.isEmpty(discordAction) && discordAction.equalsIgnoreCase("discord_login")) {
            mIsLoginAction = true;
            connectToDiscordClientExchange(intent.getStringExtra("permissions"));
            return;
        }

        if (intent.getData() == null) {
            DiscordUtil.showLoginError("discord callback intent null");
            finish();
            return;
        }

        Uri uri = intent.getData();
        Uri clientUri = Uri.parse(DiscordConstants.getCallbackUriClient());
        // Only the scheme and host are compared, so any path or query under the callback URI
        // counts as an auth redirect.
        if (uri != null && TextUtils.equals(uri.getScheme(), clientUri.getScheme()) && TextUtils.equals(uri.getHost(), clientUri.getHost())) {
            mHasLoginResult = true;
            final String error = uri.getQueryParameter("error");
            // "access_denied" is reported as a cancel, and any other error value, or none, goes on
            // to the token exchange.
            if ("access_denied".equals(error)) {
                DiscordUtil.showLoginCancel();
                finish();
            } else {
                handleAuthCallback(uri);
            }
        } else if (!DiscordRouter.routeDeeplink(intent, createActionEventHandler())) {
            DiscordUtil.showLoginError("discord uri path error");
            finish();
        }
    }



    private void connectToDiscordClientExchange(String permissions) {
        // Builds the OAuth2 client exchange request from the permissions and hands the session to
        // DiscordAccountManager before launching the login from the SDK's current activity.
        DiscordLoginSession.ClientExchange clientExchange = new DiscordLoginSession.ClientExchange(DiscordAccountManager.createOAuth2ClientExchangeRequest(permissions));
        DiscordAccountManager.discordLoginSessionStart(null, clientExchange);
        clientExchange.login(INTLSDK.getActivity());
    }

    private DiscordConnect.EventHandler createActionEventHandler() {
        return  new DiscordConnect.EventHandler() {
            @Override
            public void onActionJoin(String secret) {
                super.onActionJoin(secret);
                Intent intent = new Intent();
                // Only the part before the first '!' is forwarded as "secret", so "abc!xyz" sends
                // "abc"; a secret with no '!' sends an intent with no secret extra.
                if (secret.contains("!")) {
                    String reqInfo = secret.split("!")[0];
                    INTLLog.i("[ Discord join] with args reqInfo : " + reqInfo);
                    intent.putExtra("secret", reqInfo);
                }
                IT.goBackToMainActivity(DiscordCallbackActivity.this, intent);
            }
        };
    }

    private void handleAuthCallback(Uri uri) {
        // Closes any open login session first, then reads the stored client exchange; without one
        // there is nothing to exchange, and a login error is shown.
        if (DiscordAccountManager.discordLoginSession != null) {
            DiscordAccountManager.discordLoginSession.close();
            DiscordAccountManager.discordLoginSession = null;
        }

        DiscordLoginSession.ClientExchange sessionClient = DiscordAccountManager.discordLoginSessionClientExchange;
        if (sessionClient == null) {
            DiscordUtil.showLoginError("No client exchange instance found. Was this server login?");
            finish();
            return;
        }

        DiscordLoginSession.ClientExchange.ExchangeCallback callback = new DiscordLoginSession.ClientExchange.ExchangeCallback() {
            @Override
            public void onError(int code, String msg) {
                // Both callbacks invalidate the stored login session before they report anything.
                DiscordAccountManager.discordLoginSessionInvalidate();
                DiscordUtil.showLoginError(String.format("Error[%s] exchanging auth: %s", code, msg));
            }

            @Override
            public void onTokenGrant(Authorization response) {
                DiscordAccountManager.discordLoginSessionInvalidate();
                Log.i("DiscordRouter", "Got $authorization");
                // The authorization is saved through the wrapper's storage manager before the
                // result is posted with the seq and method IDs from DiscordUtil's login params.
                DiscordUtil.getWrapper().getStorageManager().saveAuthorization(response);
                notifyLoginParams(DiscordUtil.getLoginParams().seq_id_, DiscordUtil.getLoginParams().method_id_, response);

            }
        };

        try {
            if (sessionClient == null) throw new Exception("sessionClient is null");
            sessionClient.exchangeAndClose(uri, callback);
        } catch (Exception e) {
            DiscordUtil.showLoginError(e.getMessage());
        } finally {
            // The activity finishes whether or not the exchange call threw, and a thrown error is
            // shown as a login error.
            finish();
        }
    }

    /**
     * Packs the access token, refresh token, expiry in seconds and the configured DISCORD_APP_ID
     * as JSON into plugin_data_; if building the JSON fails, the result is still posted, without
     * plugin data.
     */
    private void notifyLoginParams(final String seqID, final int methodID, Authorization authorization) {
        INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodID);
        pluginResult.channel_ = "Discord";
        pluginResult.channelid_ = 26;

        String appId = INTLConfig.getConfig("DISCORD_APP_ID", "");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("access_token", authorization.getAccessToken());
            jsonObject.put("refresh_token", authorization.getRefreshToken());
            jsonObject.put("expires_in", authorization.getExpiresInSecs());
            jsonObject.put("app_id", appId);
            pluginResult.plugin_data_ = jsonObject.toString();
        } catch (JSONException e) {
            INTLLog.w("[ " + seqID + " ] login json op error: " + e.getMessage());
        }
        INTLLog.i("[ " + seqID + " ] methodID : " + methodID + ", pluginResult : " + pluginResult);
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN, pluginResult, seqID);
    }
}
