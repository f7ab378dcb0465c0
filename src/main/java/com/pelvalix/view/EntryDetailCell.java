/*
 * Detail row with a caption and a detail text; its ViewHolder is kept only as the view's tag.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;

public class EntryDetailCell extends LinearLayout {

	public EntryDetailCell(Context context, AttributeSet attr) {
    	super(context, attr);
    	
		init(context);
    }

	private void init(Context ctx) {
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.entry_detail_cell, this);

		// Only the caption and detail views are filled here; cbSelect and narrativeId stay null.
		ViewHolder holder = new ViewHolder();
        holder.tvCaption = (TextView) v.findViewById(R.id.tvCaption);
        holder.tvDetail = (TextView) v.findViewById(R.id.tvDetail);
	    
		this.setTag(holder);
	}


	public static class ViewHolder {
        public TextView tvCaption;
        public TextView tvDetail;
        public CheckBox cbSelect;
        public String narrativeId;
    }
}
