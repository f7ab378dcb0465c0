/*
 * Shows the narrative records stored in the local database as a list, filters them by the text in
 * the search field, and can run an online search whose results are read back from the database
 * when it finishes. Tapping a row does one of two things. It either stores the row's id in the
 * shared bundle and opens or returns to the code editor, or, when isUseNarrativeInDetail is set,
 * stores the row's cleaned note text and closes the picker. A long press or a checked box opens an
 * action mode offering edit and delete. The long-click listener, the checkbox listener, the
 * action-mode callback and cancelEditMode coordinate through the shared fields isEditMode,
 * isEditModeContextual, lastPid and lastIndex. A delete marks records as deleted and
 * unsynchronized, then starts a narrative sync.
 */
package com.pelvalix.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.adapters.EntryAdapter;
import com.pelvalix.adapters.NarrativeAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.NarrativeCodeAddOrEdit;
import com.pelvalix.app.phone.activity.NarrativeEditListFragmentActivty;
import com.pelvalix.app.phone.activity.NarrativeListFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Narrative;
import com.pelvalix.entities.SearchValidation;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.DetailHeader;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the find button and as the edit-mode target that the checkbox
 * listener and the action-mode callback start and stop.
 */
public class NarrativeListFragment extends BaseFragment implements EntryAdapter.IEditMode, View.OnClickListener {
    private Button btnFind;
    private EditText edFind;
    private NarrativeAdapter narrativeAdapter = null;
    private ListView lvNarrative = null;
    /**
     * Holds the online search task while it runs and is set back to null in onPostExecute, so taps
     * made during a search start no second request.
     */
    private SearchData narrativeSearcher = null;
    private String searchValue = null;
    private ActionMode mMode;
    private DetailHeader headerView;
    /**
     * Field keys for the two server queries; both queries carry the same search text.
     */
    private final String FIELDKEY_NC = "nc";
    private final String FIELDKEY_PNC = "pnc";
    /**
     * isEditMode is true while an action mode is open. isEditModeContextual tells a mode opened by
     * a long press on one row (true) from one opened by checkboxes (false).
     */
    private boolean isEditMode = false;
    private boolean isEditModeContextual = false;
    /**
     * Primary id of the last long-pressed row, the target of single edit and delete.
     * cancelEditMode does not clear it, so a checkbox-opened mode also checks delete availability
     * against it.
     */
    private String lastPid = null;
    /**
     * First visible list position, saved before the adapter is rebuilt and restored afterwards so
     * the list keeps its scroll position.
     */
    private int lastIndex = 0;
    public static final String TAG="NarrativeListFragment";
    private List<Narrative> listNarrative;
    private TextView tvNarrativeListCaption = null;

