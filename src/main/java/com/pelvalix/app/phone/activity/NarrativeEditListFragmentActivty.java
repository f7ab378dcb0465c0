/*
 * Master-detail editor for narrative codes. The list fragment loads every narrative from the
 * database into lvNarrative. Picking a row, or choosing the add menu item, swaps in a detail
 * fragment bound to curNarrative. Save copies the editor's values into curNarrative, writes the
 * record, starts a narrative sync and reloads the list. Checking rows starts an action mode whose
 * delete marks the selected records as deleted. Both save and delete act only on records whose
 * list field matches the current owner id, case-insensitively. That owner is the timekeeper when
 * ServerSettingsManager.isTkNarrCodes() is true, otherwise the operator. Both inner fragments read
 * and write the activity's fields directly.
 */
package com.pelvalix.app.phone.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.adapters.EntryAdapter;
import com.pelvalix.adapters.NarrativeAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Narrative;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.fragments.BaseFragment;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.NarrativeCode;
import com.pelvalix.webservice.ServiceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NarrativeEditListFragmentActivty extends BaseActivity implements EntryAdapter.IEditMode{ 
	
	private static final String TAG = "NarrativeCodeEditList";
	/**
	 * Set to true in the shared bundle when the user leaves with the back key.
	 */
	public static final String F_IS_NARRATIVE_BACK = "is_narrative_back";
	/**
	 * Read once in onCreate and then removed from the bundle, so a later visit does not reselect
	 * the same narrative.
	 */
	public static final String F_EDITED_NARRATIVE_ID = "edited_narrative_id";
	private ActionMode mMode;
	private ListView lvNarrative = null;
	private List<Narrative> listNarratives = null;
	private NarrativeAdapter adapter = null;
	/**
	 * The record the detail editor shows and that save writes. showDetail sets it to a list row;
	 * the add item sets it to a new Narrative.
	 */
	private Narrative  curNarrative = null;
	/**
	 * Read by NarrativeCodeFragment.onCreateView to choose between the add and edit layouts, so it
	 * must be set before that fragment's transaction is committed.
	 */
	private boolean isNew = false;
	/**
	 * True while the checkbox listener has an action mode open; it stops further selection changes
	 * from starting a second one.
	 */
	private boolean isEditMode = false;
	/**
	 * Primary id that setAdapter reselects after a reload; save and delete clear it.
	 */
	private String editedId = null;
	private EditActionMode actionMode = null;
	private Operator operator;
	private Timekeeper timekeeper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getBaseActionBar().setDisplayHomeAsUpEnabled(true);
		
		this.setContentView(R.layout.narrative_code_edit);
	    
		NarrativeCodeListFragment listFragment = new NarrativeCodeListFragment();
	    getSupportFragmentManager().beginTransaction().add(R.id.masterFragment, listFragment)
	                                       .attach(listFragment).commit();
	    
	    if (getBundle().containsKey(F_EDITED_NARRATIVE_ID))
	        {
	          editedId = getBundle().getString(F_EDITED_NARRATIVE_ID);
	          isNew = false;
	          getBundle().remove(F_EDITED_NARRATIVE_ID);
	        }
	    try{
	    	operator = DatabaseHelper.getHelper().getOperatorDAO().getDataById(PreferenceMapper.getOperator(NarrativeEditListFragmentActivty.this).toUpperCase());
	    	timekeeper = new Timekeeper(PreferenceMapper.getTimekeeper(NarrativeEditListFragmentActivty.this));
	    	}catch(SQLException e){
		    	Logger.getLogger().error(TAG, e);
	    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.narrative_code_menu, menu);
		updateMenuTranslations(menu);
		// Kept so updateTranslations can retitle the add and save items after a language change.
		menuActivity = menu;
		return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()), OptionMenu.NONE);
	}
	
	private void updateMenuTranslations(Menu menu) {
		MenuItem item = menu.findItem(R.id.ab_item_add);
		item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_ADD_NARRATIVE)); 
		item = menu.findItem(R.id.ab_item_save);
		item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SAVE)); 
	}
	
	private Menu menuActivity = null;
	@Override
	public void updateTranslations() {
		if (menuActivity != null)
    		updateMenuTranslations(menuActivity);
		super.updateTranslations();
	}
	
	@Override
	public void onBackPressed() {
		getBundle().putBoolean(F_IS_NARRATIVE_BACK, true);
		super.onBackPressed();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any open action mode is finished first, so checked rows never stay selected while the
		// add or save item is handled.
		if (mMode != null)
		{
			mMode.finish();
			actionMode = null;
		}
		
		switch (item.getItemId())
			{
				case android.R.id.home:
					finish();
					break;
				case R.id.ab_item_add:
					// isNew and curNarrative are set before the commit, because the new fragment
					// builds its view from them.
					isNew = true;
					curNarrative = new Narrative();
					NarrativeCodeFragment nf = new NarrativeCodeFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.detailFragment, nf, NarrativeCodeFragment.TAG).attach(nf)
						.commit();

					// Clears the check on row 0 and the list's activated state, so no row looks
					// bound to the empty editor.
					lvNarrative.setItemChecked(0, false);
					lvNarrative.setActivated(false);
					
				break;
				case R.id.ab_item_save:
				
					// An unowned record (list "") is saved and given the current owner id.
					// Otherwise it is saved, with its list left as is, only when the list equals
					// the owner id. Example with isTkNarrCodes true and timekeeper "TK1": list
					// "tk1" saves, list "TK2" does nothing.
					if(curNarrative != null && curNarrative.getList().equalsIgnoreCase("") ){
						String opId = null;
						if(ServerSettingsManager.isTkNarrCodes()){
							if(timekeeper != null)
								opId = timekeeper.getId();
						}else {
							if(operator != null)
								opId = operator.getId();
						}
						saveNarrative(opId);	
					}else if(ServerSettingsManager.isTkNarrCodes()){
						if(timekeeper != null && curNarrative != null){
							if(curNarrative.getList() != null && curNarrative.getList().equalsIgnoreCase(timekeeper.getId())){
								saveNarrative(null);
							}
						}		
					}else{
						if(operator != null && curNarrative != null){
							if(curNarrative.getList() != null && curNarrative.getList().equalsIgnoreCase(operator.getId())){
								saveNarrative(null);
							}
						}
					}
				break;
				
			}
		
		return true;
		}
	
	
	
	
	 /**
	  * operatorId is non-null only for unowned records, and it becomes their list value; null
	  * keeps the existing owner. Nothing happens unless the detail fragment is found by its tag
	  * and its input validates.
	  */
	 private void saveNarrative(String operatorId)
     {
		 
			boolean isUpdate = true;
			NarrativeCodeFragment ncf = (NarrativeCodeFragment) getSupportFragmentManager()
					.findFragmentByTag(NarrativeCodeFragment.TAG);
			
			if (ncf != null && ncf.validate()) {
				if (curNarrative.getId() != null)
					isUpdate = true;
				else
					isUpdate = false;
	
				// Called before the editor's values are read below.
				ncf.hidekeyBoard();
				curNarrative.setNote(ncf.getText());
				curNarrative.setModify(new Date());
				curNarrative.setId(ncf.getCode());
				// Marked unsynchronized so the sync started below sends the change.
				curNarrative.setSynchronized(false);
				// The editor holds a public flag while the entity stores privacy, so the value is
				// inverted.
				curNarrative.setIsprivate(!ncf.isPublic());
				curNarrative.setDelete(false);
				if(operatorId!=null)
					curNarrative.setList(operatorId);
				
				try {
					// A database failure is only logged; the sync, reload and analytics below
					// still run.
					DatabaseHelper.getHelper().getNarrativeDAO().createOrUpdate(curNarrative);
				} catch (SQLException e) {
					Logger.getLogger().error(TAG, e);
				}				
				
				Utils.doSyncNarrative(new ServiceException.OnServiceException() {
					@Override
					public void onException(ServiceException ex) {
						// Server errors from the sync go to the account manager.
						AccountManager.getManager().processServerEvent(ex);
					}
				}, this);
				
				// setAdapter reloads from the database and can reselect editedId. Clearing
				// editedId afterwards and calling showDetail(0) leaves the detail pane on the
				// first row.
				setAdapter();
				editedId = null;
				showDetail(0);
				
				Analytics.trackEntry("Narrative Codes", isUpdate ? "Update" : "Create");
			}
         
         
     }
	
	@SuppressLint("ValidFragment")
	private	class NarrativeCodeFragment extends BaseFragment{
		
		public static final String TAG = "NarrativeCodeFragment";
		private NarrativeCode narrativeCode = null;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			
			if(isNew)
				narrativeCode = new NarrativeCode(NarrativeEditListFragmentActivty.this, null, false );
			else
				narrativeCode = new NarrativeCode(NarrativeEditListFragmentActivty.this, null, true);
			
			if(isNew){// Add new
				// For a new record, the operator label shows the id that save will assign as its
				// list.
				if(ServerSettingsManager.isTkNarrCodes() && timekeeper != null){
				narrativeCode.getTvOperator().setText(timekeeper.getId());
				}else if(!ServerSettingsManager.isTkNarrCodes() && operator != null){
				narrativeCode.getTvOperator().setText(operator.getId());
				}else{
				narrativeCode.getTvOperator().setText("");
				}
				
			}else{// edit existing record 				
				narrativeCode.getTvOperator().setText(curNarrative.getList());
				// Example with operator "OP1": list "op2" locks the editor, while list "" or "op1"
				// leaves it editable.
				boolean isNarrLock = false;
				// lock when the narrative's list is set and differs from the current timekeeper/operator id
				if(ServerSettingsManager.isTkNarrCodes()){
					if(timekeeper != null && !curNarrative.getList().equalsIgnoreCase("")
							&& !timekeeper.getId().equalsIgnoreCase(curNarrative.getList()))
						isNarrLock = true;
					
				}else{
					if(operator != null && !curNarrative.getList().equalsIgnoreCase("")
							&& !operator.getId().equalsIgnoreCase(curNarrative.getList()))
						isNarrLock = true;
				}
				narrativeCode.lockEdit(isNarrLock);
			}
			narrativeCode.setCode(curNarrative.getId());			
			// The note is single-line unless the server allows line breaks.
			narrativeCode.getEdText().setSingleLine(!ServerSettingsManager.allowReturns());
			// Stored <br> tags, in any letter case, become newlines for editing. A null note shows
			// as an empty field.
			narrativeCode.getEdText().setText(curNarrative.getNote()!= null ? curNarrative.getNote().replaceAll("(?i)<br>", "\n") : "" );
			narrativeCode.setPublic(!curNarrative.isPrivate());
			
			// Paired with the removal in onDestroyView, so the translation manager does not keep a
			// listener for a destroyed view.
			TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
			return narrativeCode;
		}
		
		@Override
		public void updateTranslation() {
			if (narrativeCode != null)
				narrativeCode.updateTranslation();
			super.updateTranslation();
		}
		
		@Override
		public void onDestroyView() {
			TranslationsManager.getInstance().removeOnTranslationsChangedListener(NarrativeCodeFragment.this);
			super.onDestroyView();
		}
		
		public boolean validate()
		{
		    return narrativeCode.validate();
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			changeOrientationDesign(newConfig.orientation);
		}

		private void changeOrientationDesign(int orientation)
		{
			// -1 means use the current configuration. The header caption's text size is read from
			// a dimension resource on every call.
			if (orientation == -1)
				orientation = getResources().getConfiguration().orientation;
			if ( narrativeCode != null)
			{
				float textSize = Utils.getDimen(getResources(), R.dimen.entrylist_header_period_textsize);
				
				narrativeCode.getTvCaption().setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			changeOrientationDesign(-1);
		}
		
		/**
		 * Moves focus on the code view and then the text view through Utils.setFocus, before
		 * saveNarrative reads the values.
		 */
		public void hidekeyBoard()
		{
		    Utils.setFocus(narrativeCode.getCodeView() , getActivity());
		    Utils.setFocus(narrativeCode.getEdText() , getActivity());
		}
		public String getCode() {
			return narrativeCode.getCode();
		}		
		public boolean isPublic() {
			return narrativeCode.isPublic();
		}
		public String getText()
		{
		   return narrativeCode.getEdText().getText().toString();
		}
	}
	@SuppressLint("NewApi")
	public void showDetail(int index)
	{
		// A negative index does nothing.
		if (index >= 0)
		{
			lvNarrative.setItemChecked(index, true);
			lvNarrative.setSelection(index);
			// Both fields are set before the commit, so the new fragment's onCreateView builds an
			// edit view for this row. Reusing the tag lets saveNarrative find the newest fragment.
			isNew = false;
			curNarrative = listNarratives.get(index);
	  		NarrativeCodeFragment ncf = new NarrativeCodeFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.detailFragment, ncf, NarrativeCodeFragment.TAG);
			ft.attach(ncf);
			ft.commit();
		}
	}
	
	@SuppressLint("NewApi")
	public void setAdapter(){
		
		try {
			// If the query throws, listNarratives keeps its previous value, which is null on the
			// first load, and the adapter is still built from it.
			listNarratives = DatabaseHelper.getHelper().getNarrativeDAO().getNarrativeList();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		adapter = new NarrativeAdapter(getBaseContext(), listNarratives, NarrativeAdapter.NarrativeCellType.NARRATIVE_CODE_LIST, null, false);
		lvNarrative.setAdapter(adapter);
		adapter.setOnCheckedChangeListener(onCheckedChangedListener);
		// The first row is shown, and then editedId overrides it. Example: editedId at position 3
		// shows row 0 and then row 3.
		if (listNarratives != null && listNarratives.size() != 0)
			showDetail(0);
		if (editedId != null){
			int position = adapter.getPositionByPid(editedId);
			lvNarrative.setSelection(position);
			showDetail(position);
		}
	}
	
	/**
	 * Called by the adapter when its set of checked rows changes. The isEditMode flag makes each
	 * start or stop run only once per change of state.
	 */
	private NarrativeAdapter.OnCheckedChangeListener onCheckedChangedListener = new NarrativeAdapter.OnCheckedChangeListener() {

		@Override
		public void OnChange(boolean hasSelection) {
			if (hasSelection) {
				if (!isEditMode) {
					startEditMode(false);
					isEditMode = true;
				}
			} else {
				if (isEditMode) {
					stopEditMode();
					isEditMode = false;
				}
			}
		}
	};
	// Edit Mode 
	
	@Override
	public void startEditMode(boolean isDetail) {
		  actionMode = new EditActionMode();
        
		  // The returned mode is kept so onMenuItemSelected and cancelEditMode can finish it.
		  mMode = startActionMode(actionMode);
	}
	
	@Override
	public void stopEditMode() {
	}
	
	private final class EditActionMode implements ActionMode.Callback
	{
	    private Menu actionModeMenu = null;
	    
		/**
		 * Item id of the delete action, in group 0; onActionItemClicked and updateTranslation
		 * match on it.
		 */
		private int DELETE_ITEM = 1;

	    private int GROUP_ITEM = 0;
	    
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    	    	    	    		    	    	    	 
			actionModeMenu = menu;
			menu.add(GROUP_ITEM, DELETE_ITEM , GROUP_ITEM, TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_DELETE)).setIcon(R.drawable.edit_delete)
					    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		public void updateTranslation()
		{
			if (actionModeMenu != null)
				for (int i = 0; i < actionModeMenu.size(); i++)
				{
					MenuItem item = actionModeMenu.getItem(i);
					if (item.getItemId() == DELETE_ITEM)
						item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_DELETE));
				}
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean isProcessed = false;
			if (item.getItemId() == DELETE_ITEM)
			{
				deleteSelectedNarretives();
				isProcessed = true;
			}
				
			return isProcessed;
			}

		/**
		 * Soft delete. Each checked position is mapped to its adapter item and reloaded from the
		 * database by primary id. Only if it belongs to the current owner is it flagged deleted
		 * and unsynchronized, then updated. Example: three rows checked, two owned, gives count 2.
		 */
		private void deleteSelectedNarretives()
		{
			int count = 0;
			 if ( adapter != null)
			   {
	                		ArrayList<Integer> posList = adapter.getSelectedItemsId();
		                    if (posList != null)
		                    {
		                    	try{
		                			for (int position : posList)
		                			{
		                				Narrative nObj = adapter.getItem(position);
		                                if (nObj != null)
		                                {
		                                	// reload the stored record before marking it deleted
		        	                    	  nObj = DatabaseHelper.getHelper().getNarrativeDAO().getDataById(nObj.getPrimaryId());
		        	                    	  if(ServerSettingsManager.isTkNarrCodes()){
		        	                    		if(timekeeper != null && timekeeper.getId().equalsIgnoreCase(nObj.getList())){
		        	                    			nObj.setSynchronized(false);
		        	                    			nObj.setDelete(true);
		        	                    			DatabaseHelper.getHelper().getNarrativeDAO().update(nObj);
		        	                    			count++;
		        	                    		} 
		        	                    	  }else{
		        	                    		  if(operator != null && operator.getId().equalsIgnoreCase(nObj.getList())){
		        	                    			  nObj.setSynchronized(false);
		      	                    			 nObj.setDelete(true);
		      	                    			 DatabaseHelper.getHelper().getNarrativeDAO().update(nObj);
		      	                    			count++;
		        	                    		  }
		        	                    	  }
		                                } 
		                			}
		                		}catch(SQLException ex){
		                			Logger.getLogger().error(TAG, ex);
		                		}
		            editedId = null;
		            cancelEditMode();
		            Utils.doSyncNarrative(new ServiceException.OnServiceException() {
						@Override
						public void onException(ServiceException ex) {
							AccountManager.getManager().processServerEvent(ex);
						}
		            }, NarrativeEditListFragmentActivty.this);
		                    }
			   }

			if (count > 0)
			    Analytics.trackEntry("Narrative Codes", "Delete", count);
			}
		
		/**
		 * Finishes the mode, clears the selections, reloads the list from the database and resets
		 * isEditMode.
		 */
		public void cancelEditMode()
		{
			if (mMode != null)
			{
				mMode.finish();
				mMode = null;
				actionMode = null;
			}

			if (adapter != null && adapter.hasSelections())
				adapter.unselectAll();
				
			updateNarrativesListView();
			isEditMode = false;
		}
		
		public void updateNarrativesListView()
		{
			setAdapter();
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			 if ( adapter != null)
			 {
				 // mMode is cleared before cancelEditMode, so that method does not try to finish
				 // this mode again.
				 mMode = null;
				 actionMode = null;
				 cancelEditMode();
			 }
		}
	};
	
	private TextView tvEntryListDateperiod;
		
	@SuppressLint("ValidFragment")
	private class NarrativeCodeListFragment extends BaseFragment{ 
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = null;
			view = inflater.inflate(R.layout.narrative_code_list, container, false);
			 // Without a container the fragment returns no view and skips initialization, leaving
			 // lvNarrative unset.
			 if (container == null)
                 return view = null;
			 else {
			 // initConterols must run before setAdapter, which sets the adapter on lvNarrative.
			 initConterols(view);
			 setAdapter();
			 TranslationsManager.getInstance().addOnTranslationsChangedListener(NarrativeCodeListFragment.this);
			 }
			return view;
		}
		
		@Override
		public void onDestroyView() {
			TranslationsManager.getInstance().removeOnTranslationsChangedListener(NarrativeCodeListFragment.this);
			super.onDestroyView();
		}
		
		/**
		 * initialises the controlls
		 * @param view 
		 */
		private void initConterols(View view)
		{
			lvNarrative = (ListView) view.findViewById(R.id.lvNarrativeList);
			lvNarrative.setOnItemClickListener(listener);
			tvEntryListDateperiod = (TextView)view.findViewById(R.id.tvEntryListDateperiod);
			// Needs tvEntryListDateperiod, which is assigned just above.
			updateTranslation();
		}
	  
		@Override
		public void updateTranslation() {
			tvEntryListDateperiod.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_LIST_HEADER_CAPTION));
			// Also retitles the delete item of an open action mode.
			if (actionMode != null)
				actionMode.updateTranslation();
			super.updateTranslation();
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			changeOrientationDesign(newConfig.orientation);
		}

		private void changeOrientationDesign(int orientation)
		{
			if (orientation == -1)
				orientation = getResources().getConfiguration().orientation;
			if ( tvEntryListDateperiod != null)
			{
				float textSize = Utils.getDimen(getResources(), R.dimen.entrylist_header_period_textsize);
				
				tvEntryListDateperiod.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			changeOrientationDesign(-1);
		}
	  
		 AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parentAdapter, View view, int position,
						long id) {
				// A tap checks and activates the row and opens it in the detail pane as an edit.
				lvNarrative.setItemChecked(position, true);
				lvNarrative.setActivated(true);
				showDetail(position);
			}
		 };
	}

}
