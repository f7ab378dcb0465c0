/*
 * Hosts ChooseDateFragment as a full-screen date-range picker and receives the chosen dates back
 * through ChooseDateDialogListener. For request code 100 the callback writes the start and end
 * dates into the shared FilterManager filter and persists it, then every callback returns to the
 * caller with the request code as result code and finishes.
 */
package com.pelvalix.app.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.ChooseDateFragment;
import com.pelvalix.utils.ChooseDateDialogListener;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

import java.util.Calendar;

public class ChooseDateFragmentActivity extends BaseActivity implements ChooseDateDialogListener {

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		getBaseActionBar().setDisplayShowTitleEnabled(true);
		getBaseActionBar().setTitle(R.string.choose_date_period_dialog_caption);
		
		ChooseDateFragment fragment = new ChooseDateFragment();
		
		getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getBaseActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Adding only on a fresh start lets the fragment manager restore its existing fragment
		// after recreation instead of stacking a second copy; the instance built above is then
		// simply dropped.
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
		// Only home acts, by finishing; true is returned for every item.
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

		// All three calendars are moved to the server default time zone before their times are
		// read below.
		calendarTo.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		calendarFrom.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		calendarMonth.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

		Intent intent = new Intent();
		switch (requesCode) {
		case 100:
			if (calendarFrom != null) 
				FilterManager.getFilterManager().getFilter().setStartDate(calendarFrom.getTime());
			if (calendarTo != null)
				FilterManager.getFilterManager().getFilter().setEndDate(calendarTo.getTime());
			// Persisted after both setters so the stored filter holds the updated start and end
			// together.
			PreferenceMapper.putFilter(getBaseContext(), FilterManager.getFilterManager().getFilter());
			break;
		}

		// The result code is the request code itself and the intent carries no extras, so the
		// caller tells outcomes apart by that code alone.
		setResult(requesCode, intent);
		finish();
	}

}
