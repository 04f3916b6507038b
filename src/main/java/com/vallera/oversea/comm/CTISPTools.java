/*
 * Stores and reads strings in the private preferences file "cti_pay". Writes use apply, so they
 * are saved in the background while later reads see them at once.
 */
package com.vallera.oversea.comm;

import android.content.Context;

/** Values the pay SDK keeps on the device between runs. */
public class CTISPTools {
    private static final String FILE = "cti_pay";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Returns "" for a key never written. */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, "");
    }
}
