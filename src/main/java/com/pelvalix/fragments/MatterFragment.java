/*
 * Lets the user pick a matter, either for a transfer or for the entry stored in the bundle under
 * "entry_data"; the bundle flag "transfer" chooses the mode throughout. setAdapter loads the
 * matters of the relevant client, or all matters when there is none, then sorts them and binds a
 * MatterAdapter. The find button and the keyboard Done action filter that list locally. The
 * adapter's online button starts SearchData, which runs a server search in the background, then
 * reloads and refilters the list from the database. A tap on a row writes the choice back to the
 * bundle and then either refreshes the companion fragment or finishes the activity.
 */
package com.pelvalix.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.adapters.MatterAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.MatterFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.SearchValidation;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.DetailHeader;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatterFragment extends BaseFragment {

	private DetailHeader header;
	private ListView lvMatter;
	private EditText edFind;
	private Button btnFind;
	
	private static final String FIELDKEY = "ma";
	/**
	 * Mirrors the search field through the TextWatcher. It serves as the contains value of an
	 * online search and is reapplied as the filter after one. The watcher is added after any
	 * prefill from F_MATTER, so prefilled text does not reach this field until the user edits it.
	 */
	private String filterVal;
	/**
	 * The running online search. While it is non-null, no second search starts; it is reset to
	 * null at the end of onPostExecute.
	 */
	private SearchData mattersSearcher = null;
	public static final String TAG = "MatterFragment";
	public static final String F_CLIENT_ID = "clienttoid";
	private MatterAdapter matterAdapter;
	private List<Matter> listMatters = null;
	private TextView tvMattersListCaption = null;
    /**
     * Becomes "Local search" after a local filter, unless an online search has already set "Online
     * search". It is sent to analytics when a matter is picked for an entry.
     */
    private String selectionMode = "Without searching";
	
	/**
	 * Bundle key for text to prefill into the search field; it is cleared after a matter is picked
	 * for an entry.
	 */
	private static final String F_MATTER = "matter_text";
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, 
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.matter_fragment, 
				container, false);
		
		// Without a container nothing is initialized and no translation listener is registered.
		// Otherwise initControls must precede setAdapter, which binds to lvMatter.
		if (container == null) {
			return null;
		} else {
			initControls(root);
			Utils.enableActionBarAddIcon(getActivity(), true);
			setAdapter();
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
		// The views stay null until initControls runs, so each one is checked before use.
		if (header != null) {
			header.getTvCaptionConst().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.MATTERS_CAPTION));
			header.getTvCaption().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.MATTERS_CAPTION));
		}

		if (tvMattersListCaption != null) {
			tvMattersListCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.MATTER_LIST_CAPTION) + ":");
		}

		if (matterAdapter != null){
			matterAdapter.notifyDataSetChanged();
		}
		
		super.updateTranslation();
	}
	
	private Entry getEntry(){
		// Non-transfer mode expects an Entry here, since setAdapter, the online search and the row
		// click all read its client.
		return getBundle().getParcelable("entry_data");
	}
	
	private void setAdapter(){
		String clientId = null;
		// In transfer mode the client id comes straight from F_CLIENT_ID; otherwise it comes from
		// the entry's client. An entry without a client leaves clientId null, which loads every
		// matter.
		if (getBundle().getBoolean("transfer")){
			clientId = getBundle().getString(F_CLIENT_ID);
		} else {
			Client c = getEntry().getClientRef();
			if (c != null){
				clientId = c.getId();
			}
		}
		
		if (clientId != null){
			// On an SQLException listMatters keeps its previous value, so a failed first load
			// leaves the list unbound.
			try {
				listMatters = DatabaseHelper.getHelper().getMatterDAO().getMatterByClientId(clientId);
			} catch (SQLException ex) {
                Logger.getLogger().error(TAG, ex);
			}
			
		} else {
			try {
				listMatters = DatabaseHelper.getHelper().getMatterDAO().getAllMatter();
			} catch (SQLException ex) {
                Logger.getLogger().error(TAG, ex);
			}
		}
		
		if (listMatters != null){
			// Sorts by the natural ordering of Matter before binding.
			Collections.sort(listMatters);
			matterAdapter = new MatterAdapter(this.getActivity(), listMatters, onLineListener);
			lvMatter.setAdapter(matterAdapter);
			matterAdapter.notifyDataSetChanged();
			lvMatter.requestLayout();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		changeOrientationDesign(-1);
	}

	// -1 means the orientation is taken from the current configuration
	private void changeOrientationDesign(int orientation){

		if (orientation == -1){
			orientation = getResources().getConfiguration().orientation;
		}
		
		if (header != null) {
			// The text size is re-read from resources, which can hold a different value per
			// orientation.
			float textSize = Utils.getDimen(getResources(), R.dimen.entrylist_header_period_textsize);
			header.getTvCaption().setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			header.getTvCaptionConst().setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeOrientationDesign(newConfig.orientation);
	}

	// initialize controls
	private void initControls(View root){
		tvMattersListCaption = (TextView) root.findViewById(R.id.tvMattersListCaption);
		tvMattersListCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.MATTER_LIST_CAPTION) + ":");

		header = (DetailHeader) root.findViewById(R.id.detalHeader);
		header.getTvCaptionConst().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.MATTERS_CAPTION));
		header.getTvCaption().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.MATTERS_CAPTION));
		
		lvMatter = (ListView) root.findViewById(R.id.lvMatter);
		lvMatter.setOnItemClickListener(listener);
		
		edFind = (EditText) root.findViewById(R.id.edMatter);
		btnFind = (Button) root.findViewById(R.id.btnFind);
		
		// Prefills the field when the bundle holds a non-empty F_MATTER text.
		if (getBundle().getString(F_MATTER) != null
				&& !getBundle().getString(F_MATTER).isEmpty()) {
			edFind.setText(getBundle().getString(F_MATTER));
		}
		
		Utils.setFocus(edFind, getActivity());
		
		edFind.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterVal = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		btnFind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doFilter(edFind.getText().toString());
                // An earlier online search keeps its label, so a later local filter does not
                // replace it.
                if (!selectionMode.equalsIgnoreCase("Online search")){
                    selectionMode = "Local search";
                }
			}
		});
		
		edFind.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
		        if(actionId==EditorInfo.IME_ACTION_DONE && v != null)
		        {
		        	doFilter(v.getText().toString());
                    if (!selectionMode.equalsIgnoreCase("Online search")){
                        selectionMode = "Local search";
                    }
		        }
		        
				// Returning false leaves the Done action unconsumed, so the system also applies
				// its default handling.
				return false;
			}
		});
		// Switches the menu to its matter variant; onPause switches it back to entries.
		recreateMenu(HomeActivity.FragmentType.MATTER);
	}
	
	private void doFilter(String val){
		// Filtering is skipped until an adapter exists. The emptiness test reads the field, not
		// val: an empty field always filters with "", otherwise val is used. Example: with field
		// "acme" and val "acme", the filter is "acme".
		if (matterAdapter != null){
			if(!edFind.getText().toString().isEmpty())
				matterAdapter.getFilter().filter(val);
			else
				matterAdapter.getFilter().filter("");
		}
	}
	
	@Override
	public void onStart() {
		Utils.setFocus(edFind, getActivity());
		super.onStart();
	}
	
	@Override
	public void onPause() {
		Utils.setFocus(edFind, getActivity());
		
		recreateMenu(HomeActivity.FragmentType.ENTRIES);
		
		super.onPause();
	}
	
	@Override
	public void refresh(boolean refreshUIOnly) {
		// Reloads the list from the database; the adapter is replaced only when the load returns a
		// list.
		setAdapter();
		Utils.setFocus(edFind, getActivity());
		super.refresh(refreshUIOnly);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	private View.OnClickListener onLineListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			searchMatterOnline();
		}
	};
	
	@SuppressLint("NewApi")
	private void searchMatterOnline(){
		// A search starts only when none is active or the last one was cancelled.
		if (mattersSearcher == null || mattersSearcher.isCancelled()) {
			SearchValidation search = new SearchValidation();
			search.setFieldkey(FIELDKEY);
			search.setContains(filterVal);
			
			// In transfer mode the client is looked up by the id under "CLIENT_TO". On a database
			// error the error is logged and the search proceeds without a list value.
			if (getBundle().getBoolean("transfer")){
				try {
					Client client = DatabaseHelper.getHelper().getClientDAO().getDataById(getBundle().getString("CLIENT_TO"));
					search.setList(client.getId());
				} catch (SQLException ex) {
                    Logger.getLogger().error(TAG, ex);
				}
			} else {
				Entry entry = getEntry();
				Client client = entry.getClientRef();
				if (client != null){
					search.setList(client.getId());
				}		
                // Only this entry branch marks the selection as an online search.
                selectionMode = "Online search";
			}

			List<SearchValidation> listSearch = new ArrayList<SearchValidation>();
			listSearch.add(search);

			// A new task is created each time, since an AsyncTask instance can be executed only
			// once. The one-element list arrives as params[0].
			mattersSearcher = new SearchData();
            mattersSearcher.execute(listSearch);
		}
	}
	
	private class SearchData extends AsyncTask<List<SearchValidation>, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			// Turns on the refresh indicator: on HomeActivity in dual-panel layout, otherwise on
			// MatterFragmentActivity with its menu. onPostExecute turns it off the same way.
			if (getActivity() != null){
				if (isDualPanel()){
					if (getActivity() instanceof HomeActivity)
						((HomeActivity)getActivity()).setRefreshActionButtonState(true);
				} else {
					if (getActivity() instanceof MatterFragmentActivity)
						((BaseActivity) getActivity()).setRefreshActionButtonState(true, (((MatterFragmentActivity)getActivity()).menuActivity));
				}
			}	        
	        super.onPreExecute();
		}

		@Override
		protected Void doInBackground(List<SearchValidation>... params) {
			List<SearchValidation> listSearch = params[0];
			try {
				// Runs off the main thread. A ServiceException is handed to AccountManager and the
				// task still completes, so onPostExecute reloads from the database either way.
				ServiceManager.searchValidation(getActivity(), listSearch);
			} catch (ServiceException e) {
				AccountManager.getManager().processServerEvent(e);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			try {
				// Reloads the same scope the search used: the transfer client, the entry's client,
				// or all matters when the entry has no client.
				if (getBundle().getBoolean("transfer")){
					Client client = DatabaseHelper.getHelper().getClientDAO().getDataById(getBundle().getString("CLIENT_TO"));
					listMatters = DatabaseHelper.getHelper().getMatterDAO().getMatterByClientId(client.getId());
				} else {
					Entry entry = getEntry();
					Client client = entry.getClientRef();
					
					if (entry != null && client != null) {					
						listMatters = DatabaseHelper.getHelper().getMatterDAO().getMatterByClientId(client.getId());
					} else {
						listMatters = DatabaseHelper.getHelper().getMatterDAO().getAll();
					}
				}
				
				// The adapter is replaced only when the fragment is attached and the reload found
				// at least one matter; otherwise the current list stays. filterVal is then
				// reapplied so the visible rows match the search text.
				if (getActivity() != null && listMatters != null && listMatters.size() != 0){
					matterAdapter = new MatterAdapter(
							getActivity(),
							listMatters,
							onLineListener);
					
					if (lvMatter!=null){
						lvMatter.setAdapter(matterAdapter);
						doFilter(filterVal);
					}
				}
			} catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
			}
			
			// Runs even after an SQLException, so the indicator is turned off whenever the
			// fragment is attached.
			if (getActivity() != null){
				if (isDualPanel()){
					if (getActivity() instanceof HomeActivity)
						((HomeActivity)getActivity()).setRefreshActionButtonState(false);
				} else {
					if (getActivity() instanceof MatterFragmentActivity)
						((BaseActivity) getActivity()).setRefreshActionButtonState(false, (((MatterFragmentActivity)getActivity()).menuActivity));
				}
			}	        
			
			super.onPostExecute(result);
			// Clearing the task here allows the next online search to start.
			mattersSearcher = null;
		}		
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			Matter item = (Matter) parent.getItemAtPosition(position);
			
			// In transfer mode the matter's pid is stored under "MATTER_TO". Then the transfer
			// screen is refreshed in dual-panel layout, or the activity closes on a phone layout.
			if (getBundle().getBoolean("transfer")){				
				getBundle().putString("MATTER_TO", item.getPid());
				if (isDualPanel()){
					BaseFragment f = (BaseFragment) getFragmentManager().
		   					findFragmentByTag("TransferFragment");
		   			if (f != null){		   				
		   				f.refresh(false);
		   			}
				} else {
					getActivity().finish();
				}
			} else {
				Entry entry = getEntry();
				// A matter picked for an entry that has no client also sets that client, refreshed
				// through the client DAO first. A refresh error is logged, and the client is still
				// attached.
				if (entry.getClientRef() == null && item.getClient()!=null){
					Client c = item.getClient();
					try {
                        DatabaseHelper.getHelper().getClientDAO().refresh(c);
					} catch (SQLException e) {
						Logger.getLogger().error(TAG, e);
					}
                    entry.setClient(c);
					entry.setClientId(c.getId());
				}
				// The matter is set both as an object and as an id, and the entry is written back
				// under "entry_data" before the detail view is refreshed.
				entry.setMatter(item);
				entry.setMatterId(item.getId());
				getBundle().putParcelable("entry_data", entry);
                Analytics.trackEntry("Select Matter", selectionMode);
				// In dual-panel layout the entry detail is refreshed and shown again, and this
				// fragment removes itself; on a phone layout the activity closes.
				if (isDualPanel()) {
					DetailEntryFragment entryFragment = (DetailEntryFragment) getFragmentManager()
							.findFragmentByTag("DetailEntryFragment");
					entryFragment.refresh();
					entryFragment.getView().setVisibility(View.VISIBLE);
					entryFragment.getView().setEnabled(true);

					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(MatterFragment.this);
					ft.commit();
					
				} else {
					getActivity().finish();
				}
				
				// Clears the prefill text, so a later initControls finds nothing to put into the
				// search field.
				getBundle().putString(F_MATTER, "");
			}
		}
		
	};
	
}
