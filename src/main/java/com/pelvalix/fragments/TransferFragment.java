/*
 * Lets the user pick an old client and matter and a new client and matter, then moves the matching
 * time entries from the old pair to the new pair on a background task. Tapping a picker row
 * records the target in chooseField and opens a client or matter list, either in the detail pane
 * (dual panel) or in a separate activity. On return, refresh reads the picked id from the shared
 * bundle and loads the entity into the field chooseField names. Processing needs a new client;
 * TransferEntriesTask shows a progress dialog, rewrites each entry's client, matter, user field
 * value rows, amount and modification data, then either finishes the activity with a sync flag set
 * or shows a no-match dialog.
 */
package com.pelvalix.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.phone.activity.ClientFragmentActivity;
import com.pelvalix.app.phone.activity.MatterFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.UserFieldValuesProcessor;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.view.ProgressDialogContentView;

import java.sql.SQLException;
import java.util.List;

public class  TransferFragment  extends BaseFragment implements View.OnClickListener{

	public final static String TAG = "TransferFragment";
	/**
	 * Bundle key that refresh reads for the picked client id, for whichever client field
	 * chooseField names; unlike F_MATTER it is never removed here.
	 */
	public static final String F_CLIENT = "CLIENT_TO";
	public static final String F_MATTER = "MATTER_TO";
	/**
	 * Set true in onCreateView and removed in onDestroy, so it marks the shared bundle while this
	 * fragment exists.
	 */
	public static final String F_TRANSFER = "transfer";
	public static final String P_SAVE_ENTRIES = "list_entries";
	/**
	 * Set true only after a transfer that moved at least one entry, just before the host activity
	 * is finished.
	 */
	public static final String P_SYNC_TRANSFER = "sync_transfer";
	
	private TextView tvOldClient;
	private TextView tvOldMatter;
	private TextView tvNewClient;
	private TextView tvNewMatter;
	private LinearLayout llTransferClient;
	private LinearLayout llTransferClientTransferName;
	private LinearLayout llTransferMatterName;
	private LinearLayout llTransferMatterTransferName;
	private Button btnProcess;
	
	/**
	 * Holds whichever dialog is showing, progress or no-match; null when none, which
	 * updateTransferringDialogMessage and hideTransferringDialog both check.
	 */
	private BaseAlertDialog dialog = null;
	
    
    /**
     * Records which picker row was tapped last so refresh knows which entity to load from the
     * bundle id; NONE until any row is tapped, and it is not reset after a load.
     */
    private enum ChooseField{
    	OLD_CLIENT,NEW_CLIENT,OLD_MATTER,NEW_MATTER,NONE
    };
    private ChooseField chooseField = ChooseField.NONE;
    
    private TextView tvOldClientCaption = null;
    private TextView tvOldMatterCaption = null;
    private TextView tvNewClientCaption = null;
    private TextView tvNewMatterCaption = null;
    
    /**
     * Selected entities, null until picked. oldClient and newClient must be set before their
     * matter rows open; newClient must be set before processing. The matters may stay null and are
     * passed on as is.
     */
    private Client oldClient;
    private Matter oldMatter;
    private Client newClient;
    private Matter newMatter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
 
    	View view = null;
    	view = inflater.inflate(R.layout.transfer_fragment, container,false);
    	// The layout is inflated before this check, so with no container the view is dropped, no
    	// controls are bound and no listener is registered.
    	if(container == null){
    		return null;
    	}

    	initControls(view);
    	getBundle().putBoolean(F_TRANSFER, true);
    	// Registration is paired with the removal in onDestroyView; keep both or translation
    	// callbacks would reach a destroyed view.
    	TranslationsManager.getInstance().addOnTranslationsChangedListener(this);

