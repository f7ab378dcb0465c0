package com.pelvalix.datalayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvalix.entities.Billable;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Color;
import com.pelvalix.entities.CustomColumns;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Narrative;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.PrimaryIdAsIdList;
import com.pelvalix.entities.Settings;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.entities.Translation;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.utils.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The {@link DatabaseUpgrader} class adds new tables/columns to the local database when its version changes.
 */
class DatabaseUpgrader {

    /**
     * Used only to fetch the ConnectionSource that updateDataBase passes to the add-column and
     * create-table steps. The rebuild helpers receive mConnectionSource instead.
     */
    private final DatabaseHelper databaseHelper;
    private final SQLiteDatabase mDb;
    /**
     * Connection source supplied by the caller. The rebuild steps in cases 4 to 5 and case 10 use
     * it when they recreate a table from its entity class.
     */
    private final ConnectionSource mConnectionSource;

    /**
     * Log tag shared by every error and debug message in this class and in its inner DAO wrapper.
     */
    private static final String TAG = DatabaseUpgrader.class.getSimpleName();

    /**
     * Only stores its arguments; nothing touches the database until updateDataBase runs.
     */
    public DatabaseUpgrader(DatabaseHelper databaseHelper, SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        this.databaseHelper = databaseHelper;
        this.mDb = db;
        this.mConnectionSource = connectionSource;
    }

