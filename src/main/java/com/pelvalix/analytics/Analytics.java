package com.pelvalix.analytics;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * Usage tracking. Each call records one event with the analytics service: the event key names the
 * part of the app, and the segmentation carries the action and, when given, its value (for example
 * "Change Filter" with "Released"). A null action or value is left out of the segmentation.
 */
public class Analytics {

	public static final String EVENT_SETTINGS_MORE = "Settings & More";
	public static final String EVENT_TIMESHEET_LIST = "Timesheet List";
	public static final String EVENT_TIMESHEET_MONTH = "Timesheet Month";
	public static final String EVENT_TIMERS = "Timers";
	public static final String EVENT_ENTRY = "Entry";

	public static final String SEGMENT_ACTION = "action";
	public static final String SEGMENT_VALUE = "value";

	public Analytics() {
	}

	public static void trackSettingsMore(String action, String value) {
		track(EVENT_SETTINGS_MORE, action, value, 1);
	}

	public static void trackTimesheetList(String action, String value) {
		track(EVENT_TIMESHEET_LIST, action, value, 1);
	}

	/**
	 * @param count
	 *            how many items the action touched, e.g. the number of entries released at once
	 */
	public static void trackTimesheetList(String action, String value, int count) {
		track(EVENT_TIMESHEET_LIST, action, value, count);
	}

	public static void trackTimesheetMonth(String action, String value) {
		track(EVENT_TIMESHEET_MONTH, action, value, 1);
	}

	public static void trackTimers(String action, String value) {
		track(EVENT_TIMERS, action, value, 1);
	}

	public static void trackEntry(String action, String value) {
		track(EVENT_ENTRY, action, value, 1);
	}

	/**
	 * @param count
	 *            how many items the action touched, e.g. the number of narrative codes deleted
	 */
	public static void trackEntry(String action, String value, int count) {
		track(EVENT_ENTRY, action, value, count);
	}

	private static void track(String key, String action, String value, int count) {
		Map<String, String> segmentation = new HashMap<String, String>();
		if (action != null) {
			segmentation.put(SEGMENT_ACTION, action);
		}
		if (value != null) {
			segmentation.put(SEGMENT_VALUE, value);
		}
		Countly.sharedInstance().recordEvent(key, segmentation, count);
	}
}
