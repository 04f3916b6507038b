/*
 * Sets up the Facebook SDK once per process from the FACEBOOK_APP_ID config and reports the
 * plugin. Debug mode and app-event logging are applied on every call that has an activity, even
 * when the SDK was already initialized.
 */
package com.fenvitix.common;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class FacebookUtil {
    static public final String FACEBOOK_APP_ID = "FACEBOOK_APP_ID";
    static public final int FACEBOOK_CHANNELID = 4;

    static public final String FACEBOOK_CHANNEL = "Facebook";
    static public final String FACEBOOK_PLUGIN = "INTLFacebook";

    static public final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    static public void initialize(final String seqID) {
        if (INTLSDK.getActivity() == null) {
            INTLLog.w("[ " + seqID + "] must execute INTLSDK.initialize() first !!!");
            return;
        }

        if (!FacebookSdk.isInitialized()) {
            // A missing config gives an empty app id, which is still passed on.
            String app_id = INTLConfig.getConfig(FACEBOOK_APP_ID, "");
            INTLLog.i("[ " + seqID + " ] facebook app id : " + app_id);
            FacebookSdk.setApplicationId(app_id);
            // The id is set before sdkInitialize so that initialization sees it; the application
            // context is used rather than the activity.
            FacebookSdk.sdkInitialize(INTLSDK.getActivity().getApplicationContext());
        } else {
            INTLLog.w("[ " + seqID + " ] Facebook has init, not need to init again");
        }

        // Follows the Facebook channel's debug setting and defaults to false.
        FacebookSdk.setIsDebugEnabled(IT.getDebugMode(FACEBOOK_CHANNEL, false));
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        IT.reportPlugin("INTLFacebook", "1.17.04.867", "Facebook", FacebookSdk.getSdkVersion(), seqID);
    }

    static public String getSDKVersion(final String seqID) {
        String sdkVersion = FacebookSdk.getSdkVersion();
        // Logs the library's version string at error level and returns it.
        INTLLog.e("[ " + seqID + " ] sdkVersion : " + sdkVersion);
        return sdkVersion;
    }
}
