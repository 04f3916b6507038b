// Stand-in for the SDK's backend: the WeChat QR-login signature service (POST /auth/wechat/signature).
package com.fenvitix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Signs a QR login for the game's WeChat app the way WeChat checks it: SHA-1 (hex) of
 * "appid=..&noncestr=..&sdk_ticket=..&timestamp=..", with a fresh nonce and the current time, and
 * the sdk ticket the backend holds from WeChat. A request without permissions is refused (400).
 */
public class WeChatSignatureServer implements HttpHandler {
    private final HttpServer mServer;
    private final String mAppId;
    private final String mSdkTicket;
    private final SecureRandom mRandom = new SecureRandom();

    /** Listens on 127.0.0.1:port (0: any free port). */
    public WeChatSignatureServer(int port, String appId, String sdkTicket) throws IOException {
        mAppId = appId;
        mSdkTicket = sdkTicket;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/auth/wechat/signature", this);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String sign(String appId, String nonce, String sdkTicket, String timestamp) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(("appid=" + appId + "&noncestr=" + nonce
                + "&sdk_ticket=" + sdkTicket + "&timestamp=" + timestamp).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            if (new JSONObject(new String(in.readAllBytes(), "UTF-8")).optString("permissions").isEmpty()) {
                throw new IllegalArgumentException("no permissions");
            }
            String nonce = Long.toHexString(mRandom.nextLong());
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            answer = new JSONObject().put("app_id", mAppId).put("wx_random", nonce).put("wx_timestamp", timestamp)
                    .put("wx_sig", sign(mAppId, nonce, mSdkTicket, timestamp)).toString();
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
