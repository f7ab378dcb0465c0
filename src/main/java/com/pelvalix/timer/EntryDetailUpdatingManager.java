/*
 * Drives the start/stop control on an entry's detail screen and keeps the interval list in step
 * with it. The constructor registers the instance with the TimersController singleton. setEntry
 * primes the control from the entry's running state. Each click either closes the newest opened
 * interval or starts a new one, then refreshes the adapter and the parent fragment. Control,
 * adapter, parent and listener are set through setters, and the control and adapter must be set
 * before any click.
 */
package com.pelvalix.timer;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelvalix.adapters.EntryIntervalAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.fragments.BaseFragment;
import com.pelvalix.timer.TimersController.OnTimerChangeStateListener;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.view.StartNewInterval;

public class EntryDetailUpdatingManager {

	private static final String TAG = "EntryDetailUpdatingManager";
	
	private StartNewInterval startStopControl = null;
	private Entry currentEntry = null;
	private EntryIntervalAdapter intervalsAdapter = null;
	private BaseFragment parent = null;

	private OnDetailUpdateManagerUpdate updateListener = null;
	
	public EntryDetailUpdatingManager(Context context){
		TimersController.getInstance().setEntryUpdatingManager(this);
	}

	public void setStartNewEntryView(StartNewInterval control){
		this.startStopControl = control;
		if (startStopControl != null)
			startStopControl.setClick(clickListener);
	}

	/**
	 * When a control is set, entry must be non-null: a running timer shows its current interval
	 * time, otherwise zero in stopped state.
	 */
	public void setEntry(Entry entry){
		this.currentEntry = entry;
		if (startStopControl != null){
			if (entry.isTimerRun()){
				startStopControl.setInterval(entry.getTimer().getCurrentIntervalTime(), true);
			}else{
				startStopControl.setInterval(0, false);				
			}
		}
	}
	
	/**
	 * Forwards controller events to the update listener as onUpdate(), onUpdate(false) on stop and
	 * onUpdate(true) on start; events are dropped while no listener is set.
	 */
	private OnTimerChangeStateListener timerListener = new OnTimerChangeStateListener() {
		
		@Override
		public void onTimersUpdated(){
			if (updateListener != null)
				updateListener.onUpdate();
		}
		
		@Override
		public void onStop(EntryTimer timer) {
			if (updateListener != null)
				updateListener.onUpdate(false);
		}
		
		@Override
		public void onStart(EntryTimer timer) {
			if (updateListener != null)
				updateListener.onUpdate(true);
		}
	};

	public OnTimerChangeStateListener getTimerListener() {
		return timerListener;
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (currentEntry != null){
				if (startStopControl.isRunning()){
					// A running control whose interval text starts with a minus sign ignores the
					// click entirely, so nothing is closed and the parent is not refreshed.
					if (startStopControl.getInterval().startsWith("-"))
						return;

						Logger.getLogger().debug(TAG + " Entry:" + String.valueOf(currentEntry));
						EntryInterval interval = getOpenedInterval();
						Logger.getLogger().debug(TAG + " interval=" + interval);
						if (interval != null)
							interval.setStopStamp(DateUtil.getShotTimeStamp());
						startStopControl.setInterval(0, false);
						Analytics.trackTimers("Stop Timer", null);
				} else {
					startStopControl.setInterval(0, true);
					Entry globalCurrentEntry = TimersController.getInstance().getCurrentEntry();
					// If another entry holds the global timer (ids compared ignoring case), that
					// timer is stopped with stop(true) first; the Start Timer event is tracked
					// only otherwise.
					if (globalCurrentEntry == null || currentEntry.getId().equalsIgnoreCase(globalCurrentEntry.getId())){
						Analytics.trackTimers("Start Timer", null);
					}else{
						TimersController.getInstance().stop(true);
					}
					// The new interval takes the control's start stamp and is appended, so the
					// next stop click can find it at the end of the adapter.
					EntryInterval interval = new EntryInterval(startStopControl.getStartStamp(), -1, true, currentEntry);
					intervalsAdapter.add(interval);
				}
				intervalsAdapter.notifyDataSetChanged();
			}else{
				Logger.getLogger().error(TAG, "Current Entry is null");
			}
			updateParent(false);
		}

		// Scans from the last item backwards so the newest opened interval wins; returns null when
		// the adapter is empty or none is opened.
		private EntryInterval getOpenedInterval() {
			EntryInterval result = null;
			for (int i = intervalsAdapter.getCount() - 1; i >= 0; i--){
				EntryInterval interval = intervalsAdapter.getItem(i);
				if (interval.isOpened()){
					result = interval;
					break;
				}
			}
			return result;
		}
	};

	public OnClickListener getClickListener() {
		return clickListener;
	}

	public void setIntervalsAdapter(EntryIntervalAdapter intervalsAdapter) {
		this.intervalsAdapter = intervalsAdapter;
	}
	
    private void updateParent(boolean updateOnlyUI){
    	if (parent != null){
    		parent.refresh(updateOnlyUI);
    	}
    }

	public void setParent(BaseFragment parent) {
		this.parent = parent;
	}
	
	public void setUpdateListener(OnDetailUpdateManagerUpdate updateListener) {
		this.updateListener = updateListener;
	}
	
	/**
	 * The boolean form reports whether a timer just started (true) or stopped (false).
	 */
	public interface OnDetailUpdateManagerUpdate {
		void onUpdate();
		void onUpdate(boolean running);
	}
	
    
}
