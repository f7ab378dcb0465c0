/*
 * Lists the entries that fall in the current filter's date range, shows their totals, and passes
 * the chosen entry to a detail view. Loading runs in LoadPeriodEntriesTask: its UI-thread steps
 * work out the range and update the header, the background step queries the database, and the
 * final step rebuilds the adapter and statistics. The selected entry, its id and the "is_new" flag
 * live in the shared bundle from getBundle(), and most methods read or write them, so the order of
 * those writes decides which row is shown. Tablets show the detail in the R.id.detailFragment
 * container; phones start a separate activity. The header buttons shift the period, and checking
 * rows opens an action mode that releases, unreleases or deletes entries and then starts a sync.
 */
package com.pelvalix.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.pelvalix.adapters.EntryAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.EntryConflictListFragmentActivity;
import com.pelvalix.app.phone.activity.EntryConflictResolferFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.timer.TimersController;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.ChooseDateDialogListener;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Filter;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.FilterManagerCallback;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.StatisticTotal;
import com.pelvalix.utils.SyncCallBackManager;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.UpdateData;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.view.ChooseCalendarView;
import com.pelvalix.view.EntryListHeader;
import com.pelvalix.view.EntryListStatisticView;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.widget.Button;

/**
 * Receives callbacks from several sources. FilterManager calls refreshFilter, the sync manager
 * calls upadteDataFromService, the list and the header report clicks, and the adapter reports
 * edit-mode and check changes.
 */
