package com.pelvalix.datalayer.dao;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.Matter;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides an interaction with matters
 *
 */
public class MatterDAO extends BaseDaoImpl<Matter, String> {

	/**
	 * Default constructor
	 *
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public MatterDAO(ConnectionSource connectionSource, Class<Matter> dataClass) throws SQLException {
		super(connectionSource, dataClass);

	}

	/**
	 * @param matterPID
	 *            - pid of the received matter
	 * @return - Matter that found by received matterPID
	 * @throws SQLException
	 */
	public Matter getDataById(String matterPID) throws SQLException {

		if (matterPID == null)
			return null;
		// This looks a matter up by its pid column. isExist below checks the id column instead.
		return queryBuilder().where().eq("pid", matterPID).queryForFirst();
	}

	/**
	 * Get a list of matters by for received client id
	 *
	 * @param client
	 *            - id of the received client
	 * @return - list of matters for the received client
	 * @throws SQLException
	 */
	public List<Matter> getMatterByClientId(String client) throws SQLException {
		// Deleted matters are left out, and the rest are ordered by id ascending.
		return queryBuilder().orderBy("id", true).where().eq("client", client).and().eq("deleted", false)
				.query();
	}

	/**
	 * Get the list of all matters
	 *
	 * @return - list of {@link com.pelvalix.entities.Matter} objects
	 * @throws SQLException
	 */
	public List<Matter> getAllMatter() throws SQLException {
		// Results are ordered by client first, then by id within each client.
		return queryBuilder().orderBy("client", true).orderBy("id", true).where().eq("deleted", false)
				.query();
	}

	/**
	 * Get the list of all matters
	 *
	 * @return - list of {@link com.pelvalix.entities.Matter} objects
	 * @throws SQLException
	 */
	public List<Matter> getAll() throws SQLException {
		return queryBuilder().where().eq("deleted", false).query();
	}

	/**
	 * @param id
	 *            - id of the matter
	 * @return - true if there is already a matter with id, false - if
	 *         not
	 * @throws SQLException
	 */
	public boolean isExist(String id) throws SQLException {
		// There is no deleted filter here, so a soft-deleted matter with this id still counts as
		// existing.
		Matter matter = queryBuilder().where().eq("id", id).queryForFirst();
		return matter != null;
	}

	public boolean existsWithPid(String pid) throws SQLException {
		// idExists checks the table's primary key for the given pid.
		return idExists(pid);
	}

	/**
	 * Get list of all the temp matters
	 *
	 * @param client
	 *            - id of the client to filter by, or null for all clients
	 * @return - list of ids of the temp matters
	 * @throws SQLException
	 */
	public List<String> getTempIds(String client) throws SQLException {
		// Only the id column is selected, so the returned Matter objects hold nothing but their
		// id. That is all collectIds reads.
		QueryBuilder<Matter, String> qb = queryBuilder().selectColumns("id");
		Where<Matter, String> predicate = qb.where().eq("deleted", false).and().eq("islocal", true);
		// When client is null, temp matters of every client are returned.
		if (client != null) {
			predicate.and().eq("client", client);
		}
		return collectIds(qb.query());
	}

	private List<String> collectIds(List<Matter> temp) {
		List<String> result = new ArrayList<String>(temp.size());
		for (Matter matter : temp) {
			result.add(matter.getId());
		}
		return result;
	}

	/**
	 * This method removes (marks as deleted) temporary matters.
	 * 
	 * @throws SQLException
	 */
	public void deleteOldTempMatters() throws SQLException {
		// select all not billable entries attached to temporary matter
		QueryBuilder<Entry, String> entriesQb = DatabaseHelper.getHelper().getEntryDAO().queryBuilder();
		entriesQb.where().isNull("billing").or().eq("billing", false).and().eq("deleted", false);
		QueryBuilder<Matter, String> withEntriesAttachedQb = queryBuilder().selectColumns("pid");
		withEntriesAttachedQb.where().eq("islocal", true).and().eq("deleted", false);
		// The join keeps only temp matters that have at least one entry matching entriesQb.
		withEntriesAttachedQb.join(entriesQb);

		// select all not billable templates attached to temporary matter
		QueryBuilder<EntryTemplate, String> templatesQb = DatabaseHelper.getHelper().getEntryTemplateDAO()
				.queryBuilder();
		templatesQb.where().isNull("billing").or().eq("billing", false).and().eq("deleted", false);
		QueryBuilder<Matter, String> withTemplatesAttachedQb = queryBuilder().selectColumns("pid");
		withTemplatesAttachedQb.where().eq("islocal", true).and().eq("deleted", false);
		// Likewise, this keeps only temp matters that have at least one template matching
		// templatesQb.
		withTemplatesAttachedQb.join(templatesQb);

		// delete(mark as deleted) all temp matters except matters with attached not billable
		// entries/templates
		UpdateBuilder<Matter, String> updateBuilder = updateBuilder();
		// A temp matter survives only if it is referenced by neither a matching entry nor a
		// matching template.
		updateBuilder.where().notIn("pid", withEntriesAttachedQb).and()
				.notIn("pid", withTemplatesAttachedQb).and().eq("islocal", true).and().eq("deleted", false);
		// This is a soft delete: the deleted flag is set and the rows stay in the table.
		updateBuilder.updateColumnValue("deleted", true);
		updateBuilder.update();
	}

}
