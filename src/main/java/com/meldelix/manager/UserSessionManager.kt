/*
 * Holds at most one UserSession per SNID in memory and saves sessions through PrefUtils as Gson
 * JSON keyed by the SNID id. init loads stored sessions, so it must run before lookups can see
 * them. addSession and removeSession update both the map and storage.
 */
package com.meldelix.manager

import android.util.Log
import com.google.gson.Gson
import com.meldelix.utils.PrefUtils

object UserSessionManager {
    private const val TAG = "UserSessionManager"
    /**
     * Plain map with no locking; getAllSessions returns its live values view.
     */
    private val sessions = mutableMapOf<SNID, UserSession>()
    private val gson = Gson()

    fun getSession(snid: SNID): UserSession? {
        return sessions[snid]
    }

    fun hasSession(snid: SNID): Boolean {
        return sessions.containsKey(snid)
    }

    fun getAllSessions(): Collection<UserSession> {
        return sessions.values
    }

    fun init() {
        restore()
    }

    fun addSession(session: UserSession): Boolean {
        sessions[session.snid] = session

        // Sessions failing shouldSave stay in memory only and report true; otherwise the result is
        // whether save succeeded.
        return if (session.shouldSave()) {
            return save(session)
        } else {
            true
        }
    }

    fun removeSession(snid: SNID): Boolean {
        sessions.remove(snid)

        PrefUtils.deleteUserSession(snid.id, true)
        return true
    }

    private fun save(session: UserSession): Boolean {
        return runCatching {
            // Only FacebookSession is written; other subtypes match no branch, write nothing and
            // still count as success.
            when (session) {
                is FacebookSession -> {
                    val sessionJson = gson.toJson(session, FacebookSession::class.java)
                    PrefUtils.saveUserSession(session.snid.id, sessionJson, true)
                }
            }
        }.onFailure { error ->
            Log.e(TAG, "Failed to save session: ${error.message}")
        }.isSuccess
    }

    private fun restore(): Result<Unit> {
        return runCatching {
            for ((key, value) in PrefUtils.getAllUserSessions()) {
                // Only Facebook entries are decoded; other SNIDs and unparsable JSON are skipped,
                // so those sessions are not restored.
                val session: UserSession? = when (key) {
                    SNID.Facebook -> {
                        try {
                            gson.fromJson(value, FacebookSession::class.java)
                        } catch (t: Throwable) {
                            null
                        }
                    }

                    else -> {
                        Log.e(TAG, "Couldn't restore session from disk for snid: ${key.name} -> ${key.id}")
                        null
                    }
                }

                if (session != null) {
                    sessions[key] = session
                }
            }
        }.onFailure { error ->
            Log.e(TAG, "Failed to restore sessions: ${error.message}")
        }
    }
}
