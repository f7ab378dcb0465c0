/*
 * Builds the rows of a list that sets a locally stored Entry beside its server copy, field by
 * field, and marks each row whose two sides differ. The constructor pairs the local and server
 * user-field values by level once, in prepateUFValues, and keeps only the rows that need showing
 * in listUFValues. getView then maps each position to one of sixteen fixed Entry fields, to one of
 * those user-field rows, or to the narrative in the last row. Each show method sets the caption,
 * puts the local value into the recycled cell's ViewHolder, and adds the server value when the
 * sides differ. It then calls displayConflict or displayNoConflict to set colours, visibility and
 * alignment. The server list passed in is shortened while rows are built, since getUFByLevel
 * removes each match from it.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelvalix.app.R;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.view.ConflictEntryCell;
import com.pelvalix.view.ConflictEntryCell.ViewHolder;
import com.pelvalix.webservice.EntryIntervalParser;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The local list goes to the superclass only so that it can be constructed. getCount and getView
 * are overridden and read listUFValues and the two entries instead, so the number of rows does not
 * follow the size of the local list.
 */
public class EntryConflictAdapter extends ArrayAdapter<UserFieldValue> {

	/**
	 * Rows for user fields, built once by prepateUFValues in the constructor. getView reads from
	 * it at position minus 16 for the rows between the fixed fields and the narrative.
	 */
	private List<ConflictUserFieldValue> listUFValues = null;
	private List<UserFieldValue> localUserFields;
	/**
	 * This is the same list object the caller passed. getUFByLevel removes matched items from it,
	 * so after construction it holds only server values that found no local value of the same
	 * level.
	 */
	private List<UserFieldValue> serverUserFields;
	private Entry localEntry;
	private Entry serverEntry;
	/**
	 * Rows shown whatever the user fields are: positions 0 to 15 are fixed Entry fields and the
	 * last position is the narrative, so getCount adds 16 + 1 = 17.
	 */
	public static final int SHOW_ALWAYS_FIELD = 17;

	private static final String TAG = "EntryConflictAdapter";
    /**
     * Year, month and day separated by spaces. Each date method builds its own SimpleDateFormat
     * from this pattern and sets the server default time zone, so the shown day follows that zone
     * rather than the device's.
     */
    private final String DATE_FORMAT = "yyyy MM dd";
	public EntryConflictAdapter(Context context, Entry aLocalEntry, List<UserFieldValue> aLocalUF, 
			Entry aServerEntry, List<UserFieldValue> aServerUf) {
		// Resource id 0 is passed because getView creates ConflictEntryCell views itself and never
		// asks the superclass to inflate a layout.
		super(context, 0, 0, aLocalUF);
		this.localUserFields = aLocalUF;
		this.serverUserFields = aServerUf;
		this.localEntry = aLocalEntry;
		this.serverEntry = aServerEntry;
		
		// Must run after the fields are set, because it reads both user-field lists. It also
		// empties serverUserFields of every value it matched.
		prepateUFValues();	
	}
	
	/**
	 * Appends one row to listUFValues. Names, caption and level are filled only when conflict is
	 * true; with false the row carries just the flag. Every call in this class passes true.
	 */
	private void addtoList(UserFieldValue valLocal, UserFieldValue valServer, boolean conflict){
		ConflictUserFieldValue conflictVal = new ConflictUserFieldValue();
		conflictVal.setConflict(conflict);
		
		if(conflict) {
			if (valLocal != null) { //local value is set
				conflictVal.localValue = valLocal.getName();
			}
			if (valServer != null) {
				conflictVal.serverValue = valServer.getName();
			} 
			//caption and level are taken from the local value when it is set, otherwise from the server value
			if (valLocal != null) { //local value is set
				conflictVal.setCaption(UserFieldValue.getCaption(valLocal));
				// A value's own level wins; when it is null, the level of its UserField is used.
				// prepateUFValues uses the same fallback when matching, so containInListUFValues
				// later compares levels of the same kind.
				if (valLocal.getLevel() != null) {
					conflictVal.setLevel(valLocal.getLevel());
				} else {
					conflictVal.setLevel(valLocal.getUserField().getLevel());
				}
			} else if (valServer != null) {
				conflictVal.setCaption(UserFieldValue.getCaption(valServer));
				if (valServer.getLevel() != null) {
					conflictVal.setLevel(valServer.getLevel());
				} else {
					conflictVal.setLevel(valServer.getUserField().getLevel());
				}
				
			}
		}
		// The row is added even when both values are null, which gives a row with no caption,
		// level or values.
		listUFValues.add(conflictVal);
	}
	
