package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.auth.FacebookAuth;
import com.fenvitix.common.FacebookUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends ChannelTestBase {
    /** Starts a Facebook login; the login Intent the SDK started for a result. */
    private IntentForResult login(String permission, String extraJson) {
        INTLSDK.login("Facebook", permission, extraJson);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The Facebook app's answer, forwarded by the game activity. */
    private void answer(IntentForResult request, int resultCode, String extra, String value) {
        INTLSDK.onActivityResult(request.requestCode, resultCode, extra == null ? null : new Intent().putExtra(extra, value));
    }

    private static INTLFriendReqInfo req(int type, String path) {
        return reqInfo(type, "", "", "https://example.org/event", path, path, "", "{}");
    }

    // F1 Facebook login
    @Test
    public void loginAsksForEachPermissionAndHandsTheTokenOn() throws Exception {
        IntentForResult request = login("email,user_friends", "{}");
        assertEquals(Arrays.asList("email", "user_friends"), request.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        answer(request, Activity.RESULT_OK, LoginManager.EXTRA_ACCESS_TOKEN, "fb-token");
        INTLAuthPluginResult plugin = (INTLAuthPluginResult) result(1, 106);
        assertEquals("Facebook", plugin.channel_);
        assertEquals(4, plugin.channelid_);
        JSONObject data = new JSONObject(plugin.plugin_data_);
        assertEquals("fb-token", data.getString("access_token"));
        assertEquals("100000000000001", data.getString("app_id"));
        assertEquals("fb-token", INTLSDK.Auth.getAuthResult().token_);
    }

    @Test
    public void loginWithoutPermissionsAsksForEmailAndProfile() {
        assertEquals(Arrays.asList("email", "public_profile"),
                login("", "{}").intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
    }

    @Test
    public void cancelAndErrorsGoTo101UnlessHandledInternally() throws Exception {
        answer(login("email", "{}"), Activity.RESULT_CANCELED, null, null);
        assertEquals(2, result(1, 101).ret_code_);
        answer(login("email", "{}"), Activity.RESULT_OK, LoginManager.EXTRA_ERROR, "session expired");
        INTLResult error = result(2, 101);
        assertEquals(9999, error.ret_code_);
        assertEquals("session expired", error.third_msg_);
        answer(login("email", "{\"handleErrorInternally\":true}"), Activity.RESULT_OK, LoginManager.EXTRA_ERROR, "denied");
        INTLAuthPluginResult internal = (INTLAuthPluginResult) result(3, 106);
        assertEquals(9999, internal.ret_code_);
        assertEquals("Facebook", internal.channel_);
    }

    // F1 Facebook logout
    @Test
    public void logoutAnswers105WithTheLogoutMethod() throws Exception {
        answer(login("email", "{}"), Activity.RESULT_OK, LoginManager.EXTRA_ACCESS_TOKEN, "fb-token");
        result(1, 106);
        INTLSDK.logout("Facebook");
        INTLResult logout = result(2, 105);
        assertEquals(107, logout.method_id_);
        assertEquals(0, logout.ret_code_);
        assertEquals("", INTLSDK.Auth.getAuthResult().token_);
    }

    // F1 Facebook auth timeout
    @Test
    public void loginWithoutAnAnswerTimesOutAfterTheWebLimit() throws Exception {
        login("email", "{}");
        assertLoginTimesOutAfter(45);
    }

    // F5 Facebook SDK version
    @Test
    public void initializeSetsTheConfiguredAppId() {
        FacebookUtil.initialize("s1");
        assertEquals("100000000000001", FacebookSdk.getApplicationId());
        assertEquals(FacebookSdk.getSdkVersion(), FacebookUtil.getSDKVersion("s1"));
    }

    @Test
    public void commandExecRunsTheCommand() throws Exception {
        File out = new File(activity.getCacheDir(), "exec.txt");
        new FacebookAuth("s1").commandExec("echo ran > " + out.getPath());
        assertEquals("ran\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    // F2 Instagram image and video share
    @Test
    public void instagramSharesImageAndVideoThroughItsFileProvider() throws Exception {
        install("com.instagram.android");
        File image = png(3, 2);
        String seqId = INTLSDK.share("Instagram", req(10002, image.getPath()));
        assertEquals(0, result(1, 201).ret_code_);
        assertEquals(seqId, results.get(0)[2]);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("image/*", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welvatix.sgameGlobal.instagram.provider", uri.getAuthority());
        File saved = new File(new File(activity.getFilesDir(), "instagram_share"), uri.getLastPathSegment());
        assertEquals(3, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        INTLSDK.share("Instagram", req(10004, image.getPath()));
        assertEquals(0, result(2, 201).ret_code_);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", sent.getType());
        String[] shared = new File(activity.getFilesDir(), "instagram_share").list();
        assertEquals(1, shared.length);
        assertTrue(shared[0].endsWith(".mp4"));
    }

    // F2 Instagram link message
    @Test
    public void instagramSendsALinkMessage() throws Exception {
        install("com.instagram.android");
        INTLSDK.sendMessage("Instagram", req(10001, ""));
        assertEquals(0, result(1, 201).ret_code_);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertEquals("https://example.org/event", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instagramRejectsMissingAppUnsupportedTypesAndBadFiles() throws Exception {
        INTLSDK.share("Instagram", req(10002, "/no/such.png"));
        assertEquals(15, result(1, 201).ret_code_);
        INTLSDK.sendMessage("Instagram", req(10001, ""));
        assertEquals(15, result(2, 201).ret_code_);
        install("com.instagram.android");
        INTLSDK.share("Instagram", req(10000, ""));
        assertEquals(7, result(3, 201).ret_code_);
        INTLSDK.sendMessage("Instagram", req(10002, ""));
        assertEquals(7, result(4, 201).ret_code_);
        INTLSDK.share("Instagram", req(10004, "/no/such.mp4"));
        assertEquals(7, result(5, 201).ret_code_);
        String seqId = INTLSDK.share("Instagram", req(10002, "/no/such.png"));
        assertEquals(11, result(6, 201).ret_code_);
        assertEquals(seqId, results.get(5)[2]);
        INTLSDK.queryFriends("Instagram", 0, 10, false);
        assertEquals(7, result(7, 201).ret_code_);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
