/*
 * Converts an entry's time intervals between EntryInterval database rows and a compact encoded
 * string of six-character tokens, and totals the time they cover. parseEntryIntervals reads
 * entry.getIntervals() token by token into new, unsaved EntryInterval objects. It marks the parser
 * as running when the last start has no stop. intervalsToEncodedString writes rows back into that
 * format, with durations first. saveIntervalsToDB replaces the entry's stored rows with a given
 * list, and the instance getters read rows back through the intervals DAO. The static methods work
 * on a list or a string alone and need no parser instance.
 */
package com.pelvalix.webservice;

import android.util.Log;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EntryIntervalParser {

	/**
	 * Width of every token in the encoded string; getNextPosition steps by it, so start, stop and
	 * duration tokens must all be exactly this long.
	 */
	private final int TEMPLATE_LENGTH = 6;
	/**
	 * Both markers are accepted when parsing, but intervalsToEncodedString writes only the new
	 * one.
	 */
	private static final String OLD_DURATION_MARKER_FARMAT = "999999";
	private static final String NEW_DURATION_MARKER_FORMAT = "888888";
	private static final String TAG = "EntryIntervalParser";
	private Entry entry;
	/**
	 * parseEntryIntervals only ever sets this to true; it never resets it to false.
	 */
	private boolean isEntryRun;

	public EntryIntervalParser(Entry entry) {
		this.entry = entry;
	}

	/**
	 * Parses on each call, so each call returns new, unsaved objects and may set the running flag.
	 */
	public List<EntryInterval> getListIntervals() {
		List<EntryInterval> result=parseEntryIntervals();
		return result;
	}

	/**
	 * Human-readable string of the entry intervals stored in DB
	 */
	public String intervalsToHumanString() {

		StringBuilder strIntervals = new StringBuilder();
		try {
			// Interval rows print as start-stop; a duration row prints only its absolute length,
			// so increments and decrements look alike.
			for (EntryInterval interval : DatabaseHelper.getHelper()
					.getIntervalsDAO().getIntervals(entry, false)) {

				if (interval.isInterval()) {
					strIntervals
							.append(String.format(
									" %s-%s;",
									DateUtil.getDateTimeStringFromLong(
											interval.getStartStamp(), true),
									DateUtil.getDateTimeStringFromLong(
											interval.getStopStamp(), true)));
				} else {
					strIntervals.append(String.format(" %s;",
							DateUtil.longToTimeString(Math.abs(interval.getStartStamp()))));
				}
			}
		} catch (SQLException e) {
			// On a read failure the text built so far is returned, which may be empty.
			Logger.getLogger().error(TAG, e);
		}

		return strIntervals.toString();
	}

	/**
	 * Represent Time interval DB entities in encoded string:
	 * duration markers with durations first, then interval stamps
	 */
	public static String intervalsToEncodedString(
			List<EntryInterval> listIntervals) {
		// Durations and stamps are collected separately so that all duration tokens come before
		// the stamps in the result.
		StringBuilder intervals = new StringBuilder();
		StringBuilder duration = new StringBuilder();
		EntryInterval openedInterval = null;

		if (listIntervals != null) {
			Calendar calendar = Calendar.getInstance();
			
			// Stamps are formatted in the time zone from ServerSettingsManager rather than the
			// device default.
			calendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

			for (EntryInterval intervalEntry : listIntervals) {
				if (intervalEntry.isInterval()) {

					// A stop stamp of zero or less marks an interval that is still open; it is
					// held back so it can be written last.
					if (intervalEntry.getStopStamp() > 0) {
						calendar.setTimeInMillis(intervalEntry.getStartStamp());
						intervals.append(DateUtil.getDateToString(calendar
								.getTime()));
						calendar.setTimeInMillis(intervalEntry.getStopStamp());
						intervals.append(DateUtil.getDateToString(calendar
								.getTime()));
					} else {
						// Only the last opened interval is kept; earlier ones are logged and left
						// out of the output.
						if (openedInterval != null) {
							Logger.getLogger().error(
									TAG,
									"Multiple opened intervals found for the same entry");
						}
						openedInterval = intervalEntry;
					}

				} else {
					// Durations of zero or less are left out entirely. Each written duration takes
					// two tokens: the marker, then seconds. For example, an increment of 90000 ms
					// gives 888888000090, and a decrement of the same gives 888888-00090.
					if (intervalEntry.getStartStamp() > 0) {
						duration.append(NEW_DURATION_MARKER_FORMAT);
						if (intervalEntry.isIsIncrement()) {
							duration.append(String.format("%06d",
									(intervalEntry.getStartStamp() / 1000)));
						} else
							duration.append(String.format("-%05d",
									(intervalEntry.getStartStamp() / 1000)));
					}
				}
			}

			// opened interval is written with its start stamp only
			if (openedInterval != null) {
				// Writing the open start last leaves an odd token count, which closeInterval
				// relies on to find it.
				calendar.setTimeInMillis(openedInterval.getStartStamp());
				intervals.append(DateUtil.getDateToString(calendar.getTime()));
			}
		}

		return duration.toString() + intervals.toString();
	}

	/**
	 * Get total time spent in the entry in milliseconds
	 * 
	 * @return long that represents time interval
	 */
	public long getTotalTime() {

		List<EntryInterval> listIntervals = null;
		long totalIntervalsTime = 0;
		long totalIncremetTime = 0;

		try {
			listIntervals = DatabaseHelper.getHelper().getIntervalsDAO()
					.getIntervals(entry, false);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}

		// If the read failed, the total is zero.
		if (listIntervals != null) {

			for (EntryInterval interval : listIntervals) {
				if (interval.isInterval()) {
					if (interval.getStopStamp() > 0) {
						totalIntervalsTime += Math.abs(interval.getStartStamp()
								- interval.getStopStamp());
					} else {
						// An open interval counts up to the current stamp from
						// DateUtil.getShotTimeStamp, so the total grows while it runs.
						totalIntervalsTime += Math
								.abs(interval.getStartStamp()
										- DateUtil.getShotTimeStamp());
					}
				} else {
					// if increment - add
					if (interval.isIsIncrement()) {
						// Increments add and decrements subtract their duration. The final sum is
						// returned as an absolute value, so a decrement larger than the tracked
						// time still gives a positive total.
						totalIncremetTime += interval.getStartStamp();
					} else {
						// if decrement - subtract
						totalIncremetTime -= interval.getStartStamp();
					}
				}
			}

		}
		return Math.abs(totalIntervalsTime + totalIncremetTime);
	}

	/**
	 * Parse intervals set from entry.getIntervals()
	 */
	private List<EntryInterval> parseEntryIntervals() {
		List<EntryInterval> listIntervals = new ArrayList<EntryInterval>();
		String entryIntervals = entry.getIntervals();

		// A null or empty string yields an empty list and leaves the running flag untouched.
		if (entryIntervals != null && !entryIntervals.isEmpty()) {
			int position = 0;

			String subString;
			String start;
			String stop;
			// The loop ends only when position lands exactly on the length, so the string length
			// has to be a multiple of six.
			while (position != entryIntervals.length()) {
				subString = entryIntervals.substring(
						position, getNextPosition(position));
				position = getNextPosition(position);

				EntryInterval interval = new EntryInterval();
				if (subString.equalsIgnoreCase(OLD_DURATION_MARKER_FARMAT)
						|| subString
								.equalsIgnoreCase(NEW_DURATION_MARKER_FORMAT)) {
					// The token after a marker is the duration in seconds. A leading minus means a
					// decrement; it is dropped by reading from one character further on.
					String duration = entryIntervals.substring(position,
							getNextPosition(position));
					interval.setEntry(entry);
					interval.setInterval(false);

					if (duration.contains("-")) {
						interval.setIsIncrement(false);
						duration = entryIntervals
								.substring(position + 1, getNextPosition(position));
					} else {
						interval.setIsIncrement(true);
					}

					position = getNextPosition(position);

					// Duration is extended to milliseconds format
					interval.setStartStamp(DateUtil.getMillisecondFromSecond(duration));
					listIntervals.add(interval);
				} else {
					start = subString;
					stop = null;
					// Otherwise this token is a start stamp and the next one, if any, is its stop;
					// a start that is the final token leaves the interval open.
					if (position != entryIntervals.length()) {
						try {
							stop = entryIntervals.substring(
									position,
									getNextPosition(position));
						} catch (Exception e) {
							Logger.getLogger().error("TEG", e);
						}
						position = getNextPosition(position);
					}

					interval.setInterval(true);
					interval.setEntry(entry);
					interval.setStartStamp(DateUtil.getMillisecondFromHHMMSSToLong(start));

					if (stop != null) {
						interval.setStopStamp(DateUtil.getMillisecondFromHHMMSSToLong(stop));
					} else {
						// An open interval keeps its default stop stamp and flags the entry as
						// running.
						setEntryRun(true);
					}
					listIntervals.add(interval);
				}
			}

		}

		return listIntervals;
	}

	/**
	 * Save intervals to DB, replacing the entry's existing ones
	 */
	public void saveIntervalsToDB(List<EntryInterval> listIntervals) {
		// Deletes, then creates, without a transaction. A failed delete is logged and nothing is
		// inserted; each failed insert is logged and the rest continue.
		Log.d(TAG, ">> saveIntervalsToDB; thread name: " + Thread.currentThread().getName());
		try {
			DatabaseHelper.getHelper().getIntervalsDAO().deleteIntervals(entry);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
			return;
		}
		
		Log.d(TAG, "saveIntervalsToDB, entry intervals deleted, writing new ones. Thread name: " + Thread.currentThread().getName());
		
		for (EntryInterval entryInterval : listIntervals) {
			try { 
				DatabaseHelper.getHelper().getIntervalsDAO().create(entryInterval);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
		}
		Log.d(TAG, "<< saveIntervalsToDB; thread name: " + Thread.currentThread().getName());
	}

	/**
	 * Get entry intervals from DB and represent them in string
	 */
	public String getIntervalsFromDB() {
		List<EntryInterval> listIntervals=null; 
		String result=null;
		try {
			listIntervals = DatabaseHelper.getHelper().getIntervalsDAO()
					.getIntervals(entry, false);
			// Returns null if reading fails, and an empty string when the entry has no intervals.
			result=intervalsToEncodedString(listIntervals);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return result;
	}

	private int getNextPosition(int position) {
		return position + TEMPLATE_LENGTH;
	}
	
	public boolean isEntryRun() {
		return isEntryRun;
	}
	
	public void setEntryRun(boolean isEntryRun) {
		this.isEntryRun = isEntryRun;
	}
	
	
	
	/** get total intervals time in milliseconds, without manual adjustment */
	public static long getTotalIntervalsTimeWithoutAdjustment(List<EntryInterval> listIntervals) {
		long totalIntervalsTime = 0;
		
		// Only interval rows count here; duration rows are skipped, which is what leaves out the
		// manual adjustment.
		for (EntryInterval interval : listIntervals) {
			if (interval.isInterval()) {
				if (interval.getStopStamp() > 0) {
					totalIntervalsTime += Math.abs(interval.getStartStamp() - interval.getStopStamp());
				} else {
					long stopStamp = 0L;
					Entry entry = interval.getEntry();
					Date workdate = null;
					if (entry != null) {
						try {
							// The entry is refreshed from the database to read its current
							// workdate; if that fails or there is no entry, the open interval is
							// treated as today's.
							DatabaseHelper.getHelper().getEntryDAO().refresh(entry);
							workdate = entry.getWorkdate();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					// opened interval of another day ends at 23:59:59
					if (workdate != null && !DateUtil.equal(workdate, DateUtil.getNow()))
						stopStamp = DateUtil.MAX_STAMP;
					else
						stopStamp = DateUtil.getShotTimeStamp();
					// Unlike the closed case, no absolute value is taken here.
					totalIntervalsTime += stopStamp - interval.getStartStamp();
				}
			}
		}
		return totalIntervalsTime;
	}
	
	/** get total intervals + manual adjustment time in milliseconds */ 
	public static long getTotalTime(List<EntryInterval> listIntervals, EntryInterval manualAdjustment) {
		// manualAdjustment must not be null. Its duration is added when it is an increment and
		// subtracted otherwise, so the result can be negative.
		long result = getTotalIntervalsTimeWithoutAdjustment(listIntervals);
		
		// add intervals manual adjustment		
		if (manualAdjustment.isIsIncrement())
			result += manualAdjustment.getStartStamp();
		else
			result -= manualAdjustment.getStartStamp();
		
		return result;
	}
	
	/** Close interval in string format without saving changes into database 
	 * @param stopStamp - must be in milliseconds */
	public static String closeInterval(String encodedIntervals, long stopStamp) {
		StringBuilder result = new StringBuilder(encodedIntervals);
			
		// An odd number of six-character tokens means the string ends with an unmatched start,
		// because durations and closed intervals each take two tokens. For example, 30 characters
		// is 5 tokens, so a stop is appended. An even count is logged and the input is returned
		// unchanged.
		if (encodedIntervals.length() / 6 % 2 == 1) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
			calendar.setTimeInMillis(stopStamp);
			result.append(DateUtil.getDateToString(calendar.getTime()));
			
		} else {
			android.util.Log.e(TAG, "closeInterval(): no opened interval found");
		}
		
		return result.toString();
	}
}
