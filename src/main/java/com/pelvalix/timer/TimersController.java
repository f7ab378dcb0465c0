/*
 * Keeps track of the one entry whose timer is running. It starts, stops and switches timers, and
 * passes each change to the local synchronizer, the detail and time-saver listeners and the
 * ongoing notification. setTimersController must run before getInstance returns a non-null
 * controller. refreshCurrentEntry rebuilds the current entry from the database on each
 * onIntervalsInvalidated callback, and start and stop also call it until that first callback marks
 * the controller initialized. Each start or stop fills the entry's derived fields with
 * completeEntryFields before the changed interval goes to the synchronizer.
 */
package com.pelvalix.timer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvalix.analytics.Analytics;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.entities.Operator;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.SafeSynchronizer;
import com.pelvalix.webservice.EntryIntervalParser;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class TimersController implements IntervalsInvalidatedListener {
	private static final String TAG = TimersController.class.getSimpleName();
	/**
	 * Holds the sole instance. It is null until setTimersController is called, and each call
	 * replaces it with a new controller.
	 */
	private static TimersController mInstance = null;

	private Context context = null;

	private EntryDetailUpdatingManager entryUpdatingManager = null;
	private TimeSaverUpdatingManager timesaverUpdatingManager = null;

	/**
	 * The entry whose timer is running, or null. start, stop and refreshCurrentEntry write it, and
	 * the launch methods and getCurrentEntry read it.
	 */
	private volatile Entry mCurrentEntry = null;
	/**
	 * Becomes true only after onIntervalsInvalidated has run refreshCurrentEntry once. Until then,
	 * start and stop refresh the current entry themselves.
	 */
	private boolean mIsInitialized = false;
	private SafeSynchronizer mSynchronizer;

	private TimersController(Context context) {
		this.context = context;
		mSynchronizer = new SafeSynchronizer(context);
	}

	public static TimersController getInstance() {
		return mInstance;
	}

	public static void setTimersController(Context context) {
		TimersController.mInstance = new TimersController(context);
	}

	public void setEntryUpdatingManager(
			EntryDetailUpdatingManager entryUpdatingManager) {
		this.entryUpdatingManager = entryUpdatingManager;
	}

	public void setTimesaverUpdatingManager(
			TimeSaverUpdatingManager timesaverUpdatingManager) {
		this.timesaverUpdatingManager = timesaverUpdatingManager;
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	/**
	 * Rebuilds mCurrentEntry from the stored intervals, and does nothing while the synchronizer
	 * reports an unfinished sync. An SQL error is logged and leaves the current entry as it was.
	 */
	private void refreshCurrentEntry() {
		try {
			if (mSynchronizer.syncFinished()) {

				List<EntryInterval> openedIntervals = DatabaseHelper
						.getHelper().getIntervalsDAO()
						.getAllOpenedIntervals(false);
				List<Entry> entriesWithRunningTimer = DatabaseHelper
						.getHelper().getEntryDAO().getEntriesWithTimerRunning();

				// The consistent case is at most one opened interval and exactly as many
				// timer-flagged entries: 0 and 0 gives null, and 1 and 1 gives that entry. Any
				// other mix, such as 2 opened intervals, or 1 opened interval with 0 flagged
				// entries, falls to the guess below.
				if (openedIntervals.size() <= 1
						&& openedIntervals.size() == entriesWithRunningTimer
								.size()) {
					mCurrentEntry = (entriesWithRunningTimer.size() == 1 ? entriesWithRunningTimer
							.get(0) : null);
				} else {
					// The guessed entry, which is null if no entry of today has an opened
					// interval, is flagged as running again and its fields are recomputed with the
					// amount included.
					mCurrentEntry = guessRunningEntry();
					if (mCurrentEntry != null) {
						mCurrentEntry.setTimerRun(true);
						completeEntryFields(mCurrentEntry, true);
					}
					// Stale running flags are cleared in the database while the guessed entry is
					// kept, and a full server sync of entries and templates is started.
					if (!entriesWithRunningTimer.isEmpty()) {
						DatabaseHelper.getHelper().getEntryDAO()
								.fixFalselyRunningEntries(mCurrentEntry);
						sendEntriesAndTemplatesToSync(context);
					}
				}

				// Listeners, notification and broadcast fire only if the synchronizer still
				// reports a finished sync after the database work.
				if (mSynchronizer.syncFinished()) {
					launchOnUpdated();
					// A negative elapsed time on the running interval is announced by a broadcast
					// that carries the entry id.
					if (mCurrentEntry != null
							&& mCurrentEntry.getTimer()
									.getCurrentIntervalTime() < 0) {
						Intent i = new Intent(
								"com.pelvalix.app.activity.homeactivity/kill_type");
						i.putExtra("entryId", mCurrentEntry.getId());
						context.sendBroadcast(i);
					}
				}
			}
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
	}

	/**
	 * Returns the first of today's entries that still has an opened interval, or null when there
	 * is none or on an SQL error. More than one such entry is logged as an error, but the first is
	 * still used.
	 */
	private Entry guessRunningEntry() {
		Date today = DateUtil.stripDate(DateUtil.getNow());
		Entry result = null;
		try {
			List<Entry> todayEntriesWithOpenedInterval = DatabaseHelper
					.getHelper().getEntryDAO()
					.getEntriesWithOpenedInterval(today);
			if (todayEntriesWithOpenedInterval.size() > 1) {
				Logger.getLogger().error(
						TAG,
						"Multiple entries with opened intervals found for today: "
								+ todayEntriesWithOpenedInterval.size());
			}
			if (!todayEntriesWithOpenedInterval.isEmpty()) {
				result = todayEntriesWithOpenedInterval.get(0);
			}

		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return result;
	}

	/**
	 * Requires a non-null mCurrentEntry. The current interval is closed only if it has no stop
	 * stamp yet (zero or negative), so an interval that is already stopped keeps its time.
	 */
	private void doStop() {
		EntryInterval toSave = mCurrentEntry.getTimer().getCurrentInterval();
		if (toSave.getStopStamp() <= 0) {
			toSave.calculateStop();
		}
		mCurrentEntry.setTimerRun(false);
		Entry entryToUpdate = mCurrentEntry;
		Log.d(TAG, "Sending entry to synchronizer, id="
				+ entryToUpdate.getId() + ", timerRunning="
				+ entryToUpdate.isTimerRun());
		completeEntryFields(entryToUpdate, true);
		mSynchronizer.syncEntryInterval(toSave);
		// Listeners are told before mCurrentEntry is cleared because launchOnStop reads it. Since
		// the run flag is already false, its notification update hides the notification.
		launchOnStop();
		mCurrentEntry = null;
	}

	/**
	 * Brings the entry's stored fields in line with its timer. If anything changed, the entry is
	 * marked unsynchronized so the synchronizer will send it.
	 */
	private void completeEntryFields(Entry entry, boolean updateAmount) {
		Log.v(TAG, ">>completeEntryFields, entry id=" + entry.getId()
				+ ", timerRunning = " + entry.isTimerRun());
		boolean needsSyncing = false;

		String intervals = EntryIntervalParser
				.intervalsToEncodedString(entry.getTimer().getIntervals());
		// The intervals are encoded again from the timer, and a stored string that differs is
		// replaced.
		if (!intervals.equals(entry.getIntervals())) {
			entry.setIntervals(intervals);
			needsSyncing = true;
		}
		if (updateAmount) {
			// The amount held before the call is compared with the value calculateAndSetAmount
			// returns, and any difference counts as a change.
			if (entry.getAmount() != entry.calculateAndSetAmount((List) null)) {
				needsSyncing = true;
			}
		}

		// A missing operator is looked up by the id saved in preferences. If the lookup fails or
		// finds nothing, the entry stays without an operator and only a warning is logged.
		if (entry.getOperator() == null) {
			String operatorId = PreferenceMapper.getOperator(context);
			Operator operator = null;
			try {
				operator = DatabaseHelper.getHelper().getOperatorDAO()
						.getDataById(operatorId);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
			if (operator != null) {
				entry.setOperator(operator);
				needsSyncing = true;
			} else {
				Logger.getLogger().warning(TAG, "Operator is null");
			}
		}
		if (needsSyncing) {
			entry.setSynchronized(false);
		}
		Log.v(TAG, "<<completeEntryFields");
	}

	/**
	 * Stops the running timer, if there is one; switchTimers only chooses which analytics event is
	 * recorded. With no running entry it only logs a warning.
	 */
	public void stop(boolean switchTimers) {
		if (!mIsInitialized) {
			refreshCurrentEntry();
		}
		if (mCurrentEntry != null) {
			doStop();
			if (switchTimers) {
				Analytics.trackTimers("Switch Timer", null);
			} else {
				Analytics.trackTimers("Stop Timer", null);
			}
		} else {
			Log.w(TAG, "stop() was called when no entry is running");
		}
	}

	public void start(Entry entry) {
		// The start time is taken first, so the new interval begins when start was called, not
		// after the refresh and the stop of the previous timer.
		long startStamp = DateUtil.getShotTimeStamp();
		if (!mIsInitialized) {
			refreshCurrentEntry();
		}
		if (mCurrentEntry != null) {
			// Ids are compared ignoring case, and starting the entry that is already running logs
			// an error and changes nothing. Otherwise any running entry is stopped first, and this
			// counts as a switch.
			if (entry.getId().equalsIgnoreCase(mCurrentEntry.getId())) {
				Logger.getLogger().error(TAG,
						"Trying to start already started entry timer");
				return;
			}
			doStop();
			Analytics.trackTimers("Switch Timer", null);
		} else {
			Analytics.trackTimers("Start Timer", null);
		}
		mCurrentEntry = entry;
		EntryInterval toSave = mCurrentEntry.getTimer().getCurrentInterval();
		toSave.setStartStamp(startStamp);
		mCurrentEntry.setTimerRun(true);
		Entry entryToUpdate = mCurrentEntry;
		Log.d(TAG, "Sending entry to synchronizer, id="
				+ entryToUpdate.getId() + ", timerRunning="
				+ entryToUpdate.isTimerRun());
		// On start the amount is not recalculated; only the intervals and the operator are
		// completed.
		completeEntryFields(entryToUpdate, false);
		mSynchronizer.syncEntryInterval(toSave);
		launchOnStart();
		// launchOnStart has already updated the notification, and this call repeats it with the
		// same state.
		updateNotification();
	}

	/**
	 * Calls onStart on each listener manager that is set, then updates the notification. With no
	 * current entry, only the notification is updated.
	 */
	private void launchOnStart() {
		EntryTimer currentEntryTimer = null;
		if (mCurrentEntry != null) {
			currentEntryTimer = mCurrentEntry.getTimer();
			if (entryUpdatingManager != null) {
				entryUpdatingManager.getTimerListener().onStart(
						currentEntryTimer);
			}
			if (timesaverUpdatingManager != null) {
				timesaverUpdatingManager.getTimerStateListener().onStart(
						currentEntryTimer);
			}
		}
		updateNotification();
	}

	private void launchOnUpdated() {
		if (entryUpdatingManager != null) {
			entryUpdatingManager.getTimerListener().onTimersUpdated();
		}
		if (timesaverUpdatingManager != null) {
			timesaverUpdatingManager.getTimerStateListener().onTimersUpdated();
		}
		updateNotification();
	}

	/**
	 * Shows the notification with the running interval's elapsed time, or hides it when no entry
	 * is flagged as running.
	 */
	private void updateNotification() {
		if (mCurrentEntry != null && mCurrentEntry.isTimerRun()) {
			TimerNotificationManager.getInstance(context).showNotification(
					mCurrentEntry.getTimer().getCurrentIntervalTime());
		} else {
			TimerNotificationManager.getInstance(context).hideNotification();
		}
	}

	private void launchOnStop() {
		EntryTimer currentEntryTimer = null;
		if (mCurrentEntry != null) {
			currentEntryTimer = mCurrentEntry.getTimer();
			if (entryUpdatingManager != null) {
				entryUpdatingManager.getTimerListener().onStop(
						currentEntryTimer);
			}
			if (timesaverUpdatingManager != null) {
				timesaverUpdatingManager.getTimerStateListener().onStop(
						currentEntryTimer);
			}
		}
		updateNotification();
	}

	/**
	 * Starts a server sync of entries and templates, and passes any service error to the account
	 * manager.
	 */
	private void sendEntriesAndTemplatesToSync(Context context) {
		ServiceManager.synchronizeEntriesAndTemplates(context, null,
				new ServiceException.OnServiceException() {

					@Override
					public void onException(final ServiceException ex) {
						AccountManager.getManager().processServerEvent(ex);
					}
				}, true);
	}

	/**
	 * Synchronized, so two invalidations never refresh at the same time. The first call to finish
	 * marks the controller initialized.
	 */
	@Override
	public synchronized void onIntervalsInvalidated() {
		refreshCurrentEntry();
		mIsInitialized = true;
	}

	/**
	 * Callbacks that the listener managers expose. onStart and onStop receive the affected entry's
	 * timer, and onTimersUpdated follows a refresh.
	 */
	public interface OnTimerChangeStateListener {

		void onStart(EntryTimer timer);

		void onStop(EntryTimer timer);

		void onTimersUpdated();
	}

	public Entry getCurrentEntry() {
		return mCurrentEntry;
	}

}
