/*
 * Restores owned Huawei purchases for the core SDK and consumes them once delivered.
 * getPurchaseList asks APHuaweiHelper for the consumable and subscription owned-purchase results.
 * It flattens both into one list of CTIPayReceipt through the two parsePurchasedList overloads and
 * hands that list, or null, to the caller. postProvide then takes the purchase data strings of
 * delivered items and asks the helper to consume each one. init has no setup of its own and
 * reports 0 at once.
 */
package com.vallera.oversea.business.payhub.huawei;

import android.content.Context;
import android.util.Log;

import com.vallera.comm.CTILog;
import com.vallera.oversea.business.CTIBaseRestore;
import com.vallera.oversea.comm.CTIBase64;
import com.vallera.oversea.data.CTIPayReceipt;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.response.ICTICallback;
import com.vallera.oversea.newapi.response.ICallback;
import com.vallera.oversea.newapi.response.IGetPurchaseCallback;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import java.util.ArrayList;
import java.util.List;

public class CTIRestore extends CTIBaseRestore {
    private static final String TAG = "HuaweiChannel";

    public CTIRestore() {
        super();
    }

    /**
     * Delegates to the base class unchanged, as does dispose below.
     */
    @Override
    public void callbackOut(int result, String msg) {
        super.callbackOut(result, msg);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void init(Context context, ICallback callback) {
        // Nothing needs preparing here, so success (0) is reported immediately. A null callback is
        // only logged.
        if (callback != null) {
            callback.callback(0);
        } else {
            CTILog.e(TAG, "Restore process init, callback null!");
        }
    }

    /**
     * 解析订单列表.
     *
     * @param resultList 解析结果.
     * @param result 原始数据.
     */
    private void parsePurchasedList(
            ArrayList<CTIPayReceipt> resultList, OwnedPurchasesResult result) {
        // Appends usable receipts from one owned-purchase result to resultList. Each early return
        // below leaves the list as it was, so one bad result does not discard receipts already
        // added from the other.
        if (resultList == null) {
            CTILog.e(TAG, "Parse single purchased list, result list null");
            return;
        }

        if (result == null) {
            CTILog.d(TAG, "Parse single purchased list, purchased result null");
            return;
        }

        // Signature i belongs to purchase data i. Any null, empty or size-mismatched pair is
        // therefore skipped as a whole instead of being paired partially.
        List<String> purchasedList = result.getInAppPurchaseDataList();
        List<String> signatureList = result.getInAppSignature();
        if (purchasedList == null) {
            CTILog.e(TAG, "Parse single purchased list, purchased list null!");
            return;
        }

        if (signatureList == null) {
            CTILog.e(TAG, "Parse single purchased list, signature list null!");
            return;
        }

        if (purchasedList.isEmpty()) {
            CTILog.e(TAG, "Parse single purchased list, purchased list empty!");
            return;
        }

        if (signatureList.isEmpty()) {
            CTILog.e(TAG, "Parse single purchased list, signature list empty!");
            return;
        }

        int size1 = signatureList.size();
        CTILog.d(TAG, "Parse single purchased list, signature list size = " + size1);
        int size2 = purchasedList.size();
        CTILog.d(TAG, "Parse single purchased list, purchased list size = " + size2);

        if (size2 != size1) {
            CTILog.e(TAG, "Parse single purchased list, signature list purchased list size not match");
            return;
        }

        // 按位取出对应的订单和签名.
        for (int i = 0; i < size2; i++) {
            String inAppPurchaseData = purchasedList.get(i);
            String InAppSignature = signatureList.get(i);

            CTILog.d(TAG, "Parse single purchase list, purchased data = " + inAppPurchaseData);
            // Parsing the JSON into InAppPurchaseData can throw. Such an entry is logged and
            // skipped, and the loop continues with the next index.
            try {
                InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                int purchaseState = inAppPurchaseDataBean.getPurchaseState();
                CTILog.d(TAG, "Parse single purchase list, purchased state " + purchaseState);
                // 只取可用的购买信息.
                if (purchaseState == 0) {
                    // The receipt holds the raw purchase JSON Base64-encoded from its bytes in the
                    // platform default charset. The signature is kept unchanged, and sku holds the
                    // same raw JSON unencoded.
                    CTIPayReceipt rec = new CTIPayReceipt();
                    rec.receipt = CTIBase64.encode(inAppPurchaseData.getBytes());
                    rec.receipt_sig = InAppSignature;
                    rec.sku = inAppPurchaseData;
                    resultList.add(rec);
                }
            } catch (Throwable e) {
                CTILog.d(
                        TAG,
                        "Parse single purchase list, get token exception = "
                                + Log.getStackTraceString(e));
            }
        }

        if (resultList.isEmpty()) {
            CTILog.e(TAG, "Parse single purchased list, final result list empty");
        } else {
            CTILog.d(TAG, "Parse single purchased list, final result list size = " + resultList.size());
        }
    }

    /**
     * 解析华为回调订单数据(消耗型订单和订阅型订单).
     *
     * @param consumableResult 消耗型订单.
     * @param subscribeResult 订阅类.
     * @return 返回给核心SDK的订单信息.
     */
    private ArrayList<CTIPayReceipt> parsePurchasedList(
            OwnedPurchasesResult consumableResult, OwnedPurchasesResult subscribeResult) {
        // 两个数量都为空则不处理.
        if (consumableResult == null && subscribeResult == null) {
            CTILog.d(
                    TAG, "Parse purchased list, consumable result and subscribe result both null");
            // Returning null rather than an empty list marks that neither result arrived.
            // getPurchaseList passes it on as is.
            return null;
        }

        // 构建返回结果.
        ArrayList<CTIPayReceipt> result = new ArrayList<>();
        // Consumable receipts come first, then subscription receipts. For example, a null
        // consumable result and a subscription result with two entries in states 0 and 1 give a
        // one-element list.
        parsePurchasedList(result, consumableResult);
        parsePurchasedList(result, subscribeResult);
        return result;
    }

    @Override
    public void getPurchaseList(Context context, IGetPurchaseCallback callback) {
        CTILog.e(TAG,"Get huawei purchase list, called!");
        if (callback == null) {
            CTILog.e(TAG, "Get huawei purchase list, callback null!");
            return;
        }

        // A null context is answered with a null list, the same value sent when neither
        // owned-purchase result is available.
        if (context == null) {
            CTILog.e(TAG, "Get huawei purchase list, context null!");
            callback.callback(null);
            return;
        }

        // The helper delivers both results together in onResult, where parsing and reporting to
        // the caller take place.
        APHuaweiHelper.getHuaweiConsumableAndSubscribePurchasedList(
                context,
                new APHuaweiHelper.APHuaweiConsumableAndSubscribePurchasedListCallback() {

                    @Override
                    public void onResult(
                            OwnedPurchasesResult consumableResult,
                            OwnedPurchasesResult subscribeResult) {
                        // 取出可用的订单信息.
                        ArrayList<CTIPayReceipt> result =
                                parsePurchasedList(consumableResult, subscribeResult);
                        CTILog.d(
                                TAG,
                                "Get huawei purchase list, callback core list size = "
                                        + (result == null ? 0 : result.size()));
                        callback.callback(result);
                    }
                });
    }

    /**
     * 构造发货完成回调.
     *
     * @param list 发货完成列表.
     * @param callback 抛给外层的回调.
     */
    @Override
    public void postProvide(List<String> list, ICTICallback callback) {
        CTILog.d(TAG, "Restore post provide called!");
        if (callback == null) {
            CTILog.e(TAG, "Restore post provide, callback null!");
            return;
        }

        // A null or empty list is reported as -1, and nothing is consumed.
        if (list == null || list.size() <= 0){
            CTILog.e(TAG,"Restore post provide, list empty!");
            callback.callback(-1,"Post provide list empty!");
            return;
        }

        // 调用华为消耗接口消耗已发货商品.
        for (String info : list) {
            CTILog.d(TAG,"Restore post provide, try purchased data = " + info);
            // Each string goes to the helper as is, with the application context from CTIPayNewAPI
            // instead of a caller context. Success (0) is reported after every consume has been
            // requested, and their outcomes are not checked here.
            APHuaweiHelper.consumeHuaweiProduct(CTIPayNewAPI.singleton().getApplicationContext(),info);
        }
        callback.callback(0,"Post provide success!");
    }
}
