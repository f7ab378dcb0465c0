/*
 * Watches system time broadcasts for the running timer. A minute tick or the app's forced check
 * opens the overnight dialog when the running entry's workdate differs from today. A timezone
 * change asks the app to restart when the UTC offset differs from the one captured at
 * construction.
 */
package com.pelvalix.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvalix.entities.Entry;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.UIUtils;

import java.util.Date;
import java.util.TimeZone;

public class TimeUpdatedBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_FORCE_CHECK = "com.pelvalix.forceCheckOvernight";
	
	private static final String TAG =  TimeUpdatedBroadcastReceiver.class.getSimpleName();
	
	private final int mTzOffset;
	
	/**
	 * Captured once, so later changes are compared against the zone in effect when the receiver
	 * was created.
	 */
	public TimeUpdatedBroadcastReceiver() {
		mTzOffset = getCurrentTimezoneOffset();
	}
	
	/**
	 * Offset in milliseconds at the current instant, so daylight saving is included; for example
	 * UTC+2 gives 7200000.
	 */
	private int getCurrentTimezoneOffset(){
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		return tz.getOffset(now.getTime());
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// On every minute tick, and on the app's forced check, a running entry whose workdate is no
		// longer today triggers the overnight dialog.
		if ("android.intent.action.TIME_TICK".equals(intent.getAction())
				|| ACTION_FORCE_CHECK.equals(intent.getAction())){
			Entry currentEntry = TimersController.getInstance().getCurrentEntry();
			if (currentEntry != null && !DateUtil.equal(currentEntry.getWorkdate(), DateUtil.getNow()) ){
				// The running entry has passed midnight
				UIUtils.showOvernightEntryResolvingDialog(context, currentEntry.getId());
			}
		}else if("android.intent.action.TIMEZONE_CHANGED".equals(intent.getAction())){
			if (mTzOffset != getCurrentTimezoneOffset()){
				context.sendBroadcast(new Intent("com.pelvalix.restartApp"));
			}
		}
	}

}
