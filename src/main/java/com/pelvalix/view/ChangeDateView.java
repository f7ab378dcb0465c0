/*
 * A date-chooser panel built on a HoloEverywhere DatePicker. The three-argument constructor
 * inflates the change-date layout, hides the edDate text field, shows the picker and presets it to
 * the given date. getCurDate reads the picker back as a Date at midnight in the default time zone.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvalix.app.R;

import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.widget.DatePicker;

public class ChangeDateView extends LinearLayout {
    // Constants
    private static final String TAG = "ChangeEntryDate";

    private DatePicker datePicker;
    private EditText edDate;
 
    public ChangeDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // This constructor inflates a different layout (entry_cell) and leaves edDate unset.
        LayoutInflater li = (LayoutInflater) context.getSystemService( 
            Context.LAYOUT_INFLATER_SERVICE);
        datePicker = (DatePicker)li.inflate(R.layout.entry_cell, this)
            .findViewById(R.id.dpEntryDate);
    }

    public ChangeDateView(Context context, AttributeSet attrs, Date date) {
        super(context, attrs);
        
        LayoutInflater li = (LayoutInflater) context.getSystemService( 
            Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.change_date_entry, this);
        datePicker = (DatePicker)view.findViewById(R.id.dpEntryDate);
        edDate = (EditText)view.findViewById(R.id.edDate);

        Calendar calendar = Calendar.getInstance();
        // date must not be null, since Calendar.setTime reads it directly.
        calendar.setTime(date);
        
        edDate.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        
        // Calendar.MONTH is zero-based like the picker's month, so the value passes through
        // without shifting.
        datePicker.updateDate(calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }
    

    public Date getCurDate() {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the time fields, so the result is 00:00:00.000 of the chosen day
        // instead of carrying the current time of day.
        calendar.clear();
        calendar.set(datePicker.getYear(),
            datePicker.getMonth(), datePicker.getDayOfMonth());
        
        return calendar.getTime();
    }
}
