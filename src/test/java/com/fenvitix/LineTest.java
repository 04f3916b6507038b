package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.auth.LineAuth;
import com.fenvitix.common.LineUtil;
import com.linecorp.linesdk.auth.LineLoginApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LineTest extends ChannelTestBase {
    /** Starts a Line login; the login Intent the SDK started for a result (null when none was). */
    private IntentForResult login(String scopes) {
        INTLSDK.login("Line", scopes, "{}");
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The LINE app's answer, forwarded by the game activity. */
    private static void answer(int requestCode, String responseCode, String token) {
        INTLSDK.onActivityResult(requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, responseCode).putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, token));
    }

    private void installLine(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "jp.naver.line.android";
        info.versionName = version;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static INTLFriendReqInfo req(int type, String path) {
        return reqInfo(type, "Team up", "Join my team!", "", path, "", "", "{}");
    }

    /** The message Intent inside the chooser the last sendMessage started. */
    private Intent sentToLine() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // F1 Line login
    @Test
    public void loginStartsTheLineIntentAndHandsTheTokenOn() throws Exception {
        IntentForResult request = login("");
        assertEquals(14, request.requestCode);
        assertEquals("1650000001", request.intent.getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID));
        assertEquals(Arrays.asList("profile", "openid"), request.intent.getStringArrayListExtra(LineLoginApi.EXTRA_SCOPES));
        answer(14, "SUCCESS", "line-token");
        INTLAuthPluginResult plugin = (INTLAuthPluginResult) result(1, 106);
        assertEquals("Line", plugin.channel_);
        assertEquals(14, plugin.channelid_);
        assertEquals("line-token", new JSONObject(plugin.plugin_data_).getString("access_token"));
    }

    @Test
    public void cancelErrorsAndBadScopesGoTo101() throws Exception {
        assertEquals(Arrays.asList("profile", "email"), login("profile,email").intent.getStringArrayListExtra(LineLoginApi.EXTRA_SCOPES));
        answer(15, "SUCCESS", "other");
        assertTrue(results.isEmpty());
        answer(14, "CANCEL", null);
        assertEquals(2, result(1, 101).ret_code_);
        login("profile");
        answer(14, "SERVER_ERROR", null);
        assertEquals(9999, result(2, 101).ret_code_);
        login("profile");
        answer(14, "SUCCESS", null);
        assertEquals(1000, result(3, 101).ret_code_);
        assertNull(login("profile, openid"));
        assertEquals(1000, result(4, 101).ret_code_);
        assertEquals("Line", ((INTLAuthResult) results.get(3)[1]).channel_);
    }

    @Test
    public void emptyChannelIdIsAConfigError() throws Exception {
        config("LINE_CHANNEL_ID", "");
        LineUtil.lineApiClient = null;
        try {
            LineAuth auth = new LineAuth("s1");
            assertNull(LineUtil.lineApiClient);
            auth.login(new INTLBaseParams("s1", 101, "Line", "{}"), "");
            assertEquals(17, result(1, 101).ret_code_);
            auth.logout(new INTLBaseParams("s2", 107, "Line", "{}"));
            assertEquals(17, result(2, 105).ret_code_);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            config("LINE_CHANNEL_ID", "1650000001");
        }
        LineUtil.initialize("s3");
        assertTrue(LineUtil.lineApiClient != null);
    }

    // F1 Line logout
    @Test
    public void logoutAnswers105WithTheCallersMethod() throws Exception {
        INTLSDK.logout("Line");
        INTLResult logout = result(1, 105);
        assertEquals(107, logout.method_id_);
        assertEquals(0, logout.ret_code_);
    }

    // F1 Line auth timeout
    @Test
    public void loginWithoutAnAnswerTimesOut() throws Exception {
        login("");
        assertLoginTimesOutAfter(45);
    }

    // F5 Line SDK version
    @Test
    public void settingsAndSdkVersion() {
        assertEquals("1650000001", LineUtil.getLineChannelID());
        assertTrue(LineUtil.checkSDKVersionIsEnable());
        assertEquals("5.6.2", LineUtil.getSDKVersion("s1"));
    }

    // F2 Line text message
    @Test
    public void textGoesToTheLinePickerInAChooser() throws Exception {
        installLine("12.4.2");
        INTLSDK.sendMessage("Line", req(10000, ""));
        assertEquals(0, result(1, 201).ret_code_);
        Intent sent = sentToLine();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.linecorp.line.share.common.view.FullPickerLaunchActivity", sent.getComponent().getClassName());
        assertEquals("Team up", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join my team!", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // F2 Line image message
    @Test
    public void imageIsSavedAndSentThroughTheLineFileProvider() throws Exception {
        installLine("12.4.2");
        File image = png(5, 2);
        INTLSDK.sendMessage("Line", req(10002, image.getPath()));
        assertEquals(0, result(1, 201).ret_code_);
        Intent sent = sentToLine();
        assertEquals("image/*", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welvatix.sgameGlobal.line.provider", uri.getAuthority());
        File saved = new File(new File(activity.getFilesDir(), "line-share"), uri.getLastPathSegment());
        assertEquals(5, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void pickerFollowsTheInstalledLineVersion() throws Exception {
        String[][] pickers = {
            {"7.18.1", "jp.naver.line.android.activity.selectchat.SelectChatActivity"},
            {"11.0.3", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity"},
            {"11.1.0", "com.linecorp.line.share.common.view.FullPickerLaunchActivity"},
        };
        for (int i = 0; i < pickers.length; i++) {
            installLine(pickers[i][0]);
            INTLSDK.sendMessage("Line", req(10000, ""));
            assertEquals(0, result(i + 1, 201).ret_code_);
            assertEquals(pickers[i][1], sentToLine().getComponent().getClassName());
        }
        installLine("11");
        INTLSDK.sendMessage("Line", req(10000, ""));
        assertEquals(15, result(4, 201).ret_code_);
    }

    @Test
    public void missingAppInputOrSupportIsRefused() throws Exception {
        INTLSDK.sendMessage("Line", req(10000, ""));
        assertEquals(15, result(1, 201).ret_code_);
        installLine("12.0.0");
        INTLSDK.sendMessage("Line", req(10002, ""));
        assertEquals(11, result(2, 201).ret_code_);
        INTLSDK.sendMessage("Line", req(10002, "/no/such.png"));
        INTLResult unreadable = result(3, 201);
        assertEquals(11, unreadable.ret_code_);
        assertEquals(202, unreadable.method_id_);
        INTLSDK.sendMessage("Line", req(10001, ""));
        assertEquals(7, result(4, 201).ret_code_);
        INTLSDK.share("Line", req(10000, ""));
        assertEquals(7, result(5, 201).ret_code_);
        INTLSDK.queryFriends("Line", 0, 10, false);
        assertEquals(7, result(6, 202).ret_code_);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
