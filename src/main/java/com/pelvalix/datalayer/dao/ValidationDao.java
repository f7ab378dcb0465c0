/*
 * Base DAO for Validation subclasses that adds a lookup of the rows whose deleted column is false.
 */
package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.Validation;
import com.pelvalix.utils.Logger;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public abstract class ValidationDao<T extends Validation, I> extends BaseDao<T,I> {

    protected ValidationDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * SQLException is swallowed here: it is logged under the concrete DAO's simple class name and
     * an empty list comes back, so callers cannot tell a failed query from a table with no live
     * rows.
     */
    public List<T> getAllNotDeleted() {
        List<T> list;
        try {
            list = queryForEq("deleted", false);
        } catch (SQLException se){
            Logger.getLogger().error(getClass().getSimpleName(), se);
            list = Collections.emptyList();
        }
        return list;
    }
}
