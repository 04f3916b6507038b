/*
 * Keeps the shared login state, answers login timeouts from INTLConfig, and turns a channel
 * plug-in's answer into a login result. fromPlugin copies the plug-in's channel fields and takes
 * the token out of its plugin_data JSON. The timeout getters choose the app limit or the web limit
 * depending on whether the channel's app is installed. RequestWXSignature works on its own thread:
 * it parses the login JSON, posts to the backend through post, merges the answer into the extra
 * JSON, and passes a rebuilt INTLBaseParams to INTLSDK.loginAgain.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.foundation.INTLLog;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Login state and login settings; INTLSDK.Auth is this class. */
public class INTLAuth {
    /** The last channel login that succeeded (empty token when logged out). */
    protected static INTLAuthResult sAuthResult = new INTLAuthResult();

    /**
     * Returns the shared object itself, so callers see whatever sAuthResult holds at the time of
     * the call.
     */
    public static INTLAuthResult getAuthResult() {
        return sAuthResult;
    }

    protected static INTLAuthResult fromPlugin(INTLAuthPluginResult plugin) {
        // The return code is always 0 here; the plug-in's own return code is not carried over.
        INTLAuthResult result = new INTLAuthResult(plugin.method_id_, 0);
        result.channel_ = plugin.channel_;
        result.channelid_ = plugin.channelid_;
        result.openid_ = plugin.channel_openid_;
        result.channel_info_ = plugin.plugin_data_;
        try {
            JSONObject data = new JSONObject(plugin.plugin_data_);
            // The token is access_token, then code, then "" when neither key is present;
            // {"code":"abc"} gives "abc".
            result.token_ = data.optString("access_token", data.optString("code"));
        } catch (Exception e) {
            // Non-JSON plugin_data leaves token_ empty, but the raw text is still kept in
            // channel_info_.
            INTLLog.w("plugin_data is not JSON: " + e.getMessage());
        }
        return result;
    }

    /**
     * Seconds a login through the channel's app may take (AUTH_PLUGIN_OVERTIME); without the app
     * installed the login goes through the web, so the web limit applies.
     */
    public static int getPluginAuthOverTime(String packageName, int defaultSeconds) {
        if (!INTLTools.isAppInstalled(INTLSDK.getActivity(), packageName)) {
            return getPluginWebAuthOverTime(defaultSeconds);
        }
        return INTLConfig.getConfig("AUTH_PLUGIN_OVERTIME", defaultSeconds);
    }

    public static int getPluginWebAuthOverTime(int defaultSeconds) {
        return INTLConfig.getConfig("AUTH_PLUGIN_WEB_OVERTIME", defaultSeconds);
    }

    /**
     * Asks the game's backend (INTL_URL + /auth/wechat/signature) to sign a WeChat QR login, then
     * runs the login again with the answer (app_id, wx_random, wx_timestamp, wx_sig) merged into
     * its extra JSON and is_got_wxsig set; a failed request leaves wx_sig empty.
     */
    public static void RequestWXSignature(final String loginJson, final String permissions) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject login = new JSONObject(loginJson);
                    String extra = login.optString("extra_json_");
                    JSONObject extraJson = new JSONObject(extra.isEmpty() ? "{}" : extra);
                    try {
                        // The request body carries the permissions and the login's original extra
                        // JSON.
                        JSONObject answer = post(INTLConfig.getString("INTL_URL", "") + "/auth/wechat/signature",
                                new JSONObject().put("permissions", permissions).put("extra_json", extraJson));
                        // optString writes "" for any key the answer lacks, so all four keys
                        // always exist afterwards.
                        for (String key : new String[] {"app_id", "wx_random", "wx_timestamp", "wx_sig"}) {
                            extraJson.put(key, answer.optString(key));
                        }
                    } catch (Exception e) {
                        INTLLog.e("WeChat signature request failed: " + e);
                        // Only wx_sig is blanked on failure; the other keys keep any values the
                        // login's extra JSON already had.
                        extraJson.put("wx_sig", "");
                    }
                    // The flag is set on success and on failure, so the second login sees it
                    // either way.
                    extraJson.put("is_got_wxsig", true);
                    // seq_id_, method_id_ and channel_ come from the original login JSON, so the
                    // retry keeps the same sequence id.
                    INTLSDK.loginAgain(new INTLBaseParams(login.optString("seq_id_"), login.optInt("method_id_"),
                            login.optString("channel_"), extraJson.toString()), permissions);
                } catch (Exception e) {
                    // Bad login JSON or a throwing loginAgain ends up here, and the login is then
                    // not run again.
                    INTLLog.e("RequestWXSignature: " + e);
                }
            }
        }).start();
    }

    /**
     * Sends the body as UTF-8 JSON with 5-second connect and read limits, then parses the reply as
     * one JSON object. An error HTTP status makes getInputStream throw, and so does a reply that
     * is not a JSON object.
     */
    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
