/*
 * Huawei IAP channel built on CTIPayBaseChannel that reports each payment step to the base class's
 * UIHandler as numbered messages. prePay either fetches the product's currency for "save" and "bg"
 * requests or loads the owned subscriptions into the "HwPurchase" shared preference. pay reads
 * that preference to block a product that is already owned, then opens Huawei's purchase screen
 * with request code CODE_HUAWEI_PAY. handleActivityResult turns the screen's return code into a
 * UIHandler message and a data report, and on success stores the purchase JSON in mPurchasedData.
 * postPay consumes that stored purchase through APHuaweiHelper.
 */
package com.vallera.oversea.business.payhub.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.vallera.comm.CTILog;
import com.vallera.oversea.business.pay.CTIPayBaseChannel;
import com.vallera.oversea.comm.CTIBase64;
import com.vallera.oversea.comm.CTICommMethod;
import com.vallera.oversea.comm.CTIDataReportManager;
import com.vallera.oversea.comm.CTISPTools;
import com.vallera.oversea.comm.GlobalData;
import com.vallera.oversea.comm.MConstants;
import com.vallera.oversea.data.CTIPayInfo;
import com.vallera.oversea.data.CTIPayReceipt;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.params.BillingFlowParams;
import com.huawei.hmf.tasks.OnCanceledListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTIPay extends CTIPayBaseChannel {
//region Members
    private static final String TAG = "HuaweiChannel";

    /**
     * Set only by the success branch of handleActivityResult and read by postPay, so postPay
     * consumes whatever purchase was stored last; it stays empty until a purchase succeeds.
     */
    private String mPurchasedData = "";

    /**
     * Tags the product IDs placed in the map in prePay; getListByTypeFromMap keeps only the IDs
     * whose tag equals the requested value.
     */
    private static final String ITEM_INDICATOR_TYPE_CONSUMABLE = "inapp";
    private static final String ITEM_INDICATOR_TYPE_SUBSCRIBE = "subs";

    /**
     * The same code is passed to startResolutionForResult in pay and matched in
     * handleActivityResult; if the two differed, no purchase result would be parsed.
     */
    private static final int CODE_HUAWEI_PAY = 100238;
//endregion

//region Methods
    private void sendMesUIH(int what, int arg1, Object obj) {
        // A message is posted only when UIHandler exists, otherwise it is dropped; arg1 is also
        // stored as a string under "msgErrCode", for example arg1 60051 gives "60051".
        if (UIHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.obj = obj;
            Bundle bInfo = new Bundle();
            bInfo.putString("msgErrCode", String.valueOf(arg1));
            msg.setData(bInfo);
            UIHandler.sendMessage(msg);
        }
    }
//endregion

//region Overrides
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Reported before any check, so every activity result, including ones with other request
        // codes, is recorded with its result code.
        CTIDataReportManager.instance().insertData(
                APHuaweiDataReport.SDK_HUAWEI_WAIFA_ONACTIVITY_RESULT,
                "name=" + "onactivityresult" + "&result=" + resultCode
        );

        CTILog.d(TAG, "On activity result called, request code = " + requestCode);
        CTILog.d(TAG, "On activity result called, result code = " + resultCode);

        // Every return path of this method returns true, whether or not the result was handled.
        Context context = CTIPayNewAPI.singleton().getApplicationContext();
        if (context == null) {
            CTILog.e(TAG, "On activity result called, context null");
            return true;
        }

        // Only results for CODE_HUAWEI_PAY are parsed; any other request code reaches the final
        // return untouched.
        if (requestCode == CODE_HUAWEI_PAY) {
            if (data == null) {
                CTILog.e(TAG, "On activity result, data is null");
                return true;
            }

            PurchaseResultInfo purchasedResultInfo = Iap.getIapClient(
                    context
            ).parsePurchaseResultInfoFromIntent(data);

            CTILog.d(TAG, "On activity result called, purchaseResultInfo.getReturnCode() = " + purchasedResultInfo.getReturnCode());
            // Each return code below posts one UIHandler message and writes one pay-result report;
            // arg1 is the code forwarded to the handler.
            switch(purchasedResultInfo.getReturnCode()) {
                case 0:
                    CTILog.d(TAG, "On activity result, pay success!");
                    String inAppPurchaseData = purchasedResultInfo.getInAppPurchaseData();
                    String inAppDataSignature = purchasedResultInfo.getInAppDataSignature();
                    // Stored so that postPay can consume this purchase after the base class
                    // finishes the pay flow.
                    mPurchasedData = inAppPurchaseData;

                    // 支付成功，处理购买成功
                    CTIPayReceipt rec = new CTIPayReceipt();
                    // The receipt is the Base64 of the purchase JSON, while the signature is
                    // passed on exactly as Huawei returned it.
                    rec.receipt = CTIBase64.encode(inAppPurchaseData.getBytes());
                    rec.receipt_sig = inAppDataSignature;
                    sendMesUIH(
                            3030,
                            0,
                            rec
                    );

                    // data report
                    CTIDataReportManager.instance().insertData(
                            APHuaweiDataReport.SDK_HUAWEI_WAIFA_PAY_RESULT,
                            "result=success"
                    );

                    break;
                // Codes 2902 and 60000 share one path, and both are forwarded with arg1 fixed at
                // 60000.
                case 2902:
                case 60000:
                    CTILog.d(TAG, "On activity result, pay canceled!");
                    // 订单被取消，取消处理
                    sendMesUIH(
                            3017,
                            60000,
                            "User canceled!"
                    );

                    // data report
                    CTIDataReportManager.instance().insertData(
                            APHuaweiDataReport.SDK_HUAWEI_WAIFA_PAY_RESULT,
                            "result=cancel"
                    );

                    break;
                // Posts the same message and report as the owned check in pay, so an owned product
                // is handled the same way whether it is caught before or after the purchase
                // screen.
                case 60051:
                    CTILog.d(TAG, "On activity result, product owned!");
                    // 处理已经拥有的商品
                    sendMesUIH(
                            3031,
                            60051,
                            "Pay failed! You have owned this product!"
                    );

                    // data report
                    CTIDataReportManager.instance().insertData(
                            APHuaweiDataReport.SDK_HUAWEI_WAIFA_PAY_RESULT,
                            "result=owned"
                    );
                    break;
                case -1:
                    CTILog.d(TAG, "On activity result, state failed!");
                    // 支付失败，处理购买失败
                    sendMesUIH(
                            3031,
                            -1,
                            "Pay failed!"
                    );

                    // data report
                    CTIDataReportManager.instance().insertData(
                            APHuaweiDataReport.SDK_HUAWEI_WAIFA_PAY_RESULT,
                            "result=fail"
                    );
                    break;
                // Any other return code is forwarded unchanged as arg1 with message 3033 and is
                // reported as result=cancel.
                default:
                    CTILog.d(TAG, "unknown!");
                    sendMesUIH(
                            3033,
                            purchasedResultInfo.getReturnCode(),
                            "unknown error!"
                    );

                    // data report
                    CTIDataReportManager.instance().insertData(
                            APHuaweiDataReport.SDK_HUAWEI_WAIFA_PAY_RESULT,
                            "result=cancel"
                    );
                    break;
            }

            return true;
        }

        return true;
    }

    @Override
    protected void init() {
        super.init();

        CTILog.d(TAG, "Huawei channel init called!");
    }

    @Override
    public void prePay() {
        // Request types "save" and "bg" go to the product-info lookup for their single product ID
        // tagged as consumable; every other type loads the owned purchase list instead.
        BillingFlowParams request = mModel.getRequest();
        HashMap<String, String> inapp = new HashMap<String, String>();
        if ("save".equals(request.getType()) || "bg".equals(request.getType())){
            inapp.put(request.getProductID(), ITEM_INDICATOR_TYPE_CONSUMABLE);
            getProductInfo(inapp);
        }
        else
            getHwPurchase();

    }

    public void getHwPurchase(){
        // A null context only logs and returns, so no message is posted to UIHandler on this path.
        final Context context = CTIPayNewAPI.singleton().getApplicationContext();
        if (context == null) {
            CTILog.e(TAG, "Get huawei purchase list, context null!");
            return;
        }

        APHuaweiHelper.getHuaweiConsumableAndSubscribePurchasedList(
                context,
                new APHuaweiHelper.APHuaweiConsumableAndSubscribePurchasedListCallback() {
                    @Override
                    public void onResult(OwnedPurchasesResult consumableResult, OwnedPurchasesResult subscribeResult) {
                        // The stored list is cleared before the result is examined, so any early
                        // return below leaves an empty "HwPurchase" rather than the list from an
                        // earlier call.
                        CTISPTools.putString(CTIPayNewAPI.singleton().getApplicationContext(), "HwPurchase", "");

                        if (subscribeResult == null) {
                            CTILog.d(TAG, "Parse single purchased list, purchased result null");

                            UIHandler.sendEmptyMessage(3021);
                            return;
                        }

                        // Only the subscription result is read; consumableResult is not used here.
                        List<String> inAppPurchaseDataList = subscribeResult.getInAppPurchaseDataList();
                        List<String> inAppSignature = subscribeResult.getInAppSignature();
                        if (inAppPurchaseDataList == null) {
                            CTILog.e(TAG, "Parse single purchased list, purchased list null!");
                            UIHandler.sendEmptyMessage(3021);
                            return;
                        }

                        if (inAppSignature == null) {
                            CTILog.e(TAG, "Parse single purchased list, signature list null!");
                            UIHandler.sendEmptyMessage(3021);
                            return;
                        }

                        if (inAppPurchaseDataList.isEmpty()) {
                            CTILog.e(TAG, "Parse single purchased list, purchased list empty!");
                            UIHandler.sendEmptyMessage(3021);
                            return;
                        }

                        if (inAppSignature.isEmpty()) {
                            CTILog.e(TAG, "Parse single purchased list, signature list empty!");
                            UIHandler.sendEmptyMessage(3021);
                            return;
                        }

                        int signatureListSize = inAppSignature.size();
                        CTILog.d(TAG, "Parse single purchased list, signature list size = " + signatureListSize);
                        int purchasedListSize = inAppPurchaseDataList.size();
                        CTILog.d(TAG, "Parse single purchased list, purchased list size = " + purchasedListSize);

                        // Purchase data and signatures are paired by index, so lists of different
                        // sizes abort without storing anything.
                        if (purchasedListSize != signatureListSize) {
                            CTILog.e(TAG, "Parse single purchased list, signature list purchased list size not match");
                            UIHandler.sendEmptyMessage(3021);
                            return;
                        }
                        List<String> purchaseList = new ArrayList<>();
                        for (int i = 0; i < purchasedListSize; ++i) {
                            String purchasedData = inAppPurchaseDataList.get(i);
                            CTILog.d(TAG, "Parse single purchase list, purchased data = " + purchasedData);

                            // An entry that cannot be parsed is logged and skipped; the purchase
                            // state is logged but does not filter entries.
                            try {
                                InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(
                                        purchasedData
                                );

                                int purchasedState = inAppPurchaseData.getPurchaseState();
                                CTILog.d(TAG, "Parse single purchase list, purchased state " + purchasedState);

                                purchaseList.add(inAppPurchaseData.getProductId());
                            } catch (Throwable e) {
                                CTILog.d(TAG, "Parse single purchase list, get token exception = " + Log.getStackTraceString(e));
                            }
                        }

                        // Product IDs are stored comma-joined, for example ["p1", "p2"] becomes
                        // "p1,p2", which pay later splits back on commas.
                        if (!purchaseList.isEmpty()) {
                            String purchStr = TextUtils.join(",",purchaseList);
                            CTISPTools.putString(CTIPayNewAPI.singleton().getApplicationContext(), "HwPurchase", purchStr);
                        }
                        // Message 3021 is posted on every path that reaches the callback, whether
                        // or not a list was stored.
                        UIHandler.sendEmptyMessage(3021);
                    }
                }
        );
    }

    @Override
    public void pay(Activity act, JSONObject presig) {
        super.pay(act, presig);

        CTILog.d(TAG, "Pay called!");

        BillingFlowParams request = mModel.getRequest();
        final String productID = request.getProductID();
        String midasType = request.getType();
        final boolean isAutoPay = request.isAutoPay();

        CTILog.d(TAG, "Pay called, product id = " + productID);
        CTILog.d(TAG, "Pay called, midas type = " + midasType);
        CTILog.d(TAG, "Pay called, is auto pay = " + isAutoPay);

        // Checks against the list saved by getHwPurchase; for example "p1,p2" splits into p1 and
        // p2, so productID "p2" stops here with the owned message and result=owned.
        String productIDs = CTISPTools.getString(CTIPayNewAPI.singleton().getApplicationContext(), "HwPurchase");
        String[] ids = productIDs.split(",");
        for (String temp : ids){
            if (temp.equals(productID)){
                CTILog.d(TAG, "On activity result, product owned!");
                // 处理已经拥有的商品
                sendMesUIH(
                        3031,
                        60051,
                        "Pay failed! You have owned this product!"
                );

                // data report
                CTIDataReportManager.instance().insertData(
                        APHuaweiDataReport.SDK_HUAWEI_WAIFA_PAY_RESULT,
                        "result=owned"
                );
                return;
            }

        }

        // A null presig posts the pay-error message with the string resource ID of the error tip
        // as obj, before any IAP request is made.
        if(presig == null) {
            sendMesUIH(
                    MConstants.MSG_PAYCHANNEL_PAY_ERROR,
                    0,
                    CTICommMethod.getStringId(act, "unipay_pay_error_tip")
            );
            return;
        }

        final String billNo = mModel.getBillNo();
        final String openID = GlobalData.singleton().openID;
        final Activity activity = act;

        CTILog.d(TAG, "Pay called, billNo = " + billNo);
        CTILog.d(TAG, "Pay called, openid = " + openID);

        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productID);
        // 请根据订阅或消耗填入对应的priceType参数
        if(isAutoPay) {
            req.setPriceType(2);
        }
        else {
            req.setPriceType(0);
        }

        // For example billNo "B1" and openID "O1" give "billno=B1&openid=O1"; the payload travels
        // with the purchase to Huawei.
        String developerPayload = "billno=" + billNo + "&openid=" + openID;
        req.setDeveloperPayload(developerPayload);

        CTILog.d(TAG, "Huawei developer payload = " + developerPayload);

        Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                CTILog.d(TAG, "Huawei pay create task success!");

                Status status = result.getStatus();
                // startResolutionForResult opens Huawei's purchase screen, and its outcome comes
                // back through handleActivityResult under CODE_HUAWEI_PAY; without a resolution
                // this listener only logs.
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(activity, CODE_HUAWEI_PAY);
                    } catch (Throwable e) {
                        CTILog.e(TAG, "Huawei pay start resolution exception = " + Log.getStackTraceString(e));
                    }
                } else {
                    CTILog.e(TAG, "Huawei pay create task no resolution!");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // 支付失败
                CTILog.e(TAG, "Huawei pay callback fail! " + Log.getStackTraceString(e));

                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException) e;
                    Status status = iapApiException.getStatus();
                    CTILog.e(TAG, "Huawei pay callback fail, status = " + status);

                    int returnCode = iapApiException.getStatusCode();
                    CTILog.e(TAG, "Huawei pay callback fail, ret code = " + returnCode);
                }

                // Every failure, whether or not it is an IapApiException, posts the same pay-error
                // message with the error-tip string ID.
                sendMesUIH(
                        MConstants.MSG_PAYCHANNEL_PAY_ERROR,
                        0,
                        CTICommMethod.getStringId(activity, "unipay_pay_error_tip")
                );
            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                // 支付取消
                sendMesUIH(
                        MConstants.MSG_PAYCHANNEL_CANCEL,
                        0,
                        CTICommMethod.getStringId(activity, "unipay_pay_error_tip")
                );
            }
        });
    }

    @Override
    public void postPay() {
        // The base postPay runs first, and then the purchase stored by handleActivityResult is
        // consumed; an empty mPurchasedData makes the helper return early.
        super.postPay();

        CTILog.d(TAG, "Post pay, purchase data = " + mPurchasedData);
        APHuaweiHelper.consumeHuaweiProduct(
                CTIPayNewAPI.singleton().getApplicationContext(),
                mPurchasedData
        );
    }

    @Override
    protected boolean isSdkProvide() {
        // Returning true reports to the base class that this channel's SDK is provided.
        return true;
    }