    /**
     * Bundle key under which the chosen narrative's note text is handed back in detail mode.
     */
    public static final String F_NARRATIVE = "narrative_text";
    /**
     * Static, so its value is shared by every instance of this fragment; it decides whether a row
     * tap returns note text or opens the code for editing.
     */
    public static boolean isUseNarrativeInDetail = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.narrative_fragment_list, container, false);

        // With no container the fragment returns no view, and initConterols and the translation
        // listener registration are skipped.
        if (container == null) {
            return null;
        }

        initConterols(view);

        Utils.enableActionBarAddIcon(getActivity(), true);
        // Paired with the removal in onDestroyView, so translation callbacks stop once the view is
        // gone.
        TranslationsManager.getInstance().addOnTranslationsChangedListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void updateTranslation() {
        // Each view is null-checked because a translation change can arrive before the views
        // exist; the adapter is notified so its rows redraw their captions.
        super.updateTranslation();

        if (narrativeAdapter != null) {
            narrativeAdapter.notifyDataSetChanged();
        }

        if (tvNarrativeListCaption != null) {
            tvNarrativeListCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_LIST_CAPTION));
        }

        if (headerView != null) {
            headerView.getTvCaption().setText(
                    TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_CODE_CAPTION));
            headerView.getTvCaptionConst().setText(
                    TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_CODES_CAPTION));
        }
        // The action-mode menu exists only while a mode is open, so its titles are updated
        // separately.
        if (editActionMode != null) {
            editActionMode.updateTranslations();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        changeOrientationDesign(newConfig.orientation);
    }

    private void changeOrientationDesign(int orientation) {

        // -1 is the sentinel onResume passes to mean "read the orientation from the current
        // configuration".
        if (orientation == -1) {
            orientation = getResources().getConfiguration().orientation;
        }

        if (headerView != null) {

            // Text size comes from a dimension resource, which Android resolves for the current
            // configuration, so the header follows rotation.
            float dimenValueTextSize = Utils.getDimen(getResources(), R.dimen.entrylist_header_period_textsize);

            headerView.getTvCaption().setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenValueTextSize);
            headerView.getTvCaptionConst().setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenValueTextSize);
        }
    }

    // Only narratives from the current timekeeper's (or operator's) list may be deleted
    private boolean isEnabledEdit(Narrative item) {
        // A null item counts as editable. Otherwise the row's list owner must match, ignoring
        // case, the timekeeper when the server setting isTkNarrCodes is on, and the operator when
        // it is off. For example, timekeeper "tk1" with list "TK1" gives true, while a null list
        // gives false because equalsIgnoreCase(null) is false.
        return item == null || (ServerSettingsManager.isTkNarrCodes() ? (PreferenceMapper.getTimekeeper(getActivity()).equalsIgnoreCase(
                item.getList()) && item.getList() != null) : (PreferenceMapper.getOperator(getActivity()).equalsIgnoreCase(
                item.getList()) && item.getList() != null));
    }

    @Override
    public void onResume() {
        super.onResume();

        changeOrientationDesign(-1);
        // Reloads from the database on every resume, so changes made in the editor activity appear
        // when the user returns.
        refresh(false);
    }

    @Override
    public void onPause() {
        Utils.setFocus(edFind, getActivity());
        super.onPause();
    }

    @Override
    public void refresh(boolean refreshUIOnly) {
        setAdapter();
    }

    private void setAdapter() {
        try {
            // If the query throws, the error is logged and the previous listNarrative is kept, so
            // the list shows the last loaded data.
            listNarrative = DatabaseHelper.getHelper().getNarrativeDAO().getAll();
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        if (listNarrative != null) {
            // Only the single-panel cell type gets the checkbox listener, so multi-select edit
            // mode exists only on phones; the long-press mode works in both layouts.
            if(isDualPanel()){
                narrativeAdapter = new NarrativeAdapter(getSherlockActivity(), listNarrative, NarrativeAdapter.NarrativeCellType.NARRATIVE_DETAIL, onlineListener, false);
            }else{
                narrativeAdapter = new NarrativeAdapter(getSherlockActivity(), listNarrative, NarrativeAdapter.NarrativeCellType.NARRATIVE_CODE_LIST, onlineListener, true);
                narrativeAdapter.setOnCheckedChangeListener(onCheckedChangedListener);
            }
            
            // A new adapter starts unfiltered, which is why callers run doFilter after setAdapter.
            lvNarrative.setAdapter(narrativeAdapter);
            
            lvNarrative.setOnItemLongClickListener(onItemLongClickListener);
            
            
        }
    }

    private AdapterView.OnItemLongClickListener onItemLongClickListener  = new AdapterView.OnItemLongClickListener(){

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            
            boolean isLongClickHandled=true;
            // Marks the pressed row as checked before the contextual action mode opens.
            lvNarrative.setItemChecked(position, true);

            Narrative narrative = narrativeAdapter.getItem(position);
            String nid = narrative.getPrimaryId();
            if (nid != null) {
                lastPid = nid;
                isEditMode = true;
                isEditModeContextual = true;
                startEditMode(true);
            }
            else{
                // A row without a primary id opens no mode, and returning false leaves the long
                // press unconsumed.
                isLongClickHandled=false;
            }
            return isLongClickHandled; 
        }

    };
    
    private NarrativeAdapter.OnCheckedChangeListener onCheckedChangedListener = new NarrativeAdapter.OnCheckedChangeListener(){

        @Override
        public void OnChange(boolean hasAnyCheckedItems) {

            // A checkbox change during a contextual mode drops that mode's flag, so the branch
            // below opens a checkbox-driven mode in its place. Checking a first box with no mode
            // open starts a non-contextual mode. Later boxes change nothing. Unchecking the last
            // box stops the mode.
            if (isEditModeContextual) {
                isEditMode = false;
            }

            if (hasAnyCheckedItems) {
                if (!isEditMode) {
                    startEditMode(false);
                    isEditMode = true;
                    isEditModeContextual = false;
                }
            } else {
                if (isEditMode) {
                    stopEditMode();
                    isEditMode = false;
                    isEditModeContextual = false;
                }
            }
            
        }
        
    };
    
    private View.OnClickListener onlineListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The search rebuilds the adapter, so any open edit mode and its selections are
            // cleared first.
            cancelEditMode(true);
            searchNarrativeOnline();

        }
    };

    @SuppressLint("NewApi")
    private void searchNarrativeOnline() {

        // Starts a search only when none is running; a cancelled task may be replaced.
        if (narrativeSearcher == null || narrativeSearcher.isCancelled()) {

            searchValue = edFind.getText().toString();

            SearchValidation search_nc = new SearchValidation();
            search_nc.setFieldkey(FIELDKEY_NC);
            search_nc.setContains(searchValue);

            SearchValidation search_pnc = new SearchValidation();
            search_pnc.setFieldkey(FIELDKEY_PNC);
            search_pnc.setContains(searchValue);

            List<SearchValidation> list = new ArrayList<SearchValidation>();
            // The "pnc" query is added before the "nc" query, and both carry the same search text.
            list.add(search_pnc);
            list.add(search_nc);

            narrativeSearcher = new SearchData();
            narrativeSearcher.execute(list);
            // Recorded so the analytics event sent on row selection reports that an online search
            // was used.
            selectionMode = "Online search";
        }
    }

    private class SearchData extends AsyncTask<List<SearchValidation>, Void, Void> {

        @Override
        protected void onPreExecute() {

            // Turns on the refresh indicator of whichever host activity the panel layout implies;
            // any other host type shows no indicator.
            if (getActivity() != null) {
                if(isDualPanel()){
                    if (getActivity() instanceof HomeActivity) {
                        ((HomeActivity) getActivity()).setRefreshActionButtonState(true);
                    }
                }else{
                    if (getActivity() instanceof NarrativeListFragmentActivity) {
                        ((BaseActivity) getActivity()).setRefreshActionButtonState(true,((NarrativeListFragmentActivity) getActivity()).menuActivity);
                    }
                }
               
            }
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(List<SearchValidation>... params) {

            // Only the first list passed to execute is used.
            List<SearchValidation> listSearch = params[0];
            try {

                // The task returns nothing; onPostExecute reloads the list from the database
                // instead of using a result.
                ServiceManager.searchValidation(getActivity(), listSearch);

            } catch (ServiceException e) {
                // Service errors go to the account manager, and the task still finishes and
                // reloads the list.
                AccountManager.getManager().processServerEvent(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment was detached during the search, the UI is left untouched, but the
            // task reference is still cleared below.
            if (getActivity() != null) {
                setAdapter();
                doFilter(edFind.getText().toString());
                if(isDualPanel()){
                    if (getActivity() instanceof HomeActivity) {
                        ((HomeActivity) getActivity()).setRefreshActionButtonState(false);
                    }
                }else{
                    if (getActivity() instanceof NarrativeListFragmentActivity) {
                        ((BaseActivity) getActivity()).setRefreshActionButtonState(false,((NarrativeListFragmentActivity) getActivity()).menuActivity);
                    }
                }
            }
            super.onPostExecute(result);
            narrativeSearcher = null;
        }
    }

    private Entry getEntry() {
        // The dual-panel layout expects an Entry parcel under "entry_data" in the shared bundle,
        // used for the client name in the header.
        return getBundle().getParcelable("entry_data");
    }

    private void doFilter(String val) {
        // The branch tests the field's text, not val: when the field is empty the filter is
        // cleared whatever val holds. Every caller passes the field's text.
        if (!edFind.getText().toString().isEmpty()) {
            narrativeAdapter.getFilter().filter(val);
        } else {
            // empty text clears the filter
            narrativeAdapter.getFilter().filter("");
        }
    }
   
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {

            // getItemAtPosition reads through the adapter, so the position refers to the filtered
            // rows.
            Narrative narrative = (Narrative)adapter.getItemAtPosition(position);
            Analytics.trackEntry("Select Narrative", selectionMode );
            
            // Edit mode stores the row id under "narrative_code_id". Dual panel pops back to the
            // previous fragment; single panel opens the add/edit activity.
            if(isUseNarrativeInDetail == false){
                if(isDualPanel()) {    
                    getBundle().putString("narrative_code_id", narrative.getPrimaryId());
                    getFragmentManager().popBackStack();
                } else {           
                    getBundle().putString("narrative_code_id", narrative.getPrimaryId());
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), NarrativeCodeAddOrEdit.class);
                    startActivity(intent);
                }
            } else {
                
                String note = narrative.getNote();

                if (note != null) {
                    // Any case of "<br>" becomes a newline. When returns are not allowed, each
                    // "\r\n", "\r" or "\n" then becomes one space. For example,
                    // "Call<BR>client\r\nre fees" becomes "Call\nclient\nre fees", then "Call
                    // client re fees".
                    note = note.replaceAll("(?i)<br>", "\n");

                    if (!ServerSettingsManager.allowReturns()) {
                        note = note.replaceAll("\\r\\n|\\r|\\n", " ");
                    }
                }

                getBundle().putString(F_NARRATIVE, note);

                if (isDualPanel()) {
                    getFragmentManager().popBackStack();
                } else {
                    // In single panel the hosting activity is also finished, so control returns to
                    // the screen that opened the picker.
                    getFragmentManager().popBackStack();
                    getActivity().finish();
                }
            }
        }
    };

	/**
	 * Takes the values "Without searching", "Local search" and "Online search". Once "Online
	 * search" is set, local filtering does not overwrite it, and this class never resets it.
	 */
	private String selectionMode = "Without searching";

    private void initConterols(View view) {

        tvNarrativeListCaption = (TextView) view.findViewById(R.id.tvNarrativeListCaption);
        // Sets the caption at creation; updateTranslation keeps it current afterwards.
        tvNarrativeListCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_LIST_CAPTION));

        lvNarrative = (ListView) view.findViewById(R.id.lvNarrative);
        lvNarrative.setOnItemClickListener(listener);
        headerView = (DetailHeader) view.findViewById(R.id.detalHeader);
        TextView tvCaptoion = headerView.getTvCaption();

        btnFind = (Button) view.findViewById(R.id.btnFind);
        btnFind.setOnClickListener(this);

        headerView.getTvCaption().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_CODE_CAPTION));
        headerView.getTvCaptionConst().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_CODES_CAPTION));

        // The client name or a blank replaces the translated caption set just above, until the
        // next translation update sets it again.
        if (isDualPanel()) {
            Client client = getEntry().getClientRef();
            if (client != null && client.getName() != null) {
                tvCaptoion.setText(client.getName());
            } else {
                tvCaptoion.setText("");
            }
        } else {
            tvCaptoion.setText("");
        }

        edFind = (EditText) view.findViewById(R.id.edNarrative);

        Utils.setFocus(edFind, getActivity());

        // Every callback is empty, so typing alone never filters; filtering runs only on the
        // keyboard's Done action or the find button.
        edFind.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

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

                // searchValue follows the field on every editor action, but the list is filtered
                // only for IME_ACTION_DONE.
                searchValue = v.getText().toString();

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    doFilter(v.getText().toString());
                    if(!selectionMode.equalsIgnoreCase("Online search")){
                        selectionMode = "Local search";
                    }
                }

                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });
    }

    @Override
    public void startEditMode(boolean contextual) {

        // A new callback is created for each mode so its menu matches the contextual flag.
        isEditModeContextual = contextual;
        
        editActionMode = new EditActionMode(contextual);
        mMode = getSherlockActivity().startActionMode(editActionMode);  

    }
    
    @Override
    public void stopEditMode() {
        // A contextual mode clears selections on exit; a checkbox-driven mode passes false.
        if (!isEditModeContextual) {
            cancelEditMode(false);
        } else {
            cancelEditMode(true);
        }
    }

    /**
     * Runs in order: clear selections, rebuild the adapter from the database, reapply the filter,
     * restore the scroll position, then close the mode.
     */
    public void cancelEditMode(boolean removeSelections) {

        if (removeSelections && narrativeAdapter != null && narrativeAdapter.hasSelections()) {
            narrativeAdapter.unselectAll();
        }

        setAdapter();
        doFilter(edFind.getText().toString());

        lvNarrative.setSelection(lastIndex);

        // If finish() calls back into onDestroyActionMode, that callback clears mMode first, so
        // the nested cancelEditMode does not finish the mode a second time.
        if (mMode != null) {
            mMode.finish();
            mMode = null;            
            editActionMode = null;
        }
        isEditMode = false;
        isEditModeContextual = false;
    }

    @Override
    public void onDestroy() {

        // Closes any open action mode and removes "from_menu" from the shared bundle before the
        // fragment is destroyed.
        cancelEditMode(false);

        getBundle().remove("from_menu");

        super.onDestroy();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnFind:

                // Leaves edit mode before the list is rebuilt, then reloads from the database and
                // applies the current text as a local filter.
                if (isEditMode) {
                    cancelEditMode(true);
                }
                setAdapter();
                doFilter(edFind.getText().toString());
                narrativeAdapter.notifyDataSetInvalidated();
                if(!selectionMode.equalsIgnoreCase("Online search")){
                    selectionMode = "Local search";
                }

                break;
        }
    }
    private EditActionMode editActionMode = null;
    private final class EditActionMode implements ActionMode.Callback { 
        /**
         * Menu item ids; GROUP_ITEM (0) serves as both group id and sort order.
         */
        private int EDIT_ITEM = 1;
        private int DELETE_ITEM = 2;
        private int GROUP_ITEM = 0;
        private boolean contextual = false;
        
        Menu actionModeMenu = null;

        public EditActionMode() {

        }

        public EditActionMode(boolean contextual) {
            this.contextual = contextual;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so updateTranslations can retitle the items while the mode is open.
            actionModeMenu = menu;

            Narrative narrative = null;
            // Builds a Narrative from lastPid and fills it from the database. With no lastPid it
            // stays null, and isEnabledEdit then allows delete.
            if(lastPid != null){
                narrative = new Narrative(lastPid);
                try {
                    DatabaseHelper.getHelper().getNarrativeDAO().refresh(narrative);
                } catch (SQLException e) {
                    Logger.getLogger().error(TAG, e);
                }
            }
            
            
            if (contextual) {

                if (isEnabledEdit(narrative)) {
                    // setShowAsAction(1) is SHOW_AS_ACTION_IF_ROOM. Delete appears only for
                    // narratives the current timekeeper or operator owns.
                    menu.add(GROUP_ITEM, DELETE_ITEM, GROUP_ITEM, TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_DELETE)).setIcon(R.drawable.edit_delete).setShowAsAction(1);
                }
                
                menu.add(GROUP_ITEM, EDIT_ITEM, GROUP_ITEM, TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_EDIT)).setIcon(android.R.drawable.ic_menu_edit).setShowAsAction(1);

            } else {
                if (isEnabledEdit(narrative)) {
                    menu.add(GROUP_ITEM, DELETE_ITEM, GROUP_ITEM, TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_DELETE)).setIcon(R.drawable.edit_delete).setShowAsAction(1);
                }
            }
            return true;
        }


        /**
         * Matches items by id and resets their titles in the current language.
         */
        public void updateTranslations() {
            
            if(actionModeMenu != null){
                
                for(int i = 0 ; i < actionModeMenu.size(); i++){
                    
                    MenuItem item = actionModeMenu.getItem(i);
                    
                    if(item.getItemId() == EDIT_ITEM){
                        item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_EDIT));
                    }else if(item.getItemId() == DELETE_ITEM){
                        item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_DELETE));
                    }
                    
                }
                
            }
        
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is not changed after onCreateActionMode builds it.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean isActionEnabled = false;
            
            if (item.getItemId() == DELETE_ITEM) {

                // A contextual delete acts on lastPid alone; a checkbox delete acts on every
                // checked row.
                if (contextual) {
                    if (lastPid != null) {

                        lastIndex = lvNarrative.getFirstVisiblePosition();
                        deleteSelectedNarrative(lastPid);

                        cancelEditMode(true);

                        lvNarrative.setSelection(lastIndex);
                    }
                } else {
                    lastIndex = lvNarrative.getFirstVisiblePosition();
                    deleteSelectedNarretives();
                    cancelEditMode(true);
                    lvNarrative.setSelection(lastIndex);
                }
                
                Analytics.trackEntry("Narrative Codes", "Delete" );
                
                isActionEnabled = true;

            } else if (item.getItemId() == EDIT_ITEM) {
                if (lastPid != null) {

                    lastIndex = lvNarrative.getFirstVisiblePosition();

                    // Opens the editor, then closes the mode by hand and resets the flags.
                    editSelectedNarrative(lastPid);

                    if (mMode != null) {
                        mMode.finish();
                        mMode = null;
                        editActionMode = null;
                    }
                    isEditMode = false;
                    isEditModeContextual = false;

                    lvNarrative.setSelection(lastIndex);
                }

                isActionEnabled = true;
            }

            // True only for the delete and edit items, which marks the click as handled.
            return isActionEnabled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs when the mode closes by any route; the references are cleared before
            // stopEditMode so a nested cancelEditMode does not finish the mode again.
            if (narrativeAdapter != null) {
                mMode = null;     
                editActionMode = null;
                lastIndex = lvNarrative.getFirstVisiblePosition();
                stopEditMode();
                lvNarrative.setSelection(lastIndex);
            }

        }
    }

    private void deleteSelectedNarretives() {

        if (narrativeAdapter != null) {
            // The returned values are used as adapter positions.
            ArrayList<Integer> selectedList = narrativeAdapter.getSelectedItemsId();
            if (selectedList != null) {
                try {
                    Narrative narrative = null;

                    for (int position : selectedList) {
                        narrative = narrativeAdapter.getItem(position);

                        if (narrative != null) {
                            // Each row is reread by id so the update works on the stored record,
                            // and rows the user does not own are skipped.
                            narrative = DatabaseHelper.getHelper().getNarrativeDAO().getDataById(narrative.getPrimaryId());
                            if (!isEnabledEdit(narrative)) {
                                continue;
                            }
                            // A soft delete: the record is flagged deleted and unsynchronized, to
                            // be removed by the following sync.
                            narrative.setSynchronized(false);
                            narrative.setDelete(true);
                            DatabaseHelper.getHelper().getNarrativeDAO().update(narrative);
                        }
                    }

                } catch (SQLException e) {
                    // An SQLException ends the loop at that row; rows already updated stay marked,
                    // and the sync below still runs.
                    Logger.getLogger().error(TAG, e);
                }

                // One sync is started after all checked rows are processed.
                Utils.doSyncNarrative(new ServiceException.OnServiceException() {

                    @Override
                    public void onException(ServiceException ex) {
                        AccountManager.getManager().processServerEvent(ex);
                    }
                }, getActivity());
            }
        }

    }

    private void deleteSelectedNarrative(String nid) {
        try {
            Narrative narrative = DatabaseHelper.getHelper().getNarrativeDAO().getDataById(nid);
            if (narrative != null) {
                if (ServerSettingsManager.isTkNarrCodes()) {
                    // Same ownership rule as isEnabledEdit; a record owned by someone else is left
                    // unchanged.
                    if (PreferenceMapper.getTimekeeper(getActivity()).equalsIgnoreCase(narrative.getList()) && narrative.getList() != null) {
                        narrative.setSynchronized(false);
                        narrative.setDelete(true);
                        DatabaseHelper.getHelper().getNarrativeDAO().update(narrative);
                    }
                } else {
                    if (PreferenceMapper.getOperator(getActivity()).equalsIgnoreCase(narrative.getList()) && narrative.getList() != null) {
                        narrative.setSynchronized(false);
                        narrative.setDelete(true);
                        DatabaseHelper.getHelper().getNarrativeDAO().update(narrative);
                    }
                }

                // The sync starts whenever the record exists, even if it was not marked.
                Utils.doSyncNarrative(new ServiceException.OnServiceException() {

                    @Override
                    public void onException(ServiceException ex) {
                        AccountManager.getManager().processServerEvent(ex);
                    }
                }, getActivity());

            }

        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }

        // Leaves edit mode and reloads, so the deleted row drops out of the list.
        cancelEditMode(true);
        setAdapter();
    }

    private void editSelectedNarrative(String nid) {

        // Dual panel passes the id as "edited_narrative_id" to the edit-list activity; single
        // panel uses "narrative_code_id", the key a row tap also sets, and opens the add/edit
        // activity.
        if (isDualPanel()) {
            getBundle().putString("edited_narrative_id", nid);

            Intent intent = new Intent();
            intent.setClass(getActivity(), NarrativeEditListFragmentActivty.class);
            startActivity(intent);
        } else {

            getBundle().putString("narrative_code_id", nid);
            Intent i = new Intent(getActivity(), NarrativeCodeAddOrEdit.class);
            startActivity(i);
        }
    }

}
