/*
 * Lock screen that stops the sync timer, shows translated caption and message, and on each resume
 * runs an UpdateData task. An OK result from that task closes the screen.
 */
package com.pelvalix.app.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.TimerSynchronization;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.UpdateData;
import com.pelvalix.webservice.ServiceException;

public class LockScreenActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "LockScreenActivity";
	/**
	 * Static flag that is true from onCreate to onDestroy.
	 */
	public static boolean isLockScreenShowing = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_screen_activity);
		// Runs after setContentView because it looks up the two caption views.
		updateTranslations();
		TimerSynchronization.setStoped(true); // stop the sync timer while the lock screen is shown
		isLockScreenShowing = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		doUpdate();
	}
	
	private void doUpdate() {
		// Runs on each resume; only a non-null result with STATUS_OK finishes the screen, so a
		// null result leaves the lock screen up.
		UpdateData task = new UpdateData(getBaseContext(), false) {
			
			protected void onPreExecute() {
				super.onPreExecute();
			};

			protected void onPostExecute(ServiceException e) {
				super.onPostExecute(e);
				if (e != null && e.getStatusCode() == ServiceException.STATUS_OK) {
					LockScreenActivity.this.finish();
				}
			};
		};
		task.execute();
	}

	@Override
	public void updateTranslations() {
		// The super call refreshes the base overnight dialog if it is showing.
		super.updateTranslations();
		TextView tvLockTitleCaption = (TextView) findViewById(R.id.tvLockTitleCaption);
		tvLockTitleCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.LOCK_SCREEN_CAPTION));
		
		TextView tvLockMessageCaption = (TextView) findViewById(R.id.tvLockMessageCaption);
		tvLockMessageCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.LOCK_SCREEN_MESSAGE));

	}
	
	@Override
	protected void onDestroy() {
		isLockScreenShowing = false;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    // Back finishes all activities through UIUtils, then the key still goes to the default
	    // handling.
	    if((keyCode == KeyEvent.KEYCODE_BACK)){
	    	UIUtils.finishAll(this);
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

}
