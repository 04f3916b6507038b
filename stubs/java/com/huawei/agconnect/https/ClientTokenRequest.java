// Stand-in for the AppGallery Connect https library: the client-credentials token request; the
// non-transient fields are its JSON body.
package com.huawei.agconnect.https;

import java.util.List;

public class ClientTokenRequest {
    static final String PATH = "/oauth2/v1/token";

    private String app_id;
    private String client_id;
    private String client_secret;
    transient List<String> hosts;

    public void setApp_id(String appId) {
        this.app_id = appId;
    }

    public void setClient_id(String clientId) {
        this.client_id = clientId;
    }

    public void setClient_secret(String clientSecret) {
        this.client_secret = clientSecret;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
}
