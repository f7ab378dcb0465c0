/*
 * Lets the user pick a client, either for the entry stored in the fragment bundle or, when the
 * bundle's "transfer" flag is set, as the target of a transfer. onCreateView builds the controls
 * and fills the list from the local database through setAdapter. The search box remembers its text
 * in filterVal and filters the adapter on the Done action or the find button. The adapter's online
 * callback starts a SearchData task that queries the service, reloads clients from the database
 * and reapplies the filter. Picking a row writes the choice back into the shared bundle, then
 * either refreshes the neighbouring fragment in dual-panel layouts or finishes the activity.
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

import com.pelvalix.adapters.ClientAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ClientFragmentActivity;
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
import java.util.List;

public class ClientFragment extends BaseFragment implements View.OnClickListener {
	
	public static final String TAG = "ClientFragment";
	
	private List<Client> listOfClients = null;
	
	private static String F_CLIENT = "client_text";
	private TextView tvCaptoion;
	private EditText edFind;
	private ListView lvClients;
	private Button btnFind;
	private ClientAdapter clientAdapter;
	private DetailHeader headerView;
	private String filterVal = null;
	private TextView tvClientsListCaption = null;
	private SearchData clientsSearcher;
	private final static String FIELDKEY = "cl";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.client_fragment, container,
				false);

		// With no container the inflated view is thrown away and null is returned before
		// initControls, so no controls, adapter or translation listener are set up.
		if (container == null) {
			view = null;
			return view;
		}
		// initControls must run before setAdapter because setAdapter uses lvClients, which is only
		// assigned there.
		initControls(view);

		Utils.enableActionBarAddIcon(getActivity(), true);
		setAdapter();
		// This listener is paired with its removal in onDestroyView, so translation updates reach
		// the fragment only while its view exists.
		TranslationsManager.getInstance().addOnTranslationsChangedListener(
				ClientFragment.this);
		return view;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeOrientationDesign(newConfig.orientation);
	}
	
	// -1 means the orientation is not known and is read from the current configuration
	private void changeOrientationDesign(int orientation)
	{
		if (orientation == -1)
		{
			orientation = getResources().getConfiguration().orientation;
		}
		if (headerView!=null)
		{
			// Both header captions get the same size, read from a dimen resource each time, so the
			// resource chosen for the current configuration decides it.
			int id = R.dimen.entrylist_header_period_textsize;
			float dimenValueTextSize = Utils.getDimen(getResources(),id);
			headerView.getTvCaption().setTextSize(TypedValue.COMPLEX_UNIT_SP,dimenValueTextSize);
			headerView.getTvCaptionConst().setTextSize(TypedValue.COMPLEX_UNIT_SP,dimenValueTextSize);
		}
	}
	@Override
	public void updateTranslation() {
		super.updateTranslation();
		if (headerView!=null){
			headerView.getTvCaptionConst().setText(TranslationsManager
					.getInstance().getTString(
							TranslationCaptions.CLIENTS_CAPTION));
		}
		if (tvClientsListCaption!=null){
			tvClientsListCaption
					.setText(TranslationsManager.getInstance().getTString(
							TranslationCaptions.CLIENT_LIST_CAPTION)
							+ ":");
		}
		if (clientAdapter!=null)
			clientAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		changeOrientationDesign(-1);
	}

	@Override
	public void refresh(boolean refreshUIOnly) {
		super.refresh(refreshUIOnly);
		Utils.setFocus(edFind, getActivity());
		setAdapter();
	}
	
	@Override 
	public void onPause() {
		Utils.setFocus(edFind, getActivity());
		recreateMenu(HomeActivity.FragmentType.ENTRIES);
		super.onPause();
	}

	/**
	 * A null list from findClientLocal, or a detached fragment, leaves the previous adapter in
	 * place. The item click listener is set in every case.
	 */
	private void setAdapter() {
		listOfClients = findClientLocal();
		if (getActivity() != null && listOfClients != null) {
			clientAdapter = new ClientAdapter(getActivity(),
					listOfClients,onLineListener);
			lvClients.setAdapter(clientAdapter);
		}
		
		lvClients.setOnItemClickListener(listener);
	}

	/**
	 * Holds "Without searching", "Local search" or "Online search" and is sent to analytics when a
	 * client is picked. Once an online search has run, later local searches do not change it back.
	 */
	private String selectionMode = "Without searching";

	/**
	 * Passed to every ClientAdapter created here; the adapter triggers it to search the server for
	 * the current filterVal.
	 */
	private View.OnClickListener onLineListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			findClientOnline();
		}
	};
	/**
	 * The branch tests the edit box, not val. With an empty box the filter is cleared even if val
	 * holds text; for example, filterVal "ab" with an empty box filters by "". clientAdapter must
	 * already exist.
	 */
	private void doFilter(String val) {
		if (!edFind.getText().toString().isEmpty())
		{
			clientAdapter.getFilter().filter(val);
		}
		else
		{
			clientAdapter.getFilter().filter("");
		}
		
	}

	@Override
	public void onDestroyView() {
		TranslationsManager.getInstance().removeOnTranslationsChangedListener(
				ClientFragment.this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Clearing the stored search text means the next time this fragment opens, initControls
		// finds no text to restore.
		getBundle().putString(F_CLIENT, ""); 
		super.onDestroy();
	}

	private void initControls(View view) {
		tvClientsListCaption = (TextView) view.findViewById(R.id.tvClientsListCaption);
		tvClientsListCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CLIENT_LIST_CAPTION) + ":");
		headerView = (DetailHeader)view.findViewById(R.id.detalHeader);
		tvCaptoion = headerView.getTvCaption();
		headerView.getTvCaptionConst().setText(TranslationsManager
				.getInstance().getTString(TranslationCaptions.CLIENTS_CAPTION));
		// In transfer mode no entry is involved, so the header caption stays empty. Otherwise it
		// shows the entry's current client name, if any.
		if (getBundle().getBoolean("transfer"))
			tvCaptoion.setText("");
		else{
			Logger.getLogger().debug("Entry is null: " + (getEntry() == null));
			Client client = getEntry().getClientRef();
			if (client != null && client.getName() != null) {
				tvCaptoion.setText(client.getName());
			} else {
				tvCaptoion.setText("");
			}
		}
		edFind = (EditText) view.findViewById(R.id.edClient);
		// The saved text is restored before the TextWatcher is added, so filterVal stays null
		// until the user types.
		if (getBundle().getString(F_CLIENT) != null
				&& getBundle().getString(F_CLIENT).isEmpty() != true)
			edFind.setText(getBundle().getString(F_CLIENT));
		Utils.setFocus(edFind, getActivity());
		
		edFind.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// filtering is done on the editor action, here the text is only remembered
				filterVal = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		edFind.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false does not consume the action, so the system's default handling of
				// Done still runs after filtering.
				if (v != null && actionId == EditorInfo.IME_ACTION_DONE)
				{					
					doFilter(v.getText().toString());
					if (!selectionMode.equalsIgnoreCase("Online search"))
						selectionMode = "Local search";
				}
				return false;
			}
			
		});
		lvClients = (ListView) view.findViewById(R.id.lvClient);
		btnFind = (Button) view.findViewById(R.id.btnFind);
		btnFind.setOnClickListener(this);
		// Pairs with onPause, which switches the menu back to the entries menu when this fragment
		// leaves the screen.
		recreateMenu(HomeActivity.FragmentType.CLIENT);
		
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// In transfer mode only the chosen client id is stored under "CLIENT_TO". The transfer
			// fragment beside this one reloads from the bundle, or on a phone the activity closes.
			if (getBundle().getBoolean("transfer")) {
				Client client = (Client) parent
						.getItemAtPosition(position);
				getBundle().putString("CLIENT_TO", client.getId());
				if (isDualPanel()) {
					BaseFragment fragment = (BaseFragment)getFragmentManager().findFragmentByTag("TransferFragment");
					if (fragment!=null)
						fragment.refresh(false);
				}
				else {
					getActivity().finish();	
				}
			} else {
				final Client client = (Client) parent
						.getItemAtPosition(position);
				// The entry's client object and client id are both updated so they stay
				// consistent. The entry is then written back to the bundle under "entry_data" for
				// whoever reads it next.
				getBundle().putString("CLIENT_TO", client.getId());
				final Entry entry = getEntry();
				entry.setClient(client);
				entry.setClientId(client.getId());
				Matter matter = entry.getMatter();
				// a matter of another client no longer fits the entry
				if (matter!=null && matter.getClient()!=null)
				{
					if (!client.getId().equalsIgnoreCase(matter.getClient().getId()))
					{
						entry.setMatter(null);
						entry.setMatterId(null);
					}
				}
				getBundle().putParcelable("entry_data", entry);	
				// Records whether the pick came without searching, after a local filter or after
				// an online search.
				Analytics.trackEntry("Select Client", selectionMode);
				if (isDualPanel()) {
					// In dual panel mode the detail fragment is refreshed and re-enabled, and this
					// fragment removes itself instead of finishing the activity.
					DetailEntryFragment fragment = (DetailEntryFragment)getFragmentManager().findFragmentByTag("DetailEntryFragment");
					fragment.refresh();
					fragment.getView().setVisibility(View.VISIBLE);
					fragment.getView().setEnabled(true);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(ClientFragment.this);
					ft.commit();	
				}
				else {
					getActivity().finish();	
				}
				// The search text is cleared after a pick, so the next visit starts with an empty
				// box.
				getBundle().putString(F_CLIENT, "");
			}

		}
	};

	/**
	 * Returns null on a database error; setAdapter treats that as "keep the current list".
	 */
	private List<Client> findClientLocal() {
		List<Client> result = null;
		try {
			result = DatabaseHelper.getHelper().getClientDAO().getAllClients();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return result;
	}

	@SuppressLint("NewApi")
	private void findClientOnline() {

		// Only one search runs at a time: a new task starts only when none exists or the last was
		// cancelled. onPostExecute resets the field to null, so repeated taps during a search are
		// ignored.
		if (clientsSearcher == null || clientsSearcher.isCancelled()) {
			SearchValidation sv = new SearchValidation();
			sv.setFieldkey(FIELDKEY);
			// The search uses the field key "cl" with the last typed text, which may be null if
			// nothing was typed since the fragment opened.
			sv.setContains(filterVal);
			List<SearchValidation> lSearch = new ArrayList<SearchValidation>();
			lSearch.add(sv);
			clientsSearcher = new SearchData();
			// The task receives a one-element array; doInBackground reads the list from params[0].
			clientsSearcher.execute(new List[] { lSearch });
			selectionMode = "Online search";
		}
	}
	private class SearchData extends
			AsyncTask<List<SearchValidation>, Void, ServiceException> {

		@Override
		protected void onPreExecute() {
			// Turns on the refresh indicator of whichever activity hosts the fragment:
			// HomeActivity in dual panel mode, or ClientFragmentActivity with its menuActivity
			// otherwise.
			if (getActivity() != null) {
				if (isDualPanel()) {
					if (getActivity() instanceof HomeActivity)
						((HomeActivity) getActivity())
							.setRefreshActionButtonState(true);
				} else {
					if (getActivity() instanceof ClientFragmentActivity)
						((BaseActivity) (getActivity())).setRefreshActionButtonState(true, ((ClientFragmentActivity)getActivity()).menuActivity);
				}
			}
			super.onPreExecute();
		};

		@Override
		protected ServiceException doInBackground(List<SearchValidation>... params) {
			List<SearchValidation> listSearch = params[0];
			ServiceException svaliadtion = null;
			try {
				ServiceManager.searchValidation(getActivity(),
						listSearch);
			} catch (ServiceException e) {
				svaliadtion = e;
			}
			return svaliadtion;
		}

		@Override
		protected void onPostExecute(ServiceException se) {
			
			if (se != null) {
				// Even after a server error the list is reloaded from the database below, so
				// locally stored clients are still shown.
				AccountManager.getManager().processServerEvent(se);
			}
			try {
				listOfClients = DatabaseHelper.getHelper().getClientDAO().getAllClients();
				// An empty result leaves the current adapter in place, unlike setAdapter, which
				// installs whatever list the database returns.
				if (getActivity() != null && listOfClients != null && listOfClients.size() != 0) {
					clientAdapter = new ClientAdapter(getActivity(),
							listOfClients, onLineListener);
					if (lvClients!=null)
					{
						lvClients.setAdapter(clientAdapter);
						// The new adapter starts unfiltered, so the current filter is applied
						// again.
						doFilter(filterVal);
					}
				}
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}

			if (getActivity() != null) {
				if (isDualPanel()) {
					if (getActivity() instanceof HomeActivity)
							((HomeActivity) getActivity())
									.setRefreshActionButtonState(false);

				} else {
					if (getActivity() instanceof ClientFragmentActivity)
							((BaseActivity) (getActivity()))
									.setRefreshActionButtonState(false, ((ClientFragmentActivity) getActivity()).menuActivity);
				}
			}
			
			super.onPostExecute(se);
			// Cleared last, so findClientOnline can start a new search only after this one has
			// fully finished.
			clientsSearcher = null;
		}
	}

	@Override
	public void onStart() {
		Utils.setFocus(edFind, getActivity());
		super.onStart();
	}
	/**
	 * The entry travels between fragments as a parcel in the shared bundle under "entry_data".
	 */
	private Entry getEntry() {
		return (Entry) getBundle().getParcelable("entry_data");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFind:
			// The find button behaves the same as the Done action in the search box.
			doFilter(edFind.getText().toString());
			if (!selectionMode.equalsIgnoreCase("Online search"))
				selectionMode = "Local search";
			break;
		default:
			break;
		}
	}
}
