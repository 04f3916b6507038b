// Stand-in for the Discord SDK: the authorization kept in the app's shared preferences.
package com.discord.connect;

import android.content.Context;
import android.content.SharedPreferences;

import com.discord.connect.auth.Authorization;

public class DiscordAndroidStorageManager implements StorageManager {
    private final SharedPreferences prefs;

    public DiscordAndroidStorageManager(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public void saveAuthorization(Authorization authorization) {
        prefs.edit().putString("access_token", authorization.getAccessToken()).putString("scope", authorization.getScope())
                .putString("token_type", authorization.getTokenType()).putLong("expires_in", authorization.getExpiresInSecs())
                .putString("refresh_token", authorization.getRefreshToken()).commit();
    }

    @Override
    public Authorization loadAuthorization() {
        String token = prefs.getString("access_token", null);
        if (token == null) {
            return null;
        }
        return new Authorization(token, prefs.getString("scope", ""), prefs.getString("token_type", ""),
                prefs.getLong("expires_in", 0), prefs.getString("refresh_token", ""));
    }

    @Override
    public void clear() {
        prefs.edit().clear().commit();
    }
}
