/*
 * Callback that receives a channel's owned purchase receipts, as CTIBaseRestore.getPurchaseList
 * delivers them.
 */
package com.vallera.oversea.newapi.response;

import com.vallera.oversea.data.CTIPayReceipt;

import java.util.List;

public interface IGetPurchaseCallback {
    /** The owned purchases, or null when none could be read. */
    void callback(List<CTIPayReceipt> receipts);
}
