/*
 * Reports the Twitter plugin with empty channel and version fields and reads a version string from
 * the package manager. initialize returns without reporting when INTLSDK has no activity yet.
 */
package com.fenvitix.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class TwitterUtil {

    static public final String TWITTER_CHANNEL      = "INTLTwitter";
    static public final String TWITTER_Pugin = "INTLTwitter";

    static public final String TWITTER_PACKAGE_NAME = "com.twitter.android";

    static public void initialize(final String seqID) {
        if( INTLSDK.getActivity() == null ) {
            INTLLog.w("[ " + seqID + "] must execute INTLSDK.initialize() first !!!");
            return;
        }
        IT.reportPlugin(TWITTER_CHANNEL, "1.17.04.867","",  "", seqID);
    }

    static public String getSDKVersion(final String seqID) {
        String sdkVersion = "";

        try {
            // Looks up the running app's own package, so the result is this app's versionName; on
            // NameNotFoundException the empty string is returned.
            PackageInfo info = INTLSDK.getActivity().getPackageManager().getPackageInfo(
                    INTLSDK.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            sdkVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        INTLLog.e("[ " + seqID + " ] sdkVersion : " + "sdkVersion" + sdkVersion);

        return sdkVersion;
    }
}
