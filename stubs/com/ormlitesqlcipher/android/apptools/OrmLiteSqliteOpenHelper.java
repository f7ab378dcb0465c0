/*
 * Stand-in for com.ormlitesqlcipher.android.apptools.OrmLiteSqliteOpenHelper (ORMLite's open
 * helper for SQLCipher databases).
 *
 * Why: SQLCipher is a native engine built for phones only and cannot be loaded on a JVM, and the
 * ormlite-sqlcipher library is not served. This stand-in keeps a plain, UNENCRYPTED database: it
 * opens the file through android.database.sqlite.SQLiteOpenHelper and hands ORMLite the real
 * ormlite-android 4.45 connection source (AndroidConnectionSource), so DAOs, TableUtils and
 * transactions work as on the device, less the encryption. The password is accepted and not used.
 * It offers only the members the app calls.
 */
package com.ormlitesqlcipher.android.apptools;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.File;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public abstract class OrmLiteSqliteOpenHelper {

    private static final String TAG = "OrmLiteSqliteOpenHelper";

    /**
     * ORMLite's connection source over this helper's database. Connections are opened lazily: the
     * first DAO call opens the file and runs onCreate or onUpgrade if needed.
     */
    protected AndroidConnectionSource connectionSource;

    private final PlainOpenHelper mOpenHelper;
    private final SQLiteDatabaseHook mHook;
    private volatile boolean mIsOpen = true;

    /** The platform database last wrapped, and its wrapper; one wrapper per open database. */
    private android.database.sqlite.SQLiteDatabase mWrappedFrom;
    private SQLiteDatabase mWrapped;

    /**
     * @param factory
     *            not used; the platform's default cursors are used
     * @param configFile
     *            not used: the only caller passes null, its tables are read from annotations
     * @param password
     *            not used: the stand-in database is not encrypted
     * @param hook
     *            called (preKey, then postKey) each time the database is opened, before onCreate or
     *            onUpgrade; may be null
     */
    public OrmLiteSqliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
            int databaseVersion, File configFile, String password, SQLiteDatabaseHook hook) {
        mHook = hook;
        mOpenHelper = new PlainOpenHelper(context, databaseName, databaseVersion);
        connectionSource = new AndroidConnectionSource(mOpenHelper);
        Log.d(TAG, "Helper for " + databaseName + " v" + databaseVersion + " (plain, unencrypted SQLite)");
    }

    /**
     * Called when the database is created for the first time. DAO and TableUtils calls made here
     * through the given connection source run on the database being created.
     */
    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    /**
     * Called when the stored version is lower than the helper's. DAO and TableUtils calls made here
     * run on the database being upgraded, inside the upgrade transaction.
     */
    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
            int newVersion);

    public ConnectionSource getConnectionSource() {
        if (!mIsOpen) {
            Log.w(TAG, "getConnectionSource called after close");
        }
        return connectionSource;
    }

    /**
     * Opens the database if needed and returns it. The password is ignored.
     */
    public SQLiteDatabase getReadableDatabase(String password) {
        return wrap(mOpenHelper.getReadableDatabase());
    }

    /**
     * Closes the database and marks the connection source closed.
     */
    public void close() {
        mOpenHelper.close();
        connectionSource.close();
        mIsOpen = false;
        synchronized (this) {
            mWrappedFrom = null;
            mWrapped = null;
        }
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (mWrapped == null || mWrappedFrom != db) {
            mWrapped = new SQLiteDatabase(db);
            mWrappedFrom = db;
        }
        return mWrapped;
    }

    /**
     * Runs a callback with a connection over the database being built saved as the connection
     * source's special connection (as ormlite-android's own helper does). Without it, a DAO call
     * inside the callback would ask the platform helper for the database again and fail as a
     * recursive open.
     */
    private void runWithSpecialConnection(android.database.sqlite.SQLiteDatabase db, Runnable callback) {
        ConnectionSource cs = getConnectionSource();
        DatabaseConnection conn = cs.getSpecialConnection();
        boolean clearSpecial = false;
        if (conn == null) {
            conn = new AndroidDatabaseConnection(db, true);
            try {
                cs.saveSpecialConnection(conn);
                clearSpecial = true;
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            callback.run();
        } finally {
            if (clearSpecial) {
                cs.clearSpecialConnection(conn);
            }
        }
    }

    /**
     * The platform helper that owns the file.
     */
    private class PlainOpenHelper extends android.database.sqlite.SQLiteOpenHelper {

        PlainOpenHelper(Context context, String databaseName, int databaseVersion) {
            super(context, databaseName, null, databaseVersion);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            super.onConfigure(db);
            if (mHook != null) {
                SQLiteDatabase wrapped = wrap(db);
                mHook.preKey(wrapped);
                mHook.postKey(wrapped);
            }
        }

        @Override
        public void onCreate(final android.database.sqlite.SQLiteDatabase db) {
            runWithSpecialConnection(db, new Runnable() {
                @Override
                public void run() {
                    OrmLiteSqliteOpenHelper.this.onCreate(wrap(db), getConnectionSource());
                }
            });
        }

        @Override
        public void onUpgrade(final android.database.sqlite.SQLiteDatabase db, final int oldVersion,
                final int newVersion) {
            runWithSpecialConnection(db, new Runnable() {
                @Override
                public void run() {
                    OrmLiteSqliteOpenHelper.this.onUpgrade(wrap(db), getConnectionSource(), oldVersion,
                            newVersion);
                }
            });
        }
    }
}
