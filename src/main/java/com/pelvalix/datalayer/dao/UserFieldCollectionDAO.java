package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.UserFieldCollection;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Provides an interaction with {@link com.pelvalix.entities.UserFieldCollection}
 */
public class UserFieldCollectionDAO extends BaseDaoImpl<UserFieldCollection, Integer> {

	/**
	 * Default constructor
	 *
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public UserFieldCollectionDAO(ConnectionSource connectionSource, Class<UserFieldCollection> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Check if entity with received id is depend on other
	 * entity with received objectId
	 * 
	 * @param userField
	 *            - check if there is a field with received id in field collection
	 * @param objectId
	 *            - check if exist an object with received id that depend on field
	 *            collection
	 * @param fName
	 *            - name of the received field
	 * @return - true if exist some dependency between received entities, false -
	 *         if not
	 * @throws SQLException
	 */
	public boolean isLinkExistInUserFiledCollection(String userField, String objectId, final String fName)
			throws SQLException {

		// fName is used as a column name as-is, so it must name a column of this table. The match
		// needs both that column equal to objectId and uf_ref equal to userField.
		UserFieldCollection obj = queryBuilder().where().eq(fName, objectId).and().eq("uf_ref", userField)
				.queryForFirst();

		return obj != null;
	}

	/**
	 * Delete field collection for object with received id
	 * 
	 * @param fName
	 *            - name of the received field
	 * @param objectId
	 *            - object id for which filed collection will delete
	 * @throws SQLException
	 */
	public void deleteByObjectId(final String fName, final String objectId) throws SQLException {
		DeleteBuilder<UserFieldCollection, Integer> delete = deleteBuilder();
		// This removes every collection row whose fName column equals objectId. An objectId with
		// no rows deletes nothing.
		delete.where().eq(fName, objectId);
		delete.delete();
	}
}
