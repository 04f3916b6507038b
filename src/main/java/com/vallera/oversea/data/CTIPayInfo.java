/*
 * Mutable holder with one public field, the currency, filled in by a channel.
 */
package com.vallera.oversea.data;

/** What a channel learned about a product before paying. */
public class CTIPayInfo {
    public String currency;
}
