/*
 * Opens a stored entry in the detail screen and changes it through its field rows, the date
 * dialog, a swipe and the release box, then reads the entry back from the database. The field
 * list's first three rows lead to the client, the matter and a user field. On a phone each row
 * opens its own picker activity; on a large screen the pickers appear inside the home screen. Two
 * tests add a firm setting at sign-in that limits what the detail screen lets the user change.
 */
package com.pelvalix.timesheet;

import static com.pelvalix.Fixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ClientFragmentActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.MatterFragmentActivity;
import com.pelvalix.app.phone.activity.UserFieldListActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.utils.Utils;

import org.holoeverywhere.widget.DatePicker;

/** Editing an entry. */
@RunWith(RobolectricTestRunner.class)
public class EditEntryTest extends Sheet {

    /** Opens the one stored entry from the entry list. */
    static DetailEntryFragmentActivity open(HomeActivity home) {
        return open(home, 1);
    }

    /** Opens the first entry of the list of the given length. */
    static DetailEntryFragmentActivity open(HomeActivity home, int rows) {
        ListView list = Sheet.entries(home, rows);
        // Position 0 and id 0 pick the first visible row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return Sheet.follow(home, DetailEntryFragmentActivity.class);
    }

    /** Picks the row showing the text in the picker's list. */
    private static void pick(ListView list, String text) {
        // Only visible rows are searched, and the child index is passed as both position and id.
        // This works only while the first visible row is at position 0.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i), true).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void editsClientMatterFieldDateAndRelease() throws Exception {
        Sheet.signIn();
        Entry entry = Sheet.entry(new Date(), 3600000, false);
        DetailEntryFragmentActivity detail = open(Sheet.home());
        ListView fields = (ListView) detail.findViewById(R.id.lvUserField);

        // Row 0 opens the client picker, and picking Beta changes the caption to that client.
        Sheet.tap(Sheet.row(fields, 0));
        ClientFragmentActivity clients = Sheet.follow(detail, ClientFragmentActivity.class);
        pick((ListView) clients.findViewById(R.id.lvClient), "Beta");
        assertTrue(clients.isFinishing());
        Sheet.back(detail);
        assertEquals("Beta", ((TextView) detail.findViewById(R.id.tvCaption)).getText().toString());

        Sheet.tap(Sheet.row(fields, 1));
        MatterFragmentActivity matters = Sheet.follow(detail, MatterFragmentActivity.class);
        // The matter picker is opened for the client just picked, which is passed as the
        // clienttoid extra.
        assertEquals("C2", matters.getIntent().getStringExtra("clienttoid"));
        pick((ListView) matters.findViewById(R.id.lvMatter), "Beta merger");
        Sheet.back(detail);

        // Row 2 opens the list of values for a user field.
        Sheet.tap(Sheet.row(fields, 2));
        UserFieldListActivity values = Sheet.follow(detail, UserFieldListActivity.class);
        pick((ListView) values.findViewById(R.id.lvUserField), "Research");
        Sheet.back(detail);
        // The field row then shows the value's code and name, as RES: Research.
        assertTrue(texts(fields, true).contains("RES: Research"));

        // Yesterday is set in the date dialog and confirmed with the positive button.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        detail.findViewById(R.id.llDetailPanelDate).performClick();
        Sheet.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dpEntryDate)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        Sheet.press(DialogInterface.BUTTON_POSITIVE);

        // The entry starts unreleased, so one click releases it.
        detail.findViewById(R.id.cbDetailPanelReleased).performClick();
        shadowOf(detail).clickMenuItem(R.id.ab_item_save);

        Entry stored = DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId());
        assertEquals("C2", stored.getClientRef().getId());
        assertEquals("M2", stored.getMatter().getId());
        assertTrue(stored.isReleased());
        Calendar workdate = Calendar.getInstance();
        workdate.setTime(stored.getWorkdate());
        // Utils.compareCalendar compares the day set in the dialog with the stored work date.
        assertTrue(Utils.compareCalendar(yesterday, workdate));
        UserFieldValueCollection value = stored.getUserFieldValuesCollection().iterator().next();
        // The chosen user field value is the first in the stored collection, and its id is RES.
        assertEquals("RES", value.getUserFieldValue().getPId());
    }

    @Test
    public void aSwipeClearsTheMatter() throws Exception {
        Sheet.signIn();
        Entry entry = Sheet.entry(new Date(), 3600000, false);
        DetailEntryFragmentActivity detail = open(Sheet.home());
        ListView fields = (ListView) detail.findViewById(R.id.lvUserField);
        // A 200-pixel leftward swipe on row 1 clears the matter but leaves the client, C1, in
        // place.
        Sheet.swipe(Sheet.row(fields, 1), -200, 0);
        Sheet.settle();
        assertTrue(!texts(fields, true).contains("M1:Acme v. Zeta"));
        shadowOf(detail).clickMenuItem(R.id.ab_item_save);
        Entry stored = DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId());
        assertEquals("C1", stored.getClientRef().getId());
        assertNull(stored.getMatter());
    }

    @Test
    public void aReleasedEntryStaysReleasedWhenTheFirmForbidsUnreleasing() throws Exception {
        // Adds the nounrelease setting to the sign-in data.
        Sheet.signIn(",{\"t\":\"settings\",\"id\":\"nounrelease\",\"name\":\"y\"}");
        Entry entry = Sheet.entry(new Date(), 3600000, true);
        DetailEntryFragmentActivity detail = open(Sheet.home());
        CheckBox released = (CheckBox) detail.findViewById(R.id.cbDetailPanelReleased);
        released.performClick();
        Sheet.settle();
        // The click must not uncheck the box. A dialog shows instead, and the stored entry stays
        // released after saving.
        assertTrue(released.isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(detail).clickMenuItem(R.id.ab_item_save);
        assertTrue(Sheet.stored(entry).isReleased());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletPicksClientAndMatterInTheDetailPane() throws Exception {
        Sheet.signIn();
        Entry entry = Sheet.entry(new Date(), 3600000, false);
        HomeActivity home = Sheet.home();
        ListView list = Sheet.entries(home, 1);
        // On a large screen the entry opens in the home screen's detail pane, so the fields and
        // both pickers are all found on home.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Sheet.settle();
        ListView fields = (ListView) home.findViewById(R.id.lvUserField);

        Sheet.tap(Sheet.row(fields, 0));
        Sheet.settle();
        pick((ListView) home.findViewById(R.id.lvClient), "Beta");
        Sheet.settle();
        assertEquals("Beta", ((TextView) home.findViewById(R.id.tvCaption)).getText().toString());
        Sheet.tap(Sheet.row(fields, 1));
        Sheet.settle();
        pick((ListView) home.findViewById(R.id.lvMatter), "Beta merger");
        Sheet.settle();

        // With the detail pane inside home, saving is done from the home menu.
        shadowOf(home).clickMenuItem(R.id.ab_item_save);
        Sheet.settle();
        Entry stored = Sheet.stored(entry);
        assertEquals("C2", stored.getClientRef().getId());
        assertEquals("M2", stored.getMatter().getId());
    }
}
