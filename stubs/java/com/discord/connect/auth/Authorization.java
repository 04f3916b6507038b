// Stand-in for the Discord SDK: an OAuth2 token grant.
package com.discord.connect.auth;

import org.json.JSONObject;

public class Authorization {
    private final String accessToken, scope, tokenType, refreshToken;
    private final long expiresInSecs;

    public Authorization(String accessToken, String scope, String tokenType, long expiresInSecs, String refreshToken) {
        this.accessToken = accessToken;
        this.scope = scope;
        this.tokenType = tokenType;
        this.expiresInSecs = expiresInSecs;
        this.refreshToken = refreshToken;
    }

    /** The token endpoint's answer. */
    public static Authorization fromJson(JSONObject json) {
        return new Authorization(json.optString("access_token"), json.optString("scope"),
                json.optString("token_type"), json.optLong("expires_in"), json.optString("refresh_token"));
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getScope() {
        return scope;
    }

    public String getTokenType() {
        return tokenType;
    }

    public long getExpiresInSecs() {
        return expiresInSecs;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
