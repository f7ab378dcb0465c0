/*
 * Runs one background synchronization with the web service and reports the outcome on the UI
 * thread. doInBackground returns null for a skipped run, a ServiceException with STATUS_OK on
 * success, or a failure otherwise, and onPostExecute branches on those three cases. Public static
 * volatile flags let this task and other data tasks signal that they are running, and isBusy
 * combines four of them; a run is skipped while isClearingData or isUpdateDataBusy is set. The
 * constructor fetches the intervals DAO that doInBackground uses to detect whether synchronization
 * changed stored intervals.
 */
package com.pelvalix.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.datalayer.dao.EntryIntervalDAO;
import com.pelvalix.entities.Narrative;
import com.pelvalix.timer.TimersController;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Class UpdateData.
 */
public class UpdateData extends AsyncTask<Void, Void, ServiceException> {

  private static final String TAG = "UpdateData";

	/**
	 * Helper method that check the state of all data synchronization and modification operations.
	 * @return true if some data operations still running.
	 */
	public static boolean isBusy() {
		// isClearingData and isAccountOperationBusy are not part of this check.
		return isUpdateDataBusy 
						|| isUpdateCalendarViewTaskBusy
		        || isTimerConflictsResolverBusy 
						|| isUpdateEntryListTaskBusy; 
	}

	/** Indicates if task is busy. */
	public static volatile boolean isUpdateDataBusy = false;

	private Context context;
	private EntryIntervalDAO mIntervalDao;
	
	public static volatile boolean isUpdateCalendarViewTaskBusy = false;
	
	public static volatile boolean isTimerConflictsResolverBusy = false;
	
	public static volatile boolean isUpdateEntryListTaskBusy = false;
	
	public static volatile boolean isClearingData = false;
	
	public static boolean isAccountOperationBusy = false;

	/**
	 * When true, a failure still reaches AccountManager but with its message display turned off.
	 */
	private boolean isAutomatic = false;

	/**
	 * Instantiates a new update data.
	 *
	 * @param context the context
	 * @param isAutomatic the is automatic. Indicates if update executes in silent mode.
	 */
	public UpdateData(Context context, boolean isAutomatic) {
		this.context = context;
		this.isAutomatic = isAutomatic;
		try {
			Logger.getLogger().debug("UpdateData Database helper: " + DatabaseHelper.getHelper());
			mIntervalDao = DatabaseHelper.getHelper().getIntervalsDAO();
			Logger.getLogger().debug("UpdateData Intervals DAO: " + mIntervalDao);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}		
	}

	@Override
	protected ServiceException doInBackground(Void... params) {
		ServiceException exception = null;
		if (ServiceManager.isExistConnection(this.context)) {
			// A skipped run returns null.
			if (isClearingData)
				return null;
			if (isUpdateDataBusy)
				return null;
			
			// Set before any service call so isBusy reports true for the whole synchronization.
			isUpdateDataBusy = true;
			List<Narrative> lisNarratives = null;
			try {
			  lisNarratives = DatabaseHelper.getHelper().getNarrativeDAO().getNoSyncNarrative();
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
			// A failed or empty query still hands getValidation a list rather than null.
			if (lisNarratives == null) {
				lisNarratives = new ArrayList<Narrative>();
			}
			
			try {
			  // The version is read before the service calls, so a different value afterwards
			  // means they wrote intervals.
			  long intervalsVersion = mIntervalDao.getDataVersion();
			  
				// These calls run in this order; a ServiceException from any of them skips the
				// rest and the timestamp below.
				ServiceManager.getValidation(this.context, lisNarratives);
				ServiceManager.getEntryAndEntryTemplate(this.context);
				ServiceManager.getValidationForEntries(this.context);
				ServiceManager.synchronizeEntriesAndTemplates(this.context, null, null, false);
				
				// Timers must be refreshed when synchronization changed the stored intervals
				if (mIntervalDao.getDataVersion() != intervalsVersion) {
				  TimersController.getInstance().onIntervalsInvalidated();
				}

				Date date = new Date();
				// Only a run whose calls all completed records the sync time, in milliseconds,
				// under synchronize_date.
				BaseActivity.getBundle().putLong("synchronize_date", date.getTime());				
				
			} catch (ServiceException e) {
				Logger.getLogger().error(TAG, e);
				exception = e;
				isUpdateDataBusy = false;
				return exception;
			} finally {
				// Clears the flag on every exit from the try, including the early return of a
				// failure.
				isUpdateDataBusy = false;
			}
			isUpdateDataBusy = false;
		} else {
			// Without a connection nothing is synchronized and the result carries status code 457,
			// so onPostExecute treats it as a failure.
			exception = new ServiceException("",
							457, false);
		}
		if (exception == null) {
			exception = new ServiceException("", ServiceException.STATUS_OK, false);
		}
		return exception;
	}

	@Override
	protected void onPostExecute(ServiceException serviceException) {
		// A skipped run synchronized nothing, so it is neither reported nor counted as a sync.
		if (serviceException == null) {
			return;
		}
		// onPostExecute runs on the UI thread, so preferences and listeners are touched there.
		if (serviceException.getStatusCode() != ServiceException.STATUS_OK) {
			if (this.isAutomatic) {
				serviceException.setShowMessage(false);
			}
			AccountManager.getManager().processServerEvent(serviceException);
		} else {
			PreferenceMapper.putIsInitialized(context, true);
			// A successful sync lifts any lock and zeroes both failed password counters; sync
			// listeners are notified only when there was no lock to lift.
			if (((PreferenceMapper.getLockState(context) > AccountManager.NON_LOCKED_STATE))) {
				PreferenceMapper.putLockState(context, AccountManager.NON_LOCKED_STATE);
				PreferenceMapper.putInvalidOldPasswordInputCount(context, 0);
				PreferenceMapper.putInvalidPasswordInputCount(context, 0);
			} else {
				SyncCallBackManager.getSyncManager().updateListeners();
			}
		}
		super.onPostExecute(serviceException);
	}

}
