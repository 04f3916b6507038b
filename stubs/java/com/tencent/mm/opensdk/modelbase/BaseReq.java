// Stand-in for the WeChat OpenSDK: a request to WeChat, written into the Intent that carries it.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;
    private final int mType;

    /** type: 1 login (SendAuth), 2 message (SendMessageToWX). */
    protected BaseReq(int type) {
        mType = type;
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_type", mType);
        bundle.putString("wx_transaction", transaction);
    }
}
