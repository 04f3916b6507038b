/*
 * Base for one pay channel's purchase. join stores the order as a Model with the UI handler, then
 * runs init and prePay in that order, and the default prePay just posts
 * MSG_PAYCHANNEL_PREPAY_SUCC. Subclasses override pay, postPay, handleActivityResult and
 * isSdkProvide, whose defaults here only log or return false.
 */
package com.vallera.oversea.business.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.vallera.comm.CTILog;
import com.vallera.oversea.comm.MConstants;
import com.vallera.oversea.newapi.params.BillingFlowParams;

import org.json.JSONObject;

/**
 * One pay channel's purchase. The core joins it to the request and the UI handler, then calls
 * prePay; the handler's MConstants messages drive the rest (pay, postPay after delivery).
 */
public abstract class CTIPayBaseChannel {
    private static final String TAG = "PayChannel";

    /**
     * Set only by join. Before that it is null, so prePay would throw NullPointerException.
     */
    protected Handler UIHandler;
    /**
     * Set only by join. init, pay and postPay read it, so they need join to have run first.
     */
    protected Model mModel;

    /** The order this channel pays: the game's request and the bill number. */
    public static class Model {
        private final BillingFlowParams mRequest;
        private final String mBillNo;

        /**
         * Package-private, so outside this package only join creates a Model.
         */
        Model(BillingFlowParams request, String billNo) {
            mRequest = request;
            mBillNo = billNo;
        }

        public BillingFlowParams getRequest() {
            return mRequest;
        }

        public String getBillNo() {
            return mBillNo;
        }
    }

    /** Called by the core: hands over the order and the UI handler, inits, starts prePay. */
    public final void join(BillingFlowParams request, String billNo, Handler uiHandler) {
        mModel = new Model(request, billNo);
        UIHandler = uiHandler;
        init();
        // prePay runs inside join, so its first message is queued before join returns to the
        // caller.
        prePay();
    }

    protected void init() {
        CTILog.d(TAG, "Channel init, product = " + mModel.getRequest().getProductID());
    }

    /** Nothing to look up before paying: prePay succeeds at once. */
    public void prePay() {
        // The message is handled later on the handler's thread, not inside this call.
        UIHandler.sendEmptyMessage(MConstants.MSG_PAYCHANNEL_PREPAY_SUCC);
    }

    public void pay(Activity act, JSONObject presig) {
        CTILog.d(TAG, "Pay, bill = " + mModel.getBillNo());
    }

    public void postPay() {
        CTILog.d(TAG, "Post pay, bill = " + mModel.getBillNo());
    }

    /** Returns whether the result was the channel's; a channel without a purchase screen has none. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller the result was not consumed.
        return false;
    }

    /** Whether the channel's own SDK delivers the goods rather than the game's server. */
    protected boolean isSdkProvide() {
        return false;
    }
}
