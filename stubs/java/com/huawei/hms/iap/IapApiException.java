// Stand-in for the Huawei IAP SDK: a billing call that failed, with its status code.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {
    private final Status mStatus;

    public IapApiException(int code, String message) {
        super(code + ": " + message);
        mStatus = new Status(code, null);
    }

    public Status getStatus() {
        return mStatus;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
