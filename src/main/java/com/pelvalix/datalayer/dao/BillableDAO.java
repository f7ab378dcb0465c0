/*
 * Looks up billables and maps the category of status-type billables to a Billable.Category per id.
 * It extends BaseDaoImpl directly, so unlike BaseDao subclasses its writes are not counted and its
 * queries are not logged.
 */
package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.Billable;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillableDAO extends BaseDaoImpl<Billable, Integer> {

    public BillableDAO(ConnectionSource connectionSource, Class<Billable> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * A null id returns null without querying. The id is matched as a string, although the DAO's
     * id type is Integer.
     */
    public Billable getDataById(String id) throws SQLException {
        return id == null ? null : queryBuilder().where().eq("id", id).queryForFirst();
    }

    /**
     * Whether a non-deleted billable with the given id is already in db.
     * @param id of Billable
     * @return is exist
     * @throws SQLException
     */
    public boolean isExist(String id) throws SQLException {
        // Unlike getDataById, rows flagged deleted do not count as existing.
        Billable client = queryBuilder().where().eq("id", id).and().eq("deleted", false).queryForFirst();
        return client != null;
    }

    public Map<String, Billable.Category> getCategoriesForIds(List<String> ids) throws SQLException {
        // Only id and category are selected, and only STATUS-type rows among the given ids are
        // returned. Ids that are not found, or belong to another type, are left out of the map.
        PreparedQuery<Billable>
                prepared = queryBuilder().selectColumns("id","category")
                                     .where()
                                        .in("id", ids.toArray(new String[ids.size()]))
                                            .and()
                                        .eq("type", Billable.BillableType.STATUS)
                                     .prepare();

        List<Billable> billables = query(prepared);
        final Map<String, Billable.Category> result = new HashMap<String, Billable.Category>(billables.size());

        Billable.Category cat;
        for(final Billable bil : billables)
        {
            final String catStr = bil.getCategory().getId();
            // Category id "2" maps to NonBillable, "3" to Other, and any other value to Billable;
            // for example, "5" gives Billable.
            if ("2".equals(catStr))
            {
                cat = Billable.Category.NonBillable;
            }
            else if ("3".equals(catStr))
            {
                cat = Billable.Category.Other;
            }
            else
            {
                cat = Billable.Category.Billable;
            }
            result.put(bil.getId(), cat);
        }

        return result;
    }

}
