/*
 * Runs two background clearing jobs, one that deletes event logs and one that deletes all data,
 * each behind a progress dialog the user cannot cancel. Each task shows the dialog in onPreExecute
 * on the UI thread and clears the database in doInBackground. It then hides the dialog, calls its
 * listener and drops its activity and listener references. The dialog lives in one static field,
 * so only the most recently shown dialog is tracked and hidden.
 */
package com.pelvalix.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.fragments.BaseDialogFragment;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.view.ProgressDialogContentView;

import java.util.concurrent.TimeUnit;

public class DataClearingManager {
	private static String TAG = DataClearingManager.class.getSimpleName();
	/**
	 * Shared by both tasks; showProgressDialog sets it and hideProgressDialog resets it to null.
	 */
	private static BaseAlertDialog progressDialog = null;

	public static class ClearingEventLogsTask extends
			AsyncTask<Void, Void, Void> {
		private static String TAG = DataClearingManager.class.getSimpleName()
				+ "." + ClearingEventLogsTask.class.getSimpleName();

		private BaseActivity activity = null;
		private OnClearingCompleateListener listener = null;

		/**
		 * A null activity is only logged here. The task still stores it and later passes it to
		 * showProgressDialog.
		 */
		public ClearingEventLogsTask(BaseActivity activity,
				OnClearingCompleateListener l) {
			if (activity != null) {
			} else
				Logger.getLogger().error(TAG, "Activity is undefined");
			this.activity = activity;
			listener = l;
		}

		protected void onPreExecute() {
			DataClearingManager.showProgressDialog(
					activity,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.CLEARING_EVENT_LOGS_PROGRESS_MESSAGE));
			super.onPreExecute();
		};

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHelper.getHelper().clearLogs();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DataClearingManager.hideProgressDialog();
			// false tells the listener that only logs were cleared; the all-data task passes true.
			if (listener != null)
				listener.onCleared(false);

			// Releases the references once the task has finished, so it no longer holds the
			// activity.
			activity = null;
			listener = null;

			super.onPostExecute(result);
		}

	}

	public static class ClearingAllDataTask extends
			AsyncTask<Void, Void, Void> {
		private static String TAG = DataClearingManager.class.getSimpleName()
				+ "." + ClearingAllDataTask.class.getSimpleName();

		private OnClearingCompleateListener listener = null;

		private BaseActivity activity;

		public ClearingAllDataTask(BaseActivity activity,
				OnClearingCompleateListener l) {
			if (activity != null) {
			} else
				Logger.getLogger().error(TAG, "Activity is undefined");

			this.activity = activity;
			listener = l;
		}

		protected void onPreExecute() {
			DataClearingManager.showProgressDialog(
					activity,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.CLEARING_ALL_DATA_PROGRESS_MESSAGE));
			super.onPreExecute();
		};

		@Override
		protected Void doInBackground(Void... params) {
			// Raises the clearing flag first, then checks every 5 seconds until UpdateData is no
			// longer busy, and only then clears all data. An interrupt is logged and the wait goes
			// on.
			UpdateData.isClearingData = true;
			while (UpdateData.isBusy()) {
				try {
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
					Log.i(TAG, "Sleeping");
				} catch (InterruptedException e) {
					Logger.getLogger().error(TAG, e);
				}		
			}
			DatabaseHelper.getHelper().clearAll(activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The clearing flag is lowered only here, once the background work has ended.
			UpdateData.isClearingData = false;
			DataClearingManager.hideProgressDialog();
			if (listener != null)
				listener.onCleared(true);
			activity = null;
			listener = null;
			super.onPostExecute(result);
		}
	}

	/**
	 * Called on the UI thread when a task ends. withUpdate is true after all data was cleared and
	 * false after only logs were cleared.
	 */
	public interface OnClearingCompleateListener {
		void onCleared(boolean withUpdate);
	}

	/**
	 * Does nothing when no dialog is held; otherwise it dismisses the dialog and forgets it.
	 */
	private static void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Builds the dialog with the synchronization title and the given message, and uses the
	 * honeycomb dialog type when UIUtils.hasHoneycomb returns false. The dialog is shown directly
	 * and is also wrapped in a BaseDialogFragment that cannot be cancelled, shown through the
	 * activity's support fragment manager.
	 */
	private static void showProgressDialog(BaseActivity activity,String messsage) {
		if (UIUtils.hasHoneycomb() == false)
			progressDialog = new BaseAlertDialog(
					activity,
					TranslationsManager
							.getInstance()
							.getTString(
									TranslationCaptions.SYNCHRONIZATION_TITLE_CAPTION),
					BaseAlertDialog.DialogType.BUTTON_NONE_HONEYCOMB,
					new ProgressDialogContentView(activity, null, messsage));
		else
			progressDialog = new BaseAlertDialog(
					activity,
					TranslationsManager
							.getInstance()
							.getTString(
									TranslationCaptions.SYNCHRONIZATION_TITLE_CAPTION),
					BaseAlertDialog.DialogType.BUTTON_NONE,
					new ProgressDialogContentView(activity, null, messsage));
		progressDialog.setCancelable(false);
		progressDialog.show();
		BaseDialogFragment dialogFragment = new BaseDialogFragment(
				progressDialog);
		dialogFragment.setCancelable(false);
		dialogFragment.show(activity.getSupportFragmentManager(), null);
	}
}
