/*
 * Opens the APK as a zip and returns its file comment, trimmed, as the channel id. IOExceptions
 * from ZipFile reach the caller.
 */
package com.fenvitix.tools.apkchannel.v1;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/** v1-signed APKs carry the channel id as the zip file comment. */
public class ApkExternalInfoTool {
    public static String readChannelId(File apk) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            String comment = zip.getComment();
            // A missing comment gives null. Otherwise leading and trailing whitespace is removed.
            return comment == null ? null : comment.trim();
        }
    }
}
