// Stand-in for the AppGallery Connect https library: a mapping (type 1) or symbol (type 0) file
// upload to the collector hosts.
package com.huawei.agconnect.https;

import java.io.File;
import java.util.List;

public class UploadRequest {
    static final String PATH = "/upload";

    int type;
    List<String> hosts;
    String version;
    String token;
    String appid;
    String clientid;
    File file;

    public void setType(int type) {
        this.type = type;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
