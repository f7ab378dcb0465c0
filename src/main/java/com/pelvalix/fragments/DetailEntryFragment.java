/*
 * Shows and edits one time entry in a detail pane. The pane has a caption with the client name, a
 * list whose row positions assume this order (optional e-billing status, client, matter, user
 * fields, narrative), and a bottom panel with time, work date and a released check box. The entry
 * is held as a Parcelable in the fragment's bundle under F_ENTRY_DATA. getEntry rereads it on each
 * call, and initData rebuilds the static user-field list, the adapter and the panel from it. Taps
 * and horizontal swipes on the list go through a GestureDetector and either open an editor for the
 * row or clear its value; in dual-panel mode editors are fragments added over this one, otherwise
 * separate activities. saveEntry writes the entry and its user-field values to the database and,
 * when online, starts a sync that later reloads the entry through upadteDataFromService or
 * syncEntryCallback.
 */
package com.pelvalix.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.adapters.UserFieldAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ClientFragmentActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.EntryIntervalsFragmentActivity;
import com.pelvalix.app.phone.activity.MatterFragmentActivity;
import com.pelvalix.app.phone.activity.NarrativeFragmentActivity;
import com.pelvalix.app.phone.activity.UserFieldListActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.SyncCallBackManager;
import com.pelvalix.utils.TempClientMatterManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.UserFieldValuesProcessor;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.view.ChangeDateView;
import com.pelvalix.view.DetailBottomPanel;
import com.pelvalix.view.IUserFieldCell;
import com.pelvalix.webservice.EntryIntervalParser;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Toast;

/**
 * Listens for its own list touches, panel clicks, sync completion and service data updates. It
 * also reports field positions to UserFieldAdapter through the position getters at the end.
 */
