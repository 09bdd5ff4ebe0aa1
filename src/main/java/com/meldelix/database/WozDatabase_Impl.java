/*
 * Supplies Room's database plumbing for a single notifications table. createOpenDelegate creates
 * that table with five columns, drops it, and on open checks that the table on disk matches the
 * expected columns exactly. createInvalidationTracker registers the same table so writes to it can
 * be observed. notificationDao builds one DAO per database instance on first use and hands it this
 * database for every query. getAutoMigrations returns an empty list and the DAO reports no
 * required type converters.
 */
package com.meldelix.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"CanBeFinal", "removal"})
public final class WozDatabase_Impl extends WozDatabase {
  // Holds the DAO once notificationDao has built it and is null before that; volatile makes the
  // write inside the lock visible to threads that read it on the unlocked fast path.
  private volatile WozNotificationDao _wozNotificationDao;

  @Override
  public void clearAllTables() {
    // Clears only the notifications table, so any table added to createAllTables must also be
    // listed here or it would survive a clear.
    super.performClear(false, "notifications");
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no shadow tables and no views, so the tracker watches
    // just the table named in the last argument.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notifications");
  }

  @Override
  protected RoomOpenDelegate createOpenDelegate() {
    // The database version is 1, and the first hash string must equal the value that
    // createAllTables writes into room_master_table, so the two have to change together.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "7d7959336cf2bbb3565fcbe4b4ed2159", "6070fbf053599c443c1b1b400d602d69") {
      @Override
      public void createAllTables(final SQLiteConnection connection) {
        // Every column is NOT NULL and id is the primary key, so the DAO's INSERT OR REPLACE
        // overwrites an existing row with the same id instead of adding a second one.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER NOT NULL, `channelId` TEXT NOT NULL, `fireInMS` INTEGER NOT NULL, `isLocal` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id, used with OR REPLACE, keeps exactly one identity row however many times
        // table creation runs.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d7959336cf2bbb3565fcbe4b4ed2159')");
      }

      @Override
      public void dropAllTables(final SQLiteConnection connection) {
        // Drops only the entity table and leaves room_master_table in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `notifications`");
      }

      @Override
      public void onCreate(final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(final SQLiteConnection connection) {
        // Initialises the invalidation tracker on each opened connection, which is what lets
        // observers of notifications be told about changes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(final SQLiteConnection connection) {
      }

      @Override
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          final SQLiteConnection connection) {
        // The expected columns mirror the CREATE TABLE statement: all are not-null with no
        // default, id sits at primary-key position 1, and the others use 0 because they are not
        // part of the key.
        final Map<String, TableInfo.Column> _columnsNotifications = new HashMap<String, TableInfo.Column>(5);
        _columnsNotifications.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("channelId", new TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("fireInMS", new TableInfo.Column("fireInMS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("isLocal", new TableInfo.Column("isLocal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysNotifications = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesNotifications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotifications = new TableInfo("notifications", _columnsNotifications, _foreignKeysNotifications, _indicesNotifications);
        final TableInfo _existingNotifications = TableInfo.read(connection, "notifications");
        // Any mismatch in type, nullability, key position, column set, indices or foreign keys
        // returns a failed result whose message shows the expected and the found descriptions side
        // by side.
        if (!_infoNotifications.equals(_existingNotifications)) {
          return new RoomOpenDelegate.ValidationResult(false, "notifications(com.meldelix.database.WozNotificationEntity).\n"
                  + " Expected:\n" + _infoNotifications + "\n"
                  + " Found:\n" + _existingNotifications);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // The spec map is ignored because no auto-migrations are declared.
    return new ArrayList<Migration>();
  }

  @NonNull
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to its converter list, which is empty.
    _typeConvertersMap.put(WozNotificationDao.class, WozNotificationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public WozNotificationDao notificationDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check inside the lock stops two racing threads from each building a DAO.
    if (_wozNotificationDao != null) {
      return _wozNotificationDao;
    } else {
      synchronized(this) {
        if(_wozNotificationDao == null) {
          _wozNotificationDao = new WozNotificationDao_Impl(this);
        }
        return _wozNotificationDao;
      }
    }
  }
}
