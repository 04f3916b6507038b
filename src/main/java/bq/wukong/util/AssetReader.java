/*
 * Reads a whole asset file into a byte array, reaching the AssetManager through the process
 * Application that BasicInfo looks up. Returns null when no Application or AssetManager is
 * available, or when opening the asset throws before the buffer is made.
 */
package bq.wukong.util;

import android.app.Application;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

    public static byte[] loadBinaryFileFromAssets(String filePath) {


        Application application = BasicInfo.getApplication();
        if (null == application) {
            return null;
        }
        AssetManager assetManager = application.getAssets();
        if (null == assetManager) {
            return null;
        }


        byte[] buffer = null;
        try {
            InputStream is = assetManager.open(filePath);

            int length = is.available();

            // Buffer size comes from available() on the freshly opened stream; reads until full.
            buffer = new byte[length];

            int off = 0;
            int n;
            // read may return fewer bytes than asked, so the offset advances by each count; e.g.
            // length 10 with reads of 6 then 4 gives off 6, then 10.
            while (off < length && (n = is.read(buffer, off, length - off)) > 0) {
                off += n;
            }

            is.close();


        } catch (IOException e) {

            e.printStackTrace();
        }
        return buffer;
    }
}
