package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.Operator;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Provides a interaction with operator
 *
 */
public class OperatorDAO extends BaseDaoImpl<Operator, Integer> {

    /**
     * Default constructor
     *
     * @param connectionSource an instance of ConnectionSource
     * @param dataClass        matching class
     * @throws SQLException
     */
    public OperatorDAO(ConnectionSource connectionSource,
                       Class<Operator> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Get operator for received operator id
     *
     * @param operatorPID - id of the received operator
     * @return - operator that found by received id
     * @throws SQLException
     */
    public Operator getDataById(String operatorPID) throws SQLException {

        if (operatorPID == null)
            return null;
        // A null id returns null without querying. Otherwise the first operator whose id column
        // equals the string is returned.
        return queryBuilder().where().eq("id", operatorPID).queryForFirst();
    }

    /**
     * Get the list of all operators
     *
     * @return - list of {@link Operator} objects
     * @throws SQLException
     */
    public List<Operator> getListOperators() throws SQLException {

        // All operators are returned, sorted by name ascending, with no deleted filter.
        return queryBuilder().orderBy("name", true).query();
    }


}
