// Stand-in for the Huawei IAP SDK: the products found.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
    private final List<ProductInfo> mProducts;

    public ProductInfoResult(List<ProductInfo> products) {
        mProducts = products;
    }

    public List<ProductInfo> getProductInfoList() {
        return mProducts;
    }
}