        return view;
	}

	/**
	 * Single-button dialog; OK dismisses it and clears the dialog field so later calls see no
	 * dialog.
	 */
	private void showNoMatchEntriesDialog() {
		dialog = new BaseAlertDialog(getActivity(),
				getTranslation(TranslationCaptions.MENU_TRANSFER), BaseAlertDialog.DialogType.BUTTON_ONE);
		dialog.setMessage(getTranslation(TranslationCaptions.TRANSFERRING_NO_MATCHING_ENTRIES_FOUND_MESSAGE));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getTranslation(TranslationCaptions.BTN_OK_CAPTION),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
					// Clearing the field here keeps hideTransferringDialog and progress updates
					// from touching a dismissed dialog.
					dialog = null;
				}
			});
		dialog.show();
	}

	/**
	 * Non-cancelable progress dialog with no buttons; the button type is chosen by whether the
	 * device has Honeycomb. It is kept in the dialog field so progress updates can reach its
	 * ProgressDialogContentView, and it is also wrapped in a non-cancelable BaseDialogFragment
	 * shown through the fragment manager.
	 */
	private void showTransferProgressDialog() {
		View contentView = new ProgressDialogContentView(getActivity(), null, "");
		BaseAlertDialog.DialogType button = UIUtils.hasHoneycomb() ? BaseAlertDialog.DialogType.BUTTON_NONE : BaseAlertDialog.DialogType.BUTTON_NONE_HONEYCOMB;
		dialog = new BaseAlertDialog(getActivity(), getTranslation(TranslationCaptions.MENU_TRANSFER), button, contentView);
		dialog.setCancelable(false);
		dialog.show();
		BaseDialogFragment dialogFragment = new BaseDialogFragment(dialog);
		dialogFragment.setCancelable(false);
		dialogFragment.show(getFragmentManager(), null);
	}
	/**
	 * Builds "count caption", choosing the singular caption for exactly one entry; for example 1
	 * gives "1 " plus the one-entry text and 5 gives "5 " plus the plural text. Counts here are at
	 * least 1, because doInBackground publishes only for a non-empty list.
	 */
	private void updateTransferringDialogMessage(int entriesCount) {
		if (dialog == null) return;
		String message;
		String tailpiece;
		if (entriesCount == 1)
			tailpiece = getTranslation(TranslationCaptions.TRANSFERRING_ONE_ENTRY_DIALOG_MESSAGE);
		else
			tailpiece = getTranslation(TranslationCaptions.TRANSFERRING_DIALOG_MESSAGE); 
		message = String.format("%s %s", entriesCount, tailpiece);
		// The cast holds only while dialog is the progress dialog built in
		// showTransferProgressDialog.
		ProgressDialogContentView contentView = (ProgressDialogContentView)dialog.getContentView();
		contentView.setMessage(message);
	}
	private void hideTransferringDialog() {
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
	}
	
    @Override
    public void onDestroyView() {
    	TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
    	super.onDestroyView();
    }

    /**
     * Binds the caption, name and row views and routes every row and the process button to
     * onClick; updateTranslation must run last because it writes into these views.
     */
    private void initControls(View view) {

    	tvOldClientCaption = (TextView)view.findViewById(R.id.tvClientToTransferCaption);
    	tvOldMatterCaption = (TextView)view.findViewById(R.id.tvMatterToTransferCaption);
    	tvNewClientCaption = (TextView)view.findViewById(R.id.tvSubtituteWithClientCaption);
    	tvNewMatterCaption = (TextView)view.findViewById(R.id.tvSubtituteWithMatterCaption);
    	
    	tvOldClient = (TextView)view.findViewById(R.id.tvClientName);
    	llTransferClient = (LinearLayout)view.findViewById(R.id.llTransferClient);
    	llTransferClient.setOnClickListener(this);
    	
    	tvOldMatter = (TextView)view.findViewById(R.id.tvMatterName);
    	llTransferMatterName = (LinearLayout)view.findViewById(R.id.llTransferMatterName);
    	llTransferMatterName.setOnClickListener(this);
    	
        tvNewClient = (TextView)view.findViewById(R.id.tvClientTransferName);
        llTransferClientTransferName = (LinearLayout)view.findViewById(R.id.llTransferClientTransferName);
        llTransferClientTransferName.setOnClickListener(this);
        
        tvNewMatter = (TextView)view.findViewById(R.id.tvMatterTransferName);
        llTransferMatterTransferName = (LinearLayout)view.findViewById(R.id.llTransferMatterTransferName);
        llTransferMatterTransferName.setOnClickListener(this);
        
        btnProcess = (Button)view.findViewById(R.id.btnProcess);
        btnProcess.setOnClickListener(this);
        
        updateTranslation();
    }

    /**
     * Captions are built as "old/new" plus "client/matter" text. A name field gets the "select"
     * prompt only while its entity is null, so a language change does not overwrite a picked name.
     */
    public void updateTranslation(){
    	super.updateTranslation();
    	String captionText;
    	captionText = String.format("%s %s", getTranslation(TranslationCaptions.TRANSFER_OLD_CAPTION), getTranslation(TranslationCaptions.ENTRY_CLIENT_CAPTION));
    	tvOldClientCaption.setText(captionText);
    	
    	captionText = String.format("%s %s", getTranslation(TranslationCaptions.TRANSFER_OLD_CAPTION), getTranslation(TranslationCaptions.ENTRY_MATTER_CAPTION));
    	tvOldMatterCaption.setText(captionText);
    	captionText = String.format("%s %s", getTranslation(TranslationCaptions.TRANSFER_NEW_CAPTION), getTranslation(TranslationCaptions.ENTRY_CLIENT_CAPTION));
    	tvNewClientCaption.setText(captionText);
    	captionText = String.format("%s %s", getTranslation(TranslationCaptions.TRANSFER_NEW_CAPTION), getTranslation(TranslationCaptions.ENTRY_MATTER_CAPTION));
    	tvNewMatterCaption.setText(captionText);
    	
        if(oldClient==null){
        	tvOldClient.setText(getTranslation(TranslationCaptions.SELECT_CLIENT_CAPTION));
        }
        if(oldMatter == null){
        	tvOldMatter.setText(getTranslation(TranslationCaptions.SELECT_MATTER_CAPTION));
        }
        if(newClient== null){
        	tvNewClient.setText(getTranslation(TranslationCaptions.SELECT_CLIENT_CAPTION));
        }
        if(newMatter == null){
        	tvNewMatter.setText(getTranslation(TranslationCaptions.SELECT_MATTER_CAPTION));
        }
        btnProcess.setText(getTranslation(TranslationCaptions.PROCESS_TRANSFER_CAPTION));
    }

    /**
     * Loads the entity for the field chooseField names from the id in the bundle. When no id is
     * present, the previous entity and label stay as they are. For example, with chooseField
     * NEW_CLIENT and an id under F_CLIENT, newClient is loaded and its name shown. A SQLException
     * is logged and the earlier value is kept.
     */
    public void refresh(boolean refreshUIOnly){

            String id = null;
            try {
                switch (chooseField) {
                    case OLD_CLIENT:
                        id = getBundle().getString(F_CLIENT);
                        if(id != null) {
                            oldClient = DatabaseHelper.getHelper().getClientDAO().getDataById(id);
                        }
                        if (oldClient != null) {
                            tvOldClient.setText(oldClient.getName());
                        }
                    break;
                    case NEW_CLIENT:
                        id = getBundle().getString(F_CLIENT);
                        if(id != null) {
                            newClient = DatabaseHelper.getHelper().getClientDAO().getDataById(id);
                        }
                        if (newClient != null) {
                            tvNewClient.setText(newClient.getName());
                        }
                    break;
                    case OLD_MATTER:
                        id = getBundle().getString(F_MATTER);
                        if(id != null) {
                            oldMatter = DatabaseHelper.getHelper().getMatterDAO().getDataById(id);
                        }
                        if (oldMatter!= null){
                            tvOldMatter.setText(oldMatter.getName());
                        }
                        // The matter id is removed after reading so a later matter pick does not
                        // reuse this id.
                        getBundle().remove(F_MATTER);
                    break;
                    case NEW_MATTER:
                        id = getBundle().getString(F_MATTER);
                        if(id != null) {
                            newMatter = DatabaseHelper.getHelper().getMatterDAO().getDataById(id);
                        }
                        if (newMatter != null){
                            tvNewMatter.setText(newMatter.getName());
                        }
                        getBundle().remove(F_MATTER);
                    break;
                    default:
                        break;
                }
            }
            catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }
        super.refresh(refreshUIOnly);
    }
    /**
     * refresh runs before super so that a pick made in the separate list activity is applied when
     * the user returns here.
     */
    public void onResume(){
        refresh(false);
        super.onResume();
    }

	@Override
	@SuppressLint("NewApi")
	public void onClick(View view){
        Logger.getLogger().debug(">> " + TAG + ", onClick()");
        switch (view.getId()){
        	case R.id.btnProcess:
        		if (newClient != null) {
					// A fresh task is created per tap because an AsyncTask instance can be
					// executed only once.
					TransferEntriesTask task = new TransferEntriesTask();
					task.execute();

                    // track transfer
                    Analytics.trackSettingsMore("Transfer Time", null);
				}
        		break;
            case R.id.llTransferClient:
                chooseField = ChooseField.OLD_CLIENT;
                if(isDualPanel()){
                	setActivated(R.id.llTransferClient);
                    ClientFragment fclient = new ClientFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.detailFragment, fclient);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // commitAllowingStateLoss lets the swap happen even after state was saved, at
                    // the cost of the transaction being lost if the activity is restored.
                    ft.commitAllowingStateLoss();
                }
                else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ClientFragmentActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.llTransferMatterName:
                chooseField = ChooseField.OLD_MATTER;
                if(oldClient != null) {
                	getBundle().putString("clienttoid", oldClient.getId());
                    if (isDualPanel()) {
                    	setActivated(R.id.llTransferMatterName);
                        MatterFragment fmatter = new MatterFragment();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.detailFragment, fmatter);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commitAllowingStateLoss();

                    } else {
                        Intent intent = new Intent();
                        // Marks the matter activity as opened from this screen.
                        intent.putExtra("LAUNCHED_FROM_TRANSFER", true);
                        intent.setClass(getActivity(), MatterFragmentActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.llTransferClientTransferName:
                chooseField = ChooseField.NEW_CLIENT;
                if(isDualPanel()){
                	setActivated(R.id.llTransferClientTransferName);
                    ClientFragment fclient = new ClientFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.detailFragment, fclient);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commitAllowingStateLoss();
                }
                else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ClientFragmentActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.llTransferMatterTransferName:
                chooseField = ChooseField.NEW_MATTER;
                if(newClient != null) {
                	getBundle().putString("clienttoid", newClient.getId());
                    if (isDualPanel()) {
                    	setActivated(R.id.llTransferMatterTransferName);
                        MatterFragment fmatter = new MatterFragment();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.detailFragment, fmatter);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commitAllowingStateLoss();

                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("LAUNCHED_FROM_TRANSFER", true);
                        intent.setClass(getActivity(), MatterFragmentActivity.class);
                        startActivity(intent);
                    }
                }
                break;
        }
        Logger.getLogger().debug("<< " + TAG + ", onClick()");
    }

    @Override
    public void onDestroy() {
        // Removes the flag set in onCreateView so the bundle no longer marks a transfer screen.
        getBundle().remove(F_TRANSFER);
        super.onDestroy();
    }
    @SuppressLint("NewApi")
    private void setActivated(int id){
    	switch (id){
			case R.id.llTransferClient:
		    	llTransferClient.setActivated(true);
		    	llTransferMatterName.setActivated(false);
		    	llTransferClientTransferName.setActivated(false);
		    	llTransferMatterTransferName.setActivated(false);
			    break;
			case R.id.llTransferMatterName:
				llTransferMatterName.setActivated(true);
		    	llTransferClient.setActivated(false);
		    	llTransferClientTransferName.setActivated(false);
		    	llTransferMatterTransferName.setActivated(false);
			    break;
			case R.id.llTransferClientTransferName:
		    	llTransferClientTransferName.setActivated(true);
		    	llTransferClient.setActivated(false);
		    	llTransferMatterName.setActivated(false);
		    	llTransferMatterTransferName.setActivated(false);
			    break;
			case R.id.llTransferMatterTransferName:
				llTransferMatterTransferName.setActivated(true);
		    	llTransferClient.setActivated(false);
		    	llTransferMatterName.setActivated(false);
		    	llTransferClientTransferName.setActivated(false);
			    break;
    	}
    }
	/**
	 * Runs the transfer off the UI thread and returns the number of entries processed. It reads
	 * the fragment's selection fields directly when doInBackground runs, and the dialog methods it
	 * calls run on the UI thread in onPreExecute, onProgressUpdate and onPostExecute.
	 */
	private class TransferEntriesTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showTransferProgressDialog();
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			int entriesCount = 0;
			// A null list from a failed query and an empty list both leave the count at 0, which
			// leads to the no-match dialog.
			List<Entry> entriesList = getEntryForTransferring(oldClient,oldMatter);
			if((entriesList!= null)&&(!entriesList.isEmpty())){
				entriesCount = entriesList.size();
				// Publishes the total once before the loop, so the dialog shows how many entries
				// are moving, not a running count.
				publishProgress(entriesCount);
				// Entries are processed one by one; a failed update is only logged, so the loop
				// continues and the count still includes that entry.
				for(Entry entry : entriesList){
					transferEntry(entry,newClient,newMatter);
				}
			}
			return entriesCount;
		}
		protected void onProgressUpdate(Integer... progress) {
			updateTransferringDialogMessage(progress[0]);
			super.onProgressUpdate(progress);
		}
		/**
		 * A positive count sets the sync flag and finishes the host activity; zero shows the
		 * no-match dialog. Both paths check getActivity because the fragment may have detached
		 * while the task ran.
		 */
		protected void onPostExecute(Integer result) {
			hideTransferringDialog();
			if(result>0){
				getBundle().putBoolean(P_SYNC_TRANSFER, true);
				if (getActivity() != null) {
					getActivity().finish();
				}
			}else if (getActivity() != null) {
				showNoMatchEntriesDialog();
			}
			super.onPostExecute(result);
		}
		
		private List<Entry> getEntryForTransferring(Client oldclient, Matter oldmatter) {
			List<Entry> arrEntries = null;
			try {
				arrEntries = DatabaseHelper.getHelper().getEntryDAO().getEntriesForTransferring(oldclient, oldmatter);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
			return arrEntries;
		}
		
		/**
		 * Takes the entry's user field value list three times, before the change, after the new
		 * client is set and after the new matter is set. Each call passes the previous list to the
		 * processor. The final list replaces the entry's stored value rows and feeds the amount
		 * recalculation. The entry is then marked unsynchronized, stamped with the operator from
		 * preferences and the current time, and saved.
		 */
		private void transferEntry(Entry entry, Client client, Matter matter){
			List<UserFieldValue> collectionToRemove =getEntryValidationListsWithValue(entry,null);
			entry.setClient(client);
			collectionToRemove = getEntryValidationListsWithValue(entry, collectionToRemove);
			entry.setMatter(matter);
			// With no new matter the stored matter id is cleared as well, so the entry does not
			// keep the old matter's id.
			if (matter == null) entry.setMatterId(null);
			collectionToRemove = getEntryValidationListsWithValue(entry, collectionToRemove);
			updateEntryValidationLists(collectionToRemove, entry);
			entry.calculateAndSetAmount(collectionToRemove);
			entry.setSynchronized(false);
			String operatorId = PreferenceMapper.getOperator(getActivity());
			Operator operator= new Operator(operatorId);
			entry.setLastModifiedBy(operator);
			entry.setModifyDate(DateUtil.getNow());
			try {
				DatabaseHelper.getHelper().getEntryDAO().update(entry);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG,e);
			}
		}
		
		private List<UserFieldValue> getEntryValidationListsWithValue(Entry entry,List<UserFieldValue> collection) {
			UserFieldValuesProcessor processor = new UserFieldValuesProcessor();
			List<UserFieldValue> lists = processor.getEntryListsWithCodes(entry,collection);
			return lists;
		}
		/**
		 * Deletes every stored value row for the entry first, so an empty or null list leaves the
		 * entry with none. Values with neither a parent id nor a value are skipped. Each new row
		 * copies the level and stores the value as parent id, falling back to the source's own id.
		 * For example, id "A" with no value is stored as parent id "A".
		 */
		private void updateEntryValidationLists(List<UserFieldValue> collection, Entry entry) {

			deleteOldEntryUserFieldValueCollection(entry);
			if (collection != null && collection.size() > 0) {
				for (UserFieldValue ufv : collection) {
					if ((ufv.getPId() == null) && (ufv.getValue() == null))
						continue;
					UserFieldValueCollection item = new UserFieldValueCollection();
					item.setEntry(entry);

					item.setLevel(ufv.getLevel());
					UserFieldValue value = new UserFieldValue();
					if (ufv.getValue() == null)
						value.setpId(ufv.getId());
					else
						value.setpId(ufv.getValue());
					item.setUserFieldValue(value);
					addEntryUserFieldValueCollectionToDatabase(item);

				}
			}
		}
		/**
		 * A failed insert is logged and the remaining rows are still written.
		 */
		private void addEntryUserFieldValueCollectionToDatabase(UserFieldValueCollection item) {
			try {
				DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().create(item);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
		}
		/**
		 * A failed delete is logged and the new rows are still inserted on top of any old ones.
		 */
		private void deleteOldEntryUserFieldValueCollection(Entry entry) {
			try {
				DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().deleteUserFiledValueCollection(entry);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG,e);
			}
		}
	}
}
