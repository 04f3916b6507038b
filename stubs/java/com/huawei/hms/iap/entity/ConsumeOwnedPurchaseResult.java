// Stand-in for the Huawei IAP SDK: a purchase consumed.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
