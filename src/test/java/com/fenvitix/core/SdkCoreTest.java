/*
 * Robolectric tests for the SDK core, its WhatsApp channel, INTLTools, the APK channel-id readers
 * and Block Store. The helpers and fields come from ChannelTestBase: install, activity,
 * controller, png, reqInfo, results, and result(n, code), which fetches the n-th callback of a
 * method. As the asserts read them, each results entry holds a code at index 0 and the seq id of
 * the call at index 2. Most calls answer synchronously. Login timeouts need the main looper to be
 * idled explicitly.
 */
package com.fenvitix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.fenvitix.ChannelTestBase;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.tools.apkchannel.v1.ApkExternalInfoTool;
import com.fenvitix.tools.apkchannel.v2.ApkChannelTool;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest extends ChannelTestBase {
    /**
     * Puts the same text in both text slots and the same path in both path slots, with "" and "{}"
     * elsewhere; the type number chooses text, link, image or video.
     */
    private static INTLFriendReqInfo req(int type, String text, String path) {
        return reqInfo(type, "", text, text, path, path, "", "{}");
    }

    // F0 SDK core
    @Test
    public void coreCreatesPluginsByNameAndHandsResultsOn() throws Exception {
        // The default passed is 0, so reading 2 proves the key is set in the test configuration.
        assertEquals(2, (int) INTLSDK.Config.getConfig("AUTO_LOGIN_REINSTALL_TIMEOUT_SECONDS", 0));
        install("com.whatsapp");
        // share returns a seq id, and the result echoes it at index 2; that is how a caller
        // matches callbacks to calls.
        String seqId = INTLSDK.share("WhatsApp", req(10000, "hello", ""));
        assertEquals(0, result(1, 201).ret_code_);
        assertEquals(seqId, results.get(0)[2]);
        // A method the WhatsApp channel lacks and a channel name with no plug-in both answer code
        // 7 instead of throwing.
        INTLSDK.queryFriends("WhatsApp", 0, 10, false);
        assertEquals(7, result(2, 202).ret_code_);
        INTLSDK.login("NoSuchChannel", "", "{}");
        assertEquals(7, result(3, 101).ret_code_);
    }

    // F1 auth timeout (core)
    @Test
    public void loginTimesOutUnlessThePluginAnswers() throws Exception {
        String idle = INTLSDK.login("Idle", "", "{}");
        // Two seconds is under the plug-in's three-second timeout, so nothing has arrived yet. The
        // next two seconds bring the total to 4 and pass it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(INTLSDK.RET_TIMEOUT, result(1, 101).ret_code_);
        assertEquals(idle, results.get(0)[2]);

        // With "answer" the plug-in replies inside login. Idling 5 more seconds still leaves
        // exactly 2 results, so an answered login raises no late timeout.
        INTLSDK.login("Idle", "answer", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, results.size());
        assertEquals(106, results.get(1)[0]);
        assertEquals("tok-1", INTLAuth.getAuthResult().token_);
        // Logout answers synchronously, and the stored token reads "" afterwards through either
        // accessor.
        INTLSDK.logout("Idle");
        assertEquals(105, (int) results.get(2)[0]);
        assertEquals("", INTLSDK.Auth.getAuthResult().token_);
    }

    // F2 WhatsApp share
    @Test
    public void whatsAppSharesTextLinkImageAndVideo() throws Exception {
        install("com.whatsapp");
        INTLSDK.share("WhatsApp", req(10001, "https://example.org/x", ""));
        assertEquals(0, result(1, 201).ret_code_);
        // Text and links go out as an ACTION_SEND aimed at the WhatsApp package, with the text in
        // EXTRA_TEXT.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("https://example.org/x", sent.getStringExtra(Intent.EXTRA_TEXT));

        File image = png(4, 4);
        // An image is copied into filesDir/whatsapp_share and sent as a content Uri under the
        // app's provider authority. After one share the directory holds exactly 1 file.
        INTLSDK.share("WhatsApp", req(10002, "", image.getPath()));
        assertEquals(0, result(2, 201).ret_code_);
        Uri uri = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welvatix.sgameGlobal.provider", uri.getAuthority());
        File shareDir = new File(activity.getFilesDir(), "whatsapp_share");
        assertEquals(1, shareDir.list().length);

        // a video in the external cache directory goes out as a stream too
        File video = new File(activity.getExternalCacheDir(), "clip.mp4");
        Files.copy(image.toPath(), video.toPath());
        INTLSDK.share("WhatsApp", req(10004, "", video.getPath()));
        assertEquals(0, result(3, 201).ret_code_);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Destroying the activity deletes the whole share directory, so copied files live only as
        // long as the screen.
        controller.pause().stop().destroy();
        assertFalse(shareDir.exists());
    }

    @Test
    public void whatsAppRejectsMissingAppBadInputAndMessages() throws Exception {
        // Before the app is installed the answer is 15. After installing it, a missing video, an
        // empty image path and a missing image each give 11. Type 10003 gives 7, and sendMessage
        // also gives 7.
        INTLSDK.share("WhatsApp", req(10000, "hi", ""));
        assertEquals(15, result(1, 201).ret_code_);
        install("com.whatsapp");
        INTLSDK.share("WhatsApp", req(10004, "", "/no/such/video.mp4"));
        assertEquals(11, result(2, 201).ret_code_);
        INTLSDK.share("WhatsApp", req(10002, "", ""));
        assertEquals(11, result(3, 201).ret_code_);
        INTLSDK.share("WhatsApp", req(10002, "", "/no/such/image.png"));
        assertEquals(11, result(4, 201).ret_code_);
        INTLSDK.share("WhatsApp", req(10003, "", ""));
        assertEquals(7, result(5, 201).ret_code_);
        INTLSDK.sendMessage("WhatsApp", req(10000, "hi", ""));
        assertEquals(7, result(6, 201).ret_code_);
        // None of the rejected calls started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * invokeMethod finds the private take by class name and method name. received is static so the
     * test can read what the reflective call stored.
     */
    public static class Target {
        static Intent received;

        private void take(Intent intent) {
            received = intent;
        }
    }

    // F3 INTLTools
    @Test
    public void toolsOpenCheckRateInvokeAndRemember() {
        INTLTools.openDeepLink("game://open/1");
        assertEquals("game://open/1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(INTLTools.isAppInstalled(activity, "com.vkontakte.android"));
        install("com.vkontakte.android");
        assertTrue(INTLTools.isAppInstalled(activity, "com.vkontakte.android"));
        // The rating alert opens the store details page for the app's own application id.
        assertTrue(INTLTools.showRatingAlert());
        assertEquals("market://details?id=com.welvatix.sgameGlobal", shadowOf(activity).getNextStartedActivity().getDataString());
        Intent intent = new Intent("x");
        INTLTools.invokeMethod(Target.class.getName(), "take", intent);
        assertEquals(intent, Target.received);
        // The first call returns false and the second true, so the call itself records the
        // attempt.
        assertFalse(INTLTools.hasTriedAutoLoginAfterReInstall());
        assertTrue(INTLTools.hasTriedAutoLoginAfterReInstall());
        List<INTLResult> cutouts = new ArrayList<>();
        INTLTools.setCutoutObserver(cutouts::add);
        // One load of cutout data produces exactly one callback to the observer.
        INTLTools.loadDisplayCutoutData();
        assertEquals(1, cutouts.size());
        // With this set, Robolectric's startActivity throws when no activity resolves the intent,
        // so the next line checks that openDeepLink handles that case.
        shadowOf(activity.getApplication()).checkActivities(true);
        INTLTools.openDeepLink("nohandler://open/1"); // no app handles it: nothing opens, nothing thrown
    }

    @Test
    public void toolsNativesResolveAndAnswerObservers() throws Exception {
        // localhost resolves to 127.0.0.1 or ::1, as the machine's hosts file orders them
        assertTrue(InetAddress.getByName(INTLTools.getIpByHost("localhost")).isLoopbackAddress());
        // A name that cannot resolve gives "", not null or an exception.
        assertEquals("", INTLTools.getIpByHost("no-such-host.invalid"));
        List<String> answers = new ArrayList<>();
        // All three observers append to one list, so indices follow call order: 0 DNS, 1 network
        // detect, 2 send reward, 3 reward status.
        INTLTools.setDNSObserver(answers::add);
        INTLTools.setDetectNetworkObserver(answers::add);
        INTLTools.SetBindRewardObserver(answers::add);
        INTLTools.queryIpByHost("localhost");
        assertTrue(InetAddress.getByName(new JSONObject(answers.get(0)).getString("ip")).isLoopbackAddress());
        INTLTools.detectNetwork("no-such-host.invalid");
        // Detecting an unresolvable host reports ret_code 4.
        assertEquals(4, new JSONObject(answers.get(1)).getInt("ret_code"));
        INTLTools.sendBindReward("4", "{}");
        INTLTools.queryBindRewardStatus("{}");
        // The status answer lists the id "4" sent just before.
        assertTrue(new JSONObject(answers.get(3)).getString("bound").contains("4"));
    }

    @Test
    public void channelIdComesFromTheSigningBlockOrTheComment() throws Exception {
        // Without a channel in the running app's package, the ID falls back to "00000000".
        assertEquals("00000000", INTLTools.getConfigChannelID("test"));
        File apk = new File(activity.getCacheDir(), "app.apk");
        byte[] value = "ch-42".getBytes("UTF-8");
        // The block is the APK Signing Block layout. It holds an 8-byte size, one pair (8-byte
        // length, 4-byte id, value), the size again and the 16-byte magic. Capacity is 8+12+5+24 =
        // 49, the stored size is 41 because the first size field is not counted, and the pair
        // length is 4+5 = 9.
        ByteBuffer block = ByteBuffer.allocate(8 + 12 + value.length + 24).order(ByteOrder.LITTLE_ENDIAN);
        long size = block.capacity() - 8;
        block.putLong(size).putLong(4 + value.length).putInt(ApkChannelTool.CHANNEL_BLOCK_ID).put(value)
                .putLong(size).put("APK Sig Block 42".getBytes("US-ASCII"));
        // The 22-byte end-of-central-directory record has 8 zero bytes of disk and entry counts, a
        // central directory size of 0, and an offset of 49. The reader therefore finds the signing
        // block immediately before offset 49, at the start of the file.
        ByteBuffer eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        eocd.putInt(0x06054b50).putLong(0).putInt(0).putInt(block.capacity()).putShort((short) 0);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(block.array());
            out.write(eocd.array());
        }
        assertEquals("ch-42", ApkChannelTool.readChannel(apk.getPath()));

        // Rewrites the file as a real zip with no signing block and with "ch-7" as the archive
        // comment. The v2 reader returns null, and the v1 reader takes the comment.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.setComment("ch-7");
        }
        assertNull(ApkChannelTool.readChannel(apk.getPath()));
        assertEquals("ch-7", ApkExternalInfoTool.readChannelId(apk));
        // With no activity set, the lookup also falls back to "00000000".
        ReflectionHelpers.setStaticField(INTLSDK.class, "sActivity", null);
        assertEquals("00000000", INTLTools.getConfigChannelID("test"));
    }

    // F4 Block Store
    @Test
    public void blockStoreKeepsAuthDataUntilEmptyDataDeletesIt() throws Exception {
        INTLBaseParams params = new INTLBaseParams("s1", 101, "", "{}");
        INTLTools.saveAuthDataToBlockStore(new byte[] {1, 2, 3});
        // Without the Play services package installed, the read still answers 2301 but with an
        // empty auth_data.
        INTLTools.readAuthDataFromBlockStore(params);
        assertEquals("", new JSONObject(result(1, 2301).extra_json_).getString("auth_data"));

        install("com.google.android.gms");
        INTLTools.saveAuthDataToBlockStore(new byte[] {1, 2, 3});
        INTLTools.readAuthDataFromBlockStore(params);
        String authData = new JSONObject(result(2, 2301).extra_json_).getString("auth_data");
        // The bytes 1,2,3 encode to "AQID". trim is needed because Base64.DEFAULT can append a
        // line break.
        assertEquals("AQID", authData.trim());
        assertNotNull(Base64.decode(authData, Base64.DEFAULT));

        // Saving an empty array deletes the stored data, so the next read is "" again.
        INTLTools.saveAuthDataToBlockStore(new byte[0]);
        INTLTools.readAuthDataFromBlockStore(params);
        assertEquals("", new JSONObject(result(3, 2301).extra_json_).getString("auth_data"));
    }
}
