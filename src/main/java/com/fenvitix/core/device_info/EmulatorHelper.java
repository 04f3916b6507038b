package com.fenvitix.core.device_info;

import com.fenvitix.foundation.INTLLog;

import java.io.ByteArrayOutputStream;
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
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            process.waitFor();
            return out.toString("UTF-8");
        } catch (Exception e) {
            INTLLog.e("exec " + command + ": " + e);
            return "";
        }
    }
}
