/*
 * Loads the ini file lazily on first use and caches it in sValues for the life of the process.
 * getConfig converts the raw string according to the default's runtime type, and getString and the
 * URL helpers are built on top of it.
 */
package com.fenvitix.api.config;

import android.app.Activity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings, read once from assets/INTLConfig.ini of the SDK's activity: "KEY = value"
 * lines; section lines and ';' or '#' comments are skipped. A missing or empty value, or one that
 * does not parse as the default's type, gives the default.
 */
public class INTLConfig {
    private static Map<String, String> sValues;

    /**
     * Synchronized so only one thread parses the file. With no activity yet it returns null and a
     * later call tries again. Once set, the map is never reread, and even a failed read caches
     * what was parsed so far.
     */
    private static synchronized Map<String, String> values() {
        Activity activity = INTLSDK.getActivity();
        if (sValues == null && activity != null) {
            Map<String, String> map = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    activity.getAssets().open("INTLConfig.ini"), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    // eq > 0 drops lines without '=' and lines with an empty key; the split is at
                    // the first '=', so "A = b=c" gives key "A" and value "b=c". A repeated key
                    // keeps its last value.
                    if (eq > 0 && !line.startsWith(";") && !line.startsWith("#")) {
                        map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            } catch (Exception e) {
                INTLLog.e("INTLConfig.ini not read: " + e.getMessage());
            }
            sValues = map;
        }
        return sValues;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getConfig(String key, T defaultValue) {
        Map<String, String> map = values();
        String value = map == null ? null : map.get(key);
        // An unset key and a key written as "KEY =" both give the default.
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            // The conversion follows the default's type, so a null default returns the raw string.
            if (defaultValue instanceof Boolean) {
                // Boolean.valueOf never throws: anything other than "true" in any letter case
                // gives false.
                return (T) Boolean.valueOf(value);
            } else if (defaultValue instanceof Integer) {
                // Values are already trimmed, but "30s" still fails here and the default is
                // returned.
                return (T) Integer.valueOf(value);
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(value);
            } else if (defaultValue instanceof Double) {
                return (T) Double.valueOf(value);
            }
            return (T) value;
        } catch (NumberFormatException e) {
            INTLLog.w("INTLConfig " + key + " is not a number: " + value);
            return defaultValue;
        }
    }

    public static String getString(String key, String defaultValue) {
        return getConfig(key, defaultValue);
    }

    /** The shared web pages' address (JSSDK_COMMON_WEB_DOMAIN_URL) joined with a page path. */
    public static String getJSSDKCommonWebDomainUrl(String path) {
        String domain = getString("JSSDK_COMMON_WEB_DOMAIN_URL", "");
        return domain.endsWith("/") || domain.isEmpty() ? domain + path : domain + "/" + path;
    }

    public static String getTwitterUrl() {
        return getString("TWITTER_WEB_LOGIN_URL", "");
    }
}
