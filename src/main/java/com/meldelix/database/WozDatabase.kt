/*
 * Provides one shared Room database for the notifications table. It is built lazily on the first
 * getInstance call and reused afterwards, and the table is reached only through the DAO it
 * exposes.
 */
package com.meldelix.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Local storage for the Wizard of OZ.
 */
@Database(entities = [WozNotificationEntity::class], version = 1, exportSchema = false)
abstract class WozDatabase : RoomDatabase() {
    abstract fun notificationDao(): WozNotificationDao

    companion object {
        @Volatile
        private var INSTANCE: WozDatabase? = null

        fun getInstance(context: Context): WozDatabase {
            return INSTANCE ?: synchronized(this) {
                // Builds from the application context so the cached database does not hold on to
                // the caller's activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    WozDatabase::class.java,
                    "notifications_v2.db"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
