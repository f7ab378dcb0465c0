/*
 * Reads stored event log records for display at a chosen minimum severity. getLogs turns the
 * requested level into an OR filter over that level and every more severe type, sorts newest first
 * by the "date" column, and runs it as one query.
 */
package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.EventLog;
import com.pelvalix.utils.Logger;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 *
 *DAO for {@link EventLog} object
 */
public class EventLogDAO extends BaseDaoImpl<EventLog, Integer> {

    /**
     * Default constructor
     *
     * @param connectionSource an instance of ConnectionSource
     * @param dataClass        matching class
     * @throws SQLException
     */
    public EventLogDAO(ConnectionSource connectionSource,
                       Class<EventLog> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Get all saved entries from db.
     *
     * @param level {@link Logger.LogType} output level
     * @return list of {@link EventLog} objects
     * @throws SQLException
     */
    public List<EventLog> getLogs(Logger.LogType level) throws SQLException {
        QueryBuilder<EventLog, Integer> builder = queryBuilder();

        // Switching on a null level throws NullPointerException, so callers must pass a level.
        switch (level) {
            case VERBOSE:
                // VERBOSE is the widest case and matches all four types; each later case drops the
                // least severe one, so WARNING matches only WARNING and ERROR.
                builder.orderBy("date", false).where()
                        .eq("type", Logger.LogType.VERBOSE).or()
                        .eq("type", Logger.LogType.EVENT).or().eq("type", Logger.LogType.WARNING).or().eq("type", Logger.LogType.ERROR);
                break;
            case EVENT:
                builder.orderBy("date", false).where()
                        .eq("type", Logger.LogType.EVENT).or()
                        .eq("type", Logger.LogType.WARNING).or().eq("type", Logger.LogType.ERROR);
                break;
            case WARNING:
                builder.orderBy("date", false).where()
                        .eq("type", Logger.LogType.WARNING).or().eq("type", Logger.LogType.ERROR);
                break;
            case ERROR:
                builder.orderBy("date", false).where()
                        .eq("type", Logger.LogType.ERROR);
                break;

            // A level outside the four cases adds no filter and no ordering, so the query returns
            // every row in database order.
            default:
                break;
        }

        return builder.query();
    }
}
