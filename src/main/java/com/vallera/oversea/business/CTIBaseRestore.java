/*
 * Abstract base for a channel's restore flow. Subclasses supply init, the purchase listing, and
 * postProvide, which takes a list of strings and reports through ICTICallback. callbackOut and
 * dispose here only log, so a subclass overrides them for real work.
 */
package com.vallera.oversea.business;

import android.content.Context;

import com.vallera.comm.CTILog;
import com.vallera.oversea.newapi.response.ICTICallback;
import com.vallera.oversea.newapi.response.ICallback;
import com.vallera.oversea.newapi.response.IGetPurchaseCallback;

import java.util.List;

/** A channel's restore: read the owned purchases, then close each one the game has delivered. */
public abstract class CTIBaseRestore {
    private static final String TAG = "Restore";

    public abstract void init(Context context, ICallback callback);

    public abstract void getPurchaseList(Context context, IGetPurchaseCallback callback);

    public abstract void postProvide(List<String> list, ICTICallback callback);

    public void callbackOut(int result, String msg) {
        CTILog.d(TAG, "Restore result = " + result + ", msg = " + msg);
    }

    public void dispose() {
        CTILog.d(TAG, "Restore disposed");
    }
}
