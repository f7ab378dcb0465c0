/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android).
 *
 * Why: SQLCipher is a native engine built for phones only; its library cannot be loaded on a JVM
 * (nor under Robolectric), so the app could not open its database at all. This stand-in is a plain,
 * UNENCRYPTED database: it wraps an android.database.sqlite.SQLiteDatabase and hands each call on
 * to it. It offers only the members the app calls. SQLCipher's key-related PRAGMAs (cipher,
 * cipher_page_size, kdf_iter, ...) have no meaning without the cipher and are skipped.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Locale;

public class SQLiteDatabase {

    private static final String TAG = "SQLiteDatabase";

    /**
     * Builds the cursors of a query. Kept for the open-helper constructor's signature; no member of
     * it is called, and the stand-in always uses the platform's default cursors.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    /**
     * Wraps an open platform database. Only the stand-in open helper builds these.
     */
    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        if (db == null) {
            throw new NullPointerException("db");
        }
        mDb = db;
    }

    /**
     * SQLCipher loads its native libraries here. The stand-in has none to load.
     */
    public static void loadLibs(Context context) {
        Log.d(TAG, "loadLibs: plain SQLite stand-in, no native cipher library to load");
    }

    /**
     * Runs one SQL statement that returns no rows. Throws android.database.SQLException (unchecked,
     * as SQLCipher's own SQLException is) when the statement fails.
     */
    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    /**
     * Runs a statement directly. SQLCipher-only settings (PRAGMA cipher..., PRAGMA kdf_iter) are
     * skipped, since a plain database has no cipher to configure; anything else is run as is.
     */
    public void rawExecSQL(String sql) {
        if (isCipherPragma(sql)) {
            Log.d(TAG, "Skipped on the plain database: " + sql);
            return;
        }
        mDb.execSQL(sql);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public String getPath() {
        return mDb.getPath();
    }

    @Override
    public String toString() {
        return "SQLiteDatabase(plain stand-in) " + mDb.getPath();
    }

    private static boolean isCipherPragma(String sql) {
        if (sql == null) {
            return false;
        }
        String s = sql.trim().toUpperCase(Locale.US).replaceAll("\\s+", " ");
        return s.startsWith("PRAGMA CIPHER") || s.startsWith("PRAGMA KDF_ITER");
    }
}
