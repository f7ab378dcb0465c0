/*
 * Inflates an interval row with a caption, an interval text and a checkbox, and stores these child
 * views in a ViewHolder set as this view's tag. Checkbox changes are forwarded to an optional
 * listener, together with the row position kept in the holder. Binding code can fetch the holder
 * with getTag and fill its views and position.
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

public class IntervalCell extends LinearLayout {
    
    private OnCheckedChangeListener listener = null;
    
    /**
     * @class ViewHolder
     * @brief ViewHolder for element cell
     */
    public static class ViewHolder {
        public TextView tvCaption;
        public TextView tvInterval;
        public CheckBox cbSelected;
        /**
         * Stays -1 until binding code sets it, so a checkbox change before that reports position
         * -1.
         */
        public int position = -1;
    }
    
    public interface OnCheckedChangeListener {
        public void onCheckedChanged(int position, boolean isChecked);
    }
    
    public IntervalCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

	/**
	 * @param _listener the listener to set
	 */
	public void setOnCheckedChangeListener(final OnCheckedChangeListener _listener) {
		// Passing null stops forwarding, and checkbox changes then do nothing.
		this.listener = _listener;
	}
	
	private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        
        View view = inflater.inflate(R.layout.interval_cell, this);
        
        final ViewHolder holder = new ViewHolder(); //it holds info about the controls
        
        holder.tvCaption = (TextView)view.findViewById(R.id.tvIntervalCaption);
        holder.tvInterval = (TextView)view.findViewById(R.id.tvTimeInterval);
        holder.cbSelected = (CheckBox)view.findViewById(R.id.cbSelected);
        holder.cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The field is read on each change, so a listener set after init still receives
				// events.
				if(listener != null) {
                    listener.onCheckedChanged(holder.position, isChecked);
                }
			}
		});
        setTag(holder);
    }
}
