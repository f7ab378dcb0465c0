/*
 * Runs UpdateData periodically on a java.util.Timer background thread. The interval comes from
 * ServerSettingsManager.pollMillis and is read once, when the single instance is created.
 * getInctanceAndStart creates the instance on the first call and clears the stop flag;
 * setStoped(true) makes ticks skip their work without cancelling the timer.
 */
package com.pelvalix.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs synchronization at a fixed interval.
 */
public class TimerSynchronization {
	
	private static final String TAG = "TimerSynchronization";

	private Timer syncTimer;

	public static TimerSynchronization timer = null;

	private static boolean isStoped = false;

	public static TimerSynchronization getInctanceAndStart(Context context) {
		isStoped = false;
		if (timer == null) {
			timer = new TimerSynchronization(context);
		}
		return timer;
	}

	public static void setStoped(boolean bool) {
		isStoped = bool;
	}

	public TimerSynchronization(final Context context) {
		// Read only once, so later changes to pollseconds do not alter the schedule of an existing
		// instance.
		final long pollMillis = ServerSettingsManager.pollMillis();
		if (syncTimer == null) {
			syncTimer = new Timer();
			// The first run comes after one interval, then one every interval; each tick also
			// requires PreferenceMapper.isInitialized before it syncs.
			syncTimer.schedule(new TimerTask() {

				@SuppressLint({ "InlinedApi", "NewApi" })
				@Override
				public void run() {

					if (!isStoped) {
						if (PreferenceMapper.isInitialized(context)) {
							
							Logger.getLogger().debug("Automatic synchronization.");

							UpdateData updateData = new UpdateData(context, true);
							updateData.execute();
						}
					}
				}
			}, pollMillis, pollMillis);
		}
	}
}
