// Stand-in for the Huawei IAP SDK: a purchase read from its JSON.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final JSONObject mJson;

    public InAppPurchaseData(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getProductId() {
        return mJson.optString("productId");
    }

    /** 0 when paid. */
    public int getPurchaseState() {
        return mJson.optInt("purchaseState", -1);
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }
}
