/*
 * Static pass-through to Context.getPackageName; a null context throws NullPointerException.
 */
package com.calteza.module_launcher.Utils;

import android.content.Context;

public class SystemUtils {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
