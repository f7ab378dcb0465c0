package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.Timekeeper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Provides an interaction with timekeepers
 *
 */
public class TimekeeperDAO extends BaseDaoImpl<Timekeeper, Integer> {

	/**
	 * Default constructor
	 *
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public TimekeeperDAO(ConnectionSource connectionSource, Class<Timekeeper> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Get the timekeeper for received timekeeper id
	 *
	 * @param timekeeperPID
	 *            - id of the received timekeeper
	 * @return - {@link com.pelvalix.entities.Timekeeper} that found by the received id
	 * @throws SQLException
	 */
	public Timekeeper getDataById(String timekeeperPID) throws SQLException {

		if (timekeeperPID == null)
			return null;
		// A null id returns null without querying. Otherwise the first timekeeper whose id equals
		// the string, or null if none does.
		return queryBuilder().where().eq("id", timekeeperPID).queryForFirst();
	}

}
