/*
 * Lists the entries that the entry DAO reports as conflicting and opens the resolver for the one
 * the user picks. setAdapter loads the entries into an EntryAdapter and returns how many there
 * are. In dual-panel layouts it immediately shows the first entry in the detail pane; otherwise
 * showDetail starts the resolver activity. The selected entry's id is passed through the shared
 * bundle under "select_conflict_item". On a phone, onResume reloads the list and finishes the
 * activity once no conflicts remain.
 */
package com.pelvalix.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.adapters.EntryAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.phone.activity.EntryConflictResolferFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

import java.sql.SQLException;
import java.util.List;

public class ConflictEntriesFragmentList extends BaseFragment  {

	private final static String TAG = "ConflictEntriesFragment";
	private final static String CONFLICT_CAPTION = "Conflict";
	private final static String CONFLICTS_CAPTION = "Conflicts";
	private ListView lvConflictEntry;
	private List<Entry> listEntries;

	private EntryAdapter adapter = null;
	private TextView tvEntryListDateperiod = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is inflated with no parent through the activity's inflater, so the container
		// argument is not used.
		View view = ((LayoutInflater) getSherlockActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.entry_conflict_list, null);
		initControls(view);
		TranslationsManager.getInstance().
		addOnTranslationsChangedListener(ConflictEntriesFragmentList.this);
		return view;

	}
	@Override
	public void onDestroyView() {
		TranslationsManager.getInstance().
		removeOnTranslationsChangedListener(ConflictEntriesFragmentList.this);
		super.onDestroyView();
	}
	private void initControls(View view) {		
		tvEntryListDateperiod = (TextView) view.findViewById(R.id.tvEntryListDateperiod);
		tvEntryListDateperiod.setText(TranslationsManager.getInstance().
		           getTString(TranslationCaptions.CONFLICT_DETAIL_HEADER_CAPTION));
		
		lvConflictEntry = (ListView) view.findViewById(R.id.lvEntryConflict);
		lvConflictEntry.setOnItemClickListener(listener);

		// The count names the analytics event: 1 gives "1 Conflict" and 3 gives "3 Conflicts". No
		// event is sent when there are none.
		int count = setAdapter();
		if (count > 0) {
			Analytics.trackSettingsMore("Conflicts Opened", String.format("%s %s", count, (count == 1) ? CONFLICT_CAPTION : CONFLICTS_CAPTION));
		}
	}
	@Override
	public void updateTranslation() {
		super.updateTranslation();
			tvEntryListDateperiod.setText(TranslationsManager.getInstance().
		           getTString(TranslationCaptions.CONFLICT_DETAIL_HEADER_CAPTION));
		if (adapter!=null)
			adapter.notifyDataSetChanged();
	}
	private int setAdapter() {
		int count = 0;
		try {
			// On a database error count stays 0 and the previous adapter remains.
			listEntries = DatabaseHelper.getHelper().getEntryDAO().getConflictEntries();
			if (listEntries != null) {
				count = listEntries.size();
				adapter = new EntryAdapter(getActivity(),
					listEntries, null, EntryAdapter.EntryAdapterType.CONFLICT,null);
				lvConflictEntry.setAdapter(adapter);
				if (isDualPanel()) {
					// showDetail does nothing on an empty list, so this is harmless when there are
					// no conflicts.
					showDetail(0);
				}
			}
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return count;
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
			showDetail(position);
		}
	};
	@Override
	public void onResume() {
		// Only the phone layout reloads here, so returning from the resolver activity after the
		// last conflict closes this screen. In dual panel mode reloading comes through refresh.
		if (!isDualPanel()){
			int count = setAdapter();
			if (count <= 0) {
				getActivity().finish();
			}
		}
		super.onResume();
	}
	@Override
	public void refresh(boolean refreshUIOnly) {
		// The resolver beside the list calls this after each resolution, so the list reloads.
		setAdapter();
		super.refresh(refreshUIOnly);
	}
	
	@SuppressLint("NewApi")
	private void showDetail(int position) {
		if (listEntries!=null && listEntries.size() > 0)
		{	
			// The id is stored before branching, so both the detail fragment and the resolver
			// activity read the selection from the bundle.
			getBundle().putString("select_conflict_item", listEntries.get(position).getId());
			if (isDualPanel()) {
				if (position == -1){
					lvConflictEntry.setItemChecked(0, true);
				}
				else{ 
					lvConflictEntry.setItemChecked(position, true);
				}
				lvConflictEntry.setActivated(true);
				// An existing detail fragment is reused, or a new one is created, and refreshed
				// before it is placed in the detail container.
				ConflictEntryResolveFragment detail = (ConflictEntryResolveFragment) getFragmentManager().findFragmentById(R.id.detailFragment);
				if (detail==null)
						detail = new ConflictEntryResolveFragment();
				detail.refresh(false);
				getFragmentManager().
				beginTransaction().
				replace(R.id.detailFragment,detail).
				commit();
			} else {
				// On a phone the resolver runs in its own activity, with "finish_resolver" set in
				// the shared bundle beforehand.
				getBundle().putBoolean("finish_resolver", true);
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						EntryConflictResolferFragmentActivity.class);
				startActivity(intent);
			}
		}
	}
}
