/*
 * encrypt gives AES/CBC ciphertext with PKCS5 padding under the fixed key and IV, and bytesToHex
 * prints it as lowercase hex. A short uid such as "user1" pads to one 16-byte block, which prints
 * as 32 hex digits.
 */
package com.renrenix.letrasdeflamenco.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the key and IV the server shares, giving the code sent with each request.
 */
public class MCrypt {

    private static final String iv = "fedcba9876543210";
    private static final String key = "0123456789abcdef";

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // %02x turns a negative byte into its unsigned value, so (byte)0xAB gives "ab".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
