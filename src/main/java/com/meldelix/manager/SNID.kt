package com.meldelix.manager

/**
 * Ids are the string codes that PrefUtils uses to key stored user sessions.
 */
enum class SNID(val id: String) {
    Facebook("1"),
    Meldelix("18"),
    MeldelixGameAccount("47");


    companion object {
        fun fromId(id: String?): SNID? {
            // Return null instead of throwing if id is null
            if (id == null) return null
            // An unknown id also returns null. The lookup map is rebuilt on every call.
            return entries.associateBy { it.id }[id]
        }
    }
}
