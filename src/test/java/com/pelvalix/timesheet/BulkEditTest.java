/*
 * Ticks entries on the home list and drives the contextual action items, checking both the stored
 * entries and the totals shown. open fills the home and list fields that tick and action rely on,
 * so each test calls open before ticking. Entries are stored through Sheet before open, so that
 * they appear as rows.
 */
package com.pelvalix.timesheet;

import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.entities.Entry;
import com.pelvalix.view.EntryCell;

/** Bulk release, unrelease and delete from the entry list's action mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone wide enough to show the three actions
public class BulkEditTest extends Sheet {

    private HomeActivity home;
    private ListView list;

    private void open(int rows) {
        home = Sheet.home();
        list = Sheet.entries(home, rows);
    }

    /** Ticks the row of the entry. */
    private void tick(Entry entry) {
        // Only visible rows are searched, each matched by the entry id in its ViewHolder tag. An
        // entry that is not on screen fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            EntryCell.ViewHolder holder = (EntryCell.ViewHolder) list.getChildAt(i).getTag();
            if (holder.entryId.equals(entry.getId())) {
                holder.cbEntry_cell.performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + entry.getId());
    }

    /** The action mode's item, as shown in the contextual bar. */
    private View action(int id) {
        // The contextual bar is not part of the list, so after settling the item is looked up from
        // the window's decor view.
        Sheet.settle();
        View item = home.getWindow().getDecorView().findViewById(id);
        assertNotNull(item);
        return item;
    }


    @Test
    public void releasesUnreleasesAndDeletesTheTickedEntries() throws Exception {
        Sheet.signIn();
        // Durations are in milliseconds: a is 1 hour, b is half an hour, and c is 2 hours and
        // already released.
        Entry a = Sheet.entry(new Date(), 3600000, false);
        Entry b = Sheet.entry(new Date(), 1800000, false);
        Entry c = Sheet.entry(new Date(), 7200000, true);
        open(3);

        tick(a);
        tick(b);
        // With only unreleased entries ticked, no unrelease item is offered.
        assertNull(home.getWindow().getDecorView().findViewById(R.id.actionUnRelease));
        action(R.id.actionRelease).performClick();
        // The released total is a 1.00 + b 0.50 + c 2.00 = 3.50.
        waitFor(() -> "3.50".equals(EntryListTest.shown(home, R.id.tvReleasedValue)));
        assertTrue(stored(a).isReleased());
        assertFalse(stored(b).isSynchronized());

        tick(c);
        action(R.id.actionUnRelease).performClick();
        // After c is unreleased, a and b stay released, so only c's 2.00 hours count as
        // unreleased.
        waitFor(() -> "2.00".equals(EntryListTest.shown(home, R.id.tvUnreleasedValue)));
        assertFalse(stored(c).isReleased());

        tick(c);
        action(R.id.actionDelete).performClick();
        Sheet.settle();
        Sheet.press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The deleted entry can still be read back, with its deleted flag set.
        assertTrue(stored(c).isDeleted());
    }

    @Test
    public void aReleasedEntryIsKeptWhenTheFirmForbidsDeletingIt() throws Exception {
        // Adds the nodeletereleased setting to the sign-in data.
        Sheet.signIn(",{\"t\":\"settings\",\"id\":\"nodeletereleased\",\"name\":\"y\"}");
        Entry released = Sheet.entry(new Date(), 7200000, true);
        Entry open = Sheet.entry(new Date(), 1800000, false);
        open(2);

        tick(released);
        tick(open);
        action(R.id.actionDelete).performClick();
        Sheet.settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        Sheet.press(DialogInterface.BUTTON_POSITIVE);
        // Of the two ticked rows, only the open entry leaves the list, taking it from 2 rows to 1.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(stored(open).isDeleted());
        assertFalse(stored(released).isDeleted());
        Dialog warning = ShadowDialog.getLatestDialog();
        // A second dialog, separate from the confirmation, must be showing after the delete.
        assertTrue(warning != confirm && warning.isShowing());
    }
}
