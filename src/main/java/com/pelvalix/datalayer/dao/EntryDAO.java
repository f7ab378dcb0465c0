package com.pelvalix.datalayer.dao;

import android.util.Log;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.Matter;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Filter;
import com.pelvalix.utils.Logger;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Entry access with data versioning from BaseDao; most list queries skip billing entries, deleted
 * rows and rows with conflicted_id set.
 */
public class EntryDAO extends BaseDao<Entry, String> {

    private static final String TAG = "EntryDAO";

    public EntryDAO(ConnectionSource connectionSource, Class<Entry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Get Entry data object by Id
     * @param Id
     * @return
     * @throws java.sql.SQLException
     */
    public Entry getDataById(String Id) throws SQLException {
        return Id == null ? null : queryBuilder().where().eq("id", Id).queryForFirst();
    }

    /**
     * Counts every unsynchronized row, including deleted ones and those with conflicted_id set.
     */
    public long getCountNoSyncEntries() throws SQLException {
        QueryBuilder<Entry, String> queryBuilder = queryBuilder();
        queryBuilder.setCountOf(true);
        return countOf(queryBuilder.where().eq("isSynchronized", false).prepare());
    }

    /**
     * Counts all rows without conflicted_id, with deleted and billing rows included.
     */
    public long getEntriesCount() throws SQLException {
        QueryBuilder<Entry, String> queryBuilder = queryBuilder();
        queryBuilder.setCountOf(true);
        return countOf(queryBuilder.where().isNull("conflicted_id").prepare());
    }

    /**
     * Method for saving the new entry. The only checking now is existing the entryId field.
     * @param entry an entry to save
     * @throws SQLException
     */
    public void saveEntry(Entry entry) throws SQLException {
        // An entry without an id is only logged; the caller gets no exception and nothing is
        // written.
        if (entry.getId() != null) {
            create(entry);
        } else // can't save with the ID = null
        {
            Logger.getLogger().error(TAG, "Can't save new entry without ID");
        }
    }

    /**
     * Method for retrieving an entry associated with a running recurrent timer.
     * @param template an timer template
     * @throws SQLException
     */
    public Entry getCurrentEntryForTemplate(EntryTemplate template) throws SQLException {
        // Without a status there is no entry id to look for, so null is returned without querying.
        if (template.getStatus() != null) {
            // First non-billing entry that is not deleted, converted or released, whose id matches
            // the status's entry id and whose workdate lies between DateUtil.getDateStart(null)
            // and getDateEnd(null).
            return queryBuilder()
                    .where()
                    .eq("billing", false).or().isNull("billing")
                    .and()
                    .like("id", template.getEntryIdFromStatus())
                    .and()
                    .between("workdate",
                            DateUtil.getDateStart(null),
                            DateUtil.getDateEnd(null))
                    .and()
                    .eq("deleted", false)
                    .and()
                    .eq("converted", false)
                    .and()
                    .eq("released", false)
                    .queryForFirst();
        }
        return null;
    }

    /**
     * Conflicted rows without conflicted_id; deleted ones are included.
     */
    public List<Entry> getConflictEntries() throws SQLException {

        return queryBuilder().where()
                .eq("conflicted", true).and()
                .isNull("conflicted_id").query();
    }

    public Entry getConflictedEntry(String id) throws SQLException {
        return id == null ? null :
                queryBuilder().where().eq("conflicted_id", id).queryForFirst();
    }

    /**
     * Unsynchronized rows without conflicted_id, copied into a new list the caller may change.
     */
    public List<Entry> getEntriesForSync() throws SQLException {
        List<Entry> list = new ArrayList<Entry>();
        list.addAll(queryBuilder().where().isNull("conflicted_id")
                .and().eq("isSynchronized", false).query());
        return list;
    }

    /**
     * Counts the entries matching the filter within the given work date period.
     *
     * @param filter    criteria by which entries are filtered out
     * @param startDate start of the work date period
     * @param endDate   end of the work date period
     */
    public int getEntriesCountByFilter(Filter filter, Date startDate, Date endDate) throws SQLException {
        // Stays 0, with no query, when the filter selects none of unreleased, released or
        // converted.
        int temp = 0;

        // nothing is counted unless at least one of the filter states is set
        if ((filter.isUnReleased()
                || filter.isReleased()
                || filter.isConverted())) {
            QueryBuilder<Entry, String> queryBilder = queryBuilder();
            queryBilder.setCountOf(true);
            // Counts over id only, with the same where clause that getEntryByFilter uses.
            queryBilder.selectColumns("id");
            final Where<Entry, String> where = getWhereForGettingEntryByFilter(queryBilder,
                    filter, startDate, endDate);

            queryBilder.setWhere(where);
            temp = (int)countOf(queryBilder.prepare());
        }

        return temp;
    }

    /**
        Returns the entries matching the filter within the given work date period,
        preceded by the deleted conflicted entries of that period.

        @param filter    criteria by which entries are filtered out
        @param startDate start of the work date period
        @param endDate   end of the work date period

     * @return list of {@link Entry}
     */
    public List<Entry> getEntryByFilter(Filter filter,
                           Date startDate,
                           Date endDate,
                           boolean forList) throws SQLException
    {
        List<Entry> temp;

        // nothing is fetched unless at least one of the filter states is set
        if ((filter.isUnReleased()
                || filter.isReleased()
                || filter.isConverted())) {
            QueryBuilder<Entry, String> queryBilder = queryBuilder();
            // The list variant loads more columns; fields that are not selected stay unset on the
            // returned entries.
            if (forList)
            {
                queryBilder.selectColumns("id", "workdate",
                        "amount", "timer_run", "converted",
                        "released", "releasable",
                        "isSynchronized", "client", "matter",
                        "conflicted");
            }
            else
            {
                queryBilder.selectColumns("id", "workdate",
                        "amount", "timer_run", "converted",
                        "released");
            }

            Where<Entry, String> where = getWhereForGettingEntryByFilter(queryBilder,
                                                                         filter,
                                                                         startDate,
                                                                         endDate);
            queryBilder.setWhere(where);
            queryBilder.orderBy("modifydate", false);
            temp = queryBilder.query();

            // Deleted conflicted entries of the period are loaded with all columns and without the
            // filter's operator or state conditions.
            List<Entry> listConflict = queryBuilder().where()
                    .eq("billing", false).or().isNull("billing")
                    .and()
                    .isNull("conflicted_id")
                    .and()
                    .eq("deleted", true)
                    .and()
                    .eq("conflicted", true)
                    .and()
                    .between("workdate", startDate, endDate)
                    .query();

            // Conflicts come first, then the filtered entries with the newest modifydate first;
            // both branches give the same order.
            if (temp.size() > 0) {
                temp.addAll(0, listConflict);
            } else {
                temp = listConflict;
            }

        } else {
            temp = new ArrayList<Entry>();
        }

        return temp;
    }

    /**
     * Builds the shared criteria; because ORMLite groups and/or left to right, the billing test is
     * one term ANDed with the rest.
     */
    private Where<Entry, String> getWhereForGettingEntryByFilter(final QueryBuilder<Entry,String> queryBilder,
                                                          final Filter filter,
                                                          Date startDate,
                                                          Date endDate
    ) throws SQLException
    {
        final boolean unreleased = filter.isUnReleased();
        final boolean released = filter.isReleased();
        final boolean converted = filter.isConverted();

        // non-billing, non-conflicted, not deleted entries of the period
        final Where<Entry, String> where = queryBilder.where();
        where.eq("billing", false);
        where.or().isNull("billing");
        where.and().isNull("conflicted_id");
        where.and().eq("deleted", false);
        where.and().between("workdate", startDate, endDate);

        // An operator of "-1", compared case-insensitively, means no operator restriction;
        // getOperator must not be null.
        if (!filter.getOperator().equalsIgnoreCase("-1"))
        {
            where.and().eq("operator", filter.getOperator());
        }

        // the logic of the following two statements is:
        // if what we need are both unreleased and released operations, we do not include this criterion
        // to the fetching logic

        if (!unreleased && released) // only released operations
        {
            where.and().eq("released", true);
        }
        else if (!released && unreleased) // only unreleased operations
        {
            where.and().eq("released", false);
        }
        else if (!released && converted) // only converted operations
        {
            where.and().eq("converted", true);
        }

        // Example: with only converted set, only the converted entries of the period match.
        if (!converted) // we do not need to include converted operations to the list
        {
            where.and().eq("converted", false);
        }

        return where;
    }

    /**
     * Counts with the same base criteria as the filter queries, without operator or state
     * conditions.
     */
    public int getListEntriesCountByPeriod(Date startDate, Date endDate) throws SQLException {
        QueryBuilder<Entry, String> qb = queryBuilder();
        qb.setCountOf(true);
        Where<Entry, String> where = qb.where();
        where.eq("billing", false);
        where.or().isNull("billing");
        where.and().isNull("conflicted_id");
        where.and().eq("deleted", false);
        where.and().between("workdate", startDate, endDate);

        return (int)countOf(qb.prepare());
    }

    public List<Entry> getListEntriesByPeriod(Date startDate, Date endDate) throws SQLException {
        return queryBuilder().orderBy("modifydate", false).where()
                .eq("billing", false).or().isNull("billing")
                .and()
                .isNull("conflicted_id")
                .and()
                .eq("deleted", false)
                .and()
                .between("workdate", startDate, endDate).query();
    }

    /**
     * Like getListEntriesByPeriod, but limited to entries that are neither converted nor released.
     */
    public List<Entry> getListOpenedEntriesByPeriod(Date startDate, Date endDate) throws SQLException {
        return queryBuilder().orderBy("modifydate", false).where()
                .eq("billing", false).or().isNull("billing")
                .and()
                .isNull("conflicted_id")
                .and()
                .eq("deleted", false)
                .and()
                .between("workdate", startDate, endDate)
                .and()
                .eq("converted", false)
                .and()
                .eq("released", false)
                .query();
    }

    /**
     * Rows with conflicted_id set are not excluded here, unlike the period queries.
     */
    public List<Entry> getEntriesWithTimerRunning() throws SQLException {
        return queryBuilder().where()
                .eq("billing", false).or().isNull("billing")
                .and()
                .eq("deleted", false)
                .and()
                .eq("timer_run", true).query();
    }

    /**
     * The id must name an existing entry; the update adds to the data version.
     */
    public void changeEntrySyncronized(String id, boolean isSync) throws SQLException
    {
        Entry entry = getDataById(id);
        entry.setSynchronized(isSync);
        update(entry);
    }

    /**
     * Returns the first entry, in the order the intervals come back, that has an opened interval,
     * is not deleted and is dated before the start of today.
     */
    public Entry getOldOpenedEntryId() throws SQLException
    {
        List<EntryInterval> openedIntervals = DatabaseHelper.getHelper().getIntervalsDAO().getAllOpenedIntervals(false);

        if (openedIntervals != null && openedIntervals.size() > 0) {
            // Ids are deduplicated so each entry is loaded only once.
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < openedIntervals.size(); i++) {
                final EntryInterval interval = openedIntervals.get(i);
                if (interval != null
                        && interval.getEntry() != null
                        && interval.getEntry().getId() != null
                        && !ids.contains(interval.getEntry().getId()))
                {
                    ids.add(interval.getEntry().getId());
                }
            }

            for (int j = 0; j < ids.size(); j++)
            {
                final Entry entry = DatabaseHelper.getHelper().getEntryDAO().getDataById(ids.get(j));
                if (entry != null && !entry.isDeleted() && entry.getWorkdate().before(DateUtil.getDateStart(DateUtil.getNow())))
                {
                    return entry;
                }
            }
        }

        return null;
    }

