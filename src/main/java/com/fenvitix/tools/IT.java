/*
 * Static helpers shared by the plug-ins. Results travel through onPluginRetCallback to
 * INTLSDK.onPluginRet, and they are logged with a sequence id from createSequenceId so that one
 * request's lines can be matched up. Images are loaded on a worker thread and answered on the main
 * thread. Files are stored under the app's files folder, created on demand. Install checks and the
 * return to the game use the activities held by INTLSDK.
 */
package com.fenvitix.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.foundation.INTLLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The plug-ins' helpers: results, reports, messages, images and files. */
public class IT {
    /**
     * Shared by all threads. incrementAndGet keeps ids distinct within the process even when
     * several are made in the same millisecond.
     */
    private static final AtomicLong sSequence = new AtomicLong();

    /** Every plug-in answer goes through here to the core and on to the host (INTLSDK.Observer). */
    public static void onPluginRetCallback(int observerId, INTLResult result, String seqId) {
        // The result is logged before it is forwarded, so the log shows it even if forwarding
        // fails.
        INTLLog.i("[ " + seqId + " ] observer " + observerId + " : " + result);
        INTLSDK.onPluginRet(observerId, result, seqId);
    }

    /**
     * Only writes the plug-in, its version, the channel and the SDK version to the log; nothing is
     * sent.
     */
    public static void reportPlugin(String plugin, String version, String channel, String sdkVersion, String seqId) {
        INTLLog.i("[ " + seqId + " ] plugin " + plugin + " " + version + ", channel " + channel + ", sdk " + sdkVersion);
    }

    public static void reportLog(String type, String seqId) {
        INTLLog.i("[ " + seqId + " ] report " + type);
    }

    /**
     * Codes without a case get a generic text: 42 gives "Error 42". RET_TIMEOUT must be a
     * compile-time constant different from the other labels, or the switch does not compile.
     */
    public static String getRetMsg(int retCode) {
        switch (retCode) {
            case 0: return "Success";
            case 1: return "Unknown error";
            case 2: return "Cancelled";
            case 3: return "System error";
            case 4: return "Network error";
            case INTLSDK.RET_TIMEOUT: return "Timeout";
            case 7: return "Not supported";
            case 8: return "Empty data";
            case 10: return "Need login";
            case 11: return "Invalid argument";
            case 15: return "App not installed";
            case 9999: return "Third party error";
            default: return "Error " + retCode;
        }
    }

    public static String createSequenceId() {
        // The id is the current time in hex, a dash, then the counter: time 255 ms with counter 3
        // gives "ff-3".
        return Long.toHexString(System.currentTimeMillis()) + "-" + sSequence.incrementAndGet();
    }

    /** [CHANNEL]_DEBUG in INTLConfig.ini. */
    public static boolean getDebugMode(String channel, boolean defaultValue) {
        // Example: channel "twitter" reads the key TWITTER_DEBUG. A null channel throws
        // NullPointerException.
        return INTLConfig.getConfig(channel.toUpperCase() + "_DEBUG", defaultValue);
    }

    /** The key's boolean in a JSON text; false for a missing key or bad JSON. */
    public static boolean getJsonBoolean(String json, String key) {
        try {
            // Malformed JSON makes the constructor throw JSONException, which the catch turns into
            // false.
            return new JSONObject(json).optBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** The app's package name (file provider authorities are built from it). */
    public static String getAppName(Context context) {
        return context.getPackageName();
    }

    public static boolean isAppInstalledNative(String packageName) {
        // Uses INTLSDK.getActivity() rather than a passed context.
        return INTLTools.isAppInstalled(INTLSDK.getActivity(), packageName);
    }

    /**
     * Loads the images at the given paths (files or http(s) addresses) off the main thread; the
     * answer comes on the main thread: onNotify with path -> bitmap, or onResult with 11 for an
     * unreadable path.
     */
    public static void queryBitmap(final INTLInnerCallback<HashMap<String, Bitmap>> callback, final String... paths) {
        // A new plain thread per call, so file and network reads stay off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Bitmap> bitmaps = new HashMap<>();
                INTLResult error = null;
                for (String path : paths) {
                    Bitmap bitmap = null;
                    try (InputStream in = path.startsWith("http://") || path.startsWith("https://")
                            ? new URL(path).openStream() : new java.io.FileInputStream(path)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        INTLLog.w("[ " + callback.mSeqId + " ] queryBitmap " + path + ": " + e);
                    }
                    // decodeStream returns null for data that is not an image, and an exception
                    // also leaves bitmap null. The first failure stops the loop and drops any
                    // bitmaps already loaded. Example: with paths a and b where b fails, only
                    // onResult with code 11 arrives.
                    if (bitmap == null) {
                        // 11 is the code that getRetMsg names "Invalid argument".
                        error = new INTLResult(0, 11, "image not readable: " + path);
                        break;
                    }
                    bitmaps.put(path, bitmap);
                }
                // Copied into a final local so the inner Runnable can capture it.
                final INTLResult failed = error;
                // Posting to the main looper runs exactly one of onNotify or onResult on the UI
                // thread. With no paths at all, onNotify gets an empty map.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failed == null) {
                            callback.onNotify(bitmaps);
                        } else {
                            callback.onResult(failed);
                        }
                    }
                });
            }
        }).start();
    }

    /** files/[dir] of the app, created when missing. */
    public static File getStoragePath(Context context, String dir) {
        File path = new File(context.getFilesDir(), dir);
        // mkdirs does nothing when the folder already exists. The path is returned either way.
        path.mkdirs();
        return path;
    }

    /** Saves the bitmap as [dir]/[prefix][time].png; null when it cannot be written. */
    public static File saveBitmapToLocal(Context context, Bitmap bitmap, String dir, String prefix, int quality) {
        // The name joins the prefix with the current milliseconds, e.g. prefix "image" gives
        // image<millis>.png.
        File file = new File(getStoragePath(context, dir), prefix + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress returning false falls through to the null result.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, quality, out)) {
                return file;
            }
        } catch (Exception e) {
            INTLLog.e("saveBitmapToLocal: " + e.getMessage());
        }
        return null;
    }

    /** Brings the game activity back to the front with the intent's extras, and closes the caller. */
    public static void goBackToMainActivity(Activity from, Intent intent) {
        Activity main = INTLSDK.getActivity();
        if (main != null) {
            // The intent is aimed at the class of the SDK's main activity. CLEAR_TOP with
            // SINGLE_TOP closes the activities above a running instance and hands it the intent
            // through onNewIntent instead of creating a new one.
            intent.setClass(from, main.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            from.startActivity(intent);
        }
        // The caller is finished even when there is no main activity to return to.
        from.finish();
    }
}
