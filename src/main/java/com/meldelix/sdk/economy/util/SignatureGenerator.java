/*
 * Produces two digests of strings: a SHA-1 hash through computeHash and an HMAC-SHA256 signature
 * keyed by a secret through generate. Both encode text as UTF-8, pass the raw bytes to
 * HashCodeUtils.bytesToHex, and log any checked crypto or encoding exception before rethrowing it
 * as IllegalStateException.
 */
package com.meldelix.sdk.economy.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureGenerator {
    private static final String LOG_TAG = "SIGNATURE_GENERATOR";

    /*
     * Computes the SHA-1 hash of the input string as a hex string.
     */
    public static String computeHash(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Encoding as UTF-8 rather than the platform default keeps the hash the same across
            // devices; a null input throws NullPointerException here.
            digest.update(input.getBytes("UTF-8"));
            byte[] hashedBytes = digest.digest();
            String hashedStr =
                HashCodeUtils.bytesToHex(hashedBytes);
            return hashedStr;
        } catch (NoSuchAlgorithmException e) {
            EconomyLog.e(LOG_TAG, "SHA-1 is an invalid algorithm", e);
            // Callers get an unchecked exception instead of a null result, so they need no
            // checked-exception handling.
            throw new IllegalStateException("Could not generate signature", e);
        } catch (UnsupportedEncodingException e) {
            EconomyLog.e(LOG_TAG, "UTF-8 encoding is unsupported", e);
            throw new IllegalStateException("Could not generate signature", e);
        }
    }

    public static String generate(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is tagged with the Mac's own algorithm name so that init accepts it.
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes("UTF-8"), mac.getAlgorithm());
            // init must run before doFinal, or Mac throws IllegalStateException.
            mac.init(secretKey);
            return HashCodeUtils.bytesToHex(mac.doFinal(data.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            EconomyLog.e(LOG_TAG, "HMAC SHA-256 is an invalid algorithm", e);
            throw new IllegalStateException("Could not generate signature", e);
        } catch (InvalidKeyException e) {
            EconomyLog.e(LOG_TAG, "Secret key is invalid", e);
            throw new IllegalStateException("Could not generate signature", e);
        } catch (UnsupportedEncodingException e) {
        	EconomyLog.e(LOG_TAG, "UTF-8 encoding is unsupported", e);
        	throw new IllegalStateException("Could not generate signature", e);
        }
    }
}
