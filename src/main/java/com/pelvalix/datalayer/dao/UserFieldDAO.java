package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.UserField;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Provides an interaction with {@link com.pelvalix.entities.UserField}
 */
public class UserFieldDAO extends BaseDaoImpl<UserField, String> {

	/**
	 * Default constructor
	 * 
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public UserFieldDAO(ConnectionSource connectionSource, Class<UserField> dataClass) throws SQLException {
		// Adds nothing to BaseDaoImpl. User fields are keyed by a String id.
		super(connectionSource, dataClass);
	}

}
