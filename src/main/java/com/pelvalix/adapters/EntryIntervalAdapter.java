/*
 * Lists the timed intervals of an entry, one IntervalCell per interval, and tracks which rows are
 * checked. getView shows a numbered, translated caption and the start and stop times in the server
 * time zone. Only closed intervals get a visible checkbox and this adapter as their check
 * listener. Checks arrive in onCheckedChanged and are kept as row positions in selectedItems by
 * addSelected; each change tells the OnCheckedChangeListener whether any row is still selected.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelvalix.entities.EntryInterval;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.view.IntervalCell;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EntryIntervalAdapter extends ArrayAdapter<EntryInterval> implements
		IntervalCell.OnCheckedChangeListener
{
	/**
	 * Row positions, not interval ids; null until the first check.
	 */
	private ArrayList<Integer> selectedItems = null;
	private OnCheckedChangeListener listener = null;
	private SimpleDateFormat df;
	
	private static final String TAG = "EntryIntervalAdapter";

	public interface OnCheckedChangeListener {
		void OnChange(boolean hasChecks);
	}

	public EntryIntervalAdapter(Context context, List<EntryInterval> List) {
		super(context, 0, 0, List);
		df = new SimpleDateFormat("hh:mm:ss a");

		df.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {

		IntervalCell.ViewHolder viewHolder;

		// Derive View
		if (itemView == null) {
			itemView = new IntervalCell(getContext(), null);
		} else {
			// A recycled view of another class is replaced rather than cast.
			itemView = (itemView instanceof IntervalCell)
					? (IntervalCell) itemView : new IntervalCell(getContext(),
							null);
		}

		((IntervalCell) itemView).setOnCheckedChangeListener(null);

		// The cell's listener is cleared before the checkbox is restored and reattached below only
		// for closed intervals, so open intervals never reach addSelected.
		viewHolder = (IntervalCell.ViewHolder) itemView.getTag();
		viewHolder.position = position;

		if (selectedItems != null && selectedItems.contains(position)) {
			viewHolder.cbSelected.setChecked(true);
		} else {
			viewHolder.cbSelected.setChecked(false);
		}
		String numberCaption = TranslationsManager.getInstance().getTString(
				TranslationCaptions.INTERVAL_NUMBER_CAPTION);
		// The translated caption is used as a format string with the one-based row number; if the
		// caption holds a %d, row 0 shows as 1.
		String strCaption = String.format(numberCaption + ":", position + 1);
		viewHolder.tvCaption.setText(strCaption);
		
		EntryInterval interval = getItem(position);
		Date start, stop;
		// A stop stamp of zero or less means the interval is still open: it shows only the start
		// time and a dash, and it cannot be selected.
		if (interval.getStopStamp() > 0) {
			start = new Date(interval.getStartStamp());
			stop = new Date(interval.getStopStamp());
			viewHolder.tvInterval.setText(String.format("%s - %s",
					df.format(start), df.format(stop)));
			viewHolder.cbSelected.setVisibility(View.VISIBLE);
			((IntervalCell) itemView)
					.setOnCheckedChangeListener(EntryIntervalAdapter.this);
		} else {
			start = new Date(interval.getStartStamp());
			viewHolder.tvInterval.setText(String.format("%s -",
					df.format(start)));
			viewHolder.cbSelected.setVisibility(View.INVISIBLE);
		}
		return itemView;
	}

	/**
	 * position is an Integer, so remove(Object) deletes the matching value, not the element at
	 * that index. For example, with [3, 0], unchecking 0 removes the value 0, not the 3. A
	 * repeated check of the same row is ignored.
	 */
	private void addSelected(Integer position, boolean isChecked) {
		if (selectedItems == null) {
			selectedItems = new ArrayList<Integer>();
		}

		if (isChecked) {
			if (!selectedItems.contains(position)) {
				selectedItems.add(position);
			}
		} else if (selectedItems.contains(position)) {
			selectedItems.remove(position);
		}

		// The listener learns only whether any selection remains, not which rows changed.
		if (listener != null) {
			if (selectedItems.size() > 0) {
				listener.OnChange(true);
			} else {
				listener.OnChange(false);
			}
		}
	}

	public boolean hasSelections() {
		return !(selectedItems == null || selectedItems.size() == 0);
	}

	@Override
	public void onCheckedChanged(int position, boolean isChecked) {
		addSelected(position, isChecked);
	}

	public void setOnCheckedChangeListener(
			OnCheckedChangeListener changeListener) {
		this.listener = changeListener;
	}

	/**
	 * Returns the live list, or null if nothing has been checked yet.
	 */
	public ArrayList<Integer> getSelectedItemsId() {
		return selectedItems;
	}

	/**
	 * Empties the list but calls neither the listener nor notifyDataSetChanged.
	 */
	public void unselectAll() {
		if (selectedItems != null) {
			selectedItems.clear();
		}
	}

	/**
	 * Replaces the rows but keeps selectedItems, so the stored positions then refer to rows of the
	 * new data.
	 */
	public void updateData(List<EntryInterval> lEntryInterval) {
		clear();
		for (EntryInterval interval : lEntryInterval) {
			add(interval);
		}
	}
}
