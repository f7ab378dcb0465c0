/*
 * Connects the time-saver list's per-row timer buttons to the global TimersController and keeps
 * one row, timedHolder, styled as running. A click resolves the row's template to its current
 * entry, restyles the previously running row as stopped, then either stops the controller or
 * starts it for that entry and styles the clicked row. Controller events come back through
 * timerStateListener and are posted to the UI thread to refresh the adapter. setAdapter must be
 * called before any click or event.
 */
package com.pelvalix.timer;

import com.pelvalix.adapters.TimeSaverAdapter;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.entities.Color.Target;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.timer.TimersController.OnTimerChangeStateListener;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.view.TimeSaverChildCell.ViewHolder;
import com.pelvalix.view.TimeSaverView.OnChildTimerClickListener;

import java.sql.SQLException;

public class TimeSaverUpdatingManager {

	private static final String TAG = TimeSaverUpdatingManager.class.getSimpleName();

	private ViewHolder timedHolder = null;
	private String timedHolderUid = null;
	private TimeSaverAdapter adapter = null;
	private BaseActivity context = null;
	private ThemesManager mThemesManager;

	public TimeSaverUpdatingManager(BaseActivity context) {
		this.context = context;
		try {
			mThemesManager = ThemesManager.getInstance();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
	}
	
	/**
	 * Each callback posts its adapter work through runOnUiThread; a general update reloads the
	 * templates, while start and stop only redraw the list.
	 */
	private OnTimerChangeStateListener timerStateListener = new OnTimerChangeStateListener() {

		@Override
		public void onTimersUpdated(){
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.refreshTemplates();
				}
			});

		}
	
		@Override
		public void onStop(EntryTimer timer) {
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		
		@Override
		public void onStart(EntryTimer timer) {
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	};
	
	private OnChildTimerClickListener timerClickListener = new OnChildTimerClickListener() {

		@Override
		public void onTimerClick(ViewHolder holder) {
			EntryTemplate template = (EntryTemplate) adapter.getChild(holder.groupPosition, holder.childPosition);
			Entry currentEntry = template.getCurrentEntry();
			// A template without a current entry gets one created and flagged as made in the time
			// saver.
			if (currentEntry == null) {
				currentEntry = template.createCurrentEntry();
				currentEntry.setCreatedInTimesaver(true);
			}
			
			// Ignore the click while a running timer reports a negative interval time
			if (currentEntry.isTimerRun() && currentEntry.getTimer().getCurrentIntervalTime() < 0)
				return;

			// The uid goes both on the holder and into timedHolderUid, so setHolder can match a
			// rebound row later.
			timedHolderUid = holder.uid = currentEntry.getTimer().getUid();
			// The previously running row is reset to the start arrow, grey text and a stopped
			// chronometer before the new state is applied.
			if (timedHolder != null) {
				timedHolder.imgState.setImageResource(R.drawable.start_button_arrow);
				timedHolder.chTime.setTextColor(android.graphics.Color.GRAY);
				timedHolder.chTime.stop();
			}
			// A running entry is stopped with stop(false) and no row stays timed; otherwise the
			// clicked row becomes the timed one and the controller starts this entry.
			if (currentEntry.isTimerRun()) {
				timedHolder = null;
				TimersController.getInstance().stop(false);
				updateEntriesList();
			} else {
				timedHolder = holder;
				timedHolder.imgState.setImageResource(R.drawable.stop_button_timer);
				timedHolder.chTime.setTextColor(mThemesManager.getCurrentTheme().get(Target.RUNNINGTIMER));
				timedHolder.chTime.start();
				TimersController.getInstance().start(currentEntry);
			}
		}
	};

	private void updateEntriesList() {
		// On tablets the context must be a HomeActivity, since it is cast to remove the current
		// entry.
		if (context != null && UIUtils.isTablet(context)) {
			((HomeActivity) context).removeCurrentEntry();
		}
	}

	public OnChildTimerClickListener getTimerClickListener() {
		return timerClickListener;
	}

	public OnTimerChangeStateListener getTimerStateListener() {
		return timerStateListener;
	}
	
	/**
	 * A bound row whose uid matches timedHolderUid, ignoring case, becomes the timed row again;
	 * the holder's uid must be non-null.
	 */
	public void setHolder(ViewHolder holder){
		if (holder != null){
			if (holder.uid.equalsIgnoreCase(timedHolderUid)){
				this.timedHolder = holder;
			}
		}
	}

	public void setAdapter(TimeSaverAdapter adapter) {
		this.adapter = adapter;
	}

	public String getTimedHolderUid() {
		return timedHolderUid;
	}

	public void setTimedHolderUid(String timedHolderUid) {
		this.timedHolderUid = timedHolderUid;
	}

}
