/*
 * Immutable holder of the server, photo and hash strings, passed on to the save step exactly as
 * they were received.
 */
package com.fenvitix.friend;

/** The upload server's answer to the photo POST, handed on to photos.saveWallPhoto. */
public class VKFileUploadInfo {
    public final String server;
    public final String photo;
    public final String hash;

    public VKFileUploadInfo(String server, String photo, String hash) {
        this.server = server;
        this.photo = photo;
        this.hash = hash;
    }
}