    public void stopOldEntries() throws SQLException
    {
        // Takes every row with timer_run, deleted and billing ones included; each stopped entry is
        // updated separately and adds to the data version.
        final List<Entry> oldStartedEntry = this.queryBuilder().where().eq("timer_run", true).query();

        for (int i = 0; i < oldStartedEntry.size(); i++)
        {
            final Entry entry = oldStartedEntry.get(i);
            // Only entries whose workdate DateUtil.equal does not match with now are stopped;
            // those it matches keep running.
            if (!DateUtil.equal(entry.getWorkdate(), DateUtil.getNow()))
            {
                entry.setTimerRun(false);
                update(entry);
            }
        }
    }

    public List<Entry> getEntryByTenDay() throws SQLException {
        final Calendar now = Calendar.getInstance();
        final Calendar tenDaysAgo = Calendar.getInstance();
        // tenDaysAgo is the lower bound, and both bounds keep the current time of day.
        tenDaysAgo.add(Calendar.DAY_OF_YEAR, -10);

        return queryBuilder().where()
                .eq("deleted", false)
                .and()
                .between("workdate", tenDaysAgo.getTime(), now.getTime())
                .query();
    }

    /**
     * Where parameter for logically existing (not deleted) billingless entries
     * @param queryBuilder
     * @return
     * @throws SQLException
     */
    Where<Entry, String> getBillinglessExistingEntriesWhere(QueryBuilder<Entry, String> queryBuilder)
            throws SQLException {
        // Base for getEntriesWithOpenedInterval; callers append further conditions with and().
        return queryBuilder.where()
            .eq("billing", false).or().isNull("billing")
            .and().eq("deleted", false);
    }

