/*
 * Builds color themes from stored Color rows and publishes the selected one to registered
 * listeners on the UI thread. The singleton's constructor fills a common theme with opaque black
 * for every target. readFromDb then groups rows by theme name, constructing each new theme from
 * the common theme, and selectTheme picks the current one. setContext overrides common entries
 * with resource colors and reload rebuilds everything. Both can trigger notifyThemeChanged, which
 * only fires once an Activity has been set.
 */
package com.pelvalix.utils;

import android.app.Activity;

import com.pelvalix.app.R;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Color;
import com.pelvalix.entities.Theme;
import com.pelvalix.entities.Validation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemesManager {

	public static final int DEFAULT_COLOR = 0xFF000000;

	private static final String THEME_PRIORITY_1 = "";
	private static final String THEME_PRIORITY_2 = "Default";
	private static final String TAG = ThemesManager.class.getSimpleName();

	private static ThemesManager mInstance;

	public static interface OnThemeChangedListener {
		void onThemeChanged(Theme theme);
	}

	/**
	 * Static so that listeners can register before the singleton exists; it is a plain list with
	 * no locking.
	 */
	private static final List<OnThemeChangedListener> mThemeChangedListeners = new ArrayList<OnThemeChangedListener>();

	public static ThemesManager getInstance() throws SQLException {
		if (mInstance == null) {
			mInstance = new ThemesManager();
		}
		return mInstance;
	}

	/**
	 * When the singleton exists, every listener, not only the new one, is notified, so the new one
	 * receives the current theme at once.
	 */
	public static void addOnThemeChangedListener(OnThemeChangedListener l) {
		mThemeChangedListeners.add(l);
		if (mInstance != null) {
			mInstance.notifyThemeChanged();
		}
	}

	public static void removeOnThemeChangedListener(OnThemeChangedListener l) {
		mThemeChangedListeners.remove(l);
	}

	private Activity mContext;
	private Map<String, Theme> mThemesMap = new HashMap<String, Theme>();
	private final Theme mCommonTheme = new Theme(Color.Target.count());
	private Theme mCurTheme;

	private ThemesManager() throws SQLException {
		for (Color.Target t : Color.Target.values()) {
			mCommonTheme.put(t, DEFAULT_COLOR);
		}
		readFromDb();
	}

	public void setContext(Activity context) {
		mContext = context;
		if (context != null) {

			int billableColor = context.getResources().getColor(
					R.color.Detail_detail_cell_caption);
			mCommonTheme.put(Color.Target.BILLABLE, billableColor);
			mCommonTheme.put(Color.Target.NONBILLABLE, billableColor);
			mCommonTheme.put(Color.Target.OTHER, billableColor);
			int unreleasedColor = context.getResources().getColor(
					R.color.Red_unreleased);
			mCommonTheme.put(Color.Target.UNRELEASED, unreleasedColor);
			int releasedColor = context.getResources().getColor(
					R.color.Green_released);
			mCommonTheme.put(Color.Target.RELEASED, releasedColor);
			int convertedColor = context.getResources().getColor(
					R.color.Black_converted);
			mCommonTheme.put(Color.Target.CONVERTED, convertedColor);
			int unreleasabletColor = context.getResources().getColor(
					R.color.EntryList_entry_total_released_text);
			mCommonTheme.put(Color.Target.UNRELEASABLE, unreleasabletColor);
			int timerColor = context.getResources().getColor(
					R.color.TimeSaverTimerStopTextColor);
			mCommonTheme.put(Color.Target.RUNNINGTIMER, timerColor);

			// Notifies only when the current theme is the common theme or its size() is below
			// Color.Target.count(). mCurTheme is set here because selectTheme assigns it in every
			// branch during construction.
			if (mCurTheme == mCommonTheme
					|| mCurTheme.size() < Color.Target.count()) {
				notifyThemeChanged();
			}
		}
	}

	/**
	 * Does nothing until setContext has supplied an Activity. Listeners run on that Activity's UI
	 * thread and get the theme that is current when the Runnable runs, not when it was posted.
	 */
	private void notifyThemeChanged() {
		if (mContext != null) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (OnThemeChangedListener l : mThemeChangedListeners) {
						l.onThemeChanged(mCurTheme);
					}
				}
			});
		}
	}

	public static void reload() {
		if (mInstance != null) {
			mInstance.readFromDb();
		}
	}

	private void readFromDb() {

		// On SQLException the list stays empty, so the map ends up empty and selectTheme falls
		// back to the common theme.
		List<Color> colors = Collections.emptyList();
		try {
			colors = DatabaseHelper.getHelper().getColorDAO()
					.getAllNotDeleted();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		mThemesMap.clear();
		Theme theme;
		String curThemeName;
		for (Color color : colors) {
			curThemeName = color.getTheme();
			theme = mThemesMap.get(curThemeName);
			if (theme == null) {
				theme = new Theme(mCommonTheme);
				mThemesMap.put(curThemeName, theme);
			}
			// Stored values are hex RGB, and OR-ing 0xff000000 forces full alpha: "00ff00" becomes
			// 0xFF00FF00.
			theme.put(color.getTarget(),
					Integer.parseInt(color.getValue(), 16) | 0xff000000);
		}
		selectTheme();
		notifyThemeChanged();
	}

	/**
	 * Picks in this order: the THEME_PRIORITY_1 name, then "Default", then the sole theme if
	 * exactly one exists, otherwise the common theme.
	 */
	private void selectTheme() {
		Theme selected;
		selected = mThemesMap.get(THEME_PRIORITY_1);
		if (selected != null) {
			mCurTheme = selected;
			return;
		}
		selected = mThemesMap.get(THEME_PRIORITY_2);
		if (selected != null) {
			mCurTheme = selected;
			return;
		}
		if (mThemesMap.size() == 1) {
			mCurTheme = mThemesMap.values().iterator().next();
			return;
		}
		mCurTheme = mCommonTheme;
	}

	public Theme getCurrentTheme() {
		return mCurTheme;
	}

	/**
	 * Any category other than the three handled gets 0 and an error log entry.
	 */
	public int getBillableCategoryColorFromTheme(Validation item) {
		Theme theme = getCurrentTheme();
		int color;
		switch (item.getBillableCategory()) {
		case Billable:
			color = theme.get(Color.Target.BILLABLE);
			break;
		case NonBillable:
			color = theme.get(Color.Target.NONBILLABLE);
			break;
		case Other:
			color = theme.get(Color.Target.OTHER);
			break;
		default:
			color = 0;
			Logger.getLogger().error(
					"Unexpected billable category"
							+ item.getBillableCategory().name());
		}
		return color;
	}
}
