/*
 * Hosts ChooseMonthFragment as a month picker: the caller's starting date in millis arrives under
 * P_EXTRAS_DATE and is passed to the fragment as an argument under the same key. When the fragment
 * reports MonthFragment.RESULT_CODE_SET, the chosen month's millis goes back in the result intent
 * under MonthFragment.P_SAVE_CALENDAR_MONTH, the change is sent to analytics, and the activity
 * finishes.
 */
package com.pelvalix.app.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.ChooseMonthFragment;
import com.pelvalix.fragments.MonthFragment;
import com.pelvalix.utils.ChooseDateDialogListener;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

import java.util.Calendar;

public class ChooseMonthFragmentActivity extends BaseActivity implements ChooseDateDialogListener {

	/**
	 * Key used both for the incoming intent extra and for the fragment's argument bundle.
	 */
	public static final String	P_EXTRAS_DATE = "extras_date";
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		getBaseActionBar().setDisplayShowTitleEnabled(true);
		getBaseActionBar().setTitle(R.string.choose_month_dialog_caption);
		
		ChooseMonthFragment fragment = new ChooseMonthFragment();
		
		Intent intent = getIntent();
		// A missing extra yields 0, and that 0 is still handed to the fragment.
		long dateinMillis = intent.getLongExtra(P_EXTRAS_DATE, 0);
		
		Bundle bundle = new Bundle();
		bundle.putLong(P_EXTRAS_DATE, dateinMillis);
		// Arguments are attached before the fragment is added, so they are available once it
		// starts.
		fragment.setArguments(bundle);
		
		getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getBaseActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Added only on a fresh start; after recreation the fragment manager restores the earlier
		// fragment.
		if (savedState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, fragment);
			ft.attach(fragment);
			ft.commit();
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()), OptionMenu.NONE);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void setCalendarDataFromDialogListener(Calendar calendarMonth, Calendar calendarFrom, Calendar calendarTo, int requesCode) {

		Intent intent = new Intent();
		
		switch (requesCode) {
		case MonthFragment.RESULT_CODE_SET:
			if (calendarFrom != null) {
				// The month is taken from calendarFrom and sent as epoch millis.
				intent.putExtra(MonthFragment.P_SAVE_CALENDAR_MONTH, calendarFrom.getTimeInMillis());
			}
			// Analytics gets the month offset from today as text, computed by DateUtil from
			// calendarFrom.
			Analytics.trackTimesheetMonth("Month Change", Integer.toString(DateUtil.getDifferentMonthsFromToday(calendarFrom)));
			break;
		}

		// As in the date picker, the result code equals the request code; only RESULT_CODE_SET
		// adds an extra.
		setResult(requesCode, intent);
		finish();
	}

}
