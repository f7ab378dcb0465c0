package com.pelvalix.datalayer.dao;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.utils.Logger;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Provides an interaction with data asset entry intervals
 *
 */
public class EntryIntervalDAO extends BaseDao<EntryInterval, Long> {

	private final EntryDAO mEntryDao;

	/**
	 * Default constructor
	 * 
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public EntryIntervalDAO(ConnectionSource connectionSource, Class<EntryInterval> dataClass) throws
			SQLException {
		super(connectionSource, dataClass);
		// The EntryDAO is fetched once, here, so DatabaseHelper.getHelper() must already be usable
		// when this DAO is built.
		mEntryDao = DatabaseHelper.getHelper().getEntryDAO();
	}

	/**
	 * Get the interval which has specified id.
	 * 
	 * @param id
	 *            an interval's id.
	 * @return the {@link com.pelvalix.entities.EntryInterval} object.
	 * @throws SQLException
	 */
	public EntryInterval getDataById(String id) throws SQLException {
		if (id == null)
			return null;
		// A null id returns null without querying. Otherwise the first row whose id column equals
		// the given string is returned, or null if none does.
		return queryBuilder().where().eq("id", id).queryForFirst();
	}

	/**
	 * Get the list of intervals which has specified data asset entry.
	 * 
	 * @param entryID
	 *            data asset entry's pid.
	 * @return list of {@link com.pelvalix.entities.EntryInterval} object.
	 * @throws SQLException
	 */
	public List<EntryInterval> getIntervalList(String entryID) throws SQLException {
		if (entryID == null)
			return null;
		return queryBuilder().where().eq("entry_id", entryID).query();
	}

	/**
	 * Get list of all intervals which already started, but not stopped.
	 * 
	 * @param withEntry
	 *            boolean flag that indicate whether load entry for intervals or
	 *            not
	 * @return list of {@link com.pelvalix.entities.EntryInterval} object.
	 * @throws SQLException
	 */
	public List<EntryInterval> getAllOpenedIntervals(boolean withEntry) throws SQLException {
		QueryBuilder<EntryInterval, Long> intervalQb = queryBuilder();

		// An interval counts as open while stopStamp is 0 or less. Requiring isInterval true
		// leaves out manual adjustments, which are stored as isInterval false.
		intervalQb.where().eq("isInterval", true).and().le("stopStamp", 0);
		final EntryDAO entryDao = DatabaseHelper.getHelper().getEntryDAO();
		final QueryBuilder<Entry, String> entryQb = entryDao.queryBuilder();
		// This applies EntryDAO's entry conditions to entryQb. The join below then returns only
		// intervals whose entry passes them.
		entryDao.getBillinglessExistingEntriesWhere(entryQb);

		List<EntryInterval> result = intervalQb.join(entryQb).query();

		if (withEntry) {
			for (EntryInterval interval : result) {
				// refresh reloads each entry's columns from the database. When withEntry is false,
				// callers get the entry objects exactly as the join query left them.
				mEntryDao.refresh(interval.getEntry());
			}
		}
		return result;
	}

	/**
	 * Get the list of intervals which has specified dataasset entry.
	 * 
	 * @param entry
	 *            the dataasset entry.
	 * @param onlyIntervals
	 *            flag which means get only intervals or other type of entries
	 * @return list of {@link com.pelvalix.entities.EntryInterval} object.
	 * @throws SQLException
	 */
	public List<EntryInterval> getIntervals(Entry entry, boolean onlyIntervals) throws SQLException {
		// The Entry object is passed directly, so the match is on its foreign id. Unlike the other
		// lookups, there is no null check on entry here.
		Where<EntryInterval, Long> where = queryBuilder().where();
		where.eq("entry_id", entry);
		if (onlyIntervals) {
			where.and().eq("isInterval", true);
		}
		return where.query();
	}

