/*
 * Keeps one shared instance that holds the context and application type from the last
 * initCrashsight call, and logs each call.
 */
package com.welvatix.Helper;

import android.content.Context;

import com.welvatix.Utils.LogWriter;

/**
 * Sets up crash reporting for the application type the caller names. No crash reporting service
 * is linked in here, so setting up keeps the application context and type and logs them.
 */
public class CrashSightHelper {
	public enum ApplicationType { HOKGlobal }

	private static final CrashSightHelper instance = new CrashSightHelper();

	public Context context;
	public ApplicationType type;

	public static CrashSightHelper getInstance() {
		return instance;
	}

	public void initCrashsight(Context context, ApplicationType type) {
		// Keeps the application context rather than the caller's context, so an activity passed in
		// is not held by the singleton.
		this.context = context.getApplicationContext();
		this.type = type;
		// The package name is read from the context that was passed in, and a null context throws
		// before anything is logged.
		LogWriter.writeLog("CrashSight init " + type + " " + context.getPackageName());
	}
}
