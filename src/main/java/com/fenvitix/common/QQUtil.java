/*
 * Holds the QQ app package name and returns a fixed SDK version string, logging it with the
 * caller's sequence id.
 */
package com.fenvitix.common;

import com.fenvitix.foundation.INTLLog;

public class QQUtil {
    static public final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";

    static public String getSDKVersion(final String seqID) {
        String sdkVersion = "3.5.11.lite";
        INTLLog.e("[ " + seqID + " ] sdkVersion : " + sdkVersion);
        return sdkVersion;
    }

}
