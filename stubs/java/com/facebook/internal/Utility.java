// Stand-in for the Facebook SDK's internal utilities; not the vendor's code. Only md5hash and
// sha1hash, which return the lowercase hex MD5 / SHA-1 of the UTF-8 bytes of their input (never null).
package com.facebook.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utility {

    private Utility() {
    }

    public static String md5hash(String key) {
        return hash("MD5", key);
    }

    public static String sha1hash(String key) {
        return hash("SHA-1", key);
    }

    private static String hash(String algorithm, String key) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
        // A null key is hashed as empty input here, whereas the SDK's Utility throws on null.
        byte[] hash = digest.digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
