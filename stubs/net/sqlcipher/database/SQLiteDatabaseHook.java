/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabaseHook (SQLCipher for Android).
 *
 * Why: SQLCipher is a native engine built for phones only and cannot be loaded on a JVM; the app's
 * database runs on the plain stand-in in this package. SQLCipher calls preKey before and postKey
 * after setting the key; the stand-in open helper calls both, in that order, each time it opens
 * the database (no key is set between them).
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