    /**
     * Chooses its starting case from oldVer alone. No case breaks before case 11, so entering at
     * case N runs N and every later case. For example, oldVer 8 enters at case 9 and adds the
     * attribute columns. Case 10 then renames and adds defaultlogin, and case 11 rebuilds
     * Narrative. An SQLException from updateTable propagates and skips every remaining step.
     * Table-creation failures inside createTable are only logged, and the upgrade continues past
     * them.
     */
    public void updateDataBase(int oldVer, int newVer) throws SQLException {
        // Case N holds the changes that turn version N - 1 into version N, so oldVer 1 starts at
        // case 2 and oldVer 10 starts at case 11.
        int nextVersionAfterOld = oldVer + 1;
        // Fetched once from the helper and reused by every add-column and create-table call in the
        // switch.
        final ConnectionSource conSource = databaseHelper.getConnectionSource();
        // each case falls through so that all later upgrade steps run too
        switch (nextVersionAfterOld) {
            // Version 2 adds a billing flag and a long text e-billing status column to both
            // Entries and EntryTemplates, four ALTER statements in all.
            case 2:
                updateTable("Entries", "billing", DataType.BOOLEAN, Entry.class, conSource);
                updateTable("EntryTemplates", "billing", DataType.BOOLEAN, EntryTemplate.class, conSource);
                updateTable("Entries", "ebillingstatus", DataType.LONG_STRING, Entry.class, conSource);
                updateTable("EntryTemplates", "ebillingstatus", DataType.LONG_STRING, EntryTemplate.class, conSource);
            // Version 3 creates the Color table. If the table already exists, ORMLite's error is
            // logged inside createTable and the upgrade carries on.
            case 3:
                createTable(Color.class, conSource);
            // Versions 4 and 5 share one step through this empty label, so starting at either runs
            // the same two rebuilds exactly once.
            case 4:
            case 5:
                // Rebuilding EntryInterval and then Entries from their entity classes discards any
                // column the classes no longer declare. Each helper drops its own _old table once
                // its rows are copied.
                removeColumnsFromTable(mDb, mConnectionSource, EntryInterval.class, EntryInterval.TABLE_NAME);
                removeColumnsFromTable(mDb, mConnectionSource, Entry.class, "Entries");
            // Uses the if-not-exists variant, so a Translations table that is already present
            // raises no error and keeps its rows.
            case 6:
                createTableIfNotExists(Translation.class, conSource);
            case 7:
                // True only when the upgrade entered at case 6 or 7, that is oldVer 5 or 6. An
                // upgrade entering at case 5 or lower already dropped both _old tables inside
                // removeColumnsFromTable. Dropping them again would fail, since DROP TABLE here
                // has no IF EXISTS.
                if (nextVersionAfterOld > 5) {
                    // Each DROP runs without IF EXISTS, so execSQL throws if that _old table is
                    // absent, and the second drop is then never reached.
                    mDb.execSQL("DROP TABLE " + EntryInterval.TABLE_NAME + "_old;");
                    mDb.execSQL("DROP TABLE Entries_old;");
                }
            // Version 8 adds the CustomColumns table and leaves an existing one untouched.
            case 8:
                createTableIfNotExists(CustomColumns.class, conSource);
            // Version 9 adds one shared set of attribute columns to each reference table, with one
            // ALTER TABLE per column. updateTable picks the SQL type for each column from its
            // DataType.
            case 9:
                // The UserFieldValues group has no include column, and the Clients group further
                // down has neither include nor exclude. Every other group adds the same columns in
                // the same order. If a table already holds any listed column, SQLite rejects that
                // ALTER. The resulting SQLException then ends the whole upgrade part way through
                // this case.
                updateTable("UserFieldValues", "minimalcomment", DataType.INTEGER, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "maximalcomment", DataType.INTEGER, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "startdate", DataType.DATE, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "enddate", DataType.DATE, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "exclude", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "restricted", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "unrestricted", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "rightslevel", DataType.INTEGER, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "defaultvalue", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "forcecodecomment", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "restrictedmessage", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "dictionaries", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "intervalsonly", DataType.BOOLEAN, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "displaygroups", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "entrytype", DataType.ENUM_STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "password", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "valset", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "notreleasable", DataType.BOOLEAN, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "rank", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "office", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "team", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "practicegroup", DataType.STRING, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "childitemsnumber", DataType.INTEGER, UserFieldValue.class, conSource);
                updateTable("UserFieldValues", "ebilling", DataType.ENUM_STRING, UserFieldValue.class, conSource);
                // add for User_Field
                updateTable("UserField", "minimalcomment", DataType.INTEGER, UserField.class, conSource);
                updateTable("UserField", "maximalcomment", DataType.INTEGER, UserField.class, conSource);
                updateTable("UserField", "startdate", DataType.DATE, UserField.class, conSource);
                updateTable("UserField", "enddate", DataType.DATE, UserField.class, conSource);
                updateTable("UserField", "include", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "exclude", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "restricted", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "unrestricted", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "rightslevel", DataType.INTEGER, UserField.class, conSource);
                updateTable("UserField", "defaultvalue", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "forcecodecomment", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "restrictedmessage", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "dictionaries", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "intervalsonly", DataType.BOOLEAN, UserField.class, conSource);
                updateTable("UserField", "displaygroups", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "entrytype", DataType.ENUM_STRING, UserField.class, conSource);
                updateTable("UserField", "password", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "valset", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "notreleasable", DataType.BOOLEAN, UserField.class, conSource);
                updateTable("UserField", "rank", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "office", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "team", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "practicegroup", DataType.STRING, UserField.class, conSource);
                updateTable("UserField", "childitemsnumber", DataType.INTEGER, UserField.class, conSource);
                updateTable("UserField", "ebilling", DataType.ENUM_STRING, UserField.class, conSource);
                // add for Operator
                updateTable("Operators", "minimalcomment", DataType.INTEGER, Operator.class, conSource);
                updateTable("Operators", "maximalcomment", DataType.INTEGER, Operator.class, conSource);
                updateTable("Operators", "startdate", DataType.DATE, Operator.class, conSource);
                updateTable("Operators", "enddate", DataType.DATE, Operator.class, conSource);
                updateTable("Operators", "include", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "exclude", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "restricted", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "unrestricted", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "rightslevel", DataType.INTEGER, Operator.class, conSource);
                updateTable("Operators", "defaultvalue", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "forcecodecomment", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "restrictedmessage", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "dictionaries", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "intervalsonly", DataType.BOOLEAN, Operator.class, conSource);
                updateTable("Operators", "displaygroups", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "entrytype", DataType.ENUM_STRING, Operator.class, conSource);
                updateTable("Operators", "password", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "valset", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "notreleasable", DataType.BOOLEAN, Operator.class, conSource);
                updateTable("Operators", "rank", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "office", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "team", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "practicegroup", DataType.STRING, Operator.class, conSource);
                updateTable("Operators", "childitemsnumber", DataType.INTEGER, Operator.class, conSource);
                updateTable("Operators", "ebilling", DataType.ENUM_STRING, Operator.class, conSource);
                // add for MATTERS
                updateTable("Matters", "minimalcomment", DataType.INTEGER, Matter.class, conSource);
                updateTable("Matters", "maximalcomment", DataType.INTEGER, Matter.class, conSource);
                updateTable("Matters", "startdate", DataType.DATE, Matter.class, conSource);
                updateTable("Matters", "enddate", DataType.DATE, Matter.class, conSource);
                updateTable("Matters", "include", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "exclude", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "restricted", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "unrestricted", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "rightslevel", DataType.INTEGER, Matter.class, conSource);
                updateTable("Matters", "defaultvalue", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "forcecodecomment", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "restrictedmessage", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "dictionaries", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "intervalsonly", DataType.BOOLEAN, Matter.class, conSource);
                updateTable("Matters", "displaygroups", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "entrytype", DataType.ENUM_STRING, Matter.class, conSource);
                updateTable("Matters", "password", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "valset", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "notreleasable", DataType.BOOLEAN, Matter.class, conSource);
                updateTable("Matters", "rank", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "office", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "team", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "practicegroup", DataType.STRING, Matter.class, conSource);
                updateTable("Matters", "childitemsnumber", DataType.INTEGER, Matter.class, conSource);
                updateTable("Matters", "ebilling", DataType.ENUM_STRING, Matter.class, conSource);
                // add for CLIENTS
                updateTable("Clients", "minimalcomment", DataType.INTEGER, Client.class, conSource);
                updateTable("Clients", "maximalcomment", DataType.INTEGER, Client.class, conSource);
                updateTable("Clients", "startdate", DataType.DATE, Client.class, conSource);
                updateTable("Clients", "enddate", DataType.DATE, Client.class, conSource);
                updateTable("Clients", "restricted", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "unrestricted", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "rightslevel", DataType.INTEGER, Client.class, conSource);
                updateTable("Clients", "defaultvalue", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "forcecodecomment", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "restrictedmessage", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "dictionaries", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "intervalsonly", DataType.BOOLEAN, Client.class, conSource);
                updateTable("Clients", "displaygroups", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "entrytype", DataType.ENUM_STRING, Client.class, conSource);
                updateTable("Clients", "password", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "valset", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "notreleasable", DataType.BOOLEAN, Client.class, conSource);
                updateTable("Clients", "rank", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "office", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "team", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "practicegroup", DataType.STRING, Client.class, conSource);
                updateTable("Clients", "childitemsnumber", DataType.INTEGER, Client.class, conSource);
                updateTable("Clients", "ebilling", DataType.ENUM_STRING, Client.class, conSource);
                // add for Settings
                updateTable("Settings", "minimalcomment", DataType.INTEGER, Settings.class, conSource);
                updateTable("Settings", "maximalcomment", DataType.INTEGER, Settings.class, conSource);
                updateTable("Settings", "startdate", DataType.DATE, Settings.class, conSource);
                updateTable("Settings", "enddate", DataType.DATE, Settings.class, conSource);
                updateTable("Settings", "include", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "exclude", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "restricted", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "unrestricted", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "rightslevel", DataType.INTEGER, Settings.class, conSource);
                updateTable("Settings", "defaultvalue", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "forcecodecomment", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "restrictedmessage", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "dictionaries", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "intervalsonly", DataType.BOOLEAN, Settings.class, conSource);
                updateTable("Settings", "displaygroups", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "entrytype", DataType.ENUM_STRING, Settings.class, conSource);
                updateTable("Settings", "password", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "valset", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "notreleasable", DataType.BOOLEAN, Settings.class, conSource);
                updateTable("Settings", "rank", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "office", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "team", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "practicegroup", DataType.STRING, Settings.class, conSource);
                updateTable("Settings", "childitemsnumber", DataType.INTEGER, Settings.class, conSource);
                updateTable("Settings", "ebilling", DataType.ENUM_STRING, Settings.class, conSource);
                // add for NARRATIVE
                updateTable("Narrative", "minimalcomment", DataType.INTEGER, Narrative.class, conSource);
                updateTable("Narrative", "maximalcomment", DataType.INTEGER, Narrative.class, conSource);
                updateTable("Narrative", "startdate", DataType.DATE, Narrative.class, conSource);
                updateTable("Narrative", "enddate", DataType.DATE, Narrative.class, conSource);
                updateTable("Narrative", "include", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "exclude", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "restricted", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "unrestricted", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "rightslevel", DataType.INTEGER, Narrative.class, conSource);
                updateTable("Narrative", "defaultvalue", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "forcecodecomment", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "restrictedmessage", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "dictionaries", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "intervalsonly", DataType.BOOLEAN, Narrative.class, conSource);
                updateTable("Narrative", "displaygroups", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "entrytype", DataType.ENUM_STRING, Narrative.class, conSource);
                updateTable("Narrative", "password", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "valset", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "notreleasable", DataType.BOOLEAN, Narrative.class, conSource);
                updateTable("Narrative", "rank", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "office", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "team", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "practicegroup", DataType.STRING, Narrative.class, conSource);
                updateTable("Narrative", "childitemsnumber", DataType.INTEGER, Narrative.class, conSource);
                updateTable("Narrative", "ebilling", DataType.ENUM_STRING, Narrative.class, conSource);
                // add for TIMEKEEPER
                updateTable("Timekeepers", "minimalcomment", DataType.INTEGER, Timekeeper.class, conSource);
                updateTable("Timekeepers", "maximalcomment", DataType.INTEGER, Timekeeper.class, conSource);
                updateTable("Timekeepers", "startdate", DataType.DATE, Timekeeper.class, conSource);
                updateTable("Timekeepers", "enddate", DataType.DATE, Timekeeper.class, conSource);
                updateTable("Timekeepers", "include", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "exclude", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "restricted", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "unrestricted", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "rightslevel", DataType.INTEGER, Timekeeper.class, conSource);
                updateTable("Timekeepers", "defaultvalue", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "forcecodecomment", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "restrictedmessage", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "dictionaries", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "intervalsonly", DataType.BOOLEAN, Timekeeper.class, conSource);
                updateTable("Timekeepers", "displaygroups", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "entrytype", DataType.ENUM_STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "password", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "valset", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "notreleasable", DataType.BOOLEAN, Timekeeper.class, conSource);
                updateTable("Timekeepers", "rank", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "office", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "team", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "practicegroup", DataType.STRING, Timekeeper.class, conSource);
                updateTable("Timekeepers", "childitemsnumber", DataType.INTEGER, Timekeeper.class, conSource);
                updateTable("Timekeepers", "ebilling", DataType.ENUM_STRING, Timekeeper.class, conSource);
                // add for BILLABLE
                updateTable("Billable", "minimalcomment", DataType.INTEGER, Billable.class, conSource);
                updateTable("Billable", "maximalcomment", DataType.INTEGER, Billable.class, conSource);
                updateTable("Billable", "startdate", DataType.DATE, Billable.class, conSource);
                updateTable("Billable", "enddate", DataType.DATE, Billable.class, conSource);
                updateTable("Billable", "include", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "exclude", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "restricted", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "unrestricted", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "rightslevel", DataType.INTEGER, Billable.class, conSource);
                updateTable("Billable", "defaultvalue", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "forcecodecomment", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "restrictedmessage", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "dictionaries", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "intervalsonly", DataType.BOOLEAN, Billable.class, conSource);
                updateTable("Billable", "displaygroups", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "entrytype", DataType.ENUM_STRING, Billable.class, conSource);
                updateTable("Billable", "password", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "valset", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "notreleasable", DataType.BOOLEAN, Billable.class, conSource);
                updateTable("Billable", "rank", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "office", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "team", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "practicegroup", DataType.STRING, Billable.class, conSource);
                updateTable("Billable", "childitemsnumber", DataType.INTEGER, Billable.class, conSource);
                updateTable("Billable", "ebilling", DataType.ENUM_STRING, Billable.class, conSource);

                // add for Color
                updateTable("Color", "minimalcomment", DataType.INTEGER, Color.class, conSource);
                updateTable("Color", "maximalcomment", DataType.INTEGER, Color.class, conSource);
                updateTable("Color", "startdate", DataType.DATE, Color.class, conSource);
                updateTable("Color", "enddate", DataType.DATE, Color.class, conSource);
                updateTable("Color", "include", DataType.STRING, Color.class, conSource);
                updateTable("Color", "exclude", DataType.STRING, Color.class, conSource);
                updateTable("Color", "restricted", DataType.STRING, Color.class, conSource);
                updateTable("Color", "unrestricted", DataType.STRING, Color.class, conSource);
                updateTable("Color", "rightslevel", DataType.INTEGER, Color.class, conSource);
                updateTable("Color", "defaultvalue", DataType.STRING, Color.class, conSource);
                updateTable("Color", "forcecodecomment", DataType.STRING, Color.class, conSource);
                updateTable("Color", "restrictedmessage", DataType.STRING, Color.class, conSource);
                updateTable("Color", "dictionaries", DataType.STRING, Color.class, conSource);
                updateTable("Color", "intervalsonly", DataType.BOOLEAN, Color.class, conSource);
                updateTable("Color", "displaygroups", DataType.STRING, Color.class, conSource);
                updateTable("Color", "entrytype", DataType.ENUM_STRING, Color.class, conSource);
                updateTable("Color", "password", DataType.STRING, Color.class, conSource);
                updateTable("Color", "valset", DataType.STRING, Color.class, conSource);
                updateTable("Color", "notreleasable", DataType.BOOLEAN, Color.class, conSource);
                updateTable("Color", "rank", DataType.STRING, Color.class, conSource);
                updateTable("Color", "office", DataType.STRING, Color.class, conSource);
                updateTable("Color", "team", DataType.STRING, Color.class, conSource);
                updateTable("Color", "practicegroup", DataType.STRING, Color.class, conSource);
                updateTable("Color", "childitemsnumber", DataType.INTEGER, Color.class, conSource);
                updateTable("Color", "ebilling", DataType.ENUM_STRING, Color.class, conSource);
                // add for Translations
                updateTable("Translations", "minimalcomment", DataType.INTEGER, Translation.class, conSource);
                updateTable("Translations", "maximalcomment", DataType.INTEGER, Translation.class, conSource);
                updateTable("Translations", "startdate", DataType.DATE, Translation.class, conSource);
                updateTable("Translations", "enddate", DataType.DATE, Translation.class, conSource);
                updateTable("Translations", "include", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "exclude", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "restricted", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "unrestricted", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "rightslevel", DataType.INTEGER, Translation.class, conSource);
                updateTable("Translations", "defaultvalue", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "forcecodecomment", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "restrictedmessage", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "dictionaries", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "intervalsonly", DataType.BOOLEAN, Translation.class, conSource);
                updateTable("Translations", "displaygroups", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "entrytype", DataType.ENUM_STRING, Translation.class, conSource);
                updateTable("Translations", "password", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "valset", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "notreleasable", DataType.BOOLEAN, Translation.class, conSource);
                updateTable("Translations", "rank", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "office", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "team", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "practicegroup", DataType.STRING, Translation.class, conSource);
                updateTable("Translations", "childitemsnumber", DataType.INTEGER, Translation.class, conSource);
                updateTable("Translations", "ebilling", DataType.ENUM_STRING, Translation.class, conSource);
            // Version 10 rebuilds Timekeepers so its mixed-case defaultLogin column becomes
            // defaultlogin. It then adds a defaultlogin text column to the other reference tables
            // in turn. UserFieldValues gets no column in this step. Timekeepers gets no ADD
            // either, because the rename already produced the column there.
            case 10:

                /* Rename the timekeepers' defaultLogin column to lower case */
                renameColomn(mDb, mConnectionSource, Timekeeper.class, "Timekeepers", "defaultLogin", "defaultlogin");

                // add for User_Field
                updateTable("UserField", "defaultlogin", DataType.STRING, UserField.class, conSource);
                // add for Operator
                updateTable("Operators", "defaultlogin", DataType.STRING, Operator.class, conSource);
                // add for MATTERS
                updateTable("Matters", "defaultlogin", DataType.STRING, Matter.class, conSource);
                // add for CLIENTS
                updateTable("Clients", "defaultlogin", DataType.STRING, Client.class, conSource);
                // add for Settings
                updateTable("Settings", "defaultlogin", DataType.STRING, Settings.class, conSource);
                // add for NARRATIVE
                updateTable("Narrative", "defaultlogin", DataType.STRING, Narrative.class, conSource);
                // add for BILLABLE
                updateTable("Billable", "defaultlogin", DataType.STRING, Billable.class, conSource);
                // add for Color
                updateTable("Color", "defaultlogin", DataType.STRING, Color.class, conSource);
                // add for Translations
                updateTable("Translations", "defaultlogin", DataType.STRING, Translation.class, conSource);
            // Version 11 rebuilds Narrative with a primaryId built from id and list. The break
            // that follows keeps a normal upgrade from also logging the default warning.
            case 11:
                makerPrimaryIdFromIdAndList("Narrative", Narrative.class, conSource);
                break;
            // Reached only when oldVer + 1 matches no case, such as oldVer 0 or oldVer 11 and
            // above. In those cases no schema change of any kind is made.
            default:
                Logger.getLogger().warning(TAG, "Unexpected db version: " + oldVer + ". Upgrade will not be performed");
                break;
        }
    }

