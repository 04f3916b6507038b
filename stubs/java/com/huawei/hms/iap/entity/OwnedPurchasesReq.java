// Stand-in for the Huawei IAP SDK: which owned purchases to list, by price type.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int mPriceType;

    public void setPriceType(int priceType) {
        mPriceType = priceType;
    }

    public int getPriceType() {
        return mPriceType;
    }
}
