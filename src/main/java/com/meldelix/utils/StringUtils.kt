package com.meldelix.utils

import android.content.ContentValues
import android.util.Log
import com.facebook.internal.Utility
import java.util.Locale
import java.util.UUID

/**
 * Utility class for String manipulation functions used throughout the SDK
 */
object StringUtils {

    /**
     * Generates a MD5 encoded String of [data] prefixed with [salt]
     * @return Encoded String using md5 encoding
     */
    @JvmStatic
    fun generateMD5(salt: String, data: String): String {
        // The salt is joined in front of the data with no separator, so salt "ab" with data "c"
        // hashes the same as salt "a" with data "bc".
        return Utility.md5hash(salt + data);
    }

    /**
     * Generates a new UUID everytime this method is called
     * @return newly generated UUID
     */
    @JvmStatic
    fun generateNewUuid(): String {
        // Lowercasing with Locale.ROOT keeps the hex digits stable under any default locale.
        // Removing dashes leaves 32 hex characters instead of 36.
        val uuid = UUID.randomUUID().toString().lowercase(Locale.ROOT).replace("-", "")
        Log.d(ContentValues.TAG, "Generating a new UUID: $uuid")
        return uuid
    }

    /**
     * Generates a random UUID
     * @return The generated identifier.
     */
    @JvmStatic
    fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Build query string parameters from a map
     * Example : buildQueryString(mapOf("param1" to "value1", "param2" to "value2"))
     * will return param1=value1&param2=value2 as return value
     * @return String containing request parameters in URL request format
     */
    @JvmStatic
    fun buildQueryString(params: Map<String, String>) : String {
        // Keys and values are not URL-encoded, so a value holding '&' or '=' splits into extra
        // parameters. Pairs appear in the map's iteration order.
        return params.entries.joinToString("&") { "${it.key}=${it.value}" }
    }

    /**
     * Fixes issues related to inputting complex strings to the database
     * @param str Raw string
     * @return String formatted to resolve issues involved with wrapping the string in single quotes
     * and inserting it into the SQLite database
     */
    @JvmStatic
    fun getDatabaseFieldCompliantString(str: String): String {
        // Each single quote is doubled, so "it's" becomes "it''s". This only escapes text placed
        // inside single-quoted SQLite literals.
        return str.replace("'", "''")
    }

}
