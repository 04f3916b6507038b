/*
 * Returns a fixed WeChat SDK version string to callers, logging it with their sequence id.
 */
package com.fenvitix.common;

import com.fenvitix.foundation.INTLLog;

/**
 * WeChat 公共方法
 */
public class WeChatUtil {
    static public String getSDKVersion(final String seqID)
    {
        String sdkVersion = "android 6.8.0";

        INTLLog.e("[ " + seqID + " ] sdkVersion : " + "sdkVersion" + sdkVersion);

        return sdkVersion;
    }
}
