/*
 * Creates entries through the add item and checks what gets stored. On a phone, the add item leads
 * to a separate detail activity that is reached with Sheet.follow. On a large screen the detail
 * pane sits inside the home screen, and the home menu saves it. Each test signs in through Sheet
 * before it opens the home screen.
 */
package com.pelvalix.timesheet;

import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.utils.ServerSettingsManager;

/** A new entry from the add item, from the timekeeper and operator or the default template. */
@RunWith(RobolectricTestRunner.class)
public class CreateEntryTest extends Sheet {

    /**
     * Formats today as month/day/year in the server settings' default time zone, which is the
     * exact string the date label is expected to show.
     */
    private static String today() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        format.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
        return format.format(new Date());
    }

    @Test
    public void aNewEntryTakesTheTimekeeperAndOperator() throws Exception {
        Sheet.signIn();
        HomeActivity home = Sheet.home();
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        DetailEntryFragmentActivity detail = Sheet.follow(home, DetailEntryFragmentActivity.class);
        assertEquals(today(), ((TextView) detail.findViewById(R.id.tvDetailPanelDate)).getText().toString());
        // A new entry starts with zero time.
        assertEquals("0.00", ((TextView) detail.findViewById(R.id.tvDetailPanelTime)).getText().toString());

        shadowOf(detail).clickMenuItem(R.id.ab_item_save);
        assertTrue(detail.isFinishing());
        List<Entry> stored = DatabaseHelper.getHelper().getEntryDAO().queryForAll();
        assertEquals(1, stored.size());
        // TK1 and OP1 come from the sign-in data, and the saved entry takes them.
        assertEquals("TK1", stored.get(0).getTimekeeper().getId());
        assertEquals("OP1", stored.get(0).getOperator().getId());
        assertFalse(stored.get(0).isSynchronized());

        // After going back, the home list must show the one saved entry.
        Sheet.back(home);
        ListView list = Sheet.entries(home, 1);
    }

    @Test
    public void aNewEntryCopiesTheDefaultTemplate() throws Exception {
        Sheet.signIn();
        // A zero-length entry is stored, given client C2, matter M2/C2 and a narrative, and then
        // saved as the template. The entry is deleted afterwards so that the only stored entry
        // left is the new one.
        Entry model = Sheet.entry(new Date(), 0, false);
        model.setClient(DatabaseHelper.getHelper().getClientDAO().getDataById("C2"));
        model.setMatter(DatabaseHelper.getHelper().getMatterDAO().getDataById("M2/C2"));
        model.setNarrative("Drafting");
        DatabaseHelper.getHelper().getEntryDAO().update(model);
        // refresh reads the updated row back into model before it is copied into the template.
        DatabaseHelper.getHelper().getEntryDAO().refresh(model);
        DatabaseHelper.getHelper().getEntryTemplateDAO().saveEntryAsTemplate(model);
        DatabaseHelper.getHelper().getEntryDAO().delete(model);
        HomeActivity home = Sheet.home();
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        DetailEntryFragmentActivity detail = Sheet.follow(home, DetailEntryFragmentActivity.class);
        // The caption already shows the template's client, which the sign-in data names Beta.
        assertEquals("Beta", ((TextView) detail.findViewById(R.id.tvCaption)).getText().toString());

        shadowOf(detail).clickMenuItem(R.id.ab_item_save);
        Entry stored = DatabaseHelper.getHelper().getEntryDAO().queryForAll().get(0);
        assertEquals("C2", stored.getClientRef().getId());
        assertEquals("Beta merger", stored.getMatter().getName());
        assertEquals("Drafting", stored.getNarrative());
        assertEquals("TK1", stored.getTimekeeper().getId());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletAddsTheEntryInTheDetailPaneAndSavesFromTheHomeMenu() throws Exception {
        Sheet.signIn();
        HomeActivity home = Sheet.home();
        // The list is shown empty first, so a count of 1 later means the saved entry was added.
        Sheet.entries(home, 0);
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        Sheet.settle();
        assertEquals(today(), ((TextView) home.findViewById(R.id.tvDetailPanelDate)).getText().toString());

        shadowOf(home).clickMenuItem(R.id.ab_item_save);
        ListView list = (ListView) home.findViewById(R.id.lvEntryList);
        // The adapter may not be set yet, so it is checked for null before its count is read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Entry stored = DatabaseHelper.getHelper().getEntryDAO().queryForAll().get(0);
        assertEquals("TK1", stored.getTimekeeper().getId());
    }
}
