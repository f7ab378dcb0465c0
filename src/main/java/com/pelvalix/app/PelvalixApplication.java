package com.pelvalix.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.timer.TimeUpdatedBroadcastReceiver;
import com.pelvalix.timer.TimersController;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;

/**
 * Start-up of the process, before any activity. The order matters: the logger comes first because
 * the database helper logs its failures, the time zone is switched before anything reads a date,
 * and the first activity needs the database, the account manager and the timers at once.
 */
public class PelvalixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.setLogger(this);
        // Keeps the device zone as the local one, then makes the server zone the default.
        ServerSettingsManager.setDefaultTimeZone();
        DatabaseHelper.setHelper(this);
        AccountManager.setManager(this);
        TimersController.setTimersController(this);

        // TIME_TICK reaches only receivers registered at run time, so this one lives as long as
        // the process. It also hears the app's own overnight check sent by BaseActivity.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(TimeUpdatedBroadcastReceiver.ACTION_FORCE_CHECK);
        TimeUpdatedBroadcastReceiver timeReceiver = new TimeUpdatedBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(timeReceiver, filter);
        }
    }

}
