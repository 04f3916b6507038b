// Stand-in for the AppGallery Connect https library: the collector's JSON answer to an upload.
package com.huawei.agconnect.https;

public class UploadResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}
