package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.Narrative;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Provides an interaction with narratives
 *
 */
public class NarrativeDAO extends BaseDaoImpl<Narrative, String> {

	/**
	 * Default constructor
	 *
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public NarrativeDAO(ConnectionSource connectionSource, Class<Narrative> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Get {@link com.pelvalix.entities.Narrative} for received narrative id
	 *
	 * @param narrativePID
	 *            - id of the received narrative
	 * @return - {@link com.pelvalix.entities.Narrative}
	 * @throws SQLException
	 */
	public Narrative getDataById(String narrativePID) throws SQLException {

		if (narrativePID == null)
			return null;
		// The lookup is on the primaryId column, not on id.
		return queryBuilder().where().eq("primaryId", narrativePID).queryForFirst();
	}

	/**
	 * Get list of all not synced narratives
	 *
	 * @return - list of {@link com.pelvalix.entities.Narrative} objects
	 * @throws SQLException
	 */
	public List<Narrative> getNoSyncNarrative() throws SQLException {
		// There is no deleted filter, so narratives that are deleted but not yet synchronized are
		// included.
		return queryBuilder().where().eq("isSynchronized", false).query();
	}

	/**
	 * Get a list of all narratives
	 *
	 * @return - list of {@link com.pelvalix.entities.Narrative} objects
	 * @throws SQLException
	 */
	public List<Narrative> getNarrativeList() throws SQLException {
		// Narratives are ordered by narrative_modity descending, and deleted ones are left out.
		return queryBuilder().orderBy("narrative_modity", false).where().eq("deleted", false).query();
	}

	/**
	 * Get a list of all narratives
	 *
	 * @return - list of {@link com.pelvalix.entities.Narrative} objects
	 * @throws SQLException
	 */
	public List<Narrative> getAll() throws SQLException {
		return queryBuilder().where().eq("deleted", false).query();
	}

	/**
	 * @param id
	 *            - id of the received narrative
	 * @return - true if there is narrative with received id, false - if not
	 * @throws SQLException
	 */
	public boolean isExists(String id) throws SQLException {
		// A count query avoids loading rows. Deleted narratives are treated as absent.
		final PreparedQuery<Narrative> build = queryBuilder().setCountOf(true).where().eq("id", id)
				.and().eq("deleted", false).prepare();
		final long countOf = countOf(build);
		return countOf > 0;
	}

	/**
	 * @param code
	 *            - code of the received narrative
	 * @return - {@link com.pelvalix.entities.Narrative} for received code
	 * @throws SQLException
	 */
	public Narrative getByCode(String code) throws SQLException {
		if (code == null) {
			return null;
		}
		// Several narratives may share one id. The one with the lowest list value is returned.
		return queryBuilder().orderBy("list", true).where().eq("id", code).and().eq("deleted", false)
				.queryForFirst();
	}

}
