/*
 * Drives Discord sign-in, sign-out and the sign-in timeout for the auth plugin. Each call reads
 * the DISCORD_LOGIN_USING_WEB config flag to choose between the Discord client flow in DiscordUtil
 * and a web page flow. The web flow builds a page URL from config and opens it in an in-process
 * WebView, and the extra JSON names the auth plugin WebView result observer that should receive
 * the outcome. The constructor initializes DiscordUtil, which login and logout then rely on.
 */
package com.fenvitix.auth;

import android.text.TextUtils;
import android.webkit.WebStorage;

import com.discord.connect.Constants;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.webview.INTLWebView;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.TokenRefreshInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONObject;

public class DiscordAuth implements AuthInterface, TokenRefreshInterface {

    private final String DISCORD_LOGIN_REPORT_TYPE = "DiscordAuth";

    /**
     * Holds only the last read of DISCORD_LOGIN_USING_WEB; login, logout and getAuthOverTime each
     * read the flag again before they branch on it.
     */
    private boolean isWebLogin = false;

    public DiscordAuth(String seqID) {
        INTLLog.i("[ " + seqID + "] DiscordAuth Login initialize start");
        DiscordUtil.initialize(seqID);
    }

    @Override
    public void login(INTLBaseParams intlBaseParams, String strPermission) {
        isWebLogin = INTLConfig.getConfig("DISCORD_LOGIN_USING_WEB", false);
        INTLLog.i("Discord Login: " + intlBaseParams.seq_id_ + ", isWebLogin: " + isWebLogin);

        if (isWebLogin) {
            String url = getDiscordLoginWebUrl();

            JSONObject extraJson = new JSONObject();

            try {
                extraJson.put("visibleShareMore", false);
                extraJson.put("isSameProcessWebView", true);

                extraJson.put("seqID", intlBaseParams.seq_id_);
                extraJson.put("methodID", intlBaseParams.method_id_);
                // observerID names where the WebView posts its login result, and seqID with
                // methodID carry this request's IDs along with that result.
                extraJson.put("observerID", INTLObserverID.INTL_OBSERVER_ID_AUTH_PLUGIN_WEBVIEW_RESULT);

            } catch (Exception e) {
                e.printStackTrace();

                // If filling the extra JSON fails, a result with code -1 is posted to the login
                // plugin observer under this request's seq ID.
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN, new INTLResult(-1), intlBaseParams.seq_id_);

            }
            INTLWebView.openUrl(url, 1, false, false, false, extraJson.toString());

        } else {
            DiscordUtil.login(intlBaseParams, strPermission);
        }
    }

    @Override
    public void logout(INTLBaseParams intlBaseParams) {
        isWebLogin = INTLConfig.getConfig("DISCORD_LOGIN_USING_WEB", false);
        INTLLog.i("Discord Logout: " + intlBaseParams.seq_id_ + ", isUsingWeb: " + isWebLogin);

        if (isWebLogin) {
            // Clears the WebView's stored web data for every origin before the logout result is
            // posted for this request.
            WebStorage.getInstance().deleteAllData();
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN, new INTLResult(107, 0), intlBaseParams.seq_id_);
        } else {
            DiscordUtil.logout(intlBaseParams);
        }
    }

    @Override
    public int getAuthOverTime() {
        isWebLogin = INTLConfig.getConfig("DISCORD_LOGIN_USING_WEB", false);
        INTLLog.i("getAuthOverTime from channel discord, isWebLogin:" + isWebLogin);
        if (isWebLogin) {
            // The web and client flows look up their timeouts differently, and only the client
            // flow keys its lookup by the Discord app package.
            return INTLAuth.getPluginWebAuthOverTime(45);
        } else {
            return INTLAuth.getPluginAuthOverTime(Constants.DISCORD_PACKAGE_NAME, 45);
        }
    }

    @Override
    public boolean isAutoRefreshTokenEnabled(String seqId) {
        INTLLog.i("[ " + seqId + " ] isAutoRefreshTokenEnabled");
        return true;
    }

    private String getDiscordLoginWebUrl() {
        String webUrl = INTLConfig.getConfig("DISCORD_CONFIG_WEB_URL", "");
        // An empty or missing DISCORD_CONFIG_WEB_URL falls back to the shared JS SDK third-party
        // login page on the common web domain.
        if (TextUtils.isEmpty(webUrl)) {
            webUrl = INTLConfig.getJSSDKCommonWebDomainUrl("jssdk/webview-thirdlogin.html");
        }

        String extraParams = "channelid=26" + "&" + "channel=Discord" + "&" + "intl_host=" + INTLConfig.getConfig("INTL_URL", "");
        // extra_params holds its own '&' and '=' pairs, so it is percent-encoded to stay one query
        // value; for example, "channel=Discord&" becomes "channel%3dDiscord%26".
        String finalUrl = webUrl + "?gameid=" + INTLConfig.getConfig("GAME_ID", 0) + "&extra_params=" + encodeParams(extraParams);
        INTLLog.i("Discord login by web url:" + finalUrl);
        return finalUrl;
    }


    private String encodeParams(String extraParam) {
        StringBuilder sb = new StringBuilder(extraParam);

        // The builder grows as characters are percent-encoded, so iterate over its current length
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);

            // Only letters, digits and - _ . ~ pass unchanged, and every other char becomes '%'
            // plus its code in lowercase hex, so ':' (0x3a) becomes "%3a"; the loop then steps
            // over the inserted hex digits, which are letters or digits and stay as they are.
            boolean isNeedEncode = !(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == '~');
            if (isNeedEncode) {
                sb.replace(i, i + 1, "%" + Integer.toHexString(c));
            }
        }
        return sb.toString();
    }
}
