/*
 * Gives Color rows a DAO with only the inherited ValidationDao behaviour, keyed by a String id.
 */
package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.Color;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ColorDAO extends ValidationDao<Color, String> {

    public ColorDAO(ConnectionSource connectionSource, Class<Color> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
