/*
 * Encodes bytes with Android's Base64 and NO_WRAP, so the output never contains line breaks.
 */
package com.vallera.oversea.comm;

import android.util.Base64;

/** Base64 text of receipts and report fields, on one line. */
public class CTIBase64 {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
