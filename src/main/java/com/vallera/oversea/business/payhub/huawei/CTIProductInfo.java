/*
 * Fetches product details from the Huawei in-app purchase service and reports them as one JSON
 * string. The entry point splits the caller's map of product id to type marker into consumable ids
 * and subscription ids. It then fires two asynchronous obtainProductInfo requests. Both requests
 * feed a shared result array and shared completion counters, which the entry point resets before
 * sending. Whichever listener finishes second sends the single callback, and every reply,
 * validation errors included, is built by getRet.
 */
package com.vallera.oversea.business.payhub.huawei;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.vallera.comm.CTILog;
import com.vallera.oversea.api.request.CTIGameRequest;
import com.vallera.oversea.business.IGetProduct;
import com.vallera.oversea.newapi.response.InfoCallback;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 获取华为商品信息类实现 */
public class CTIProductInfo implements IGetProduct {
  private static final String TAG = "HuaweiChannel";
  /**
   * Completion counter shared by both requests, reset by each call. It starts at 1, so the first
   * completion compares 1 with 2 and only increments, and the second compares 2 with 2 and sends
   * the single outward callback.
   */
  private int callbackCount = 1;
  /** Failed requests of the current call; when both fail, the call reports an error. */
  private int failCount = 0;
  /**
   * Number of completions awaited per call. It matches the two requests the entry point always
   * sends, so sending a different number of requests needs this changed too.
   */
  private final int CALLBACK_TIMES = 2;
  /**
   * Values for the "ret" field. "-1" is used only when both requests fail, "-3" for rejected
   * input, and "0" for success, including when only one request succeeded.
   */
  private static final String ERROR_LOCAL = "-1";
  private static final String ERROR_DATA = "-2";
  private static final String ERROR_PARAM = "-3";
  private static final String ERROR_SUCCESS = "0";

  /**
   * Map values that classify each product id. An id whose value matches neither is left out of
   * both requests.
   */
  private static final String ITEM_INDICATOR_TYPE_CONSUMABLE = "inapp";
  private static final String ITEM_INDICATOR_TYPE_SUBSCRIBE = "subs";

  /**
   * Collects products from both the consumable and the subscription responses of one call, and is
   * reported only once both requests have completed.
   */
  private JSONArray jsRes = new JSONArray();

