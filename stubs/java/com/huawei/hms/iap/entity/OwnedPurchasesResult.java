// Stand-in for the Huawei IAP SDK: the owned purchases (JSON) and their signatures, paired by index.
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
    private final List<String> mData;
    private final List<String> mSignatures;

    public OwnedPurchasesResult(List<String> data, List<String> signatures) {
        mData = data;
        mSignatures = signatures;
    }

    public List<String> getInAppPurchaseDataList() {
        return mData;
    }

    public List<String> getInAppSignature() {
        return mSignatures;
    }
}
