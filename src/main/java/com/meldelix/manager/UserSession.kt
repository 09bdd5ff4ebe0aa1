/*
 * Sealed base for per-network sessions keyed by SNID; shouldSave holds only when zid, appId,
 * userId and token are all non-empty.
 */
package com.meldelix.manager

sealed class UserSession {
    abstract val snid: SNID
    abstract val userId: String
    abstract val zid: String
    abstract val appId: String
    abstract var token: String

    fun shouldSave(): Boolean {
        return zid.isNotEmpty() && appId.isNotEmpty() && userId.isNotEmpty() && token.isNotEmpty()
    }
}
