// Stand-in for the Facebook SDK: the SDK's set-up (application id, debug flag, logging behaviours).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** The version this stand-in reports for the SDK it stands for. */
    private static final String SDK_VERSION = "16.0.0";
    private static volatile Context sContext;
    private static volatile String sApplicationId;
    private static volatile boolean sDebugEnabled;
    private static volatile LoggingBehavior sLoggingBehavior;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return sContext != null;
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static synchronized void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void setIsDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    /**
     * Keeps only the last behavior added, unlike the Facebook SDK, which adds each one to a set.
     */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
        sLoggingBehavior = behavior;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
