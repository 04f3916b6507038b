/*
 * Eagerly created singleton whose initialize only sets a flag and logs the package name; calling
 * it again logs again and leaves the flag true.
 */
package com.calteza.module_launcher.DCMPS;

import android.content.Context;

import bq.launcher;

public class DCMManager {
    private static final DCMManager instance = new DCMManager();

    private boolean initialized = false;

    public static DCMManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void initialize(Context context) {
        initialized = true;
        launcher.log_i(launcher.common, "DCMManager: initialized for {}", context.getPackageName());
    }
}
