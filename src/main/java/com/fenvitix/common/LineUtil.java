/*
 * Builds one shared LineApiClient from the LINE_CHANNEL_ID config and reports the plugin with a
 * fixed Line SDK version string. Version checking is a config flag that is on unless it is set
 * otherwise.
 */
package com.fenvitix.common;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;

public class LineUtil {

    static public final String LINE_CHANNEL_APPID = "LINE_CHANNEL_ID";
    static public final int INTL_LINE_CHANNELID = 14;

    static public final String INTL_LINE_CHANNEL = "Line";
    static public final String INTL_LINE_PLUGIN = "INTLLine";

    static public final String LINE_PACKAGE_NAME = "jp.naver.line.android";

    static public final String LINE_CHECK_SDK_VERSION_ENABLE = "LINE_CHECK_SDK_VERSION_ENABLE";

    /**
     * Stays null when the channel id config is empty or initialize has run without an activity, so
     * callers must handle null.
     */
    public static LineApiClient lineApiClient;

    public static String getLineChannelID() {
        return INTLConfig.getConfig(LINE_CHANNEL_APPID, "");
    }

    public static boolean checkSDKVersionIsEnable() {
        // Defaults to true when LINE_CHECK_SDK_VERSION_ENABLE is absent.
        return INTLConfig.getConfig(LINE_CHECK_SDK_VERSION_ENABLE, true);
    }

    /**
     * Returns a fixed version string; if an exception is caught, its message is logged and the
     * empty string is returned.
     */
    static public String getLineSDKVersion(final String seqID) {
        String sdkVersion = "";

        try {
            sdkVersion = "5.6.2";
        } catch (Exception e) {
            INTLLog.e("[ " + seqID + " ] catch exception : " + e.getMessage());
        }

        return sdkVersion;
    }

    static public void initialize(final String seqID) {
        if (INTLSDK.getActivity() == null) {
            INTLLog.e("[ " + seqID + " ]must execute INTLSDK.initialize() first !!!");
            return;
        }

        // Built only once, so later calls skip creation even if the config has changed.
        if (lineApiClient == null) {
            String lineChannelId = getLineChannelID();
            if (EmptyUtils.isEmpty(lineChannelId)) {
                // When the id is empty, the client stays null, but the plugin report below still
                // runs.
                INTLLog.i("[ " + seqID + " ] config LINE_CHANNEL_ID is empty !");
            } else {
                INTLLog.i("[ " + seqID + " ] LINE_CHANNEL_ID is " + lineChannelId);
                lineApiClient = new LineApiClientBuilder(INTLSDK.getActivity(), getLineChannelID())
                        .build();
            }
        }
        // Reported on every call that has an activity, whether or not a client was built.
        IT.reportPlugin(INTL_LINE_PLUGIN, "1.17.04.867", INTL_LINE_CHANNEL,
                getLineSDKVersion(seqID), seqID);
    }

    static public String getSDKVersion(final String seqID) {
        String sdkVersion = getLineSDKVersion(seqID);
        INTLLog.e("[ " + seqID + " ] sdkVersion : " + sdkVersion);
        return sdkVersion;
    }
}
