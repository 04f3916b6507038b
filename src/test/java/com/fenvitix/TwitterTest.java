/*
 * Covers the Twitter channel's login, logout, version and share paths through INTLSDK. Web login
 * opens TwitterWebActivity for result. The test then plays the page's jsSendResult prompt through
 * the WebView's chrome client and hands the finished page's result back through
 * INTLSDK.onActivityResult, as the game activity would. Whether login uses the SDK is set by
 * TWITTER_CONSUMER_USE_SDK: config() rewrites that value and drops the cached plug-in so the next
 * login reads it, and restoreConfig puts both keys back after every test. The share tests check
 * the Intent each tweet type starts and the ret_code_ it returns.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.common.TwitterUtil;
import com.fenvitix.wrapper.TwitterWebActivity;
import com.sun.net.httpserver.HttpServer;
import com.twitter.sdk.android.core.TwitterCore;
import com.welvatix.sgameGlobal.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends ChannelTestBase {
    private static final String LOGIN_URL = "http://127.0.0.1:8080/jssdk/twitterlogin.html";
    /**
     * The SDK login has to produce this exact string, key order included, because the SDK test
     * compares plugin_data_ with it as text.
     */
    private static final String TOKENS = "{\"oauth_token\":\"tok\",\"oauth_secret\":\"sec\"}";

    public TwitterTest() {
        exactCount = true;
    }

    @After
    public void restoreConfig() throws Exception {
        // Both keys are written back after every test, so a test that changed them does not hand
        // its values to the next one.
        config("TWITTER_CONSUMER_USE_SDK", "false");
        config("TWITTER_WEB_LOGIN_URL", LOGIN_URL);
    }

    /** Sets an INTLConfig.ini value; the next Twitter login builds its plug-in anew and reads it. */
    @Override
    protected String config(String key, String value) throws Exception {
        String old = super.config(key, value);
        plugins().remove("com.fenvitix.auth.TwitterAuth");
        return old;
    }

    /** Starts a web login as the game does and opens the page the game was asked to show. */
    private TwitterWebActivity openLoginPage(String extraJson) {
        INTLSDK.login("Twitter", "", extraJson);
        // The page is started for result with request code 1, and forwardResult passes that code
        // back unchanged.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // setup() takes the activity through create, start and resume, so the WebView exists and
        // has loaded the URL when this returns.
        return Robolectric.buildActivity(TwitterWebActivity.class, started.intent).setup().get();
    }

    private static WebView webView(TwitterWebActivity page) {
        // The WebView is taken by position, as the first child of the layout, so this breaks if
        // another view is inserted before it.
        return (WebView) ((ViewGroup) page.findViewById(R.id.twitter_web_view_layout)).getChildAt(0);
    }

    /** The login page's jsSendResult prompt with the channel's auth result, sent from pageUrl. */
    private static boolean prompt(TwitterWebActivity page, String pageUrl, int retCode) throws Exception {
        // plugin_data carries TOKENS; ret_msg shows up only on a nonzero code, wrapped as
        // {"msg":...} in third_msg_, as the refused case checks.
        JSONObject auth = new JSONObject().put("ret_code", retCode).put("ret_msg", "denied").put("plugin_data", TOKENS);
        // The auth JSON is serialised twice: as the channelAuthResult string inside data, and data
        // as a string inside the message.
        String message = new JSONObject().put("INTLMethod", "jsSendResult")
                .put("data", new JSONObject().put("channelAuthResult", auth.toString()).toString()).toString();
        WebView view = webView(page);
        // onJsPrompt returns true when the page takes the message; a prompt from another origin is
        // expected to return false.
        return shadowOf(view).getWebChromeClient().onJsPrompt(view, pageUrl, message, "", null);
    }

    /** Hands the closed page's result to the game activity, which forwards it to the SDK. */
    private static void forwardResult(TwitterWebActivity page) {
        // The result is read only from a page that has already finished.
        assertTrue(page.isFinishing());
        INTLSDK.onActivityResult(1, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /**
     * The type chooses the share path; text, link and image fill the tweet, and the extra JSON is
     * an empty object.
     */
    private static INTLFriendReqInfo tweet(int type, String text, String link, String image) {
        return reqInfo(type, "", text, link, image, "", "", "{}");
    }

    // F1 Twitter web login
    @Test
    public void webLoginAnswersWithThePagesTokens() throws Exception {
        TwitterWebActivity page = openLoginPage("{\"clearTwitterCookie\":true}");
        assertEquals(LOGIN_URL, shadowOf(webView(page)).getLastLoadedUrl());
        // A query string after the login URL is still accepted as the page's origin.
        assertTrue(prompt(page, LOGIN_URL + "?step=done", 0));
        // The login result arrives on the prompt itself, before the page's activity result is
        // forwarded.
        INTLAuthPluginResult login = (INTLAuthPluginResult) result(1, 106);
        assertEquals("Twitter", login.channel_);
        assertEquals(9, login.channelid_);
        JSONObject data = new JSONObject(login.plugin_data_);
        assertEquals("tok", data.getString("oauth_token"));
        assertEquals("sec", data.getString("oauth_secret"));
        // Fields from the login's extra JSON, such as clearTwitterCookie, are merged into
        // plugin_data next to the page's tokens.
        assertTrue(data.getBoolean("clearTwitterCookie"));
        forwardResult(page);
        // Forwarding the finished page adds no second result, so the login is reported exactly
        // once.
        assertEquals(1, results.size());
    }

    @Test
    public void webLoginCancelsOnCloseAndOnThePagesErrorAndIgnoresOtherOrigins() throws Exception {
        TwitterWebActivity page = openLoginPage("{}");
        WebView view = webView(page);
        // Progress 100 hides the progress bar.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, page.findViewById(R.id.twitter_bar_progress).getVisibility());
        // A prompt from a different port is not handled, and the page stays open.
        assertFalse(prompt(page, "http://127.0.0.1:9090/jssdk/twitterlogin.html", 0));
        assertFalse(page.isFinishing());
        // Closing the page gives ret_code_ 2, with "Cancelled" joined directly to the reason in
        // third_msg_.
        page.findViewById(R.id.twitter_btn_close).performClick();
        forwardResult(page);
        INTLResult closed = result(1, 101);
        assertEquals(2, closed.ret_code_);
        assertEquals("Cancelleduser click close", closed.third_msg_);

        page = openLoginPage("{}");
        // A nonzero code from the page finishes it and reports a cancel whose third_msg_ holds the
        // page's ret_msg as JSON.
        assertTrue(prompt(page, LOGIN_URL, 3));
        INTLResult refused = result(2, 101);
        assertEquals(2, refused.ret_code_);
        assertEquals("Cancelled{\"msg\":\"denied\"}", refused.third_msg_);
        forwardResult(page);
        // Forwarding after the page's own result again adds nothing.
        assertEquals(2, results.size());

        // With an empty login URL the login fails at once with 11 and opens no page.
        config("TWITTER_WEB_LOGIN_URL", "");
        INTLSDK.login("Twitter", "", "{}");
        assertEquals(11, result(3, 101).ret_code_);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // F1 Twitter SDK login and logout
    @Test
    public void sdkLoginAnswersFromTheSignInResultAndLogoutClearsTheSession() throws Exception {
        // On the SDK path the login starts a sign-in Intent to the package checked below instead
        // of the web page.
        config("TWITTER_CONSUMER_USE_SDK", "true");
        INTLSDK.login("Twitter", "", "{}");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.twitter.android", signIn.intent.getPackage());
        // The sign-in result's token and secret come back as TOKENS, and an active session is
        // stored.
        Intent user = new Intent().putExtra("token", "tok").putExtra("secret", "sec")
                .putExtra("user_id", 42L).putExtra("screen_name", "ann");
        INTLSDK.onActivityResult(signIn.requestCode, Activity.RESULT_OK, user);
        assertEquals(TOKENS, ((INTLAuthPluginResult) result(1, 106)).plugin_data_);
        assertNotNull(TwitterCore.getInstance().getSessionManager().getActiveSession());

        // Logout answers with method id 107 and removes the active session.
        INTLSDK.logout("Twitter");
        assertEquals(107, result(2, 105).method_id_);
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());

        INTLSDK.login("Twitter", "", "{}");
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel with an error extra gives ret_code_ 2, with "Cancelled" joined directly to the
        // error text.
        INTLSDK.onActivityResult(signIn.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("error", "denied"));
        INTLResult failed = result(3, 101);
        assertEquals(2, failed.ret_code_);
        assertEquals("Cancelleddenied", failed.third_msg_);
    }

    // F1 Twitter web logout
    @Test
    public void webLogoutClearsTheTwitterCookies() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        // Sets a sign-in cookie so that logout has something to overwrite.
        cookies.setCookie("https://.twitter.com", "auth_token=abc");
        INTLSDK.logout("Twitter");
        INTLResult logout = result(1, 105);
        assertEquals(107, logout.method_id_);
        assertEquals(0, logout.ret_code_);
        // The sign-in cookie is overwritten with an empty one (Robolectric's store keeps both, newest last).
        String left = cookies.getCookie("https://.twitter.com");
        assertTrue(left, left.endsWith("auth_token="));
    }

    // F5 Twitter SDK version
    @Test
    public void sdkVersionIsTheGamesVersionName() throws Exception {
        // Sets the version name in the package info kept for this app, which is what getSDKVersion
        // returns.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "9.4.1";
        assertEquals("9.4.1", TwitterUtil.getSDKVersion("seq"));
    }

    // F2 Twitter compose tweet
    @Test
    public void composeTweetWithTextLinkAndImage() throws Exception {
        // Sharing into the app needs its package installed; without it the share falls back to the
        // web or fails, as the next test shows.
        install("com.twitter.android");
        INTLSDK.share("Twitter", tweet(10000, "hi", "https://example.org/x", ""));
        assertEquals(0, result(1, 201).ret_code_);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        // Text and link are joined with one space.
        assertEquals("hi https://example.org/x", sent.getStringExtra(Intent.EXTRA_TEXT));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes a small real PNG, so the image path points to a file that can be decoded.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File image = new File(activity.getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            png.writeTo(out);
        }
        INTLSDK.share("Twitter", tweet(10001, "", "", image.getPath()));
        assertEquals(0, result(2, 201).ret_code_);
        // A local image is attached as a file URI of that same path.
        assertEquals(Uri.fromFile(image), shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        // Port 0 picks a free port; the server answers with the same PNG bytes, so a web image can
        // be downloaded.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/shot.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            png.writeTo(exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        try {
            // The server is stopped only after the result, and the saved file and the started
            // Intent are checked after that.
            String web = "http://127.0.0.1:" + server.getAddress().getPort() + "/shot.png";
            INTLSDK.share("Twitter", tweet(10002, "hi", "", web));
            assertEquals(0, result(3, 201).ret_code_);
        } finally {
            server.stop(0);
        }
        Uri saved = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // A downloaded image is saved under files/twitter_share and shared through this app's
        // provider authority, not as a file URI.
        assertEquals(activity.getPackageName() + ".twitter.provider", saved.getAuthority());
        assertEquals(1, new File(activity.getFilesDir(), "twitter_share").list().length);
    }

    @Test
    public void composeFallsBackToTheWebAndRejectsEmptyTweetsOtherTypesAndMessages() throws Exception {
        // Without the app, an image-only tweet returns 15, while a tweet with text falls back to a
        // web page that carries the text as a query parameter.
        INTLSDK.share("Twitter", tweet(10001, "", "", "/no/app.png"));
        assertEquals(15, result(1, 201).ret_code_);
        INTLSDK.share("Twitter", tweet(10001, "hi", "", "/no/app.png"));
        assertEquals(0, result(2, 201).ret_code_);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("hi", page.getData().getQueryParameter("text"));

        // No text and a link that is not a URL give 11.
        INTLSDK.share("Twitter", tweet(10000, "", "not a link", ""));
        assertEquals(11, result(3, 201).ret_code_);
        // This share type, sendMessage and queryFriends all return 7 and start nothing.
        INTLSDK.share("Twitter", tweet(10003, "hi", "", ""));
        assertEquals(7, result(4, 201).ret_code_);
        INTLSDK.sendMessage("Twitter", tweet(10000, "hi", "", ""));
        assertEquals(7, result(5, 201).ret_code_);
        INTLSDK.queryFriends("Twitter", 0, 10, false);
        assertEquals(7, result(6, 201).ret_code_);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
