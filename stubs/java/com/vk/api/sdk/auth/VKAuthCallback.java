// Stand-in for the VK Android SDK: the answer to a login, given by VK.onActivityResult.
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
