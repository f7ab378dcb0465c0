/*
 * Keeps at most one opened interval per workdate. All opened intervals are loaded and grouped by
 * their entry's workdate. Each group is sorted by start stamp, and every interval but the latest
 * is closed at the start stamp of the next. The shared UpdateData busy flag is set for the whole
 * run and cleared in finally, and the result tells whether any interval was closed.
 */
package com.pelvalix.timer;

import android.util.Log;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.datalayer.dao.EntryDAO;
import com.pelvalix.datalayer.dao.EntryIntervalDAO;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.UpdateData;
import com.pelvalix.webservice.EntryIntervalParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class TimerConflictsResolver {

    private static final String TAG = TimerConflictsResolver.class.getSimpleName();

    /**
     * Synchronized on the class, so runs never overlap; an SQLException is logged and the result
     * still reports closings made before it.
     */
    public synchronized static boolean resolveConflicts() {
        Log.v(TAG, ">> resolveConflicts");
        UpdateData.isTimerConflictsResolverBusy = true;
        boolean changesMade = false;
        try {
            final EntryIntervalDAO intervalDao = DatabaseHelper.getHelper().getIntervalsDAO();
            final EntryDAO entryDao = DatabaseHelper.getHelper().getEntryDAO();
            List<EntryInterval> openedIntervals = intervalDao.getAllOpenedIntervals(true);

            Map<Date, List<EntryInterval>> map = mapByWorkdate(openedIntervals);

            for (Map.Entry<Date, List<EntryInterval>> dayIntervals : map.entrySet()) {
                final List<EntryInterval> list = dayIntervals.getValue();
                // A date with a single opened interval has no conflict and is skipped.
                if (list.size() > 1) {
                    Log.d(TAG, "Multiple opened intervals found for date [" + DateUtil.getStringDateTime(dayIntervals.getKey(), "MMM d, yyy") + "] ("
                            + list.size() + ")");
                    Collections.sort(list, startStampComparator);
                    Iterator<EntryInterval> iter = list.iterator();
                    // The size check guarantees two items, so this next() and the first one inside
                    // the loop both succeed.
                    EntryInterval newInterval = iter.next();

                    // For intervals starting at 9:00, 10:00 and 11:00 on one day, the 9:00 one
                    // stops at 10:00, the 10:00 one at 11:00, and the 11:00 one stays opened.
                    do {
                        final EntryInterval oldInterval = newInterval;
                        newInterval = iter.next();
                        final Entry oldEntry = oldInterval.getEntry();

                        // The owning entry is marked unsynchronized and not running, and its own
                        // interval list is closed at the same stop stamp, so entry and interval
                        // agree.
                        oldEntry.setSynchronized(false);
                        oldEntry.setTimerRun(false);
                        oldInterval.setStopStamp(newInterval.getStartStamp());
                        oldEntry.setIntervals(EntryIntervalParser.closeInterval(oldEntry.getIntervals(), oldInterval.getStopStamp()));
                        
                        // The entry update and the interval save run as one batch call.
                        entryDao.callBatchTasks(new Callable<Void>() {
                            public Void call() throws Exception {
                                entryDao.update(oldEntry);
                                intervalDao.saveInterval(oldInterval);
                                return null;
                            }
                        });
                        changesMade = true;
                    } while (iter.hasNext());
                }
            }
            
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        } finally {
            UpdateData.isTimerConflictsResolverBusy = false;
        }
        Log.v(TAG, "<< resolveConflicts");
        return changesMade;
    }

    /**
     * Orders ascending by start stamp using explicit comparisons, so no subtraction of long stamps
     * is needed.
     */
    private static final Comparator<EntryInterval> startStampComparator = new Comparator<EntryInterval>() {
        @Override
        public int compare(EntryInterval lhs, EntryInterval rhs) {
            int result;
            if (lhs.getStartStamp() < rhs.getStartStamp()) {
                result = -1;
            } else if (lhs.getStartStamp() > rhs.getStartStamp()) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        }
    };

    /**
     * Groups by the entry's workdate Date; as HashMap keys, dates match only when their
     * millisecond values are equal.
     */
    private static Map<Date, List<EntryInterval>> mapByWorkdate(List<EntryInterval> intervals) {
        Map<Date, List<EntryInterval>> result = new HashMap<Date, List<EntryInterval>>();
        for (EntryInterval interval : intervals) {
            Date workDate = interval.getEntry().getWorkdate();
            List<EntryInterval> list = result.get(workDate);
            if (list == null) {
                list = new ArrayList<EntryInterval>();
                result.put(workDate, list);
            }
            list.add(interval);
        }
        return result;
    }

}
