// Stand-in for the TikTok open SDK: the answer TikTok sends to the redirect URI.
package com.tiktok.open.sdk.auth;

public class AuthResponse {
    private final String authCode, authError, errorMsg;
    private final int errorCode;

    AuthResponse(String authCode, int errorCode, String authError, String errorMsg) {
        this.authCode = authCode;
        this.errorCode = errorCode;
        this.authError = authError;
        this.errorMsg = errorMsg;
    }

    public String getAuthCode() {
        return authCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAuthError() {
        return authError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
