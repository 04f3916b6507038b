/*
 * Lazily created singleton; the system properties are read once, when getInstance first builds it,
 * and the public fields can be overwritten afterwards.
 */
package com.calteza.module_launcher;

/**
 * The launcher's settings. The CCS server address comes from the system properties bq.host and
 * bq.port, and defaults to this machine.
 */
public class LauncherConfig {
    private static LauncherConfig instance;

    public String BqHost = System.getProperty("bq.host", "127.0.0.1");
    /**
     * Integer.getInteger falls back to 8080 when bq.port is missing or not a valid number.
     */
    public int BqPort = Integer.getInteger("bq.port", 8080);
    public boolean UseLauncher = false;

    public static synchronized LauncherConfig getInstance() {
        if (instance == null) {
            instance = new LauncherConfig();
        }
        return instance;
    }
}
