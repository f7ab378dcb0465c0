/*
 * Checks the database helper: opening it, storing and reading translations and custom columns, and
 * clearing every table.
 */
package com.pelvalix.datalayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelvalix.entities.CustomColumns;
import com.pelvalix.entities.Translation;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void opensTheDatabaseAndStoresRows() throws Exception {
        // openConnection must also set the instance that getHelper later returns.
        DatabaseHelper helper = DatabaseHelper.openConnection(RuntimeEnvironment.getApplication());
        assertSame(helper, DatabaseHelper.getHelper());

        Translation translation = new Translation();
        translation.setCaption("status");
        translation.setList("EN_US");
        translation.setName("State");
        translation.generateId();
        helper.getTranslationDAO().createOrUpdate(translation);
        // The lookup key shows the expected generated id: the list followed by the caption, EN_US
        // then status.
        assertEquals("State", helper.getTranslationDAO().getById("EN_USstatus").getName());
        assertTrue(helper.getTranslationDAO().hasLanguageSet("EN_US"));

        CustomColumns column = new CustomColumns();
        column.setValidationId("TK1");
        column.setName("OFFICE");
        column.setValue("LONDON");
        helper.getCustomColumnsDAO().createOrUpdate(column);
        column.setValue("PARIS");
        // Saving the same object a second time must update its row rather than add one, so the
        // count stays at 1.
        helper.getCustomColumnsDAO().createOrUpdate(column);
        // The lookup uses lower case while the row was stored in upper case, so matching is
        // expected to ignore case.
        assertEquals("PARIS", helper.getCustomColumnsDAO().getCustomColumn("tk1", "office").getValue());
        assertEquals(1, helper.getCustomColumnsDAO().countOf());
        assertTrue(helper.getDatabaseSize() > 0);
    }

    @Test
    public void clearAllEmptiesEveryTable() throws Exception {
        // Uses getHelper without calling openConnection, so a helper must already be available.
        DatabaseHelper helper = DatabaseHelper.getHelper();
        Translation translation = new Translation();
        translation.setCaption("status");
        translation.generateId();
        helper.getTranslationDAO().createOrUpdate(translation);
        helper.clearAll(RuntimeEnvironment.getApplication());
        assertNull(helper.getTranslationDAO().getById("status"));
        // The entry table is checked as well, to show that clearAll reaches tables other than the
        // one filled here.
        assertEquals(0, helper.getEntryDAO().countOf());
    }
}
