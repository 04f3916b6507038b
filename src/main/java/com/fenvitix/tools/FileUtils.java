/*
 * Holds two separate jobs. One is recursive deletion of a file tree. The other is starting and
 * stopping a single logcat process that writes the device log to files/adblog/adb.log. The process
 * lives in one static field, and both static methods are synchronized on the class, so only one
 * process runs at a time and stop always finds it.
 */
package com.fenvitix.tools;

import android.app.Activity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

import java.io.File;

public class FileUtils {
    /**
     * The running logcat process, or null when none runs. A non-null value blocks a second start.
     */
    private static Process sLogcat;

    /** Deletes the folder (or file) and everything in it; false when something stayed. */
    public boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        // listFiles returns null for a plain file or an unreadable folder, so a file goes straight
        // to delete.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Child results are ignored. A child that stays makes the parent's delete fail, so
                // the false still reaches the top call.
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    /** Starts copying the device log into files/adblog/adb.log (while a login runs). */
    public static synchronized void collectADBlLog() {
        Activity activity = INTLSDK.getActivity();
        // With no activity, or with a process already running, nothing happens.
        if (activity == null || sLogcat != null) {
            return;
        }
        File dir = new File(activity.getFilesDir(), "adblog");
        dir.mkdirs();
        try {
            // If start fails, sLogcat stays null, so a later call can try again.
            sLogcat = new ProcessBuilder("logcat", "-v", "time", "-f", new File(dir, "adb.log").getPath()).start();
        } catch (Exception e) {
            INTLLog.e("collectADBlLog: " + e.getMessage());
        }
    }

    public static synchronized void stopCollectADBlLog() {
        if (sLogcat != null) {
            // Clearing the field lets collectADBlLog start a new process. The log file keeps what
            // was already written.
            sLogcat.destroy();
            sLogcat = null;
        }
    }
}
