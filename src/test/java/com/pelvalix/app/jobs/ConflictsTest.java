/*
 * Robolectric tests of sync conflict handling. Each test loads local entries, then loads the same
 * ids again flagged as conflicted, which gives EntryDAO conflicted copies to report; the user then
 * keeps one copy per conflict. On a phone the list screen opens a separate resolver screen for the
 * tapped row, which resolve drives. On a large screen the resolver buttons sit in the list screen
 * itself. The list screen is expected to close once no conflict is left.
 */
package com.pelvalix.app.jobs;

import static com.pelvalix.Fixtures.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import android.widget.ListView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.EntryConflictListFragmentActivity;
import com.pelvalix.app.phone.activity.EntryConflictResolferFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.datalayer.dao.EntryDAO;
import com.pelvalix.entities.Entry;

@RunWith(RobolectricTestRunner.class)
public class ConflictsTest {

    /** Two sync conflicts, one kept as the local copy, the other as the server's. */
    @Test
    public void conflictsAreResolvedWithTheLocalOrTheServerCopy() throws Exception {
        HomeActivity home = Walk.home().get();
        Walk.entries(Walk.entry("E1", "C1", "M1", "Local one", ""), Walk.entry("E2", "C1", "M1", "Local two", ""));
        // These are the same ids with the conflicted flag, and E2's server copy differs in client
        // and matter, so the later checks can tell which copy won.
        Walk.entries(Walk.entry("E1", "C1", "M1", "Server one", ",\"conflicted\":true"),
                Walk.entry("E2", "C2", "M2", "Server two", ",\"conflicted\":true"));
        EntryDAO entries = DatabaseHelper.getHelper().getEntryDAO();
        assertEquals(2, entries.getConflictEntries().size());

        shadowOf(home).clickMenuItem(R.id.menu_conflicts);
        ActivityController<EntryConflictListFragmentActivity> list = next(home, EntryConflictListFragmentActivity.class);
        resolve(list, "E1", R.id.btnUseLocal);
        Entry kept = entries.getDataById("E1");
        assertEquals("Local one", kept.getNarrative());
        assertFalse(kept.isConflicted());
        // Keeping the local copy leaves it unsynchronized rather than taking the server's state.
        assertFalse(kept.isSynchronized());
        assertNull(entries.getConflictedEntry("E1"));
        // One conflict is still open, so the list must stay.
        assertFalse(list.get().isFinishing());

        resolve(list, "E2", R.id.btnUseServer);
        Entry taken = entries.getDataById("E2");
        assertEquals("Server two", taken.getNarrative());
        assertEquals("C2", taken.getClientRef().getId());
        assertFalse(taken.isConflicted());
        assertNull(entries.getConflictedEntry("E2"));
        // Two entries remain in total, so resolving left no extra rows behind.
        assertEquals(2, entries.countOf());
        assertTrue(list.get().isFinishing());
    }

    /** On a tablet: the list and the resolver side by side; a resolved conflict leaves the list. */
    @Test
    @Config(qualifiers = "large")
    public void tabletShowsTheNextConflictAfterOneIsResolved() throws Exception {
        HomeActivity home = Walk.home().get();
        Walk.entries(Walk.entry("E1", "C1", "M1", "Local one", ""), Walk.entry("E2", "C1", "M1", "Local two", ""));
        Walk.entries(Walk.entry("E1", "C1", "M1", "Server one", ",\"conflicted\":true"),
                Walk.entry("E2", "C2", "M2", "Server two", ",\"conflicted\":true"));
        shadowOf(home).clickMenuItem(R.id.menu_conflicts);
        EntryConflictListFragmentActivity list = next(home, EntryConflictListFragmentActivity.class).get();
        ListView rows = (ListView) list.findViewById(R.id.lvEntryConflict);
        assertEquals(2, rows.getAdapter().getCount());
        // The id of row 0 is kept because the buttons tapped next act on it, as the check after
        // the tap confirms.
        String first = ((Entry) rows.getAdapter().getItem(0)).getId();

        list.findViewById(R.id.btnUseServer).performClick();
        Walk.idle();
        // The resolved conflict drops out of the adapter, leaving one row, and the next button
        // press acts on that row.
        assertEquals(1, rows.getAdapter().getCount());
        assertFalse(DatabaseHelper.getHelper().getEntryDAO().getDataById(first).isConflicted());
        assertFalse(list.isFinishing());

        list.findViewById(R.id.btnUseLocal).performClick();
        Walk.idle();
        assertTrue(DatabaseHelper.getHelper().getEntryDAO().getConflictEntries().isEmpty());
        assertTrue(list.isFinishing());
    }

    /** A conflicted local copy keeps its user fields when the server sends the entry once more. */
    @Test
    public void aConflictedCopyKeepsItsUserFieldsWhenTheServerSendsTheEntryAgain() throws Exception {
        Walk.home();
        Walk.entries(Walk.entry("E1", "C1", "M1", "Local one", ",\"userfields\":{\"u1\":\"T100u1\"}"));
        Walk.entries(Walk.entry("E1", "C1", "M1", "Server one", ",\"conflicted\":true"));
        Walk.entries(Walk.entry("E1", "C1", "M1", "Server again", ""));
        Entry local = DatabaseHelper.getHelper().getEntryDAO().getDataById("E1");
        // The third load carries no conflicted flag, yet the entry stays conflicted and keeps its
        // one user field.
        assertTrue(local.isConflicted());
        assertEquals(1, local.getUserFieldValuesCollection().size());
    }

    /** Taps the conflict with the given id, uses one copy, and comes back to the list. */
    private static void resolve(ActivityController<EntryConflictListFragmentActivity> list, String id, int button) {
        ListView rows = (ListView) list.get().findViewById(R.id.lvEntryConflict);
        Walk.clickRow(rows, Walk.position(rows, "getId", id));
        // The list is paused before the resolver is taken and resumed after it finishes, which
        // mirrors leaving the list and coming back to it.
        list.pause();
        EntryConflictResolferFragmentActivity resolver = next(list.get(), EntryConflictResolferFragmentActivity.class).get();
        // The resolver must show the competing copies before a button is pressed.
        assertTrue(((ListView) resolver.findViewById(R.id.lvEntryConflictResolver)).getAdapter().getCount() > 0);
        resolver.findViewById(button).performClick();
        assertTrue(resolver.isFinishing());
        list.resume();
        Walk.idle();
    }
}
