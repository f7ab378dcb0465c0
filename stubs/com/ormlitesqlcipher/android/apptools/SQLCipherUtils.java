/*
 * Stand-in for com.ormlitesqlcipher.android.apptools.SQLCipherUtils (ormlite-sqlcipher).
 *
 * Why: SQLCipher is a native engine built for phones only and cannot be loaded on a JVM, so no
 * database here is ever encrypted. The state check reports what the file really is (a plain SQLite
 * file is UNENCRYPTED), and encrypt has no cipher to apply: it leaves the plain file as it is, so
 * the plain-database open helper can still open it. It offers only the members the app calls.
 */
package com.ormlitesqlcipher.android.apptools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class SQLCipherUtils {

    private static final String TAG = "SQLCipherUtils";

    /** The first 16 bytes of every plain SQLite 3 file. */
    private static final byte[] SQLITE_HEADER = "SQLite format 3\u0000".getBytes(Charset.forName("US-ASCII"));

    public enum State {
        DOES_NOT_EXIST, UNENCRYPTED, ENCRYPTED
    }

    public SQLCipherUtils() {
    }

    /**
     * Reports whether the named database file is missing, a plain SQLite file (an empty file counts
     * as plain, as SQLite opens it as an empty database), or something else, which is taken to be
     * encrypted.
     */
    public static State getDatabaseState(Context context, String dbName) {
        File dbPath = context.getDatabasePath(dbName);
        if (!dbPath.exists()) {
            return State.DOES_NOT_EXIST;
        }
        if (dbPath.length() == 0) {
            return State.UNENCRYPTED;
        }
        byte[] header = new byte[SQLITE_HEADER.length];
        InputStream in = null;
        try {
            in = new FileInputStream(dbPath);
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return read == header.length && Arrays.equals(header, SQLITE_HEADER) ? State.UNENCRYPTED
                    : State.ENCRYPTED;
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + dbPath, e);
            return State.ENCRYPTED;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * SQLCipher would rewrite the plain file encrypted with the passphrase. Without a cipher engine
     * the file is left unchanged (and still reads as UNENCRYPTED afterwards).
     *
     * @throws FileNotFoundException
     *             when there is no such database file
     */
    public static void encrypt(Context context, String dbName, String passphrase) throws IOException {
        File dbPath = context.getDatabasePath(dbName);
        if (!dbPath.exists()) {
            throw new FileNotFoundException(dbPath.getAbsolutePath() + " not found");
        }
        Log.w(TAG, "No cipher engine in this build: " + dbPath + " stays a plain database");
    }
}
