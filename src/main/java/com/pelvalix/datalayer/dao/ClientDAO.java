/*
 * Reads and updates Client rows: live clients, existence checks and the ids of locally created
 * temporary clients. deleteOldTempClients gets the entry and entry template DAOs from
 * DatabaseHelper. It builds two subqueries of local clients that still have live non-billing
 * entries or templates, then soft-deletes every other local client by setting its deleted flag.
 */
package com.pelvalix.datalayer.dao;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ClientDAO extends ValidationDao<Client, String> {

    public ClientDAO(ConnectionSource connectionSource, Class<Client> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public Client getDataById(String Id) throws SQLException {
        // A null id returns null without querying; deleted clients are still returned.
        return Id == null ? null : queryBuilder().where().eq("id", Id).queryForFirst();
    }

    public java.util.List<Client> getAllClients() throws SQLException {
        // Returns only clients not marked deleted, in ascending id order.
        return queryBuilder().orderBy("id", true).where().eq("deleted", false).query();
    }

    /**
     * Whether client is already in db.
     * @param id of Client
     * @return is exist
     * @throws SQLException
     */
    public boolean isExist(String id) throws SQLException {
        // Deleted clients count as existing here, since no deleted filter is applied.
        Client client = queryBuilder().where().eq("id", id).queryForFirst();
        return client != null;
    }

    /**
     * Pull out from the DB all temporary new clients.
     * @return ids of all temporary clients
     * @throws SQLException
     */
    public List<String> getTempIds() throws SQLException {
        // Only the id column is selected, so the Client objects passed to collectIds carry just
        // their ids.
        return collectIds(queryBuilder().selectColumns("id")
                .where().eq("isLocal", true)
                .and().eq("deleted", false).query());
    }

    private List<String> collectIds(List<Client> clients) {
        List<String> result = new ArrayList<String>(clients.size());
        for (Client client : clients)
            result.add(client.getId());

        return result;
    }

    /**
     * Looks for temporary new clients that are not attached to any billable entries
     * (including both ordinary entries and those in templates) and marks them as deleted
     *
     * @throws SQLException
     */
    public void deleteOldTempClients() throws SQLException {
        QueryBuilder<Entry, String> entriesQb = DatabaseHelper.getHelper().getEntryDAO().queryBuilder();
        // Matches entries whose billing is null or false and that are not deleted. Joining on this
        // keeps only clients referenced by at least one such entry.
        entriesQb.where()
            .isNull("billing")
            .or().eq("billing", false)
            .and().eq("deleted", false);
        QueryBuilder<Client, String> withEntriesAttachedQb = queryBuilder().selectColumns("id");
        withEntriesAttachedQb
            .where()
            .eq("isLocal", true)
            .and().eq("deleted", false);
        withEntriesAttachedQb.join(entriesQb);

        QueryBuilder<EntryTemplate, String> templatesQb =
                DatabaseHelper.getHelper().getEntryTemplateDAO().queryBuilder();
        templatesQb.where()
            .isNull("billing")
            .or().eq("billing", false)
            .and().eq("deleted", false);
        QueryBuilder<Client, String> withTemplatesAttachedQb = queryBuilder().selectColumns("id");
        withTemplatesAttachedQb
            .where()
            .eq("isLocal", true)
            .and().eq("deleted", false);
        withTemplatesAttachedQb.join(templatesQb);

        UpdateBuilder<Client, String> updateBuilder = updateBuilder();
        // Example: a local client whose only entry is deleted appears in neither subquery and gets
        // flagged deleted. One with a live entry or template is left alone, and non-local clients
        // are never touched.
        updateBuilder.where()
            .notIn("id", withEntriesAttachedQb)
            .and().notIn("id", withTemplatesAttachedQb)
            .and().eq("isLocal", true)
            .and().eq("deleted", false);
        updateBuilder.updateColumnValue("deleted", true);
        updateBuilder.update();
    }

}
