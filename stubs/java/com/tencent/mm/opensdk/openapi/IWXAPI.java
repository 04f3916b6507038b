// Stand-in for the WeChat OpenSDK: the app's link to the installed WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean isWXAppInstalled();

    /** The installed WeChat's API level (0 when it is missing). */
    int getWXAppSupportAPI();

    /** Opens WeChat with the request; false when WeChat is missing. */
    boolean sendReq(BaseReq req);

    /** Reads WeChat's answer from the Intent WeChat started and hands it to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
