package com.meldelix.sdk.economy.localstorage;

/**
 * Marks the economy's SQLite stores; each store names its own database, tables and columns.
 */
interface LocalStorageConstants {
}
