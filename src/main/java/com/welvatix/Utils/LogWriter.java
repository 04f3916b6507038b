/*
 * Sends info-level lines to the Android log under the fixed SGame tag.
 */
package com.welvatix.Utils;

import android.util.Log;

/**
 * The game screen's log: every line goes to the Android log under one tag.
 */
public class LogWriter {
	public static final String TAG = "SGame";

	public static void writeLog(String msg) {
		Log.i(TAG, msg);
	}
}
