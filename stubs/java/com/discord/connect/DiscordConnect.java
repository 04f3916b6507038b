// Stand-in for the Discord SDK: the connection to Discord for one authorized user; its answers come
// from the Discord API at the address in the system property discord.api (a run or test sets it).
package com.discord.connect;

import com.discord.connect.auth.Authorization;
import com.discord.connect.jni.RelationshipsManager;
import com.discord.connect.managers.ActivitiesManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DiscordConnect {
    /** The SDK's callbacks; each does nothing unless overridden. */
    public static class EventHandler {
        public void onConnected() {
        }

        public void onConnectFailed(String description) {
        }

        public void onActivitySet() {
        }

        public void onActivitySetFailed(String description) {
        }

        public void onActivityCleared() {
        }

        public void onActionJoin(String secret) {
        }
    }

    /** An API answer other than 2xx (code 0: no answer at all). */
    public static class ApiException extends IOException {
        public final int code;

        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Set by a run or test: connectSync then answers no connection, without throwing. */
    public static boolean answerNoConnection;

    private final RelationshipsManager relationshipsManager;
    private final ActivitiesManager activitiesManager;

    private DiscordConnect(String token, EventHandler handler) {
        relationshipsManager = new RelationshipsManager(token);
        activitiesManager = new ActivitiesManager(token, handler);
    }

    /** The real SDK loads its native library here; the stand-in has nothing to load. */
    public static void initialize() {
    }

    /** Connects with the saved authorization; throws when none is saved. */
    public static DiscordConnect connectSync(StorageManager storage, EventHandler handler) {
        if (answerNoConnection) {
            return null;
        }
        Authorization authorization = storage.loadAuthorization();
        if (authorization == null) {
            handler.onConnectFailed("not authorized");
            throw new IllegalStateException("Discord: no saved authorization");
        }
        DiscordConnect connect = new DiscordConnect(authorization.getAccessToken(), handler);
        handler.onConnected();
        return connect;
    }

    public RelationshipsManager getRelationshipsManager() {
        return relationshipsManager;
    }

    public ActivitiesManager getActivitiesManager() {
        return activitiesManager;
    }

    public void close() {
        activitiesManager.close();
    }

    /** One API call: the answer's text ("" for none); a bearer token when token is not null. */
    public static String api(String method, String path, String token, String contentType, String body) throws ApiException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("discord.api", "https://discord.com/api") + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                in.close();
            }
            if (code >= 300) {
                throw new ApiException(code, text.toString("UTF-8"));
            }
            return text.toString("UTF-8");
        } catch (ApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiException(0, e.toString());
        }
    }
}