    /* Rebuilds the table with a primaryId made of "id/list" */
    private <T extends PrimaryIdAsIdList> void makerPrimaryIdFromIdAndList(String tableName, Class<T> entityClass, ConnectionSource conSource) {
        // Builds primaryId as id, a slash, then list; for example, id 42 with list A gives 42/A.
        // Null list values are first set to an empty string on the live table. Without that,
        // SQLite's || operator returns NULL when either side is NULL, so those rows would get a
        // NULL primaryId. After the update, id 42 with no list gives 42/.
        ContentValues updateValues = new ContentValues(1);
        updateValues.put("list", "");
        mDb.update(tableName, updateValues, "list IS NULL", null);

        // _old is a holding name for the current rows while ORMLite creates the new table under
        // the original name.
        String oldName = tableName + "_old";

        // The rename has to come before createTable, because the new table takes the original name
        // and would otherwise clash.
        mDb.execSQL("ALTER TABLE " + tableName + " RENAME TO " + oldName + ";");

        // The new table's columns, including primaryId, come from the entity's annotations.
        // Creation errors are only logged, so a failed create shows up as an error from the INSERT
        // below.
        createTable(entityClass, conSource);

        // Columns are read from the old table, so each old column has to exist under the same name
        // in the new table for the INSERT to succeed.
        List<String> newTableColumns = getTableColumns(oldName, mDb);
        // Joined with bare commas, for example a,b,c, and used unchanged for both the target list
        // and the SELECT list.
        String columnsSeperated = TextUtils.join(",", newTableColumns);

        // primaryId is put first and filled from the computed expression. Every other column is
        // copied by the same name in the same order from the old table.
        mDb.execSQL("INSERT INTO " + tableName + "(primaryId," + columnsSeperated + ") SELECT id || '/' || list," +
                columnsSeperated + " FROM " + oldName + ";");

        // Dropping the holding table last means that a failed copy leaves the original rows in
        // tableName_old, since execSQL throws before this line.
        mDb.execSQL("DROP TABLE " + oldName + ";");
    }

