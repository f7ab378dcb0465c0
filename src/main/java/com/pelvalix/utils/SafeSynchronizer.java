/*
 * Queues local saves of EntryInterval objects on a SerialExecutor. Each task waits for any running
 * sync thread, then, while holding ServiceManager.syncLock, saves the interval and refreshes its
 * parent Entry in one database transaction. Once the executor's queue finishes, a full
 * synchronization starts and its errors go to AccountManager. syncFinished reports whether both
 * the queue and the sync thread are idle.
 */
package com.pelvalix.utils;

import android.content.Context;
import android.util.Log;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class SafeSynchronizer {

	private final Context mContext;
	private final static String TAG = SafeSynchronizer.class.getSimpleName();
	
	private final SerialExecutor mExecutor = new SerialExecutor(false) {
		@Override
		protected void onQueueFinished() {			
			ServiceManager.synchronizeEntriesAndTemplates(mContext, null, new ServiceException.OnServiceException() {
				@Override
				public void onException(ServiceException ex) {
					AccountManager.getManager().processServerEvent(ex);
				}
			}, true);
		}
	};
	
	public SafeSynchronizer(Context context) {
		mContext = context;
	}
	
	public synchronized void syncEntryInterval(final EntryInterval interval) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {	
				Thread syncThread = ServiceManager.getSyncThread();
				if (syncThread != null) {
					try {
						Log.d(TAG, "Synchronization in progress, waiting...");
						// Joining first keeps this save from overlapping a running sync; if the
						// wait is interrupted, the error is logged and the save still goes ahead.
						syncThread.join();
						Log.d(TAG, "Synchronization complete, updating interval " + interval + " for entry " + interval.getEntry().getId());
					} catch (InterruptedException e) {
						Logger.getLogger().error(TAG, e);
					}
				}
				// Shares syncLock with ServiceManager, so this transaction never overlaps other
				// code holding that lock.
				synchronized (ServiceManager.syncLock) {
					try {
						// If any step throws, callInTransaction rolls back, so the interval and
						// entry changes are stored together or not at all; the resulting
						// SQLException is only logged.
						TransactionManager.callInTransaction(DatabaseHelper.getHelper().getConnectionSource(),
								new Callable<Void>() {
							@Override
							public Void call() throws Exception {							
								DatabaseHelper.getHelper().getIntervalsDAO().saveInterval(interval);
								Entry entryToUpdate = interval.getEntry();
								Entry dbEntry = DatabaseHelper.getHelper().getEntryDAO().getDataById(entryToUpdate.getId());
								// For a conflicted entry the interval is still saved, but the
								// entry row is left unchanged.
								if (!dbEntry.isConflicted()) {
									// Copying autoRef from the stored row keeps the update from
									// overwriting it with the in-memory value.
									entryToUpdate.setAutoRef(dbEntry.getAutoRef());
									entryToUpdate.setModifyDate(DateUtil.getNow());
									DatabaseHelper.getHelper().getEntryDAO().update(entryToUpdate);
								}
								return null;
							}
						});
					} catch (SQLException e) {
						Logger.getLogger().error(TAG, e);
					}
				}
			}
		});
	}
	
	public boolean syncFinished() {
		Thread syncThread = ServiceManager.getSyncThread();
		// True only when no tasks remain queued and the sync thread is either absent or has ended.
		return !mExecutor.hasTasksInQueue() && (syncThread == null || !syncThread.isAlive());
	}
}
