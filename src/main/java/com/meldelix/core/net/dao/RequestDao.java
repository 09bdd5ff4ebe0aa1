package com.meldelix.core.net.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDao
 */
public class RequestDao extends AbstractDao<Request, Long>
{

    public static final String TABLENAME = "REQUEST";

    /**
     * Properties of entity Request.<br/> Can be used for QueryBuilder and for
     * referencing column names.
     */
    public static class Properties
    {
        /**
         * The id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The client id.
         */
        public final static Property ClientId = new Property(1, String.class, "clientId", false, "CLIENT_ID");
        /**
         * The data.
         */
        public final static Property Data = new Property(2, byte[].class, "data", false, "DATA");
        /**
         * The priority.
         */
        public final static Property Priority = new Property(3, Integer.TYPE, "priority", false, "PRIORITY");
        /**
         * The wifi only.
         */
        public final static Property WifiOnly = new Property(4, boolean.class, "wifiOnly", false, "WIFI_ONLY");
        /**
         * The created.
         */
        public final static Property Created = new Property(5, Long.TYPE, "created", false, "CREATED");
    }


    public RequestDao(DaoConfig config)
    {
        super(config);
    }

    public RequestDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     *
     * @param db
     * @param ifNotExists
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists)
    {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order here must match the Property ordinals and the bind and read indexes below;
        // moving a column shifts every offset.
        db.execSQL("CREATE TABLE " + constraint + "'REQUEST' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CLIENT_ID' TEXT NOT NULL ," + // 1: clientId
                "'DATA' BLOB NOT NULL ," + // 2: data
                "'PRIORITY' INTEGER NOT NULL ," + // 3: priority
                "'WIFI_ONLY' INTEGER NOT NULL ," + // 4: wifiOnly
                "'CREATED' INTEGER NOT NULL );"); // 5: created
    }

    /**
     * Drops the underlying database table.
     *
     * @param db
     * @param ifExists
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REQUEST'";
        db.execSQL(sql);
    }

    /**
     * @param stmt
     * @param entity
     * @inheritDoc
     * @see de.greenrobot.dao.AbstractDao
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Request entity)
    {
        // Bindings are cleared first so a null id leaves slot 1 unbound, letting SQLite assign the
        // INTEGER PRIMARY KEY instead of reusing the previous row's id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null)
        {
            stmt.bindLong(1, id);
        }
        // CLIENT_ID and DATA are NOT NULL columns, so an entity with either field null cannot be
        // stored.
        stmt.bindString(2, entity.getClientId());
        stmt.bindBlob(3, entity.getData());
        stmt.bindLong(4, entity.getPriority());
        // Booleans are stored as 1 or 0 because SQLite has no boolean type; readEntity treats any
        // non-zero value as true.
        stmt.bindLong(5, entity.getWifiOnly() ? 1L : 0L);
        stmt.bindLong(6, entity.getCreated());
    }

    /**
     * @param cursor
     * @param offset
     * @inheritDoc
     * @see de.greenrobot.dao.AbstractDao
     */
    @Override
    public Long readKey(Cursor cursor, int offset)
    {
        // Column 0 is the key; a NULL there gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @param cursor
     * @param offset
     * @inheritDoc
     * @see de.greenrobot.dao.AbstractDao
     */
    @Override
    public Request readEntity(Cursor cursor, int offset)
    {
        // Offsets are relative to the first column of this entity, so the same code works when the
        // columns sit inside a wider joined cursor.
        Request entity = new Request( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // clientId
                cursor.getBlob(offset + 2), // data
                cursor.getInt(offset + 3), // priority
                cursor.getShort(offset + 4) != 0, // wifiOnly
                cursor.getLong(offset + 5) // created
        );
        return entity;
    }

    /**
     * @param cursor
     * @param entity
     * @param offset
     * @inheritDoc
     * @see de.greenrobot.dao.AbstractDao
     */
    @Override
    public void readEntity(Cursor cursor, Request entity, int offset)
    {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setClientId(cursor.getString(offset + 1));
        entity.setData(cursor.getBlob(offset + 2));
        entity.setPriority(cursor.getInt(offset + 3));
        entity.setWifiOnly(cursor.getShort(offset + 4) != 0);
        entity.setCreated(cursor.getLong(offset + 5));
    }

    /**
     * @param entity
     * @param rowId
     * @inheritDoc
     * @see de.greenrobot.dao.AbstractDao
     */
    @Override
    protected Long updateKeyAfterInsert(Request entity, long rowId)
    {
        // The row id SQLite returns becomes the entity's id, so an entity inserted with a null id
        // holds its real key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @param entity
     * @inheritDoc
     * @see de.greenrobot.dao.AbstractDao
     */
    @Override
    public Long getKey(Request entity)
    {
        // A null entity yields a null key instead of throwing.
        if (entity != null)
        {
            return entity.getId();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see de.greenrobot.dao.AbstractDao
     */
    @Override
    protected boolean isEntityUpdateable()
    {
        return true;
    }
}
