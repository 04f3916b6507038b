/*
 * Writes bitmaps as PNG files into the app's files/qq_share folder, so they can be shared through
 * this FileProvider, and later deletes that folder. Both methods use INTLSDK.getActivityCur() as
 * the context, so a current activity must exist when either one runs.
 */
package com.fenvitix.qq;

import android.graphics.Bitmap;

import androidx.core.content.FileProvider;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.FileUtils;
import com.fenvitix.tools.IT;

import java.io.File;

/** The files QQ shares read ([app package].QQFileProvider, files/qq_share). */
public class QQFileProvider extends FileProvider {
  /**
   * Bitmap.compress ignores the quality value for PNG, so this setting does not change the saved
   * file.
   */
  private static final int IMAGE_COMPRESSION_QUALITY = 100;
  public static final String SHARE_DIRECTORY = "qq_share";
  public static final String SHARE_IMG_PREFIX = "image";

  /** Saves the image for QQ; a null or recycled bitmap yields null, and nothing is written. */
  public static File saveBitmapToLocal(Bitmap bitmap) {
    if (bitmap == null || bitmap.isRecycled()) {
      INTLLog.w(" saveBitmapToFile invalid bitmap");
      return null;
    }
    // Files are named like "image" plus the current milliseconds plus ".png". A failed write also
    // returns null.
    return IT.saveBitmapToLocal(INTLSDK.getActivityCur(), bitmap, SHARE_DIRECTORY, SHARE_IMG_PREFIX,
        IMAGE_COMPRESSION_QUALITY);
  }

  /** Removes the whole share directory, once QQ no longer needs the files. */
  public static void deletedQQShareFile() {
    // getStoragePath first creates the folder if it is missing, and deleteDir then removes it with
    // its contents. The boolean result is ignored, so files that stay go unreported.
    new FileUtils().deleteDir(IT.getStoragePath(INTLSDK.getActivityCur(), SHARE_DIRECTORY));
  }
}
