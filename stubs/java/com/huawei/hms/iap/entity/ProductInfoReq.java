// Stand-in for the Huawei IAP SDK: which products to look up, and of which price type (0 consumable, 2 subscription).
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {
    private int mPriceType;
    private List<String> mProductIds;

    public void setPriceType(int priceType) {
        mPriceType = priceType;
    }

    public int getPriceType() {
        return mPriceType;
    }

    public void setProductIds(List<String> productIds) {
        mProductIds = productIds;
    }

    public List<String> getProductIds() {
        return mProductIds;
    }
}
