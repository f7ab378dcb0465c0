/*
 * Binds time entries to EntryCell rows and tracks which entries the user has checked. getView
 * fills each recycled cell from an Entry: client and matter names, the amount in a theme color
 * chosen by setAmountColor, the work date, and a status icon chosen by displayEntryState.
 * EntryCell reports checkbox changes through itemChecked, which records entry ids in
 * listCheckPosition, switches the host into edit mode on the first check and notifies the
 * OnCheckedListener. getView reads the same list, so recycled cells show the right check state.
 * setEditMode resets the selection, and a translation change redraws the rows.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Color;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Theme;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.EntryCell;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts both as EntryCell's check callback and as a translation-change listener, so one instance
 * holds the row data and the selection state.
 */
public class EntryAdapter extends ArrayAdapter<Entry> implements EntryCell.iChecked,
	TranslationsManager.OnTranslationsChangedListener
{
	/**
	 * ENTRY_LIST shows a checkbox in every row; CONFLICT hides it but keeps its space, as set at
	 * the end of getView.
	 */
	public enum EntryAdapterType{
		ENTRY_LIST, CONFLICT;
	}
	
	/**
	 * Same list handed to the ArrayAdapter constructor; getById searches it.
	 */
	private List<Entry> objects;	
	private static final String TAG = EntryAdapter.class.getSimpleName();

	// Time format in the server time zone
	private SimpleDateFormat dfTime;	

	// Short date format in the server time zone
	private SimpleDateFormat dfDate;

	// Type of this list view 
	private EntryAdapterType adapterType;

	// for switching in edit mode
	private IEditMode editMode;	
	
	private ThemesManager mThemesManager;

	private boolean isEditMode = false;
	/**
	 * Ids of the checked entries, not row positions; null means nothing has been checked since
	 * construction or since the last setEditMode.
	 */
	private List<String> listCheckPosition;

	/**
	 * Implemented by the host screen; itemChecked calls startEditMode with false on the first
	 * check made outside edit mode.
	 */
	public interface IEditMode {
		void startEditMode(boolean performCheckItem);
		void stopEditMode();
	}
	public EntryAdapter(Context context, List<Entry> List, IEditMode editMode,
			EntryAdapterType adapterType, OnCheckedListener onChackedListener) {
		super(context, 0, 0, List);

		objects = List;

		dfTime = new SimpleDateFormat("hh:mm:ss a");
		dfTime.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

		dfDate = new SimpleDateFormat("MMM dd", Locale.US);
		dfDate.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

		this.editMode = editMode;
		this.adapterType = adapterType;
		
		this.onChackedListener = onChackedListener;
		// If the themes manager cannot be obtained, the error is only logged and mThemesManager
		// stays null.
		try {
			mThemesManager = ThemesManager.getInstance();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
	}

	/**
	 * Picks one marker icon by fixed priority: running timer, warning, conflict, not synchronized,
	 * released, otherwise none. For example, an entry that is both conflicted and unsynchronized
	 * shows the conflict icon, because the earlier branch wins.
	 */
	private void displayEntryState(EntryCell.ViewHolder holder,Entry cur) {
		if (cur.isTimerRun()) {
			holder.ivEntryMarker.setImageResource(R.drawable.time_saver_for_entrylist);
		} else if (cur.isEntryWarning()) {
			holder.ivEntryMarker.setImageResource(R.drawable.status_alert);
		} else if (cur.isConflicted()) {
			holder.ivEntryMarker.setImageResource(R.drawable.status_conflict);
		} else if (cur.isSynchronized() == false) {
			holder.ivEntryMarker.setImageResource(R.drawable.status_notsynchronized);
		} else if (cur.isReleased()) {
			holder.ivEntryMarker.setImageResource(R.drawable.status_ok);
		} else {
			// Clearing the image matters because cells are reused; without it a recycled row would
			// keep the previous entry's icon.
			holder.ivEntryMarker.setImageBitmap(null);
		}
	}

	/**
	 * Adds the items one at a time through ArrayAdapter.add, so each goes through the adapter's
	 * own storage and change notification.
	 */
	public void addAll(List<Entry> entryCollection) {

		for (Entry item : entryCollection) {
			add(item);
		}

	}
	/**
	 * Retrieve entry by entry id.
	 *
	 * @param entryId
	 * 		id of entry.
	 *
	 * @return Entry object or <b>null</b> if operation fail.
	 */
	public Entry getById(String entryId){
		Entry ent = null;
		if(objects != null){
			for(Entry entry: objects){
				// The match ignores case and stops at the first hit; a null list or no match
				// returns null.
				if(entry.getId().equalsIgnoreCase(entryId)){
					ent = entry;
					break;
				}
			}
		}
		return ent;
	}

	/**
	 * Any change of mode drops the whole selection, so afterwards no row is drawn checked.
	 */
	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
		listCheckPosition = null;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {

		EntryCell.ViewHolder viewHolder;

		Entry entry = getItem(position);

		// View receive
		if (itemView == null) {
			// New cells get this adapter as their check callback, which is how itemChecked is
			// reached.
			itemView = new EntryCell(getContext(), null, this);
		} else {
			itemView = (EntryCell) itemView;
		}

		// EntryCell stores the holder as the cell's tag; id and position are refreshed on every
		// bind because the cell may have shown another entry.
		viewHolder = (EntryCell.ViewHolder) itemView.getTag();
		viewHolder.entryId = entry.getId();
		viewHolder.position = position;
		
		// Both branches set the checkbox, so a recycled cell never carries a check over from a
		// previous entry.
		if (this.listCheckPosition != null && this.listCheckPosition.contains( entry.getId()))
			viewHolder.cbEntry_cell.setChecked(true);
		else
			viewHolder.cbEntry_cell.setChecked(false);


		// A missing client or matter clears the text, for the same recycling reason.
		Client client = entry.getClientRef();
		if (client != null){
			viewHolder.tvEntryName.setText(client.getName());
		}
		else{
			viewHolder.tvEntryName.setText("");
		}

		Matter  matter = entry.getMatter();
		if (matter != null) {
			viewHolder.tvDetailEntry.setText(matter.getName());
		} else {
			viewHolder.tvDetailEntry.setText("");
		}

		viewHolder.tvEntryTotal.setText(DateUtil.longToTimeString(entry.getAmount()));
		setAmountColor(viewHolder.tvEntryTotal, entry);
		viewHolder.tvEntryReleasedDate.setText(Utils.getFormattedCalendarShortDay(entry.getWorkdate()));
		displayEntryState(viewHolder,entry);

		// Checkbox visibility depends only on the adapter type, not on edit mode.
		switch (adapterType) {
		case ENTRY_LIST:
			viewHolder.cbEntry_cell.setVisibility(EntryCell.VISIBLE);
			break;
		case CONFLICT:
			viewHolder.cbEntry_cell.setVisibility(EntryCell.INVISIBLE);
			break;
		default:
			viewHolder.cbEntry_cell.setVisibility(EntryCell.VISIBLE);
			break;
		}
		return itemView;
	}

	/**
	 * Chooses the total's color by priority: converted, then released, then not releasable, else
	 * unreleased. A released entry that is also converted gets the converted color.
	 */
	private void setAmountColor(TextView tvEntryTotal, Entry item) {
		Theme theme = mThemesManager.getCurrentTheme();
		if (item.isConverted()) {
			tvEntryTotal.setTextColor(theme.get(Color.Target.CONVERTED));
		} else if (item.isReleased()) {
			tvEntryTotal.setTextColor(theme.get(Color.Target.RELEASED));
		} else if (!item.isReleasable()) {
			tvEntryTotal.setTextColor(theme.get(Color.Target.UNRELEASABLE));
		} else { // if releasable and not released
			tvEntryTotal.setTextColor(theme.get(Color.Target.UNRELEASED));
		}
	}

	/**
	 * Returns the live list of checked entry ids, or null if nothing has been checked since the
	 * last reset.
	 */
	public List<String> getSelectItemList() {
		return this.listCheckPosition;
	}
	
	private OnCheckedListener onChackedListener = null;
	@Override
	public void itemChecked(String position, boolean checked,int index) {

		if ( this.isEditMode == false && checked == true ) {
			this.isEditMode = true;
			this.editMode.startEditMode(false);
		} 
		
		if (this.listCheckPosition == null)
			this.listCheckPosition = new ArrayList<String>();
		
		if (checked == true)
		{
			this.listCheckPosition.add(position);
		}
		else if (this.listCheckPosition.contains(position))
		{
			index = this.listCheckPosition.indexOf(position);
			this.listCheckPosition.remove(index);
		}

		if (this.onChackedListener != null) {
			this.onChackedListener.onCheck();
		}
			
	}

	public interface OnCheckedListener {
		public void onCheck();
	}

	/**
	 * Rebinds all visible rows so translated text is read again.
	 */
	@Override
	public void onTranslationsChanged() {
		notifyDataSetChanged();
	}
}