	/**
	 * Save {@link com.pelvalix.entities.EntryInterval} object.
	 * 
	 * @param adjustment
	 *            {@link com.pelvalix.entities.EntryInterval} object.
	 * @throws SQLException
	 */
	public void saveManualAdjustment(EntryInterval adjustment) throws SQLException {
		// Each entry keeps at most one manual adjustment. Copying the existing row's id makes
		// createOrUpdate overwrite that row instead of adding a second one. A null adjustment is
		// ignored.
		if (adjustment != null) {
			Entry entry = adjustment.getEntry();
			EntryInterval oldAdjustment = getManualAdjustment(entry);
			if (oldAdjustment != null) {
				adjustment.setId(oldAdjustment.getId());
			}
			createOrUpdate(adjustment);
		}
	}

	/**
	 * Get the manual adjustment for specified entry.
	 * 
	 * @param entry
	 *            {@link com.pelvalix.entities.Entry} object
	 * @return suitable {@link com.pelvalix.entities.EntryInterval} object.
	 * @throws SQLException
	 */
	public EntryInterval getManualAdjustment(Entry entry) throws SQLException {

		if (entry == null) {
			return null;
		}

		// A manual adjustment is a row with isInterval false. If several exist for the entry, the
		// first one found is returned.
		PreparedQuery<EntryInterval> query = queryBuilder().where().eq("entry_id", entry.getId()).and()
				.eq("isInterval", false).prepare();

		return queryForFirst(query);

	}

	/**
	 * Delete interval.
	 * 
	 * @param id
	 *            pid of interval.
	 * @throws SQLException
	 */
	public void deleteById(long id) throws SQLException {
		DeleteBuilder<EntryInterval, Long> deleteBuilder = deleteBuilder();
		deleteBuilder.where().eq("id", id);
		// If no row has this id, nothing is deleted and no error is raised.
		deleteBuilder.delete();
	}

	/**
	 * Get opened interval (stopped stamp equals 0) for specified entry.
	 * 
	 * @param entry
	 *            {@link com.pelvalix.entities.Entry} object
	 * @return suitable {@link com.pelvalix.entities.EntryInterval} object.
	 * @throws SQLException
	 */
	public EntryInterval getOpenedInterval(Entry entry) throws SQLException {
		if (entry == null)
			return null;
		// If an entry has more than one open interval, only the first match is returned.
		return queryBuilder().where().eq("entry_id", entry).and().le("stopStamp", 0).and()
				.eq("isInterval", true).queryForFirst();
	}

	/**
	 * Save {@link com.pelvalix.entities.EntryInterval} object.
	 * 
	 * @param interval
	 *            {@link com.pelvalix.entities.EntryInterval} object.
	 * @throws SQLException
	 */
	public void saveInterval(EntryInterval interval) throws SQLException {

		// Reversed timestamps are only logged, with a stack trace. The interval is still saved.
		if (interval.getStartStamp() > interval.getStopStamp()) {
			Logger.getLogger().error("Wrong timestamps", new Exception());
		}
		createOrUpdate(interval);
	}

	/**
	 * Delete all intervals for specified entry.
	 * 
	 * @param entry
	 *            {@link com.pelvalix.entities.Entry} object
	 * @throws SQLException
	 */
	public void deleteIntervals(Entry entry) throws SQLException {

		if (entry != null) {
			DeleteBuilder<EntryInterval, Long> intervalsDelateBuilder = deleteBuilder();
			String entryId = entry.getId();
			// LIKE with no '%' or '_' in the id matches the same rows as equality. A null entry
			// deletes nothing.
			intervalsDelateBuilder.where().like("entry_id", entryId);
			intervalsDelateBuilder.delete();
		}

	}

	/**
	 * This method for update {@link EntryInterval#entry} id.
	 * 
	 * @param oldId
	 *            old value of {@link EntryInterval#entry}
	 * @param newId
	 *            new value of {@link EntryInterval#entry}
	 * @throws SQLException
	 */
	public void updateEntryId(String oldId, String newId) throws SQLException {
		// This moves every interval from oldId to newId in one statement. Only the entry_id column
		// changes.
		UpdateBuilder<EntryInterval, Long> ub = updateBuilder();
		ub.where().eq("entry_id", oldId);
		ub.updateColumnValue("entry_id", newId);
		ub.update();
	}
}
