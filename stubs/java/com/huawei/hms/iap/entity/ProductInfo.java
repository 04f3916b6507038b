// Stand-in for the Huawei IAP SDK: one product of the store with its price.
package com.huawei.hms.iap.entity;

import java.util.Locale;

public class ProductInfo {
    private final String mProductId;
    private final int mPriceType;
    private final String mCurrency;
    private final long mMicrosPrice;

    public ProductInfo(String productId, int priceType, String currency, long microsPrice) {
        mProductId = productId;
        mPriceType = priceType;
        mCurrency = currency;
        mMicrosPrice = microsPrice;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductName() {
        return mProductId;
    }

    /** The price as shown to the player, e.g. "EUR 0.99". */
    public String getPrice() {
        return String.format(Locale.ROOT, "%s %.2f", mCurrency, mMicrosPrice / 1e6);
    }

    public int getPriceType() {
        return mPriceType;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public long getMicrosPrice() {
        return mMicrosPrice;
    }
}
