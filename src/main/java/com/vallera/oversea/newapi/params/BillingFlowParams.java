/*
 * Immutable description of one purchase: the order type, the product id and whether it renews
 * automatically. These are set once in the constructor and read through getters;
 * CTIPayBaseChannel.init, for one, logs the product id.
 */
package com.vallera.oversea.newapi.params;

/** What the game buys: order type ("save", "bg", a subscription type), product and auto-renewal. */
public class BillingFlowParams {
    private final String mType;
    private final String mProductID;
    private final boolean mAutoPay;

    public BillingFlowParams(String type, String productID, boolean autoPay) {
        mType = type;
        mProductID = productID;
        mAutoPay = autoPay;
    }

    public String getType() {
        return mType;
    }

    public String getProductID() {
        return mProductID;
    }

    public boolean isAutoPay() {
        return mAutoPay;
    }
}
