/*
 * Feeds validation replies through Fixtures.validation and reads back what the data layer stored.
 * The tests cover clients, matters, settings, the custom columns of clients, timekeepers and
 * operators, and the reply's reference number. They also cover an unknown element type, a nameless
 * matter and a reply cut short.
 */
package com.pelvalix.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvalix.Fixtures;
import com.pelvalix.datalayer.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ParserManagerTest {

    @Test
    public void validationReplyStoresClientsMattersAndSettings() throws Exception {
        Fixtures.validation("{\"valref\":57,\"validation\":["
                + "{\"t\":\"cl\",\"id\":\"C1\",\"name\":\"Acme\",\"customcolumns\":{\"office\":\"london\"}},"
                + "{\"t\":\"ma\",\"id\":\"M1\",\"list\":\"C1\",\"name\":\"Acme v. Zeta\"},"
                + "{\"t\":\"zz\",\"id\":\"X\",\"name\":\"unknown type\"},"
                + "{\"t\":\"settings\",\"id\":\"maxchangepasswordtrials\",\"name\":\"3\"}]}", true);
        DatabaseHelper db = DatabaseHelper.getHelper();
        assertEquals("Acme", db.getClientDAO().getDataById("C1").getName());
        // Matters are keyed by their own id and their list (client) id joined with a slash, so
        // matter M1 of C1 is M1/C1.
        assertEquals("Acme v. Zeta", db.getMatterDAO().getDataById("M1/C1").getName());
        // A settings element keeps its value in name, which is read back by the setting's id.
        assertEquals("3", db.getSettingsDao().getDataById("maxchangepasswordtrials").getName());
        // Custom column names and values are both stored upper-cased, so office and london become
        // OFFICE and LONDON.
        assertEquals("LONDON", db.getCustomColumnsDAO().getCustomColumn("C1", "OFFICE").getValue());
        // The reply's valref of 57 is kept as the validation reference in the sync parameters.
        assertEquals(57, db.getSyncParameterDao().getSyncParam().getValidationAutoRef());
        // The zz element is skipped: nothing is stored under X, at least as a client.
        assertNull(db.getClientDAO().getDataById("X"));
    }

    @Test
    public void customColumnsListedBeforeTheIdAreKeyedByThatId() throws Exception {
        // Here customcolumns comes before id inside each object, yet the columns still end up
        // keyed by the id that follows, for a client, a timekeeper and an operator alike.
        Fixtures.validation("{\"validation\":["
                + "{\"t\":\"cl\",\"customcolumns\":{\"office\":\"paris\"},\"id\":\"C2\",\"name\":\"Beta\"},"
                + "{\"t\":\"tk\",\"customcolumns\":{\"office\":\"rome\"},\"id\":\"TK9\",\"name\":\"Tom\"},"
                + "{\"t\":\"op\",\"customcolumns\":{\"office\":\"oslo\"},\"id\":\"OP9\",\"name\":\"Olga\"}]}", false);
        DatabaseHelper db = DatabaseHelper.getHelper();
        assertEquals("PARIS", db.getCustomColumnsDAO().getCustomColumn("C2", "OFFICE").getValue());
        assertEquals("ROME", db.getCustomColumnsDAO().getCustomColumn("TK9", "OFFICE").getValue());
        assertEquals("OSLO", db.getCustomColumnsDAO().getCustomColumn("OP9", "OFFICE").getValue());
    }

    @Test
    public void matterWithoutNameIsFlaggedDeletedAndACutReplyStoresNothing() throws Exception {
        // A matter element with no name is still stored, but flagged as deleted.
        Fixtures.validation("{\"validation\":[{\"t\":\"ma\",\"id\":\"M2\",\"list\":\"C1\"}]}", false);
        DatabaseHelper db = DatabaseHelper.getHelper();
        assertTrue(db.getMatterDAO().getDataById("M2/C1").isDelete());

        // The reply breaks off mid-array, and even the complete C5 element before the cut is not
        // stored.
        Fixtures.validation("{\"validation\":[{\"t\":\"cl\",\"id\":\"C5\",\"name\":\"Cut\"},{\"t\":\"cl\",", false);
        assertNull(db.getClientDAO().getDataById("C5"));
    }
}
