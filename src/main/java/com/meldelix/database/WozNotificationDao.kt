/*
 * Declares the Room queries on the notifications table: reading all rows, only local rows, rows by
 * id, or the earliest-due row; inserts that overwrite rows sharing an id; and bulk, local-only or
 * per-id deletes.
 */
package com.meldelix.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WozNotificationDao {
    @Query("SELECT * FROM notifications")
    suspend fun getAll(): List<WozNotificationEntity>

    @Query("SELECT * FROM notifications WHERE isLocal=1")
    suspend fun getAllLocalNotifs(): List<WozNotificationEntity>

    @Query("SELECT * FROM notifications WHERE id =:id")
    fun getById(id: Int): List<WozNotificationEntity>

    /**
     * Returns an empty list when the table is empty, and otherwise a single row with the smallest
     * fireInMS.
     */
    @Query("SELECT * FROM notifications ORDER By fireInMS asc limit 1")
    fun getNextDue(): List<WozNotificationEntity>

    @Query("DELETE FROM notifications WHERE id =:id")
    fun deleteById(id: Int)

    /**
     * REPLACE means inserting an entity whose id already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(notification: WozNotificationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(notifications: List<WozNotificationEntity>)

    @Query("DELETE FROM notifications")
    suspend fun deleteAll()

    @Query("DELETE FROM notifications WHERE isLocal=1")
    suspend fun deleteAllLocalNotifs()
}
