/*
 * Computes MD5 or SHA-1 digests of strings or byte arrays and returns them as lowercase hex text.
 * The public methods pass an algorithm name to one shared path. That path gets a new MessageDigest
 * on each call and writes two hex digits per byte, so calls share no state.
 */
package com.meldelix.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility methods for crypto, hashing, and all that crypto
 */
public final class Utility {

    /* Recognized hashing algorithms */
    private static final String HASH_ALGORITHM_MD5 = "MD5";
    private static final String HASH_ALGORITHM_SHA1 = "SHA-1";

    public static String md5hash(final String content) {
        return hashWithAlgorithm(Utility.HASH_ALGORITHM_MD5, content);
    }

    public static String sha1hash(final String content) {
        return hashWithAlgorithm(Utility.HASH_ALGORITHM_SHA1, content);
    }

    public static String sha1hash(final byte[] content) {
        return hashWithAlgorithm(Utility.HASH_ALGORITHM_SHA1, content);
    }

    private static String hashWithAlgorithm(final String algorithm, final String string) {
        // Uses the platform default charset, so non-ASCII text may hash differently where that
        // default differs.
        return hashWithAlgorithm(algorithm, string.getBytes());
    }

    private static String hashWithAlgorithm(final String algorithm, final byte[] content) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException ex) {
            // Callers get null instead of an exception when the algorithm is unavailable.
            return null;
        }

        return hashBytes(messageDigest, content);
    }

    private static String hashBytes(final MessageDigest messageDigest, final byte[] bytes) {

        // Feed the data into the digest.
        messageDigest.update(bytes);

        // Now we hash.
        final byte[] digest = messageDigest.digest();

        // Format each byte into its hex representation.
        final StringBuilder sb = new StringBuilder();
        for (byte b: digest) {
            // Shifting then masking keeps one nibble despite sign extension: byte 0xAB (-85) gives
            // 10 then 11, appended as "ab".
            sb.append(Integer.toHexString((b >> 4) & 0xf));
            sb.append(Integer.toHexString((b >> 0) & 0xf));
        }

        return sb.toString();
    }

}
