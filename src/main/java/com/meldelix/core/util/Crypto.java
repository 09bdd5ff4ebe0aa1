/*
 * Static helpers that hash bytes with SHA-1 or compute HMACs with SHA-1, SHA-256 or MD5, returning
 * raw bytes, lowercase hex or unwrapped Base64. The private helpers take a JCA algorithm name and
 * throw on failure. Each public wrapper fixes one algorithm, catches any Exception and logs it
 * with Log.wtf. It then returns a fallback: a one-byte zero array for byte results, or an empty
 * string for text results.
 */
package com.meldelix.core.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

  /**
   * Each byte becomes two lowercase hex digits, with negative bytes read as unsigned, so {0x0a,
   * (byte)0xff} gives "0aff" and the output is twice as long as the input.
   */
  public static String bytesToHex(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    for (byte b : bytes) {
      result.append(String.format("%02x", b));
    }
    return result.toString();
  }

  private static byte[] digest_bytes(String algorithm, byte[] data) throws NoSuchAlgorithmException {
    // A new MessageDigest is created on each call, so calls share no digest state.
    MessageDigest digester = MessageDigest.getInstance(algorithm);
    return digester.digest(data);
  }

  private static String digest_hex(String algorithm, byte[] data) throws NoSuchAlgorithmException {
    return bytesToHex(digest_bytes(algorithm, data));
  }

  public static byte[] digest_sha1_bytes(byte[] data) {
    try {
      // SHA-1 yields 20 bytes, which digest_sha1_hex renders as 40 hex characters.
      return digest_bytes("SHA-1", data);
    } catch (Exception e) {
      Log.wtf("Crypto", "SHA1", e);
      // The fallback has length 1, so callers can tell it apart from a real 20-byte digest by its
      // length.
      return new byte[1];
    }
  }

  public static String digest_sha1_hex(byte[] data) {
    try {
      return digest_hex("SHA-1", data);
    } catch (Exception e) {
      Log.wtf("Crypto", "SHA1", e);
      return new String("");
    }
  }

  private static String hash_hmac_base64(String algorithm, byte[] data, String key) throws UnsupportedEncodingException,
      InvalidKeyException, NoSuchAlgorithmException {
    // NO_WRAP leaves out line breaks; a 32-byte HmacSHA256 result encodes to 44 characters.
    return Base64.encodeToString(hash_hmac_bytes(algorithm, data, key), Base64.NO_WRAP);
  }

  private static byte[] hash_hmac_bytes(String algorithm, byte[] data, String key) throws UnsupportedEncodingException,
      InvalidKeyException, NoSuchAlgorithmException {
    // The key is the UTF-8 bytes of the string. SecretKeySpec rejects an empty key with
    // IllegalArgumentException, which the public wrappers catch.
    SecretKeySpec keyspec = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);
    Mac mac = Mac.getInstance(algorithm);
    // Init must come before doFinal; without it, doFinal throws IllegalStateException.
    mac.init(keyspec);
    return mac.doFinal(data);
  }

  private static String hash_hmac_hex(String algorithm, byte[] data, String key) throws UnsupportedEncodingException,
      InvalidKeyException, NoSuchAlgorithmException {
    return bytesToHex(hash_hmac_bytes(algorithm, data, key));
  }

  public static String hash_hmac_sha1_base64(byte[] data, String key) {
    try {
      return hash_hmac_base64("HmacSHA1", data, key);
    } catch (Exception e) {
      Log.wtf("Crypto", "HMACSHA1", e);
      return new String("");
    }
  }

  /**
   * HmacSHA1 yields 20 bytes, which is 40 hex or 28 Base64 characters.
   */
  public static byte[] hash_hmac_sha1_bytes(byte[] data, String key) {
    try {
      return hash_hmac_bytes("HmacSHA1", data, key);
    } catch (Exception e) {
      Log.wtf("Crypto", "HMACSHA1", e);
      return new byte[1];
    }
  }

  public static String hash_hmac_sha1_hex(byte[] data, String key) {
    try {
      return hash_hmac_hex("HmacSHA1", data, key);
    } catch (Exception e) {
      Log.wtf("Crypto", "HMACSHA1", e);
      return new String("");
    }
  }

  public static String hash_hmac_sha256_base64(byte[] data, String key) {
    try {
      return hash_hmac_base64("HmacSHA256", data, key);
    } catch (Exception e) {
      Log.wtf("Crypto", "HMACSHA256", e);
      return new String("");
    }
  }

  public static byte[] hash_hmac_sha256_bytes(byte[] data, String key) {
    try {
      return hash_hmac_bytes("HmacSHA256", data, key);
    } catch (Exception e) {
      Log.wtf("Crypto", "HMACSHA256", e);
      return new byte[1];
    }
  }

  /**
   * HmacSHA256 yields 32 bytes, which is 64 hex characters.
   */
  public static String hash_hmac_sha256_hex(byte[] data, String key) {
    try {
      return hash_hmac_hex("HmacSHA256", data, key);
    } catch (Exception e) {
      Log.wtf("Crypto", "HMACSHA256", e);
      return new String("");
    }
  }

  /**
   * Uses HmacMD5, which yields 16 bytes: 32 hex or 24 Base64 characters.
   */
  public static String hash_hmac_shaMD5_base64(byte[] data, String key) {
    try {
      return hash_hmac_base64("HmacMD5", data, key);
    } catch (Exception e) {
      Log.wtf("Crypto", "HMACSHAMD5", e);
      return new String("");
    }
  }

  public static byte[] hash_hmac_shaMD5_bytes(byte[] data, String key) {
    try {
      return hash_hmac_bytes("HmacMD5", data, key);
    } catch (Exception e) {
      Log.wtf("Crypto", "HMACSHAMD5", e);
      return new byte[1];
    }
  }

  public static String hash_hmac_shaMD5_hex(byte[] data, String key) {
    try {
      return hash_hmac_hex("HmacMD5", data, key);
    } catch (Exception e) {
      Log.wtf("Crypto", "HMACSHAMD5", e);
      return new String("");
    }
  }
}
