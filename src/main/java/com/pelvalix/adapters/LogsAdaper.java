/*
 * Shows event log records in LogCell rows, each with its description and a short date and time in
 * the local time zone. The date and time text is colored by the record's type, using colors read
 * from resources in the constructor.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelvalix.app.R;
import com.pelvalix.entities.EventLog;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.view.LogCell;

import java.util.Calendar;
import java.util.List;

public class LogsAdaper extends ArrayAdapter<EventLog>{

	/**
	 * Same list given to ArrayAdapter; getCount and getItem read it directly.
	 */
	private List<EventLog> items=null;
	/**
	 * The constructor replaces these initial values with resource colors.
	 */
	private int eventColor=Color.BLUE;
	private int verboseColor=Color.GREEN;
	private int warningColor=0xff8a0000;
	private int errorColor=Color.RED;
	
	public LogsAdaper(Context context, List<EventLog> objects) {
		super(context, 0, 0, objects);
		items=objects;
		
		eventColor=context.getResources().getColor(R.color.EventColor);
		verboseColor=context.getResources().getColor(R.color.VerboseColor);
		warningColor=context.getResources().getColor(R.color.WarningColor);
		errorColor=context.getResources().getColor(R.color.ErrorColor);
	}
	
	public int getCount() {
		return items.size();
	};
	
	public EventLog getItem(int position) {
		return items.get(position);
	};
		
	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
	
		LogCell.ViewHolder viewHolder;

		if (itemView == null) {
			itemView = new LogCell(getContext(), null);
		} else {
			itemView = (LogCell) itemView;
		}

		viewHolder = (LogCell.ViewHolder) itemView.getTag();
		EventLog eventLog=getItem(position);
		
		viewHolder.tvDescription.setText(eventLog.getDescription());
		
		// The calendar gets the local zone before the date is loaded, and both formatters receive
		// the same zone, so the date and time agree.
		Calendar c=Calendar.getInstance();
		c.setTimeZone(DateUtil.getLocalTimeZone());
		c.setTime(eventLog.getDate());
		
		viewHolder.tvDate.setText(DateUtil.getEvenLogsShortDate(c.getTime(),DateUtil.getLocalTimeZone()));
		viewHolder.tvTime.setText(DateUtil.getStringDateTime(c.getTime(),"hh:mm:ss a",DateUtil.getLocalTimeZone()));
		
		// Only the date and time are colored; the description keeps its color. A type not listed
		// leaves the colors that a recycled cell already had.
		switch (eventLog.getType()) {
		case EVENT:
			viewHolder.tvDate.setTextColor(eventColor);
			viewHolder.tvTime.setTextColor(eventColor);
			break;
		case ERROR:
			viewHolder.tvDate.setTextColor(errorColor);
			viewHolder.tvTime.setTextColor(errorColor);
			break;
		case VERBOSE:
			viewHolder.tvDate.setTextColor(verboseColor);
			viewHolder.tvTime.setTextColor(verboseColor);
			break;
		case WARNING:
			viewHolder.tvDate.setTextColor(warningColor);
			viewHolder.tvTime.setTextColor(warningColor);
			break;				
		default:
			break;
		}
				
		return itemView;
	}

}
