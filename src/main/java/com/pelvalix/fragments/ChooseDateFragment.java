/*
 * Lets the user pick a from/to date range with two DatePickers placed in two tabs, shows a day
 * count for the range, and hands the result to ChooseDateFragmentActivity. Starting dates come
 * from saved state or, on a fresh start, from FilterManager's current filter, falling back to
 * calendars built by the month helpers in Utils. When a picked date makes the count negative, the
 * other picker is moved to the same date. Tab header colours track which tab is selected.
 */
package com.pelvalix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.phone.activity.ChooseDateFragmentActivity;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.holoeverywhere.widget.DatePicker;

public class ChooseDateFragment extends BaseFragment implements View.OnClickListener, DatePicker.OnDateChangedListener{

	/**
	 * Tab indices double as tab ids through String.valueOf and are matched against getCurrentTab
	 * in the listener.
	 */
	private static final int TAB_FROM = 0;
	private static final int TAB_TO = 1;
	
	/**
	 * Bundle keys holding epoch milliseconds for the two ends of the range.
	 */
	public static final String P_CALENDAR_FROM = "calendar_from";
    public static final String P_CALENDAR_TO = "calendar_to";
	
	/**
	 * Stores the selected tab index so a recreated view reopens the same tab.
	 */
	private static final String P_CURRENT_TAB = "current_tab";
	
