/*
 * Reads and writes booleans in one private SharedPreferences file, which preferences() opens on
 * each call.
 */
package com.fenvitix.tools;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own shared preferences file. */
public class PreferencesUtils {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("intl_sdk_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply saves to disk in the background, and a read in the same process sees the new value
        // at once.
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
