// Stand-in for the TikTok open SDK: a login request (PKCE verifier kept here, only its challenge is sent).
package com.tiktok.open.sdk.auth;

import java.util.Map;

public class AuthRequest {
    final String clientKey, scope, redirectUri, codeVerifier, state;

    public AuthRequest(String clientKey, String scope, String redirectUri, String codeVerifier,
                       String state, Map<String, String> extraParams) {
        this.clientKey = clientKey;
        this.scope = scope;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
        this.state = state;
    }
}