	private DatePicker dpFrom, dpTo;
	private TabHost tabHost;
	private Calendar calendarFrom, calendarTo;
	private Button btnCancel, btnSet;
	private TextView tvDifferentDays;
	private TextView headerTabSpecStart;
	private TextView headerTabSpecStop;
	/**
	 * Recolours both headers so the selected tab uses the selected colour; it reads tabHost and
	 * both headers, so it is attached only after both tabs exist.
	 */
	private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        
        @Override
        public void onTabChanged(String tabId){
            switch (tabHost.getCurrentTab()){
                case TAB_FROM :
                	headerTabSpecStop
                    .setTextColor(getActivity().getResources().getColor(R.color.Interval_tabspec_unselected_text));
                	
                    headerTabSpecStart
                    .setTextColor(getActivity().getResources().getColor(R.color.Interval_tabspec_selected_text));
                    break;
                case TAB_TO :
                    headerTabSpecStart
                    .setTextColor(getActivity().getResources().getColor(R.color.Interval_tabspec_unselected_text));
                    headerTabSpecStop
                    .setTextColor(getActivity().getResources().getColor(R.color.Interval_tabspec_selected_text));
                    break;
                default :

                    break;
            }
        }
    };
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Balanced by the removal in onDestroyView, so each view lifetime registers once.
        TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
       
		View view = inflater.inflate(R.layout.choosedate_dialog_layout, null);
		tabHost = (TabHost) view.findViewById(R.id.tabHost);
		tabHost.setup();
		
		//Start calendar
		headerTabSpecStart = (TextView) inflater.inflate(R.layout.interval_tabspec, null);
		TabHost.TabSpec specStart = tabHost.newTabSpec(String.valueOf(TAB_FROM));
		
		headerTabSpecStart.setText(getString(R.string.start_caption));
		specStart.setIndicator(headerTabSpecStart);
		specStart.setContent(R.id.dpFrom);
		tabHost.addTab(specStart);
		
		//Stop calendar
		headerTabSpecStop = (TextView) inflater.inflate(R.layout.interval_tabspec, null);
		headerTabSpecStop.setText(getString(R.string.stop_caption));
		TabHost.TabSpec specStop = tabHost.newTabSpec(String.valueOf(TAB_TO));
		specStop.setIndicator(headerTabSpecStop);
		specStop.setContent(R.id.dpTo);
		tabHost.addTab(specStop);
		
		tabHost.setOnTabChangedListener(listener);
		// After the first addTab, tab 0 is already current, so this does not fire the listener;
		// the stop header is therefore greyed explicitly below.
		tabHost.setCurrentTab(TAB_FROM);
		headerTabSpecStop
		.setTextColor(getActivity().getResources().getColor(R.color.Interval_tabspec_unselected_text));
		
		dpFrom = (DatePicker)view.findViewById(R.id.dpFrom);
		dpTo = (DatePicker)view.findViewById(R.id.dpTo);
		dpFrom.setOnDateChangedListener(this);
		dpTo.setOnDateChangedListener(this);
		
		btnCancel = (Button) view.findViewById(R.id.btnChooseDateDialogCancel);
		btnCancel.setOnClickListener(this);
		btnSet = (Button) view.findViewById(R.id.btnChooseDateDialogOk);
		btnSet.setOnClickListener(this);
		tvDifferentDays = (TextView) view.findViewById(R.id.tvDifferentDays);
		
		// Must run after the pickers and tabHost are found, because it updates them.
		setDataFromBundle(savedInstanceState);
		return view;

    }

    @Override
    public void updateTranslation(){
    	super.updateTranslation();
    }

    @Override
    public void onDestroyView(){
        TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
        super.onDestroyView();
    }
    
    private void setDataFromBundle(Bundle bundle) {
		if (bundle != null) {
			// getLong returns 0 when a key is missing, which the check below treats as no saved
			// range.
			long from = bundle.getLong(ChooseDateFragment.P_CALENDAR_FROM);
			long to = bundle.getLong(ChooseDateFragment.P_CALENDAR_TO);
			calendarFrom = Calendar.getInstance(Locale.US);
			calendarTo = Calendar.getInstance(Locale.US);	
			// In that case the calendars stay at the current time and the pickers are left
			// untouched.
			if (from == 0l || to == 0l) {
				return;
			}
			calendarFrom.setTimeInMillis(bundle.getLong(ChooseDateFragment.P_CALENDAR_FROM));
			calendarTo.setTimeInMillis(bundle.getLong(ChooseDateFragment.P_CALENDAR_TO));
			tabHost.setCurrentTab(bundle.getInt(P_CURRENT_TAB));

		} else {
			setDataFromBundle();
		}
		// Calendar.MONTH is zero-based like DatePicker's month, so values pass through unchanged.
		dpFrom.updateDate(calendarFrom.get(Calendar.YEAR), calendarFrom.get(Calendar.MONTH), calendarFrom.get(Calendar.DAY_OF_MONTH));
		dpTo.updateDate(calendarTo.get(Calendar.YEAR), calendarTo.get(Calendar.MONTH) , calendarTo.get(Calendar.DAY_OF_MONTH));
	}
    
    /**
     * Fresh-start path: uses the filter's dates only when both are set, otherwise builds both
     * calendars from the current time with the first-day and last-day helpers.
     */
    private void setDataFromBundle() {
		Date dateStart = FilterManager.getFilterManager().getFilter().getStartDate();
		Date dateEnd = FilterManager.getFilterManager().getFilter().getEndDate();
		calendarFrom = Calendar.getInstance(Locale.US);
		calendarTo = Calendar.getInstance(Locale.US);

		if (dateStart != null && dateEnd != null) {
			calendarFrom.setTime(dateStart);
			calendarTo.setTime(dateEnd);
		} else {
			calendarFrom = Utils.getCalendarWithFirstDayOfMonth(calendarFrom);
			calendarTo = Utils.getCalendarWithLastDayOfMonth(calendarTo);
		}
		// A fresh start always opens on the From tab.
		tabHost.setCurrentTab(0);
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both calendars are set in onCreateView, so these values feed setDataFromBundle on
		// recreation.
		outState.putLong(P_CALENDAR_FROM, calendarFrom.getTimeInMillis());
		outState.putLong(P_CALENDAR_TO, calendarTo.getTimeInMillis());
		outState.putInt(P_CURRENT_TAB, tabHost.getCurrentTab());
	}

	@Override
	public void onClick(View view) {
		// The host must be a ChooseDateFragmentActivity, or the cast throws ClassCastException.
		switch(view.getId()){
    	case R.id.btnChooseDateDialogCancel:
    		((ChooseDateFragmentActivity)getActivity()).setCalendarDataFromDialogListener(null, null, null, 200);
    		break;
    		
    	case R.id.btnChooseDateDialogOk:
    		((ChooseDateFragmentActivity)getActivity()).setCalendarDataFromDialogListener(null, calendarFrom, calendarTo, 100);
    		break;
    	}
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		switch(view.getId()){
    	case R.id.dpFrom:
    		if (calendarFrom == null)
    			calendarFrom = Calendar.getInstance(Locale.US);
    		// set(year, month, day) changes only the date fields, keeping the calendar's time of
    		// day.
    		calendarFrom.set(year, monthOfYear, dayOfMonth);
    		break;
    		
    	case R.id.dpTo:
    		if (calendarTo == null)
    			calendarTo = Calendar.getInstance(Locale.US);
    		calendarTo.set(year, monthOfYear, dayOfMonth);
    		break;
    	}
		
		// A count of 0 or more is shown, e.g. "7 days".
		int different = Utils.getDifferentDays(calendarFrom, calendarTo);
		if (different >= 0) {
			tvDifferentDays.setText(different + " days");
    	} else {
    		// A negative count is corrected by moving the opposite picker to the date just picked,
    		// e.g. choosing the 12th on From moves To to the 12th.
    		switch(view.getId()){
	    	case R.id.dpFrom:
	    		dpTo.updateDate(year, monthOfYear, dayOfMonth);
	    		break;
	    		
	    	case R.id.dpTo:
	    		dpFrom.updateDate(year, monthOfYear, dayOfMonth);
	    		break;
    		}
    		
    	}
		
	}
	
	
}
