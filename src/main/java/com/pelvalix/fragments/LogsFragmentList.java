/*
 * Lists event log entries at the verbosity chosen in preferences and opens the tapped one in a
 * detail view. refreshData loads the list through getData and binds a new adapter; in dual-panel
 * layout it also shows the first entry at once. showDetail writes the chosen log id into the
 * bundle under LogDetailFragment.F_LOG_ID. It then either replaces the detail pane with a new
 * LogDetailFragment or starts LogDetailFragmentActivity. The loaded list and the selected position
 * are shared by the click handler, getActivatedLog and setMenu.
 */
package com.pelvalix.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.pelvalix.adapters.LogsAdaper;
import com.pelvalix.app.R;
import com.pelvalix.app.phone.activity.LogDetailFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.EventLog;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.TranslationsManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class LogsFragmentList extends BaseFragment implements AdapterView.OnItemClickListener{
	
	private ListView lvLogs = null;
	/**
	 * Rows currently bound to the adapter. The list is replaced on each refreshData and indexed by
	 * position in putIdToBundle and getActivatedLog.
	 */
	private List<EventLog> objects = null;	
	private LogDetailFragment detail = null;
	/**
	 * Starts at 0 and changes only on a tap; the automatic dual-panel selection of row 0 does not
	 * set it.
	 */
	private int selectedPosition = 0;
    private LogsAdaper adapter = null;
	
	private static final String LAST_POSITION = "last_position";
	private static final String TAG = "LogsFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.logs_fragment_list, 
					container, false);
		
		// initControls must come first, since refreshData binds the adapter to lvLogs.
		initControls(root);
		refreshData();

        if (container == null) {
			return null;
		} else {
			TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
		}

		return root;
	}

	@Override
	public void onDestroyView() {
		TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
		super.onDestroyView();
	}
	
	@Override
	public void updateTranslation() {
		super.updateTranslation();
		// Makes the list draw its rows again after a language change. The adapter is null only
		// before the first refreshData.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	
	public void refreshData(){
		objects = getData();
		adapter = new LogsAdaper(getActivity(), objects);
		lvLogs.setAdapter(adapter);
		
		// Only the dual-panel layout opens a detail automatically; on a phone layout, opening one
		// would start a new activity.
		if (isDualPanel()){
			if (adapter.getCount() > 0){
				showDetail(0);
			}
		}		
	}
	
	// initialize controls
	private void initControls(View root){
		lvLogs = (ListView) root.findViewById(R.id.lvLogs);
		lvLogs.setOnItemClickListener(this);
	}
	
	// maps the stored verbose level preference to the minimal log type shown
	private List<EventLog> getData(){
		// Example: a stored level of 2 selects WARNING, while any value outside 0 to 3 leaves
		// NONE.
		int tmp = PreferenceMapper.getVerboseLevel(getActivity());
		Logger.LogType type = Logger.LogType.NONE;
		
		switch (tmp) {
		case 0:
			type = Logger.LogType.VERBOSE;
			break;
		case 1:
			type = Logger.LogType.EVENT;
			break;
		case 2:
			type = Logger.LogType.WARNING;
			break;
		case 3:
			type = Logger.LogType.ERROR;
			break;
		default:
			break;
		}
		List<EventLog> logs = null;
		// On SQLException the error is logged and an empty list is returned.
		try {
			logs = DatabaseHelper.getHelper().getEventLogsDAO().getLogs(type);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
			logs = new ArrayList<EventLog>();
		}
		return logs;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		showDetail(position);
		selectedPosition = position;
		getBundle().putInt(LAST_POSITION, selectedPosition);
	}
	
	private void showDetail(int position){
		if (isDualPanel()){
			
			// The id is written before the detail fragment is created, because LogDetailFragment
			// reads F_LOG_ID while it builds its view.
			putIdToBundle(position);
			lvLogs.setItemChecked(position, true);
			lvLogs.setActivated(true);			
			detail = new LogDetailFragment();
			// commitAllowingStateLoss lets the replace go through even after the activity has
			// saved its state.
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.detailFragment, detail)
			.commitAllowingStateLoss();
			
		} else {
			// The intent carries no extras; the id for the detail screen goes through the bundle
			// entry written next.
			Intent i = new Intent();
			i.setClass(getActivity(), LogDetailFragmentActivity.class);
			putIdToBundle(position);
			startActivity(i);
		}
	}
	
	private void putIdToBundle(int position){
		int id = objects.get(position).getId();
		getBundle().putInt(LogDetailFragment.F_LOG_ID, id);
	}
	
	public EventLog getActivatedLog(){
		// Requires a non-empty list: with no rows, get(0) throws IndexOutOfBoundsException.
		return objects.get(selectedPosition);
	}
	
	
	public void setMenu(Menu menu) {
		// Only disables sharing when there are no rows and never re-enables it. If the share item
		// is missing, findItem returns null, and the resulting exception is logged.
		if (objects.size() <= 0){
			try {
				menu.findItem(R.id.item_share).setEnabled(false);
				menu.findItem(R.id.item_share).setIcon(R.drawable.action_share_disable);
			} catch (Exception ex) {
				Logger.getLogger().error(TAG, ex);
			}
		}
	}
	
}