//endregion
    public void getProductInfo(HashMap<String, String> inapp) {
        ProductInfoReq inappReq = new ProductInfoReq();
        ProductInfoReq subsReq = new ProductInfoReq();
        // The list holds only the map keys tagged as consumable, which in prePay is the one
        // requested product ID.
        List<String> inappLst = getListByTypeFromMap(inapp, ITEM_INDICATOR_TYPE_CONSUMABLE);
        if (inappLst.isEmpty()) {
            CTILog.e(TAG, "Get product info, product id has no type indicator!");
            // With no tagged product, the base class's prePay runs instead of a Huawei product
            // query.
            super.prePay();
            return;
        }

        if (!inappLst.isEmpty()) {
            inappReq.setPriceType(0);
            inappReq.setProductIds(inappLst);
            getProduct(inappReq);
        } else {
            CTILog.e(TAG, "Get product info, product id has no type indicator!");
        }
    }
    /**
     * Looks up the products with the IAP client and posts MSG_PAYCHANNEL_PREPAY_SUCC on success,
     * on failure and on a null context, so the prepay step moves on even when no currency is
     * known.
     */
    private void getProduct(ProductInfoReq productInfoReq){
        Context context = CTIPayNewAPI.singleton().getApplicationContext();
        if (context == null) {
            CTILog.e(TAG, "On activity result called, context null");
            // With no context an empty prepay-success message is posted, which carries no
            // CTIPayInfo.
            UIHandler.sendEmptyMessage(MConstants.MSG_PAYCHANNEL_PREPAY_SUCC);
            return;
        }
        Task<ProductInfoResult> task = Iap.getIapClient(context).obtainProductInfo(productInfoReq);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                // Obtain the commodity information sent by the app
                List<ProductInfo> productList = result.getProductInfoList();
                if (productList != null && productList.size() > 0) {
                    CTILog.d(TAG, "Get product info, success, result product list size = " + productList.size());
                }
                else{
                    CTILog.e(TAG, "Get product info, success, result product list empty!");
                }
                JSONArray jsPayItemList=new JSONArray();
                if (productList != null) {
                    for (ProductInfo productInfo : productList) {
                        CTILog.d(TAG, "Get product info, success, currency = " + productInfo.getCurrency());

                        // One prepay-success message is posted for each returned product, carrying
                        // only its currency; jsPayItemList is not filled.
                        CTIPayInfo payInfo = new CTIPayInfo();
                        payInfo.currency = productInfo.getCurrency();//币种
                        sendMesUIH(
                                MConstants.MSG_PAYCHANNEL_PREPAY_SUCC,
                                0,
                                payInfo
                        );
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CTILog.e(TAG, "Get product info, fail, exception = " + Log.getStackTraceString(e));
                // A failed lookup still posts prepay success, with no CTIPayInfo attached.
                UIHandler.sendEmptyMessage(MConstants.MSG_PAYCHANNEL_PREPAY_SUCC);
            }
        });
    }

    /**
     * Returns the keys whose value equals type, for example {"p1":"inapp"} with "inapp" gives
     * ["p1"]; a null or empty map returns null rather than an empty list.
     */
    private List<String> getListByTypeFromMap(HashMap<String, String> inapp, String type) {
        if (inapp == null || inapp.isEmpty()) {
            return null;
        } else {
            List<String> lst = new ArrayList<String>();
            Iterator<Map.Entry<String, String>> iter = inapp.entrySet().iterator();
            Map.Entry<String, String> entry;
            String val;
            while (iter.hasNext()) {
                entry = iter.next();
                val = entry.getValue();
                if (val.equals(type)) {
                    lst.add(entry.getKey());
                }
            }
            return lst;
        }
    }
}
