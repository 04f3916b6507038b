/*
 * Immutable holder of the upload address, album id and user id from the upload-server lookup. The
 * photo itself is then posted to uploadUrl.
 */
package com.fenvitix.friend;

/** VK's answer to photos.getWallUploadServer: where the wall photo is posted. */
public class VKServerUploadInfo {
    public final String uploadUrl;
    public final int albumId;
    public final int userId;

    public VKServerUploadInfo(String uploadUrl, int albumId, int userId) {
        this.uploadUrl = uploadUrl;
        this.albumId = albumId;
        this.userId = userId;
    }
}
