/*
 * Opens an SQLCipher-encrypted SQLite database through OrmLite and hands out one shared helper
 * plus one cached DAO per entity table. setHelper must run first, directly or through
 * openConnection: it loads the native libraries, encrypts an existing plain database file in
 * place, then gets the helper from OpenHelperManager. Table creation, dropping and clearing all
 * walk the same classes array, so a new entity must be added there and given a DAO field, getter
 * and reset line. On a failed schema upgrade every table is dropped and recreated, which discards
 * stored rows. close nulls the cached DAOs so later getters build fresh ones.
 */
package com.pelvalix.datalayer;

import android.content.Context;

import com.pelvalix.datalayer.dao.BillableDAO;
import com.pelvalix.datalayer.dao.ClientDAO;
import com.pelvalix.datalayer.dao.ColorDAO;
import com.pelvalix.datalayer.dao.CustomColumnsDAO;
import com.pelvalix.datalayer.dao.EntryDAO;
import com.pelvalix.datalayer.dao.EntryIntervalDAO;
import com.pelvalix.datalayer.dao.EntryTemplateDAO;
import com.pelvalix.datalayer.dao.EventLogDAO;
import com.pelvalix.datalayer.dao.MatterDAO;
import com.pelvalix.datalayer.dao.NarrativeDAO;
import com.pelvalix.datalayer.dao.OperatorDAO;
import com.pelvalix.datalayer.dao.SettingsDAO;
import com.pelvalix.datalayer.dao.SyncParameterDAO;
import com.pelvalix.datalayer.dao.TimekeeperDAO;
import com.pelvalix.datalayer.dao.TranslationDAO;
import com.pelvalix.datalayer.dao.UserFieldCollectionDAO;
import com.pelvalix.datalayer.dao.UserFieldDAO;
import com.pelvalix.datalayer.dao.UserFieldValueCollectionDAO;
import com.pelvalix.datalayer.dao.UserFieldValueDAO;
import com.pelvalix.entities.Billable;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Color;
import com.pelvalix.entities.CustomColumns;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.EventLog;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Narrative;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Settings;
import com.pelvalix.entities.SyncParameter;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.entities.Translation;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldCollection;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.utils.Logger;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ormlitesqlcipher.android.apptools.OpenHelperManager;
import com.ormlitesqlcipher.android.apptools.OrmLiteSqliteOpenHelper;
import com.ormlitesqlcipher.android.apptools.SQLCipherUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Process-wide instance; stays null until setHelper has run, so getHelper returns null before
     * then.
     */
    private static DatabaseHelper databaseHelper;
    private static final String DATABASE_NAME = "DTEAxiom.db";
    /**
     * Compared by the framework with the version stored in the file; raising it makes onUpgrade
     * run on existing installs.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_PASSWORD = "DATABASE_PASSWORD_PLACEHOLDER";
    private static final String TAG = "DatabaseHelper";
    /**
     * Assigned only in onCreate; an install that was only opened or upgraded never sets it.
     */
    private SQLiteDatabase db;
    private BillableDAO billableDao = null;
    private ClientDAO clientDao = null;
    private EntryDAO entryDao = null;
    private EntryTemplateDAO entryTemplateDao = null;
    private MatterDAO matterDao = null;
    private OperatorDAO operatorDao = null;
    private UserFieldDAO userfieldDao = null;
    private UserFieldValueDAO userFieldValueDao = null;
    private TimekeeperDAO timekeeperDao = null;
    private SettingsDAO settingsDao = null;
    private EventLogDAO eventLogsDao = null;
    private SyncParameterDAO syncParameterDao = null;
    private UserFieldValueCollectionDAO userFieldValueCollectionDao = null;
    private UserFieldCollectionDAO userFieldCollectionDao = null;
    private NarrativeDAO narrativeDao = null;
    private EntryIntervalDAO entryIntervalDao = null;
    private ColorDAO colorDao = null;
    private TranslationDAO translationDao = null;
    private CustomColumnsDAO customColumnsDao = null;

    /**
     * Table list shared by create, drop and clearAll, handled in array order. A class missing here
     * gets no table on create and is neither dropped nor cleared.
     */
    private Class<?> classes[] = { Billable.class, Client.class, Entry.class, EntryTemplate.class,
            Matter.class, Operator.class, UserField.class, UserFieldValue.class, Timekeeper.class,
            Settings.class, UserFieldValueCollection.class, UserFieldCollection.class,
            SyncParameter.class, EventLog.class, Narrative.class, EntryInterval.class, Color.class,
            Translation.class, CustomColumns.class };

    public static DatabaseHelper getHelper() {
        return databaseHelper;
    }

    /**
     * Passes the password and a hook whose postKey runs right after the key is applied, so the
     * cipher settings below govern how the file is read and written.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, (File) null, DATABASE_PASSWORD,
                new SQLiteDatabaseHook() {

                    @Override
                    public void preKey(SQLiteDatabase sqLiteDatabase) {
                    }

                    @Override
                    public void postKey(SQLiteDatabase sqLiteDatabase) {
                        sqLiteDatabase.rawExecSQL(String.format(
                                "PRAGMA cipher_page_size = %s;", Integer.valueOf(2048)));
                        sqLiteDatabase
                                .rawExecSQL(String.format("PRAGMA cipher = '%s';", "aes-128-cfb"));
                        sqLiteDatabase.rawExecSQL(String.format("PRAGMA kdf_iter = %s;",
                                Integer.valueOf(20000)));
                    }
                });
    }

    /**
     * Needs the native SQLCipher libraries loaded before any database call, which is why loadLibs
     * runs first.
     */
    public static void setHelper(Context context) {
        SQLiteDatabase.loadLibs(context);
        try {
            // Converts a file that exists unencrypted into an encrypted one under the same name,
            // so later opens with the password succeed.
            if (SQLCipherUtils.getDatabaseState(context, DATABASE_NAME) == SQLCipherUtils.State.UNENCRYPTED)
                SQLCipherUtils.encrypt(context, DATABASE_NAME, DATABASE_PASSWORD);
        } catch (IOException e) {
            // An IOException from the state check or the encryption is only logged; the helper is
            // still obtained, and opening may then fail.
            Logger.getLogger().error(TAG, e);
        }
        // OpenHelperManager builds the helper by calling the Context constructor above and keeps
        // the instance it returns.
        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    /**
     * Lazy entry point: the first call does the full setHelper work and later calls return the
     * stored instance.
     */
    public static DatabaseHelper openConnection(Context context) {
        if (databaseHelper == null) {
            setHelper(context);
        }
        return getHelper();
    }

    /**
     * Returns the database file size in bytes, or 0 when the path is null or no file exists there.
     */
    public long getDatabaseSize() {
        long size = 0;
        // Opening with the password makes sure the database exists and gives its file path.
        String path = getReadableDatabase(DATABASE_PASSWORD).getPath();
        if (path != null) {
            File myDataBase = new File(path);
            if (myDataBase.exists())
                size = myDataBase.length();
        }
        return size;
    }

    /**
     * Called by the framework only when the file has no schema yet; it builds one table per entry
     * in classes.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        db = database;
        try {
            create(database, connectionSource);
        } catch (SQLException e) {
            // Wrapped because this override cannot throw a checked SQLException, so a failed
            // create surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        // Only an increase is handled. For example a stored version 9 with code version 11 calls
        // updateDataBase(9, 11), while an equal or higher stored version does nothing here.
        if (oldVersion < newVersion)
            try {
                // DatabaseUpgrader gets this helper, the open database and the connection source
                // to apply the version steps.
                new DatabaseUpgrader(this, database, connectionSource).updateDataBase(oldVersion,
                        newVersion);
                Logger.getLogger().event(
                        "UPDATE DATABASE OLD VER." + oldVersion + " NEW VER." + newVersion);
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
                try {
                    // Recovery path: dropping then recreating every table leaves an empty schema
                    // at the current version.
                    drop(database, connectionSource);
                    onCreate(database, connectionSource);
                } catch (SQLException recreateError) {
                    Logger.getLogger().error(TAG, recreateError);
                    Logger.getLogger().error(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVersion);
                }
                // Logged after the recovery attempt whether or not the recreate succeeded; no
                // SQLException leaves onUpgrade.
                Logger.getLogger().error(TAG, "UPDATE DATABASE ERROR");
            }
    }

    /**
     * The database parameter is unused; tables are dropped through the OrmLite connection source.
     */
    private void drop(SQLiteDatabase database, ConnectionSource connectionSource)
            throws SQLException {
        for (Class<?> clasz : classes) {
            // The true flag makes OrmLite ignore errors such as a missing table, so one absent
            // table does not stop the loop.
            TableUtils.dropTable(connectionSource, clasz, true);
        }
    }

    private void create(SQLiteDatabase database, ConnectionSource connectionSource)
            throws SQLException {
        for (Class<?> clasz : classes) {
            // Unlike drop there is no ignore flag, so the first table that fails to create throws,
            // and later classes are not created.
            TableUtils.createTable(connectionSource, clasz);
        }
    }

    /**
     * Removes all rows but keeps the tables. An SQLException stops the loop and is logged, so
     * tables earlier in classes stay cleared while later ones keep their rows.
     */
    public void clearAll(Context context) {
        ConnectionSource connectionSource = getConnectionSource();
        try {
            for (Class<?> clasz : classes) {
                TableUtils.clearTable(connectionSource, clasz);
            }
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
    }

    /**
     * Empties only the EventLog table, leaving the other data intact.
     */
    public void clearLogs() {
        ConnectionSource connectionSource = getConnectionSource();
        try {
            TableUtils.clearTable(connectionSource, EventLog.class);
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
    }

    /**
     * Each DAO getter builds its DAO on first call, caches it in its field and returns the cached
     * object until resetAllDaos clears it.
     */
    public TimekeeperDAO getTimekeeperDAO() throws SQLException {
        if (timekeeperDao == null)
            timekeeperDao = new TimekeeperDAO(getConnectionSource(), Timekeeper.class);
        return timekeeperDao;
    }

    public NarrativeDAO getNarrativeDAO() throws SQLException {
        if (narrativeDao == null)
            narrativeDao = new NarrativeDAO(getConnectionSource(), Narrative.class);
        return narrativeDao;
    }

    public EntryIntervalDAO getIntervalsDAO() throws SQLException {
        if (entryIntervalDao == null)
            entryIntervalDao = new EntryIntervalDAO(getConnectionSource(), EntryInterval.class);
        return entryIntervalDao;
    }

    public UserFieldCollectionDAO getUserFieldCollectionDAO() throws SQLException {
        if (userFieldCollectionDao == null)
            userFieldCollectionDao = new UserFieldCollectionDAO(getConnectionSource(), UserFieldCollection.class);
        return userFieldCollectionDao;
    }

    public UserFieldValueCollectionDAO getUserFieldValueCollectionDAO() throws SQLException {
        if (userFieldValueCollectionDao == null)
            userFieldValueCollectionDao = new UserFieldValueCollectionDAO(getConnectionSource(), UserFieldValueCollection.class);
        return userFieldValueCollectionDao;
    }

    public SyncParameterDAO getSyncParameterDao() throws SQLException {
        if (syncParameterDao == null)
            syncParameterDao = new SyncParameterDAO(getConnectionSource(), SyncParameter.class);
        return syncParameterDao;
    }

    public SettingsDAO getSettingsDao() throws SQLException {
        if (settingsDao == null)
            settingsDao = new SettingsDAO(getConnectionSource(), Settings.class);
        return settingsDao;
    }

    public ClientDAO getClientDAO() throws SQLException {
        if (clientDao == null)
            clientDao = new ClientDAO(getConnectionSource(), Client.class);
        return clientDao;
    }

    public EntryTemplateDAO getEntryTemplateDAO() throws SQLException {
        if (entryTemplateDao == null)
            entryTemplateDao = new EntryTemplateDAO(getConnectionSource(), EntryTemplate.class);
        return entryTemplateDao;
    }

    public EntryDAO getEntryDAO() throws SQLException {
        if (entryDao == null)
            entryDao = new EntryDAO(getConnectionSource(), Entry.class);
        return entryDao;
    }

    public MatterDAO getMatterDAO() throws SQLException {
        if (matterDao == null)
            matterDao = new MatterDAO(getConnectionSource(), Matter.class);
        return matterDao;
    }

    public UserFieldDAO getUserFieldDAO() throws SQLException {
        if (userfieldDao == null)
            userfieldDao = new UserFieldDAO(getConnectionSource(), UserField.class);
        return userfieldDao;
    }

    public OperatorDAO getOperatorDAO() throws SQLException {
        if (operatorDao == null)
            operatorDao = new OperatorDAO(getConnectionSource(), Operator.class);
        return operatorDao;
    }

    public UserFieldValueDAO getUserFieldValueDAO() throws SQLException {
        if (userFieldValueDao == null)
            userFieldValueDao = new UserFieldValueDAO(getConnectionSource(), UserFieldValue.class);
        return userFieldValueDao;
    }

    public EventLogDAO getEventLogsDAO() throws SQLException {
        if (eventLogsDao == null)
            eventLogsDao = new EventLogDAO(getConnectionSource(), EventLog.class);
        return eventLogsDao;
    }

    public BillableDAO getBillableDAO() throws SQLException {
        if (billableDao == null)
            billableDao = new BillableDAO(getConnectionSource(), Billable.class);
        return billableDao;
    }

    public ColorDAO getColorDAO() throws SQLException {
        if (colorDao == null)
            colorDao = new ColorDAO(getConnectionSource(), Color.class);
        return colorDao;
    }

    public TranslationDAO getTranslationDAO() throws SQLException {
        if (translationDao == null)
            translationDao = new TranslationDAO(getConnectionSource(), Translation.class);
        return translationDao;
    }

    /**
     * Cached the same way as the getters above, for the CustomColumns table.
     */
    public CustomColumnsDAO getCustomColumnsDAO() throws SQLException {
        if (customColumnsDao == null)
            customColumnsDao = new CustomColumnsDAO(connectionSource, CustomColumns.class);
        return customColumnsDao;
    }

    /**
     * The DAO caches are cleared before the framework closes the connection, so any getter called
     * later builds a new DAO instead of reusing an old one.
     */
    @Override
    public void close() {
        resetAllDaos();
        super.close();
    }

    /**
     * Nulls every cached DAO field so that each getter builds its DAO again on its next call.
     */
    private void resetAllDaos() {
        billableDao = null;
        clientDao = null;
        entryDao = null;
        entryTemplateDao = null;
        matterDao = null;
        operatorDao = null;
        eventLogsDao = null;
        settingsDao = null;
        userFieldValueDao = null;
        userfieldDao = null;
        timekeeperDao = null;
        narrativeDao = null;
        entryIntervalDao = null;
        colorDao = null;
        translationDao = null;
        userFieldCollectionDao = null;
        userFieldValueCollectionDao = null;
        syncParameterDao = null;
        customColumnsDao = null;
    }
}
