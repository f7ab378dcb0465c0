/*
 * Reacts to a broadcast by checking the active network and, when it is Wi-Fi, starting an
 * UpdateData task with the receiving context and true.
 */
package com.pelvalix.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiReceiver extends BroadcastReceiver {

	@Override
	@SuppressLint("NewApi")
	public void onReceive(final Context context, Intent intent) {

		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		// No active network gives null; nothing starts then.
		if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
			UpdateData synTask = new UpdateData(context, true);
			synTask.execute();
		}
	}
}
