/*
 * Runs a shell command through a shared instance and returns its combined output as text.
 */
package com.fenvitix.core.device_info;

import com.fenvitix.foundation.INTLLog;

import java.io.InputStream;

/** Runs a shell command on the device (emulator checks) and gives its output. */
public class EmulatorHelper {
    private static final EmulatorHelper INSTANCE = new EmulatorHelper();

    public static EmulatorHelper getSingleInstance() {
        return INSTANCE;
    }

    /** The command's standard output, or "" when it cannot run. */
    public String exec(String command) {
        try {
            // sh -c allows pipes and redirection in the command, and standard error is merged into
            // the output.
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream()) {
                // Reads until the process closes its output; the exit code is never checked.
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (Exception e) {
            INTLLog.e("exec " + command + ": " + e);
            return "";
        }
    }
}
