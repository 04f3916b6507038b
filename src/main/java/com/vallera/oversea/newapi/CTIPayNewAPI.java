/*
 * Singleton that ties the game to one pay channel. init stores the application context and channel
 * name and drops any earlier purchase. create builds a channel class by reflection from that name.
 * pay makes a new CTIPay part, joins it and keeps it as the current channel, which
 * onActivityResult then receives results for. init must come before create or pay.
 */
package com.vallera.oversea.newapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.vallera.oversea.business.pay.CTIPayBaseChannel;
import com.vallera.oversea.newapi.params.BillingFlowParams;

/**
 * The pay core: makes a channel's parts by the channel's name (classes CTIPay, CTIProductInfo,
 * CTIRestore in package business.payhub.<name>), joins the purchase to the game and forwards the
 * game activity's results to it.
 */
public class CTIPayNewAPI {
    private static final CTIPayNewAPI sInstance = new CTIPayNewAPI();
    private Context mContext;
    private String mChannel;
    /**
     * The newest purchase: replaced by each pay call and cleared by init.
     */
    private CTIPayBaseChannel mPayChannel;

    public static CTIPayNewAPI singleton() {
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    /** channel: e.g. "huawei". */
    public void init(Context context, String channel) {
        // Keeping the application context means no activity is held past its lifetime.
        mContext = context.getApplicationContext();
        mChannel = channel;
        mPayChannel = null;
    }

    /** A new instance of the channel's part, e.g. create("CTIProductInfo"). */
    @SuppressWarnings("unchecked")
    public <T> T create(String part) {
        // Example: channel "huawei" with part "CTIPay" names
        // com.vallera.oversea.business.payhub.huawei.CTIPay. Before init, the channel is null and
        // the name contains "null".
        String name = "com.vallera.oversea.business.payhub." + mChannel + "." + part;
        try {
            // The class needs a no-argument constructor. The cast is unchecked, so a wrong type
            // only fails with ClassCastException where the result is assigned, as in pay.
            return (T) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class or constructor becomes an IllegalStateException that names the
            // class.
            throw new IllegalStateException("No pay channel part " + name, e);
        }
    }

    /** Starts a purchase: the UI handler gets the channel's messages, prePay's first (3021). */
    public CTIPayBaseChannel pay(BillingFlowParams request, String billNo, Handler uiHandler) {
        // Each call replaces the earlier channel, so only the newest purchase receives forwarded
        // activity results.
        mPayChannel = create("CTIPay");
        mPayChannel.join(request, billNo, uiHandler);
        return mPayChannel;
    }

    /** To be called from the game activity's onActivityResult. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no purchase has started since init.
        return mPayChannel != null && mPayChannel.handleActivityResult(requestCode, resultCode, data);
    }
}
