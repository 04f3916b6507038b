// Stand-in for the AppGallery Connect config library: builds a 128-bit AES key from four key parts
// (this stand-in's own scheme: PBKDF2-HMAC-SHA256 over the hex of rx^ry^rz, salted with sl).
package com.huawei.agconnect.config.impl;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Keys {
    private static final int ITERATIONS = 10000;

    private Keys() {
    }

    public static SecretKey buildAesKey(byte[] rx, byte[] ry, byte[] rz, byte[] sl)
            throws GeneralSecurityException {
        byte[] mixed = new byte[Math.min(rx.length, Math.min(ry.length, rz.length))];
        for (int i = 0; i < mixed.length; i++) {
            mixed[i] = (byte) (rx[i] ^ ry[i] ^ rz[i]);
        }
        PBEKeySpec spec = new PBEKeySpec(Hex.encodeHexString(mixed).toCharArray(), sl, ITERATIONS, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