	/**
	 * Pairs each local value with a server value of the same level and decides whether a row is
	 * needed. Example with the same level and PIDs "a" and "A": names "x" and "y" give a row
	 * holding both, while names "x" and "X" give no row, since every comparison ignores case. PIDs
	 * that differ, or are set on one side only, give a row with both names. Two null PIDs give no
	 * row.
	 */
	private void prepateUFValues(){
		listUFValues = new ArrayList<ConflictUserFieldValue>();
		
		for (UserFieldValue local: localUserFields) {
			UserFieldValue serv = null;
			// first will find corresponding values
			
			if (local.getLevel() != null) {
				// getUFByLevel removes the match from serverUserFields. Each server value
				// therefore pairs with at most one local value and is no longer there when the
				// second loop runs.
				serv = getUFByLevel(serverUserFields, local.getLevel());
			} else if (local.getUserField() != null && local.getUserField().getLevel() != null){
				serv = getUFByLevel(serverUserFields, local.getUserField().getLevel());
			}
			
			if (serv != null) { //we have found corresponding values, so we should check if they have same PID
				
				if(serv.getPId() != null && local.getPId() != null && 
								local.getPId().equalsIgnoreCase(serv.getPId())) { // they have set PID and PIDS are same
									// Names are compared only when both PIDs are set and equal.
									// Equal names, or two null names, add nothing.
									if (serv.getName() != null && local.getName() != null &&
            							!local.getName().equalsIgnoreCase(serv.getName())) { //both values are set but they are different
										addtoList(local, serv, true);
									} else if (serv.getName() == null && local.getName() != null) {
										addtoList(local, null, true);
									} else if (serv.getName() != null && local.getName() == null){
										addtoList(null, serv, true);
									} // in the other case there is no conflicts in values                             	
								} else {
									
									// Reached when the PIDs are not both set and equal.
									// equalsIgnoreCase returns false for a null argument, so a set
									// server PID with a null local PID already passes this first
									// test. Two null PIDs match none of the branches and add no
									// row.
									if (serv.getPId() != null && local != null  && 
													!serv.getPId().equalsIgnoreCase(local.getPId())) {
										addtoList(local, serv, true);
									} else if (serv.getPId() == null && local.getPId() != null) {
										addtoList(local, serv, true);
									} else if (serv.getPId() != null && local.getPId() == null){
                                		addtoList(local, serv, true);
                                	}
								}
			} else { // we haven't found corresponding value. Just display everything
				addtoList(local, null, true);
			}
		}
		
		// Only server values left unmatched are still in the list here. Each becomes a server-only
		// row unless a row with its level is already in listUFValues. For example, if two server
		// values share a level and the first was paired with a local value that produced a row,
		// the second adds none.
		for(UserFieldValue serv: serverUserFields) {
			if (!containInListUFValues(serv)) {
				addtoList(null, serv, true);
			}
		}	
	}
	
	/**
	 * Scans the rows for one whose level equals this value's level, ignoring case. The value's
	 * level falls back to its UserField's level, as in addtoList.
	 */
	private boolean containInListUFValues(UserFieldValue uf) {
		boolean contain = false;
		String level = uf.getLevel();
		if (level == null && uf.getUserField() != null) {
			level = uf.getUserField().getLevel();
		}
		for (ConflictUserFieldValue local : listUFValues) {
			if (local.getLevel().equalsIgnoreCase(level)){
				contain = true;
				break;
			}
		}
		
		return contain;
	}
	
	/**
	 * Returns the first value whose own level or UserField level equals the given level, ignoring
	 * case, and removes it from ufList. Returns null when none matches. Breaking right after the
	 * removal keeps the index loop from skipping or overrunning items.
	 */
	private UserFieldValue getUFByLevel(List<UserFieldValue> ufList, String level){
		UserFieldValue uf = null;
		
		for (int i = 0; i < ufList.size(); i++) {
			uf = ufList.get(i);
			if ((uf.getLevel() != null && uf.getLevel().equalsIgnoreCase(level)) ||
					(uf.getUserField() != null && uf.getUserField().getLevel() != null && 
							uf.getUserField().getLevel().equalsIgnoreCase(level))) {
				ufList.remove(i);
				break;
			}
			// Reset so that a miss on the last item still returns null rather than that item.
			uf = null;
		}
		return uf;
	}
	