    public List<Entry> getEntriesWithOpenedInterval(Date workDate) throws SQLException
    {
        QueryBuilder<Entry, String> entryQb = queryBuilder();
        getBillinglessExistingEntriesWhere(entryQb).and().eq("workdate", workDate);

        QueryBuilder<EntryInterval, Long> intervalQb = DatabaseHelper.getHelper().getIntervalsDAO().queryBuilder();
        // An interval with stopStamp 0 or below counts as opened; the join keeps only entries that
        // have such an interval.
        intervalQb.where().le("stopStamp", 0);
        entryQb.join(intervalQb);

        return entryQb.query();
    }

    public List<Entry> getEntriesForTransferring(Client client, Matter matter) throws SQLException
    {
        // A null client or matter matches entries where that column is null, not any value; matter
        // is matched by its pid.
        String clientId = client == null ? null : client.getId();
        String matterId = matter == null ? null : matter.getPid();

        QueryBuilder<Entry, String> queryBuilder = queryBuilder();
        final Where<Entry, String>
                where = queryBuilder.where().eq("deleted", false)
                .and().eq("released", false)
                .and().isNull("conflicted_id");
        if (clientId == null)
            where.and().isNull("client");
        else {
            where.and().eq("client",
                    clientId);
        }
        if (matterId == null)
            where.and().isNull("matter");
        else
            where.and().eq("matter", matterId);

        queryBuilder.setWhere(where);

        return queryBuilder.query();
    }

    /**
     * Stops all isTimerRun==true values except the one equal to given, if present
     *
     * @param currentEntry Entry to isTimerRun value to be kept true, can be null
     */
    public void fixFalselyRunningEntries(Entry currentEntry) throws SQLException {
        UpdateBuilder<Entry, String> ub = updateBuilder();
        // One UPDATE clears timer_run on all running rows; with a null currentEntry no entry is
        // kept running.
        final Where<Entry, String> predicate = ub.updateColumnValue("timer_run", false).where()
                .eq("timer_run", true);

        if (currentEntry != null) {
            predicate.and().ne("id", currentEntry.getId());
        }

        int count = ub.update();
        Log.d(TAG, "isTimerRun set to false for " + count + " entry(ies)");
    }

}
