/*
 * Inflates the list-cell layout into this row, keeps its caption, detail and checkbox views in a
 * ViewHolder stored as the view tag, and reports checkbox toggles to a listener together with the
 * holder's position.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;

public class NarrativeCodeListCell extends LinearLayout {

	/**
	 * When null, checkbox toggles are dropped silently.
	 */
	private OnCheckedChangeListener listener;
	private ViewHolder holder;

	public static class ViewHolder {
		/**
		 * Stays -1 until other code assigns the row's position, so a toggle before that reports
		 * -1.
		 */
		public int position = -1;
		public TextView tvCaption;
		public TextView tvDetail;
		public CheckBox cbSelect;
		public String narrativeId;
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(int position, boolean isChecked);
	}

	public NarrativeCodeListCell(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	private void init(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.narrative_code_list_cell, this);
		holder = new ViewHolder();
		holder.tvCaption = (TextView) v.findViewById(R.id.tvCaption);
		holder.tvDetail = (TextView) v.findViewById(R.id.tvDetail);
		// Keeps the detail text to one line, so long details do not change the row height.
		holder.tvDetail.setSingleLine(true);
		holder.cbSelect = (CheckBox) v.findViewById(R.id.cbSelect);
		holder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (listener != null) {
					// Reads holder.position when the toggle happens, not when the cell is built,
					// so reusing the cell for another row only needs that field updated.
					listener.onCheckedChanged(holder.position, isChecked);
				}
			}
		});
		setTag(holder);
	}
}
