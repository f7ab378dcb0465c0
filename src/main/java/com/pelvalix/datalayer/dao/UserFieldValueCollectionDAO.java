package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.UserFieldValueCollection;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Holds user field values attached either to an entry or to an entry template.
 */
public class UserFieldValueCollectionDAO extends BaseDaoImpl<UserFieldValueCollection, Integer> {

	/**
	 * Default constructor
	 * 
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public UserFieldValueCollectionDAO(ConnectionSource connectionSource,
			Class<UserFieldValueCollection> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * @param entryTemplate
	 *            - {@link com.pelvalix.entities.EntryTemplate} for which deletion will be
	 *            performed
	 * @return - true if correctly deleted
	 * @throws SQLException
	 */
	public boolean deleteUserFiledValueCollection(EntryTemplate entryTemplate) throws SQLException {

		if (entryTemplate == null) {
			return false;
		}

		DeleteBuilder<UserFieldValueCollection, Integer> delete = deleteBuilder();
		// The template object is matched by its foreign id. The Entry overload passes the id
		// string directly.
		delete.where().eq("entrytemplate", entryTemplate);
		delete.delete();
		// True means the delete ran, even if it removed zero rows. False is returned only for a
		// null argument.
		return true;
	}

	/**
	 * @param entry
	 *            - {@link com.pelvalix.entities.Entry} for which deletion will be performed
	 * @return - true if correctly deleted
	 * @throws SQLException
	 */
	public boolean deleteUserFiledValueCollection(Entry entry) throws SQLException {

		if (entry == null) {
			return false;
		}
		DeleteBuilder<UserFieldValueCollection, Integer> delete = deleteBuilder();
		delete.where().eq("entry", entry.getId());
		delete.delete();
		return true;
	}

	/**
	 * check if there is already a value for received field and entity
	 * 
	 * @param userfield
	 *            - check if there is a value for received field
	 * @param id
	 *            - check if there is a value for receive id
	 * @param fName
	 *            - name of the received field
	 * @return - true if there is an value for user field for received entity, false
	 *         - if not
	 * @throws SQLException
	 */
	public boolean isLinkExistInUserFiledValueCollection(String userfield, String id, String fName)
			throws SQLException {
		// fName names the column holding the owner's id. Both that column and uf_val must match.
		UserFieldValueCollection obj = queryBuilder().where().eq("uf_val", userfield).and().eq(fName, id)
				.queryForFirst();
		return obj != null;
	}
}
