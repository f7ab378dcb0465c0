/*
 * Queries custom column definitions by validation id. It extends BaseDao, so its queries are
 * logged and its writes counted.
 */
package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.CustomColumns;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CustomColumnsDAO extends BaseDao<CustomColumns, Integer> {

    public CustomColumnsDAO(ConnectionSource connectionSource,
                            Class<CustomColumns> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<CustomColumns> getCustomColumnsByValidationId(String validationId) throws SQLException {

        // A null validation id returns null rather than an empty list, and the id is matched
        // exactly as given.
        return validationId == null ? null : queryBuilder()
                .where()
                .eq("validation_id", validationId)
                .query();

    }

    public CustomColumns getCustomColumn(String validationId, String name) throws SQLException {
        // Both arguments are upper-cased before matching, so only upper-case stored values match.
        // A null name with a non-null validation id throws NullPointerException.
        return validationId == null ? null
                : queryBuilder()
                .where()
                .eq("validation_id", validationId.toUpperCase())
                .and()
                .eq("name", name.toUpperCase())
                .queryForFirst();

    }

}
