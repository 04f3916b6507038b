/*
 * Turns a local file into a content URI that TikTok can read, through a FileProvider whose
 * authority is the current activity's package name plus ".tiktok.provider".
 */
package com.fenvitix.friend;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.fenvitix.api.INTLSDK;

import java.io.File;

/** The content URIs of the files shared to TikTok (authority: the package plus ".tiktok.provider"). */
public class TikTokFileProvider extends FileProvider {
  /** Throws IllegalArgumentException for a file outside res/xml/tiktok_paths.xml. */
  public static Uri getUriFromFile(Context context, File shareFile) {
    // The authority is read from INTLSDK.getActivityCur(), so a call needs a current activity, and
    // the authority must match the provider's manifest entry.
    return getUriForFile(context, INTLSDK.getActivityCur().getPackageName() + ".tiktok.provider", shareFile);
  }
}
