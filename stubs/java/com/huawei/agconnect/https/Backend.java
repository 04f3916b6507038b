// Stand-in for the AppGallery Connect https library: POSTs a request to each of its hosts in turn
// (https:// unless the host names a scheme) and reads the first 2xx answer as JSON; null if none.
package com.huawei.agconnect.https;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class Backend {
    private static final Gson GSON = new Gson();

    private Backend() {
    }

    public static <T> T postJson(ClientTokenRequest request, Class<T> type) {
        byte[] body = GSON.toJson(request).getBytes(StandardCharsets.UTF_8);
        return post(request.hosts, ClientTokenRequest.PATH, "application/json", null, body, type);
    }

    public static <T> T postFile(UploadRequest request, Class<T> type) {
        byte[] body;
        try {
            body = Files.readAllBytes(request.file.toPath());
        } catch (IOException e) {
            return null;
        }
        String path = UploadRequest.PATH + "?type=" + request.type + "&version=" + encode(request.version)
                + "&app_id=" + encode(request.appid) + "&client_id=" + encode(request.clientid)
                + "&file_name=" + encode(request.file.getName());
        return post(request.hosts, path, "application/octet-stream", request.token, body, type);
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static <T> T post(List<String> hosts, String path, String contentType, String authorization,
            byte[] body, Class<T> type) {
        for (String host : hosts) {
            if (host == null || host.trim().isEmpty()) {
                continue;
            }
            String base = host.trim().contains("://") ? host.trim() : "https://" + host.trim();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                if (authorization != null) {
                    connection.setRequestProperty("Authorization", authorization);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                if (connection.getResponseCode() / 100 == 2) {
                    try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        return GSON.fromJson(in, type);
                    }
                }
            } catch (IOException | JsonParseException e) {
                // try the next host
            }
        }
        return null;
    }
}
