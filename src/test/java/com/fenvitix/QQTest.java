package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.auth.QQAuth;
import com.fenvitix.common.QQUtil;
import com.fenvitix.friend.QQFriend;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QQTest extends ChannelTestBase {
    private static final String QQ = "com.tencent.mobileqq";

    @Before
    public void setUpQQ() {
        exactCount = true;
        QQLifeCycleObserver.mQQMessageQueue.clear(); // requests left by earlier tests' activities
    }

    /** The request the SDK started with QQ (image shares start it after a background load). */
    private IntentForResult sentToQQ() throws InterruptedException {
        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        for (int i = 0; sent == null && i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(QQ, sent.intent.getPackage());
        return sent;
    }

    /** QQ's answer as the game activity forwards it. */
    private static void qqAnswers(int requestCode, String key, Object value) {
        Intent data = new Intent();
        if (value instanceof Integer) {
            data.putExtra(key, (int) value).putExtra(Tencent.KEY_ERROR_MSG, "denied");
        } else {
            data.putExtra(key, (String) value);
        }
        INTLSDK.onActivityResult(requestCode, Activity.RESULT_OK, data);
    }

    private static INTLFriendReqInfo req(int type, String text, String path) {
        return reqInfo(type, "Squad", text, "https://example.org/join", path, path, path, "{}");
    }

    // F1 QQ login/logout
    @Test
    public void loginThroughQQThenLogout() throws Exception {
        install(QQ);
        String seqId = INTLSDK.login("QQ", "", "{}");
        IntentForResult sent = sentToQQ();
        assertEquals(11101, sent.requestCode);
        assertEquals("get_simple_userinfo", sent.intent.getStringExtra("scope"));
        assertEquals("1000000001", sent.intent.getStringExtra("appid"));
        qqAnswers(11101, Tencent.KEY_RESPONSE,
                "{\"openid\":\"OP1\",\"access_token\":\"AT1\",\"pay_token\":\"PT1\",\"expires_in\":\"7776000\"}");
        INTLAuthPluginResult login = (INTLAuthPluginResult) result(1, 106);
        assertEquals(seqId, results.get(0)[2]);
        assertEquals("QQ", login.channel_);
        assertEquals(2, login.channelid_);
        assertEquals("OP1", login.channel_openid_);
        JSONObject data = new JSONObject(login.plugin_data_);
        assertEquals("OP1", data.getString("openid"));
        assertEquals("AT1", data.getString("access_token"));
        assertEquals("PT1", data.getString("pay_token"));

        INTLSDK.logout("QQ");
        INTLResult logout = result(2, 105);
        assertEquals(107, logout.method_id_);
        assertEquals(0, logout.ret_code_);
    }

    // F5 QQ SDK version
    @Test
    public void sdkVersion() {
        assertEquals("3.5.11.lite", QQUtil.getSDKVersion("s1"));
    }

    @Test
    public void loginTakesOnlyItsOwnResultAndReportsCancelErrorAndBadDataOn101() throws Exception {
        install(QQ);
        INTLSDK.login("QQ", "all", "{\"show_qrcode\":true}");
        IntentForResult sent = sentToQQ();
        assertEquals("all", sent.intent.getStringExtra("scope"));
        assertTrue(sent.intent.getBooleanExtra("qrcode", false));
        qqAnswers(10103, Tencent.KEY_RESPONSE, "{}");
        assertTrue(results.isEmpty());
        INTLSDK.onActivityResult(11101, Activity.RESULT_CANCELED, null);
        assertEquals(2, result(1, 101).ret_code_);

        INTLSDK.login("QQ", "", "not json");
        assertFalse(sentToQQ().intent.getBooleanExtra("qrcode", true));
        qqAnswers(11101, Tencent.KEY_ERROR_CODE, -6);
        INTLResult error = result(2, 101);
        assertEquals(9999, error.ret_code_);
        assertEquals(-6, error.third_code_);
        assertEquals("denied", error.third_msg_);

        INTLSDK.login("QQ", "", "{}");
        qqAnswers(11101, Tencent.KEY_RESPONSE, "{\"openid\":\"OP1\",\"access_token\":\"AT1\",\"expires_in\":\"1\"}");
        error = result(3, 101);
        assertEquals(9999, error.ret_code_);
        assertEquals(11, error.third_code_);
    }

    @Test
    public void loginWithoutAppIdIsAConfigError() throws Exception {
        String appId = config("QQ_APP_ID", null);
        try {
            new QQAuth("s1").login(new INTLBaseParams("s1", 101, "QQ", "{}"), "");
        } finally {
            config("QQ_APP_ID", appId);
        }
        INTLResult error = result(1, 101);
        assertEquals(17, error.ret_code_);
        assertEquals(13, error.third_code_);
        ReflectionHelpers.setStaticField(INTLSDK.class, "sActivity", null);
        new QQAuth("s2").logout(new INTLBaseParams("s2", 107, "QQ", "{}"));
        assertEquals(0, result(2, 105).ret_code_);
    }

    @Test
    public void shareAndMessageWithoutAnInstanceAreAConfigError() throws Exception {
        String appId = config("QQ_APP_ID", null);
        QQFriend friend = new QQFriend("s1");
        config("QQ_APP_ID", appId);
        friend.share(new INTLBaseParams("s1", 201, "QQ", "{}"), req(10002, "gg", png(4, 4).getPath()));
        assertEquals(17, result(1, 201).ret_code_);
        friend.sendMessage(new INTLBaseParams("s2", 202, "QQ", "{}"), req(10002, "gg", png(4, 4).getPath()));
        assertEquals(17, result(2, 201).ret_code_);
    }

    // F2 QQ QZone share and QQ message (FileProvider keeps its roots per authority for the JVM: only this
    // test hands QQ local files)
    @Test
    public void qzoneImageAndVideoShareAndQQLinkMessage() throws Exception {
        install(QQ);
        String seqId = INTLSDK.share("QQ", req(10002, "gg", png(4, 4).getPath()));
        IntentForResult sent = sentToQQ();
        assertEquals(10104, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals(3, sent.intent.getIntExtra("req_type", 0));
        File shareDir = new File(activity.getFilesDir(), "qq_share");
        File saved = new File(sent.intent.getStringArrayListExtra("imageUrl").get(0));
        assertEquals(shareDir, saved.getParentFile());
        Uri stream = sent.intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("com.welvatix.sgameGlobal.QQFileProvider", stream.getAuthority());
        qqAnswers(10104, Tencent.KEY_RESPONSE, "{\"ret\":0}");
        INTLResult shared = result(1, 201);
        assertEquals(0, shared.ret_code_);
        assertEquals(201, shared.method_id_);
        assertEquals(seqId, results.get(0)[2]);

        INTLSDK.sendMessage("QQ", req(10001, "join us", "https://example.org/t.png"));
        sent = sentToQQ();
        assertEquals(10103, sent.requestCode);
        assertEquals("https://example.org/join", sent.intent.getStringExtra("targetUrl"));
        assertEquals("https://example.org/t.png", sent.intent.getStringExtra("imageUrl"));
        assertEquals("join us", sent.intent.getStringExtra("summary"));
        qqAnswers(10103, Tencent.KEY_RESPONSE, "{}");
        assertEquals(0, result(2, 201).ret_code_);

        File video = new File(activity.getCacheDir(), "clip.mp4");
        assertTrue(video.createNewFile());
        INTLSDK.share("QQ", req(10004, "", video.getPath()));
        sent = sentToQQ();
        assertEquals(4, sent.intent.getIntExtra("req_type", 0));
        assertEquals(video.getPath(), sent.intent.getStringExtra("videoPath"));
        assertEquals(1, sent.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // the pending request ends with the activity and takes the saved image with it
        controller.pause().stop().destroy();
        assertFalse(shareDir.exists());
    }

    @Test
    public void qzoneSharesTextAndLinkWithThumb() throws Exception {
        install(QQ);
        INTLSDK.share("QQ", req(10000, "gg", ""));
        IntentForResult sent = sentToQQ();
        assertEquals(3, sent.intent.getIntExtra("req_type", 0));
        assertEquals("gg", sent.intent.getStringExtra("summary"));

        INTLSDK.share("QQ", req(10001, "", "https://example.org/t.png"));
        sent = sentToQQ();
        assertEquals(1, sent.intent.getIntExtra("req_type", 0));
        assertEquals("https://example.org/join", sent.intent.getStringExtra("targetUrl"));
        assertEquals(List.of("https://example.org/t.png"), sent.intent.getStringArrayListExtra("imageUrl"));

        assertTrue(results.isEmpty());
    }

    @Test
    public void shareRejectsMissingQQUnknownTypesAndBadImages() throws Exception {
        INTLSDK.share("QQ", req(10000, "gg", ""));
        assertEquals(15, result(1, 201).ret_code_);
        INTLSDK.sendMessage("QQ", req(10001, "gg", ""));
        assertEquals(15, result(2, 201).ret_code_);
        install(QQ);
        INTLSDK.share("QQ", req(10003, "gg", ""));
        assertEquals(7, result(3, 201).ret_code_);
        INTLSDK.sendMessage("QQ", req(10000, "gg", ""));
        assertEquals(7, result(4, 201).ret_code_);
        INTLSDK.sendMessage("QQ", req(10002, "gg", ""));
        assertEquals(11, result(5, 201).ret_code_);
        INTLSDK.share("QQ", req(10002, "gg", "/no/such/image.png"));
        assertEquals(11, result(6, 201).ret_code_);
        INTLResult friends;
        INTLSDK.queryFriends("QQ", 0, 10, false);
        friends = result(7, 202);
        assertEquals(203, friends.method_id_);
        assertEquals(7, friends.ret_code_);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
