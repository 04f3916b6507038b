// Stand-in for the TikTok open SDK: a share request; TikTok answers to resultActivityFullPath in packageName.
package com.tiktok.open.sdk.share;

import com.tiktok.open.sdk.share.model.MediaContent;

public class ShareRequest {
    final String clientKey, packageName, resultActivityFullPath;
    final MediaContent mediaContent;
    final Format format;

    public ShareRequest(String clientKey, MediaContent mediaContent, Format format, String packageName,
                        String resultActivityFullPath) {
        this.clientKey = clientKey;
        this.mediaContent = mediaContent;
        this.format = format;
        this.packageName = packageName;
        this.resultActivityFullPath = resultActivityFullPath;
    }
}
