/*
 * Tests the VK channel against the VKApiManager from VK.getApiManager(). Its answers map holds the
 * reply for each API method or upload URL, and its calls list records every request with its
 * method, arguments and uploaded file. clearServer logs out and empties both before each test, so
 * any test that needs a session logs in with login(). Login goes out as an activity started for
 * result and is answered through INTLSDK.onActivityResult. Shares, wall posts and friend queries
 * then run against the server and report through the results list, while MediaStoreProvider gives
 * the image step a media store to write to.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.api.friend.INTLPersonInfo;
import com.fenvitix.common.VKUtil;
import com.fenvitix.friend.VKFriend;
import com.fenvitix.friend.VKShareRequest;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VKTest extends ChannelTestBase {
    /**
     * This is the same manager the SDK uses, so the answers put here are what its requests
     * receive.
     */
    private final VKApiManager server = VK.getApiManager();

    @Before
    public void clearServer() {
        // Logging out first makes the checks for a missing login hold whatever order the tests run
        // in.
        VK.logout();
        server.answers.clear();
        server.calls.clear();
    }

    /** VK's answer to the login started last, forwarded by the game activity. */
    private void answerLogin(int resultCode, Intent data) {
        // Takes the request code from the started login, so the answer reaches the request that
        // asked for it.
        INTLSDK.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, resultCode, data);
    }

    private void login(int userId) throws InterruptedException {
        // Results are counted from one, so the login's result is the one after those already
        // received.
        int n = results.size() + 1;
        INTLSDK.login("VK", "FRIENDS,WALL,PHOTOS", "{}");
        // The user id given here is what friends.get later receives as user_id, as with 77 below.
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok-" + userId).putExtra("user_id", userId));
        assertEquals(0, result(n, 106).ret_code_);
    }

    private static INTLFriendReqInfo req(int type, String link, String imagePath) {
        return reqInfo(type, "", "hi", link, imagePath, "", "", "{}");
    }

    private String scopeAsked() {
        // peek leaves the started Intent in place, so answerLogin can still take it afterwards.
        IntentForResult auth = shadowOf(activity).peekNextStartedActivityForResult();
        return auth.intent.getData().getQueryParameter("scope");
    }

    // F1 VK login and logout
    @Test
    public void loginTakesVKsForwardedAnswerAndLogoutSignsOut() throws Exception {
        String seq = INTLSDK.login("VK", "FRIENDS,WALL,PHOTOS", "{}");
        // Scope names are lower-cased and joined with commas.
        assertEquals("friends,wall,photos", scopeAsked());
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok-1").putExtra("user_id", 7));
        INTLAuthPluginResult login = (INTLAuthPluginResult) result(1, 106);
        // Element 2 of a result row is its sequence id, and it matches the one login returned.
        assertEquals(seq, results.get(0)[2]);
        assertEquals("VK", login.channel_);
        assertEquals(19, login.channelid_);
        JSONObject data = new JSONObject(login.plugin_data_);
        assertEquals("tok-1", data.getString("token"));
        assertEquals("7654321", data.getString("app_id"));

        INTLSDK.logout("VK");
        assertEquals(107, result(2, 105).method_id_);
        // After logout the friend query is refused with 10, which shows the session is gone.
        INTLSDK.queryFriends("VK", 0, 10, false);
        assertEquals(10, result(3, 202).ret_code_);
    }

    @Test
    public void loginAsksForKnownScopesAndReportsCancelAndError() throws Exception {
        INTLSDK.login("VK", "", "{}");
        // With no scopes given, only offline is asked for.
        assertEquals("offline", scopeAsked());
        // A cancelled login gives 2; an OK answer without token extras gives 9999.
        answerLogin(Activity.RESULT_CANCELED, null);
        assertEquals(2, result(1, 101).ret_code_);

        INTLSDK.login("VK", "FRIENDS,friends, EMAIL,WALL", "{}");
        // The duplicate and " EMAIL" are dropped, so FRIENDS,friends, EMAIL,WALL becomes
        // friends,wall.
        assertEquals("friends,wall", scopeAsked());
        answerLogin(Activity.RESULT_OK, new Intent());
        assertEquals(9999, result(2, 101).ret_code_);
    }

    /** The device's media store: one image, written (see registerOutputStream) to a file in the cache directory. */
    public static class MediaStoreProvider extends ContentProvider {
        private File file() {
            // Every media row points at this one file, which the wall-post test's
            // registerOutputStream fills with what the SDK writes.
            return new File(getContext().getCacheDir(), "media-1.jpg");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert gets id 1, so the SDK always writes to media item 1, the URI the test
            // registered.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row has one value, so the query must ask for exactly one column;
            // MatrixCursor.addRow rejects a row whose length differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {file().getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // update reports one row changed and delete reports none, whatever the arguments.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    // F2 VK wall post
    @Test
    public void wallPostUploadsTheImageAndAttachesItAfterTheLink() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Whatever the SDK writes to media item 1 goes into the file that query() reports.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"),
                new FileOutputStream(new File(activity.getCacheDir(), "media-1.jpg")));
        install("com.vkontakte.android");
        login(7);
        File image = png(4, 4);
        // API replies are keyed by method name, and the upload reply by the URL the first reply
        // gives.
        server.answers.put("photos.getWallUploadServer", "{\"response\":{\"upload_url\":\"https://pu.vk.test/up\",\"album_id\":-14,\"user_id\":7}}");
        server.answers.put("https://pu.vk.test/up", "{\"server\":\"s1\",\"photo\":\"[p]\",\"hash\":\"h1\"}");
        server.answers.put("photos.saveWallPhoto", "{\"response\":[{\"id\":456,\"album_id\":-14,\"owner_id\":7}]}");
        server.answers.put("wall.post", "{\"response\":{\"post_id\":5}}");

        INTLSDK.share("VK", req(10002, "https://example.org/x", image.getPath()));
        assertEquals(0, result(2, 201).ret_code_);
        // The post runs after share returns, so the test idles until all four requests are
        // recorded.
        idleUntil(() -> server.calls.size() >= 4);
        List<String> methods = new ArrayList<>();
        server.calls.forEach(call -> methods.add(call.method));
        // The order is required: upload server, upload, save, then post.
        assertEquals(Arrays.asList("photos.getWallUploadServer", "https://pu.vk.test/up", "photos.saveWallPhoto", "wall.post"), methods);
        byte[] uploaded = Files.readAllBytes(server.calls.get(1).file.toPath());
        // Checks that the uploaded file begins with the JPEG start-of-image marker FF D8.
        assertEquals(0xFFD8, ((uploaded[0] & 0xFF) << 8) | (uploaded[1] & 0xFF));
        assertEquals("[p]", server.calls.get(2).args.get("photo"));
        assertEquals("h1", server.calls.get(2).args.get("hash"));
        assertEquals("hi", server.calls.get(3).args.get("message"));
        // The link comes first, then the photo as photo, owner_id, underscore and id from
        // saveWallPhoto's reply: owner 7 and id 456 give photo7_456.
        assertEquals("https://example.org/x,photo7_456", server.calls.get(3).args.get("attachments"));
    }

    @Test
    public void wallPostNeedsTheAppAndLoginAndReportsFailures() throws Exception {
        INTLSDK.share("VK", req(10001, "https://example.org/x", ""));
        // Without the app the post returns 15; with the app but no login it returns 10.
        assertEquals(15, result(1, 201).ret_code_);
        install("com.vkontakte.android");
        INTLSDK.share("VK", req(10001, "https://example.org/x", ""));
        assertEquals(10, result(2, 201).ret_code_);
        login(7);

        server.answers.put("wall.post", "{\"response\":{\"post_id\":6}}");
        INTLSDK.share("VK", req(10001, "https://example.org/x", ""));
        // Result 3 was the login, so this post is result 4.
        assertEquals(0, result(4, 201).ret_code_);
        // With no image, the link is the only attachment.
        assertEquals("https://example.org/x", server.calls.get(0).args.get("attachments"));
        server.answers.clear();
        INTLSDK.share("VK", req(10000, "", ""));
        // With no answers stored, the request fails with 1100.
        assertEquals(1100, result(5, 201).ret_code_);
        INTLSDK.share("VK", req(10003, "", ""));
        assertEquals(7, result(6, 201).ret_code_);
        INTLSDK.sendMessage("VK", req(10000, "", ""));
        assertEquals(7, result(7, 201).ret_code_);
        // Running a share request directly with a missing image path also reports 1100 through the
        // results list.
        new VKShareRequest("s1", "hi", "/no/such/image.png", null).execute(server);
        assertEquals(1100, result(8, 201).ret_code_);
    }

    // F2 VK friend page
    @Test
    public void friendPageAsksFriendsGetAndParsesTheFriends() throws Exception {
        login(77);
        // The bare number 5 among the items is skipped, so two friends come back.
        server.answers.put("friends.get", "{\"response\":{\"count\":2,\"items\":[{\"id\":1,\"first_name\":\"Ann\","
                + "\"last_name\":\"Li\",\"sex\":1,\"country\":{\"id\":1,\"title\":\"Russia\"},\"city\":{\"id\":2,"
                + "\"title\":\"Moscow\"}},{\"id\":2,\"first_name\":\"Bo\",\"sex\":2},5]}}");
        // Page 2 with size 10 is asked as offset 20 and count 10, ordered by name.
        INTLSDK.queryFriends("VK", 2, 10, false);
        INTLFriendResult page = (INTLFriendResult) result(2, 202);
        assertEquals(203, page.method_id_);
        assertEquals(0, page.ret_code_);
        VKApiManager.Call call = server.calls.get(0);
        assertEquals("friends.get", call.method);
        assertEquals(Arrays.asList("77", "10", "20", "name", "sex,country,city"), Arrays.asList(call.args.get("user_id"),
                call.args.get("count"), call.args.get("offset"), call.args.get("order"), call.args.get("fields")));
        assertEquals(2, page.friend_info_list_.size());
        INTLPersonInfo ann = page.friend_info_list_.get(0);
        assertEquals(Arrays.asList("1", "Ann Li", "Russia", "Moscow"), Arrays.asList(ann.openid_, ann.user_name_, ann.country_, ann.city_));
        // VK's sex 1 becomes gender_ 2, and sex 2 becomes gender_ 1.
        assertEquals(2, ann.gender_);
        INTLPersonInfo bo = page.friend_info_list_.get(1);
        // A missing last name leaves a trailing space, and a missing country or city becomes an
        // empty string.
        assertEquals(Arrays.asList("Bo ", "", ""), Arrays.asList(bo.user_name_, bo.country_, bo.city_));
        assertEquals(1, bo.gender_);
    }

    @Test
    public void friendPhotoFieldComesFromExtraJsonAndFailureIsMinusOne() throws Exception {
        login(77);
        server.answers.put("friends.get", "{\"response\":{\"items\":[{\"id\":1,\"photo_100\":\"https://pp.vk.test/1.jpg\"}]}}");
        VKFriend friend = new VKFriend("s1");
        // photoFieldName in the extra JSON adds that field to fields and fills picture_url_ from
        // it; here queryFriends is called on a VKFriend directly.
        friend.queryFriends(new INTLBaseParams("s1", 203, "VK", "{\"photoFieldName\":\"photo_100\"}"), 0, 5, false);
        INTLFriendResult page = (INTLFriendResult) result(2, 202);
        assertEquals("sex,country,city,photo_100", server.calls.get(0).args.get("fields"));
        assertEquals("https://pp.vk.test/1.jpg", page.friend_info_list_.get(0).picture_url_);

        server.answers.clear();
        INTLSDK.queryFriends("VK", 0, 5, false);
        // Without a stored answer friends.get fails, and the page result is -1.
        assertEquals(-1, result(3, 202).ret_code_);
    }

    // F5 VK SDK version
    @Test
    public void sdkVersionIsTheVKApiVersion() {
        // The SDK version reported is VK.getApiVersion().
        assertEquals(VK.getApiVersion(), VKUtil.getSDKVersion("s1"));
    }
}
