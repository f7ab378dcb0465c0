/*
 * Shows and hides a single ongoing notification for the running timer, always under the same id,
 * so each show replaces the last. A lazily created singleton holds the NotificationManager, while
 * the static context is replaced on every getInstance call. On Honeycomb and later
 * showNotification builds a custom layout with a live chronometer. Before that it builds a plain
 * title and text notification. hideNotification cancels by the same id.
 */
package com.pelvalix.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat.Builder;
import android.widget.RemoteViews;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;

public class TimerNotificationManager {

	private static final String TAG = "TimerNotificationManager";

	private static TimerNotificationManager instance;
	private static Context context;
	/**
	 * Shared by notify and cancel, so at most one timer notification exists at a time.
	 */
	private final int NOTIFY_ID = 101;
	private NotificationManager manager;

	private RemoteViews contentView = null;
	private Notification notification = null;

	private TimerNotificationManager(Context context) {
		TimerNotificationManager.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The first caller's context creates the NotificationManager; later calls only swap the stored
	 * context used for building intents and views.
	 */
	public static TimerNotificationManager getInstance(Context context) {
		if (instance == null) {
			instance = new TimerNotificationManager(context);
		} else {
			TimerNotificationManager.context = context;
		}
		return instance;
	}

	/**
	 * time is the elapsed milliseconds already on the timer; only the Honeycomb path uses it.
	 */
	public void showNotification(long time) {
		String title = TranslationsManager.getInstance().getTString(TranslationCaptions.NOTIFICATION_CAPTION);
		String caption = TranslationsManager.getInstance().getTString(TranslationCaptions.NOTIFICATION_CAPTION);
		String subCaption = TranslationsManager.getInstance().getTString(TranslationCaptions.NOTIFICATION_SUBCAPTION);
		Class<?> clazz = HomeActivity.class;
		if (UIUtils.hasHoneycomb()){
			createHCNotification(title, caption, subCaption, time, clazz);
		}else{
			createNotification(caption, subCaption, clazz);
		}
	}

	/**
	 * Shows title and text only, with no elapsed time; ongoing and not auto-cancelled, it stays
	 * until hideNotification, and a tap opens the given activity.
	 */
	private void createNotification(String caption, String subCaption, Class<?> clazz) {
		Intent notificationIntent = new Intent(context, clazz);
		Builder notificationBuilder = new Builder(context);
		
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon));
		notificationBuilder.setSmallIcon(R.drawable.notification_icon);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setContentText(subCaption);
		notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		notificationBuilder.setContentTitle(caption);
		notificationBuilder.setOnlyAlertOnce(true);
		notification = notificationBuilder.build();
		
		manager.notify(NOTIFY_ID, notification);		
	}
	
	@SuppressWarnings("deprecation")
	private void createHCNotification(String title, String caption, String subCaption, long timer, Class<?> clazz) {
		Intent notificationIntent = new Intent(context, clazz);
		Builder notificationBuilder = new Builder(context);

		contentView = new RemoteViews(context.getPackageName(), R.layout.timer_notification_layout);
		// The base is moved back by the elapsed time so the chronometer continues from it; for
		// example 90000 ms elapsed shows 01:30 and keeps counting on its own.
		contentView.setChronometer(R.id.chTimer, SystemClock.elapsedRealtime() - timer, null, true);
		contentView.setTextViewText(R.id.tvCaption, caption);
		contentView.setTextViewText(R.id.tvSubCaption, subCaption);
		
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon));
		notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
		notificationBuilder.setContent(contentView);
		notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        notificationBuilder.setContentTitle(title);
		// With only-alert-once, posting again under the same id while shown updates the view
		// without vibrating again.
		notificationBuilder.setOnlyAlertOnce(true);
		notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		notification = notificationBuilder.build();
		manager.notify(NOTIFY_ID, notification);
	}

	public void hideNotification() {
		manager.cancel(NOTIFY_ID);
	}

}
