/*
 * Robolectric tests drive the WeChat channel through INTLSDK's static calls and play WeChat's side
 * themselves. The outgoing request is read from the shadow application's started intents, and the
 * answer is delivered by building the activity that the app's wxapi.WXEntryActivity alias targets,
 * with a BaseResp written into its extras. A local WeChatSignatureServer stands in for the backend
 * that QR login asks to sign. Every result lands in the base class's results list, which result(n,
 * observerId) waits on and checks by position, so each test numbers its expected results 1, 2, 3
 * in the order they arrive. Whether com.tencent.mm is installed, and with which version code,
 * decides whether the app path is taken and which share form is built.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.auth.WeChatAuth;
import com.fenvitix.auth.WeChatQRCodeActivity;
import com.fenvitix.backend.WeChatSignatureServer;
import com.fenvitix.common.WeChatUtil;
import com.fenvitix.friend.WeChatFriend;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest extends ChannelTestBase {
    /**
     * Given to the signature server, and expected back as wx_app_id in every request intent and as
     * app_id in the login plugin data.
     */
    private static final String APP_ID = "wx0123456789abcdef";
    private WeChatSignatureServer backend;
    private String intlUrl;

    @Before
    public void startBackend() throws Exception {
        // A new app per test: the channel plug-ins the core keeps are made again for it.
        plugins().clear();
        backend = new WeChatSignatureServer(0, APP_ID, "ticket-1");
        // config sets the value and returns the old one; tearDown puts the returned value back, so
        // later tests see the original INTL_URL.
        intlUrl = config("INTL_URL", backend.url());
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        config("INTL_URL", intlUrl);
        // INTLSDK keeps the current activity statically, so it is cleared to keep this test's
        // activity out of the next test.
        INTLSDK.setActivityCur(null);
    }

    private void install(long apiLevel) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        // The version code is set as a long; the tests below compare the two values used to show
        // how the share form changes.
        info.setLongVersionCode(apiLevel);
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Runs background work and the main looper until the n-th result or started activity is there. */
    private void await(int n) throws InterruptedException {
        // peekNextStartedActivity does not consume the intent, so weChatRequest can still take it
        // afterwards with getNextStartedActivity.
        idleUntil(300, () -> results.size() >= n || shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
    }

    @Override
    protected INTLResult result(int n, int observerId) throws InterruptedException {
        await(n);
        // Each results entry holds the observer id at index 0; got returns the result object at
        // the same position.
        assertEquals(observerId, results.get(n - 1)[0]);
        return got(n - 1);
    }

    /** WeChat's side: the request the app opened it with. */
    private Bundle weChatRequest() throws InterruptedException {
        // Asking for one result more than already arrived means the wait ends once the request
        // intent is started, or on an early error result.
        await(results.size() + 1);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        assertEquals(APP_ID, intent.getStringExtra("wx_app_id"));
        return intent.getExtras();
    }

    /** WeChat's answer: it starts the app's wxapi.WXEntryActivity with the answer's extras. */
    private void weChatAnswers(BaseResp resp, int errCode) throws Exception {
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        // toBundle writes errCode and the response's own fields into the extras that the entry
        // activity reads.
        resp.toBundle(extras);
        ActivityInfo info = activity.getPackageManager().getActivityInfo(
                new ComponentName(activity, activity.getPackageName() + ".wxapi.WXEntryActivity"), 0);
        // The alias's targetActivity names the real class; setup() drives it through create, start
        // and resume with these extras, as WeChat starting it would.
        Robolectric.buildActivity(Class.forName(info.targetActivity).asSubclass(Activity.class),
                new Intent().putExtras(extras)).setup();
    }

    private static SendAuth.Resp authResp(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        return resp;
    }

    // F1 WeChat app login and logout
    @Test
    public void appLoginAnswersWithTheCodeAndLogoutClearsIt() throws Exception {
        install(0x27000D00);
        INTLSDK.login("WeChat", "snsapi_friend", "{}");
        Bundle request = weChatRequest();
        // The requested scope comes first and snsapi_userinfo is appended; with an empty scope the
        // order is "snsapi_userinfo,snsapi_friend".
        assertEquals("snsapi_friend,snsapi_userinfo", request.getString("wx_scope"));
        weChatAnswers(authResp("code-1"), BaseResp.ErrCode.ERR_OK);
        // A successful login answers under observer 106 with channel "WeChat", channel id 1, and
        // plugin data holding the code and app id.
        INTLAuthPluginResult result = (INTLAuthPluginResult) result(1, 106);
        assertEquals("WeChat", result.channel_);
        assertEquals(1, result.channelid_);
        JSONObject data = new JSONObject(result.plugin_data_);
        assertEquals("code-1", data.getString("code"));
        assertEquals(APP_ID, data.getString("app_id"));
        // The code also becomes the auth token, which logout clears to "" and reports as method
        // 107 under observer 105.
        assertEquals("code-1", INTLSDK.Auth.getAuthResult().token_);

        INTLSDK.logout("WeChat");
        assertEquals(107, result(2, 105).method_id_);
        assertEquals("", INTLSDK.Auth.getAuthResult().token_);
    }

    @Test
    public void appLoginReportsCancelDenialErrorsAndMissingSetUp() throws Exception {
        INTLSDK.login("WeChat", "", "{}");
        // Before com.tencent.mm is installed, login fails at once with 15 and starts nothing.
        assertEquals(15, result(1, 101).ret_code_);
        install(0x27000D00);
        // Each pair maps WeChat's errCode to the expected ret_code: cancel gives 2, denial 26, and
        // any other code, here -1, gives 9999. They land as results 2 to 4.
        int[][] answers = {{BaseResp.ErrCode.ERR_USER_CANCEL, 2}, {BaseResp.ErrCode.ERR_AUTH_DENIED, 26}, {-1, 9999}};
        for (int i = 0; i < answers.length; i++) {
            INTLSDK.login("WeChat", "", "{}");
            assertEquals("snsapi_userinfo,snsapi_friend", weChatRequest().getString("wx_scope"));
            weChatAnswers(authResp(null), answers[i][0]);
            assertEquals(answers[i][1], result(2 + i, 101).ret_code_);
        }
        // With WECHAT_APP_ID cleared, a new WeChatAuth answers 17 as result 5; finally restores
        // the old value for later tests.
        String appId = config("WECHAT_APP_ID", null);
        try {
            new WeChatAuth("s-17").login(new INTLBaseParams("s-17", 101, "WeChat", "{}"), "");
            assertEquals(17, result(5, 101).ret_code_);
        } finally {
            config("WECHAT_APP_ID", appId);
        }
    }

    /** Pass 1 asks the backend to sign, pass 2 gets the QR code: returns the QR screen's intent. */
    private Intent qrLogin(String extraJson) throws InterruptedException {
        // No app is installed, so this login goes the QR way; the wait ends when the QR screen's
        // intent is started.
        INTLSDK.login("WeChat", "", extraJson);
        await(results.size() + 1);
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** The phone reads the QR code in the PNG. */
    private static String read(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // The ARGB pixels are fed to zxing's luminance source and binarizer to decode the text the
        // code holds.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    // F1 WeChat QR login (two passes)
    @Test
    public void qrLoginSignsShowsTheCodeAndAnswersWhenScanned() throws Exception {
        Intent intent = qrLogin("{\"show_qrcode\":true,\"qrcode_label\":\"Scan me\"}");
        assertEquals(WeChatQRCodeActivity.class.getName(), intent.getComponent().getClassName());
        // WeChatAuth keeps the rendered PNG in the static qrBitmapBuffer, which is read before the
        // screen is built.
        String qrContent = read(WeChatAuth.qrBitmapBuffer);
        ActivityController<WeChatQRCodeActivity> screen = Robolectric.buildActivity(WeChatQRCodeActivity.class, intent).setup();
        assertEquals("Scan me", ((TextView) screen.get().findViewById(com.fenvitix.wechat.R.id.qrCodeText)).getText().toString());
        assertNotNull(((ImageView) screen.get().findViewById(com.fenvitix.wechat.R.id.qrCodeImage)).getDrawable());

        // Once scan reports true, the login answers with the code handed to it, "qr-code-1", and
        // the QR screen finishes.
        assertTrue(DiffDevOAuthFactory.scan(qrContent, "qr-code-1"));
        INTLAuthPluginResult result = (INTLAuthPluginResult) result(1, 106);
        assertEquals("qr-code-1", new JSONObject(result.plugin_data_).getString("code"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void qrLoginFailsWithoutSignatureAndEndsOnBackOrExpiry() throws Exception {
        // With the server stopped, signing fails and the QR login answers 17; a new server is then
        // started and configured, and tearDown stops this one.
        backend.stop();
        INTLSDK.login("WeChat", "", "{\"show_qrcode\":true}");
        assertEquals(17, result(1, 101).ret_code_);
        backend = new WeChatSignatureServer(0, APP_ID, "ticket-1");
        config("INTL_URL", backend.url());

        Intent intent = qrLogin("{\"show_qrcode\":true,\"qrcode_back_name\":\"Zurück\"}");
        ActivityController<WeChatQRCodeActivity> screen = Robolectric.buildActivity(WeChatQRCodeActivity.class, intent).setup();
        TextView back = screen.get().findViewById(com.fenvitix.wechat.R.id.back_text);
        // qrcode_back_name sets the back label; clicking it ends the login with 2 and finishes the
        // screen.
        assertEquals("Zurück", back.getText().toString());
        back.performClick();
        assertEquals(2, result(2, 101).ret_code_);
        assertTrue(screen.get().isFinishing());

        qrLogin("{\"show_qrcode\":true}");
        // Idling the main looper for EXPIRE_SECONDS expires the code with 6, and afterwards no
        // receiver remains registered for the WeChatAuth action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(DiffDevOAuthFactory.EXPIRE_SECONDS));
        assertEquals(6, result(3, 101).ret_code_);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.fenvitix.auth.WeChatAuth")).isEmpty());
    }

    // F1 WeChat reauthorize friend
    @Test
    public void reauthorizeFriendAnswersAsExtendResultOrMarkedLogin() throws Exception {
        install(0x27000D00);
        WeChatAuth auth = new WeChatAuth("s-1301");
        // This WeChatAuth reports auto token refresh off and an auth timeout of 90.
        assertFalse(auth.isAutoRefreshTokenEnabled("s-1301"));
        assertEquals(90, auth.getAuthOverTime());
        // Called with observer 1301, a cancel answers as an INTLExtendResult named
        // reauthorizeWeChatFriend under 1301, while success answers as a login under 106 with
        // reauthorizeWeChatFriend true in its data.
        auth.loginWeChatChannel("snsapi_friend", 1301, 1301, "s-1301", "{}");
        weChatRequest();
        weChatAnswers(authResp(null), BaseResp.ErrCode.ERR_USER_CANCEL);
        INTLExtendResult error = (INTLExtendResult) result(1, 1301);
        assertEquals(2, error.ret_code_);
        assertEquals("reauthorizeWeChatFriend", error.extend_method_name_);

        auth.loginWeChatChannel("snsapi_friend", 1301, 1301, "s-1301", "{}");
        weChatRequest();
        weChatAnswers(authResp("code-f"), BaseResp.ErrCode.ERR_OK);
        JSONObject data = new JSONObject(((INTLAuthPluginResult) result(2, 106)).plugin_data_);
        assertTrue(data.getBoolean("reauthorizeWeChatFriend"));
    }

    private static INTLFriendReqInfo req(int type, String text, String path, String thumb) {
        // text fills two fields and path two more; the extra JSON's mediaTagName reaches WeChat as
        // wx_media_tag_name.
        return reqInfo(type, "title", text, text, path, path, thumb, "{\"mediaTagName\":\"tag\"}");
    }

    // F2 WeChat timeline share and chat message
    @Test
    public void shareAndMessageReachWeChatWithTheSceneAndItsAnswerComesBack() throws Exception {
        // With this version code an image goes to WeChat as a content URI; with the lower one it
        // goes as bytes.
        install(0x27000D01);
        String image = png(8, 8).getPath();
        // share picks the timeline scene and sendMessage the session scene; type 10000 sends text,
        // 10001 a link with thumbnail bytes, 10002 an image, 10004 a video. Results come under
        // observer 201 with the same code mapping as login.
        INTLSDK.share("WeChat", req(10000, "hello", "", ""));
        Bundle request = weChatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, request.getInt("wx_scene"));
        assertEquals("hello", request.getString("wx_text"));
        assertEquals("tag", request.getString("wx_media_tag_name"));
        weChatAnswers(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
        assertEquals(0, result(1, 201).ret_code_);

        INTLSDK.sendMessage("WeChat", req(10001, "https://example.org/p", "", image));
        request = weChatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, request.getInt("wx_scene"));
        assertEquals("https://example.org/p", request.getString("wx_webpage_url"));
        assertNotNull(request.getByteArray("wx_thumb_data"));
        weChatAnswers(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals(2, result(2, 201).ret_code_);

        INTLSDK.share("WeChat", req(10002, "", image, ""));
        String path = weChatRequest().getString("wx_image_path");
        // Local files are handed over through the channel's content provider, not as file paths.
        assertTrue(path.startsWith("content://com.welvatix.sgameGlobal.wechat.provider/wechat_share/image"));
        weChatAnswers(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED);
        assertEquals(26, result(3, 201).ret_code_);

        INTLSDK.sendMessage("WeChat", req(10004, "", image, image));
        String video = weChatRequest().getString("wx_video_url");
        assertTrue(video.matches("content://com.welvatix.sgameGlobal.wechat.provider/wechat_share/video\\d+\\.mp4"));
        weChatAnswers(new SendMessageToWX.Resp(), -3);
        assertEquals(9999, result(4, 201).ret_code_);
    }

    @Test
    public void shareSendsImageBytesToOldWeChatAndRejectsBadRequests() throws Exception {
        INTLSDK.share("WeChat", req(10000, "hello", "", ""));
        // Sharing before com.tencent.mm is installed fails with 15.
        assertEquals(15, result(1, 201).ret_code_);
        install(0x27000D00);
        INTLSDK.share("WeChat", req(10002, "", png(8, 8).getPath(), ""));
        Bundle request = weChatRequest();
        // The request taken here gets no answer, so the missing file's failure below is result 2.
        assertNull(request.getString("wx_image_path"));
        assertNotNull(request.getByteArray("wx_image_data"));
        INTLSDK.share("WeChat", req(10002, "", "/no/such/image.png", ""));
        assertEquals(11, result(2, 201).ret_code_);
        // Type 10003 with every field empty is rejected with 7 before anything is started.
        INTLSDK.sendMessage("WeChat", req(10003, "", "", ""));
        assertEquals(7, result(3, 201).ret_code_);
        String appId = config("WECHAT_APP_ID", null);
        try {
            new WeChatFriend("s-17").share(new INTLBaseParams("s-17", 202, "WeChat", "{}"), req(10000, "x", "", ""));
            assertEquals(17, result(4, 201).ret_code_);
        } finally {
            config("WECHAT_APP_ID", appId);
        }
    }

    // F5 WeChat SDK version
    @Test
    public void sdkVersionIsTheOpenSdkOne() {
        // The version comes from the open SDK, under the "android" prefix.
        assertEquals("android 6.8.0", WeChatUtil.getSDKVersion("s-5"));
    }
}
