/*
 * Reads and writes WozNotificationEntity rows in the notifications table through Room's connection
 * API, using the database it is given in __db for every call. Inserts go through one shared
 * adapter with replace-on-conflict semantics. Deletes remove rows by id, by the isLocal flag, or
 * all rows at once. Every read maps each row back into an entity with the same column-by-column
 * steps, turning the stored integer flag into a boolean. The methods taking a Continuation run
 * through DBUtil.performSuspending, while deleteById, getById and getNextDue block the caller
 * through performBlocking.
 */
package com.meldelix.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class WozNotificationDao_Impl implements WozNotificationDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused by insert and insertAll, so single and batch writes
  // share the same SQL and binding.
  private final EntityInsertAdapter<WozNotificationEntity> __insertAdapterOfWozNotificationEntity;

  public WozNotificationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfWozNotificationEntity = new EntityInsertAdapter<WozNotificationEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final WozNotificationEntity entity) {
        // The parameter indices 1 to 5 follow the column order in createQuery; reordering either
        // side would put values into the wrong columns.
        statement.bindLong(1, entity.getId());
        // A null channelId is bound as SQL NULL instead of being passed to bindText.
        if (entity.getChannelId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getChannelId());
        }
        statement.bindLong(3, entity.getFireInMS());
        // true is stored as 1 and false as 0, which the isLocal = 1 filters in
        // deleteAllLocalNotifs and getAllLocalNotifs depend on.
        final int _tmp = entity.isLocal() ? 1 : 0;
        statement.bindLong(4, _tmp);
        if (entity.getPayload() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPayload());
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means inserting an entity whose id already exists replaces the whole row; for
        // example, re-inserting id 7 with a new fireInMS reschedules it instead of failing.
        return "INSERT OR REPLACE INTO `notifications` (`id`,`channelId`,`fireInMS`,`isLocal`,`payload`) VALUES (?,?,?,?,?)";
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insert(final WozNotificationEntity notification,
      final Continuation<? super Unit> $completion) {
    // The flags ask for a writable connection (not read-only) and wrap the insert in a
    // transaction.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfWozNotificationEntity.insert(_connection, notification);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertAll(final List<WozNotificationEntity> notifications,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The whole list is written inside one transaction; an empty list writes nothing.
      __insertAdapterOfWozNotificationEntity.insert(_connection, notifications);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public void deleteById(final int id) {
    // Runs on the calling thread; deleting an id that has no row changes nothing and raises no
    // error.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM notifications WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // One step executes the DELETE; the null result only fills the lambda's return value.
        _stmt.step();
        return null;
      } finally {
        // Closing in finally releases the prepared statement even when binding or stepping throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object deleteAllLocalNotifs(final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Only rows stored with isLocal 1 are removed, so rows inserted with isLocal false remain.
      final String _sql = "DELETE FROM notifications WHERE isLocal = 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // With no WHERE clause, every row is removed, local or not.
      final String _sql = "DELETE FROM notifications";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<WozNotificationEntity>> $completion) {
    // The reads use a read-only connection without a transaction, the reverse of the write flags.
    final String _sql = "SELECT * FROM notifications ORDER BY fireInMS ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once before the loop, and a missing column throws
        // instead of reading the wrong field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelId");
        final int _columnIndexOfFireInMS = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fireInMS");
        final int _columnIndexOfIsLocal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isLocal");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<WozNotificationEntity> _result = new ArrayList<WozNotificationEntity>();
        while (_stmt.step()) {
          final int _tmpId;
          // The stored 64-bit integer is narrowed to int with a cast to fit the entity's id.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpChannelId;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null;
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId);
          }
          final long _tmpFireInMS;
          _tmpFireInMS = _stmt.getLong(_columnIndexOfFireInMS);
          final boolean _tmpIsLocal;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsLocal));
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          _tmpIsLocal = _tmp != 0;
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          // Rows are appended in query order, so the list runs from the smallest fireInMS to the
          // largest; an empty table yields an empty list, not null.
          _result.add(new WozNotificationEntity(_tmpId,_tmpChannelId,_tmpFireInMS,_tmpIsLocal,_tmpPayload));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getAllLocalNotifs(final Continuation<? super List<WozNotificationEntity>> $completion) {
    // Same row mapping as getAll, limited to rows with isLocal 1; rows that share a fireInMS come
    // back in no defined order.
    final String _sql = "SELECT * FROM notifications WHERE isLocal = 1 ORDER BY fireInMS ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelId");
        final int _columnIndexOfFireInMS = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fireInMS");
        final int _columnIndexOfIsLocal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isLocal");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<WozNotificationEntity> _result = new ArrayList<WozNotificationEntity>();
        while (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpChannelId;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null;
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId);
          }
          final long _tmpFireInMS;
          _tmpFireInMS = _stmt.getLong(_columnIndexOfFireInMS);
          final boolean _tmpIsLocal;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsLocal));
          _tmpIsLocal = _tmp != 0;
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result.add(new WozNotificationEntity(_tmpId,_tmpChannelId,_tmpFireInMS,_tmpIsLocal,_tmpPayload));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public List<WozNotificationEntity> getById(final int id) {
    // Because id is the primary key, the returned list holds either zero entities or one.
    final String _sql = "SELECT * FROM notifications WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelId");
        final int _columnIndexOfFireInMS = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fireInMS");
        final int _columnIndexOfIsLocal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isLocal");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<WozNotificationEntity> _result = new ArrayList<WozNotificationEntity>();
        while (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpChannelId;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null;
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId);
          }
          final long _tmpFireInMS;
          _tmpFireInMS = _stmt.getLong(_columnIndexOfFireInMS);
          final boolean _tmpIsLocal;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsLocal));
          _tmpIsLocal = _tmp != 0;
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result.add(new WozNotificationEntity(_tmpId,_tmpChannelId,_tmpFireInMS,_tmpIsLocal,_tmpPayload));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<WozNotificationEntity> getNextDue() {
    // Ascending order with LIMIT 1 picks the earliest fireInMS; for example, rows at 5000 and 3000
    // return only the 3000 row, and an empty table returns an empty list.
    final String _sql = "SELECT * FROM notifications ORDER BY fireInMS ASC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelId");
        final int _columnIndexOfFireInMS = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fireInMS");
        final int _columnIndexOfIsLocal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isLocal");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<WozNotificationEntity> _result = new ArrayList<WozNotificationEntity>();
        while (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpChannelId;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null;
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId);
          }
          final long _tmpFireInMS;
          _tmpFireInMS = _stmt.getLong(_columnIndexOfFireInMS);
          final boolean _tmpIsLocal;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsLocal));
          _tmpIsLocal = _tmp != 0;
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result.add(new WozNotificationEntity(_tmpId,_tmpChannelId,_tmpFireInMS,_tmpIsLocal,_tmpPayload));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }
}
