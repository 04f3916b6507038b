// Stand-in for the Discord SDK: an OAuth2 login; ClientExchange opens Discord (or the web page)
// with an Intent and trades the code the redirect brings back for a token at the API.
package com.discord.connect;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.discord.connect.auth.Authorization;
import com.discord.connect.auth.OAuth2Request;
import com.discord.connect.auth.Scope;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class DiscordLoginSession {
    protected boolean closed;

    public void close() {
        closed = true;
    }

    /** A login whose token is fetched by the app itself (PKCE, no client secret). */
    public static class ClientExchange extends DiscordLoginSession {
        public interface ExchangeCallback {
            void onError(int code, String msg);

            void onTokenGrant(Authorization authorization);
        }

        private final OAuth2Request request;
        private final String state = random(), verifier = random();

        public ClientExchange(OAuth2Request request) {
            this.request = request;
        }

        /** Opens the consent page: in the Discord app when it is installed, else in the browser. */
        public void login(Activity activity) {
            StringBuilder scopes = new StringBuilder();
            for (Scope scope : request.scopes) {
                scopes.append(scopes.length() == 0 ? "" : " ").append(scope.getKey());
            }
            Uri uri = Uri.parse("https://discord.com/oauth2/authorize").buildUpon()
                    .appendQueryParameter("client_id", String.valueOf(request.clientId))
                    .appendQueryParameter("redirect_uri", request.redirectUri)
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", scopes.toString())
                    .appendQueryParameter("state", state)
                    .appendQueryParameter("code_challenge", sha256(verifier))
                    .appendQueryParameter("code_challenge_method", "S256").build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.getPackageManager().getPackageInfo(Constants.DISCORD_PACKAGE_NAME, 0);
                intent.setPackage(Constants.DISCORD_PACKAGE_NAME);
            } catch (PackageManager.NameNotFoundException e) {
                // no app: the browser shows the page
            }
            activity.startActivity(intent);
        }

        /**
         * Trades the redirect's code for a token off the main thread; the callback runs on the main
         * thread. Throws when this exchange was closed or the redirect is not this login's.
         */
        public void exchangeAndClose(Uri redirect, final ExchangeCallback callback) {
            if (closed) {
                throw new IllegalStateException("exchange already closed");
            }
            final String code = redirect.getQueryParameter("code");
            if (code == null || !state.equals(redirect.getQueryParameter("state"))) {
                throw new IllegalArgumentException("redirect without this login's code: " + redirect);
            }
            close();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Runnable answer;
                    try {
                        String body = "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
                                + "&client_id=" + request.clientId
                                + "&redirect_uri=" + URLEncoder.encode(request.redirectUri, "UTF-8")
                                + "&code_verifier=" + verifier;
                        final Authorization grant = Authorization.fromJson(new JSONObject(DiscordConnect.api(
                                "POST", "/oauth2/token", null, "application/x-www-form-urlencoded", body)));
                        answer = () -> callback.onTokenGrant(grant);
                    } catch (DiscordConnect.ApiException e) {
                        answer = () -> callback.onError(e.code, e.getMessage());
                    } catch (Exception e) {
                        answer = () -> callback.onError(0, e.toString());
                    }
                    new Handler(Looper.getMainLooper()).post(answer);
                }
            }).start();
        }

        private static String random() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }

        private static String sha256(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("US-ASCII"));
                return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
