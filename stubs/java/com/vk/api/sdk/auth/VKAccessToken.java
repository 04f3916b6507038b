// Stand-in for the VK Android SDK: the signed-in user's access token.
package com.vk.api.sdk.auth;

public class VKAccessToken {
    private final String accessToken;
    private final int userId;

    public VKAccessToken(String accessToken, int userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getUserId() {
        return userId;
    }
}
