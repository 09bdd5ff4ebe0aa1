/*
 * Holds a Facebook login session whose token and expiry updateSession can refresh in place, with
 * snid fixed to Facebook.
 */
package com.meldelix.manager

data class FacebookSession (
	override val zid: String,
	override val appId: String,
	override val userId: String,
	override var token: String,
	var expiresAt: Long) : UserSession() {

	/**
	 * Equality and hashCode both include token and expiresAt, so this call changes them. An
	 * instance already stored in a hash-based set or map will not be found after an update.
	 */
	fun updateSession(token: String, expiresAt: Long) {
		this.token = token;
		this.expiresAt = expiresAt;
	}

	override val snid: SNID
		get() = SNID.Facebook

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is FacebookSession) return false

		if (zid != other.zid) return false
		if (appId != other.appId) return false
		if (userId != other.userId) return false
		if (token != other.token) return false
		if (expiresAt != other.expiresAt) return false

		return true
	}

	override fun hashCode(): Int {
		var result = zid.hashCode()
		result = 31 * result + appId.hashCode()
		result = 31 * result + userId.hashCode()
		result = 31 * result + token.hashCode()
		result = 31 * result + expiresAt.hashCode()
		return result
	}

	override fun toString(): String {
		return "FacebookSession(zid=$zid, appId=$appId, userId=$userId, token=$token, expiresAt=$expiresAt)"
	}
}
