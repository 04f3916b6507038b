/*
 * Wraps two Huawei IAP client calls for the Huawei pay channel: consuming a purchase and listing
 * the user's owned purchases. Both methods check their inputs first, then start an asynchronous
 * IAP task and return before it finishes, so results arrive only through the task listeners.
 * consumeHuaweiProduct records its outcome with CTIDataReportManager under the consume-product
 * event. getHuaweiConsumableAndSubscribePurchasedList chains two owned-purchase queries, the
 * second starting only after the first completes, and hands both results to one callback. No state
 * is kept between calls.
 */
package com.vallera.oversea.business.payhub.huawei;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallera.comm.CTILog;
import com.vallera.oversea.comm.CTIBase64;
import com.vallera.oversea.comm.CTIDataReportManager;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.support.api.client.Status;

/**
 * Holds only static methods and is never instantiated here; TAG matches the one in CTIPay, so
 * helper and channel logs share a tag.
 */
class APHuaweiHelper {
//region Members
    private static final String TAG = "HuaweiChannel";
//endregion

//region Methods
    static void consumeHuaweiProduct(Context context, String purchasedData) {
        CTILog.d(TAG, "Consume huawei product!");

        // A null context or empty purchase data returns before any IAP call and writes no data
        // report, so only a request that is actually sent is reported.
        if (context == null) {
            CTILog.e(TAG, "Consume huawei product, context null!");
            return;
        }

        if (TextUtils.isEmpty(purchasedData)) {
            CTILog.e(TAG, "Consume huawei product, purchased data empty!");
            return;
        }

        // The token starts empty so that a parse failure in the try block, which is only logged,
        // falls through to the empty-token check below and ends the method without calling the
        // consume API.
        String purchaseToken = "";
        try {
            InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(
                    purchasedData
            );
            purchaseToken = inAppPurchaseData.getPurchaseToken();
        } catch (Throwable e) {
            CTILog.e(TAG, "Consume huawei product, construct data exception " + Log.getStackTraceString(e));
        }

        if (TextUtils.isEmpty(purchaseToken)) {
            CTILog.e(TAG, "Consume huawei product, purchased token empty!");
            return;
        }

        // 调用消耗型商品的消耗接口
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        // consumeOwnedPurchase runs asynchronously; this method returns at once and the outcome
        // reaches only the success or failure listener below.
        Task<ConsumeOwnedPurchaseResult> task
                = Iap.getIapClient(context).consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                CTILog.d(TAG, "Consume huawei product, success!");

                // Reports the raw purchase JSON and status, for example
                // "product={...}&status=success"; purchasedData is captured from the method
                // parameter.
                CTIDataReportManager.instance().insertData(
                        APHuaweiDataReport.SDK_HUAWEI_WAIFA_CONSUME_PRODUCT,
                        "product=" + purchasedData + "&status=success"
                );
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CTILog.e(TAG, "Consume huawei product, exception = " + Log.getStackTraceString(e));

                // Only an IapApiException carries a status and code worth logging; any other
                // exception has already been logged through its stack trace above.
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException) e;
                    Status status = iapApiException.getStatus();
                    int returnCode = iapApiException.getStatusCode();
                    String msg = iapApiException.getMessage();
                    CTILog.e(TAG, "Consume huawei product, exception code = " + returnCode);
                    CTILog.e(TAG, "Consume huawei product, exception msg = " + msg);
                    CTILog.e(TAG, "Consume huawei product, exception status = " + status);
                }

                // The error field is the Base64 of the stack trace's bytes in the platform default
                // charset, appended after "&status=fail&error=".
                CTIDataReportManager.instance().insertData(
                        APHuaweiDataReport.SDK_HUAWEI_WAIFA_CONSUME_PRODUCT,
                        "product=" + purchasedData + "&status=fail&error="
                                + CTIBase64.encode(Log.getStackTraceString(e).getBytes())
                );
            }
        });
    }

    /**
     * Queries consumable purchases (priceType 0), then subscription purchases (priceType 2), and
     * calls back with both results. A query that fails contributes null in its slot, so the caller
     * can get (result, result), (result, null), (null, result) or (null, null). A null callback
     * means nothing is queried or reported.
     */
    static void getHuaweiConsumableAndSubscribePurchasedList(final Context context, final APHuaweiConsumableAndSubscribePurchasedListCallback callback) {
        if (callback == null) {
            CTILog.e(TAG, "Get huawei consumable and subscribe purchased list, null callback");
            return;
        }

        if (context == null) {
            CTILog.e(TAG, "Get huawei consumable and subscribe purchased list, null context");
            // A null context still answers the callback, with both results null, so the caller
            // gets the same shape as when both queries fail.
            callback.onResult(
                    null,
                    null
            );
            return;
        }

        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        // priceType: 0：消耗型商品，1：非消耗型商品，2：订阅型商品
        ownedPurchasesReq.setPriceType(0);
        Task<OwnedPurchasesResult> task
                = Iap.getIapClient(context).obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(final OwnedPurchasesResult consumableResult) {
                CTILog.d(TAG, "Get huawei purchase list, consumable, success!");

                // The subscription query starts only inside the consumable listener, so the two
                // requests never overlap; consumableResult is final so this inner listener can
                // hand it to the callback.
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                // priceType: 0：消耗型商品，1：非消耗型商品，2：订阅型商品
                ownedPurchasesReq.setPriceType(2);
                Task<OwnedPurchasesResult> task
                        = Iap.getIapClient(context).obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(final OwnedPurchasesResult subscribeResult) {
                        CTILog.d(TAG, "Get huawei purchase list, subscribe, success!");

                        callback.onResult(
                                consumableResult,
                                subscribeResult
                        );
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        CTILog.e(TAG, "Get huawei purchase list, subscribe, exception = " + Log.getStackTraceString(e));

                        // A failed subscription query still passes on the consumable result that
                        // was already obtained.
                        callback.onResult(
                                consumableResult,
                                null
                        );
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CTILog.e(TAG, "Get huawei purchase list, consumable, exception = " + Log.getStackTraceString(e));

                // A failed consumable query does not stop the flow; the subscription query still
                // runs and its result is passed with null in the consumable slot.
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                // priceType: 0：消耗型商品，1：非消耗型商品，2：订阅型商品
                ownedPurchasesReq.setPriceType(2);
                Task<OwnedPurchasesResult> task
                        = Iap.getIapClient(context).obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(final OwnedPurchasesResult subscribeResult) {
                        CTILog.d(TAG, "Get huawei purchase list, subscribe, success!");

                        callback.onResult(
                                null,
                                subscribeResult
                        );
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        CTILog.e(TAG, "Get huawei purchase list, subscribe, exception = " + Log.getStackTraceString(e));

                        // Both queries failed, so the callback gets (null, null), the same as the
                        // null-context case.
                        callback.onResult(
                                null,
                                null
                        );
                    }
                });
            }
        });
    }
//endregion

//region Interfaces
    interface APHuaweiConsumableAndSubscribePurchasedListCallback {
        /**
         * Either argument may be null; each is the raw result of its own query, and its lists are
         * not checked here.
         */
        void onResult(OwnedPurchasesResult consumableResult, OwnedPurchasesResult subscribeResult);
    }
//endregion
}
