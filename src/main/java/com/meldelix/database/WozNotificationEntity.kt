/*
 * Defines one row of the notifications table; id is the primary key, so a repeated id overwrites
 * on insert.
 */
package com.meldelix.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notifications")
data class WozNotificationEntity(
    @PrimaryKey
    val id: Int,
    val channelId: String,
    val fireInMS: Long,
    val isLocal: Boolean,
    val payload: String
)
