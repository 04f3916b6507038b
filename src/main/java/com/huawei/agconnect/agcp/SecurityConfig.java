/*
 * Encrypts each config resource value with AES/CBC under a key built from four 16-byte components,
 * and stores those components, hex-encoded, as extra string resources under fixed names. encrypt
 * draws the components with getRandom, passes them to Keys.buildAesKey, then runs encryptAes128 on
 * each value. The result is a TreeMap sorted by resource name, holding both the component entries
 * and the encrypted values.
 */
package com.huawei.agconnect.agcp;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;
import com.google.common.collect.Maps;
import com.huawei.agconnect.config.impl.Hex;
import com.huawei.agconnect.config.impl.Keys;
import com.huawei.agconnect.config.impl.SHA;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

class SecurityConfig {

    /**
     * Each constant's ordinal selects a 16-character slice of the seed hash in getRandom, so four
     * constants in this order cover all 64 hex characters; reordering them changes every derived
     * component.
     */
    enum Type {
        RX, RY, RZ, SL
    }

    /**
     * Fixed resource names under which the four hex-encoded components are stored, sharing the
     * agc_ prefix of ConfigParser names.
     */
    private static final String RX_NAME = "agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F";

    private static final String RY_NAME = "agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA";

    private static final String RZ_NAME = "agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767";

    private static final String SL_NAME = "agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC";

    static Map<String, ClassField> encrypt(Map<String, ClassField> resValues, String encryptComponent)
            throws UnsupportedEncodingException, GeneralSecurityException {
        Map<String, ClassField> outResValues = Maps.newTreeMap();
        byte[] rx = getRandom(encryptComponent, Type.RX);
        byte[] ry = getRandom(encryptComponent, Type.RY);
        byte[] rz = getRandom(encryptComponent, Type.RZ);
        byte[] sl = getRandom(encryptComponent, Type.SL);
        outResValues.put(RX_NAME,
                ClassFields.newString(RX_NAME, Hex.encodeHexString(rx))); // RXHEX
        outResValues.put(RY_NAME,
                ClassFields.newString(RY_NAME, Hex.encodeHexString(ry))); // RYHEX
        outResValues.put(RZ_NAME,
                ClassFields.newString(RZ_NAME, Hex.encodeHexString(rz))); // RZHEX
        outResValues.put(SL_NAME, ClassFields.newString(SL_NAME, Hex.encodeHexString(sl)));// SLHEX

        // Calculate AES key.
        SecretKey key = Keys.buildAesKey(rx, ry, rz, sl);

        // Encrypt config values.
        for (Map.Entry<String, ClassField> entry : resValues.entrySet()) {
            ClassField cf = entry.getValue();
            String cipherHex = Hex.encodeHexString(encryptAes128(key, cf.getValue().getBytes("UTF-8")));
            // Key, type and name are kept; only the value becomes the hex of its encrypted UTF-8
            // bytes.
            outResValues.put(entry.getKey(), new ClassFieldImpl(cf.getType(), cf.getName(), cipherHex));
        }
        return outResValues;
    }

    private static byte[] encryptAes128(SecretKey key, byte[] text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is passed, so the CBC cipher generates a random one, which is read back below and
        // stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] cipherText = cipher.doFinal(text);
        byte[] iv = cipher.getIV();
        if (iv == null) {
            throw new GeneralSecurityException("Fail to receive IV.");
        }
        // The layout is one leading zero byte, then the IV, then the ciphertext; a 5-byte value
        // pads to one 16-byte block, giving 1 + 16 + 16 = 33 bytes, or 66 hex characters once
        // encoded.
        byte[] cipherTextWithIV = new byte[1 + iv.length + cipherText.length];
        cipherTextWithIV[0] = 0;

        System.arraycopy(iv, 0, cipherTextWithIV, 1, iv.length);
        System.arraycopy(cipherText, 0, cipherTextWithIV, 1 + iv.length, cipherText.length);
        return cipherTextWithIV;
    }

    private static byte[] getSecureRandom(int size) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] getRandom(String encryptSeed, Type type) {
        // A null or empty seed yields 16 bytes from a fresh SecureRandom, different on every
        // build.
        if (encryptSeed == null || "".equals(encryptSeed)) {
            return getSecureRandom(16);
        }
        byte[] bytes = new byte[16];
        try {
            String sha256Code = Hex.encodeHexString(SHA.sha256(encryptSeed.getBytes("UTF-8")));
            if (sha256Code.length() == 64) {
                // Otherwise the 64-character hex digest is cut into four 16-character slices by
                // ordinal (RX takes 0-16, RY 16-32, RZ 32-48 and SL 48-64), and the slice's ASCII
                // hex characters themselves become the 16 bytes.
                bytes = sha256Code.substring(type.ordinal() * 16, type.ordinal() * 16 + 16).getBytes("UTF-8");
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            bytes = new byte[16];
        }
        return bytes;
    }
}