	@Override
	public int getCount() {
		
		// Example: with 3 user-field rows the count is 3 + 17 = 20. Positions 0 to 15 are fixed
		// fields, 16 to 18 are user-field rows, and 19 is the narrative.
		return listUFValues.size() + SHOW_ALWAYS_FIELD;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConflictEntryCell cell = null;
		// A recycled cell still carries the text, colours and visibility of the row it showed
		// before. The texts are cleared just below, and each branch calls displayConflict or
		// displayNoConflict to reset the rest.
		if (convertView == null) {
			cell = new ConflictEntryCell(getContext(), null);
		} else {
			cell = (ConflictEntryCell)convertView;
		}
		// The holder is read from the cell's tag, so a ConflictEntryCell must carry a ViewHolder
		// as its tag from the moment it is built.
		ViewHolder holder = (ViewHolder) cell.getTag();
		//clean viewholder
		holder.tvLocalValue.setText("");
		holder.tvServerValue.setText("");
		// SHOW_ALWAYS_FIELD - 1 is 16, covering fixed rows 0 to 15. The order of the cases here is
		// the order the rows appear on screen.
		if (position < ((SHOW_ALWAYS_FIELD - 1))) {
			switch (position) {
				case 0:
					showReference(localEntry, holder);
					break;
				case 1:
					showClientForHolder(localEntry,serverEntry,holder);
					break;
				case 2:
					showMatterForHolder(localEntry, serverEntry, holder);
					break;
				case 3: 
					showWorkdateForHolder(localEntry, serverEntry, holder);
					break;
				case 4:
					showIntervalForHolder(localEntry, serverEntry, holder);
					break;
				case 5:
					showTimekeeperForHolder(localEntry, serverEntry, holder);
					break;
				case 6:
					showHoursForHolder(localEntry, serverEntry, holder);
					break;
				case 7:
					showStatusForHolder(localEntry, serverEntry, holder);
					break;
				case 8:
					showRelease(localEntry, serverEntry, holder);
					break;
				case 9:
					showConverted(localEntry, serverEntry, holder);
					break;
				case 10:
					showDelete(localEntry, serverEntry, holder);
					break;
				case 11:
					showOperator(localEntry, serverEntry, holder);
					break;
				case 12:
					showReleaseDate(localEntry, serverEntry, holder);
					break;
				case 13:
					showConvertDate(localEntry, serverEntry, holder);
					break;
				case 14:
					showEntryDate(localEntry, serverEntry, holder);
					break;
				case 15:
					showLastModifiedBy(localEntry, serverEntry, holder);
					break;
				default: 
					break;
			}
			
		} else if(position == getCount() - 1) {
			// last cell. It is a narrative
			holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTRY_NARATIVE_CAPTION));
			// A null narrative counts as empty, so null on one side and "" on the other is not a
			// conflict.
			String localNarrative = localEntry.getNarrative();
			String serverNarrative = serverEntry.getNarrative();
			
			if (localNarrative == null) {
				localNarrative = "";
			}
			
			if (serverNarrative  == null) {
				serverNarrative = "";
			}
			
