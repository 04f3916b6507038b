// Stand-in for the AppGallery Connect https library: the token server's JSON answer.
package com.huawei.agconnect.https;

public class ClientTokenResponse {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
