package com.jalroria.aios.utils;

import java.security.MessageDigest;

public class MD5 {

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex chars, or null if the digest fails.
     */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null text also ends in the catch and returns null.
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so every byte gives two chars, e.g. 0x0a gives "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
