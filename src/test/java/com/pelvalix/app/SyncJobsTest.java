package com.pelvalix.app;

import static com.pelvalix.Fixtures.next;
import static com.pelvalix.Fixtures.texts;
import static com.pelvalix.Fixtures.waitFor;
import static com.pelvalix.StandIn.drain;
import static com.pelvalix.StandIn.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.pelvalix.AppTestRunner;
import com.pelvalix.StandIn;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ClientFragmentActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.utils.MD5;
import com.pelvalix.utils.TranslationCaptions;

import server.ServiceStore;

/** Synchronizing entries and the online search, against the stand-in. */
@RunWith(AppTestRunner.class)
public class SyncJobsTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /** A tap on a list row; the entry screen reads its rows' taps from touch events. */
    static void tapRow(ListView list, int position) {
        // position is an adapter position, while child views exist only for rows on screen; with
        // the first visible row at 1, position 3 is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch lands 5 pixels inside the row's left edge and halfway down it.
        float x = row.getLeft() + 5, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down then up 10 ms later at the same point, both dispatched to the list itself.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void synchronizeUploadsAnEntryMadeOfflineAndDownloadsAColleagues() throws Exception {
        HomeActivity home = standIn.register(StandIn.REG1);
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app sees no connection, so the saved entry stays local and
        // the first sync fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        // The add item opens the entry screen, and save stores the new entry unsynchronized on the
        // device.
        shadowOf(next(home, DetailEntryFragmentActivity.class).get()).clickMenuItem(R.id.ab_item_save);
        Entry entry = DatabaseHelper.getHelper().getEntryDAO().queryForAll().get(0);
        assertFalse(entry.isSynchronized());

        shadowOf(home).clickMenuItem(R.id.ab_item_synchronize);
        drain();
        assertEquals(t(TranslationCaptions.INTERNET_CONNECTION_ERROR_MESSAGE), StandIn.toast());
        assertEquals(0, standIn.server.getStore().entryCount("DB1"));

        // Meanwhile a colleague's phone (same timekeeper) sends an entry.
        ServiceStore store = standIn.server.getStore();
        // The colleague's device registers with REG_PASSWORD by sending MD5 of "secret", and must
        // get statuscode 0.
        assertEquals(0, store.handle("RegisterDevice", "DB1", "colleague", StandIn.REG_PASSWORD, JsonParser.parseString(
                "{\"password\":\"" + MD5.process("secret") + "\"}").getAsJsonObject()).body.get("statuscode").getAsInt());
        // The colleague's entry uses the same timekeeper TK1 and client C100, so the next sync of
        // this device downloads it.
        store.handle("SynchronizeEntries", "DB1", "colleague", StandIn.REG_PASSWORD, JsonParser.parseString(
                "{\"entries\":[{\"id\":\"E-77\",\"client\":\"C100\",\"matter\":\"M1\",\"timekeeper\":\"TK1\","
                + "\"operator\":\"OP3\",\"narrative\":\"Merger memo\",\"workdate\":\"2024-03-04T00:00:00\"}]}")
                .getAsJsonObject());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(home).clickMenuItem(R.id.ab_item_synchronize);
        // Upload and download run in the background; the test waits until the local entry is
        // marked synchronized.
        waitFor(() -> synced(entry.getId()));
        JsonObject sent = store.entry("DB1", entry.getId());
        assertEquals("OP1", sent.get("operator").getAsString());
        assertEquals("TK1", sent.get("timekeeper").getAsString());
        // The autoref the server stored with the uploaded entry must be copied back onto the local
        // entry.
        assertEquals(sent.get("autoref").getAsLong(),
                DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId()).getAutoRef());
        Entry colleagues = DatabaseHelper.getHelper().getEntryDAO().getDataById("E-77");
        assertEquals("Merger memo", colleagues.getNarrative());
        // The downloaded entry is linked to the local matter M1 of C100, whose name came with the
        // first sync.
        assertEquals("Merger review", colleagues.getMatter().getName());
    }

    /**
     * Turns SQLException into AssertionError, so the check fails the test and needs no throws
     * clause inside waitFor.
     */
    private static boolean synced(String entryId) {
        try {
            return DatabaseHelper.getHelper().getEntryDAO().getDataById(entryId).isSynchronized();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void onlineSearchInTheClientPickerStoresAndShowsTheFoundClient() throws Exception {
        HomeActivity home = standIn.register(StandIn.REG1);
        // With C200 deleted locally, only the online search can bring it back.
        DatabaseHelper.getHelper().getClientDAO().deleteById("C200");   // not on the device yet
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        DetailEntryFragmentActivity detail = next(home, DetailEntryFragmentActivity.class).get();
        // getClientPos gives the client row of the entry's field list, tapped through touch
        // events.
        tapRow((ListView) detail.findViewById(R.id.lvUserField), detail.details.getClientPos());
        ClientFragmentActivity picker = next(detail, ClientFragmentActivity.class).get();
        ListView clients = (ListView) picker.findViewById(R.id.lvClient);
        assertFalse(texts(clients, false).contains("Birch & Co"));

        ((EditText) picker.findViewById(R.id.edClient)).setText("birch");
        // The filter "birch" is typed before the last row is clicked, so the search sends it.
        clients.getChildAt(clients.getChildCount() - 1).performClick();   // the "Search Online" row
        waitFor(() -> texts(clients, false).contains("Birch & Co"));
        assertEquals("Birch & Co", DatabaseHelper.getHelper().getClientDAO().getDataById("C200").getName());
        // The list then shows the search result, which does not include Acme Holdings.
        assertFalse(texts(clients, false).contains("Acme Holdings"));
    }
}
