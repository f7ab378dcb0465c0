/*
 * Shared base for the app's activities: it styles the action bar as tabs, manages broadcast
 * receivers and shows a non-cancelable dialog for an entry left open overnight. The kill and
 * restart receivers live from onCreate to onDestroy. The overnight receiver and the translation
 * listener live only between onResume and onPause, so only the foreground activity reacts to them.
 * onResume registers that receiver before it broadcasts the overnight check. A static Bundle and a
 * static flag carry the dialog's choice and the once-per-process old-entry check across every
 * subclass.
 */
package com.pelvalix.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.fragments.BaseDialogFragment;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.Filter;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.webservice.ServiceException;

import java.sql.SQLException;

import ly.count.android.api.Countly;

import org.holoeverywhere.app.AlertDialog;

/**
 * BaseActivity;
 * 
 * Responsibilities include:
 * 
 * 1) control Actionbar and updating options on it (refresh button control);
 * 2) react on forced logout (403/428/423) reported by the WebService.
 *
 */
public class BaseActivity extends SherlockFragmentActivity implements MenuItem.OnMenuItemClickListener, TranslationsManager.OnTranslationsChangedListener {
	private static final String TAG = "BaseActivity";
	/**
	 * Action and MIME type pair for the process-kill broadcast; the receiver filters on both, so a
	 * sender must set this action and this type, as restartAppReceiver does.
	 */
	public static final String KILL_ACTION = "com.pelvalix.app.activity.baseactivity.kill_action";
	public static final String KILL_ACTION_TYPE = "com.pelvalix.app.activity.baseactivity/kill_type";
	public static final String WEB_SERVICE_ERROR_ACTION = "com.pelvalix.app.activity.baseactivity.web_service_error_action";
	public static final String WEB_SERVICE_ERROR_TYPE = "com.pelvalix.app.activity.baseactivity/web_service_error_type";
	/**
	 * Action and type pair matched by the overnight receiver registered in onResume.
	 */
	public static final String OVERNIGHT_ENTRY_RESOLVING_DIALOG_ACTION = "com.pelvalix.app.activity.baseactivity.overnight_entry_resolving_dialog_action";
	public static final String OVERNIGHT_ENTRY_RESOLVING_DIALOG_ACTION_TYPE = "com.pelvalix.app.activity.baseactivity/overnight_entry_resolving_dialog_action_type";
	/**
	 * Bundle key written by the dialog buttons: false for the forgot-to-stop choice, true for the
	 * work-past-midnight choice.
	 */
	public static final String OLD_ENTRY_WORK_PAST_MIDNIGHT_PARAM = "old_entry_work_pastmidnight_param";
	/**
	 * Bundle flag set by navigateToIntervals before it calls gotoEntryIntervals or finishes.
	 */
	public static final String NAVIGATE_TO_INTERVALS = "navigate_to_details";
	private KillReceiver killReceiver = null;
	private OvernightEntryResolvingDialogReceiver overnightEntryResolvingDialogReceiver = null;
	private ActionBar bar;
	private BaseAlertDialog oldEntryDialog = null;
	/**
	 * Static, so all activities in the process share it; it holds the dialog's entry id and choice
	 * and is never cleared here, so once the entry-id key is present the old-entry dialog is not
	 * shown again.
	 */
	private static final Bundle dataBundle = new Bundle();
	/**
	 * Process-wide flag that makes checkForOldEntry query the database only once per process.
	 */
	private static boolean checkedForOldEntry = false;
	/**
	 * True from onSaveInstanceState until onRestoreInstanceState or onRestart; read through
	 * isDying.
	 */
	private boolean mIsDying; 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mIsDying = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mIsDying = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		mIsDying = false;
	}



	/**
	 * Broadcast action that triggers the restart prompt in each BaseActivity between its onCreate
	 * and onDestroy.
	 */
	public static final String INTENT_RESTART_APP = "com.pelvalix.restartApp";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Log.v(getClass().getSimpleName(), ">> onCreate");

		super.onCreate(savedInstanceState);
		// Points the translation manager at this activity; onResume repeats this so it follows the
		// activity in front.
		TranslationsManager.getInstance().setContext(this);
		
		styleActionBar();
		killReceiver = new KillReceiver();
		AccountManager.setActivity(this);
		// The kill broadcast is received only if both the action and the MIME type match.
		registerReceiver(killReceiver, IntentFilter.create(BaseActivity.KILL_ACTION, BaseActivity.KILL_ACTION_TYPE));
		registerReceiver(restartAppReceiver, new IntentFilter(INTENT_RESTART_APP));
	}
	
	@Override
	protected void onResume() {
		Log.v(getClass().getSimpleName(), ">> onResume");
		super.onResume();
		// Re-binds the account manager to whichever activity has just come to the front.
		AccountManager.setActivity(this);

		// A fresh receiver is made on each resume; onPause unregisters it and clears the field.
		overnightEntryResolvingDialogReceiver = new OvernightEntryResolvingDialogReceiver();
		registerReceiver(overnightEntryResolvingDialogReceiver, IntentFilter.create(BaseActivity.OVERNIGHT_ENTRY_RESOLVING_DIALOG_ACTION, BaseActivity.OVERNIGHT_ENTRY_RESOLVING_DIALOG_ACTION_TYPE));
		
		TranslationsManager.getInstance().setContext(this);
		TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
		// Sent after registration, so an overnight-entry broadcast that follows can already reach
		// this activity's receiver.
		sendBroadcast(new Intent("com.pelvalix.forceCheckOvernight"));
	}
	
	@Override
	public void onStart() {
		Log.v(getClass().getSimpleName(), ">> onStart");
		super.onStart();
		// Countly session tracking is paired with the call in onStop.
		Countly.sharedInstance().onStart();
	}
	
	@Override
	public void onStop() {
		Log.v(getClass().getSimpleName(), ">> onStop");
		Countly.sharedInstance().onStop();
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		Log.v(getClass().getSimpleName(), ">> onPause");
		super.onPause();
		// The unregister call is guarded, so a receiver that is already removed only logs a
		// warning; finally clears the field either way.
		try {
			if (overnightEntryResolvingDialogReceiver != null)
				unregisterReceiver(overnightEntryResolvingDialogReceiver);
		} catch (Exception e) {
			Logger.getLogger().warning("Error unregisterReceiver overnightEntryResolvingDialogReceiver: " + e.getMessage());
		} finally {
			overnightEntryResolvingDialogReceiver = null;
		}
		TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
	}
	
	@Override
	protected void onDestroy() {
		Log.v(getClass().getSimpleName(), ">> onDestroy");
		// Pairs with the two registrations made in onCreate.
		this.unregisterReceiver(killReceiver);
		unregisterReceiver(restartAppReceiver);
		super.onDestroy();
	}

	public enum OptionMenu {
		NONE, ENTRIES, SETTINGS, CALENDAR, EVENT_LOG, FILTER, NARRATIVE_CODE, SYNCHRONIZE, CHANGE_PASSWORD, ABOUT, ADD_ENTRIES, STATUS, TIME_SAVER
	}

	/* Set the refresh item state (enabled and progress image). */
	public void setRefreshActionButtonState(boolean refreshing, Menu menuActivity) {
		// Does nothing when the menu or the synchronize item is missing. While refreshing, the
		// item shows an indeterminate progress view and is disabled; otherwise the view is removed
		// and the translated title restored.
		if (menuActivity != null) {
			MenuItem refreshItem = menuActivity.findItem(R.id.ab_item_synchronize);
			if (refreshItem != null) {
				if (refreshing) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View refreshView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
					refreshItem.setActionView(refreshView);
					refreshItem.setTitle(getString(R.string.menu_doing_synchronization));
					refreshItem.setEnabled(false);
				} else {
					refreshItem.setActionView(null);
					refreshItem.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SYNCHRONIZE));
					refreshItem.setEnabled(true);
				}
			}
		}
	}

	public void styleActionBar() {
		ActionBar bar = getBaseActionBar();
		bar.setTitle(R.string.app_name);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
	}

	public ActionBar getBaseActionBar() {
		// Looks up the support action bar on first use and caches it.
		if (bar == null) {
			bar = getSupportActionBar();
		}
		return bar;
	}

	/* Callback for action bar menu items clicks. */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result = true;
		return result;
	}
	
	/* Broadcast receivers to detect some important activity or service events. */
	public final class KillReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ends the whole process, so every activity goes with it, whichever one received the
			// broadcast.
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}
	
	public final class OvernightEntryResolvingDialogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the entry id under the same key that the dialog buttons later write to the
			// shared bundle.
			String entryId = intent.getStringExtra("old_opened_entry_id_param");
			showOldEntryDialog(entryId);
		}

	}

	public final class ServiceErrorReceiver extends BroadcastReceiver {

		private static final String TAG = "BaseActivity";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Takes the exception from the parcel extra and removes it from the intent; an intent
			// without it is ignored.
			ServiceException ex = (ServiceException) intent.getParcelableExtra(ServiceException.P_SERVICE_EXCEPTION);

			if (ex != null) {
				intent.removeExtra(ServiceException.P_SERVICE_EXCEPTION);

				// Authorization, password and device-locked codes go to the account manager; every
				// other code, known or not, is only logged.
				if ((ex.getStatusCode() == ServiceException.ERROR_AUTHORIZATION) 
						|| (ex.getStatusCode() == ServiceException.ERROR_PASSWORD)
						|| (ex.getStatusCode() == ServiceException.ERROR_DEVICE_LOCKED)) {
					AccountManager.getManager().processServerEvent(ex);
				} else if (ex.getStatusCode() == ServiceException.ERROR_INTERNAL_SERVER_ERROR) {
					Logger.getLogger().error(TAG, ex);
				} else if (ex.getStatusCode() == ServiceException.ERROR_NOT_EXIST_CONNECTION) {
					Logger.getLogger().error(TAG, ex);
				} else if (ex.getStatusCode() == ServiceException.ERROR_NOT_FOUND) {
					Logger.getLogger().error(TAG, ex);
				} else if (ex.getStatusCode() == ServiceException.ERROR_PARSING_JSON) {
					Logger.getLogger().error(TAG, ex);
				} else if (ex.getStatusCode() == ServiceException.ERROR_SERVICE_UNAVAILABLE) {
					Logger.getLogger().error(TAG, ex);
				} else if (ex.getStatusCode() == ServiceException.ERROR_UNDEFINED) {
					Logger.getLogger().error(TAG, ex);
				} else {
					Logger.getLogger().error(TAG, ex);
				}
			}
		}
	}

	/**
	 * Returns the shared static bundle itself, so a write through it is seen by every activity.
	 */
	public static Bundle getBundle() {
		return dataBundle;
	}

	protected void showOldEntryDialog(String entryId) {
		Entry oldEntry = null;
		try {
			// A failed lookup is logged and handled like a missing entry, which returns with no
			// dialog.
			oldEntry = DatabaseHelper.getHelper().getEntryDAO().getDataById(entryId);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		if (oldEntry != null) {
			// Narrows the filter to the entry's single work day and saves it to preferences.
			FilterManager.getFilterManager().getFilter().setFilterBy(Filter.FilterBy.DAY);
			FilterManager.getFilterManager().getFilter().setEndDate(oldEntry.getWorkdate());
			FilterManager.getFilterManager().getFilter().setStartDate(oldEntry.getWorkdate());
			PreferenceMapper.putFilter(BaseActivity.this, FilterManager.getFilterManager().getFilter());
		} else
			return;
		// The dialog is built once and reused until a button click clears the field.
		if (oldEntryDialog == null) {
			oldEntryDialog = new BaseAlertDialog(BaseActivity.this,
					TranslationsManager.getInstance().getTString(TranslationCaptions.OLD_ENTRY_DIALOG_CAPTION), BaseAlertDialog.DialogType.BUTTON_NONE);
			oldEntryDialog.setCancelable(false);
			oldEntryDialog.setMessage(TranslationsManager.getInstance().getTString(TranslationCaptions.OLD_ENTRY_DIALOG_MESSAGE));
			oldEntryDialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(
					TranslationCaptions.BTN_OLD_ENTRY_DIALOG_FOGOT_TO_STOP_CAPTION), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons record the entry id and the choice in the shared bundle;
					// writing the id key also keeps the dialog from being shown again.
					getBundle().putString("old_opened_entry_id_param", entryId);
					getBundle().putBoolean(OLD_ENTRY_WORK_PAST_MIDNIGHT_PARAM, false);
					navigateToIntervals();
					dialog.dismiss();
					oldEntryDialog = null;
				}
			});
			oldEntryDialog.setButton(DialogInterface.BUTTON_NEGATIVE, TranslationsManager.getInstance().getTString(
					TranslationCaptions.BTN_OLD_ENTRY_DIALOG_WORK_PAST_NIGHT_CAPTION), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getBundle().putString("old_opened_entry_id_param", entryId);
					getBundle().putBoolean(OLD_ENTRY_WORK_PAST_MIDNIGHT_PARAM, true);
					navigateToIntervals();
					dialog.dismiss();
					oldEntryDialog = null;
				}
			});
		}
		
		// Shows through a dialog fragment only if the activity is not finishing, the dialog is not
		// already up and no choice is recorded; after a button has put the id key, later
		// broadcasts reach this check and show nothing.
		if (!BaseActivity.this.isFinishing() && !oldEntryDialog.isShowing() && !getBundle().containsKey("old_opened_entry_id_param")) {
			BaseDialogFragment dialogFragment = new BaseDialogFragment(oldEntryDialog);
			dialogFragment.setCancelable(false);
			dialogFragment.show(getSupportFragmentManager(), "OLD_ENTRY_DIALOG");
		}
	}
	
	private void navigateToIntervals() {
		getBundle().putBoolean(NAVIGATE_TO_INTERVALS, true);
		// Compares the runtime class name, so only HomeActivity itself, not a subclass of it,
		// calls gotoEntryIntervals; any other activity finishes.
		String name = getClass().getName();
		if (name != null)
			if (name.equalsIgnoreCase(HomeActivity.class.getName()))
				gotoEntryIntervals();
			else
				finish();
				
	}

	/**
	 * Has no behaviour in this class; navigateToIntervals calls it only on HomeActivity.
	 */
	protected void gotoEntryIntervals() {
		
	}
	
	public void updateTranslations() {
		// A dialog kept but not shown (the overnight flow was already under way) has no buttons yet.
		if (oldEntryDialog != null && oldEntryDialog.isShowing()) {
			oldEntryDialog.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.OLD_ENTRY_DIALOG_CAPTION));
			oldEntryDialog.setMessage(TranslationsManager.getInstance().getTString(TranslationCaptions.OLD_ENTRY_DIALOG_MESSAGE));
			// The buttons are relabelled in place through getButton, so the dialog keeps its click
			// listeners.
			Button button = oldEntryDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OLD_ENTRY_DIALOG_FOGOT_TO_STOP_CAPTION));
			button = oldEntryDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OLD_ENTRY_DIALOG_WORK_PAST_NIGHT_CAPTION));
			
		}
	}
	
	@Override
	public void onTranslationsChanged() {
		// Called only while this activity is a listener, between onResume and onPause.
		updateTranslations();
	}

	private final BroadcastReceiver restartAppReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Skips the prompt when the activity is finishing. The dialog cannot be cancelled,
				// and its only button sends the kill broadcast, which ends the process.
				if (!isFinishing()) {
					AlertDialog restartDialog = new BaseAlertDialog(context, TranslationsManager.getInstance().getTString(TranslationCaptions.RESTART_APP_CAPTION), BaseAlertDialog.DialogType.BUTTON_NONE);
					restartDialog.setMessage(TranslationsManager.getInstance().getTString(TranslationCaptions.RESTART_APP_MESSAGE));
					restartDialog.setButton(DialogInterface.BUTTON_NEUTRAL, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							context.sendBroadcast(new Intent(KILL_ACTION).setType(KILL_ACTION_TYPE));
						}
					});
					restartDialog.setCancelable(false);
					restartDialog.show();
				}
			}
		};

	/**
	 * Returns true only on the first call in the process, and only if an old opened entry is
	 * found; every later call returns false without a query.
	 */
	protected boolean checkForOldEntry() {
		boolean oldEntryExists = false;

		if (!checkedForOldEntry) {
			Entry oldEntry = null;
			try {
				oldEntry = DatabaseHelper.getHelper().getEntryDAO().getOldOpenedEntryId();
			} catch (SQLException e) {
				Logger.getLogger().error(getClass().getSimpleName(), e);
			}
			// Set even when the query threw, so a failed check is not retried.
			checkedForOldEntry = true;
			if (oldEntry != null) {
				FilterManager.getFilterManager().getFilter().setFilterBy(Filter.FilterBy.DAY);
				FilterManager.getFilterManager().getFilter().setEndDate(oldEntry.getWorkdate());
				FilterManager.getFilterManager().getFilter().setStartDate(oldEntry.getWorkdate());
				PreferenceMapper.putFilter(BaseActivity.this, FilterManager.getFilterManager().getFilter());
				showOldEntryDialog(oldEntry.getId());
				oldEntryExists = true;
			}
		}

		return oldEntryExists;
	}
	
	public boolean isDying() {
		return mIsDying;
	}
}
