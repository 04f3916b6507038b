/*
 * Thin wrappers over android.util.Log that put every SDK line under the one tag at debug, info,
 * warning or error level.
 */
package com.fenvitix.foundation;

import android.util.Log;

/** The SDK's log, tag "INTL". */
public class INTLLog {
    private static final String TAG = "INTL";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null", so a null argument is logged
        // rather than passed on.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