public class DetailEntryFragment extends BaseFragment implements View.OnClickListener, 
												  SyncCallBackManager.OnDataUpdateFromServiceListener, ServiceManager.ISyncCallBack, GestureDetector.OnGestureListener,
												  View.OnTouchListener, UserFieldAdapter.FieldPosAware {
	public static final String TAG = "DetailEntryFragment";
	/**
	 * Bundle key that saveEntry removes on every save.
	 */
	public static final String F_ISNEW = "is_new";
	public static final String F_ENTRY_DATA = "entry_data";
	/**
	 * Bundle key holding a user-field list index, not a row position, stored just before the
	 * user-field list editor opens.
	 */
	public static final String F_USERFIELD_POSITION = "userfieldposition";
	public static final String F_USERFIELD_ID = "fieldId";
	/**
	 * Bundle key holding the index of the date user field whose dialog is open. itemClick opens no
	 * new date dialog while it is present, and the dialog's Set, Cancel and cancel paths remove
	 * it.
	 */
	public static final String P_DATE_USERFIELD_POSITION = "dateuserfieldposition";

	/**
	 * Cleared in onPause and set at the end of onResume; onResume reads it before setting it, to
	 * decide on the past-midnight jump to intervals.
	 */
	public boolean resumed = false;
	private boolean isNewEntry = false;
	/**
	 * Set by syncEntries. upadteDataFromService reloads the entry only while it is true and clears
	 * it afterwards.
	 */
	private boolean isNeedUpdate = false;
	/**
	 * Set in onDestroyView so a service update that arrives later does not rebuild views that are
	 * gone.
	 */
	private boolean isDestroy = false;
	
	private TextView tvEntryTitle;
	private ListView lvUF;
	private UserFieldAdapter adapter;
	private Entry entry;
	private CheckBox cbIsReleased;
    private TextView tvDetailBottomPanelConverted;

	/**
	 * Holds whichever date dialog is open, entry date or date user field, so updateTranslation can
	 * relabel it.
	 */
	private BaseDialogFragment changeDateDialog = null;
	/**
	 * True once a client name has replaced the caption. updateTranslation then keeps the name
	 * instead of restoring the select-client prompt.
	 */
	private boolean captionChanged = false;
	private DetailBottomPanel detailpanel;
    private GestureDetector gDetector;
	/**
	 * Kept so onDestroyView removes the same listener instance that onCreateView added.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener;
	
	public boolean createEntryFronTemplate(){
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Static, so every instance of this fragment shares one list of user-field values. initData
	 * replaces it, the change listener and swipe-clearing edit its items, and saveEntry persists
	 * it.
	 */
	public static List<UserFieldValue> listEntryValuesShow;

    /**
     * Static flag recomputed by every getEntry call. When true the list has an e-billing status
     * row at position 0 and every later row moves down by one.
     */
    public static boolean mShowEbhStatus;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getBundle().remove("transfer");
	}
	
	@Override
	public void onDestroyView() {
		// Sync and translation listeners are removed before the views are torn down, so their
		// callbacks stop reaching this fragment's views.
		SyncCallBackManager.getSyncManager().removeOnUpdateFromServiceListener(this);
		if (backStackListener != null && getFragmentManager() != null) {
			getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		}
		backStackListener = null;
		isDestroy = true;
		TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
		super.onDestroyView();
	}
	
	@Override
	public void upadteDataFromService() {
        // The listener removes itself before any work, so each registration yields at most one
        // reload.
        SyncCallBackManager.getSyncManager().removeOnUpdateFromServiceListener(this);
        if (!isDestroy && getActivity() != null && getEntry() != null) {
            // initData touches views, so the reload is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The entry is reloaded only after a save started a sync. Other service
                        // updates leave the entry being edited untouched.
                        if (isNeedUpdate) {
                            Entry currentEntry = getEntry();
                            Entry entry = null;
                            if (currentEntry != null) {
                                // The stored row is read by id so fields written by the sync
                                // replace the bundle copy. If no row is found, the bundle keeps
                                // its entry and initData still runs.
                                entry = DatabaseHelper.getHelper().getEntryDAO().getDataById(currentEntry.getId());
                            }
                            if (entry != null){
                                getBundle().putParcelable(F_ENTRY_DATA, entry);
                            }
                            initData();
                            isNeedUpdate = false;
                        }
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }
                }
            });
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeOrientationDesign(newConfig.orientation);
	}

	private void changeOrientationDesign(int orientation){ 
		// -1 means read the current orientation from resources, which is what onResume passes.
		if (orientation == -1) orientation = getResources().getConfiguration().orientation;
		if (detailpanel != null) {
			detailpanel.changeOrientation(orientation);
		}
		float textSize = Utils.getDimen(getResources(), R.dimen.entrylist_header_period_textsize);
		if (tvEntryTitle != null) {
			tvEntryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		showOrHideCheckBoxReleased();
		
	}
	
	private void showOrHideCheckBoxReleased() {
		// Converted entries get an invisible, disabled check box (INVISIBLE keeps its layout
		// space) and the converted label. Other entries get the box and lose the label through
		// GONE.
		boolean showCheckBoxReleased = (getEntry() != null && getEntry().isConverted());
		
		cbIsReleased.setVisibility(showCheckBoxReleased ? View.INVISIBLE : View.VISIBLE);
		cbIsReleased.setEnabled(showCheckBoxReleased ? false : true);
        tvDetailBottomPanelConverted.setVisibility(showCheckBoxReleased ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Empties the shared static list and the adapter. The list object itself stays, so later
	 * readers see an empty list rather than null.
	 */
	public void clearData(){
		if (listEntryValuesShow != null){
			listEntryValuesShow.clear();
		}
		if (adapter != null){
			adapter.clear();
		}
	}

	/**
	 * Builds a fresh entry and stores it in the bundle; the views are not refreshed here.
	 * entryChanged only cleans temporary clients and matters.
	 */
	public void createEntry(Context context){
        EntryTemplate entryDefault = null;
        Timekeeper tk = null;
        Operator op = null;
		// A pending manual adjustment left from a previous entry must not be saved with the new
		// one.
		if (getBundle().containsKey("Adjustment")){
			getBundle().remove("Adjustment");
		}
	
		try {
			entryDefault = DatabaseHelper.getHelper().getEntryTemplateDAO().getDefaultEntryTemplate();
		} catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
		}
		
		Entry en;
		// With a default template the entry is built from it and its timekeeper is refreshed from
		// the database. The work date, timekeeper, operator, random id and analytics event below
		// apply only when no template exists.
		if (entryDefault != null) {
			en = new Entry(entryDefault, false);			
			try {
				DatabaseHelper.getHelper().getTimekeeperDAO().refresh(en.getTimekeeper());
			} catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
			}					
		}
		else
		{
			en = new Entry();
			// The work date is derived from the current filter's start and end dates.
			Date workDate = DateUtil.getWorkDate(FilterManager.getFilterManager().getFilter().getStartDate(), FilterManager.getFilterManager().getFilter().getEndDate());
			en.setWorkdate(workDate);
			try {
                // Timekeeper and operator come from the ids stored in preferences. A failed lookup
                // is logged and leaves them null.
                tk = DatabaseHelper.getHelper().getTimekeeperDAO().getDataById(
                        PreferenceMapper.getTimekeeper(context));
                op = DatabaseHelper.getHelper().getOperatorDAO().getDataById(PreferenceMapper.getOperator(context));
            } catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}					
			en.setTimekeeper(tk);
			en.setOperator(op);
	        en.setId(UUID.randomUUID().toString());
	        Analytics.trackEntry("Create New Entry", "Time" );
		}
		// Both paths stamp the creation time.
		en.setEntryDate(DateUtil.getNow());

		getBundle().putParcelable(F_ENTRY_DATA, en);
		entryChanged();
	}

	/**
	 * Returns true when there is no entry to save or the save succeeded. It returns false only
	 * when a database error stops the write. The save icon is disabled during the save and
	 * re-enabled on both outcomes.
	 */
	public boolean saveEntry(boolean asDefault){
		Entry entry = getEntry();
		if (entry == null){
			return true;
		}
				
		// Cells on screen can hold edits not yet pushed into listEntryValuesShow, so they are
		// flushed before anything is read from it.
		saveVisibleFieldsValue();
		// Resets the shared interval marker, as cancelAllChanges does.
		DetailEntryFragment.lastEntryIntervals = "-1";

        setEnabledSaveIcon(false);
		getBundle().remove(F_ISNEW);
	
		//if is Released set the realized date
        if (entry.isReleased()) {
        	// Each save of a released entry restamps its realized date.
        	entry.setRealizedDate(DateUtil.getNow());
        }
        
		//save entry adjustment
		if (getBundle().containsKey("Adjustment")){
			EntryInterval ei = getBundle().getParcelable("Adjustment");
			try {
				DatabaseHelper.getHelper().getIntervalsDAO().saveManualAdjustment(ei);
			} catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
			}			
			getBundle().remove("Adjustment");
		}

	
		EntryIntervalParser parser = new EntryIntervalParser(entry);
	
		// Intervals are read back from the database after the adjustment write above, so the saved
		// entry carries them.
		entry.setIntervals(parser.getIntervalsFromDB());
		entry.setModifyDate(DateUtil.getNow());
		// Every save marks the entry unsynchronized and stamps the modify date, application name
		// and app version. The origin application is set only when still empty.
		entry.setSynchronized(false);
		entry.setApplication("DTE Axiom for Android");
        if (entry.getOriginapplication() == null){
            entry.setOriginapplication("Android");
        }
		entry.setVersion(Utils.getVersion(getActivity()));
		
		try {
            // The entry's stored user-field rows are deleted and recreated from the shared list,
            // so a value dropped from the list disappears from storage.
            if (listEntryValuesShow != null) {
                DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().deleteUserFiledValueCollection(entry);

                for (UserFieldValue ufv : listEntryValuesShow) {
                    String value;
                    // Chooses the string to store for each value. A valid value with text stores
                    // that text. A valid value with only a pId stores its id when it has a name or
                    // when the stored record for that pId is marked deleted; otherwise it is
                    // skipped. A valid value with neither is skipped. An invalid value stores its
                    // id for plain fields and its text for special formatted fields. A null result
                    // writes no row.
                    if (((ufv.getPId() != null) || (ufv.getValue() != null)) && !ufv.isInvalid()) {
                        if (ufv.getValue() == null) {
                            // A throwaway value keyed by pId is refreshed from the database only
                            // to read its delete flag.
                            UserFieldValue tempUfv = new UserFieldValue(ufv.getPId());
                            DatabaseHelper.getHelper().getUserFieldValueDAO().refresh(tempUfv);
                            boolean isDeleted = tempUfv.isDelete();
                            if ((ufv.getName() != null) || (isDeleted)) {
                                value = ufv.getId();
                            } else continue;
                        } else {
                            value = ufv.getValue();
                        }
                    } else if (!ufv.isInvalid()) continue;
                    else if (ufv.getSpecialFormattedType() == UserField.SpecialFormattedFields.NONE) {
                        value = ufv.getId();
                    } else {
                        value = ufv.getValue();
                    }
                    if (value != null) {

                        UserFieldValueCollection ufValCollection = new UserFieldValueCollection();
                        ufValCollection.setUserFieldValue(new UserFieldValue(value));
                        ufValCollection.setEntry(entry);
                        ufValCollection.setLevel(ufv.getLevel());
                        DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().create(ufValCollection);
                    }
                }
            }

            //set entry amount
            entry.calculateAndSetAmount(listEntryValuesShow);
            // The amount is computed from the list after the rows are written. The operator id
            // from preferences becomes the last modifier and also fills a missing operator below.
            String operatorId = PreferenceMapper.getOperator(getActivity());
            entry.setLastModifiedBy(new Operator(operatorId));

			// An entry without a timekeeper, or with one that has no id, takes the timekeeper
			// stored in preferences.
			if (entry.getTimekeeper() == null || entry.getTimekeeper().getId() == null){
				String timekeeperId = PreferenceMapper.getTimekeeper(getActivity());
				entry.setTimekeeper(DatabaseHelper.getHelper().getTimekeeperDAO().getDataById(timekeeperId));
			}

			if (entry.getOperator() == null || entry.getOperator().getId() == null){
				Operator op = DatabaseHelper.getHelper().getOperatorDAO().getDataById(operatorId);
				entry.setOperator(op);
			}
			
			// In dual panel the narrative is read from the bundle's "narrative" key and copied in,
			// but only when present.
			if (isDualPanel()) {
				String narrative = getBundle().getString("narrative");
				if (narrative != null) {
					entry.setNarrative(narrative);
				}
			}
			
			//save entry						
			DatabaseHelper.getHelper().getEntryDAO().createOrUpdate(entry);
			// Refreshing after createOrUpdate makes the in-memory entry match the stored row.
			DatabaseHelper.getHelper().getEntryDAO().refresh(entry);
			
			getBundle().putString("select item", "-1");
	
			// With the entry removed from the bundle, getEntry returns null until another entry is
			// placed there.
			getBundle().remove(F_ENTRY_DATA);

            // Online saves start a sync at once. Offline saves only set the not-sent status
            // caption on the in-memory entry.
            if (ServiceManager.isExistConnection(getActivity())){
                syncEntries();
            } else {
                entry.setStatus(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_NOT_SENT_CAPTION));
            }
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
            setEnabledSaveIcon(true);
			return false;
		}

        setEnabledSaveIcon(true);
		TempClientMatterManager.getInstance().cleanTempClientsAndMatters();
		
		// The template is saved after the entry. A failure there is logged and the method still
		// returns true.
		if (asDefault){
			try {
				DatabaseHelper.getHelper().getEntryTemplateDAO().saveEntryAsTemplate(entry);
			} catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
			}
			Analytics.trackEntry("Save as default", null);
		}

		return true;
	}

    private void syncEntries(){
        isNeedUpdate = true;
        // isNeedUpdate is set first so the following service update reloads the entry. This
        // fragment is passed as the sync callback only in dual-panel mode.
        ServiceManager.synchronizeEntriesAndTemplates(getActivity().getApplicationContext(), isDualPanel() ? this : null, onSecviceExceptionListener, true);
    }

	@Override
	public void onPause() {
		this.resumed = false;
		super.onPause();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * The index is stored under "select item", the same key saveEntry sets to "-1".
	 */
	public static DetailEntryFragment newInstance(int index) {
        DetailEntryFragment f = new DetailEntryFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("select item", index);
        f.setArguments(args);

        return f;
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.entry_detail_fragment, container, false);
		initControls(view);
	    Utils.enableActionBarAddIcon(getActivity(), true);
	    // The gesture detector is fed from onTouch and drives row taps and swipe-clearing.
	    gDetector = new GestureDetector(getActivity(), this);  
	    backStackListener = getListener();
	    // Added here and removed in onDestroyView.
	    getFragmentManager().addOnBackStackChangedListener(backStackListener);
	    // The cached entry is cleared; initData in onResume reloads it from the bundle.
	    entry = null;		
	    if (container == null) {
            return null;
        }

        // A new entry in dual panel makes the home activity's detail container visible.
        if (isNewEntry && isDualPanel()) {
	        HomeActivity home = (HomeActivity) getActivity();
	        View detailfragment = home.findViewById(R.id.detailFragment);
	        detailfragment.setVisibility(View.VISIBLE);
	    }

        TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
        return view;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The instance, with its fields, is kept across configuration changes.
	    // onConfigurationChanged only re-lays out the panel and title.
	    setRetainInstance(true);
	}
	
	@Override
	public void onResume() {
        // The data is rebuilt before super.onResume. The view is then re-shown, undoing the hiding
        // done by the goto methods when an editor was placed over it.
        initData();
        getView().setVisibility(View.VISIBLE);
        getView().setEnabled(true);
		super.onResume();
		changeOrientationDesign(-1);

		// An entry flagged with the past-midnight parameter opens the intervals editor directly.
		if (resumed == false && getBundle().containsKey("old_entry_work_pastmidnight_param")){
			gotoInterval();
		}
		// On phones a resolved_entry flag saves the entry at once and closes the hosting activity.
		// The flag is removed first so this happens once.
		if (!UIUtils.isTablet(getActivity()) && entry != null && getBundle().containsKey("resolved_entry")){
			getBundle().remove("resolved_entry");
			saveEntry(false);
			getActivity().finish();
		}
	    this.resumed = true;
	}
	
	/**
	 * On every back-stack change, whatever DetailEntryFragment sits in the detail container is
	 * made visible and enabled again. This undoes the state the goto methods set before pushing an
	 * editor fragment over it.
	 */
	private FragmentManager.OnBackStackChangedListener getListener() {
		FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				FragmentManager manager = getFragmentManager();	
				if (manager != null){
					if(manager.findFragmentById(R.id.detailFragment) instanceof DetailEntryFragment){
						DetailEntryFragment currFrag = (DetailEntryFragment) manager.findFragmentById(R.id.detailFragment);
						currFrag.getView().setVisibility(View.VISIBLE);     
						currFrag.getView().setEnabled(true);                                        
					}
				}             
			}
		};
		return result;
	}
	
	public void refresh(){
		initData();
	}
	
	/**
	 * Reads the entry from the bundle on every call, caches it in the entry field and recomputes
	 * the static status flag. Row positions can therefore shift after any call.
	 */
	private Entry getEntry(){
        entry = getBundle().getParcelable(F_ENTRY_DATA);
        // EBilling status is shown only when the server supports it and the entry has one
        if (entry != null){
            mShowEbhStatus = ServerSettingsManager.isEbhEnabled() && !TextUtils.isEmpty(entry.getEBillingStatus());
        }
        return entry;
	}
	
	/**
	 * The adapter gets a copy of the list, so removing items from listEntryValuesShow needs a new
	 * adapter, which initData builds each time. The value objects inside are shared.
	 */
	private void setAdapter(){
		if(getActivity() != null){
			adapter = new UserFieldAdapter(getActivity(), new ArrayList<UserFieldValue>(listEntryValuesShow), entry, this, onUFChangeListener);
			lvUF.setAdapter(adapter);
		}
	}
	
	/**
	 * Only rows attached to the ListView are visited; rows scrolled off screen are not saved here.
	 */
	public void saveVisibleFieldsValue(){
		if (lvUF != null && lvUF.getChildCount() > 0){
			for(int i = 0; i < lvUF.getChildCount(); i++){
				View item = lvUF.getChildAt(i);
				if (item instanceof IUserFieldCell){
					((IUserFieldCell)item).saveValue();
				}
			}
		}		
	}
	
	private void initControls(View view){
		tvEntryTitle = (TextView)view.findViewById(R.id.tvCaption);
		tvEntryTitle.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.SELECT_CLIENT_CAPTION));

		detailpanel = (DetailBottomPanel) view.findViewById(R.id.detailBottomPanel);
		detailpanel.setOnClickDetailPanelTime(this);
		detailpanel.setOnClickDetailPanelDate(this);

		cbIsReleased = detailpanel.getCbDetailPanelReleased();
		lvUF = (ListView) view.findViewById(R.id.lvUserField);
		lvUF.setOnTouchListener(this);
		cbIsReleased.setOnCheckedChangeListener(onCheckedChangeListener);
		tvDetailBottomPanelConverted = (TextView)view.findViewById(R.id.tvDetailBottomPanelConverted);

        showOrHideCheckBoxReleased();
	}
	
	/**
	 * Only HomeActivity and DetailEntryFragmentActivity hosts expose the save icon; other hosts
	 * are left unchanged.
	 */
	private void setEnabledSaveIcon(boolean isEnabled){
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            HomeActivity home = (HomeActivity) getActivity();
            home.setEnabledSaveEntryIcon(isEnabled);
        }

        if (getActivity() != null && getActivity() instanceof DetailEntryFragmentActivity) {
            DetailEntryFragmentActivity df = (DetailEntryFragmentActivity) getActivity();
            df.setEnabledSaveEntryIcon(isEnabled);
        }
	}
	
	/**
	 * If the matter belongs to a different client than the entry (ids compared ignoring case), the
	 * matter and the entry's user-field collection are dropped. Example: client A with a matter of
	 * client B leaves the entry with client A and no matter.
	 */
	private void checkValidationData(){
	    if (entry!=null){
	        Matter matter = entry.getMatter();
		    Client client =  entry.getClientRef();
		    if (client != null && matter != null && matter.getClient() != null){
			    if (!client.getId().equalsIgnoreCase(matter.getClient().getId())){
				    entry.setMatter(null);
				    entry.setUserFieldValuesCollection(null);
			    }
		    }
		}
	}
	
	@Override
	public void refresh(boolean refreshUIOnly) {
		initData();
		super.refresh(refreshUIOnly);
	}
	
	/**
	 * Rebuilds every view from the bundle entry. Without an activity it does nothing. Without an
	 * entry it only cleans temporary clients and matters and leaves the views as they were.
	 */
	private void initData(){
		if (getActivity() != null){
			entry = getEntry();
			if (entry == null){
				entryChanged();
			} else {
				Entry bundleEntry = (Entry)getBundle().getParcelable(F_ENTRY_DATA);
				if (!entry.getId().equalsIgnoreCase(bundleEntry.getId())){
					entryChanged();
				}

		     	Client entryClient = entry.getClientRef();
		     	if (entryClient != null){
                    try {
                        // The client is refreshed from the database so the caption shows its
                        // stored name; a failure is logged and the current name is used.
                        DatabaseHelper.getHelper().getClientDAO().refresh(entryClient);
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }
                    setClientTitle(entryClient.getName());
                }

                checkValidationData();

                // setChecked triggers onCheckedChangeListener, but with the state equal to
                // isReleased neither of its branches acts.
                cbIsReleased.setChecked(entry.isReleased());
	
		        // The shared list is rebuilt before setAdapter, because the adapter takes a copy
		        // of it.
		        updateEntryValidationLists(entry);
		        
                setAdapter();

		        List<EntryInterval> intervals = null;
		        try {
		            intervals = DatabaseHelper.getHelper().getIntervalsDAO().getIntervals(entry, true);
		        } catch (SQLException e) {
		            Logger.getLogger().error(TAG, e);
		        }

                // The time shown combines the user-field values, the stored intervals and the
                // manual adjustment, with any unsaved adjustment in the bundle taking precedence.
                EntryInterval adj = getManualAdjustment();
                detailpanel.getTvDetailPanelTime().setText(DateUtil.longToTimeString(entry.calculateAmount(listEntryValuesShow, intervals,
                        adj)));

                detailpanel.getTvDetailPanelDate().setText(getDateToString(entry.getWorkdate()));

                detailpanel.setStatus(entry.getStatus());

                showOrHideCheckBoxReleased();
			}
		}
	}
	
	/**
	 * Prefers an unsaved adjustment in the bundle, then the stored one. It falls back to a
	 * zero-length interval, so callers never get null.
	 */
	private EntryInterval getManualAdjustment(){
		Entry entry = getBundle().getParcelable(F_ENTRY_DATA);
	    EntryInterval adj = null;
	    if (getBundle().containsKey("Adjustment")){
	        adj = getBundle().getParcelable("Adjustment");
	    } else {
	        try {
	            adj = DatabaseHelper.getHelper().getIntervalsDAO().getManualAdjustment(entry);
	        } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
	        }	        
	        if (adj == null){
	            adj = new EntryInterval(0L, 0L, false, entry);
	        }
	    }
	    return adj;
	}
	
	private void updateEntryValidationLists(Entry mEntry) {
		UserFieldValuesProcessor ufvp = new UserFieldValuesProcessor();
        // The processor receives the current list and returns its replacement, so the static
        // reference is swapped.
        listEntryValuesShow = ufvp.getEntryListsWithCodes(mEntry, listEntryValuesShow);
	}
	
	private void entryChanged(){
		TempClientMatterManager.getInstance().cleanTempClientsAndMatters();
	}
	
	private void setClientTitle(String clientname){
		// Marks the caption as a client name so translation updates do not overwrite it.
		captionChanged = true;
		tvEntryTitle.setText(clientname);
	}

	/**
	 * Maps a tapped row to its editor. Example with the status row shown: status 0, client 1,
	 * matter 2, user fields from 3, narrative after the last field. With it hidden every row is
	 * one lower.
	 */
	private void itemClick(int position) {

        // no need to check EBilling status value, but need to get correct position of controls
        if (entry == null || position < 0 || entry.isReleased() || position == getEbillingStatusPos()) return;

        // client field
        if (position == getClientPos()) {
            gotoClient();
            return;
        }

        // matter field
        if (position == getMatterPos()) {
            gotoMatter();
            return;
        }

        // narrative field
        if (listEntryValuesShow != null && 4 - (mShowEbhStatus ? 1 : 2) + listEntryValuesShow.size() == position) {
            gotoNarrative();
            return;
        }

        // userfields
        int ufPosition = position - (4 - (mShowEbhStatus ? 1 : 2));
        UserFieldValue value = adapter.getItem(ufPosition);
        if (value.getSpecialFormattedType() == UserField.SpecialFormattedFields.NONE) {
            getBundle().putInt(F_USERFIELD_POSITION, position - (4 - (mShowEbhStatus ? 1 : 2)));
            gotoUserfield();
        } else if (value.getSpecialFormattedType() == UserField.SpecialFormattedFields.DATEFIELD && !getBundle().containsKey(P_DATE_USERFIELD_POSITION)) {
            getBundle().putInt(P_DATE_USERFIELD_POSITION, position - (4 - (mShowEbhStatus ? 1 : 2)));
            changeDateFieldValueDialog(ufPosition);
        }
    }
	
	/**
	 * position is a user-field index. An out-of-range index, a null value or a non-date field
	 * opens nothing.
	 */
	private void changeDateFieldValueDialog(final int position){
		if (listEntryValuesShow == null || listEntryValuesShow.size() - 1 < position) return;
		
		UserFieldValue value = listEntryValuesShow.get(position);
		if (value == null) return;
		
		if (value.getSpecialFormattedType() == UserField.SpecialFormattedFields.DATEFIELD){
            String dateStr = value.getValue();

    		// Stored date values use the yyyy-MM-dd pattern, and a null value starts the picker on
    		// today.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    		if (dateStr == null) {
                Date now = DateUtil.getNow();
    			dateStr = sdf.format(now);
    		}
    		Date date;
    		try {
    			date = sdf.parse(dateStr);
    		} catch (ParseException e) {
                Logger.getLogger().error(TAG, e);
    			return;
    		}
    		
    		final ChangeDateView view = new ChangeDateView(getActivity(), null, date);
    		
    		changeDateDialog = new BaseDialogFragment(BaseAlertDialog.DialogType.BUTTON_TWO, view, TranslationsManager.getInstance().getTString(TranslationCaptions.CHANGE_DATE_DIALOG_MESSAGE), getActivity());
    		changeDateDialog.getBaseDialog().setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_SET_CAPTION), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				Date currentDate = view.getCurDate();
    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // The new value is written as yyyy-MM-dd in the zone it was parsed in.
    				String newValue = sdf.format(currentDate);
    				
					if (onUFChangeListener != null) {
						// The new text goes through the same listener the cells use, so it lands
						// in listEntryValuesShow; notifyDataSetChanged then redraws the row.
						onUFChangeListener.onChanged(position, newValue);
					}
					getBundle().remove("dateuserfieldposition");
					dialog.dismiss();
					adapter.notifyDataSetChanged();
					changeDateDialog = null;
    			}
    		});
    		changeDateDialog.getBaseDialog().setButton(DialogInterface.BUTTON_NEGATIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                	getBundle().remove(P_DATE_USERFIELD_POSITION);
                    dialog.dismiss();
                    changeDateDialog = null;
                }
            });
    		changeDateDialog.getBaseDialog().setOnCancelListener(new DialogInterface.OnCancelListener(){
            	public void onCancel(DialogInterface dialog){
            		getBundle().remove(P_DATE_USERFIELD_POSITION);
                    changeDateDialog = null;
            	}
            });
    		changeDateDialog.show(getFragmentManager(), null);
		}
	}
	
	/**
	 * In dual panel the editor is added over this fragment inside the detail container, and this
	 * view is hidden and disabled until the back-stack listener shows it again. The back-stack
	 * entry lets Back return here. On phones a separate activity opens.
	 */
	private void gotoUserfield(){
		if (isDualPanel()) {
			UserFieldListFragment fUF = new UserFieldListFragment();
			getView().setVisibility(View.INVISIBLE);     
			getView().setEnabled(false);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.detailFragment, fUF, "UserFieldListFragment");
			ft.addToBackStack(null);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), UserFieldListActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Same fragment-or-activity pattern as gotoUserfield, for the narrative editor.
	 */
	private void gotoNarrative(){
		if (isDualPanel()) {
			NarrativeFragment fNarrative = new NarrativeFragment();
			getView().setVisibility(View.INVISIBLE);     
			getView().setEnabled(false);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.detailFragment, fNarrative, "NarrativeFragment");
			ft.addToBackStack(null);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), NarrativeFragmentActivity.class);
			startActivity(intent);
		}
	}

    // Matter click action
	private void gotoMatter() {
		// Same pattern as gotoUserfield. On phones the entry's client id is passed along when a
		// client is set.
		if (isDualPanel()) {
			MatterFragment fMatter = new MatterFragment();

			getView().setVisibility(View.INVISIBLE);     
			getView().setEnabled(false);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.detailFragment, fMatter, "MatterFragment");
			ft.addToBackStack(null);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			Intent intent = new Intent();
			Client currentClient = null;
			if (entry != null) {
                currentClient = entry.getClientRef();
            }

			if (currentClient != null){
				intent.putExtra("clienttoid", currentClient.getId());
			}
			intent.setClass(getActivity(), MatterFragmentActivity.class);
			startActivity(intent);
		}
	}

    // Client click action
	private void gotoClient() {
        Logger.getLogger().debug(">> DetailEntryFragment, gotoClient()");

		if (isDualPanel()) {
			ClientFragment fClient = new ClientFragment();

			getView().setVisibility(View.INVISIBLE);     
			getView().setEnabled(false);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.detailFragment, fClient, "ClientFragment");
			ft.addToBackStack(null);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ClientFragmentActivity.class);
			startActivity(intent);
		}
        Logger.getLogger().debug("<< DetailEntryFragment, gotoClient()");
	}
	
	@Override
	public void onDestroy() {
		// Only the single-panel fragment resets the interval marker when destroyed.
		if (isDualPanel() == false){
			cancelAllChanges();
		}			
	 	super.onDestroy();
	}
	
	public void cancelAllChanges() {
		DetailEntryFragment.lastEntryIntervals = "-1";
	}
	
	/**
	 * Static marker shared by all instances; this class only ever sets it to "-1".
	 */
	public static String lastEntryIntervals = "-1";
	/**
	 * Same fragment-or-activity pattern as the other editors, but the intervals fragment is added
	 * without a tag.
	 */
	public void gotoInterval(){
		if (isDualPanel()) {

			EntryIntervalsFragment fIntervals = new EntryIntervalsFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			getView().setVisibility(View.INVISIBLE);     
			getView().setEnabled(false);
			ft.add(R.id.detailFragment, fIntervals);
			ft.addToBackStack(null);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), EntryIntervalsFragmentActivity.class);
			startActivity(intent);
		}
	}
	
	public void onClick(View v) {
		// Released entries ignore taps on the time and date panels.
		if (entry == null || entry.isReleased()) return;
		
		switch (v.getId()){
		case R.id.tvDetailPanelTime:
		case R.id.llDetailPanelTime:
			gotoInterval();
			break;
		case R.id.tvDetailPanelDate:
		case R.id.llDetailPanelDate:
		    Entry currentEntry = getEntry();
		    // The work date cannot be changed while the entry's timer runs.
		    if (currentEntry == null || currentEntry.isTimerRun()){
		        return;
		    }			
			changeEntryDate();
			break;
		}
	}
	
	public void saveEntryAsDefault(){
		saveEntry(true);
	}
	
	/**
	 * Formats as MM/dd/yyyy in the server's default time zone rather than the device's, so the day
	 * shown follows the server setting.
	 */
	private String getDateToString(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		sdf.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		return sdf.format(date);
	}	
	
	/**
	 * call and refresh captions when occured event OnTranslationsChanged.
	 */
	public void updateTranslation() {
		// Besides the base captions, this relabels the open date dialog's title and buttons and
		// the bottom panel. The title is reset only while no client name is shown.
		super.updateTranslation();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		if (changeDateDialog != null){
			changeDateDialog.seTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.CHANGE_DATE_DIALOG_MESSAGE));
			Button b = changeDateDialog.getBaseDialog().getButton(DialogInterface.BUTTON_POSITIVE);
			b.setText( TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_SET_CAPTION));
			b = changeDateDialog.getBaseDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
			b.setText( TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION));
		}
		if (detailpanel != null) {
			detailpanel.updateTranslations();
		}
		if (tvEntryTitle != null && captionChanged == false){
			tvEntryTitle.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.SELECT_CLIENT_CAPTION));
		}
	}
	
	/**
	 * Opens a date picker seeded with the work date, or now when unset. On Set the date is
	 * accepted only inside the server's day limits before and after today.
	 */
	private void changeEntryDate(){
		Date entryDate = getEntry().getWorkdate();
		if (entryDate == null){
			entryDate = new Date();
		}		
		final ChangeDateView view = new ChangeDateView(getActivity(), null, entryDate);
		
		changeDateDialog = new BaseDialogFragment(BaseAlertDialog.DialogType.BUTTON_TWO, view, TranslationsManager.getInstance().getTString(TranslationCaptions.CHANGE_DATE_DIALOG_MESSAGE), getActivity());
		changeDateDialog.getBaseDialog().setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_SET_CAPTION), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Date currentDate = view.getCurDate();

	            // Server day limits for how far after and before today a work date may fall.
	            int enfl = ServerSettingsManager.getCreateEntryAfterDayLimit();
	            int enpl = ServerSettingsManager.getCreateEntryBeforeDayLimit();
	            
				// Day-of-year arithmetic relies on Calendar's default lenient mode to roll into
				// the next or previous year. Example: today at day 100 with an after-limit of 7
				// and a before-limit of 30 gives a window from day 70 to day 107; day 360 plus 10
				// becomes day 5 of the next year in a 365-day year.
				Calendar current = Calendar.getInstance(Locale.US);
				current.setTimeInMillis(currentDate.getTime());

	            Calendar calendarFuture = Calendar.getInstance(Locale.US);
	            if(enfl == Integer.MAX_VALUE){
	            	calendarFuture.set(Calendar.DAY_OF_YEAR, enfl - 1);
	            }else{
			    	calendarFuture.set(Calendar.DAY_OF_YEAR, calendarFuture.get(Calendar.DAY_OF_YEAR) + enfl);
	            }
		    		
	            Calendar calendarPast = Calendar.getInstance(Locale.US);
	            if(enpl == Integer.MAX_VALUE){
	            	calendarPast.set(Calendar.DAY_OF_YEAR, -enpl + 1);
	            }else{
			    	calendarPast.set(Calendar.DAY_OF_YEAR, calendarPast.get(Calendar.DAY_OF_YEAR) - enpl);
	            }
	            
				// A date outside the window shows a toast and returns without changing the entry
				// or dismissing the dialog here.
				if (!Utils.isCalendarPeriodRange(calendarPast, calendarFuture, current)){
					Toast.makeText(getActivity(), TranslationsManager.getInstance().getTString(TranslationCaptions.ENTRY_DATE_NOT_IN_RANGE_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
					return;
				}
				
                Entry entry = getEntry();
				if (entry != null){
					entry.setWorkdate(currentDate);
	                detailpanel.getTvDetailPanelDate().setText(getDateToString(entry.getWorkdate()));
	                // The changed entry is stored back in the bundle, which every getEntry call
	                // reads.
	                getBundle().putParcelable(F_ENTRY_DATA, entry);
                }
                dialog.dismiss();
			}
		});
		changeDateDialog.getBaseDialog().setButton(DialogInterface.BUTTON_NEGATIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
		changeDateDialog.show(getFragmentManager(), null);
	}

	public boolean isNewEntry() {
		return isNewEntry;
	}

	/**
	 * onCreateView reads this flag, so it must be set before the view is created to reveal the
	 * detail container.
	 */
	public void setNewEntry(boolean isNewEntry) {
		this.isNewEntry = isNewEntry;
	}

	/**
	 * Refreshes the synced entry from the database. When it matches the entry shown, it replaces
	 * the bundle copy and, on the UI thread, clears the list fragment's needDetailRefresh flag. It
	 * then calls refresh(true), which runs initData.
	 */
	public void syncEntryCallback(Entry syncedEntry) {
		if (syncedEntry != null){
            try {
                DatabaseHelper.getHelper().getEntryDAO().refresh(syncedEntry);
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }
            Entry currentEntry = getEntry();
			if (currentEntry != null && syncedEntry.getId().equalsIgnoreCase(getEntry().getId())){
				getBundle().putParcelable(F_ENTRY_DATA, syncedEntry);	
				if (getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
                            if (getFragmentManager() != null) {
                                EntryFragmentList listFragment = (EntryFragmentList) getFragmentManager()
                                        .findFragmentByTag("EntryFragmentList");
                                if (listFragment != null) {
                                    listFragment.needDetailRefresh = false;
                                }
                            }
                            refresh(true);
						}
					});
				}
			}
		}
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	/**
	 * Removes the matter and the user-field values linked to its validation collection. Returns
	 * false when there was no matter, which onFling treats as nothing to redraw.
	 */
	private boolean clearMatter(Entry entry){
		Matter matter = entry == null ? null : entry.getMatter();
		if (matter != null) {
		    clearLinckedUserFields(matter.getUserFieldCollection());
			entry.setMatter(null);
			entry.setMatterId(null);
			return true;
		}
		return false;
	}
	
	/**
	 * Clearing the client also clears the values linked to the client and then the matter, with
	 * its own linked values. Returns false only when no client was set.
	 */
	private boolean clearClient(Entry entry){
		Client client = entry == null ? null : entry.getClientRef();
		if (client != null){			
		    clearLinckedUserFields(client.getUserFieldCollection());
			entry.setClient(null);
			entry.setClientId(null);
			clearMatter(entry);
			return true;
		}
		return false;
	}
	
    private void clearLinckedUserFields(List<Validation.UserFieldLevelCollection> ufCollection){
        if (listEntryValuesShow != null){
            // The processor returns a new list, which replaces the shared one; a null list is left
            // as is.
            listEntryValuesShow = UserFieldValuesProcessor.removeLinkedVeluesForClearedValidationCollection(listEntryValuesShow, ufCollection, entry);
        }
    }
	
	/**
	 * Only plain (NONE) fields are cleared: name, id and pId are nulled and the value is marked
	 * cleared. Special formatted fields are left as they are and false is returned.
	 */
	private boolean clearUserFieldValue(int position){
		UserFieldValue ufv;
		if (listEntryValuesShow != null) {
			ufv = listEntryValuesShow.get(position);
		} else {
			return false;
		}
		if(ufv.getSpecialFormattedType() == UserField.SpecialFormattedFields.NONE){
			String level = ufv.getLevel();
			int levelId = UserField.getLevelNumber(level);
			if(levelId == -1){
                if (ufv.getUserField() != null) {
                    level = ufv.getUserField().getLevel();
                    levelId = UserField.getLevelNumber(level);
                }
			}

			ufv.setName(null);
			ufv.setId(null);
			ufv.setpId(null);
			ufv.setCleared(true);			
			return true;
		}
		return false;
	}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Returning true even when nothing happens consumes the fling.
        if (entry == null || entry.isReleased() || adapter == null || lvUF == null || e1 == null || e2 == null) return true;

        // horizontal swipe clears the value of the row it started on
        if ((e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) || (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200)) {
            // The row is taken from where the swipe started, not where it ended.
            int position = lvUF.pointToPosition((int) e1.getX(), (int) e1.getY());
            // Rows at or before the status row are ignored. This includes -1, which
            // pointToPosition returns when no row is hit.
            if (position <= getEbillingStatusPos()) return true;
            if (position == getClientPos()) {
                if (!clearClient(entry)) return true;
            } else if (position == getMatterPos()) {
                if (!clearMatter(entry)) return true;
            } else {
                if (4 - (mShowEbhStatus ? 1 : 2) + listEntryValuesShow.size() == position) {
                    // An empty narrative has nothing to clear, so no redraw is done.
                    if (entry.getNarrative() == null || entry.getNarrative().equalsIgnoreCase("")) {
                        return true;
                    }
                    entry.setNarrative("");
                } else {
                    int ufposition = position - (4 - (mShowEbhStatus ? 1 : 2));
                    if (!clearUserFieldValue(ufposition)) return true;
                }
            }
            // The model was already changed above; initData redraws the list and recomputes the
            // time from it.
            initData();
        }
        return true;
    }

	public void onLongPress(MotionEvent e) {	
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * The tapped point is mapped to a row and handed to itemClick. Returning false leaves the
	 * event to the ListView as well.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		if(lvUF != null && adapter != null){
			lvUF.setPressed(true);
			int position = lvUF.pointToPosition((int) e.getX(), (int) e.getY());
			itemClick(position);
		}
		return false;
	}

    /**
     * Writes edited text into the shared list by user-field index. Negative or out-of-range
     * indexes are ignored.
     */
    private IUserFieldCell.OnUserFieldChangedListener onUFChangeListener = new IUserFieldCell.OnUserFieldChangedListener() {
        public void onChanged(int position, String value) {
            if (position >= 0) {
                if (listEntryValuesShow != null && listEntryValuesShow.size() > position) {
                    UserFieldValue ufv = listEntryValuesShow.get(position);
                    ufv.setValue(value);
                }
            }
        }

        @Override
        public void onChangeFocus(int position, View focusedView) {
            EntryFragmentList listFragment = (EntryFragmentList) getFragmentManager().findFragmentByTag(
                    "EntryFragmentList");
            if (listFragment != null){
                listFragment.setProgresBarVisible(View.VISIBLE);
                listFragment.setProgresBarVisible(View.GONE);
            }
        }
    };

    /**
     * Keeps the released flag in step with the check box. Converted entries and a missing entry
     * are ignored. Because the entry changes only when the box state differs from isReleased, the
     * setChecked calls below re-enter this listener without effect.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(
                android.widget.CompoundButton buttonView, boolean isChecked) {
            final Entry entry = getEntry();

        	if (entry == null || entry.isConverted()){
        		return;
        	}

            if (entry.isReleased() && !isChecked) {
                // When the server forbids unreleasing, the box is checked again and a warning is
                // shown instead.
                if (!ServerSettingsManager.isNoUnrelease()) {
                    // Unreleasing resets the realized date to the default date.
                    entry.setRealizedDate(DateUtil.getDefaultDate());
                	if (isChecked != entry.isReleased()){
                		entry.setReleased(false);
                		Analytics.trackEntry("Mark Entry", "Unreleased" );
                	}
                } else {
                	cbIsReleased.setChecked(true);
    		    	BaseDialogFragment dialog = new BaseDialogFragment(Utils.getDialogWarning(
				                    TranslationsManager.getInstance().getTString(TranslationCaptions.WARNING_DIALOG_MESSAGE_CAPTION),
                                    TranslationsManager.getInstance().getTString(TranslationCaptions.NOUNRELEASE_WARNING_MESSAGE),
                                    getActivity()));
		    	dialog.show(getActivity().getSupportFragmentManager(), null);
				}
            } else if (entry.isReleased() != isChecked) {
            	// Releasing is allowed only when the work date passes Utils.isReleaseAllowed;
            	// otherwise the box is unchecked again and a warning is shown.
            	if (Utils.isReleaseAllowed(entry.getWorkdate())){
                	if (isChecked != entry.isReleased()){
                		entry.setReleased(isChecked);
                		Analytics.trackEntry("Mark Entry", isChecked ? "Released" : "Unreleased" );
                	}
            	} else {
            		cbIsReleased.setChecked(false);
    		    	BaseDialogFragment dialog = new BaseDialogFragment(Utils.getDialogWarning(
				                    TranslationsManager.getInstance().getTString(TranslationCaptions.INCORRECT_DATE_DIALOG_MESSAGE),
                                    TranslationsManager.getInstance().getTString(TranslationCaptions.ENTRY_RELEASED_PERIOD_ERROR_MESSAGE),
                                    getActivity()));	
		    	dialog.show(getActivity().getSupportFragmentManager(), null);
            	}
            }
        }
    };

    /**
     * Service errors raised during the sync are handed to AccountManager.
     */
    private ServiceException.OnServiceException onSecviceExceptionListener = new ServiceException.OnServiceException() {
        @Override
        public void onException(ServiceException ex) {
            AccountManager.getManager().processServerEvent(ex);
        }        
    };

    /**
     * Feeds the gesture detector and returns false, so the ListView still scrolls and handles its
     * own touches.
     */
    public boolean onTouch(View view, MotionEvent event) {

        if (gDetector != null) {
            gDetector.onTouchEvent(event);
        }
        return false;
    }

    /**
     * With the status row shown: status 0, client 1, matter 2. Hidden: status -1 (no row), client
     * 0, matter 1.
     */
    public int getEbillingStatusPos() {

        return 0 - (mShowEbhStatus ? 0 : 1);
    }

    public int getClientPos() {

        return 1 - (mShowEbhStatus ? 0 : 1);
    }

    public int getMatterPos() {

        return 2 - (mShowEbhStatus ? 0 : 1);
    }

    public boolean showEbhStatus() { return mShowEbhStatus; }
}
