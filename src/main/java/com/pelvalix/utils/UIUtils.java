/*
 * Static Android helpers for screens: a one-time screen size measurement cached in public static
 * fields, broadcasts that ask listening activities to show an overnight entry dialog, finish, or
 * report a web service error, enabling of component sets by device class, keyboard hiding and
 * clipboard reading. The broadcast helpers only send intents, and a receiver's filter must declare
 * both the action and the MIME type set on each intent to get them. calculateScreenSize must run
 * with an Activity before SCREEN_WIDTH and SCREEN_HEIGHT hold anything but -1.
 */
package com.pelvalix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.webservice.ServiceException;

public class UIUtils {

	/**
	 * -1 means not yet measured; calculateScreenSize stores both sizes in pixels and then never
	 * measures again.
	 */
	public static int SCREEN_WIDTH = -1;
	public static int SCREEN_HEIGHT = -1;

	private static final Class<?>[] sPhoneActivities = {};
	private static final Class<?>[] sTabletActivities = {};

	@SuppressLint({ "NewApi", "NewApi" })
	@SuppressWarnings("deprecation")
	public static void calculateScreenSize(Activity activity) {
		// Measurement runs only while either field is still -1, so later calls do nothing, even
		// after rotation, and the stored sizes are those of the first orientation measured.
		if (SCREEN_WIDTH != -1 && SCREEN_HEIGHT != -1) return;
		int mScreenWidth = 0;
		int mScreenHeight = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point size = new Point();
			try {
				// getRealSize reports the whole display including system bars; if the method is
				// missing at run time both sizes stay 0, and that 0 is stored and kept because
				// only -1 triggers a new measurement.
				activity.getWindowManager().getDefaultDisplay().getRealSize(size);
				mScreenWidth = size.x;
				mScreenHeight = size.y;
			} catch (NoSuchMethodError e) {
				;
			}
		} else {
			// Before API 17, getMetrics gives the size of the display area available to the app.
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
		}
		
		final float ratio = activity.getApplicationContext().getResources().getDisplayMetrics().density;

		// Dividing by density, truncating to int and converting back with applyDimension gives
		// pixels rounded down to a whole dp: 1080 px at density 2.625 is 411.4 dp, truncated to
		// 411, which becomes 1078 px.
		mScreenWidth = (int)(mScreenWidth / ratio);
		mScreenHeight = (int)(mScreenHeight / ratio);
		
		SCREEN_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
																								mScreenWidth, activity.getResources()
																										.getDisplayMetrics());

		SCREEN_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
																								mScreenHeight, activity.getResources()
																										.getDisplayMetrics());
	}
	
	public static void showOvernightEntryResolvingDialog(Context context, String oldOpenedEntryId) {
		Intent intent = new Intent("com.pelvalix.app.activity.baseactivity.overnight_entry_resolving_dialog_action");
		intent.setType("com.pelvalix.app.activity.baseactivity/overnight_entry_resolving_dialog_action_type");
		// The receiver reads the entry id under old_opened_entry_id_param.
		intent.putExtra("old_opened_entry_id_param", oldOpenedEntryId);
		context.sendBroadcast(intent);
	}
	
	public static void finishAll(Context context) {
		Intent intent = new Intent("com.pelvalix.app.activity.baseactivity.kill_action");
		intent.setType("com.pelvalix.app.activity.baseactivity/kill_type");
		context.sendBroadcast(intent);
	}	
	
	public static void sendServiceExceptionBroadcast(Context context, ServiceException exception) {
		Intent intent = new Intent("com.pelvalix.app.activity.baseactivity.web_service_error_action");
		intent.setType("com.pelvalix.app.activity.baseactivity/web_service_error_type");
		// The cast selects the Parcelable overload of putExtra, so the exception must be
		// Parcelable or this throws ClassCastException; receivers read it back under
		// P_SERVICE_EXCEPTION.
		intent.putExtra(ServiceException.P_SERVICE_EXCEPTION, (Parcelable) exception);
		context.sendBroadcast(intent);
	}
	
	public static void enableDisableActivities(Context context) {
		boolean isHoneycombTablet = isHoneycombTablet(context);
		PackageManager pm = context.getPackageManager();

		// Phone activities are enabled unless the device is a Honeycomb-or-later large screen, and
		// tablet activities the reverse, so at most one of the two sets is enabled; DONT_KILL_APP
		// keeps the running process alive while component states change.
		for (Class<?> cls : sPhoneActivities) {
			int state = isHoneycombTablet ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : 
																			PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
			pm.setComponentEnabledSetting(new ComponentName(context, cls), state,
								PackageManager.DONT_KILL_APP);
		}

		for (Class<?> cls : sTabletActivities) {
			int state = isHoneycombTablet ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : 
																			PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			pm.setComponentEnabledSetting(new ComponentName(context, cls), state,
							PackageManager.DONT_KILL_APP);
		}

	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isTablet(Context context) {
		// The masked size class counts as a tablet when it is large or xlarge; small and normal
		// are below SCREENLAYOUT_SIZE_LARGE.
		return ((context.getResources().getConfiguration().screenLayout 
												& Configuration.SCREENLAYOUT_SIZE_MASK) 
												>= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
	public static boolean isHoneycombTablet(Context context) {
		return hasHoneycomb() && isTablet(context);
	}
	
	public static void hideSoftKeyboard(BaseActivity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus.
		if (imm != null && activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static String getTextFromClipboard(Context context) {
		String clipboard = null;
		// Before Honeycomb only the text-only android.text ClipboardManager exists; later versions
		// read the first item of the primary clip.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence text = clipboardManager.getText();
			clipboard = text != null ? text.toString() : null;
		} else {
			android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = clipboardManager.getPrimaryClip();
			// Null is returned when there is no primary clip or its first item holds no text.
			if (clipData != null) {
				ClipData.Item item = clipData.getItemAt(0);
				CharSequence text = item.getText();
				if (text != null) {
					clipboard = text.toString();
				}
			}
		}
		return clipboard;
	}
}
