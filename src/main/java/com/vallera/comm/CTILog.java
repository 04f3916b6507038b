/*
 * Passes a caller-chosen tag and message straight to android.util.Log at debug or error level.
 */
package com.vallera.comm;

import android.util.Log;

/** Log lines of the pay SDK, tagged by the calling part. */
public class CTILog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
