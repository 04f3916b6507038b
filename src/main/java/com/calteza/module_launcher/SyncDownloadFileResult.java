/*
 * Plain mutable holder with no logic; fields default to false and null.
 */
package com.calteza.module_launcher;

/** What a synchronous download hands back: the bytes on success, otherwise the error message. */
public class SyncDownloadFileResult {
    public boolean bSucceed;
    public byte[] downloadedBuffer;
    public String errorMessage;
}
