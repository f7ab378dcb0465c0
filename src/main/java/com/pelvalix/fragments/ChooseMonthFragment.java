/*
 * Wraps a ChooseMonthView that lets the user pick a month, seeded from a millisecond value in the
 * fragment arguments. Its Set and Cancel buttons report to the hosting ChooseMonthFragmentActivity
 * with MonthFragment's result codes.
 */
package com.pelvalix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalix.app.R;
import com.pelvalix.app.phone.activity.ChooseMonthFragmentActivity;
import com.pelvalix.view.ChooseMonthView;

public class ChooseMonthFragment extends BaseFragment implements View.OnClickListener{
	
	private ChooseMonthView chooseMonthView;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes and onCreate does not
        // run again. The view is built in onCreateView, with the current activity.
        setRetainInstance(true);
    }
	
	/**
	 * A new view is built on every onCreateView call, so it always restarts from the argument
	 * date, not from the month last picked.
	 */
	private void init() {
		chooseMonthView = new ChooseMonthView(getActivity());				
		chooseMonthView.setOnClickButtonListener(this);
		setDataFromBundle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			init();
			return chooseMonthView;
	}
	
	private void setDataFromBundle() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A missing key yields 0 here.
			long calendarInMillis= bundle.getLong("extras_date");
			if (chooseMonthView != null) {
				chooseMonthView.setCalendar(calendarInMillis);
			}    
		}
	}
	
	@Override
	public void onClick(View view) {
		// Clicks are ignored until the view exists.
		if (chooseMonthView != null) {
			switch(view.getId()){
	        case R.id.btnChooseMonthCancel:
	        	((ChooseMonthFragmentActivity)getActivity()).setCalendarDataFromDialogListener(null, null, null, MonthFragment.RESULT_CODE_CANCEL);
	        	break;
	        case R.id.btnChooseMonthSet:
	        	((ChooseMonthFragmentActivity)getActivity()).setCalendarDataFromDialogListener(null, chooseMonthView.getCalendar(), null, MonthFragment.RESULT_CODE_SET);
	        	break;
			}
		}
	}

	
}
