/*
 * Looks up a stored Settings row by its "id" column through the ORMLite query builder.
 */
package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.Settings;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SettingsDAO extends BaseDaoImpl<Settings, Integer> {

	/**
	 * Default constructor
	 * 
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public SettingsDAO(ConnectionSource connectionSource, Class<Settings> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public Settings getDataById(String settingsId) throws SQLException {

		if (settingsId == null)
			return null;
		// A null id returns null before any query runs; otherwise the first row whose "id" equals
		// settingsId is returned, or null when none matches.
		return queryBuilder().where().eq("id", settingsId).queryForFirst();
	}
}
