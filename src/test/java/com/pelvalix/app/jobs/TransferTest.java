/*
 * Checks the transfer screen, which moves the stored entries of one client and matter to another
 * client and matter. Entries are stored through Walk.entries and the screen is opened from the
 * home menu. Its four rows are filled in order: source client, source matter, target client, then
 * target matter. On a phone each row opens a separate picker activity driven by pick; on a large
 * screen pickBeside clicks lists shown within the transfer screen. After the process button, each
 * test waits for the screen to finish and reads the entries back from the database.
 */
package com.pelvalix.app.jobs;

import static com.pelvalix.Fixtures.next;
import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ClientFragmentActivity;
import com.pelvalix.app.phone.activity.MatterFragmentActivity;
import com.pelvalix.app.phone.activity.TransferFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /** Time on one client and matter moves to another; the home screen then syncs it. */
    @Test
    public void transferMovesTheMatchingEntriesToTheNewClientAndMatter() throws Exception {
        ActivityController<HomeActivity> home = Walk.home();
        // E1 and E2 sit on C1/M1, the pair being moved. E3 sits on C2/M2, is not part of the
        // source and is not checked.
        Walk.entries(Walk.entry("E1", "C1", "M1", "Drafting", ""), Walk.entry("E2", "C1", "M1", "Review", ""),
                Walk.entry("E3", "C2", "M2", "Other", ""));
        shadowOf(home.get()).clickMenuItem(R.id.menu_transfer);
        ActivityController<TransferFragmentActivity> transfer = next(home.get(), TransferFragmentActivity.class);

        // Names resolve through Walk.DATA: Acme is C1, Zeta is C2, Acme v. Zeta is M1 under C1,
        // and Zeta merger is M2 under C2.
        pick(transfer, R.id.llTransferClient, ClientFragmentActivity.class, R.id.lvClient, "Acme");
        pick(transfer, R.id.llTransferMatterName, MatterFragmentActivity.class, R.id.lvMatter, "Acme v. Zeta");
        pick(transfer, R.id.llTransferClientTransferName, ClientFragmentActivity.class, R.id.lvClient, "Zeta");
        pick(transfer, R.id.llTransferMatterTransferName, MatterFragmentActivity.class, R.id.lvMatter, "Zeta merger");
        assertEquals("Zeta merger", ((TextView) transfer.get().findViewById(R.id.tvMatterTransferName)).getText().toString());

        transfer.get().findViewById(R.id.btnProcess).performClick();
        // The test waits until the screen is finishing before reading the entries back.
        waitFor(() -> transfer.get().isFinishing());
        for (String id : new String[] {"E1", "E2"}) {
            Entry moved = DatabaseHelper.getHelper().getEntryDAO().getDataById(id);
            assertEquals("C2", moved.getClientRef().getId());
            // A matter pid joins the matter id and the client id, so the moved matter reads M2/C2.
            assertEquals("M2/C2", moved.getMatter().getPid());
            // Moved entries must be marked as not synchronized.
            assertFalse(moved.isSynchronized());
        }
        // The transfer leaves a sync_transfer key in the shared BaseActivity bundle, and pausing
        // then resuming home must remove it.
        assertTrue(BaseActivity.getBundle().containsKey("sync_transfer"));
        home.pause().resume();
        assertFalse(BaseActivity.getBundle().containsKey("sync_transfer"));
    }

    /** On a tablet: the pickers open beside the transfer form. */
    @Test
    @Config(qualifiers = "large")
    public void tabletPicksBesideTheFormAndTransfers() throws Exception {
        HomeActivity home = Walk.home().get();
        Walk.entries(Walk.entry("E1", "C1", "M1", "Drafting", ""));
        shadowOf(home).clickMenuItem(R.id.menu_transfer);
        TransferFragmentActivity transfer = next(home, TransferFragmentActivity.class).get();
        pickBeside(transfer, R.id.llTransferClient, R.id.lvClient, "Acme");
        pickBeside(transfer, R.id.llTransferMatterName, R.id.lvMatter, "Acme v. Zeta");
        pickBeside(transfer, R.id.llTransferClientTransferName, R.id.lvClient, "Zeta");
        pickBeside(transfer, R.id.llTransferMatterTransferName, R.id.lvMatter, "Zeta merger");
        assertEquals("Acme v. Zeta", ((TextView) transfer.findViewById(R.id.tvMatterName)).getText().toString());

        transfer.findViewById(R.id.btnProcess).performClick();
        waitFor(() -> transfer.isFinishing());
        assertEquals("M2/C2", DatabaseHelper.getHelper().getEntryDAO().getDataById("E1").getMatter().getPid());
    }

    /**
     * On a large screen the picker list appears inside the transfer activity, so both the row
     * click and the list lookup go to transfer itself.
     */
    private static void pickBeside(Activity transfer, int row, int list, String name) {
        transfer.findViewById(row).performClick();
        Walk.idle();
        ListView rows = (ListView) transfer.findViewById(list);
        Walk.clickRow(rows, Walk.position(rows, name));
    }

    /** Taps a row of the transfer screen, picks the named item in the picker it opens, and comes back. */
    private static void pick(ActivityController<TransferFragmentActivity> transfer, int row,
            Class<? extends Activity> picker, int list, String name) {
        transfer.get().findViewById(row).performClick();
        // Pausing transfer before next mimics it going to the background while the picker runs.
        // The resume and idle afterwards let it take the picked value before the next row is
        // tapped.
        transfer.pause();
        Activity chooser = next(transfer.get(), picker).get();
        ListView rows = (ListView) chooser.findViewById(list);
        Walk.clickRow(rows, Walk.position(rows, name));
        assertTrue(chooser.isFinishing());
        transfer.resume();
        Walk.idle();
    }
}
