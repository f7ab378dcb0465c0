package com.pelvalix.timesheet;

import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;

import server.WebServiceStandIn;

/** Saving an entry, which uploads it when online, and saving it as the default template. */
@RunWith(RobolectricTestRunner.class)
public class SaveEntryTest extends Sheet {

    @Test
    public void saveUploadsTheEntryAndSaveAsDefaultKeepsItAsTemplate() throws Exception {
        Sheet.signIn();
        WebServiceStandIn server = Sheet.online();
        Entry entry = Sheet.entry(new Date(), 3600000, false);
        HomeActivity home = Sheet.home();
        DetailEntryFragmentActivity detail = EditEntryTest.open(home);
        // Saving closes the screen at once, but the upload runs afterwards, so the two checks
        // below poll with waitFor instead of asserting directly.
        shadowOf(detail).clickMenuItem(R.id.ab_item_save);
        assertTrue(detail.isFinishing());
        waitFor(() -> server.getStore().entry("DB1", entry.getId()) != null);
        waitFor(() -> stored(entry).isSynchronized());

        // The launcher is cycled back to resumed, as after the detail screen closed, before that
        // screen is opened again.
        Sheet.back(home);
        detail = EditEntryTest.open(home);
        shadowOf(detail).clickMenuItem(R.id.ab_item_save_as_default);
        assertTrue(detail.isFinishing());
        // The default template takes client C1 and matter M1 from the entry that Sheet.entry
        // stored.
        EntryTemplate template = DatabaseHelper.getHelper().getEntryTemplateDAO().getDefaultEntryTemplate();
        assertEquals("C1", template.getClientRef().getId());
        assertEquals("M1", template.getMatter().getId());
    }

}
