/*
 * A FileProvider subclass with static helpers for WhatsApp sharing. getUriFromFile turns a file
 * into a content URI on Android N and later, or a file URI below N. saveBitmapToLocal writes a
 * bitmap into the whatsapp_share directory, and deletedWhatsAppShareFile clears that directory.
 */
package com.fenvitix.friend;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.FileUtils;
import com.fenvitix.tools.IT;

import java.io.File;

public class WhatsAppFileProvider extends FileProvider {
  private static final int IMAGE_COMPRESSION_QUALITY = 100;
  public static final String SHARE_DIRECTORY = "whatsapp_share";
  public static final String SHARE_IMG_PREFIX = "image";

  public static Uri getUriFromFile(Context context, File shareFile) {
    Uri uri = null;

    try {
      if (context != null) {
        // The authority is the package name plus ".provider", not the ".wechat.provider" authority
        // used for WeChat.
        String authority = INTLSDK.getActivityCur().getPackageName() + ".provider";
        INTLLog.d("WhatsAppFileProvider is : " + authority);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          uri = FileProvider.getUriForFile(context, authority, shareFile);
        } else {
          uri = Uri.fromFile(shareFile);
        }
      } else {
        INTLLog.e("context is  null");
      }
    } catch (Exception e) {
      // Any exception, including a file outside the provider's roots, is logged, and null is
      // returned.
      INTLLog.e(e.getMessage());
    }
    return uri;
  }

  /**
   * saveBitmapToFile
   *
   * @param bitmap imageData
   * @return imgFile
   */
  public static File saveBitmapToLocal(Bitmap bitmap) {
    File file;
    // A null or recycled bitmap is rejected and null is returned, so callers must check the
    // result.
    if (bitmap != null && !bitmap.isRecycled()) {
      file =
          IT.saveBitmapToLocal(
              INTLSDK.getActivityCur(),
              bitmap,
              SHARE_DIRECTORY,
              SHARE_IMG_PREFIX,
              IMAGE_COMPRESSION_QUALITY);
    } else {
      INTLLog.w(" saveBitmapToFile invalid bitmap");
      file = null;
    }
    return file;
  }

  public static void deletedWhatsAppShareFile() {
    // 清理上一次的缓存
    new FileUtils().deleteDir(IT.getStoragePath(INTLSDK.getActivityCur(), SHARE_DIRECTORY));
  }
}
