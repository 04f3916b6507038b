// Stand-in for the Huawei IAP SDK: the device's billing service, its store kept in preferences.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Products and the purchase screen's answers come from the run or test (putProduct, setAnswer).
 * The screen answers "canceled" unless setAnswer(.., PAID) was called for that product; only then
 * is a purchase owned, until it is consumed.
 */
public class Iap {
    public static final int PAID = 0;
    public static final int FAILED = -1;
    public static final int CANCELED = 60000;
    public static final int OWNED = 60051;

    private static final String PRODUCT = "product/";
    private static final String ANSWER = "answer/";
    private static final String PURCHASE = "owned/";
    private static final String EXTRA_CODE = "returnCode";
    private static final String EXTRA_DATA = "inAppPurchaseData";
    private static final String EXTRA_SIGNATURE = "inAppDataSignature";

    private final Context mContext;
    private final SharedPreferences mStore;

    private Iap(Context context) {
        mContext = context;
        mStore = context.getSharedPreferences("hms_iap", Context.MODE_PRIVATE);
    }

    public static Iap getIapClient(Context context) {
        return new Iap(context);
    }

    /** Run or test: a product of the store (priceType 0 consumable, 2 subscription). */
    public static void putProduct(Context context, String productId, int priceType, String currency, long microsPrice) {
        new Iap(context).mStore.edit()
                .putString(PRODUCT + productId, priceType + "|" + currency + "|" + microsPrice).apply();
    }

    /** Run or test: the purchase screen's next answer for the product; PAID means the player pays. */
    public static void setAnswer(Context context, String productId, int returnCode) {
        new Iap(context).mStore.edit().putInt(ANSWER + productId, returnCode).apply();
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        if (req.getProductIds() == null || req.getProductIds().isEmpty()) {
            return Task.failed(new IapApiException(FAILED, "no product ids"));
        }
        List<ProductInfo> found = new ArrayList<>();
        for (String id : req.getProductIds()) {
            ProductInfo product = product(id);
            if (product != null && product.getPriceType() == req.getPriceType()) {
                found.add(product);
            }
        }
        return Task.succeeded(new ProductInfoResult(found));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        ProductInfo product = product(req.getProductId());
        if (product == null || product.getPriceType() != req.getPriceType()) {
            return Task.failed(new IapApiException(FAILED, "no such product: " + req.getProductId()));
        }
        Intent screen = new Intent(mContext, PurchaseActivity.class)
                .putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType())
                .putExtra("developerPayload", req.getDeveloperPayload());
        return Task.succeeded(new PurchaseIntentResult(new Status(PAID, screen)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(data.getIntExtra(EXTRA_CODE, FAILED),
                data.getStringExtra(EXTRA_DATA), data.getStringExtra(EXTRA_SIGNATURE));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (String purchase : owned()) {
            if (parse(purchase).optInt("priceType") == req.getPriceType()) {
                data.add(purchase);
                signatures.add(sign(purchase));
            }
        }
        return Task.succeeded(new OwnedPurchasesResult(data, signatures));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        String key = PURCHASE + req.getPurchaseToken();
        if (!mStore.contains(key)) {
            return Task.failed(new IapApiException(FAILED, "not owned: " + req.getPurchaseToken()));
        }
        mStore.edit().remove(key).apply();
        return Task.succeeded(new ConsumeOwnedPurchaseResult());
    }

    /** The purchase screen's answer to its request (see PurchaseActivity). */
    Intent answer(Intent request) {
        String productId = request.getStringExtra("productId");
        for (String purchase : owned()) {
            if (productId.equals(parse(purchase).optString("productId"))) {
                return new Intent().putExtra(EXTRA_CODE, OWNED);
            }
        }
        int code = mStore.getInt(ANSWER + productId, CANCELED);
        mStore.edit().remove(ANSWER + productId).apply();
        Intent answer = new Intent().putExtra(EXTRA_CODE, code);
        if (code == PAID) {
            Map<String, Object> purchase = new HashMap<>();
            purchase.put("productId", productId);
            purchase.put("priceType", request.getIntExtra("priceType", 0));
            purchase.put("developerPayload", request.getStringExtra("developerPayload"));
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            String data = new JSONObject(purchase).toString();
            mStore.edit().putString(PURCHASE + purchase.get("purchaseToken"), data).apply();
            answer.putExtra(EXTRA_DATA, data).putExtra(EXTRA_SIGNATURE, sign(data));
        }
        return answer;
    }

    private ProductInfo product(String productId) {
        String[] p = mStore.getString(PRODUCT + productId, "").split("\\|");
        return p.length < 3 ? null
                : new ProductInfo(productId, Integer.parseInt(p[0]), p[1], Long.parseLong(p[2]));
    }

    private List<String> owned() {
        List<String> purchases = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mStore.getAll().entrySet()) {
            if (entry.getKey().startsWith(PURCHASE)) {
                purchases.add((String) entry.getValue());
            }
        }
        return purchases;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The service's signature of a purchase: Base64 of its SHA-256. */
    private static String sign(String data) {
        try {
            return Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(data.getBytes()), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
