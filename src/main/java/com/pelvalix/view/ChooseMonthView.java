/*
 * Month-and-year chooser: a DatePicker whose day spinner is hidden by reflection, plus Set and
 * Cancel buttons. setCalendar presets the picker to the month of a timestamp, or to the current
 * month for 0. getCalendar returns a Calendar on the first of the picked month.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvalix.app.R;
import com.pelvalix.utils.Logger;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import org.holoeverywhere.widget.DatePicker;

public class ChooseMonthView extends LinearLayout {
    // Constants
    private static final String TAG = "ChooseMonth";
    
    private Button btnChooseMonthSet;
    private Button btnChooseMonthCancel;
    private DatePicker dpMonth;

    public ChooseMonthView(Context context) {
        super(context);
        initControls(context);
    }
    public ChooseMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls(context);
    }
    
    public void initControls(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService( 
            Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.choose_month, this);
        
        btnChooseMonthSet = (Button)view.findViewById(R.id.btnChooseMonthSet);
        btnChooseMonthCancel = (Button)view.findViewById(R.id.btnChooseMonthCancel);
        dpMonth = (DatePicker)view.findViewById(R.id.dpChooseMonth);

        // Hide the day spinner so only month and year can be chosen
        try {
            // getDeclaredFields sees only fields declared on the picker's own runtime class; if
            // none is named daySpinner, nothing is hidden and no error is raised.
            Field f[] = dpMonth.getClass().getDeclaredFields();
            for (Field field : f) {
                if (field.getName().equals("daySpinner")) {
                    field.setAccessible(true);

                    Object dayPicker = new Object();
                    dayPicker = field.get(dpMonth);
                    ((View)dayPicker).setVisibility(View.GONE);
                }
            }
        } catch (SecurityException e) {
            // On any caught reflection failure the picker simply keeps its day spinner.
            Logger.getLogger().error(TAG, e);
        } catch (IllegalArgumentException e) {
            Logger.getLogger().error(TAG, e);
        } catch (IllegalAccessException e) {
            Logger.getLogger().error(TAG, e);
        }   
    }
    
    public void setCalendar(long dateInMillis) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        
        // 0 means no date was given, so the calendar stays at the current time.
        if (dateInMillis != 0) {
            calendar.setTimeInMillis(dateInMillis);
        }
        
        if (dpMonth != null) {
            // The day is fixed to 1 because only month and year matter and day 1 exists in every
            // month.
            dpMonth.updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), 1);            
        }
    }
    
    /**
     * Both buttons share one listener, so the caller must tell them apart by the clicked view.
     */
    public void setOnClickButtonListener(OnClickListener onClickButtonListener) {
        if (btnChooseMonthSet != null) {
            btnChooseMonthSet.setOnClickListener(onClickButtonListener);
        }
        if (btnChooseMonthCancel != null) {
            btnChooseMonthCancel.setOnClickListener(onClickButtonListener);
        }
    }
    
    public Calendar getCalendar() {
        // Only year, month and day are set, so the hour and minute stay at the current time;
        // without a picker the current date is returned.
        Calendar calendar = Calendar.getInstance(Locale.US);
        if (dpMonth != null) {
             calendar.set(dpMonth.getYear(), dpMonth.getMonth(), 1);
        }

        return calendar;
    }
}
