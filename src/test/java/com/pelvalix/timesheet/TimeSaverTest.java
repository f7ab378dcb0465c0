/*
 * Drives the Time Saver, a list of timer templates grouped by group name, through the timer
 * controller. Tapping a template row starts a timer on a new stored entry, tapping another row
 * switches to it, and tapping the running one again stops it. Tapping a row's caption area leaves
 * for that entry. The private helpers seed templates straight into the database, find a shown row
 * by its caption and read the controller's current entry. The phone test runs the list as its own
 * activity, while the tablet test, under the large qualifier, finds it in a dialog over the
 * launcher.
 */
package com.pelvalix.timesheet;

import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.TimeSaverActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.timer.TimersController;
import com.pelvalix.view.TimeSaverChildCell;

/** Timers from the Time Saver's templates. */
@RunWith(RobolectricTestRunner.class)
public class TimeSaverTest extends Sheet {

    /** A timer template as a sync stores it. */
    private static void template(String caption, String group, String client) throws Exception {
        // Stores the template as synced, with a fresh random id so that each call adds a row. The
        // client, TK1 and OP1 are looked up by id, so signIn must run first for them to exist.
        DatabaseHelper db = DatabaseHelper.getHelper();
        EntryTemplate template = new EntryTemplate();
        template.setId(UUID.randomUUID().toString());
        template.setCaption(caption);
        template.setGroup(group);
        template.setColor(0x3366CC);
        template.setSynchronized(true);
        template.setClient(db.getClientDAO().getDataById(client));
        template.setTimekeeper(db.getTimekeeperDAO().getDataById("TK1"));
        template.setOperator(db.getOperatorDAO().getDataById("OP1"));
        db.getEntryTemplateDAO().create(template);
    }

    /** The shown row of the template with the caption. */
    private static View row(ExpandableListView list, String caption) {
        // Views without a child cell's ViewHolder tag, such as group headers, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof TimeSaverChildCell.ViewHolder
                    && caption.equals(((TimeSaverChildCell.ViewHolder) tag).tvCaption.getText().toString()))
                return list.getChildAt(i);
        }
        // Null when no shown row has the caption, as while its group is folded; a caller's
        // performClick then throws.
        return null;
    }

    /**
     * The entry of the running timer, or null once no timer runs.
     */
    private static Entry running() {
        return TimersController.getInstance().getCurrentEntry();
    }

    @Test
    public void startsSwitchesAndStopsTimersGroupsAndGoesToTheEntry() throws Exception {
        Sheet.signIn();
        template("Drafting", "Acme", "C1");
        template("Calls", "Acme", "C1");
        template("Review", null, "C2");
        HomeActivity home = Sheet.home();
        shadowOf(home).clickMenuItem(R.id.ab_item_time_saver);
        TimeSaverActivity saver = Sheet.follow(home, TimeSaverActivity.class);
        ExpandableListView list = (ExpandableListView) saver.findViewById(R.id.lvExList);
        // The count is 2 group headers plus 3 template rows.
        assertEquals(5, list.getChildCount()); // Acme: Calls, Drafting; Ungrouped: Review

        // Settling lets the tap's work finish before the controller is read.
        row(list, "Drafting").performClick();
        Sheet.settle();
        Entry drafting = running();
        assertTrue(Sheet.stored(drafting).isTimerRun());
        assertTrue(Sheet.stored(drafting).isCreatedInTimesaver());

        // Tapping another template switches timers: a new entry runs, and the first entry's stored
        // flag clears later, hence the waitFor.
        row(list, "Calls").performClick();
        Sheet.settle();
        Entry calls = running();
        assertFalse(calls.getId().equals(drafting.getId()));
        waitFor(() -> !Sheet.stored(drafting).isTimerRun());

        // Tapping the running template again stops it and leaves no current entry.
        row(list, "Calls").performClick();
        Sheet.settle();
        assertEquals(null, running());
        waitFor(() -> !Sheet.stored(calls).isTimerRun());

        // Grouping: the Acme group folds and unfolds.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A click on position 0, the Acme header, folds the group, and the same click unfolds it.
        assertFalse(list.isGroupExpanded(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(list.isGroupExpanded(0));
        // Settles so that the unfolded rows are laid out again before row() looks for Calls.
        Sheet.settle();

        // The caption goes to the entry.
        ((TimeSaverChildCell.ViewHolder) row(list, "Calls").getTag()).layCaption.performClick();
        // Tapping the caption area rather than the row closes the Time Saver. The launcher comes
        // back on tab 1, the Entries tab, and it has started the entry's detail screen.
        assertTrue(saver.isFinishing());
        Sheet.back(home);
        assertEquals(1, home.getSupportActionBar().getSelectedNavigationIndex());
        DetailEntryFragmentActivity detail = Sheet.follow(home, DetailEntryFragmentActivity.class);
        // Acme is both client C1's name and the group's name. In the tablet test, where the two
        // differ, the caption shows Beta from client C2, so it follows the client.
        assertEquals("Acme", ((TextView) detail.findViewById(R.id.tvCaption)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletDialogStartsATimerAndGoesToItsEntry() throws Exception {
        Sheet.signIn();
        template("Review", null, "C2");
        HomeActivity home = Sheet.home();
        shadowOf(home).clickMenuItem(R.id.ab_item_time_saver);
        Sheet.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ExpandableListView list = (ExpandableListView) dialog.findViewById(R.id.lvExList);
        row(list, "Review").performClick();
        Sheet.settle();
        Entry review = running();
        assertNotNull(review);

        ((TimeSaverChildCell.ViewHolder) row(list, "Review").getTag()).layCaption.performClick();
        // On a tablet, the caption tap dismisses the dialog and shows the entry in the launcher
        // itself: the Entries list with its one row checked, and a caption view in the same
        // window.
        Sheet.settle();
        assertFalse(dialog.isShowing());
        assertEquals(1, home.getSupportActionBar().getSelectedNavigationIndex());
        ListView entries = (ListView) home.findViewById(R.id.lvEntryList);
        waitFor(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 1
                && entries.getCheckedItemPosition() == 0);
        assertEquals("Beta", ((TextView) home.findViewById(R.id.tvCaption)).getText().toString());
    }
}