			if (!serverNarrative.equalsIgnoreCase(localNarrative)) {
				//display conflict
				displayConflict(holder);
				holder.tvLocalValue.setText(localNarrative);
				holder.tvServerValue.setText(serverNarrative);				
			} else {
				holder.tvLocalValue.setText(localNarrative);
				displayNoConflict(holder);
			}
		} else {			
			// Maps position to a row index. With SHOW_ALWAYS_FIELD at 17, position 16 reads row 16
			// - 17 + 1 = 0. Only positions 16 up to getCount() - 2 reach this branch.
			ConflictUserFieldValue localItem = listUFValues.get(position - SHOW_ALWAYS_FIELD + 1);
			displayUserFieldData(holder, localItem);
		}
		return cell;
	}


	/**
	 * Compares entry dates as exact instants with compareTo, while showing only year, month and
	 * day.
	 */
	private void showEntryDate(Entry localEntry, Entry serverEntry,
			ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_ENTRY_DATE_CAPTION));

    	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    	sdf.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		if (localEntry.getEntryDate() != null && serverEntry.getEntryDate() != null) {
			if (localEntry.getEntryDate().compareTo(serverEntry.getEntryDate()) != 0) {
				displayConflict(holder);
				holder.tvLocalValue.setText(sdf.format(localEntry.getEntryDate()));
				holder.tvServerValue.setText(sdf.format(serverEntry.getEntryDate()));
			} else { //they are equal
				holder.tvLocalValue.setText(sdf.format(localEntry.getEntryDate()));
				displayNoConflict(holder);
			}
		} else {
			// One or both dates are null. The row starts from the no-conflict look and switches to
			// the conflict look for each side that has a date. A date on one side only is
			// therefore a conflict, and two nulls give an empty, no-conflict row.
			displayNoConflict(holder);
			if (localEntry.getEntryDate() != null) {
				holder.tvLocalValue.setText(sdf.format(localEntry.getEntryDate()));
				displayConflict(holder);
			}
			
			if (serverEntry.getEntryDate() != null) {
				holder.tvServerValue.setText(sdf.format(serverEntry.getEntryDate()));
				displayConflict(holder);
			}
		}
		
	}


	private void showConvertDate(Entry localEntry, Entry serverEntry, ViewHolder holder) {
	    holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_CONVERTED_DATE_CAPTION));
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
        // 86400000 ms is one day after the epoch. When both dates are set, a side is shown only if
        // its date is strictly after that instant; otherwise that side stays blank while the row
        // may still be marked as a conflict.
        Date midnight_jan2_1970 = new Date(86400000);
        if (localEntry.getConvertDate() != null && serverEntry.getConvertDate() != null) {
            if (localEntry.getConvertDate().compareTo(serverEntry.getConvertDate()) != 0) {
                displayConflict(holder);
                if (midnight_jan2_1970.before(localEntry.getConvertDate()))
                    holder.tvLocalValue.setText(sdf.format(localEntry.getConvertDate()));
                if (midnight_jan2_1970.before(serverEntry.getConvertDate()))
                    holder.tvServerValue.setText(sdf.format(serverEntry.getConvertDate()));
            } else { //they are equal
                if (midnight_jan2_1970.before(localEntry.getConvertDate()))
                    holder.tvLocalValue.setText(sdf.format(localEntry.getConvertDate()));
                displayNoConflict(holder);
            }
        } else {
            // Here only a date exactly equal to the epoch, new Date(0), is hidden. This is a
            // narrower test than the one-day cut-off used when both dates are set.
            displayNoConflict(holder);
            if (localEntry.getConvertDate() != null) {
            	if (localEntry.getConvertDate().compareTo(new Date(0)) != 0) {
	                holder.tvLocalValue.setText(sdf.format(localEntry.getConvertDate()));
	                displayConflict(holder);
            	}
            }
            
            if (serverEntry.getConvertDate() != null) {
            	if (serverEntry.getConvertDate().compareTo(new Date(0)) != 0) {
                    holder.tvServerValue.setText(sdf.format(serverEntry.getConvertDate()));
                    displayConflict(holder);
            	}
            }
        }
	}

	
	/**
	 * Works on the entry's realized date. When both dates are set, equality and the hiding of a
	 * default value go through DateUtil.equal and DateUtil.getDefaultDate. When only one is set,
	 * it is shown as it is, without that check.
	 */
	private void showReleaseDate(Entry localEntry, Entry serverEntry,
			ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_RELEASED_DATE_CAPTION));
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    	sdf.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		if (localEntry.getRealizedDate() != null && serverEntry.getRealizedDate() != null) {
			if (!DateUtil.equal(localEntry.getRealizedDate(),serverEntry.getRealizedDate())) {
				displayConflict(holder);
				if (!DateUtil.equal(localEntry.getRealizedDate(), DateUtil.getDefaultDate())){
					holder.tvLocalValue.setText(sdf.format(localEntry.getRealizedDate()));
				}
				if (!DateUtil.equal(serverEntry.getRealizedDate(), DateUtil.getDefaultDate())) {
					holder.tvServerValue.setText(sdf.format(serverEntry.getRealizedDate()));
				}
			} else { //they are equal
				displayNoConflict(holder);
				if (!DateUtil.equal(localEntry.getRealizedDate(), DateUtil.getDefaultDate())){
					holder.tvLocalValue.setText(sdf.format(localEntry.getRealizedDate()));
				} 
				if (!DateUtil.equal(serverEntry.getRealizedDate(), DateUtil.getDefaultDate())) {
					holder.tvLocalValue.setText(sdf.format(localEntry.getRealizedDate()));
				}
			}
		} else {
			displayNoConflict(holder);
			if (localEntry.getRealizedDate() != null) {
				holder.tvLocalValue.setText(sdf.format(localEntry.getRealizedDate()));
				displayConflict(holder);
			}
			
			if (serverEntry.getRealizedDate() != null) {
				holder.tvServerValue.setText(sdf.format(serverEntry.getRealizedDate()));
				displayConflict(holder);
			}
		}
		
	}


	/**
	 * Looks up each last-modifier reference as a stored Operator by id, so that names can be
	 * shown. An SQLException is logged and leaves any lookup not yet made as null, which sends the
	 * method to the id-only fallback.
	 */
	private void showLastModifiedBy(Entry localEntry, Entry serverEntry,
			ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_LAST_MODIFIED_BY_CAPTION));
		Operator lastModifiedByLocal = null;
		Operator lastModifiedByServer = null;
		try {
			if (localEntry.getLastModifiedBy() != null) {
				lastModifiedByLocal = DatabaseHelper.getHelper().getOperatorDAO().getDataById(localEntry.getLastModifiedBy().getId());	
			}
			
			if (serverEntry.getLastModifiedBy() != null) {
				lastModifiedByServer = DatabaseHelper.getHelper().getOperatorDAO().getDataById(serverEntry.getLastModifiedBy().getId());	
			}
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		// Starts as no conflict. If only one side has a last modifier, neither branch below runs,
		// so nothing is shown and the row stays a no-conflict row.
		displayNoConflict(holder);
		if (lastModifiedByLocal != null && lastModifiedByServer != null) {
			if (!lastModifiedByLocal.getId().equalsIgnoreCase(lastModifiedByServer.getId())){
				displayConflict(holder);
				holder.tvLocalValue.setText(lastModifiedByLocal.getName());
				holder.tvServerValue.setText(lastModifiedByServer.getName());
			} else {
				holder.tvLocalValue.setText(lastModifiedByLocal.getName());
				displayNoConflict(holder);
			}
		} else if (localEntry.getLastModifiedBy() != null && serverEntry.getLastModifiedBy() != null) {
			if (!localEntry.getLastModifiedBy().getId().equalsIgnoreCase(serverEntry.getLastModifiedBy().getId())) {
				displayConflict(holder);
				holder.tvLocalValue.setText(localEntry.getLastModifiedBy().getId());
				holder.tvServerValue.setText(serverEntry.getLastModifiedBy().getId());
			} else {
				holder.tvLocalValue.setText(localEntry.getLastModifiedBy().getId());
				displayNoConflict(holder);
			}
		}
		
	}


	private void showOperator(Entry localEntry, Entry serverEntry,
			ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_OPERATOR_CAPTION));

		// Both operators are refreshed from the database before their ids and names are read. A
		// failure is logged, and the comparison goes on with whatever the objects already hold.
		try {
			DatabaseHelper.getHelper().getOperatorDAO().refresh(serverEntry.getOperator());
			DatabaseHelper.getHelper().getOperatorDAO().refresh(localEntry.getOperator());
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		} 

		if (localEntry.getOperator() != null && serverEntry.getOperator() != null) {
			if (!localEntry.getOperator().getId().equalsIgnoreCase(serverEntry.getOperator().getId())) {
				displayConflict(holder);
				holder.tvLocalValue.setText(localEntry.getOperator().getName());
				holder.tvServerValue.setText(serverEntry.getOperator().getName());
			} else {
				holder.tvLocalValue.setText(localEntry.getOperator().getName());
				displayNoConflict(holder);
			}
		} else {
			displayNoConflict(holder);
			if (localEntry.getOperator() != null) {
				holder.tvLocalValue.setText(localEntry.getOperator().getName());
				displayConflict(holder);
			}
			
			if (serverEntry.getOperator() != null) {
				holder.tvServerValue.setText(serverEntry.getOperator().getName());
				displayConflict(holder);
			}
		}
		
	}

	/**
	 * The reference row shows only the local entry's id and is never marked as a conflict.
	 */
	private void showReference(Entry localEntry,
			ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_REFERENCE_CAPTION));
		displayNoConflict(holder);
		holder.tvLocalValue.setText(localEntry.getId());
	}


	/**
	 * Compares the deleted flags. The local side always shows the yes or no caption; the server
	 * side is filled only when the two flags differ.
	 */
	private void showDelete(Entry localEntry, Entry serverEntry,
			ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_DELETED_CAPTION));
		if (localEntry.isDeleted() == serverEntry.isDeleted())
		{
			if (localEntry.isDeleted())
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_YES_CAPTION));
			else 
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_NO_CAPTION));
			displayNoConflict(holder);
		} else {
			displayConflict(holder);
			if (localEntry.isDeleted())
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_YES_CAPTION));
			else 
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_NO_CAPTION));
			
			if (serverEntry.isDeleted()) 
				holder.tvServerValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_YES_CAPTION));
			else
				holder.tvServerValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_NO_CAPTION));
		}
		
	}


	/**
	 * Same layout as showDelete, applied to the converted flag.
	 */
	private void showConverted(Entry localEntry, Entry serverEntry,
			ViewHolder holder) {
		
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONVERTED_CAPTION));
		if (localEntry.isConverted() == serverEntry.isConverted())
		{
			if (localEntry.isConverted())
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_YES_CAPTION));
			else 
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_NO_CAPTION));
			displayNoConflict(holder);
		} else {
			displayConflict(holder);
			if (localEntry.isConverted())
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_YES_CAPTION));
			else 
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_NO_CAPTION));
			
			if (serverEntry.isConverted()) 
				holder.tvServerValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_YES_CAPTION));
			else
				holder.tvServerValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_NO_CAPTION));
		}
	}


	/**
	 * Same layout as showDelete, applied to the released flag. Here displayNoConflict runs before
	 * the text is set, which gives the same result because it changes only colour, visibility and
	 * gravity.
	 */
	private void showRelease(Entry localEntry, Entry serverEntry,
			ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.RELEASED_CAPTION));
		
		if (localEntry.isReleased() == serverEntry.isReleased())
		{
			displayNoConflict(holder);
			if (localEntry.isReleased())
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_YES_CAPTION));
			else 
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_NO_CAPTION));
		} else {
			displayConflict(holder);
			if (localEntry.isReleased())
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_YES_CAPTION));
			else 
				holder.tvLocalValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_NO_CAPTION));
			
			if (serverEntry.isReleased()) 
				holder.tvServerValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_YES_CAPTION));
			else
				holder.tvServerValue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_NO_CAPTION));
		}
		
	}

	/**
	 * A null status counts as empty and the comparison ignores case, so "Open" and "OPEN" are not
	 * a conflict.
	 */
	private void showStatusForHolder(Entry aLocalEntry,Entry aServerEntry, ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_STATUS_CAPTION));
		
		String local = aLocalEntry.getStatus();
		if (local == null) {
			local = "";
		}
		String server = aServerEntry.getStatus();
		if (server == null) {
			server = "";
		}
		
		if (!server.equalsIgnoreCase(local)) {
			holder.tvLocalValue.setText(local);
			holder.tvServerValue.setText(server);
			displayConflict(holder);
		} else {
			holder.tvLocalValue.setText(local);
			displayNoConflict(holder);
		}
		
	}
	
	/**
	 * Maps an adapter position to its user-field row with the same offset as getView, position
	 * minus 16. Only positions 16 to getCount() - 2 give a row; any other position is out of range
	 * for List.get.
	 */
	public ConflictUserFieldValue getUserField(int position) {
		return listUFValues.get(position - (SHOW_ALWAYS_FIELD - 1));
	}
	
	/**
	 * Compares timekeepers by id, ignoring case, and shows them by name. getView does not use the
	 * returned holder.
	 */
	private ViewHolder showTimekeeperForHolder(Entry localEntry, Entry serverEntry, ViewHolder holder) {
		
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_TIMEKEEPER_CAPTION));
		
		if (localEntry.getTimekeeper() != null && serverEntry.getTimekeeper() != null) {
			if(!localEntry.getTimekeeper().getId().equalsIgnoreCase(serverEntry.getTimekeeper().getId())) {
				displayConflict(holder);
				holder.tvLocalValue.setText(localEntry.getTimekeeper().getName());
				holder.tvServerValue.setText(serverEntry.getTimekeeper().getName());
			} else {
				holder.tvLocalValue.setText(localEntry.getTimekeeper().getName()); 
				displayNoConflict(holder);
			}
		} else {
			
			
			displayNoConflict(holder);
			if (localEntry.getTimekeeper() != null) {
				holder.tvLocalValue.setText(localEntry.getTimekeeper().getName());
				displayConflict(holder);
			}
			
			if (serverEntry.getTimekeeper() != null) {
				holder.tvServerValue.setText(serverEntry.getTimekeeper().getName());
				displayConflict(holder);
			}
		}
		
		return holder;
	}
	
	/**
	 * Compares the two amounts with == and shows each through DateUtil.longToTimeString.
	 */
	private ViewHolder showHoursForHolder(Entry localEntry, Entry serverEntry, ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_HOURS_CAPTION));

		if (localEntry.getAmount() == serverEntry.getAmount()) {
			holder.tvLocalValue.setText(DateUtil.longToTimeString(localEntry.getAmount()));
			displayNoConflict(holder);
		} else {
			holder.tvLocalValue.setText(DateUtil.longToTimeString(localEntry.getAmount()));
			holder.tvServerValue.setText(DateUtil.longToTimeString(serverEntry.getAmount()));
			displayConflict(holder);
		}
		
		return holder;
	}
	
	/**
	 * Turns each entry's intervals into readable text with EntryIntervalParser and compares those
	 * texts, ignoring case, rather than the intervals themselves.
	 */
	private ViewHolder showIntervalForHolder(Entry localEntry, Entry serverEntry, ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_INTERVALS_CAPTION));
		
		EntryIntervalParser localparser = new EntryIntervalParser(localEntry);
		EntryIntervalParser serverparser = new EntryIntervalParser(serverEntry);
		
		String localInterval = localparser.intervalsToHumanString();
		String serverInterval = serverparser.intervalsToHumanString();
        
        if (localInterval != null && serverInterval != null) {
        	if (!localInterval.equalsIgnoreCase(serverInterval)) {
        		holder.tvLocalValue.setText(localInterval);
        		holder.tvServerValue.setText(serverInterval);
        		displayConflict(holder);
        	} else {
        		holder.tvLocalValue.setText(localInterval);
        		displayNoConflict(holder);
        	}
        } else {
        	displayNoConflict(holder);
        	if (localInterval != null) {
        		holder.tvLocalValue.setText(localInterval);
        		displayConflict(holder);
        	} 
        	
        	if (serverInterval != null) {
        		holder.tvServerValue.setText(serverInterval);
        		displayConflict(holder);
        	}
        }
        
		return holder;
	}
	
	/**
	 * Same exact-instant comparison and null handling as showEntryDate, applied to the work date.
	 */
	private ViewHolder showWorkdateForHolder(Entry localEntry, Entry serverEntry, ViewHolder holder){
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_ENTRY_WORK_DATE_CAPTION));
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		if (localEntry.getWorkdate() != null && serverEntry.getWorkdate() != null) {
			if (localEntry.getWorkdate().compareTo(serverEntry.getWorkdate()) != 0) { //they are different
				displayConflict(holder);
				holder.tvLocalValue.setText(sdf.format(localEntry.getWorkdate()));
				holder.tvServerValue.setText(sdf.format(serverEntry.getWorkdate()));
			} else { //they are equal
				holder.tvLocalValue.setText(sdf.format(localEntry.getWorkdate()));
				displayNoConflict(holder);
			}
		} else {
			displayNoConflict(holder);
			if (localEntry.getWorkdate() != null) {
				holder.tvLocalValue.setText(sdf.format(localEntry.getWorkdate()));
				displayConflict(holder);
			}
			
			if (serverEntry.getWorkdate() != null) {
				holder.tvServerValue.setText(sdf.format(serverEntry.getWorkdate()));
				displayConflict(holder);
			}
		}
		return holder;
	}
	
	/**
	 * Marks a row as a conflict: both values turn red, the server value and any labels become
	 * visible, and the local value is left-aligned. Callers may call displayNoConflict first and
	 * this afterwards; whichever runs last decides the look.
	 */
	private void displayConflict(ViewHolder holder) {
		holder.tvLocalValue.setTextColor(getContext().getResources().
				getColor(R.color.Red));
		holder.tvServerValue.setTextColor(getContext().getResources().
				getColor(R.color.Red));
		holder.tvServerValue.setVisibility(View.VISIBLE);
    	if (holder.tvLocalLabel != null) {
    		holder.tvLocalLabel.setVisibility(View.VISIBLE);
    	}
    	
    	if (holder.tvServerLabel != null) {
    		holder.tvServerLabel.setVisibility(View.VISIBLE);	
    	}
		holder.tvLocalValue.setGravity(Gravity.LEFT);
	}
	
	/**
	 * Undoes every change displayConflict makes: black text, server value and labels gone, local
	 * value centred. The labels are null-checked because a holder may not have them.
	 */
	private void displayNoConflict(ViewHolder holder) {
		holder.tvLocalValue.setTextColor(getContext().getResources().
				getColor(R.color.Black));
		holder.tvServerValue.setTextColor(getContext().getResources().
				getColor(R.color.Black));
		holder.tvServerValue.setVisibility(View.GONE);
    	if (holder.tvLocalLabel != null) {
    		holder.tvLocalLabel.setVisibility(View.GONE);
    	}
    	
    	if (holder.tvServerLabel != null) {
    		holder.tvServerLabel.setVisibility(View.GONE);	
    	}
		holder.tvLocalValue.setGravity(Gravity.CENTER);
	}
	 
	/**
	 * Returns false when the client ids are equal ignoring case, or when only one side has a
	 * client. Returns true when the ids differ, and also when neither entry has a client.
	 */
	public boolean isClientConflict(Entry localEntry, Entry serverEntry) {
		Client localClient = localEntry.getClientRef();
		Client serverClient = serverEntry.getClientRef();
		
	    boolean isConflict = true;
	    if (localClient != null && serverClient != null)
	    {
	        if (localClient.getId().equalsIgnoreCase(serverClient.getId()))
	            isConflict = false;
	    }
	    else if (localClient != null)
	        isConflict = false;
	    else if (serverClient != null)
	        isConflict = false;
    
	    return isConflict;
	}
	
	/**
	 * Compares clients by id, ignoring case, and shows them by name. A client on one side only is
	 * marked as a conflict here, while isClientConflict returns false for that case.
	 */
	private ViewHolder showClientForHolder(Entry localEntry, Entry serverEntry, ViewHolder holder) {

		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTRY_CLIENT_CAPTION));
		Client localClient = localEntry.getClientRef();
		Client serverClient = serverEntry.getClientRef();

		if (localClient != null && serverClient != null) {
			if (!localClient.getId().equalsIgnoreCase(serverClient.getId())) {
				displayConflict(holder);
				holder.tvLocalValue.setText(localClient.getName());
				holder.tvServerValue.setText(serverClient.getName());
			} else {
				holder.tvLocalValue.setText(localClient.getName());
				displayNoConflict(holder);
			}
		} else {
			displayNoConflict(holder);
			if (localClient != null) {
				holder.tvLocalValue.setText(localClient.getName());
				displayConflict(holder);
			}
			
			if (serverClient != null) {
				holder.tvServerValue.setText(serverClient.getName());
				displayConflict(holder);
			}
		}
		return holder;
	}

	/**
	 * Same pattern as showClientForHolder, applied to the matter.
	 */
	private ViewHolder showMatterForHolder(Entry localEntry, Entry serverEntry, ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTRY_MATTER_CAPTION));

		Matter localMatter = localEntry.getMatter();
		Matter serverMatter = serverEntry.getMatter();
		
		if (localMatter != null && serverMatter != null) {
			if(!localMatter.getId().equalsIgnoreCase(serverMatter.getId())){
				displayConflict(holder);
				holder.tvLocalValue.setText(localMatter.getName());
				holder.tvServerValue.setText(serverMatter.getName());
			} else {
				holder.tvLocalValue.setText(localMatter.getName());
				displayNoConflict(holder);
			}
		} else {
			displayNoConflict(holder);
			if (localMatter != null) {
				holder.tvLocalValue.setText(localMatter.getName());
				displayConflict(holder);
			}
			
			if (serverMatter != null) {
				holder.tvServerValue.setText(serverMatter.getName());
				displayConflict(holder);
			}
		}
		return holder;
	}
	
	/**
	 * Reads the isConflict field directly. Every row built in this class has it set, so user-field
	 * rows show both values in red.
	 */
	private void displayUserFieldData(ViewHolder holder, ConflictUserFieldValue data) {
		holder.tvCaption.setText(data.getCaption());
		if (data.isConflict) {
			holder.tvLocalValue.setText(data.getLocalValue());
			holder.tvServerValue.setText(data.getServerValue());
			displayConflict(holder);
		} else {
			displayNoConflict(holder);
			holder.tvLocalValue.setText(data.getLocalValue());
		}
	}
	
	/**
	 * One user-field row: the display name from each side, a caption, and the level that
	 * containInListUFValues checks so that a level gets at most one server-only row.
	 */
	public static class ConflictUserFieldValue {
		private String localValue;
		private String serverValue;
		private String id;
		private String level;
		private String caption;
		private boolean isConflict;
		
		public String getLocalValue() {
			return localValue;
		}
		public void setLocalValue(String localValue) {
			this.localValue = localValue;
		}
		public String getServerValue() {
			return serverValue;
		}
		public void setServerValue(String serverValue) {
			this.serverValue = serverValue;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getLevel() {
			return level;
		}
		public void setLevel(String level) {
			this.level = level;
		}
		public boolean isConflict() {
			return isConflict;
		}
		public void setConflict(boolean conflict) {
			this.isConflict = conflict;
		}
		public String getCaption() {
			return caption;
		}
		public void setCaption(String caption) {
			this.caption = caption;
		}
	}
}