  /**
   * Builds the reply JSON, for example getRet("-3", "Context null!", null) yields
   * {"ret":"-3","msg":"Context null!"}. The productInfo key appears only for non-null skus. A put
   * failure is logged and the partly filled object is still returned.
   */
  private String getRet(String retCode, String retMsg, JSONArray skus) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("ret", retCode);
      obj.put("msg", retMsg);
      if (skus != null) {
        obj.put("productInfo", skus);
      }
    } catch (Throwable e) {
      e.printStackTrace();
      CTILog.e(TAG, "Get ret json, exception = " + Log.getStackTraceString(e));
    }

    String result = obj.toString();
    CTILog.d(TAG, "Get ret json, result = " + result);
    return result;
  }

  /**
   * Empty body, so calls through this Activity overload never invoke the callback.
   */
  @Override
  public void getProductInfo(
      Activity activity, HashMap<String, String> productIdMap, InfoCallback callback) {}

  /**
   * 需要处理订阅商品和消耗型商品.
   *
   * @param context Context.
   * @param sku gameSkus商品信息.
   * @param callback 回调.
   */
  @Override
  public void getProductInfo(
      Context context, HashMap<String, String> sku, InfoCallback callback) {
    // Without a callback there is nowhere to report, so the call ends after logging. Every later
    // rejection reports through the callback instead.
    if (callback == null) {
      CTILog.e(TAG, "Get product info, callback null!");
      return;
    }

    if (context == null) {
      CTILog.e(TAG, "Get product info, activity null!");
      callback.callback(getRet(ERROR_PARAM, "Context null!", null));
      return;
    }

    if (sku == null || sku.size() <= 0) {
      CTILog.e(TAG, "Get product info, product id list empty!");
      callback.callback(getRet(ERROR_PARAM, "product id list empty!", null));
      return;
    }

    ProductInfoReq inappReq = new ProductInfoReq();
    ProductInfoReq subReq = new ProductInfoReq();

    // For {a:inapp, b:subs, c:inapp}, inapps holds a and c in HashMap iteration order and subs
    // holds b. Price type 0 is set on the consumable request and 2 on the subscription request.
    List<String> inapps = getListByTypeFromMap(sku, ITEM_INDICATOR_TYPE_CONSUMABLE);
    if (!inapps.isEmpty()) {
      // 消耗型商品.
      inappReq.setPriceType(0);
      inappReq.setProductIds(inapps);
    } else {
      CTILog.e(TAG, "Get product info, product id has no type indicator!");
    }
    List<String> subs = getListByTypeFromMap(sku, ITEM_INDICATOR_TYPE_SUBSCRIBE);
    if (!subs.isEmpty()) {
      // 订阅型商品.
      subReq.setPriceType(2);
      subReq.setProductIds(subs);
    } else {
      CTILog.e(TAG, "Get product info, product id has no type indicator!");
    }

    // Only when neither type matched is the call rejected. If just one list is empty, its request
    // is still sent below and still counts as one of the two completions.
    if (inapps.isEmpty() && subs.isEmpty()) {
      CTILog.e(TAG, "Get product info, product id has no type indicator!");
      callback.callback(
          getRet(ERROR_PARAM, "Get product info, product id has no type indicator!", null));
      return;
    }

    // Reset must precede the requests, since their listeners update these same fields. Otherwise a
    // stale jsRes would carry products from an earlier call.
    callbackCount = 1;
    failCount = 0;
    jsRes = new JSONArray();
    getProduct(context, callback, inappReq);
    getProduct(context, callback, subReq);
  }

  @Override
  public void clearPurchase(Context context) {
  }

  /**
   * Sends one query through the IAP client for this context. Its listeners merge products into
   * jsRes and advance the shared counters.
   */
  private void getProduct(Context context, InfoCallback callback, ProductInfoReq req) {
    Task<ProductInfoResult> task = Iap.getIapClient(context).obtainProductInfo(req);
    task.addOnSuccessListener(
            new OnSuccessListener<ProductInfoResult>() {

              @Override
              public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> productList = result.getProductInfoList();
                if (productList != null && productList.size() > 0) {
                  CTILog.d(
                      TAG,
                      "Get product info, success, result product list size = " + productList.size());
                } else {
                  CTILog.e(TAG, "Get product info, success, result product list empty!");
                }
                JSONArray array = new JSONArray();
                if (productList != null) {
                  for (ProductInfo info : productList) {
                    CTILog.d(TAG, "Get product info, success, name = " + info.getProductName());
                    CTILog.d(TAG, "Get product info, success, price = " + info.getPrice());
                    CTILog.d(TAG, "Get product info, success, price type = " + info.getPriceType());
                    CTILog.d(TAG, "Get product info, success, currency = " + info.getCurrency());
                    // 构造商品信息.
                    JSONObject item = new JSONObject();
                    // Each product becomes {productId, price, currency, microprice} with values as
                    // returned by the service. A put failure drops only that product.
                    try {
                      item.put("productId", info.getProductId());
                      item.put("price", info.getPrice());
                      item.put("currency", info.getCurrency());
                      item.put("microprice", info.getMicrosPrice());
                      jsRes.put(item);
                    } catch (Throwable e) {
                      e.printStackTrace();
                      CTILog.e(
                          TAG,
                          "Get product info, success, construct json object exception = "
                              + Log.getStackTraceString(e));
                    }
                  }
                }

                // 计数器.
                if (callbackCount++ == CALLBACK_TIMES) {
                  // Success always reports "0" with everything accumulated, even if the other
                  // request failed and added nothing.
                  callback.callback(getRet(ERROR_SUCCESS, "success", jsRes));
                }
              }
            })
        .addOnFailureListener(
            new OnFailureListener() {

              @Override
              public void onFailure(Exception e) {
                CTILog.e(TAG, "Get product info, fail, exception = " + Log.getStackTraceString(e));
                // Only an IapApiException carries a status code. Other exceptions are just logged
                // before being counted.
                if (e instanceof IapApiException) {
                  IapApiException apiException = (IapApiException) e;
                  int returnCode = apiException.getStatusCode();
                  String message = apiException.getMessage();
                  CTILog.d(TAG, "Get product info, fail, status code = " + returnCode);
                  CTILog.d(TAG, "Get product info, fail, message = " + message);
                }

                // A failed request still counts as one completion and reports "0" with whatever
                // the other request added. One type failing therefore does not block the result;
                // both failing reports an error.
                failCount++;
                // For example, if inapp succeeds with 3 products and subs fails, failCount is 1
                // and "0" is sent with 3 products. If both fail, failCount is 2 and "-1" is sent
                // without productInfo.
                if (callbackCount++ == CALLBACK_TIMES) {
                  callback.callback(
                      failCount == CALLBACK_TIMES
                          ? getRet(ERROR_LOCAL, "Get product info failed!", null)
                          : getRet(ERROR_SUCCESS, "success", jsRes));
                }
              }
            });
  }

  @Override
  public void getProductInfo(
      Activity activity, CTIGameRequest ctiGameRequest, InfoCallback infoCallback) {}

  /**
   * 通过指定的type从map中生成list.
   *
   * @param map 商品id和indicator对应表.
   * @param type 指定indicator.
   * @return 匹配到的商品id list.
   */
  private List<String> getListByTypeFromMap(HashMap<String, String> map, String type) {
    // Returns null for a null or empty map, but the entry point rejects those first and so always
    // gets a list. Matching is exact and case-sensitive, and each value must be non-null because
    // equals is called on it.
    if (map == null || map.isEmpty()) {
      return null;
    }

    List<String> list = new ArrayList<>();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      if (entry.getValue().equals(type)) {
        list.add(entry.getKey());
      }
    }
    return list;
  }
}
