package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/youtube.upload https://www.googleapis.com/auth/youtube.readonly";
    private Activity activity;
    private File video;
    private final List<INTLResult> results = new ArrayList<>();
    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private GoogleApi google;

    @Before
    public void setUp() throws Exception {
        // The SDK keeps one plug-in per channel for the process; YoutubeFriend's credential holds the
        // activity it was made with, so each test's new activity needs a new plug-in.
        Field plugins = INTLSDK.class.getDeclaredField("sPlugins");
        plugins.setAccessible(true);
        ((Map<?, ?>) plugins.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.initialize(activity);
        INTLSDK.setObserver((observerId, result, seqId) -> {
            assertEquals(201, observerId);
            results.add(result);
        });
        video = new File(activity.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
    }

    @After
    public void tearDown() throws Exception {
        System.setProperties(savedProperties);
        if (google != null) {
            google.server.close();
        }
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private INTLFriendReqInfo req(String path, String extraJson) {
        INTLFriendReqInfo req = new INTLFriendReqInfo();
        req.type_ = 10004;
        req.title_ = "Pentakill";
        req.description_ = "ranked, season 3";
        req.media_path_ = path;
        req.extra_json_ = extraJson;
        return req;
    }

    /** Waits for the upload task and the main looper until n results have arrived. */
    private INTLResult result(int n) throws InterruptedException {
        for (int i = 0; i < 1500 && results.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(n - 1);
    }

    /** Plays the account chooser (request 1000): the player picks a Google account of the device. */
    private Account pick(String name, String token) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        AccountManager.get(activity).setAuthToken(account, SCOPE, token);
        INTLSDK.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        return account;
    }

    /** The consent screen (request 1001) the token request asked for. */
    private ShadowActivity.IntentForResult consent() throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    // F2 YouTube app share
    @Test
    public void appShareSendsTheVideoToTheYoutubeApp() throws Exception {
        install("com.google.android.youtube");
        INTLSDK.share("Youtube", req("", "{\"share_app_first\":true}"));
        assertEquals(11, result(1).ret_code_);
        INTLSDK.share("Youtube", req(video.getPath(), "{\"share_app_first\":true}"));
        assertEquals(15, result(2).ret_code_);

        ComponentName upload = new ComponentName("com.google.android.youtube", "com.google.android.youtube.UploadActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(upload);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(upload, filter);
        INTLSDK.share("Youtube", req(video.getPath(), "{\"share_app_first\":true}"));
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(369, sent.requestCode);
        assertEquals("com.google.android.youtube", sent.intent.getPackage());
        assertEquals("Pentakill", sent.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welvatix.sgameGlobal.youtube.provider", uri.getAuthority());
        assertEquals("/files/clip.mp4", uri.getPath());
        assertEquals(2, results.size());
        INTLSDK.onActivityResult(369, Activity.RESULT_CANCELED, null);
        assertEquals(0, result(3).ret_code_);

        // Another share type is not handled; without share_app_first the Data API path starts.
        INTLFriendReqInfo image = req(video.getPath(), "{}");
        image.type_ = 10002;
        INTLSDK.share("Youtube", image);
        assertEquals(7, result(4).ret_code_);
        INTLSDK.share("Youtube", req(video.getPath(), "{\"share_app_first\":false}"));
        assertEquals(16, result(5).ret_code_);
    }

    // F2 YouTube Data API upload
    @Test
    public void dataApiUploadAfterAccountPickAndConsent() throws Exception {
        google = GoogleApi.start("{\"items\":[{\"id\":\"UC1\"}]}");
        install("com.google.android.gms");
        INTLSDK.share("Youtube", req(video.getPath(), "{\"privacy_status\":\"unlisted\"}"));
        Account account = pick("player@example.com", null);

        // No token for the scopes yet: the consent screen opens; the player agrees.
        ShadowActivity.IntentForResult consent = consent();
        assertEquals(1001, consent.requestCode);
        assertEquals(SCOPE, consent.intent.getStringExtra("scope"));
        AccountManager.get(activity).setAuthToken(account, SCOPE, "tok-1");
        INTLSDK.onActivityResult(1001, Activity.RESULT_OK, null);

        assertEquals(0, result(1).ret_code_);
        assertEquals(3, google.requests.size());
        assertTrue(google.requests.get(0).startsWith("GET /youtube/v3/channels?"));
        assertTrue(google.requests.get(0).contains("authorization: Bearer tok-1"));
        JSONObject metadata = new JSONObject(google.bodies.get(1));
        assertEquals("Pentakill", metadata.getJSONObject("snippet").getString("title"));
        assertEquals("ranked, season 3", metadata.getJSONObject("snippet").getString("description"));
        assertEquals("unlisted", metadata.getJSONObject("status").getString("privacyStatus"));
        assertTrue(google.requests.get(2).startsWith("PUT /upload/youtube/v3/videos?upload_id="));
        assertEquals("\u0001\u0002\u0003", google.bodies.get(2));
    }

    @Test
    public void dataApiErrors() throws Exception {
        google = GoogleApi.start("{\"items\":[]}");
        install("com.google.android.gms");
        INTLSDK.share("Youtube", req(video.getPath(), "{}"));
        pick("new@example.com", "tok-2");
        assertEquals(19, result(1).ret_code_);

        google.channels = "{\"items\":[{\"id\":\"UC2\"}]}";
        INTLSDK.share("Youtube", req(new File(activity.getFilesDir(), "gone.mp4").getPath(), "{}"));
        pick("new@example.com", "tok-2");
        assertEquals(11, result(2).ret_code_);

        google.channels = null;
        INTLSDK.share("Youtube", req(video.getPath(), "{}"));
        pick("new@example.com", "tok-2");
        assertEquals(9999, result(3).ret_code_);

        // Consent refused: 2; the account chooser cancelled: no answer.
        INTLSDK.share("Youtube", req(video.getPath(), "{}"));
        pick("other@example.com", null);
        consent();
        INTLSDK.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(2, result(4).ret_code_);
        INTLSDK.share("Youtube", req(video.getPath(), "{}"));
        shadowOf(activity).getNextStartedActivityForResult();
        INTLSDK.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(4, results.size());
        assertEquals(3, google.requests.size());
    }

    /**
     * Google's API host played on 127.0.0.1: the JVM's https proxy setting sends the client's requests
     * here (CONNECT), and a certificate made for the host, in the trust store setting, ends the TLS
     * tunnel. channels.list answers `channels` (null: HTTP 403); videos.insert takes the resumable
     * upload (metadata, then the bytes) and answers the metadata it got with an id.
     */
    static class GoogleApi extends Thread {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        volatile String channels;
        private final SSLContext tls = SSLContext.getInstance("TLS");
        private String metadata = "{}";

        /** One certificate per JVM: a TLS stack may keep the trust store it read first. */
        private static File store;

        static GoogleApi start(String channels) throws Exception {
            if (store == null) {
                store = File.createTempFile("googleapis", ".p12");
                store.delete();
                store.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "api", "-keyalg", "RSA", "-dname", "CN=www.googleapis.com", "-ext", "SAN=dns:www.googleapis.com",
                        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                        .redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                assertEquals(0, keytool.waitFor());
            }
            GoogleApi api = new GoogleApi(store);
            api.channels = channels;
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(api.server.getLocalPort()));
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            api.setDaemon(true);
            api.start();
            return api;
        }

        private GoogleApi(File store) throws Exception {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            tls.init(kmf.getKeyManagers(), null, null);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> tunnel(socket)).start();
                }
            } catch (Exception closed) {
                // the test is over
            }
        }

        private void tunnel(Socket socket) {
            try (Socket raw = socket) {
                head(raw.getInputStream());
                raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, "127.0.0.1", raw.getPort(), true);
                ssl.setUseClientMode(false);
                InputStream in = ssl.getInputStream();
                for (String head = head(in); head != null; head = head(in)) {
                    int length = 0;
                    for (String line : head.split("\r\n")) {
                        if (line.startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    InputStream content = new ByteArrayInputStream(in.readNBytes(length));
                    if (head.contains("\r\ncontent-encoding: gzip")) {
                        content = new GZIPInputStream(content);
                    }
                    String body = new String(content.readAllBytes(), StandardCharsets.ISO_8859_1);
                    requests.add(head);
                    bodies.add(body);
                    answer(head, body, ssl.getOutputStream());
                }
            } catch (Exception e) {
                // the client closed the connection
            }
        }

        private void answer(String head, String body, OutputStream out) throws Exception {
            String status = "200 OK", extra = "", json = "";
            if (head.startsWith("GET /youtube/v3/channels")) {
                status = channels == null ? "403 Forbidden" : status;
                json = channels == null ? "{\"error\":{\"code\":403,\"message\":\"quota\"}}" : channels;
            } else if (head.startsWith("POST /upload/youtube/v3/videos")) {
                metadata = body;
                extra = "Location: https://www.googleapis.com/upload/youtube/v3/videos?upload_id=" + requests.size() + "\r\n";
            } else if (head.startsWith("PUT /upload/youtube/v3/videos")) {
                json = new JSONObject(metadata).put("id", "v" + requests.size()).toString();
            } else {
                status = "404 Not Found";
            }
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\n" + extra
                    + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        }

        /** A request's head up to the empty line, header names in lower case; null at the end of the stream. */
        private static String head(InputStream in) throws Exception {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int c = in.read(); c >= 0; c = in.read()) {
                head.write(c);
                if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                    String[] lines = head.toString(StandardCharsets.US_ASCII).split("\r\n");
                    StringBuilder out = new StringBuilder(lines[0]);
                    for (int i = 1; i < lines.length; i++) {
                        int colon = lines[i].indexOf(':');
                        out.append("\r\n").append(lines[i].substring(0, colon).toLowerCase()).append(lines[i].substring(colon));
                    }
                    return out.toString();
                }
            }
            return null;
        }
    }
}
