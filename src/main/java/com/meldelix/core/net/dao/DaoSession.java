/*
 * Builds a greenDAO session holding a single RequestDao: the constructor copies the Request
 * config, gives the copy an identity scope of the chosen type, and registers the DAO for Request
 * entities.
 */
package com.meldelix.core.net.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession
{

    private final DaoConfig requestDaoConfig;

    private final RequestDao requestDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap)
    {
        super(db);

        // Works on a copy so the scope set next belongs to this session; a map without a
        // RequestDao.class entry throws NullPointerException here.
        requestDaoConfig = daoConfigMap.get(RequestDao.class).clone();
        requestDaoConfig.initIdentityScope(type);

        requestDao = new RequestDao(requestDaoConfig, this);

        registerDao(Request.class, requestDao);
    }

    public void clear()
    {
        requestDaoConfig.getIdentityScope().clear();
    }

    public RequestDao getRequestDao()
    {
        return requestDao;
    }

}
