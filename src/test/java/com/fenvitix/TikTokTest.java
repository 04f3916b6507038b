package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TikTokTest {
    private static final String PREFIX = "_aweme_open_sdk_params_";
    private Activity activity;
    private final List<INTLResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.initialize(activity);
        INTLSDK.setObserver((observerId, result, seqId) -> {
            assertEquals(201, observerId);
            results.add(result);
        });
    }

    private void installTikTok() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.zhiliaoapp.musically";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static INTLFriendReqInfo req(String path, String extraJson) {
        INTLFriendReqInfo reqInfo = new INTLFriendReqInfo();
        reqInfo.type_ = 10004;
        reqInfo.media_path_ = path;
        reqInfo.extra_json_ = extraJson;
        return reqInfo;
    }

    /** TikTok answers: the system starts the activity the answer Intent resolves to. */
    private void answer(Intent answer) throws Exception {
        ResolveInfo target = activity.getPackageManager().resolveActivity(answer, 0);
        assertNotNull("answer activity declared", target);
        answer.setClassName(activity, target.activityInfo.name);
        Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), answer).create();
    }

    private static JSONObject extra(INTLResult result) throws Exception {
        return new JSONObject(result.extra_json_);
    }

    // F2 TikTok local video share
    @Test
    public void localVideoShareAnswersThroughTheResultActivity() throws Exception {
        File video = new File(activity.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), "mp4".getBytes(StandardCharsets.UTF_8));
        INTLSDK.share("TikTok", req(video.getPath(), "{\"shareLocalVideoFlag\":true}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        installTikTok();
        INTLSDK.share("TikTok", req(video.getPath(), "{\"shareLocalVideoFlag\":true}"));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zhiliaoapp.musically", sent.getPackage());
        assertEquals("awlocaltestkey", sent.getStringExtra(PREFIX + "client_key"));
        Uri uri = Uri.parse(sent.getStringArrayListExtra(PREFIX + "media_paths").get(0));
        assertEquals("com.welvatix.sgameGlobal.tiktok.provider", uri.getAuthority());
        assertEquals("/files/clip.mp4", uri.getPath());
        assertTrue(results.isEmpty());
        answer(new Intent().setClassName(sent.getStringExtra(PREFIX + "caller_package"),
                sent.getStringExtra(PREFIX + "caller_local_entry")).putExtra(PREFIX + "error_code", 0));
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).ret_code_);
        assertEquals(42, extra(results.get(0)).getInt("channel_id"));
        assertFalse(extra(results.get(0)).getBoolean("tiktiok_login_for_share"));

        // An empty extra_json_ keeps the local-video way; TikTok's error comes back as 9999.
        INTLSDK.share("TikTok", req(video.getPath(), ""));
        sent = shadowOf(activity).getNextStartedActivity();
        answer(new Intent().setClassName(activity, sent.getStringExtra(PREFIX + "caller_local_entry"))
                .putExtra(PREFIX + "error_code", -4).putExtra(PREFIX + "error_msg", "cancelled"));
        assertEquals(9999, results.get(1).ret_code_);
        assertEquals(-4, results.get(1).third_code_);
        assertEquals("cancelled", results.get(1).ret_msg_);

        // A missing file starts nothing and answers nothing.
        INTLSDK.share("TikTok", req(new File(activity.getFilesDir(), "gone.mp4").getPath(), ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, results.size());
    }

    // F2 TikTok URL share with login
    @Test
    public void urlShareLogsInWithPkceAndReturnsTheCode() throws Exception {
        installTikTok();
        String login = "{\"shareLocalVideoFlag\":false,\"needLoginTikTok\":true,\"shareUrl\":\"https://127.0.0.1/v/1\"}";
        INTLSDK.share("TikTok", req("", login));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("fenvitixtiktok://auth", sent.getStringExtra("redirect_uri"));
        assertEquals("user.info.basic,video.upload", sent.getStringExtra("scope"));
        answer(new Intent(Intent.ACTION_VIEW, Uri.parse("fenvitixtiktok://auth?code=c0de&state=")));

        JSONObject json = extra(results.get(0));
        assertEquals(0, results.get(0).ret_code_);
        assertEquals("c0de", json.getString("tiktiok_auth_code"));
        assertEquals("https://127.0.0.1/v/1", json.getString("share_url"));
        assertTrue(json.getBoolean("tiktiok_login_for_share"));
        // The verifier handed back is the one whose S256 challenge went to TikTok.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(json.getString("code_verifier").getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                sent.getStringExtra("code_challenge"));
    }

    @Test
    public void urlShareErrorsAndSkippedLogin() throws Exception {
        installTikTok();
        String login = "{\"shareLocalVideoFlag\":false,\"shareUrl\":\"https://127.0.0.1/v/2\"}";
        INTLSDK.share("TikTok", req("", login));
        answer(new Intent(Intent.ACTION_VIEW, Uri.parse("fenvitixtiktok://auth?error=access_denied&error_code=-2")));
        assertEquals(9999, results.get(0).ret_code_);
        assertEquals(-2, results.get(0).third_code_);

        // An answer that is not the redirect URI gives -1 with an empty code.
        INTLSDK.share("TikTok", req("", login));
        Robolectric.buildActivity(TikTokResultActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("other://x"))).create();
        assertEquals(-1, results.get(1).ret_code_);
        assertEquals("", extra(results.get(1)).getString("tiktiok_auth_code"));

        shadowOf(activity).clearNextStartedActivities();
        INTLSDK.share("TikTok", req("", "{\"shareLocalVideoFlag\":false,\"needLoginTikTok\":false,\"shareUrl\":\"https://127.0.0.1/v/3\"}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        JSONObject json = extra(results.get(2));
        assertEquals(0, results.get(2).ret_code_);
        assertTrue(json.getBoolean("tiktiok_login_for_share"));
        assertEquals("https://127.0.0.1/v/3", json.getString("share_url"));
        assertEquals("", json.getString("code_verifier"));
    }
}
