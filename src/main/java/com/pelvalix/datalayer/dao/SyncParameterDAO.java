package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.SyncParameter;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Provides an interaction with syncParameter
 *
 */
public class SyncParameterDAO extends BaseDaoImpl<SyncParameter, Integer> {
	/**
	 * Sync parameters live in a single row, always read by primary key 1.
	 */
	private final int SyncId = 1;

	/**
	 * Default constructor
	 *
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public SyncParameterDAO(ConnectionSource connectionSource, Class<SyncParameter> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Get the {@link com.pelvalix.entities.SyncParameter}
	 * 
	 * @return the {@link com.pelvalix.entities.SyncParameter}
	 * @throws SQLException
	 */
	public SyncParameter getSyncParam() throws SQLException {
		// Returns null when no row with id 1 exists yet.
		return queryForId(SyncId);
	}
}
