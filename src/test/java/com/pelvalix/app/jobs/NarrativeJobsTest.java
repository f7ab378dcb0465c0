/*
 * Robolectric tests of narratives and narrative codes, on phone and large layouts. CODES holds two
 * codes: RES in list OP1, and OTH in list OP9, which these tests treat as another operator's. The
 * tests write a narrative with an inserted code, create, edit and delete a code, search the code
 * list, and check that OTH stays read-only. Row actions go through longPress, which fires the
 * list's long-click listener and reads the menu of the action mode it starts; actionMode then runs
 * item 1 to edit or item 2 to delete.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.NarrativeCodeAddOrEdit;
import com.pelvalix.app.phone.activity.NarrativeEditListFragmentActivty;
import com.pelvalix.app.phone.activity.NarrativeFragmentActivity;
import com.pelvalix.app.phone.activity.NarrativeListFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Narrative;

@RunWith(RobolectricTestRunner.class)
public class NarrativeJobsTest {

    /**
     * RES's note starts with a space, and that space is what separates it from the narrative text
     * when inserted.
     */
    private static final String CODES = "{\"t\":\"nc\",\"id\":\"RES\",\"list\":\"OP1\",\"name\":\"Research\",\"note\":\" researched case law\"},"
            + "{\"t\":\"nc\",\"id\":\"OTH\",\"list\":\"OP9\",\"name\":\"Other's\",\"note\":\"not mine\"}";

    /** Write a narrative and insert a narrative code into it, then save the entry. */
    @Test
    public void narrativeWithAnInsertedCodeIsSavedOnTheEntry() throws Exception {
        HomeActivity home = Walk.home(CODES).get();
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        ActivityController<DetailEntryFragmentActivity> detail = next(home, DetailEntryFragmentActivity.class);
        // Row 2 of the user fields opens the narrative screen.
        Walk.tapRow((ListView) detail.get().findViewById(R.id.lvUserField), 2);

        ActivityController<NarrativeFragmentActivity> narrative = next(detail.get(), NarrativeFragmentActivity.class);
        EditText text = (EditText) narrative.get().findViewById(R.id.edNarrative);
        text.setText("Call with client;");
        shadowOf(narrative.get()).clickMenuItem(R.id.ab_item_add);
        // The pause and the later resume mirror the narrative screen going behind the code list
        // and returning, and the text is checked only after the resume.
        narrative.pause();
        ActivityController<NarrativeListFragmentActivity> codes = next(narrative.get(), NarrativeListFragmentActivity.class);
        Walk.clickRow((ListView) codes.get().findViewById(R.id.lvNarrative), 0);
        assertTrue(codes.get().isFinishing());
        narrative.resume();
        Walk.idle();
        // The note " researched case law" is appended right after "Call with client;", and its
        // leading space gives the single space between them.
        assertEquals("Call with client; researched case law", text.getText().toString());

        shadowOf(narrative.get()).clickMenuItem(R.id.ab_item_save);
        assertTrue(narrative.get().isFinishing());
        // The entry screen goes through pause and resume, as on returning from the narrative
        // screen, before its own save.
        detail.pause().resume();
        shadowOf(detail.get()).clickMenuItem(R.id.ab_item_save);
        Entry saved = DatabaseHelper.getHelper().getEntryDAO().queryForAll().get(0);
        assertEquals("Call with client; researched case law", saved.getNarrative());
    }

    /** Create a narrative code, edit it, delete it (phone: list → add/edit screen). */
    @Test
    public void narrativeCodeIsCreatedEditedAndDeleted() throws Exception {
        Walk.home(CODES);
        ActivityController<NarrativeListFragmentActivity> list = Robolectric.buildActivity(NarrativeListFragmentActivity.class, new Intent()).setup();
        shadowOf(list.get()).clickMenuItem(R.id.ab_item_add);
        list.pause();
        NarrativeCodeAddOrEdit add = next(list.get(), NarrativeCodeAddOrEdit.class).get();
        ((EditText) add.findViewById(R.id.edCode)).setText("MTG");
        ((EditText) add.findViewById(R.id.edText)).setText("Meeting with counsel");
        shadowOf(add).clickMenuItem(R.id.ab_item_save);
        assertTrue(add.isFinishing());
        // Codes are keyed as code, slash and list, so the new code takes list OP1 and is stored
        // unsynchronized.
        Narrative created = DatabaseHelper.getHelper().getNarrativeDAO().getDataById("MTG/OP1");
        assertEquals("Meeting with counsel", created.getNote());
        assertFalse(created.isSynchronized());

        list.resume();
        Walk.idle();
        ListView rows = (ListView) list.get().findViewById(R.id.lvNarrative);
        // Rows 0 and 1 hold RES and OTH, so the new code sits at row 2.
        assertEquals("MTG", ((TextView) rows.getChildAt(2).findViewById(R.id.tvCaption)).getText().toString());
        actionMode(list.get(), rows, 2, 1); // edit
        list.pause();
        NarrativeCodeAddOrEdit edit = next(list.get(), NarrativeCodeAddOrEdit.class).get();
        assertEquals("MTG", ((TextView) edit.findViewById(R.id.tvCode)).getText().toString());
        ((EditText) edit.findViewById(R.id.edText)).setText("Meeting with co-counsel");
        shadowOf(edit).clickMenuItem(R.id.ab_item_save);
        assertEquals("Meeting with co-counsel", DatabaseHelper.getHelper().getNarrativeDAO().getDataById("MTG/OP1").getNote());

        list.resume();
        Walk.idle();
        actionMode(list.get(), rows, 2, 2); // delete
        // Deleting marks the code as deleted and keeps its row, so two codes plus the deleted one
        // give 3 rows.
        assertTrue(DatabaseHelper.getHelper().getNarrativeDAO().getDataById("MTG/OP1").isDelete());
        assertEquals(2 + 1, rows.getAdapter().getCount());
    }

    /** A search run while codes are ticked leaves no other code ticked in their place. */
    @Test
    public void searchingClearsTheTickedCodes() throws Exception {
        Walk.home(CODES + ",{\"t\":\"nc\",\"id\":\"ADM\",\"list\":\"OP1\",\"name\":\"Admin\",\"note\":\"admin work\"}");
        ActivityController<NarrativeListFragmentActivity> list = Robolectric.buildActivity(NarrativeListFragmentActivity.class, new Intent()).setup();
        ListView rows = (ListView) list.get().findViewById(R.id.lvNarrative);
        // RES is ticked first; after the search for "adm" leaves ADM at row 0, that row must come
        // up unticked rather than inherit the tick by position.
        assertEquals("RES", ((TextView) rows.getChildAt(0).findViewById(R.id.tvCaption)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.cbSelect).performClick();
        Walk.idle();
        EditText find = (EditText) list.get().findViewById(R.id.edNarrative);
        find.setText("adm");
        // Pressing done on the search field runs the search.
        find.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Walk.idle();
        assertEquals("ADM", ((TextView) rows.getChildAt(0).findViewById(R.id.tvCaption)).getText().toString());
        assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.cbSelect)).isChecked());
    }

    /** A code kept in another operator's list opens locked, can't be saved, and offers no delete. */
    @Test
    public void anotherOwnersCodeCannotBeEditedOrDeleted() throws Exception {
        Walk.home(CODES);
        ActivityController<NarrativeListFragmentActivity> list = Robolectric.buildActivity(NarrativeListFragmentActivity.class, new Intent()).setup();
        ListView rows = (ListView) list.get().findViewById(R.id.lvNarrative);
        Menu menu = longPress(list.get(), rows, 1);
        // Item 2, delete, is absent from this code's menu.
        assertNull(menu.findItem(2));
        menu.performIdentifierAction(1, 0);
        NarrativeCodeAddOrEdit edit = next(list.get(), NarrativeCodeAddOrEdit.class).get();
        EditText text = (EditText) edit.findViewById(R.id.edText);
        assertFalse(text.isEnabled());
        text.setText("changed");
        shadowOf(edit).clickMenuItem(R.id.ab_item_save);
        // The save is refused, so the screen stays open and the stored note is unchanged.
        assertFalse(edit.isFinishing());
        assertEquals("not mine", DatabaseHelper.getHelper().getNarrativeDAO().getDataById("OTH/OP9").getNote());
    }

    /** On a tablet: the code list in the entry's pane opens the edit list on the chosen code. */
    @Test
    @Config(qualifiers = "large")
    public void tabletEditListEditsTheChosenCodeAndAddsANewOne() throws Exception {
        HomeActivity home = Walk.home(CODES).get();
        // Selects the second navigation item before adding an entry, and the views below are then
        // found in the home activity itself.
        home.getSupportActionBar().setSelectedNavigationItem(1);
        Walk.idle();
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        Walk.idle();
        Walk.tapRow((ListView) home.findViewById(R.id.lvUserField), 2);
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        Walk.idle();
        ListView codes = (ListView) home.findViewById(R.id.lvNarrative);
        assertEquals("OTH", ((TextView) codes.getChildAt(1).findViewById(R.id.tvCaption)).getText().toString());
        actionMode(home, codes, 1, 1);
        // Edit from this pane opens the separate edit-list screen on OTH.
        NarrativeEditListFragmentActivty edit = next(home, NarrativeEditListFragmentActivty.class).get();
        assertEquals("OTH", ((TextView) edit.findViewById(R.id.tvCode)).getText().toString());
        assertFalse(edit.findViewById(R.id.edText).isEnabled());
        ((EditText) edit.findViewById(R.id.edText)).setText("still not mine");
        shadowOf(edit).clickMenuItem(R.id.ab_item_save);
        // OTH's note is unchanged even though text was set, since its field is disabled.
        assertEquals("not mine", DatabaseHelper.getHelper().getNarrativeDAO().getDataById("OTH/OP9").getNote());

        // Add on the same screen starts a new code, which is saved under list OP1 as TRV/OP1.
        shadowOf(edit).clickMenuItem(R.id.ab_item_add);
        Walk.idle();
        ((EditText) edit.findViewById(R.id.edCode)).setText("TRV");
        ((EditText) edit.findViewById(R.id.edText)).setText("Travel");
        shadowOf(edit).clickMenuItem(R.id.ab_item_save);
        Walk.idle();
        assertEquals("Travel", DatabaseHelper.getHelper().getNarrativeDAO().getDataById("TRV/OP1").getNote());
    }

    /** Long-presses a row and returns the action mode's menu. */
    private static Menu longPress(Activity activity, ListView rows, int position) {
        // The listener is called directly, with the row's position also passed as its id.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(position), position, position);
        Walk.idle();
        // The action mode started by the long press is read by reflection from the action bar's
        // mActionMode field to reach its menu.
        Object mode = ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
        return ((android.view.ActionMode) mode).getMenu();
    }

    /**
     * Long-presses the row and runs the menu item with the given id: 1 edits and 2 deletes.
     */
    private static void actionMode(Activity activity, ListView rows, int position, int item) {
        longPress(activity, rows, position).performIdentifierAction(item, 0);
        Walk.idle();
    }
}
