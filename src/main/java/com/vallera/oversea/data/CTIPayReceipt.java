/*
 * Mutable holder with public fields for the receipt, its signature and the product sku.
 */
package com.vallera.oversea.data;

/** A channel's proof of purchase, handed to the game for delivery. */
public class CTIPayReceipt {
    public String receipt;
    public String receipt_sig;
    public String sku;
}
