package com.jaltetix.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashing of passwords for the publisher's login calls: lower-case hex, 32 characters.
 * {@link #encryption(String)} hashes a text and {@link #getPassword()} returns the last digest.
 */
public class Encryption {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private String mPassword;

    public void encryption(String plain) {
        mPassword = md5(plain);
    }

    public String getPassword() {
        return mPassword;
    }

    /** The MD5 digest of the UTF-8 bytes of {@code plain} as lower-case hex. */
    public static String md5(String plain) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(String.valueOf(plain).getBytes(UTF_8));
            char[] hex = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                hex[i * 2] = HEX_DIGITS[(hash[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HEX_DIGITS[hash[i] & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }
}
