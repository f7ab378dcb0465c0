package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.Translation;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Provides an interaction with translations
 *
 */
public class TranslationDAO extends ValidationDao<Translation, String> {

	/**
	 * Default constructor
	 *
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public TranslationDAO(ConnectionSource connectionSource, Class<Translation> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * check if there is a translation for received language
	 * 
	 * @param language
	 *            - language to check
	 * @return - true if there is a translation for received language, false - if
	 *         not
	 * @throws SQLException
	 */
	public boolean hasLanguageSet(String language) throws SQLException {
		// The list column holds the language, and a count query is enough to test whether it is
		// present.
		return countOf(queryBuilder().setCountOf(true).where().eq("list", language).prepare()) > 0;
	}

	public Translation getById(String id) throws SQLException {
		QueryBuilder<Translation, String> queryBilder = queryBuilder();
		// Only these four columns are loaded. Every other field of the result stays unset, so it
		// is not a complete row.
		queryBilder.selectColumns("id", "caption", "list", "name");
		Where<Translation, String> where = queryBilder.where();
		where.eq("id", id).and().eq("deleted", false);
		queryBilder.setWhere(where);
		return queryBilder.queryForFirst();
	}

	public List<Translation> getByIds(Set<String> ids) throws SQLException {
		QueryBuilder<Translation, String> queryBilder = queryBuilder();
		queryBilder.selectColumns("id", "caption", "list", "name");
		Where<Translation, String> where = queryBilder.where();
		where.in("id", ids).and().eq("deleted", false);
		queryBilder.setWhere(where);
		return queryBilder.query();
	}

}
