package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest extends ChannelTestBase {
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/youtube.upload https://www.googleapis.com/auth/youtube.readonly";
    private static File keyStore;
    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String channels;
    private File video;
    private ServerSocket server;

    @Before
    public void writeVideo() throws Exception {
        // One plug-in per channel and process: YoutubeFriend's credential keeps the activity it was made with.
        plugins().clear();
        video = new File(activity.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
    }

    @After
    public void tearDown() throws Exception {
        System.setProperties(savedProperties);
        if (server != null) {
            server.close();
        }
    }

    private INTLFriendReqInfo req(String path, String extraJson) {
        return reqInfo(10004, "Pentakill", "ranked, season 3", "", "", path, "", extraJson);
    }

    /** Waits for the upload task and the main looper until n results have arrived. */
    private INTLResult result(int n) throws InterruptedException {
        for (int i = 0; i < 1500 && results.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(201, got(n - 1).method_id_);
        return got(n - 1);
    }

    /** The account chooser (request 1000): the player picks a Google account of the device. */
    private Account pick(String name, String token) {
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        AccountManager.get(activity).setAuthToken(account, SCOPE, token);
        INTLSDK.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        return account;
    }

    /** The consent screen the token request opens from the upload task. */
    private IntentForResult consent() throws InterruptedException {
        IntentForResult next = null;
        for (int i = 0; i < 1500 && next == null; i++) {
            Thread.sleep(10);
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(1001, next.requestCode);
        return next;
    }

    // F2 YouTube app share
    @Test
    public void appShareSendsTheVideoToTheYoutubeApp() throws Exception {
        install("com.google.android.youtube");
        INTLSDK.share("Youtube", req("", "{\"share_app_first\":true}"));
        assertEquals(11, result(1).ret_code_);
        ComponentName upload = new ComponentName("com.google.android.youtube", "com.google.android.youtube.UploadActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(upload);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(upload, filter);
        INTLSDK.share("Youtube", req(video.getPath(), "{\"share_app_first\":true}"));
        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(369, sent.requestCode);
        assertEquals("Pentakill", sent.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.welvatix.sgameGlobal.youtube.provider/files/clip.mp4", uri.toString());
        assertEquals(1, results.size());
        INTLSDK.onActivityResult(369, Activity.RESULT_CANCELED, null);
        assertEquals(0, result(2).ret_code_);
        // Without share_app_first the Data API is used, which needs Play services.
        INTLSDK.share("Youtube", req(video.getPath(), "{\"share_app_first\":false}"));
        assertEquals(16, result(3).ret_code_);
    }

    // F2 YouTube Data API upload
    @Test
    public void dataApiUploadAfterAccountPickAndConsent() throws Exception {
        startGoogleApi("{\"items\":[{\"id\":\"UC1\"}]}");
        install("com.google.android.gms");
        INTLSDK.share("Youtube", req(video.getPath(), "{\"privacy_status\":\"unlisted\"}"));
        Account account = pick("player@example.com", null);
        assertEquals(SCOPE, consent().intent.getStringExtra("scope"));
        AccountManager.get(activity).setAuthToken(account, SCOPE, "tok-1");
        INTLSDK.onActivityResult(1001, Activity.RESULT_OK, null);

        assertEquals(0, result(1).ret_code_);
        assertEquals(3, requests.size());
        assertTrue(requests.get(0).startsWith("get /youtube/v3/channels?mine=true&part=snippet,status"));
        assertTrue(requests.get(0).contains("authorization: bearer tok-1"));
        JSONObject metadata = new JSONObject(requests.get(1).split("\r\n\r\n")[1]);
        assertEquals("Pentakill", metadata.getJSONObject("snippet").getString("title"));
        assertEquals("ranked, season 3", metadata.getJSONObject("snippet").getString("description"));
        assertEquals("unlisted", metadata.getJSONObject("status").getString("privacyStatus"));
        assertTrue(requests.get(2).startsWith("put /upload/youtube/v3/videos?upload_id="));
        assertTrue(requests.get(2).endsWith("\r\n\r\n\u0001\u0002\u0003"));
    }

    @Test
    public void dataApiErrors() throws Exception {
        startGoogleApi("{\"items\":[]}");
        install("com.google.android.gms");
        INTLSDK.share("Youtube", req(video.getPath(), "{}"));
        pick("new@example.com", "tok-2");
        assertEquals(19, result(1).ret_code_);

        channels = "{\"items\":[{\"id\":\"UC2\"}]}";
        INTLSDK.share("Youtube", req(new File(activity.getFilesDir(), "gone.mp4").getPath(), "{}"));
        pick("new@example.com", "tok-2");
        assertEquals(11, result(2).ret_code_);
        channels = null;
        INTLSDK.share("Youtube", req(video.getPath(), "{}"));
        pick("new@example.com", "tok-2");
        assertEquals(9999, result(3).ret_code_);

        // Consent refused: 2.
        INTLSDK.share("Youtube", req(video.getPath(), "{}"));
        pick("other@example.com", null);
        consent();
        INTLSDK.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(2, result(4).ret_code_);
        assertEquals(3, requests.size());
    }

    /**
     * Google's API host played on 127.0.0.1: the JVM's https proxy setting brings the client here
     * (CONNECT), and a certificate made for the host, named by the trust store setting, ends the TLS.
     * channels.list answers `channels` (null: 403); videos.insert takes the resumable upload (metadata,
     * then the bytes) and answers the metadata it got with an id. Requests are kept in lower case.
     */
    private void startGoogleApi(String channelList) throws Exception {
        if (keyStore == null) { // one per JVM: a TLS stack may keep the trust store it read first
            keyStore = File.createTempFile("googleapis", ".p12");
            keyStore.delete();
            keyStore.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "api", "-keyalg", "RSA", "-dname", "CN=www.googleapis.com", "-ext", "SAN=dns:www.googleapis.com",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            assertEquals(0, keytool.waitFor());
        }
        KeyStore keys = KeyStore.getInstance(keyStore, "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        channels = channelList;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> tunnel(socket, tls)).start();
                }
            } catch (Exception closed) { // the test is over
            }
        }).start();
    }

    private void tunnel(Socket raw, SSLContext tls) {
        try (Socket socket = raw) {
            head(socket.getInputStream());
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), true);
            ssl.setUseClientMode(false);
            String metadata = "{}";
            for (String head = head(ssl.getInputStream()); head != null; head = head(ssl.getInputStream())) {
                int at = head.indexOf("\r\ncontent-length: ");
                int length = at < 0 ? 0 : Integer.parseInt(head.substring(at + 18, head.indexOf('\r', at + 2)));
                InputStream content = new ByteArrayInputStream(ssl.getInputStream().readNBytes(length));
                content = head.contains("\r\ncontent-encoding: gzip") ? new GZIPInputStream(content) : content;
                String body = new String(content.readAllBytes(), StandardCharsets.ISO_8859_1);
                requests.add(head + body);
                String status = "200 OK", location = "", json = "";
                if (head.startsWith("get /youtube/v3/channels")) {
                    status = channels == null ? "403 Forbidden" : status;
                    json = channels == null ? "{\"error\":{\"code\":403,\"message\":\"quota\"}}" : channels;
                } else if (head.startsWith("post /upload/youtube/v3/videos")) {
                    metadata = body;
                    location = "Location: https://www.googleapis.com/upload/youtube/v3/videos?upload_id=" + requests.size() + "\r\n";
                } else if (head.startsWith("put /upload/youtube/v3/videos")) {
                    json = new JSONObject(metadata).put("id", "v" + requests.size()).toString();
                } else {
                    status = "404 Not Found";
                }
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                ssl.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\n" + location
                        + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                ssl.getOutputStream().write(bytes);
            }
        } catch (Exception closed) { // the client closed the connection
        }
    }

    /** A request's head up to the empty line, in lower case; null at the end of the stream. */
    private static String head(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            head.append((char) c);
            if (head.length() > 3 && head.lastIndexOf("\r\n\r\n") == head.length() - 4) {
                return head.toString().toLowerCase();
            }
        }
        return null;
    }
}
