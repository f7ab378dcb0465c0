/*
 * Drives the entry detail screen through making a client and a matter that exist only on the
 * device, then checks that both are stored and end up on the saved entry. On a phone, the home add
 * item leads to the detail screen. Tapping its first and second field rows opens the client and
 * matter pickers, and create adds a new item from each picker before it is picked. On a large
 * screen the same steps happen inside the home screen, where the create forms come up as dialogs
 * handled by createInDialog. Both tests start from Walk.home, a freshly signed-in app holding the
 * Walk.DATA validation set.
 */
package com.pelvalix.app.jobs;

import static com.pelvalix.Fixtures.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ClientFragmentActivity;
import com.pelvalix.app.phone.activity.CreateLocalClientFragmentActivity;
import com.pelvalix.app.phone.activity.CreateLocalMatterFragmentActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.MatterFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.view.BaseAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TempClientMatterTest {

    /** A temporary client and a temporary matter made from the pickers, used on a saved entry. */
    @Test
    public void temporaryClientAndMatterAreCreatedAndKeptOnTheEntry() throws Exception {
        HomeActivity home = Walk.home().get();
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        ActivityController<DetailEntryFragmentActivity> detail = next(home, DetailEntryFragmentActivity.class);
        ListView fields = (ListView) detail.get().findViewById(R.id.lvUserField);

        // The field list reacts to touches rather than item clicks, so a finger tap is sent. Row 0
        // opens the client picker and row 1 opens the matter picker.
        Walk.tapRow(fields, 0);
        // Pausing the detail screen mimics it leaving the foreground while the picker runs; the
        // matching resume brings it back so it can take the picked client.
        detail.pause();
        ActivityController<ClientFragmentActivity> clients = next(detail.get(), ClientFragmentActivity.class);
        create(clients, CreateLocalClientFragmentActivity.class, "Walk-in client");
        // The new local client is expected under id $1. The matter made later is expected under
        // pid $2/$1, which is matter $2 of client $1, the same matter/client form that appears as
        // M2/C2 for server data.
        Client client = DatabaseHelper.getHelper().getClientDAO().getDataById("$1");
        assertTrue(client.isLocal());
        assertEquals("Walk-in client", client.getName());
        ListView clientRows = (ListView) clients.get().findViewById(R.id.lvClient);
        Walk.clickRow(clientRows, Walk.position(clientRows, "Walk-in client"));
        // Picking a client is expected to close the picker.
        assertTrue(clients.get().isFinishing());
        detail.resume();
        // Runs posted main-looper work so the detail screen shows the chosen client before the
        // matter row is tapped.
        Walk.idle();

        Walk.tapRow(fields, 1);
        detail.pause();
        ActivityController<MatterFragmentActivity> matters = next(detail.get(), MatterFragmentActivity.class);
        create(matters, CreateLocalMatterFragmentActivity.class, "Walk-in matter");
        Matter matter = DatabaseHelper.getHelper().getMatterDAO().getDataById("$2/$1");
        assertTrue(matter.isIsLocal());
        assertEquals("Walk-in matter", matter.getName());
        ListView matterRows = (ListView) matters.get().findViewById(R.id.lvMatter);
        Walk.clickRow(matterRows, Walk.position(matterRows, "Walk-in matter"));
        detail.resume();
        Walk.idle();

        shadowOf(detail.get()).clickMenuItem(R.id.ab_item_save);
        // Only one entry exists, so the first row of queryForAll is the one just saved.
        Entry saved = DatabaseHelper.getHelper().getEntryDAO().queryForAll().get(0);
        assertEquals("$1", saved.getClientRef().getId());
        assertEquals("$2/$1", saved.getMatter().getPid());
        // Saving the entry must leave the local matter it uses without the delete flag.
        assertFalse(DatabaseHelper.getHelper().getMatterDAO().getDataById("$2/$1").isDelete());
    }

    /** On a tablet: the add item beside the pickers opens create dialogs instead of screens. */
    @Test
    @Config(qualifiers = "large")
    public void tabletCreatesTemporaryClientAndMatterInDialogs() throws Exception {
        HomeActivity home = Walk.home().get();
        // On a large screen the home activity holds the entry form itself, so every view below is
        // looked up on home.
        home.getSupportActionBar().setSelectedNavigationItem(1);
        Walk.idle();
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        Walk.idle();
        ListView fields = (ListView) home.findViewById(R.id.lvUserField);
        Walk.tapRow(fields, 0);
        createInDialog(home, DialogInterface.BUTTON_POSITIVE, "Counter client");
        assertTrue(DatabaseHelper.getHelper().getClientDAO().getDataById("$1").isLocal());
        ListView clientRows = (ListView) home.findViewById(R.id.lvClient);
        Walk.clickRow(clientRows, Walk.position(clientRows, "Counter client"));

        Walk.tapRow(fields, 1);
        createInDialog(home, DialogInterface.BUTTON_POSITIVE, "Counter matter");
        assertEquals("Counter matter", DatabaseHelper.getHelper().getMatterDAO().getDataById("$2/$1").getName());
    }

    /**
     * Adds a client or matter through the dialog the tablet shows. The add item opens it, the
     * latest dialog's name field is filled and the given button is clicked. The dialog must then
     * be closed.
     */
    private static void createInDialog(HomeActivity home, int setButton, String name) {
        shadowOf(home).clickMenuItem(R.id.ab_item_add);
        Walk.idle();
        BaseAlertDialog dialog = (BaseAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edName)).setText(name);
        dialog.getButton(setButton).performClick();
        Walk.idle();
        assertFalse(dialog.isShowing());
    }

    /** Opens the picker's add screen, types a name and saves, then comes back to the picker. */
    private static <T extends Activity> void create(ActivityController<?> picker, Class<T> form, String name) {
        shadowOf(picker.get()).clickMenuItem(R.id.ab_item_add);
        // The picker is paused before next so it sits behind the create form, as it would on a
        // device.
        picker.pause();
        T create = next(picker.get(), form).get();
        ((EditText) create.findViewById(R.id.edName)).setText(name);
        shadowOf(create).clickMenuItem(R.id.ab_item_save);
        // Saving must close the form. The resume and idle that follow return the picker to the
        // foreground so its list can be searched for the new name.
        assertTrue(create.isFinishing());
        picker.resume();
        Walk.idle();
    }
}
