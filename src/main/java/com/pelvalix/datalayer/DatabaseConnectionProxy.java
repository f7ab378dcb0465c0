/*
 * Passes every DatabaseConnection call to the wrapped connection and returns its result unchanged.
 * Only insert and update do more: each writes a verbose log line with the SQL statement and its
 * argument values before delegating. Delete, executeStatement, compiled statements and transaction
 * calls go through without logging. Instances are created by ConnectionSourceProxy around
 * read-write connections.
 */
package com.pelvalix.datalayer;

import android.util.Log;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.GeneratedKeyHolder;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Arrays;

public class DatabaseConnectionProxy implements DatabaseConnection {

    /**
     * Log tag is the simple class name, "DatabaseConnectionProxy".
     */
    private static final String TAG = DatabaseConnectionProxy.class.getSimpleName();
    /**
     * The real connection behind this wrapper; it is set once in the constructor and is the target
     * of every call.
     */
    private final DatabaseConnection mProxy;

    public DatabaseConnectionProxy(final DatabaseConnection readWriteConnection) {
        mProxy = readWriteConnection;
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
    public void commit(final Savepoint savepoint) throws SQLException {
        mProxy.commit(savepoint);
    }

    @Override
    public CompiledStatement compileStatement(final String statement, final StatementBuilder.StatementType type,
                                              final FieldType[] fieldTypes) throws SQLException {
        // Compiled statements are not logged, so writes issued through them do not show up in the
        // log.
        return mProxy.compileStatement(statement, type, fieldTypes);
    }

    @Override
    public CompiledStatement compileStatement(final String statement, final StatementBuilder.StatementType type,
                                              final FieldType[] fieldTypes, final int resultSetConcurrency) throws SQLException {
        return mProxy.compileStatement(statement, type, fieldTypes, resultSetConcurrency);
    }

    @Override
    public int delete(final String statement, final Object[] args, final FieldType[] argFieldTypes) throws SQLException {
        // Deletes are delegated without a log line, unlike inserts and updates.
        return mProxy.delete(statement, args, argFieldTypes);
    }

    @Override
    public int executeStatement(final String statement, final int resultSetConcurrency) throws SQLException {
        // Raw statements run without logging.
        return mProxy.executeStatement(statement, resultSetConcurrency);
    }

    @Override
    public int insert(final String statement, final Object[] args, final FieldType[] argFieldTypes, final GeneratedKeyHolder keyHolder)
            throws SQLException {
        // Arrays.toString formats each argument with its own toString, so arguments 5 and "abc"
        // appear as [5, abc]; a null array prints as null.
        final String argumentsDebugString = Arrays.toString(args);
        // The line is logged before the insert runs, so it is written even when the insert then
        // throws.
        Log.v(TAG, "Executing insert, statement = [" + statement + "], arguments = " + argumentsDebugString);
        // The wrapped connection's return value, and any SQLException, pass back unchanged.
        return mProxy.insert(statement, args, argFieldTypes, keyHolder);
    }

    @Override
    public boolean isAutoCommit() throws SQLException {
        return mProxy.isAutoCommit();
    }

    @Override
    public boolean isAutoCommitSupported() throws SQLException {
        return mProxy.isAutoCommitSupported();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return mProxy.isClosed();
    }

    @Override
    public boolean isTableExists(final String tableName) throws SQLException {
        return mProxy.isTableExists(tableName);
    }

    @Override
    public long queryForLong(final String statement) throws SQLException {
        return mProxy.queryForLong(statement);
    }

    @Override
    public long queryForLong(final String statement, final Object[] args, final FieldType[] argFieldTypes) throws SQLException {
        return mProxy.queryForLong(statement, args, argFieldTypes);
    }

    @Override
    public <T> Object queryForOne(final String statement, final Object[] args, final FieldType[] argFieldTypes,
                                  final GenericRowMapper<T> rowMapper, final ObjectCache objectCache) throws SQLException {
        // Single-row queries go through unchanged, along with the row mapper and object cache.
        return mProxy.queryForOne(statement, args, argFieldTypes, rowMapper, objectCache);
    }

    @Override
    public void rollback(final Savepoint savepoint) throws SQLException {
        mProxy.rollback(savepoint);
    }

    @Override
    public void setAutoCommit(final boolean autoCommit) throws SQLException {
        // Transaction and auto-commit calls are passed on as-is; the wrapper keeps no state of its
        // own.
        mProxy.setAutoCommit(autoCommit);
    }

    @Override
    public Savepoint setSavePoint(final String name) throws SQLException {
        return mProxy.setSavePoint(name);
    }

    @Override
    public int update(final String statement, final Object[] args, final FieldType[] argFieldTypes) throws SQLException {
        // Argument values are built into the message the same way as for inserts.
        final String argumentsDebugString = Arrays.toString(args);
        // Logged before delegating, so a failing update still leaves its line in the log.
        Log.v(TAG, "Executing update, statement = [" + statement + "], arguments = " + argumentsDebugString);
        return mProxy.update(statement, args, argFieldTypes);
    }
}
