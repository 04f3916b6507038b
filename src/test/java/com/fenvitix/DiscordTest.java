/*
 * Tests the Discord channel of INTLSDK against a local HttpServer that plays the Discord API for
 * tokens, relationships and activity. The discord.api property points the plug-in at that server.
 * Each test starts logged out with an empty result list and puts INTLConfig back afterwards.
 * Logins go through DiscordCallbackActivity with a redirect that carries the consent's state.
 * Results are read by observer id: 106 and 111 for login, 101 for login errors, 105 for logout,
 * 201 for share and 202 for friends.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.discord.connect.DiscordConnect;
import com.discord.connect.StorageManager;
import com.discord.connect.auth.Authorization;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.api.webview.INTLWebViewActivity;
import com.fenvitix.auth.DiscordAuth;
import com.fenvitix.auth.DiscordCallbackActivity;
import com.fenvitix.common.DiscordConstants;
import com.fenvitix.common.DiscordUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvatix.sgameGlobal.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiscordTest extends ChannelTestBase {
    private HttpServer server;
    /**
     * This is the SDK's live config map, so values put here change the plug-in's behaviour right
     * away.
     */
    private Map<String, String> config;
    private Map<String, String> savedConfig;
    /** What the Discord API on 127.0.0.1 answers: friends list, whether it reports the activity set, the activity it reports. */
    private String relationships = "[]";
    /**
     * When this is false, PUTs are not stored, so a party invite never sees its party reported.
     */
    private boolean reportActivity = true;
    private String reportedActivity;
    /**
     * Volatile because the server thread increments it while the test thread reads it.
     */
    private volatile int activityReads;

    @Before
    public void startApi() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth2/token", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            // The code is accepted only with a code_verifier present; any other form gets 400
            // invalid_grant.
            boolean good = form.contains("code=good") && form.contains("code_verifier=");
            answer(ex, good ? 200 : 400, good ? "{\"access_token\":\"at-1\",\"token_type\":\"Bearer\","
                    + "\"expires_in\":604800,\"refresh_token\":\"rt-1\",\"scope\":\"identify\"}" : "{\"error\":\"invalid_grant\"}");
        });
        // Setting relationships to null makes the friends endpoint fail with 500 and no body.
        server.createContext("/users/@me/relationships", ex -> answer(ex, relationships == null ? 500 : 200, relationships));
        server.createContext("/users/@me/activity", ex -> {
            String method = ex.getRequestMethod();
            if (method.equals("PUT") && reportActivity) {
                reportedActivity = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            } else if (method.equals("DELETE")) {
                reportedActivity = null;
            } else if (method.equals("GET")) {
                activityReads++;
            }
            // GET returns the last activity stored by PUT, or an empty body after DELETE or before
            // any PUT.
            answer(ex, 200, method.equals("GET") && reportedActivity != null ? reportedActivity : "");
        });
        server.start();
        // The plug-in takes its API base from this property, so its requests reach the local
        // server.
        System.setProperty("discord.api", "http://127.0.0.1:" + server.getAddress().getPort());

        config = configValues();
        savedConfig = new HashMap<>(config);
        // A logout before each test leaves no token from an earlier test.
        INTLSDK.logout("Discord");
        results.clear(); // the logout's own answer
    }

    @After
    public void tearDown() {
        // The map is refilled in place rather than replaced, because the SDK holds this very map.
        config.clear();
        config.putAll(savedConfig);
        server.stop(0);
        DiscordConnect.answerNoConnection = false;
    }

    private static void answer(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
        // A length of -1 tells HttpServer there is no body, so an empty answer sends none.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    /** Starts an app-flow login; Discord's consent page is the last intent the game activity started. */
    private ActivityController<DiscordCallbackActivity> startLogin() {
        INTLSDK.login("Discord", "identify,relationships.read", "{}");
        // This takes the intent to the callback activity. The consent intent stays queued, and
        // redirect() reads it.
        Intent internal = shadowOf(activity).getNextStartedActivity();
        // Pausing leaves the callback as if the user had gone off to Discord. Resuming it without
        // a redirect counts as a cancel.
        return Robolectric.buildActivity(DiscordCallbackActivity.class, internal).setup().pause();
    }

    /** Discord sends the user back through the redirect with code (or error) and the login's state. */
    private Intent redirect(String query) {
        Uri consent = shadowOf(activity).getNextStartedActivity().getData();
        // The redirect copies the state from the consent URI, so the callback can match it to the
        // pending login.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(DiscordConstants.getCallbackUriClient()
                + "?" + query + "&state=" + consent.getQueryParameter("state")));
    }

    private void login() throws Exception {
        startLogin().newIntent(redirect("code=good"));
        // Waits for one result more than are already there, on observer 106.
        result(results.size() + 1, 106);
    }

    private static INTLFriendReqInfo invite(int type, String extra) {
        return reqInfo(type, "Ranked", "", "", "", "", "", extra);
    }

    // F1 Discord login (app flow)
    @Test
    public void appLoginOpensDiscordAndAnswersWithTheExchangedToken() throws Exception {
        // With the Discord app installed, the consent intent is addressed to the com.discord
        // package.
        install("com.discord");
        ActivityController<DiscordCallbackActivity> callback = startLogin();
        Intent consent = shadowOf(activity).peekNextStartedActivity();
        assertEquals("com.discord", consent.getPackage());
        assertEquals("100200300", consent.getData().getQueryParameter("client_id"));
        // The comma-separated scopes from login are sent space-separated.
        assertEquals("identify relationships.read", consent.getData().getQueryParameter("scope"));
        Intent back = redirect("code=good");
        assertEquals(DiscordCallbackActivity.class.getName(),
                activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        callback.newIntent(back);

        INTLAuthPluginResult ok = (INTLAuthPluginResult) result(1, 106);
        assertEquals("Discord", ok.channel_);
        assertEquals(26, ok.channelid_);
        JSONObject data = new JSONObject(ok.plugin_data_);
        assertEquals("at-1", data.getString("access_token"));
        assertEquals("rt-1", data.getString("refresh_token"));
        assertEquals(604800, data.getLong("expires_in"));
        assertEquals("100200300", data.getString("app_id"));
        // The exchanged token is also kept in the wrapper's storage.
        assertEquals("at-1", DiscordUtil.getWrapper().getStorageManager().loadAuthorization().getAccessToken());
        assertTrue(callback.get().isFinishing());
    }

    @Test
    public void loginCancelDenyAndBadCodeAnswer101() throws Exception {
        // Resuming without a redirect answers 101 with ret_code 2.
        startLogin().resume();
        assertEquals(2, result(1, 101).ret_code_);
        // The consent of the cancelled login is still queued. It is consumed so the next redirect
        // reads the new login's consent.
        shadowOf(activity).getNextStartedActivity();

        startLogin().newIntent(redirect("error=access_denied"));
        assertEquals(2, result(2, 101).ret_code_);

        startLogin().newIntent(redirect("code=stale"));
        INTLResult error = result(3, 101);
        // A stale code gets 400 from the token endpoint, which becomes ret_code 9999 with the
        // server's body in third_msg.
        assertEquals(9999, error.ret_code_);
        assertEquals("Error[400] exchanging auth: {\"error\":\"invalid_grant\"}", error.third_msg_);
        // A failed exchange leaves nothing in storage.
        assertNull(DiscordUtil.getWrapper().getStorageManager().loadAuthorization());
    }

    private static WebView webView(INTLWebViewActivity page) {
        // The WebView is the first child of the page's layout.
        return (WebView) ((ViewGroup) page.findViewById(R.id.twitter_web_view_layout)).getChildAt(0);
    }

    /** The web login page's jsSendResult prompt with the channel's auth result. */
    private static boolean prompt(INTLWebViewActivity page, String authResult) throws Exception {
        // The page's answer is nested as strings: data is a JSON string whose channelAuthResult is
        // itself a JSON string.
        String message = new JSONObject().put("INTLMethod", "jsSendResult")
                .put("data", new JSONObject().put("channelAuthResult", authResult).toString()).toString();
        WebView view = webView(page);
        // The prompt goes straight to the WebChromeClient with the last loaded URL, and true means
        // the page's message was handled.
        return shadowOf(view).getWebChromeClient().onJsPrompt(view, shadowOf(view).getLastLoadedUrl(), message, "", null);
    }

    // F1 Discord login (web flow)
    @Test
    public void webLoginShowsThePageInTheAppAndHandsItsAnswerOn() throws Exception {
        config.put("DISCORD_LOGIN_USING_WEB", "true");
        String seqId = INTLSDK.login("Discord", "", "{}");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(INTLWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The extra_params value is URL-encoded with lower-case hex, for example %3d for "=" and
        // %2f for "/".
        assertEquals("http://127.0.0.1:8080/jssdk/webview-thirdlogin.html?gameid=0&extra_params="
                + "channelid%3d26%26channel%3dDiscord%26intl_host%3dhttp%3a%2f%2f127.0.0.1%3a8080", page.getDataString());
        INTLWebViewActivity web = Robolectric.buildActivity(INTLWebViewActivity.class, page).setup().get();
        assertEquals(page.getDataString(), shadowOf(webView(web)).getLastLoadedUrl());
        assertTrue(prompt(web, new JSONObject().put("ret_code", 0)
                .put("plugin_data", new JSONObject().put("access_token", "at-web").toString()).toString()));
        // The web answer comes to observer 111 with method_id 101 and carries the seqId that login
        // returned.
        INTLAuthPluginResult answer = (INTLAuthPluginResult) result(1, 111);
        assertEquals(seqId, results.get(0)[2]);
        assertEquals(101, answer.method_id_);
        assertEquals("at-web", new JSONObject(answer.plugin_data_).getString("access_token"));
        assertTrue(web.isFinishing());
        // Sixty more seconds bring no timeout result, so the answer stopped the login's timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, results.size());

        // DISCORD_CONFIG_WEB_URL replaces the page's base while keeping the gameid query.
        config.put("DISCORD_CONFIG_WEB_URL", "http://127.0.0.1:9/login");
        seqId = INTLSDK.login("Discord", "", "{}");
        page = shadowOf(activity).getNextStartedActivity();
        assertTrue(page.getDataString().startsWith("http://127.0.0.1:9/login?gameid=0&"));
        Robolectric.buildActivity(INTLWebViewActivity.class, page).setup().get().findViewById(R.id.twitter_btn_close).performClick();
        // Closing the page answers ret_code 2, with no further result after 60 s.
        assertEquals(2, result(2, 111).ret_code_);
        assertEquals(seqId, results.get(1)[2]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, results.size());

        INTLSDK.logout("Discord");
        // Logout answers on 105 with method_id 107.
        assertEquals(107, result(3, 105).method_id_);
    }

    @Test
    public void authOverTimeFollowsTheLoginModeAndTheInstalledApp() {
        // The web timeout (30) applies without the app or when web login is forced. Only the app
        // flow with Discord installed uses 20.
        config.put("AUTH_PLUGIN_OVERTIME", "20");
        config.put("AUTH_PLUGIN_WEB_OVERTIME", "30");
        DiscordAuth auth = new DiscordAuth("s1");
        assertEquals(30, auth.getAuthOverTime());
        install("com.discord");
        assertEquals(20, auth.getAuthOverTime());
        config.put("DISCORD_LOGIN_USING_WEB", "true");
        assertEquals(30, auth.getAuthOverTime());
        assertTrue(auth.isAutoRefreshTokenEnabled("s1"));
    }

    // F1 Discord logout
    @Test
    public void logoutClearsStorageAndAuthUpdateTakesTheNewerToken() throws Exception {
        login();
        StorageManager storage = DiscordUtil.getWrapper().getStorageManager();
        // Right after login the stored token is current, so the check returns false.
        assertFalse(DiscordUtil.checkUpdateAuthorization());
        storage.saveAuthorization(new Authorization("at-0", "identify", "Bearer", 60, "rt-0"));
        // Storage holds at-0 here, and the check puts back the login's at-1 and rt-1 and returns
        // true. A second check then finds nothing to change.
        assertTrue(DiscordUtil.checkUpdateAuthorization());
        assertEquals("at-1", storage.loadAuthorization().getAccessToken());
        assertEquals("rt-1", storage.loadAuthorization().getRefreshToken());
        assertEquals("Bearer", storage.loadAuthorization().getTokenType());
        assertFalse(DiscordUtil.checkUpdateAuthorization());

        INTLSDK.logout("Discord");
        // Result 2, because result 1 was the login.
        INTLResult out = result(2, 105);
        assertEquals(107, out.method_id_);
        assertEquals(0, out.ret_code_);
        assertNull(storage.loadAuthorization());
        assertFalse(DiscordUtil.checkUpdateAuthorization());
    }

    // F1 Discord join deep link
    @Test
    public void joinLinkHandsTheSecretToTheGameActivity() throws Exception {
        login();
        // The secret is cut at "!", so room7!abc reaches the game activity as "room7".
        Intent join = new Intent(Intent.ACTION_VIEW, Uri.parse("discord-100200300://join?secret=room7!abc"));
        DiscordCallbackActivity callback = Robolectric.buildActivity(DiscordCallbackActivity.class, join).setup().get();
        Intent main = shadowOf(callback).getNextStartedActivity();
        assertEquals(Activity.class.getName(), main.getComponent().getClassName());
        assertEquals("room7", main.getStringExtra("secret"));
        assertTrue(callback.isFinishing());

        join.setData(Uri.parse("discord-100200300://join?secret=room7"));
        callback = Robolectric.buildActivity(DiscordCallbackActivity.class, join).setup().get();
        // A secret without "!" gives the game activity no secret extra.
        assertFalse(shadowOf(callback).getNextStartedActivity().hasExtra("secret"));

        join.setData(Uri.parse("discord-100200300://settings"));
        Robolectric.buildActivity(DiscordCallbackActivity.class, join).setup();
        // A path other than join answers 101 with "discord uri path error"; it is result 2 because
        // result 1 was the login.
        assertEquals("discord uri path error", result(2, 101).third_msg_);
    }

    // F2 Discord party invite
    @Test
    public void partyInviteSucceedsOnceDiscordReportsTheParty() throws Exception {
        install("com.discord");
        login();
        String seqId = INTLSDK.share("Discord", invite(10003, "{\"partyId\":\"p-1\",\"secret\":\"room7\"}"));
        // The invite succeeds once the share is answered, with the same seqId that share returned.
        assertEquals(0, result(2, 201).ret_code_);
        assertEquals(seqId, results.get(1)[2]);
        // The stored join secret is the given secret followed by "![join]".
        assertEquals("room7![join]", new JSONObject(reportedActivity).getJSONObject("secrets").getString("join"));
        Uri invite = shadowOf(activity).getNextStartedActivity().getData();
        // The invite opens a URI carrying the party id.
        assertEquals("p-1", invite.getQueryParameter("party_id"));

        // With refreshState the activity is updated to the new party and no invite is opened.
        INTLSDK.share("Discord", invite(10003, "{\"partyId\":\"p-2\",\"refreshState\":true}"));
        assertEquals(0, result(3, 201).ret_code_);
        assertEquals("p-2", new JSONObject(reportedActivity).getJSONObject("party").getString("id"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void partyInviteRejectsOtherTypesTimesOutAndNeedsLogin() throws Exception {
        install("com.discord");
        login();
        INTLSDK.share("Discord", invite(10000, "{}"));
        // A type other than 10003 answers ret_code 7.
        assertEquals(7, result(2, 201).ret_code_);

        reportActivity = false;
        INTLSDK.share("Discord", invite(10003, "{\"partyId\":\"p-3\"}"));
        // The wait begins once the share polls the activity; after 7 s there is still no answer
        // and after 8 s it times out with ret_code 6.
        idleUntil(() -> activityReads > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(2, results.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(6, result(3, 201).ret_code_);

        // A local copy, because the lambda below needs an effectively final value.
        int reads = activityReads;
        INTLSDK.share("Discord", invite(10003, "{\"partyId\":\"p-4\"}"));
        idleUntil(() -> activityReads > reads);
        // Result 4 is the logout's answer, so the share cut off by it is result 5 with 9999.
        INTLSDK.logout("Discord"); // while the share polls for its party
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(9999, result(5, 201).ret_code_);
        INTLSDK.share("Discord", invite(10003, "{}"));
        // A share after logout answers 10, the same code a friend query gives after logout.
        assertEquals(10, result(6, 201).ret_code_);
    }

    // F2 Discord query friends
    @Test
    public void queryFriendsListsTheRelationships() throws Exception {
        login();
        // With no connection, the query answers 9999.
        DiscordConnect.answerNoConnection = true;
        INTLSDK.queryFriends("Discord", 0, 10, false);
        assertEquals(9999, result(2, 202).ret_code_);
        DiscordConnect.answerNoConnection = false;
        relationships = "[{\"type\":1,\"user\":{\"id\":\"42\",\"username\":\"ann\",\"avatar\":\"a42\"}}]";
        String seqId = INTLSDK.queryFriends("Discord", 0, 10, false);
        INTLFriendResult friends = (INTLFriendResult) result(3, 202);
        assertEquals(seqId, results.get(2)[2]);
        assertEquals(203, friends.method_id_);
        assertEquals(1, friends.friend_info_list_.size());
        // id, username and avatar map to openid_, user_name_ and picture_url_.
        assertEquals("42", friends.friend_info_list_.get(0).openid_);
        assertEquals("ann", friends.friend_info_list_.get(0).user_name_);
        assertEquals("a42", friends.friend_info_list_.get(0).picture_url_);

        relationships = null;
        INTLSDK.queryFriends("Discord", 0, 10, false);
        INTLResult error = result(4, 202);
        assertEquals(9999, error.ret_code_);
        // The 500 from the friends endpoint is passed on as third_code.
        assertEquals(500, error.third_code_);

        INTLSDK.logout("Discord");
        INTLSDK.queryFriends("Discord", 0, 10, false);
        // Result 6, because result 5 is the logout's answer.
        INTLResult needLogin = result(6, 202);
        assertEquals(203, needLogin.method_id_);
        assertEquals(10, needLogin.ret_code_);
    }
}
