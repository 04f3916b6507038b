/*
 * Tests the config plug-in, its parser and cipher, the upload client and the recorder in plain
 * JUnit. Before each test a JDK HttpServer on a free local port serves a token endpoint, an
 * echoing upload endpoint and an always-failing one; after the test it is stopped. Each config
 * file is written to a fresh temporary folder. The helpers build a Project with an AppExtension
 * set to APP_ID, optionally with the Android application plug-in, then apply AGCPluginBak;
 * variants added afterwards trigger its check.
 */
package com.huawei.agconnect.agcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ClassField;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.agconnect.config.impl.Keys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Plain JUnit: the plug-in runs in the build host, with no Android classes. */
public class AgcpPluginTest {
    private static final String APP_ID = "com.example.game";
    /**
     * Three leaves: package name, app id and gateway url. The package name equals APP_ID, so a
     * variant with APP_ID passes verification.
     */
    private static final String JSON = "{\"client\":{\"package_name\":\"" + APP_ID + "\",\"app_id\":\"1001\"},"
            + "\"agcgw\":{\"url\":\"gw.example\"}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Returns 200 only for client_secret "s3cret", otherwise 401. The token text is built from
        // app_id and client_id, so a test can see which values were sent.
        server.createContext("/oauth2/v1/token", exchange -> {
            JsonObject body = JsonParser.parseString(body(exchange)).getAsJsonObject();
            boolean known = "s3cret".equals(body.get("client_secret").getAsString());
            answer(exchange, known ? 200 : 401, "{\"access_token\":\"token-" + body.get("app_id").getAsString()
                    + "-" + body.get("client_id").getAsString() + "\"}");
        });
        // Decodes the query pairs and echoes file name, type, version, ids, the Authorization
        // header and the body in one message, so a single string assertion covers the whole
        // request.
        server.createContext("/upload", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            answer(exchange, 200, "{\"message\":\"" + query.get("file_name") + " type " + query.get("type") + " v"
                    + query.get("version") + " " + query.get("app_id") + "/" + query.get("client_id") + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + ": " + body(exchange) + "\"}");
        });
        // Any path under /down answers 503. The credentials point the primary URLs here to force
        // use of the working ones.
        server.createContext("/down", exchange -> answer(exchange, 503, "{}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // The exact length must be sent before the body is written; close then ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private File write(String json) throws IOException {
        // A fresh folder per file, because the plug-in looks for agconnect-services.json by
        // project directory and several configs may exist in one test.
        File dir = tmp.newFolder();
        File file = new File(dir, "agconnect-services.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The host's part: a project in a directory, with the Android application plug-in if asked. */
    private static Project project(File dir, boolean androidApp) {
        Project project = new Project(dir);
        AppExtension android = new AppExtension();
        android.getDefaultConfig().setApplicationId(APP_ID);
        project.getExtensions().add(android);
        if (androidApp) {
            project.getPlugins().apply("com.android.application");
        }
        return project;
    }

    private static AppExtension android(Project project) {
        return project.getExtensions().getByType(AppExtension.class);
    }

    /**
     * The extension is registered before the plug-in is applied, so the plug-in can find it.
     */
    private static Project applied(File dir, boolean androidApp) {
        Project project = project(dir, androidApp);
        new AGCPluginBak().apply(project);
        return project;
    }

    // B1 apply the config plug-in
    @Test
    public void applyAddsEncryptedResValuesAndKeyParts() throws Exception {
        Project project = applied(write(JSON).getParentFile(), true);
        android(project).getApplicationVariants().add(new ApplicationVariant(APP_ID));
        // A variant with an empty application id is accepted, unlike a mismatched one.
        android(project).getApplicationVariants().add(new ApplicationVariant(""));

        Map<String, ClassField> res = android(project).getDefaultConfig().getResValues();
        // The 3 config leaves, plus 4 key parts.
        assertEquals(3 + 4, res.size());
        ClassField packageName = res.get(ConfigParser.toName("/client/package_name"));
        assertEquals("string", packageName.getType());
        assertNotEquals(APP_ID, packageName.getValue());
        // a zero byte, a 16-byte IV, then whole AES blocks
        assertTrue(packageName.getValue().matches("00[0-9a-f]{32}([0-9a-f]{32})+"));
        // Exactly four values are a bare 32 hex characters, i.e. 16 bytes: the key parts.
        assertEquals(4, res.values().stream().filter(f -> f.getValue().matches("[0-9a-f]{32}")).count());
        // the key the four parts give decrypts the value back
        SecretKey key = Keys.buildAesKey(part(res, "D96D4D3D181777B03AA0906B9A7FA0FE00F3D9F68E2A03D30F151425DD67C77C"),
                part(res, "1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA"),
                part(res, "F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767"),
                part(res, "B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC"));
        // APP_ID is 16 bytes, so PKCS5 adds a full block and the ciphertext is 32 bytes. The whole
        // value is 1+16+32 = 49 bytes; the IV sits at bytes 1 to 16 and the ciphertext starts at
        // 17.
        byte[] sealed = HexFormat.of().parseHex(packageName.getValue());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(sealed, 1, 16));
        assertEquals(APP_ID, new String(cipher.doFinal(sealed, 17, sealed.length - 17), StandardCharsets.UTF_8));
    }

    private static byte[] part(Map<String, ClassField> res, String name) {
        // A key part's resValue name is "agc_" plus the given hex, and its value is hex for the
        // raw bytes.
        return HexFormat.of().parseHex(res.get("agc_" + name).getValue());
    }

    @Test
    public void variantWithAnotherApplicationIdFailsTheBuild() throws Exception {
        Project project = applied(write(JSON).getParentFile(), true);
        GradleException e = assertThrows(GradleException.class,
                () -> android(project).getApplicationVariants().add(new ApplicationVariant(APP_ID + ".debug")));
        assertEquals("ERROR: Failed to verify AGConnect-Config '/client/package_name', expected: '" + APP_ID
                + ".debug', but was: '" + APP_ID + "'", e.getMessage());

        // Without a package name in the config the found value is reported as '', the parser's
        // answer for a missing path.
        Project noPackage = applied(write("{\"client\":{\"app_id\":\"1\"}}").getParentFile(), true);
        e = assertThrows(GradleException.class,
                () -> android(noPackage).getApplicationVariants().add(new ApplicationVariant(APP_ID)));
        assertTrue(e.getMessage().endsWith("but was: ''"));
    }

    @Test
    public void noConfigFileOrNoApplicationPluginAddsNothing() throws Exception {
        // With no config file, or with a config but no Android application plug-in, nothing is
        // added.
        assertTrue(android(applied(tmp.newFolder(), true)).getDefaultConfig().getResValues().isEmpty());
        assertTrue(android(applied(write(JSON).getParentFile(), false)).getDefaultConfig().getResValues().isEmpty());
    }

    @Test
    public void malformedConfigFailsTheBuild() throws Exception {
        File dir = write("{\"client\":").getParentFile();
        // Broken JSON already fails when the plug-in is applied, before any variant exists.
        GradleException e = assertThrows(GradleException.class, () -> applied(dir, true));
        assertTrue(e.getMessage().startsWith("ERROR: Failed to parse the AGConnect-Config file as JSON: "));
    }

    @Test
    public void leavesAreNamedByPathAndArraysKeptAsText() throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parse(write("{\"old\":\"x\"}"));
        // Parsing again drops the earlier leaves, so "/old" reads "". Numbers and null become
        // text, a multi-element array stays as its JSON text, and a one-element array gives its
        // single value.
        parser.parse(write("{\"a\":{\"b\":\"x\",\"n\":5},\"list\":[1,2],\"one\":[\"y\"],\"none\":null}"));
        assertEquals(Map.of("/a/b", "x", "/a/n", "5", "/list", "[1,2]", "/one", "y", "/none", "null"),
                parser.getMappingValues());
        assertEquals("x", parser.getValue("/a/b"));
        assertEquals("", parser.getValue("/old"));
        // A resValue name is "agc_" plus 64 hex characters, i.e. 32 bytes, derived from the path.
        assertTrue(ConfigParser.toName("/a/b").matches("agc_[0-9a-f]{64}"));
    }

    @Test
    public void seededKeyPartsRepeatButCiphertextsDoNot() throws Exception {
        Map<String, ClassField> plain = Map.of("agc_x", ClassFields.newString("agc_x", "secret"));
        Map<String, ClassField> first = SecurityConfig.encrypt(plain, "seed");
        Map<String, ClassField> second = SecurityConfig.encrypt(plain, "seed");
        List<String> parts = new ArrayList<>();
        for (String name : first.keySet()) {
            if (!name.equals("agc_x")) {
                // With the same seed every key part repeats, yet the encrypted value differs
                // between runs.
                assertEquals(first.get(name).getValue(), second.get(name).getValue());
                parts.add(first.get(name).getValue());
            }
        }
        assertNotEquals(first.get("agc_x").getValue(), second.get("agc_x").getValue());
        // each seeded part is a 16-char slice of the seed's SHA-256 hex, taken as bytes
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("seed".getBytes(StandardCharsets.UTF_8))) {
            sha.append(String.format("%02x", b));
        }
        StringBuilder rx = new StringBuilder();
        for (byte b : sha.substring(0, 16).getBytes(StandardCharsets.UTF_8)) {
            rx.append(String.format("%02x", b));
        }
        assertTrue(parts.contains(rx.toString()));
        // with no seed the parts are fresh random bytes
        Map<String, ClassField> unseeded = SecurityConfig.encrypt(plain, "");
        // An empty seed shares no part with the seeded run.
        assertTrue(parts.stream().noneMatch(part -> unseeded.values().stream()
                .anyMatch(f -> f.getValue().equals(part))));
    }

    /**
     * The gateway url fails with 503 while backurl works, and the collector list is ", "-separated
     * with the failing entry first. A success therefore shows the client moved on to the working
     * address.
     */
    private Map<String, String> credentials(String secret) {
        Map<String, String> values = new HashMap<>();
        values.put("/client/app_id", "1001");
        values.put("/client/client_id", "c7");
        values.put("/client/client_secret", secret);
        values.put("/agcgw/url", base + "/down");
        values.put("/agcgw/backurl", base);
        values.put("/service/analytics/collector_url", base + "/down, " + base);
        return values;
    }

    // B2 client token and uploads
    @Test
    public void tokenAndUploadsGoToTheServer() throws Exception {
        Map<String, String> values = credentials("s3cret");
        // Token exchange succeeds although the primary gateway answers 503.
        String token = UploadBackend.getClientToken(values);
        assertEquals("token-1001-c7", token);

        File mapping = tmp.newFile("mapping.txt");
        Files.write(mapping.toPath(), "a.B -> x".getBytes(StandardCharsets.UTF_8));
        // Mapping uploads send type 1 and symbol uploads type 0. Both carry the version, the ids
        // and a Bearer header, with the raw file contents as the body.
        assertEquals("mapping.txt type 1 v2.1 1001/c7 Bearer token-1001-c7: a.B -> x",
                UploadBackend.uploadMapping(values, "2.1", token, mapping).getMessage());
        assertEquals("mapping.txt type 0 v2.1 1001/c7 Bearer token-1001-c7: a.B -> x",
                UploadBackend.uploadSymbol(values, "2.1", token, mapping).getMessage());
    }

    @Test
    public void serverErrorsGiveNull() throws Exception {
        // A wrong secret gets 401 and yields null.
        assertNull(UploadBackend.getClientToken(credentials("wrong")));
        Map<String, String> values = credentials("s3cret");
        values.put("/service/analytics/collector_url", base + "/down");
        // When every collector URL fails, the upload yields null.
        assertNull(UploadBackend.uploadSymbol(values, "2.1", "t", tmp.newFile("symbols.so")));
    }

    // B2 recorder logs to the project
    @Test
    public void recorderWritesToTheProjectLogger() {
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The recorder writes to the logger named after Project. Parent handlers are cut so lines
        // reach only this list, and everything is reset in finally so other tests keep normal
        // logging.
        Logger log = Logger.getLogger(Project.class.getName());
        log.setLevel(Level.ALL);
        log.setUseParentHandlers(false);
        log.addHandler(handler);
        try {
            AgcpRecorder recorder = new AgcpRecorder(new Project(tmp.getRoot()));
            recorder.debug("d");
            recorder.info("i");
            recorder.warn("w");
            recorder.error(null);
            new AgcpRecorder(null).error("dropped");
            // debug logs FINE without a prefix. info and warn both log at WARNING, tagged "--I- "
            // and "--W- ", and error logs SEVERE with "--E- ". A null message prints "null
            // object", and a recorder with no project logs nothing.
            assertEquals(List.of("FINE d", "WARNING --I- i", "WARNING --W- w", "SEVERE --E- null object"), lines);
        } finally {
            log.removeHandler(handler);
            log.setUseParentHandlers(true);
            log.setLevel(null);
        }
    }
}
