// Stand-in for the WeChat OpenSDK: a request to WeChat, written into the Intent that carries it.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    /** 1 login (SendAuth), 2 message (SendMessageToWX). */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_type", getType());
        bundle.putString("wx_transaction", transaction);
    }
}
