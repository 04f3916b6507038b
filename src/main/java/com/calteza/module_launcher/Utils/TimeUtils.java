/*
 * Eagerly created singleton: recordAppStartTime stores a SystemClock.elapsedRealtime reading. Each
 * recordAndPrintAppElapsedTime stores the current reading minus that one under a name and logs it,
 * and recording a name again overwrites its value.
 */
package com.calteza.module_launcher.Utils;

import android.os.SystemClock;

import bq.launcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Elapsed times since the app started, by name, logged through the launcher logger.
 */
public class TimeUtils {
    private static final TimeUtils instance = new TimeUtils();

    private long appStartTime;
    private final Map<String, Long> elapsed = new HashMap<>();

    public static TimeUtils getInstance() {
        return instance;
    }

    public void recordAppStartTime() {
        appStartTime = SystemClock.elapsedRealtime();
    }

    public synchronized void recordAndPrintAppElapsedTime(String name) {
        // elapsedRealtime counts through deep sleep; without an earlier recordAppStartTime the
        // start is 0, so the stored value is simply time since boot.
        elapsed.put(name, SystemClock.elapsedRealtime() - appStartTime);
        printElapsedTime(name);
    }

    public synchronized void printElapsedTime(String name) {
        Long ms = elapsed.get(name);
        if (ms != null) {
            launcher.log_i(launcher.profiler, "{}: {} ms after app start", name, ms);
        }
    }
}
