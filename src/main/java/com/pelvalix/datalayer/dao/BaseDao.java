/*
 * Wraps ORMLite's BaseDaoImpl so DAOs built on it use a ConnectionSourceProxy around the given
 * connection source, log each prepared query at verbose level, and keep a running count of
 * modified rows. Each create, update, delete and raw-statement override calls the base method and
 * adds the row count it returns to mDataVersion before returning that count. Callers can compare
 * getDataVersion() values taken at different times to see whether data has changed through this
 * DAO in between.
 */
package com.pelvalix.datalayer.dao;

import android.util.Log;

import com.pelvalix.datalayer.ConnectionSourceProxy;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public abstract class BaseDao<T, I> extends BaseDaoImpl<T, I> {

    /**
     * Starts at zero for each DAO instance and lives only in memory. It grows by row counts, so a
     * delete that removes three rows adds 3 and an update that matches no row adds 0.
     */
    private long mDataVersion = 0;

    /**
     * Base DB Connection Object
     * @param connectionSource db connection source
     * @param dataClass data class
     * @throws SQLException
     */
    protected BaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        // The base constructor gets null, and the proxy is stored in the inherited
        // connectionSource field before initialize() runs. That order makes the DAO set itself up
        // against the proxy rather than the raw source.
        super(null, dataClass);
        this.connectionSource = new ConnectionSourceProxy(connectionSource);
        initialize();
    }

    /**
     * Returns "data version" of the DAO's data.
     *
     * The data version - is number of DB modifications. On every change of data in the DB via DAO
     *  its version is incremented by modifications amount.
     * @return Number of data modifications made on the DAO's data
     */
    public long getDataVersion() {
        return mDataVersion;
    }

    /**
     * Adds the row count the base create reports. The same add-then-return step repeats in every
     * modifying override below, so any new write method needs it too or the version will miss
     * those changes.
     */
    @Override
    public int create(T data) throws SQLException {
        int result = super.create(data);
        mDataVersion += result;
        return result;
    }

    @Override
    public int delete(Collection<T> datas) throws SQLException {
        int result = super.delete(datas);
        mDataVersion += result;
        return result;
    }

    @Override
    public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
        int result = super.delete(preparedDelete);
        mDataVersion += result;
        return result;
    }

    @Override
    public int delete(T data) throws SQLException {
        int result = super.delete(data);
        mDataVersion += result;
        return result;
    }

    @Override
    public int deleteById(I id) throws SQLException {
        int result = super.deleteById(id);
        mDataVersion += result;
        return result;
    }

    @Override
    public int deleteIds(Collection<I> ids) throws SQLException {
        int result = super.deleteIds(ids);
        mDataVersion += result;
        return result;
    }

    @Override
    public int executeRaw(String statement, String... arguments) throws SQLException {
        int result = super.executeRaw(statement, arguments);
        mDataVersion += result;
        return result;
    }

    @Override
    public int executeRawNoArgs(String statement) throws SQLException {
        int result = super.executeRawNoArgs(statement);
        mDataVersion += result;
        return result;
    }

    @Override
    public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
        int result = super.update(preparedUpdate);
        mDataVersion += result;
        return result;
    }

    /**
     * Only logs the SQL; reads leave mDataVersion unchanged.
     */
    @Override
    public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
        Log.v(this.getClass().getSimpleName(), "Performing query [" + preparedQuery.getStatement() + "]");
        return super.query(preparedQuery);
    }

    @Override
    public int update(T data) throws SQLException {
        int result = super.update(data);
        mDataVersion += result;
        return result;
    }

    @Override
    public int updateId(T data, I newId) throws SQLException {
        int result = super.updateId(data, newId);
        mDataVersion += result;
        return result;
    }

    @Override
    public int updateRaw(String statement, String... arguments) throws SQLException {
        int result = super.updateRaw(statement, arguments);
        mDataVersion += result;
        return result;
    }
}
