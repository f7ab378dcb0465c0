/*
 * Robolectric tests of the housekeeping screens reached from the home menu: status, event log,
 * clearing data, settings and about. Each test starts the home screen through Walk and clicks a
 * menu item on the activity shadow. It then takes the started activity with next, or the newest
 * dialog from ShadowDialog, and checks the views against stored state in DatabaseHelper's DAOs and
 * PreferenceMapper. The private helpers read a view's text, count a table, accept the latest
 * dialog, and type a value into a settings dialog.
 */
package com.pelvalix.app.jobs;

import static com.pelvalix.Fixtures.next;
import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.activity.SettingsActivity;
import com.pelvalix.app.activity.StatusActivity;
import com.pelvalix.app.phone.activity.LogDetailFragmentActivity;
import com.pelvalix.app.phone.activity.LogsFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.EventLog;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.view.BaseAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    /**
     * The Robolectric application, through which preferences are read and written with
     * PreferenceMapper.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The status screen shows the stored counts, the account and the sync settings. */
    @Test
    public void statusShowsCountsAccountAndPollInterval() throws Exception {
        // The extra settings row gives a poll interval of 300, which the status screen must echo.
        HomeActivity home = Walk.home("{\"t\":\"settings\",\"id\":\"pollseconds\",\"name\":\"300\"}").get();
        Walk.entries(Walk.entry("E1", "C1", "M1", "One", ""), Walk.entry("E2", "C2", "M2", "Two", ""));
        shadowOf(home).clickMenuItem(R.id.menu_status);
        StatusActivity status = next(home, StatusActivity.class).get();
        // Two entries on clients C1 and C2 and on matters M1 and M2 give the client and matter
        // counts of 2.
        assertEquals("2", text(status, R.id.tvClient));
        assertEquals("2", text(status, R.id.tvMatter));
        assertEquals("TK1", text(status, R.id.tvTimekeeper));
        assertEquals("OP1", text(status, R.id.tvOperator));
        assertEquals("2", text(status, R.id.tvEntries));
        // Zero pending is expected for entries loaded this way.
        assertEquals("0", text(status, R.id.tvPendingEntries));
        assertEquals("300", text(status, R.id.tvPoolInterval));
        assertEquals(PreferenceMapper.getDeviceId(app), text(status, R.id.tvId));
    }

    /** The event log lists the logs, one opens in detail and is shared as text. */
    @Test
    public void eventLogOpensALogAndSharesIt() throws Exception {
        HomeActivity home = Walk.home().get();
        Logger.getLogger().error("Sync", "Server refused the entries");
        shadowOf(home).clickMenuItem(R.id.menu_event_log);
        LogsFragmentActivity logs = next(home, LogsFragmentActivity.class).get();
        ListView rows = (ListView) logs.findViewById(R.id.lvLogs);
        // The row is found by its description rather than by a fixed index, so other log rows
        // around it do not matter.
        Walk.clickRow(rows, Walk.position(rows, "getDescription", "Server refused the entries"));

        LogDetailFragmentActivity detail = next(logs, LogDetailFragmentActivity.class).get();
        // The detail puts the tag on a second line after the description.
        assertEquals("Server refused the entries\nTag: Sync", text(detail, R.id.tvDescription));
        assertEquals("Error", text(detail, R.id.tvType));
        shadowOf(detail).clickMenuItem(R.id.item_share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text carries the log message, the timekeeper and the device id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Server refused the entries"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("TK1"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Device ID: " + PreferenceMapper.getDeviceId(app)));
    }

    /** On a tablet: the chosen log shows beside the list and the share item sends it. */
    @Test
    @Config(qualifiers = "large")
    public void tabletSharesTheChosenLog() throws Exception {
        HomeActivity home = Walk.home().get();
        Logger.getLogger().warning("Disk nearly full");
        shadowOf(home).clickMenuItem(R.id.menu_event_log);
        LogsFragmentActivity logs = next(home, LogsFragmentActivity.class).get();
        ListView rows = (ListView) logs.findViewById(R.id.lvLogs);
        Walk.clickRow(rows, Walk.position(rows, "getDescription", "Disk nearly full"));
        // On a large screen the detail view is found in the list activity itself.
        assertEquals("Disk nearly full", text(logs, R.id.tvDescription));
        shadowOf(logs).clickMenuItem(R.id.item_share);
        Intent share = shadowOf(logs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Disk nearly full"));
    }

    /** Clearing the event log empties it; clearing all data empties every table. */
    @Test
    public void clearingEventLogsAndAllData() throws Exception {
        HomeActivity home = Walk.home("{\"t\":\"nc\",\"id\":\"RES\",\"list\":\"OP1\",\"name\":\"Research\",\"note\":\"x\"}").get();
        // The entry has an interval, so the intervals table holds a row before clearing.
        Walk.entries(Walk.entry("E1", "C1", "M1", "One", ",\"intervals\":\"090000100000\""));
        Logger.getLogger().event("Something happened");
        DatabaseHelper db = DatabaseHelper.getHelper();

        // Each clear asks for confirmation, which yes accepts.
        shadowOf(home).clickMenuItem(R.id.menu_clear_event_log);
        Walk.idle();
        yes();
        Dao<EventLog, Integer> logs = db.getEventLogsDAO();
        // Waits on the condition rather than checking once, in case the table is not empty right
        // after the tap.
        waitFor(() -> count(logs) == 0);

        shadowOf(home).clickMenuItem(R.id.menu_clear_all_data);
        Walk.idle();
        yes();
        // An uninitialized PreferenceMapper marks that clearing all data has finished, after which
        // every table is checked.
        waitFor(() -> !PreferenceMapper.isInitialized(app));
        // The entity's class name is the failure message, so any table left with rows is named.
        for (Dao<?, ?> dao : new Dao<?, ?>[] {db.getClientDAO(), db.getMatterDAO(), db.getEntryDAO(),
                db.getIntervalsDAO(), db.getNarrativeDAO(), db.getTimekeeperDAO(), db.getOperatorDAO(),
                db.getSettingsDao(), db.getSyncParameterDao()})
            assertEquals(dao.getDataClass().getSimpleName(), 0, dao.countOf());
    }

    /** Settings store narrative correction, the logging level, URL, database alias and registration id. */
    @Test
    public void settingsAreStored() throws Exception {
        HomeActivity home = Walk.home().get();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = next(home, SettingsActivity.class).get();

        // A single tap turns narrative correction on.
        settings.findViewById(R.id.cbNarrativeCorrection).performClick();
        assertTrue(PreferenceMapper.isNarrativeCorrection(app));

        settings.findViewById(R.id.tvLoggingLevel).performClick();
        Walk.idle();
        // The radio group is reached as the parent of the first level button, and choosing the
        // fourth button is expected to store level 3 with the label "Errors only".
        BaseAlertDialog level = (BaseAlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) level.findViewById(R.id.rbLevel1).getParent()).check(R.id.rbLevel4);
        level.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Walk.idle();
        assertEquals(3, PreferenceMapper.getVerboseLevel(app));
        assertEquals("Errors only", text(settings, R.id.tvLoggingLevel));

        // Opens the user information rows, whose dialogs edit fills in below.
        settings.findViewById(R.id.layUserInformation).performClick();
        Walk.idle();
        edit(settings, R.id.layDteUrl, "https://time.firm.example/svc/");
        edit(settings, R.id.layDatabaseAlias, "DB2");
        edit(settings, R.id.layRegistrationId, "7e57");
        assertEquals("https://time.firm.example/svc/", PreferenceMapper.getUrl(app));
        assertEquals("DB2", PreferenceMapper.getDataBasaAlias(app));
        assertEquals("7e57", PreferenceMapper.getRegistrationId(app));
        // The alias must also show in the row's text, not only in preferences.
        assertEquals("DB2", text(settings, R.id.tvDatabaseAlias));
    }

    /** The logging level chosen in settings filters the event log: at "errors" only errors show. */
    @Test
    public void eventLogShowsOnlyTheChosenLevelAndAbove() throws Exception {
        HomeActivity home = Walk.home().get();
        Logger.getLogger().verbose("v");
        Logger.getLogger().event("e");
        Logger.getLogger().warning("w");
        Logger.getLogger().error("x");
        // Each level hides the messages below it, so level 0 shows all four, level 2 only w and x,
        // and level 3 only x.
        for (int level = 0; level < 4; level++) {
            PreferenceMapper.putVerboseLevel(app, level);
            shadowOf(home).clickMenuItem(R.id.menu_event_log);
            // A new log screen is opened for each level, so its list is built under the level just
            // stored.
            ListView rows = (ListView) next(home, LogsFragmentActivity.class).get().findViewById(R.id.lvLogs);
            Set<String> shown = new HashSet<>();
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                shown.add(((EventLog) rows.getAdapter().getItem(i)).getDescription());
            // Rows other than the four test messages are dropped before comparing.
            shown.retainAll(Arrays.asList("v", "e", "w", "x"));
            assertEquals(new HashSet<>(Arrays.asList("v", "e", "w", "x").subList(level, 4)), shown);
        }
    }

    /** About shows the version and the copyright. */
    @Test
    public void aboutShowsVersion() throws Exception {
        HomeActivity home = Walk.home().get();
        shadowOf(home).clickMenuItem(R.id.menu_about);
        Walk.idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String text = ((TextView) about.findViewById(R.id.tvAbout)).getText().toString();
        // The text must begin with the installed version name read from the package manager.
        assertTrue(text, text.startsWith("Version " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));
        ((BaseAlertDialog) about).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Walk.idle();
        assertFalse(about.isShowing());
    }

    /**
     * Returns a view's text, and the null check fails with an assertion rather than a
     * NullPointerException when the id is absent.
     */
    private static String text(android.app.Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }

    /**
     * Turns countOf's checked SQLException into an AssertionError, so it can be called from the
     * waitFor lambda and a database error still fails the test.
     */
    private static long count(Dao<?, ?> dao) {
        try {
            return dao.countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses the positive button of the newest dialog, which is the confirm step of each clear.
     */
    private static void yes() {
        ((BaseAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Walk.idle();
    }

    /** Taps a settings row, types the value into its dialog and presses OK. */
    private static void edit(SettingsActivity settings, int row, String value) {
        settings.findViewById(row).performClick();
        Walk.idle();
        // The dialog's content view is the EditText the value is typed into, and the positive
        // button then stores it.
        BaseAlertDialog dialog = (BaseAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getContentView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Walk.idle();
    }
}