public class EntryFragmentList extends BaseFragment implements
		FilterManagerCallback, SyncCallBackManager.OnDataUpdateFromServiceListener,
		AdapterView.OnItemClickListener, View.OnClickListener,
		EntryAdapter.IEditMode, EntryAdapter.OnCheckedListener {

	private ListView lvEntryList;
	private EntryListStatisticView viewStatistic;
	private EntryListHeader entryListHeader;
	private EntryAdapter adapter;
	/**
	 * Holds the callback of the running action mode, while mMode holds the mode itself. Both are
	 * null outside edit mode, and every exit path clears them together.
	 */
	private EditActionMode editMode = null;
	/**
	 * Set to true when the period, filter or data changes. The next load then clears the adapter
	 * first, and showDetails rebuilds the detail pane. It goes back to false once the detail has
	 * been shown.
	 */
	public boolean needDetailRefresh = false;
	private BaseAlertDialog dialogHeader;
	private BaseAlertDialog chooseResolutionConflictDialog = null;
	private BaseAlertDialog entryDeleteDialog = null;
	/**
	 * Rows of the last completed load. Every position passed around this class indexes into this
	 * list. setAdapter swaps in a copy.
	 */
	private List<Entry> listEntries;
	private ActionMode mMode;
	private ProgressBar pbLoadData;
	/**
	 * Only the most recent load is kept. refreshEntriesList cancels the previous one before it
	 * starts another.
	 */
	private LoadPeriodEntriesTask loadPeriodEntriesTask;

	/**
	 * Request code for a plain period choice. The listener turns filtering by date off and reloads
	 * the list.
	 */
	private static final int REQUEST_SHOW_PERIOD = 101;
	/**
	 * Request code for a filter choice. The listener turns filtering by date on, saves the filter
	 * to preferences and reloads.
	 */
	private static final int REQUEST_SHOW_FILTER = 201;

	public static final String TAG = "EntryFragmentList";
	public static final String F_SELECT_ENTRY_ITEM = "select item";
	public static final String F_ISNEED_DETAIl_REFRESH = "needDetailRefresh";
	public static final String F_ISCONFLICT = "conflict_show";

	/**
	 * Receives a date range from a dialog, or from the loader with code -1. It ignores the range
	 * when either end is null or when the start lies after the end.
	 */
	private ChooseDateDialogListener chooseDateDialogListener = new ChooseDateDialogListener() {

		@Override
		public void setCalendarDataFromDialogListener(Calendar calendarMonth,
				Calendar calendarFrom, Calendar calendarTo, int requesCode) {

			if (calendarFrom == null || calendarTo == null)
				return;

			// The range is kept when the start is before the end, or when Utils.compareCalendar
			// accepts the pair. For example, a start on day 5 and an end on day 3 is dropped here.
			if (!(calendarFrom.before(calendarTo) || Utils.compareCalendar(
					calendarFrom, calendarTo))) {
				return;
			}

			// set Title for choose period
			setTitleChoosePeriod(calendarFrom, calendarTo, null);

			// The loader passes -1, which matches no case. Its call therefore only updates the
			// title and the filter dates and does not start another load.
			switch (requesCode) {
			case REQUEST_SHOW_PERIOD:
				FilterManager.getFilterManager().setFilterByDate(false);
				// refresh entry list
				refreshEntriesList();
				break;
			case REQUEST_SHOW_FILTER:
				FilterManager.getFilterManager().setFilterByDate(true);
				PreferenceMapper.putFilter(getActivity(), FilterManager
						.getFilterManager().getFilter());
				refreshEntriesList();
				break;
			}

		}
	};

	/**
	 * mMode.finish() triggers onDestroyActionMode, which turns off the adapter's edit mode. Both
	 * fields are also cleared here so later checks find no mode.
	 */
	public void closeEditMode() {
		if (mMode != null) {
			mMode.finish();
			mMode = null;
		}
		editMode = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After recreation the stored selection is reset to "0". If no entry has that id,
		// getCurrentEntryPosition falls back to row 0.
		if (savedInstanceState != null) {
			putSelectedEntryToBundle(-1);
		}
	}

	@Override
	public void onStop() {
		// Updates from the sync manager are only received between onStart and onStop.
		// startEditMode also detaches this listener while rows are checked.
		SyncCallBackManager.getSyncManager().removeOnUpdateFromServiceListener(
				this);
		super.onStop();
	}

	@Override
	public void onStart() {
		SyncCallBackManager.getSyncManager().addOnUpdateFromServiceListener(
				this);
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance survives configuration changes. listEntries, the adapter and the
		// running task therefore outlive the views, and onConfigurationChanged only adjusts the
		// layout.
		setRetainInstance(true);
		// only for Honeycomb in tablet mode -> show this fragment and its
		// master container
		if (getActivity() != null) {
			if (UIUtils
					.isHoneycombTablet(getActivity())) {
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.show(this)
						.commit();
				// Not every layout has this master container, hence the null check.
				View masterView = getActivity().findViewById(
						R.id.masterFragment);
				if (masterView != null)
					masterView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		LayoutInflater inflate = (LayoutInflater) getSherlockActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout is inflated without a parent, so its root does not take layout parameters
		// from the container.
		view = inflate.inflate(R.layout.entrylist_fragment_layout, null);

		pbLoadData = (ProgressBar) view.findViewById(R.id.pBar);

		lvEntryList = (ListView) view.findViewById(R.id.lvEntryList);
		lvEntryList.setOnItemClickListener(this);

		viewStatistic = (EntryListStatisticView) view
				.findViewById(R.id.viewStatistic);

		entryListHeader = (EntryListHeader) view
				.findViewById(R.id.entryListHeader);

		entryListHeader.setButtonClickListener(this);

		// The filter callback is removed in onDestroy. The theme and translation listeners are
		// removed in onDestroyView.
		FilterManager.addFilterManagerCallback(this);

		ThemesManager.addOnThemeChangedListener(viewStatistic);
		TranslationsManager.getInstance().addOnTranslationsChangedListener(this);

		return view;
	}

	@SuppressLint("NewApi")
	@Override
	public void refresh(boolean refreshUIOnly) {
		refreshEntriesList();
	}

	@SuppressLint("NewApi")
	public void refreshEntriesList() {
		if (getActivity() != null) {
			// cancel(true) stops the older task's onPostExecute from running, so stale results
			// cannot replace the newer load. Without an activity nothing is started.
			if (loadPeriodEntriesTask != null) {
				loadPeriodEntriesTask.cancel(true);
			}
			loadPeriodEntriesTask = new LoadPeriodEntriesTask();
			loadPeriodEntriesTask.execute();
		}
	}

	@SuppressLint("NewApi")
	public void unSelectListItem() {
		// Checks index -1 so that no real row is checked, then clears the list's activated state.
		lvEntryList.setItemChecked(-1, true);
		lvEntryList.setActivated(false);
	}

	/**
	 * Reloads the entry at position from the database, clones it and stores the clone under
	 * "entry_data". position must be a valid index into listEntries. A failed refresh is only
	 * logged, and the in-memory entry is still used.
	 */
	private void putEntryFromList(int position) {

		Entry entry = null;
		Entry buf;

		try {
			entry = listEntries.get(position);
			try {
				DatabaseHelper.getHelper().getEntryDAO().refresh(entry);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
			buf = entry.clone();
			Entry secondEntry = getBundle().getParcelable("entry_data");

			// For the same id, the bundle copy is replaced only when its autoRef is not above the
			// list's. For example, bundle 7 and list 5 keeps the bundle copy, while bundle 5 and
			// list 7 replaces it. A different id always replaces it.
			if (buf != null && secondEntry != null) {
				if (secondEntry.getId().equalsIgnoreCase(buf.getId())) {
					if (secondEntry.getAutoRef() <= buf.getAutoRef()) {
						getBundle().putParcelable("entry_data", buf);
					}
				} else {
					getBundle().putParcelable("entry_data", buf);
				}
			} else {
				// When the clone or the bundle copy is null, the refreshed list entry itself is
				// stored, not a copy.
				getBundle().putParcelable("entry_data", entry);
			}

			// Remove properties set if select new entry in list
			getBundle().remove("Adjustment");

		} catch (CloneNotSupportedException e) {
			Logger.getLogger().error(TAG, e);
		}
	}

	/**
	 * Brings "entry_data" in line with the row at position; a negative position is treated as row
	 * 0. An empty or missing list leaves the bundle untouched.
	 */
	private void setDataToBundle(int position, boolean updApp) {

		int pos = position;
		if (pos < 0) {
			pos = 0;
		}
		if (listEntries == null || listEntries.size() == 0) {
			return;
		}

		int selectCur = getCurrentEntryPosition();

		if (UIUtils
				.isTablet(getActivity())) {

			// Tablets store the row when the selection moved or the caller forces it. The cached
			// detail values are cleared as well, so the detail pane rebuilds them for the new
			// entry.
			if (selectCur != pos || updApp) {

				DetailEntryFragment.listEntryValuesShow = null;
				putEntryFromList(pos);
			} else {
				if (updApp) {
					putEntryFromList(pos);
				}
			}

		} else {

			// Phones expect "entry_data" to be present already. It is replaced only when the
			// list's copy has a higher autoRef: for example, bundle 3 and list 4 replaces it,
			// while 4 and 4 keeps it.
			Entry entry = (Entry) getBundle().getParcelable("entry_data");
			Entry entryList = listEntries.get(pos);

			if (entry.getAutoRef() < entryList.getAutoRef()) {
				getBundle().putParcelable("entry_data", listEntries.get(pos));
				getBundle().remove("Adjustment");
			}
		}

	}

	/**
	 * Shows the entry at position, with -1 meaning row 0. Tablets update the detail container next
	 * to the list; phones either open the conflict dialog or start DetailEntryFragmentActivity.
	 * Nothing happens while the fragment is hidden, and any open edit mode is ended first.
	 */
	@SuppressLint("NewApi")
	public void showDetails(final int position, final boolean updApp) {
		if (!isVisible())
			return;
		// The previously selected row is read before anything below changes the bundle. It tells
		// whether the user moved to another row. From onItemClick it is still the old row, because
		// the new id is stored only after this call.
		int conentPosition = getCurrentEntryPosition();

		if (mMode != null) {
			mMode.finish();
			mMode = null;
			editMode = null;
		}

		if (listEntries != null && listEntries.size() > 0) {

			Entry entry = listEntries.get((position == -1) ? 0 : position);
			if (UIUtils
					.isTablet(getActivity())) {

				// While a new entry is being created on a tablet, the list does not replace the
				// detail pane. Only the selected id is updated at the end.
				boolean isNewEntry = getBundle().getBoolean("is_new");

				if (!isNewEntry) {

					lvEntryList.setItemChecked(position == -1 ? 0 : position, true);
					lvEntryList.setActivated(true);

					Entry entryBundle = getBundle().getParcelable("entry_data");
					// The detail needs a new entry whenever the bundle holds a different id from
					// the row being shown. A missing bundle entry counts as different.
					if (entryBundle != null && entry != null
							&& entryBundle.getId().equalsIgnoreCase(entry.getId())) {
						needDetailRefresh = false;
					} else {
						needDetailRefresh = true;
					}

					if (needDetailRefresh || updApp) {
						setDataToBundle(position, true);
					}

					DetailEntryFragment details = null;
					boolean update = false;
					if (getFragmentManager().findFragmentById(
							R.id.detailFragment) instanceof DetailEntryFragment) {
						details = (DetailEntryFragment) getFragmentManager()
								.findFragmentById(R.id.detailFragment);
					} else {
						BaseFragment fbase = (BaseFragment) getFragmentManager()
								.findFragmentById(R.id.detailFragment);
						// When the detail container holds another kind of BaseFragment and the row
						// has not changed, that fragment is refreshed in place. update then
						// prevents the fragment from being replaced, unless updApp or
						// needDetailRefresh forces it.
						if (fbase != null && conentPosition == position) {
							update = true;
							fbase.refresh(false);
						}
					}

					if ((details == null && update == false) || updApp
							|| needDetailRefresh) {

						if (entry.isConflicted()) {
							showDialogChooseResolutionConflict();
						}

						// Popping the back stack after the activity has saved its state would
						// throw IllegalStateException, so the pop is skipped then.
						if (!((HomeActivity) getActivity()).isInstanceStateSaved()) {
							getFragmentManager().popBackStack("DetailEntryFragment",
									FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}

						if (details == null) {
							details = DetailEntryFragment.newInstance(position);
							FragmentTransaction ft = getFragmentManager()
									.beginTransaction();
							ft.replace(R.id.detailFragment, details,
									"DetailEntryFragment");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							// The replacement is committed even after the state has been saved. It
							// may then be lost on restore, but it does not throw.
							ft.commitAllowingStateLoss();
						}

						// Moving to a different row discards unsaved edits in the existing detail
						// fragment before it refreshes with the new entry.
						if (conentPosition != position) {
							details.cancelAllChanges();
						}

						details.refresh(true);
						needDetailRefresh = false;
					} else {
						if (updApp && details != null) {
							details.refresh(false);
						}
					}
				}

			} else {
				// Phones first sync the bundle, then either ask how to handle a conflicted entry
				// or open the detail activity directly.
				setDataToBundle(position, updApp);
				if (entry.isConflicted()) {
					showDialogChooseResolutionConflict();
				} else {
					Intent intent = new Intent();
					DetailEntryFragment.listEntryValuesShow = null;
					intent.setClass(getActivity(),
							DetailEntryFragmentActivity.class);
					startActivity(intent);
				}
			}

			putSelectedEntryToBundle(position == -1 ? 0 : position);
		}
	}

	/**
	 * Stores the id of the entry at position as the current selection, or "0" when the list is
	 * null or position is -1. getCurrentEntryPosition later maps this id back to a row.
	 */
	private void putSelectedEntryToBundle(int position) {
		String item = "0";
		if (listEntries != null && position != -1
				&& listEntries.size() >= position)
			if (listEntries.get(position) != null) {
				item = listEntries.get(position).getId();
			}
		getBundle().putString(F_SELECT_ENTRY_ITEM, item);
	}

	/**
	 * Builds the delete confirmation. Each close path sets entryDeleteDialog to null, so
	 * updateTranslation only relabels a dialog that is still open.
	 */
	private void showDeleteDialog() {
		entryDeleteDialog = new BaseAlertDialog(
				getActivity(),
				TranslationsManager
						.getInstance()
						.getTString(
								TranslationCaptions.ENTRY_EDIT_MODE_DELETE_DIALOG_CAPTION),
				BaseAlertDialog.DialogType.BUTTON_TWO);
		
		entryDeleteDialog.setMessage(
				TranslationsManager
				.getInstance()
				.getTString(
						TranslationCaptions.ENTRY_EDIT_MODE_DELETE_MESSAGE)
						);
		
		entryDeleteDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_CANCEL_CAPTION),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						entryDeleteDialog.dismiss();
						entryDeleteDialog = null;
					}
				});

		entryDeleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				entryDeleteDialog = null;
			}
		});

		entryDeleteDialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_OK_CAPTION),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On two-pane layouts the detail fragment is removed before deletion, so
						// it does not keep showing an entry that is about to be deleted.
						if (isDualPanel()) {
							deleteDetailFragment();
						}
						deleteSelectedEntries();
						adapter.setEditMode(false);
						mMode.finish();
						mMode = null;
						editMode = null;

						if (entryDeleteDialog != null) {
							entryDeleteDialog.dismiss();
							entryDeleteDialog = null;
						}
					}
				});

		// Wrapping the dialog in a BaseDialogFragment puts its lifetime under the activity's
		// fragment manager.
		BaseDialogFragment fragment = new BaseDialogFragment(entryDeleteDialog);
		fragment.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Relabels everything this fragment shows after a language change: the action mode menu, any
	 * open dialog, the statistic view and the header.
	 */
	@Override
	public void updateTranslation() {
		super.updateTranslation();

		if (editMode != null) {
			editMode.updateTranslations();
		}

		if (chooseResolutionConflictDialog != null) {
			chooseResolutionConflictDialog.setTitle(TranslationsManager
					.getInstance().getTString(
							TranslationCaptions.CONFLICT_DIALOG_CAPTION));
			chooseResolutionConflictDialog.setMessage(
					TranslationsManager
					.getInstance()
					.getTString(TranslationCaptions.CONFLICT_DIALOG_RESOLVE_MESSAGE));
			// The labels mirror showDialogChooseResolutionConflict: the positive button carries
			// the "no" caption and the negative button the "yes" caption.
			Button btn = chooseResolutionConflictDialog
						.getButton(org.holoeverywhere.app.Dialog.BUTTON_POSITIVE);
				btn.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_RESOLVE_CONFLICT_DIALOG_NO_CAPTION));
			btn = chooseResolutionConflictDialog
						.getButton(org.holoeverywhere.app.Dialog.BUTTON_NEGATIVE);
				btn.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_RESOLVE_CONFLICT_DIALOG_YES_CAPTION));
		}

		if (entryDeleteDialog != null) {
			entryDeleteDialog.setTitle(TranslationsManager
					.getInstance().getTString(
							TranslationCaptions.ENTRY_EDIT_MODE_DELETE_DIALOG_CAPTION));
			entryDeleteDialog.setMessage(
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.ENTRY_EDIT_MODE_DELETE_MESSAGE)
					);
			Button btn = entryDeleteDialog
							.getButton(org.holoeverywhere.app.Dialog.BUTTON_POSITIVE);
				btn.setText(TranslationsManager.getInstance().getTString(
					TranslationCaptions.BTN_OK_CAPTION));
			btn = entryDeleteDialog
						.getButton(org.holoeverywhere.app.Dialog.BUTTON_NEGATIVE);
				btn.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_CANCEL_CAPTION));
		}

		if (viewStatistic != null) {
			viewStatistic.updateTarnslations();
		}

		if (entryListHeader != null) {
			entryListHeader.updateTranslations();
		}
	}

	/**
	 * Asks whether a conflicted entry should be resolved. The negative ("yes") button opens the
	 * resolver for the entry in "entry_data". The positive ("no") button opens the plain detail
	 * activity on single-pane layouts and does nothing more on two-pane ones.
	 */
	private void showDialogChooseResolutionConflict() {
		chooseResolutionConflictDialog = new BaseAlertDialog(
				getActivity(),
				TranslationsManager.getInstance().getTString(
						TranslationCaptions.CONFLICT_DIALOG_CAPTION),
				BaseAlertDialog.DialogType.BUTTON_TWO);
		chooseResolutionConflictDialog.setMessage(TranslationsManager
				.getInstance().getTString(
						TranslationCaptions.CONFLICT_DIALOG_RESOLVE_MESSAGE));
		chooseResolutionConflictDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						chooseResolutionConflictDialog = null;
					}
				});

		chooseResolutionConflictDialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_RESOLVE_CONFLICT_DIALOG_NO_CAPTION),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!isDualPanel()) {
							Intent intent = new Intent();
							DetailEntryFragment.listEntryValuesShow = null;
							intent.setClass(getActivity(),
									DetailEntryFragmentActivity.class);
							startActivity(intent);
						}
						chooseResolutionConflictDialog = null;
					}
				});

		chooseResolutionConflictDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_RESOLVE_CONFLICT_DIALOG_YES_CAPTION),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showConflictResolver((Entry) getBundle().getParcelable(
								"entry_data"));
						chooseResolutionConflictDialog = null;
					}
				});

		BaseDialogFragment fragment = new BaseDialogFragment(
				chooseResolutionConflictDialog);
		fragment.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Stores the entry id under "select_conflict_item". Two-pane layouts then open the conflict
	 * list screen and single-pane layouts open the single resolver. The two flags are written in
	 * the same UI-thread pass, right after the launch call.
	 */
	private void showConflictResolver(Entry entry) {
		// set the Entry ID to bundle
		getBundle().putString("select_conflict_item", entry.getId());
		if (isDualPanel()) {
			// show entry list resolver activity
			Intent intent = new Intent();
			intent.setClass(getActivity(),
					EntryConflictListFragmentActivity.class);
			startActivity(intent);
		} else {
			// show entry resolver activity
			Intent intent = new Intent();
			intent.setClass(getActivity(),
					EntryConflictResolferFragmentActivity.class);
			startActivity(intent);
		}
		getBundle().putBoolean(F_ISCONFLICT, true);
		getBundle().putBoolean("finish_resolver", true);
	}

	/**
	 * Scrolls the row into view; positions outside the list's current count are ignored.
	 */
	public void ensureVisible(int pos) {
		if (lvEntryList != null && pos >= 0 && pos < lvEntryList.getCount()) {
			lvEntryList.setSelection(pos);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// -1 means "use the current configuration orientation"
		changeOrientationDesign(-1);

		if (getBundle() != null && getActivity() != null) {
			if (UIUtils
					.isHoneycombTablet(getActivity())) {
				// The F_ISNEED_DETAIl_REFRESH flag is consumed once: it is read and then removed,
				// so it only forces one detail refresh.
				boolean is = getBundle().getBoolean(F_ISNEED_DETAIl_REFRESH,
						false);
				if (is)
					needDetailRefresh = true;
				getBundle().remove(F_ISNEED_DETAIl_REFRESH);
			}
		}

		// Tablets always reload when resumed. Phones do not reload here; only when
		// "old_entry_work_pastmidnight_param" is present do they reopen the detail for the stored
		// id, using the rows already loaded.
		if (UIUtils
				.isTablet(getActivity())) {
			refresh(true);
		} else {
			if (getBundle().containsKey("old_entry_work_pastmidnight_param")) {
				String id = getBundle().getString(F_SELECT_ENTRY_ITEM);
				if (listEntries != null) {
					for (int i = 0; i < listEntries.size(); i++) {
						Entry ent = listEntries.get(i);
						if (ent != null) {
							if (ent.getId().equalsIgnoreCase(id)) {
								showDetails(i, false);
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeOrientationDesign(newConfig.orientation);
	}

	/**
	 * Passes the orientation to the date chooser dialog, the statistic view and the header. The
	 * dialog's content view is assumed to be a ChooseCalendarView.
	 */
	private void changeOrientationDesign(int orientation) {

		if (orientation == -1) {
			orientation = getResources().getConfiguration().orientation;
		}

		if (dialogHeader != null) {
			((ChooseCalendarView) dialogHeader.getContentView())
					.changeOrientation(orientation);
		}

		if (viewStatistic != null) {
			viewStatistic.changeOrientation(orientation);
		}

		if (entryListHeader != null) {
			entryListHeader.changeOrientation(orientation);
		}
	}

	/**
	 * A null list becomes empty. The adapter gets a fresh copy, which also replaces listEntries,
	 * so the task's result list is not shared with the adapter. The stored selection is then
	 * checked again.
	 */
	@SuppressLint("NewApi")
	private void setAdapter(List<Entry> listEnt) {
		if (listEnt == null) {

			listEnt = new ArrayList<Entry>();
		}
		if (getActivity() != null) {
			listEntries = new ArrayList<Entry>(listEnt);
			adapter = new EntryAdapter(getActivity(), listEntries, this,
					EntryAdapter.EntryAdapterType.ENTRY_LIST, this);

			lvEntryList.setAdapter(adapter);
			TranslationsManager.getInstance().addOnTranslationsChangedListener(
					adapter);

			int curPosition = getCurrentEntryPosition();
			if (curPosition != -1) {
				lvEntryList.setItemChecked(curPosition, true);
				if (UIUtils
						.isTablet(getActivity())) {
					lvEntryList.setActivated(true);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mMode != null) {
			mMode.finish();
		}
		// Clicks on an empty list are ignored. Any open action mode has been finished first, so
		// the click opens a detail view, not a selection.
		if (listEntries != null) {
			if (listEntries.size() != 0) {
				DetailEntryFragment.listEntryValuesShow = null;
				// Clearing is_new lets showDetails run the tablet path and makes
				// getCurrentEntryPosition return a real row. The entry is stored before
				// showDetails, and the id after it, so showDetails still sees the previous row.
				getBundle().remove("is_new");

				putEntryFromList(position);

				showDetails(position, true);
				putSelectedEntryToBundle(position);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Hides the keyboard before the period changes, since the detail pane may be removed and
		// reloaded.
		UIUtils.hideSoftKeyboard((BaseActivity) getActivity());
		switch (v.getId()) {
		case R.id.btnDecrementPeriod:
			decrementPeriod();
			break;

		case R.id.btnIncrementPeriod:
			incrementPeriod();
			break;
		}
	}

	@Override
	public void onDestroy() {
		FilterManager.removeFilterManagerCallback(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		ThemesManager.removeOnThemeChangedListener(viewStatistic);
		TranslationsManager.getInstance().removeOnTranslationsChangedListener(
				this);
		TranslationsManager.getInstance().removeOnTranslationsChangedListener(
				adapter);

		super.onDestroyView();
	}

	@Override
	public void onDetach() {

		super.onDetach();
	}

	/**
	 * Moves the filter period back by one day, week or month. An unset filter date starts from the
	 * current time. For any other FilterBy value the dates stay the same and the analytics segment
	 * is null.
	 */
	private void decrementPeriod() {

		Calendar calendarFrom = Calendar.getInstance(Locale.US);
		Calendar calendarTo = Calendar.getInstance(Locale.US);

		Date filterFromDate = FilterManager.getFilterManager().getFilter()
				.getStartDate();
		Date filterToDate = FilterManager.getFilterManager().getFilter()
				.getEndDate();

		if (filterFromDate != null) {
			calendarFrom.setTime(filterFromDate);
		}

		if (filterToDate != null) {
			calendarTo.setTime(filterToDate);
		}

		String segment = null;
		Filter.FilterBy filterType = FilterManager.getFilterManager()
				.getFilter().getFilterBy();

		switch (filterType) {
		case DAY:
			Utils.decrementDayCalendar(calendarFrom);
			Utils.decrementDayCalendar(calendarTo);

			segment = "Day Change";

			break;
		case WEEK:
			Utils.decrementWeekCalendar(calendarFrom);
			Utils.decrementWeekCalendar(calendarTo);

			segment = "Week Change";

			break;
		case MONTH:
			Utils.decrementMonthCalendar(calendarFrom);
			Utils.decrementMonthCalendar(calendarTo);

			// After a month shift the range is widened to the whole month: the start becomes that
			// month's first day and the end that month's last day.
			calendarFrom = Utils.getCalendarWithFirstDayOfMonth(calendarFrom);
			calendarTo = Utils.getCalendarWithLastDayOfMonth(calendarTo);
			segment = "Month Change";

			break;
		default:
			break;
		}

		Analytics.trackTimesheetList(segment, "-1");

		// set Title for choose period
		setTitleChoosePeriod(calendarFrom, calendarTo, filterType);

		saveCalendarToBundle(calendarFrom, calendarTo);

		// The old detail is removed, the selection is reset to "0" and "is_new" is cleared. The
		// reload then selects row 0 of the new period and rebuilds its detail.
		deleteDetailFragment();
		needDetailRefresh = true;
		putSelectedEntryToBundle(-1);
		getBundle().putBoolean("is_new", false);

		// update list of entries
		refreshEntriesList();
	}

	/**
	 * Mirror of decrementPeriod, moving forward by one unit. It does the same steps in a different
	 * order, all before the reload.
	 */
	private void incrementPeriod() {
		Calendar calendarFrom = Calendar.getInstance(Locale.US);
		Calendar calendarTo = Calendar.getInstance(Locale.US);

		Date filterFromDate = FilterManager.getFilterManager().getFilter()
				.getStartDate();
		Date filterToDate = FilterManager.getFilterManager().getFilter()
				.getEndDate();

		if (filterFromDate != null) {
			calendarFrom.setTime(filterFromDate);
		}

		if (filterToDate != null) {
			calendarTo.setTime(filterToDate);
		}

		String segment = null;
		Filter.FilterBy filterType = FilterManager.getFilterManager()
				.getFilter().getFilterBy();
		switch (filterType) {
		case DAY:
			Utils.incrementDayCalendar(calendarFrom);
			Utils.incrementDayCalendar(calendarTo);

			segment = "Day Change";

			break;
		case WEEK:
			Utils.incrementWeekCalendar(calendarFrom);
			Utils.incrementWeekCalendar(calendarTo);

			segment = "Week Change";

			break;

		case MONTH:
			Utils.incrementMonthCalendar(calendarFrom);
			Utils.incrementMonthCalendar(calendarTo);

			calendarFrom = Utils.getCalendarWithFirstDayOfMonth(calendarFrom);
			calendarTo = Utils.getCalendarWithLastDayOfMonth(calendarTo);
			segment = "Month Change";
			break;
		default:
			break;
		}

		Analytics.trackTimesheetList(segment, "1");
		needDetailRefresh = true;
		putSelectedEntryToBundle(-1);
		getBundle().putBoolean("is_new", false);
		deleteDetailFragment();
		// set Title for choose period
		setTitleChoosePeriod(calendarFrom, calendarTo, filterType);
		saveCalendarToBundle(calendarFrom, calendarTo);
		// update list of entries
		refreshEntriesList();

	}

	/**
	 * Only phones hosted by HomeActivity are affected: they are asked to refresh their calendar.
	 * The calendar arguments are not read.
	 */
	private void saveCalendarToBundle(Calendar calendarFrom, Calendar calendarTo) {
		if (!UIUtils.isTablet(getActivity())) {
			if (getActivity() != null && getActivity() instanceof HomeActivity)
				((HomeActivity) getActivity())
						.refreshCalendarFromEntryFragment();
		}
	}

	/**
	 * Marks each selected entry as deleted and unsynchronised, then saves it, so the deletion
	 * reaches the server on the following sync. Entries the server settings protect, and
	 * conflicted entries, are skipped.
	 */
	@SuppressLint("NewApi")
	private void deleteSelectedEntries() {
		List<String> detetList = adapter.getSelectItemList();
		Entry secondEntry = (Entry) getBundle().getParcelable("entry_data");
		boolean noDeleteReleasedWarningShowed = false;
		boolean noDeleteConvertedWarningShowed = false;
		if (detetList != null) {
			for (String id : detetList) {
				try {
					Entry entry = DatabaseHelper.getHelper().getEntryDAO()
							.getDataById(id);
					if (entry != null) {
						// The converted and released warnings appear at most once per call. The
						// conflicted warning appears for every conflicted entry.
						if (entry.isConverted()
								&& ServerSettingsManager.isNoDeleteConverted()) {
							if (!noDeleteConvertedWarningShowed) {
								showNoDeleteReleasedOrConvertedEntryWarning(false);
								noDeleteConvertedWarningShowed = true;
							}
							continue;
						}
						if (entry.isReleased()
								&& ServerSettingsManager.isNoDeleteReleased()) {
							if (!noDeleteReleasedWarningShowed) {
								showNoDeleteReleasedOrConvertedEntryWarning(true);
								noDeleteReleasedWarningShowed = true;
							}
							continue;
						}

						if (entry.isConflicted()) {
							showNoDeleteConflictedEntryWarning();
							continue;
						}

						// Deleting the entry whose timer is running also stops the shared timer. A
						// running flag on any other entry is only cleared.
						if (entry.isTimerRun() && TimersController
								.getInstance().getCurrentEntry() != null) {
							if (entry.getId().equalsIgnoreCase(
									TimersController.getInstance()
											.getCurrentEntry().getId())) {
								entry.setTimerRun(false);
								TimersController.getInstance().stop(false);
							} else {
								Logger.getLogger().error(TAG,
										"Not current Entry has status run");

							}
						} else if (entry.isTimerRun()) {
							entry.setTimerRun(false);
						}
						entry.setDeleted(true);

						// Runs once for each deleted entry, resetting the stored selection to "0"
						// so the reload does not point at a deleted row.
						putSelectedEntryToBundle(-1);

						entry.setSynchronized(false);

						DatabaseHelper.getHelper().getEntryDAO()
								.update(entry);
					}
				} catch (SQLException e) {
					Logger.getLogger().error(TAG, e);
				}
				// Reached for deleted entries, and also when the lookup found nothing or failed.
				// Skipped entries leave the loop earlier through continue.
				if (secondEntry != null) {
					if (id.equalsIgnoreCase(secondEntry.getId())) {
						// the shown entry was deleted - drop it from the bundle
						getBundle().remove("entry_data");
					}
				}
			}

			needDetailRefresh = true;
			// The reload runs first, then a sync is started. Its server errors go to
			// AccountManager.
			refreshEntriesList();
			ServiceManager.synchronizeEntriesAndTemplates(getActivity()
					.getBaseContext(), null, new ServiceException.OnServiceException() {
				@Override
				public void onException(ServiceException ex) {
					AccountManager.getManager().processServerEvent(ex);
				}
			}, true);

			Analytics.trackTimesheetList("Bulk edit", "Delete");
		}

	}

	private void showNoDeleteConflictedEntryWarning() {
		BaseAlertDialog dialog = Utils.getDialogWarning(
				TranslationsManager.getInstance().getTString(TranslationCaptions.WARNING_DIALOG_MESSAGE_CAPTION),
				TranslationsManager.getInstance().getTString(
						TranslationCaptions.ENTRY_EDIT_MODE_DELETE_CONFLICTED_MESSAGE), getActivity());

		BaseDialogFragment fragment = new BaseDialogFragment(dialog);
		fragment.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Shows one warning dialog whose text depends on whether the entry was released or converted.
	 */
	private void showNoDeleteReleasedOrConvertedEntryWarning(boolean isReleased) {

		String message = getMessageForReleasedOrConvertedDeletingWarnings(isReleased);
		
		String title = TranslationsManager.getInstance().getTString(TranslationCaptions.WARNING_DIALOG_MESSAGE_CAPTION);
		
		BaseDialogFragment fragment = new BaseDialogFragment(Utils.getDialogWarning(title, message, getActivity()));
		fragment.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Builds the text from the released or converted caption S and the translated parts. With
	 * parts P1, P2, P3 and entries title E, the result reads: S P1 'P2 S E' P3.
	 */
	private String getMessageForReleasedOrConvertedDeletingWarnings(
			boolean isReleased) {
		
		String messageReleased;
		
		if (isReleased) {
			messageReleased = TranslationsManager.getInstance().getTString(
					TranslationCaptions.RELEASED_CAPTION);
		} else {
			messageReleased = TranslationsManager.getInstance().getTString(
					TranslationCaptions.CONVERTED_CAPTION);
		}

		String message = messageReleased + " "
				+ TranslationsManager.getInstance().getTString(
						TranslationCaptions.NO_DELETE_ENTRY_WARNING_MESSAGE_PART1);
		message += " '" + TranslationsManager.getInstance().getTString(
				TranslationCaptions.NO_DELETE_ENTRY_WARNING_MESSAGE_PART2)
				+ " ";

		message += messageReleased + " "
				+ TranslationsManager.getInstance().getTString(
						TranslationCaptions.ENTRIES_TITLE_CAPTION)
				+ "' " + TranslationsManager.getInstance().getTString(
						TranslationCaptions.NO_DELETE_ENTRY_WARNING_MESSAGE_PART3);

		return message;
	}

	/**
	 * Finishing the mode resets mMode and editMode through onDestroyActionMode; the adapter is
	 * also redrawn without checkboxes here.
	 */
	public void cancelActionMode() {
		if (mMode != null) {
			mMode.finish();
			adapter.setEditMode(false);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the released state of each selected entry, but only changes entries that differ from
	 * the requested state. Each changed entry is marked unsynchronised, stamped with the current
	 * time and saved. For example, releasing three entries of which one is already released
	 * changes and counts two.
	 */
	private void releaseOrUnreleasedEntry(boolean isRelease) {
		// set refreshing state in action bar
		setRefreshActionButtonState(true);

		List<String> detetList = adapter.getSelectItemList();
		Entry secondEntry = (Entry) getBundle().getParcelable("entry_data");

		int countReleased = 0;
		if (detetList != null) {
			// One try covers the whole loop, so an SQLException stops the remaining ids and also
			// skips the sync.
			try {
				for (String id : detetList) {
					Entry entry = null;
					entry = DatabaseHelper.getHelper().getEntryDAO()
							.getDataById(id);
					if (entry.isReleased() != isRelease) {
						entry.setSynchronized(false);
						entry.setReleased(isRelease);

						entry.setRealizedDate(DateUtil.getNow());
						DatabaseHelper.getHelper().getEntryDAO().update(entry);
						countReleased++;
						// The changed entry is dropped from the bundle, so the detail view has to
						// reload it.
						if (secondEntry != null) {
							if (secondEntry.getId().equalsIgnoreCase(id)) {
								getBundle().remove("entry_data");
							}
						}
					}
				}
				if (getActivity() != null) {
					ServiceManager.synchronizeEntriesAndTemplates(getActivity(),
							null, new ServiceException.OnServiceException() {
								@Override
								public void onException(ServiceException ex) {
									AccountManager.getManager()
											.processServerEvent(ex);
								}
							}, true);
					needDetailRefresh = true;
				}
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
		}
		// Analytics are sent only when at least one entry changed.
		if (countReleased > 0) {
			String title, from;
			from = "Bulk edit";
			if (isRelease) {
				title = "Release";
			} else {
				title = "Unrelease";
			}

			Analytics.trackTimesheetList(from, title, countReleased);
		}
		setRefreshActionButtonState(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * Action mode callback for checked rows. Release and unrelease finish the mode immediately,
	 * while delete leaves it open until the dialog is confirmed.
	 */
	private final class EditActionMode implements ActionMode.Callback {

		private Menu actionModeMenu = null;

		@Override
		public boolean onActionItemClicked(ActionMode mode,
				com.actionbarsherlock.view.MenuItem item) {
			boolean result = true;
			switch (item.getItemId()) {
			case R.id.actionRelease:
				releaseOrUnreleasedEntry(true);
				mMode.finish();
				mMode = null;
				editMode = null;
				break;

			case R.id.actionUnRelease:
				releaseOrUnreleasedEntry(false);
				mMode.finish();
				mMode = null;
				editMode = null;
				break;

			case R.id.actionDelete:
				showDeleteDialog();
				break;

			default:
				result = false;
				break;
			}
			return result;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The menu is stored so updateTranslations can relabel it later, and it is labelled
			// right away because the menu resource titles are replaced by translated captions.
			actionModeMenu = menu;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.entry_fragment_list_action_mode_menu, menu);
			updateTranslations();
			return true;
		}

		public void updateTranslations() {
			if (actionModeMenu != null) {
				com.actionbarsherlock.view.MenuItem item = actionModeMenu
						.findItem(R.id.actionRelease);
				if (item != null) {
					item.setTitle(TranslationsManager.getInstance()
							.getTString(TranslationCaptions.RELEASE_CAPTION));
				}
				item = actionModeMenu.findItem(R.id.actionUnRelease);
				if (item != null) {
					item.setTitle(TranslationsManager.getInstance()
							.getTString(TranslationCaptions.UNRELEASE_CAPTION));
				}
				item = actionModeMenu.findItem(R.id.actionDelete);
				if (item != null) {
					item.setTitle(TranslationsManager.getInstance()
							.getTString(TranslationCaptions.MENU_DELETE));
				}
			}

		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Registers again the sync listener that startEditMode removed, so background updates
			// reload the list once no rows are checked.
			SyncCallBackManager.getSyncManager()
					.addOnUpdateFromServiceListener(EntryFragmentList.this);
			if (adapter != null) {
				adapter.setEditMode(false);
				mMode = null;
				editMode = null;
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false, so the menu is not changed here. manageEditMode shows and hides the
			// items as the selection changes.
			return false;
		}
	}

	@Override
	public void startEditMode(boolean forceStart) {
		// Sync updates are ignored while rows are checked. Otherwise a reload would rebuild the
		// adapter under the current selection.
		SyncCallBackManager.getSyncManager().removeOnUpdateFromServiceListener(
				this);
		editMode = new EditActionMode();
		mMode = getSherlockActivity().startActionMode(editMode);
	}

	@Override
	public void stopEditMode() {
		// Redraws the rows and drops the callback. mMode is not touched here.
		adapter.notifyDataSetChanged();
		editMode = null;
	}

	private void setRefreshActionButtonState(boolean refreshing) {
		if (getActivity() != null && getActivity() instanceof HomeActivity)
			((HomeActivity) getActivity()).setRefreshActionButtonState(
					refreshing);
	}

	/**
	 * Fills the statistic view with the totals, the period count and the last sync time. The sync
	 * time is read from BaseActivity's bundle and defaults to 0, which gives the epoch in the
	 * server's default time zone. A null total sets only the count, to 0.
	 */
	private void updateStatisticView(int count, StatisticTotal total) {
		if (total != null && viewStatistic != null) {
			viewStatistic.setReleasedValue(total.totalReleased);
			viewStatistic.setUnreleasedValue(total.totalUnReleased);
			viewStatistic.setConvertedValue(total.totalConverted);
			viewStatistic.setPeriodCount(count);
			long time = 0;
			if (getBundle() != null) {
				time = BaseActivity.getBundle().getLong(
						"synchronize_date", 0);
			}

			Calendar calendar = Calendar.getInstance(ServerSettingsManager
					.getDefaultTimeZone());

			calendar.setTimeInMillis(time);
			viewStatistic.setSynchronizeDate(calendar);
		} else {
			if (viewStatistic != null) {
				viewStatistic.setPeriodCount(0);
			}
		}
	}

	/**
	 * Sums entry amounts into three buckets. Converted takes precedence over released: amounts 2
	 * (converted and released), 3 (released) and 4 (neither) give converted 2, released 3,
	 * unreleased 4. listEntry must not be null.
	 */
	private StatisticTotal getStatisticData(List<Entry> listEntry) {
		long totalReleased = 0, totalUnReleased = 0, totalConverted = 0;

		Entry entry;
		for (int i = 0; i < listEntry.size(); i++) {
			entry = listEntry.get(i);

			if (entry.isConverted()) {
				totalConverted += entry.getAmount();
			} else if (entry.isReleased()) {
				totalReleased += entry.getAmount();
			} else {
				totalUnReleased += entry.getAmount();
			}
		}
		return new StatisticTotal(totalReleased, totalUnReleased,
				totalConverted);
	}

	/**
	 * Returns 0 when either bound is null. Otherwise it counts entries in the range, through the
	 * current filter or by period alone.
	 */
	private int getEntriesCountForPeriod(Calendar calendarFrom,
			Calendar calendarTo, boolean isFiltering) throws SQLException {
		int count = 0;
		if (calendarFrom != null && calendarTo != null) {
			Calendar bufCalendar;
			// swap the bounds if they are reversed
			if (calendarFrom.after(calendarTo)) {
				bufCalendar = (Calendar) calendarFrom.clone();
				calendarFrom = (Calendar) calendarTo.clone();
				calendarTo = bufCalendar;
			}
			if (isFiltering) {
				count = DatabaseHelper
						.getHelper()
						.getEntryDAO()
						.getEntriesCountByFilter(
								FilterManager.getFilterManager().getFilter(),
								calendarFrom.getTime(), calendarTo.getTime());
			} else {
				count = DatabaseHelper.getHelper().getEntryDAO()
						.getListEntriesCountByPeriod(calendarFrom.getTime(),
								calendarTo.getTime());
			}
		}
		return count;
	}

	/**
	 * Loads the entries for the filter's period. onPreExecute computes the range on the UI thread,
	 * doInBackground queries the database, and onPostExecute rebuilds the list, the statistics and
	 * the detail. UpdateData.isUpdateEntryListTaskBusy is true between the first and last step.
	 */
	private class LoadPeriodEntriesTask extends
			AsyncTask<Void, Void, List<Entry>> {
		/**
		 * Written in onPreExecute and read in doInBackground. AsyncTask runs these steps in order,
		 * so the background step sees the computed range.
		 */
		private Calendar calendarFrom = Calendar.getInstance(Locale.US);
		private Calendar calendarTo = Calendar.getInstance(Locale.US);

		private StatisticTotal st;
		private int count = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			UpdateData.isUpdateEntryListTaskBusy = true;

			setRefreshActionButtonState(true);
			if (adapter != null) {
				// A pending detail refresh clears the old rows, so they are not shown while the
				// new period loads. The spinner appears only when the list is empty.
				if (needDetailRefresh) {
					adapter.clear();
				}
				if (adapter.getCount() == 0) {
					setProgresBarVisible(View.VISIBLE);
				}
			}

			Date filterFromDate = FilterManager.getFilterManager().getFilter()
					.getStartDate();
			Date filterToDate = FilterManager.getFilterManager().getFilter()
					.getEndDate();

			// Without a filter date, the month saved in the bundle by MonthFragment is used: from
			// its first day to its last day.
			if (filterFromDate == null) {
				calendarFrom = Utils.getCalendarFromBundle(MonthFragment.P_SAVE_CALENDAR_MONTH, getBundle());
				calendarFrom = Utils
						.getCalendarWithFirstDayOfMonth(calendarFrom);
			} else {
				calendarFrom.setTime(filterFromDate);
			}

			if (filterToDate == null) {
				calendarTo = Utils.getCalendarFromBundle(MonthFragment.P_SAVE_CALENDAR_MONTH, getBundle());
				calendarTo = Utils.getCalendarWithLastDayOfMonth(calendarTo);
			} else {
				calendarTo.setTime(filterToDate);
			}

			// Code -1 makes the listener update the header and the filter dates without starting
			// another load.
			chooseDateDialogListener.setCalendarDataFromDialogListener(null,
					calendarFrom, calendarTo, -1);
		}

		@Override
		protected List<Entry> doInBackground(Void... params) {
			List<Entry> listEntry = null;

			// extend the period to whole days
			calendarFrom.setTime(DateUtil.getDateStart(calendarFrom.getTime()));
			calendarTo.setTime(DateUtil.getDateEnd(calendarTo.getTime()));

			try {
				listEntry = DatabaseHelper
						.getHelper()
						.getEntryDAO()
						.getEntryByFilter(
								FilterManager.getFilterManager().getFilter(),
								calendarFrom.getTime(), calendarTo.getTime(),
								true);
				// If the query fails, st stays null and count stays 0, so the statistic view shows
				// 0. A null result becomes an empty list in setAdapter.
				st = getStatisticData(listEntry);
				count = getEntriesCountForPeriod(calendarFrom, calendarTo, true);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
			return listEntry;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(List<Entry> result) {
			// Results that arrive after the fragment has lost its activity are dropped, but the
			// spinner, the refresh state and the busy flag are still reset.
			if (getActivity() != null) {
				listEntries = result;
				// On two-pane layouts an empty period hides the detail pane, unless a new entry is
				// being created.
				if (isDualPanel() && listEntries != null) {
					showOrHideDetail(listEntries.size() > 0);
				}
				setAdapter(listEntries);
				updateStatisticView(count, st);

				int curPosition = getCurrentEntryPosition();
				if (curPosition != -1) {
					lvEntryList.setItemChecked(curPosition, true);
					if (UIUtils.isTablet(getActivity())) {
						lvEntryList.setActivated(true);
					}
				}
				// set details
				if (UIUtils.isTablet(getActivity())) {
					// Tablets select and show the stored row. When "is_new" is set the position is
					// -1, and showDetails leaves the detail pane alone.
					showDetails(getCurrentEntryPosition(), false);
				} else {
					needDetailRefresh = false;
				}
			}
			setProgresBarVisible(View.GONE);
			setRefreshActionButtonState(false);
			UpdateData.isUpdateEntryListTaskBusy = false;
			super.onPostExecute(result);
		}

	}

	/**
	 * INVISIBLE, not GONE, keeps the pane's space in the layout while it is empty.
	 */
	private void showOrHideDetail(boolean result) {

		if (getActivity() != null && getActivity() instanceof HomeActivity) {
			try {
				View frameLayout = ((HomeActivity) getActivity())
						.findViewById(R.id.detailFragment);
				if (frameLayout != null) {
					if (result) {
						frameLayout.setVisibility(View.VISIBLE);
					} else {
						if (!getBundle().getBoolean("is_new", false)) {
							frameLayout.setVisibility(View.INVISIBLE);
							deleteDetailFragment();
						}
					}
				}
			} catch (ClassCastException e) {
				Logger.getLogger().error(TAG, e);
			}
		}
	}

	/**
	 * Tablets only: for each back stack entry, pops one level and queues the fragment currently in
	 * the detail container for removal. All removals are committed in a single transaction that
	 * tolerates a saved state.
	 */
	public void deleteDetailFragment() {

		if (getActivity() != null
				&& UIUtils.isTablet(getActivity())) {
			DetailEntryFragment.listEntryValuesShow = null;
			int count = getFragmentManager().getBackStackEntryCount();

			FragmentTransaction ft = getFragmentManager().beginTransaction();

			for (int i = 0; i < count; i++) {
				BaseFragment bFragment = (BaseFragment) getFragmentManager()
						.findFragmentById(R.id.detailFragment);
				
				if (bFragment != null) {
					getFragmentManager().popBackStack();
					ft.remove(bFragment).detach(bFragment);
				}
			}
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Maps the stored id to a row index, comparing ids without regard to case. Returns -1 while a
	 * new entry is being created, and 0 when there is no list, no id or no match. For example, ids
	 * [a, b, c] and the stored id "B" give 1.
	 */
	private int getCurrentEntryPosition() {
		if (getBundle().getBoolean("is_new", false)) {
			return -1;
		} else {
			if (listEntries != null) {
				if (getBundle().getString(F_SELECT_ENTRY_ITEM) != null) {
					String id = getBundle().getString(F_SELECT_ENTRY_ITEM);
					int i = 0;
					for (Entry entry : listEntries) {
						if (entry != null) {
							if (entry.getId().equalsIgnoreCase(id)) {
								return i;
							}
						}
						i++;
					}
				}
			}
			return 0;
		}
	}

	@Override
	public void upadteDataFromService() {
		if (getActivity() != null) {
			// The sync manager may call from another thread. AsyncTask.execute must run on the UI
			// thread, so the reload is posted there.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refresh(true);
				}

			});
		}

	}

	/**
	 * Updates the header, then saves the range in the filter. A null filter type is derived from
	 * the two dates. DAY and MONTH show only the start; WEEK shows both ends. Any other type
	 * leaves the header unchanged but still stores the dates.
	 */
	private void setTitleChoosePeriod(Calendar calendarFrom,
			Calendar calendarTo, Filter.FilterBy filter) {
		if (filter == null) {
			filter = Utils.getFilterByForTwoDate(calendarFrom, calendarTo);
		}
		switch (filter) {
		case DAY:
			entryListHeader.setChoosePeriod(filter, calendarFrom, null);
			break;
		case WEEK:
			entryListHeader.setChoosePeriod(filter, calendarFrom, calendarTo);
			break;
		case MONTH:
			entryListHeader.setChoosePeriod(filter, calendarFrom, null);
			break;
		}

		FilterManager.getFilterManager().getFilter()
				.setStartDate(calendarFrom.getTime());
		FilterManager.getFilterManager().getFilter()
				.setEndDate(calendarTo.getTime());

		PreferenceMapper.putFilter(getActivity(), FilterManager
				.getFilterManager().getFilter());

	}

	/**
	 * Both filter dates must be set, because they are copied into calendars without a null check.
	 */
	private void upadetDatePeriodForFilter() {
		Calendar calendarFrom = Calendar.getInstance(Locale.US);
		Calendar calendarTo = Calendar.getInstance(Locale.US);
		calendarFrom.setTime(FilterManager.getFilterManager().getFilter()
				.getStartDate());
		calendarTo.setTime(FilterManager.getFilterManager().getFilter()
				.getEndDate());

		setTitleChoosePeriod(calendarFrom, calendarTo, null);
		if (getActivity() != null
				&& !UIUtils
						.isTablet(getActivity())) {
			if (getActivity() instanceof HomeActivity)
				((HomeActivity) getActivity()).refreshCalendarFromEntryFragment();
		}

	}

	/**
	 * Called when the filter changes: updates the header, resets the selection so row 0 is chosen,
	 * and reloads with the detail marked for rebuilding.
	 */
	@Override
	public void refreshFilter() {
		upadetDatePeriodForFilter();

		needDetailRefresh = true;
		putSelectedEntryToBundle(-1);
		refreshEntriesList();
	}

	@Override
	public void onCheck() {
		manageEditMode();
	}

	public void setProgresBarVisible(int visibility) {
		if (pbLoadData != null) {
			pbLoadData.setVisibility(visibility);
		}
	}

	/**
	 * Runs only while an action mode is open. An empty selection ends the mode. Otherwise Release
	 * is shown only if an unreleased entry is checked, and Unrelease only if a released one is.
	 * For example, two released rows show Unrelease alone.
	 */
	private void manageEditMode() {
		if (mMode != null) {

			boolean hasReleased = false;
			boolean hasUnreleased = false;
			if (adapter != null) {

				List<String> selected = adapter.getSelectItemList();
				if (selected == null || selected.size() == 0) {
					mMode.finish();
					editMode = null;
					mMode = null;
					return;
				}

				String id;
				Entry entry;

				for (Iterator<String> iterator = selected.iterator(); iterator.hasNext();) {
					id = iterator.next();
					entry = adapter.getById(id);
					if (entry != null) {
						if (entry.isReleased()) {
							hasReleased = true;
						} else {
							hasUnreleased = true;
						}
						// Once both kinds have been seen, the rest of the selection cannot change
						// the result, so the loop stops.
						if (hasReleased && hasUnreleased) {
							break;
						}
					}
				}
				
			}
			
			// The first two menu items are taken to be Release and Unrelease, in the order of the
			// menu resource. Without an adapter both are hidden.
			if (mMode != null) {
			com.actionbarsherlock.view.MenuItem itemRelease = mMode.getMenu()
					.getItem(0);
			com.actionbarsherlock.view.MenuItem itemUnrelease = mMode.getMenu()
					.getItem(1);

			itemRelease.setVisible(hasUnreleased); 
			itemUnrelease.setVisible(hasReleased);
			}
		}
	}

}
