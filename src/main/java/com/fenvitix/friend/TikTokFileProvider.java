package com.fenvitix.friend;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

import java.io.File;

/** The content URIs of the files shared to TikTok (authority: the package plus ".tiktok.provider"). */
public class TikTokFileProvider extends FileProvider {
  /** From Android 7.0 a content Uri, before that a file Uri; null on a null context or any failure. */
  public static Uri getUriFromFile(Context context, File shareFile) {
    Uri uri = null;
    try {
      if (context != null) {
        String authority = INTLSDK.getActivityCur().getPackageName() + ".tiktok.provider";
        INTLLog.d("TikTokFileProvider is : " + authority);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          uri = FileProvider.getUriForFile(context, authority, shareFile);
        } else {
          uri = Uri.fromFile(shareFile);
        }
      } else {
        INTLLog.e("context is  null");
      }
    } catch (Exception e) {
      INTLLog.e(e.getMessage());
    }
    return uri;
  }
}
