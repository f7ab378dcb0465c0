/*
 * List row for an entry with a checkbox, a marker image and text fields; init stores a ViewHolder
 * as the row's tag. Checkbox changes go to the iChecked callback with the entry id and position
 * read from the holder at that moment. Whoever binds the row must therefore update those fields
 * before changing the checkbox.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;

public class EntryCell extends LinearLayout {

    public interface iChecked {
    	public void itemChecked(String entryId, boolean isChecked, int position);
    }

    public EntryCell(Context context, AttributeSet attrs, iChecked adapter) {
    	super(context, attrs);
    	
    	this.adapter = adapter;
    	
		init();
    }

	private void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.entry_cell, this);

		holder = new ViewHolder();
        holder.cbEntry_cell = (CheckBox) v.findViewById(R.id.cbEntry_cell);
        // Calling setChecked from code also fires this listener when the state changes, so
        // rebinding a row can trigger itemChecked.
        holder.cbEntry_cell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The holder fields are read when the event happens, not when the listener is
				// created, so the row's current binding is reported.
				adapter.itemChecked(holder.entryId, isChecked, holder.position);
			}
		});
        holder.ivEntryMarker = (ImageView) v.findViewById(R.id.ivEntryMarker);
        holder.tvEntryName = (TextView) v.findViewById(R.id.tvEntryName);
        holder.tvDetailEntry = (TextView) v.findViewById(R.id.tvDetailEntry);
        holder.tvEntryReleasedDate = (TextView) v.findViewById(R.id.tvEntryReleasedDate);
        holder.tvEntryTotal = (TextView) v.findViewById(R.id.tvEntryTotal);
		
		setTag(holder);
	}


	public static class ViewHolder {
        public ImageView ivEntryMarker;
        public TextView tvEntryName;
        public TextView tvDetailEntry;
        public TextView tvEntryReleasedDate;
        public TextView tvEntryTotal;
        public CheckBox cbEntry_cell;
        public String entryId;
        /**
         * -1 marks a row whose position has not been set yet.
         */
        public int position = -1;
    }

	private ViewHolder holder;
	private iChecked adapter;
}
