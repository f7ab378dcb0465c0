/*
 * Hosts a TimeSaverView from its layout and closes when the up button is pressed. When the view
 * reports a chosen entry, the entry id and a go-to-entry-list flag are stored in the bundle from
 * getBundle before the activity finishes.
 */
package com.pelvalix.app.phone.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.view.TimeSaverView;

public class TimeSaverActivity extends BaseActivity {
	
	private TimeSaverView timeSaver = null;
	/**
	 * Key for the flag stored when an entry is chosen in the view.
	 */
	public static final String P_GOTO_ENTRY_LIST = "p_goto_entry_list";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.time_saver_activity_layout);
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getBaseActionBar().setDisplayHomeAsUpEnabled(true);
		init();
	}
	
	private void init(){
		timeSaver = (TimeSaverView) findViewById(R.id.vTimeSaver);
		timeSaver.setOnGotoEntryListener( new TimeSaverView.OnGotoEntryListener() {
			
			@Override
			public void onGoto(String entryId) {
				// The entry id goes under the key "select item", alongside the flag below.
				getBundle().putString("select item", entryId);
				getBundle().putBoolean(P_GOTO_ENTRY_LIST, true);
				finish();
			}
		});
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Unlike the other screens here, the selection is still passed to the base class after the
		// up button finishes the activity.
		return super.onMenuItemSelected(featureId, item);
	}

}