    /**
     * Creates the table for an ORMLite-annotated entity with a plain CREATE TABLE. An existing
     * table or any other SQLException is logged and swallowed, so callers carry on without
     * learning whether the table was made.
     */
    private <T> void createTable(Class<T> classTable, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, classTable);
            // Reached only when TableUtils returned without throwing, so this event marks a real
            // creation.
            Logger.getLogger().event("Table was created: " + classTable.getSimpleName());
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
    }

    /**
     * Like createTable, but uses ORMLite's if-not-exists form, which leaves an existing table and
     * its rows as they are. The event below is logged in that case too, even though nothing was
     * created.
     */
    private <T> void createTableIfNotExists(Class<T> classTable, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, classTable);
            Logger.getLogger().event("Table was created: " + classTable.getSimpleName());
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
    }

    public List<String> getTableColumns(String tableName, SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>();
        // The table name is placed straight into the statement text, so it has to be a plain
        // identifier such as the fixed names passed within this class.
        String cmd = "pragma table_info(" + tableName + ");";
        Cursor cur = db.rawQuery(cmd, null);

        while (cur.moveToNext()) {
            columns.add(cur.getString(cur.getColumnIndex("name")));
        }
        // Closed before returning; the list holds plain strings, so no cursor outlives this
        // method.
        cur.close();

        return columns;
    }
    /**
     * Renames a column by recreating the table and copying its rows into it.
     *
     * @param db               SQLiteDatabase
     * @param connectionSource ConnectionSource
     * @param entityClass      Class
     * @param tableName        String
     * @param oldColomnName    String
     * @param newColomnName    String
     */
    private <T> void renameColomn(SQLiteDatabase db, ConnectionSource connectionSource, Class<T> entityClass, String tableName, String oldColomnName, String newColomnName) {
        // Copies rows by position. The target list is the source list with oldColomnName replaced
        // at the same index, so the Nth selected value lands in the Nth named column. For example,
        // source a,defaultLogin,b gives target a,defaultlogin,b.
        Logger.getLogger().debug(TAG + "renameColomn(): db=" + db + " connectionSource=" + connectionSource + " entityClass=" + entityClass + " tableName=" + tableName + " oldColomnName=" + oldColomnName + " newColomnName=" + newColomnName);
        // Frees the original name, so that ORMLite can create the table again with the entity's
        // current column names.
        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");
        createTable(entityClass, connectionSource);
        List<String> oldTableColumns = getTableColumns(tableName + "_old", db);
        List<String> newColomns = getTableColumns(tableName + "_old", db);
        Logger.getLogger().debug(TAG + "renameColomn(): oldTableColumns=" + Arrays.toString(oldTableColumns.toArray()));
        // If the old column is missing, indexOf returns -1 and the remove below throws
        // IndexOutOfBoundsException. That happens before any rows are copied, leaving the data in
        // the _old table.
        int index = newColomns.indexOf(oldColomnName);
        Logger.getLogger().debug(TAG + "renameColomn(): oldColomnName=" + oldColomnName + " index=" + index);
        // Removing and then inserting at the same index keeps the list length and the position of
        // every other column unchanged.
        newColomns.remove(index);
        newColomns.add(index, newColomnName);
        String oldColumnsSeperated = TextUtils.join(",", oldTableColumns);
        String newColumnsSeperated = TextUtils.join(",", newColomns);
        // Every name in the target list has to exist in the recreated table, otherwise SQLite
        // rejects the INSERT and the _old table stays in place.
        db.execSQL("INSERT INTO " + tableName + "(" + newColumnsSeperated + ") SELECT " + oldColumnsSeperated + " FROM " + tableName + "_old;");
        // Runs only after the copy succeeded, since execSQL throws on any failure.
        db.execSQL("DROP TABLE " + tableName + "_old;");
    }

    /* Recreates the table from the entity class, keeping only the columns it still has */
    private <T> void removeColumnsFromTable(SQLiteDatabase db, ConnectionSource connectionSource, Class<T> entityClass, String tableName) {
        // Discards the columns the entity no longer declares by copying only the names the new
        // table has. For example, an old table with a,b,c and a new table with a,c copies a and c
        // and loses b. Every column of the new table has to exist in the old one, otherwise the
        // SELECT fails.
        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");
        createTable(entityClass, connectionSource);
        // Read from the new table rather than the old one; this is what filters out the removed
        // columns.
        List<String> updatedTableColumns = getTableColumns(tableName, db);
        String columnsSeperated = TextUtils.join(",", updatedTableColumns);
        // The same names appear on both sides, so values map by name whatever their position in
        // either table.
        db.execSQL("INSERT INTO " + tableName + "(" + columnsSeperated + ") SELECT " + columnsSeperated + " FROM " + tableName + "_old;");
        db.execSQL("DROP TABLE " + tableName + "_old;");
    }

    /**
     * Drops columns by rebuilding from a caller-supplied CREATE TABLE statement instead of an
     * entity class. The surviving column list is read first, while the table still has its
     * original name.
     */
    private <T> void dropColumn(SQLiteDatabase db, ConnectionSource connectionSource, String createTableCmd, String tableName, String[] colsToRemove) throws SQLException {
        List<String> updatedTableColumns = getTableColumns(tableName, db);
        // removeAll deletes every occurrence of each listed name. Names that are not present are
        // ignored, and the remaining columns keep their order.
        updatedTableColumns.removeAll(Arrays.asList(colsToRemove));
        String columnsSeperated = TextUtils.join(",", updatedTableColumns);

        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");
        // createTableCmd has to create a table named tableName that contains every surviving
        // column, or the INSERT below fails.
        db.execSQL(createTableCmd);
        // Copies surviving columns by name, then the holding table is dropped only once the copy
        // succeeds.
        db.execSQL("INSERT INTO " + tableName + "(" + columnsSeperated + ") SELECT " + columnsSeperated + " FROM " + tableName + "_old;");
        db.execSQL("DROP TABLE " + tableName + "_old;");
    }

    /**
     * Drops one column in place with ALTER TABLE DROP COLUMN, run through a fresh ORMLite Dao.
     * SQLite rejects the statement when the column does not exist, and the SQLException propagates
     * to the caller.
     */
    private <T> void removeFieldFromTable(String tableName, String columnName, Class<T> classDao, ConnectionSource connectionSource) throws SQLException {
        final DAO<T> lDao = new DAO<>(classDao, connectionSource);
        lDao.getDAO().executeRaw("ALTER TABLE '" + tableName + "' DROP COLUMN " + columnName);
        Logger.getLogger().event("ALTER TABLE" + tableName + "DROP COLUMN" + columnName);
    }

    /**
     * Drops the entity's table with ORMLite's ignoreErrors flag set, so errors from the drop
     * statement itself are ignored. Any other SQLException is logged rather than thrown.
     */
    private <T> void removeTable(Class<T> classTable, ConnectionSource connectionSource) {
        try {
            TableUtils.dropTable(connectionSource, classTable, true);
            Logger.getLogger().event("TABLE WAS DELETED" + classTable.getSimpleName());
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
    }

    /**
     * Adds one column with a raw ALTER TABLE ADD COLUMN, mapping the ORMLite DataType to an SQL
     * type name. A fresh Dao is built for each call only to reach executeRaw. Existing rows get
     * NULL in the new column, since no default is given. The column must not exist yet, or SQLite
     * rejects the statement and the SQLException reaches updateDataBase.
     */
    private <T> void updateTable(String tableName, String columnName, DataType type, Class<T> classDao, ConnectionSource connectionSource) throws SQLException {
        final DAO<T> lDao = new DAO<>(classDao, connectionSource);

        switch (type) {
            // All three cases share the VARCHAR type name. For example, startdate with
            // DataType.DATE becomes ADD COLUMN startdate VARCHAR.
            case DATE:
            case STRING:
            case ENUM_STRING:
                lDao.getDAO().executeRaw("ALTER TABLE '" + tableName + "' ADD COLUMN " + columnName + " VARCHAR;");
                break;
            // LONGVARCHAR contains CHAR, so by SQLite's affinity rules it gets TEXT affinity, just
            // like VARCHAR.
            case LONG_STRING:
                lDao.getDAO().executeRaw("ALTER TABLE '" + tableName + "' ADD COLUMN " + columnName + " LONGVARCHAR;");
                break;
            // INT here and SMALLINT below both contain INT, so SQLite gives both columns INTEGER
            // affinity.
            case INTEGER:
                lDao.getDAO().executeRaw("ALTER TABLE '" + tableName + "' ADD COLUMN " + columnName + " INT;");
                break;
            case BOOLEAN:
                lDao.getDAO().executeRaw("ALTER TABLE '" + tableName + "' ADD COLUMN " + columnName + " SMALLINT;");
                break;
            // By SQLite's affinity rules the type name LONG matches none of the INT, CHAR, BLOB or
            // REAL patterns, so this column gets NUMERIC affinity.
            case LONG:
                lDao.getDAO().executeRaw("ALTER TABLE '" + tableName + "' ADD COLUMN " + columnName + " LONG;");
                break;
            // Any other DataType is rejected with an unchecked exception, which also stops
            // updateDataBase at this point.
            default:
                throw new RuntimeException("Unknown datatype: " + type.toString());
        }
        // Logged only after the statement succeeded, since executeRaw throws otherwise.
        Logger.getLogger().event("ALTER TABLE " + tableName + " ADD COLUMN " + columnName);
    }

    /**
     * Holds one ORMLite Dao for a given entity class, with String as its id type. In this class it
     * is used only to run raw SQL on a connection source.
     */
    private class DAO<T> {
        private Dao<T, String> mDao;

        /**
         * If DaoManager fails, the error is logged and mDao stays null, so getDAO then returns
         * null.
         */
        public DAO(Class<T> classDao, ConnectionSource connectionSource) {
            try {
                mDao = DaoManager.createDao(connectionSource, classDao);
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }
        }

        /**
         * Returns the Dao created in the constructor, or null when its creation failed.
         */
        public Dao<T, String> getDAO() {
            return mDao;
        }
    }
}
