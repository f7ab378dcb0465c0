/*
 * Passes every ConnectionSource call straight to the wrapped source. The one exception is
 * getReadWriteConnection, whose connection is returned inside a DatabaseConnectionProxy, so
 * inserts and updates run through write connections obtained here are logged, while read-only and
 * special connections come back unwrapped.
 */
package com.pelvalix.datalayer;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

/**
 * Wraps a ConnectionSource and delegates to it; read-write connections are wrapped in a
 * DatabaseConnectionProxy.
 */
public class ConnectionSourceProxy implements ConnectionSource {

    /**
     * The wrapped source that receives every call; it is set once in the constructor and never
     * replaced.
     */
    private final ConnectionSource mProxy;

    public ConnectionSourceProxy(final ConnectionSource connectionSource) {
        mProxy = connectionSource;
    }

    @Override
    public void clearSpecialConnection(final DatabaseConnection connection) {
        mProxy.clearSpecialConnection(connection);
    }

    @Override
    public void close() throws SQLException {
        mProxy.close();
    }

    @Override
    public void closeQuietly() {
        mProxy.closeQuietly();
    }

    @Override
    public DatabaseType getDatabaseType() {
        return mProxy.getDatabaseType();
    }

    @Override
    public DatabaseConnection getReadOnlyConnection() throws SQLException {
        // Returned unwrapped, so statements on read-only connections are not logged.
        return mProxy.getReadOnlyConnection();
    }

    @Override
    public DatabaseConnection getReadWriteConnection() throws SQLException {
        // A new wrapper is made for each call, around whatever connection the wrapped source hands
        // out.
        return new DatabaseConnectionProxy(mProxy.getReadWriteConnection());
    }

    @Override
    public DatabaseConnection getSpecialConnection() {
        // Special connections are not wrapped either, even when they are used for writing.
        return mProxy.getSpecialConnection();
    }

    @Override
    public boolean isOpen() {
        return mProxy.isOpen();
    }

    @Override
    public void releaseConnection(final DatabaseConnection connection) throws SQLException {
        mProxy.releaseConnection(connection);
    }

    @Override
    public boolean saveSpecialConnection(final DatabaseConnection connection) throws SQLException {
        return mProxy.saveSpecialConnection(connection);
    }

}
