/*
 * Drives TikTok sharing through INTLSDK.share and checks both ways it can answer. On the
 * local-video way, TikTok's reply is an Intent with error code and message extras, sent to the
 * activity the request named. On the URL way, a redirect URI carries an auth code or an error.
 * answer() plays the system's part: it resolves the reply Intent against the manifest and creates
 * that activity, and creating it is what puts a result into the results list. The tests then check
 * the extra_json_ fields and how TikTok's answer maps onto ret_code_, third_code_ and ret_msg_.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.fenvitix.api.INTLSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class TikTokTest extends ChannelTestBase {
    /**
     * Every extra in the share Intent and in its answer is named with this prefix, as in
     * caller_local_entry and error_code.
     */
    private static final String PREFIX = "_aweme_open_sdk_params_";

    private void share(String path, String extraJson) {
        // Only the path and the extra JSON vary, and the extra JSON chooses between the
        // local-video way and the URL way.
        INTLSDK.share("TikTok", reqInfo(10004, "", "", "", "", path, "", extraJson));
    }

    /** TikTok answers: the system starts the declared activity the Intent resolves to. */
    private void answer(Intent answer) throws Exception {
        // resolveActivity returns null when no declared activity matches, so a reply aimed at an
        // undeclared activity fails here with a NullPointerException before it reaches the SDK.
        ResolveInfo target = activity.getPackageManager().resolveActivity(answer, 0);
        // Only create() is run, and the answer Intent becomes the activity's getIntent(); the
        // results appear by the time create() returns.
        Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), answer).create();
    }

    private JSONObject extra(int n) throws Exception {
        // Requires exactly n + 1 results before reading result n, counted from zero, so a missing
        // or extra callback fails here.
        assertEquals(n + 1, results.size());
        return new JSONObject(got(n).extra_json_);
    }

    // F2 TikTok local video share
    @Test
    public void localVideoShareAnswersThroughTheResultActivity() throws Exception {
        File video = new File(activity.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[] {1});
        share(video.getPath(), "{\"shareLocalVideoFlag\":true}");
        // While the package is not installed, the share starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        install("com.zhiliaoapp.musically");
        share(video.getPath(), "{\"shareLocalVideoFlag\":true}");

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zhiliaoapp.musically", sent.getPackage());
        // The file is handed over as a content URI from the app's file provider, built from the
        // file's name under the files directory, not as a raw path.
        assertEquals("content://com.welvatix.sgameGlobal.tiktok.provider/files/clip.mp4",
                sent.getStringArrayListExtra(PREFIX + "media_paths").get(0));
        // Starting the share gives no result yet; the result comes only with TikTok's answer.
        assertTrue(results.isEmpty());
        // The reply is addressed with the caller package and entry class the request itself
        // carried, so this also checks that those extras name a declared activity.
        answer(new Intent().setClassName(sent.getStringExtra(PREFIX + "caller_package"),
                sent.getStringExtra(PREFIX + "caller_local_entry")).putExtra(PREFIX + "error_code", 0));
        assertEquals(42, extra(0).getInt("channel_id"));
        assertFalse(extra(0).getBoolean("tiktiok_login_for_share"));
        assertEquals(0, got(0).ret_code_);

        // An empty extra_json_ keeps the local-video way; TikTok's error comes back as 9999.
        share(video.getPath(), "");
        sent = shadowOf(activity).getNextStartedActivity();
        answer(new Intent().setClassName(activity, sent.getStringExtra(PREFIX + "caller_local_entry"))
                .putExtra(PREFIX + "error_code", -4).putExtra(PREFIX + "error_msg", "cancelled"));
        assertEquals(9999, got(1).ret_code_);
        assertEquals(-4, got(1).third_code_);
        assertEquals("cancelled", got(1).ret_msg_);
        // A path to a file that does not exist starts nothing and adds no result, which the count
        // of two confirms.
        share(new File(activity.getFilesDir(), "gone.mp4").getPath(), "");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, results.size());
        // An answer TikTok's SDK cannot read is an error, not a crash.
        answer(new Intent().setClassName(activity, sent.getStringExtra(PREFIX + "caller_local_entry")));
        assertEquals(-1, got(2).ret_code_);
    }

    // F2 TikTok URL share with login
    @Test
    public void urlShareLogsInWithPkceAndReturnsTheCode() throws Exception {
        install("com.zhiliaoapp.musically");
        // With shareLocalVideoFlag false and needLoginTikTok true, the share starts a login
        // request instead of a video share.
        share("", "{\"shareLocalVideoFlag\":false,\"needLoginTikTok\":true,\"shareUrl\":\"https://127.0.0.1/v/1\"}");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The reply below must use this redirect URI for the result activity to accept it.
        assertEquals("fenvitixtiktok://auth", sent.getStringExtra("redirect_uri"));
        // The reply is a VIEW Intent on the redirect URI, so answer() can resolve it only if the
        // manifest declares that scheme and host.
        answer(new Intent(Intent.ACTION_VIEW, Uri.parse("fenvitixtiktok://auth?code=c0de&state=")));

        JSONObject json = extra(0);
        assertEquals(0, got(0).ret_code_);
        assertEquals("c0de", json.getString("tiktiok_auth_code"));
        assertEquals("https://127.0.0.1/v/1", json.getString("share_url"));
        assertTrue(json.getBoolean("tiktiok_login_for_share"));
        // The verifier handed back is the one whose S256 challenge went to TikTok.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(json.getString("code_verifier").getBytes(StandardCharsets.US_ASCII));
        // For the S256 method the challenge is the base64url SHA-256 of the verifier, with no
        // padding and no line breaks, which is what these three flags select.
        assertEquals(Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                sent.getStringExtra("code_challenge"));
    }

    @Test
    public void urlShareErrorsAndSkippedLogin() throws Exception {
        install("com.zhiliaoapp.musically");
        share("", "{\"shareLocalVideoFlag\":false}");
        // An error parameter in the redirect gives 9999, and its error_code is carried as
        // third_code_.
        answer(new Intent(Intent.ACTION_VIEW, Uri.parse("fenvitixtiktok://auth?error=access_denied&error_code=-2")));
        assertEquals(9999, got(0).ret_code_);
        assertEquals(-2, got(0).third_code_);
        // An answer that is not the redirect URI gives -1.
        Robolectric.buildActivity(TikTokResultActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("other://x"))).create();
        assertEquals(-1, got(1).ret_code_);

        // Clears earlier started Intents, so the null check below sees only what the next share
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        share("", "{\"shareLocalVideoFlag\":false,\"needLoginTikTok\":false,\"shareUrl\":\"https://127.0.0.1/v/3\"}");
        // With needLoginTikTok false nothing is started and the result comes at once:
        // login-for-share is still true and the verifier is empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://127.0.0.1/v/3", extra(2).getString("share_url"));
        assertTrue(extra(2).getBoolean("tiktiok_login_for_share"));
        assertEquals("", extra(2).getString("code_verifier"));
    }
}
