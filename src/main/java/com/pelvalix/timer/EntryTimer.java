/*
 * Holds one entry's intervals, loaded from the database on construction, and tracks which of them
 * is opened. getTime sums every interval's time, while getCurrentInterval reuses the opened
 * interval or appends a fresh one to the same list, so a new interval is counted by getTime at
 * once.
 */
package com.pelvalix.timer;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.utils.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EntryTimer {

	private static final String TAG = "EntryTimer";

	public static final String TEMP_INTERVAL = "temp_interval";

	private ArrayList<EntryInterval> intervals = null;
	private EntryInterval currentInterval = null;
	private final Entry mEntry;

	public EntryTimer(Entry entry) {
		mEntry = entry;
		intervals = new ArrayList<EntryInterval>();
		loadIntervals();
	}

	public long getCurrentIntervalTime() {
		return currentInterval != null ? currentInterval.getTime() : 0L;
	}

	/**
	 * Creates and appends a new interval bound to this entry when none is tracked or the tracked
	 * one has closed.
	 */
	public EntryInterval getCurrentInterval() {
		if (currentInterval == null || !currentInterval.isOpened()) {
			currentInterval = new EntryInterval();
			currentInterval.setInterval(true);
			currentInterval.setEntry(mEntry);
			intervals.add(currentInterval);
		}
		return currentInterval;
	}

	public long getTime() {
		long alltime = 0l;
		for (EntryInterval interval : intervals) {
			alltime += interval.getTime();
		}
		return alltime;
	}

	@SuppressWarnings("unchecked")
	public void loadIntervals() {
		// On SQLException the existing list is kept and still processed below; a null result
		// becomes an empty list.
		try {
			ArrayList<EntryInterval> items = (ArrayList<EntryInterval>) DatabaseHelper.getHelper().getIntervalsDAO().getIntervals(mEntry, false);
			if (items != null) {
				intervals = items;
			} else {
				intervals = new ArrayList<EntryInterval>();
			}
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		// Recomputes each interval's time and binds it to this entry; when several are opened, the
		// last in list order becomes currentInterval.
		for (EntryInterval interval : intervals) {
			interval.calculateTime();
			interval.setEntry(mEntry);
			if (interval.isOpened()) {
				currentInterval = interval;
			}
		}
	}

	public List<EntryInterval> getIntervals() {
		return intervals;
	}

	public String getUid() {
		return mEntry.getId();
	}

}
