package com.vallera.oversea.business.payhub.huawei;

/**
 * Event names for data reports. The block under each constant lists the fields that report
 * carries, written as key=value pairs.
 */
class APHuaweiDataReport {
    static final String SDK_HUAWEI_WAIFA_ONACTIVITY_RESULT = "sdk.huawei.waifa.onactivityresult";
    /*
    1.json数据
    event: sdk.huawei.waifa.onactivityresult
    name: "onactivityresult"
    result: "resultCodeWaifa"
    */

    // pay
    static final String SDK_HUAWEI_WAIFA_PAY_RESULT = "sdk.huawei.waifa.pay.result";
    /*
    1.json数据
    event: sdk.huawei.waifa.pay.result
    result: success/fail/cancel/owned
    */

    // consume product
    static final String SDK_HUAWEI_WAIFA_CONSUME_PRODUCT = "sdk.huawei.waifa.consume.product";
    /*
    1. json数据
    event: sdk.huawei.waifa.consume.product
    product: InAppPurchaseData字符串
    status: success/fail
    error: 错误信息
     */
}
