/*
 * Initializes the VK SDK with the application context at most once per process and reports the
 * plugin only on that first call. A private flag tracks whether initialization has happened.
 */
package com.fenvitix.common;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.vk.api.sdk.VK;

public class VKUtil {

    static public final String VK_APP_ID = "VK_APP_ID";
    static public final int VK_CHANNELID = 19;

    static public final String VK_CHANNEL = "VK";
    static public final String VK_PLUGIN  = "INTLVK";

    static public final String VK_PACKAGE_NAME = "com.vkontakte.android";

    /**
     * Set only after VK.initialize returns, so a call made without an activity leaves it false and
     * a later call can still initialize.
     */
    private static boolean sdkInitialized = false;

    static public void initialize(String seqID) {
        if( INTLSDK.getActivity() == null ) {
            INTLLog.w("[ " + seqID + "] must execute INTLSDK.initialize() first !!!");
            return;
        }

        if( !sdkInitialized ) {
            VK.initialize(INTLSDK.getActivity().getApplicationContext());
            sdkInitialized = true;
            IT.reportPlugin(VK_PLUGIN, "1.17.04.867", VK_CHANNEL, VK.getApiVersion(), seqID);
        } else {
            INTLLog.w("[ " + seqID + " ] VK has init, not need to init again");
        }
    }

    static public String getSDKVersion(final String seqID) {
        // Uses the same VK.getApiVersion value that initialize sends in the plugin report.
        String sdkVersion = VK.getApiVersion();

        INTLLog.e("[ " + seqID + " ] sdkVersion : " + "sdkVersion" + sdkVersion);

        return sdkVersion;
    }
}
