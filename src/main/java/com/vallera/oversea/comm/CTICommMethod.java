/*
 * Resolves a string resource by name at run time, in the app's own package, for names not known at
 * compile time.
 */
package com.vallera.oversea.comm;

import android.content.Context;

public class CTICommMethod {
    /** The id of the app's string resource with this name, 0 when there is none. */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
