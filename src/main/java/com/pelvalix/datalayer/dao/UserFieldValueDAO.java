package com.pelvalix.datalayer.dao;

import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldValue;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO for UserFieldValue rows keyed by a String id. Every query except idExistsAll skips rows
 * whose deleted flag is set.
 */
public class UserFieldValueDAO extends BaseDaoImpl<UserFieldValue, String>  {
    @SuppressWarnings("unused")
    private final static String TAG = UserFieldValueDAO.class.getSimpleName();

    public UserFieldValueDAO(ConnectionSource connectionSource, Class<UserFieldValue> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns the non-deleted values attached to one user field, ordered by id ascending.
     */
    public List<UserFieldValue> getUserFieldValuesListBy(String ufId) throws SQLException {
        return queryBuilder().orderBy("id", true).
                where().eq("uf_ref", ufId).and().eq("deleted", false)
                .query();
    }

    /**
     * Returns values with no uf_ref for the given level, which form the default list for that
     * level. They are ordered by id ascending.
     */
    public List<UserFieldValue> getUserFieldValueList(String level) throws SQLException {
        return queryBuilder().orderBy("id", true).
                where().eq("level", level).and().eq("deleted", false)
                .and().isNull("uf_ref")
                .query();
    }

    /**
     * Unlike getUserFieldValuesListBy, this passes the UserField object itself to the uf_ref
     * comparison rather than a pid string.
     */
    public boolean hasListUserFieldValues(UserField uf) throws SQLException {
        return 0 < countOf(queryBuilder().setCountOf(true).
                where().eq("uf_ref", uf).and()
                .eq("deleted", false)
                .prepare());
    }

    /**
     * Matches on the list column, not the id. Returns true when at least one non-deleted value
     * carries this list id.
     */
    public boolean listIdExists(String id) throws SQLException {
        UserFieldValue ufv = queryBuilder().where()
                .eq("list", id).and().eq("deleted", false)
                .queryForFirst();
        return ufv != null;
    }

    /**
     * Overrides BaseDaoImpl.idExists to match the pId column instead of the primary key, and skips
     * deleted rows. Use idExistsAll to include deleted ones.
     */
    @Override
    public boolean idExists(String pid) throws SQLException {
        final UserFieldValue ufv = queryBuilder().where().eq("pId", pid).and().eq("deleted", false)
                .queryForFirst();
        return ufv != null;
    }

    /**
     * Check that UserFieldValue is exists in db by specific <tt>pId</tt>,
     * NOTE: ignoring is <tt>deleted</tt> flag.
     * @param pid Identificator of UserFieldValue
     * @return true - UserFieldValue is exists, otherwise false
     * @throws SQLException if an error occurs
     */
    public boolean idExistsAll(String pid) throws SQLException {
        final UserFieldValue ufv = queryBuilder().where().eq("pId", pid)
                .queryForFirst();
        return ufv != null;
    }

    /**
     * Returns non-deleted values without uf_ref for every level, in no particular order.
     */
    public List<UserFieldValue> getDefaultListValues()
            throws SQLException {
        QueryBuilder<UserFieldValue, String> builder = queryBuilder();
        Where<UserFieldValue, String> where = builder.where();
        where.isNull("uf_ref").and().eq("deleted", false);
        return where.query();
    }

    /** Get Default UserField Value, on basis of passed UserField object.
     * @param userField {@link UserField} object used as operand in query.
     * @return Default UserField Value of UserField object */
    public UserFieldValue getSingleValueForDefaultUserField(UserField userField)
            throws SQLException {
        // Returns null without querying when the field has no level or is not a default list.
        if (userField == null || userField.getLevel() == null || !userField.isDefaultList())
            return null;
        // Takes the first match with no ordering, so if several rows qualify, the one returned
        // depends on the database.
        return queryBuilder().where().isNull("uf_ref").and().eq("level", userField.getLevel()).and()
                .eq("deleted", false).queryForFirst();
    }

    /** Get Default Value that marked as <tt>Default Login</tt>, on basis of passed UserField object.
     * @param userField {@link UserField} object used as operand in query.
     * @return Default Login Value of UserField object */
    public UserFieldValue getDefaultValueForDefaultUserField(UserField userField)
            throws SQLException {
        if (userField == null || userField.getLevel() == null || !userField.isDefaultList())
            return null;
        // The "*" in defaultlogin marks the default-login value.
        return queryBuilder().where().isNull("uf_ref").and().eq("level", userField.getLevel()).and()
                .eq("defaultlogin", "*").and().eq("deleted", false).queryForFirst();
    }

    /** Get single UserField Value, on basis of passed UserField object.
     * @param userField {@link UserField} object used as operand in query.
     * @return Single UserField Value of UserField object */
    public UserFieldValue getSingleValueForUserField(UserField userField) throws SQLException {
        // Only a field with exactly one child item has a single value. Any other count returns
        // null.
        if (userField == null || userField.getPid() == null || userField.getLevel() == null
                || userField.getChildItemsNumber() != 1)
            return null;
        return queryBuilder().where().eq("level", userField.getLevel()).and()
                .eq("uf_ref", userField.getPid()).and().eq("deleted", false).queryForFirst();
    }

    /** Get Default Value that marked as <tt>Default Login</tt>, on basis of passed UserField object.
     * @param userField {@link UserField} object used as operand in query.
     * @return Default Login Value of UserField object */
    public UserFieldValue getDefaultValueForUserField(UserField userField) throws SQLException {
        // Unlike getSingleValueForUserField, this does not check the child item count.
        if (userField == null || userField.getPid() == null || userField.getLevel() == null)
            return null;
        return queryBuilder().where().eq("level", userField.getLevel()).and()
                .eq("defaultlogin", "*").and().eq("uf_ref", userField.getPid()).and().eq("deleted", false)
                .queryForFirst();
    }
}
