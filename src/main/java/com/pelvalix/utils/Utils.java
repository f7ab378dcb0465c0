/*
 * Static helpers used across the app, grouped around three jobs: calendar-day arithmetic and
 * formatting in the server's default time zone, action-bar menu and soft-keyboard handling, and
 * small bridges to the database and web service. Most date checks funnel into compareCalendar,
 * which compares day, month and year after setting both calendars to ServerSettingsManager's
 * default zone, so callers' Calendar objects are changed as a side effect. The window tests
 * isReleaseAllowed and isAddEntryAllowed build a before/after range around now from server day
 * limits and hand it to isCalendarPeriodRange. Formatting methods map Calendar.MONTH values to
 * TranslationCaptions and resolve them through TranslationsManager.
 */
package com.pelvalix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Narrative;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Utils {

	/**
	 * Matches an optional run of digits, an optional dot and at least one digit, so "12.5dp"
	 * yields "12.5" and ".5" yields ".5"; a trailing dot as in "5." matches only "5".
	 */
	private static final String PATTERN_FLOAT_REGEXP = "[0-9]*\\.?[0-9]+";
	/**
	 * 86,400,000 ms; the product is computed in int, where it fits, then widened to long. The
	 * day-limit offsets below treat every day as exactly this long.
	 */
	private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
	private static final String TAG = "Utils";
	private static final String MONTH_FORMAT = "%1$tB %1$tY";
	/**
	 * Two-digit day, abbreviated month name, four-digit year; it is always formatted with
	 * Locale.US below, so the month name stays English.
	 */
	private static final String PERIOD_FORMAT = "%1$td %1$tb %1$tY";

	/**
	 * 
	 * return string in config as float
	 * 
	 * @param resources <code>Resources</code>
	 * @param resId - information about dimen
	 * 
	 * @return float value
	 * */
	public static float getDimen(Resources resources, int resId) {
		// Stays 0 when the string holds no number or any caught exception occurs, so a result of 0
		// means either zero or failure.
		float value = 0;
		try {
			String sName;
			sName = resources.getString(resId);
			Pattern pattern = Pattern.compile(PATTERN_FLOAT_REGEXP);
			Matcher matcher = pattern.matcher(sName);
			// find() takes the first numeric run anywhere in the string, e.g. "padding 8.5dp"
			// gives 8.5; later numbers are ignored.
			if (matcher.find()) {
				value = Float.valueOf(matcher.group());
			}
		} catch (NumberFormatException e) {
			Logger.getLogger().error(TAG, e);
		} catch (Resources.NotFoundException e) {
			Logger.getLogger().error(TAG, e); 
		} catch (PatternSyntaxException e) {
			Logger.getLogger().error(TAG, e);
		} catch (NullPointerException e) {
			Logger.getLogger().error(TAG, e);
		}
		return value;
	}
	
	/**
	 * Starts a new thread on each call and returns at once; the caller is not told when the sync
	 * finishes. The callback, when given, runs on that background thread, so UI work in it must be
	 * posted to the main thread.
	 */
	public static void doSyncNarrative(final ServiceException.OnServiceException exceptionCallback, final Context context) {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				List<Narrative> lisNarratives = null;
				try {
					lisNarratives = DatabaseHelper.getHelper().getNarrativeDAO().getNoSyncNarrative();
				} catch (SQLException e1) {
					// A failed read is only logged; lisNarratives then stays null and is still
					// passed to getValidation.
					Logger.getLogger().error(TAG, e1);
				}
				try {
					ServiceManager.getValidation(context, lisNarratives);
				} catch (ServiceException e) {
					// Only ServiceException reaches the callback; with a null callback it is
					// dropped without a trace.
					if (exceptionCallback != null) {
						exceptionCallback.onException(e);
					}
				} 
			}
		});
		thread.start();
	}
	/**
	 * Builds, but does not show, a one-button dialog whose translated OK button only dismisses it;
	 * the caller must call show().
	 */
	public static BaseAlertDialog getDialogWarning(String strTitle, String strWarning,Context context) {
		BaseAlertDialog dialog = new BaseAlertDialog(context, strTitle, BaseAlertDialog.DialogType.BUTTON_ONE);
		dialog.setMessage(strWarning);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return dialog;
	}
	public static void enableActionBarAddIcon(Activity activity, boolean isEnable) {
		// Only Honeycomb-style tablets whose activity is a HomeActivity are touched; any other
		// activity, a null menu or a missing add item leaves things unchanged.
		if (activity != null && UIUtils.isHoneycombTablet(activity)) {
			if (activity instanceof HomeActivity) {
				Menu menu = ((HomeActivity) activity).getMenu();
				if (menu != null) {
					MenuItem mi = menu.findItem(R.id.ab_item_add);
					if (mi != null) {
						mi.setEnabled(isEnable);
					}
				}
			}
		}		
	}
	
	/**
	 * True when calendar is earlier than calendarCheck or falls on the same calendar day, so a
	 * later time on the same day still counts. Both arguments have their time zone replaced with
	 * the server default.
	 */
	public static boolean isBeforeDate(Calendar calendar, Calendar calendarCheck) {
		calendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		calendarCheck.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		return (calendar.before(calendarCheck) || compareCalendar(calendar, calendarCheck));
	}

	/**
	 * Does nothing when the menu is null or has no item with that id.
	 */
	public static void setEnabledMenuItem(Menu menu, int resourceId, boolean isEnabled) {
		if ((menu != null) && (menu.findItem(resourceId) != null))
			menu.findItem(resourceId).setEnabled(isEnabled);
	}
	
	/**
	 * visible is passed directly to setVisible, so true shows the item.
	 */
	public static void hideOrShowMenuItem(Menu menu, int resourceId, boolean visible) {
		if ((menu != null) && (menu.findItem(resourceId) != null))
			menu.findItem(resourceId).setVisible(visible);
	}

	/**
	 * The allowed window runs from now minus the released-entry before-limit days to now plus the
	 * after-limit days, each end inclusive by calendar day. Example: with limits 2 and 3, a work
	 * day two days ago passes, three days ago fails, and three days ahead passes.
	 */
	public static boolean isReleaseAllowed(Date workDayDate) {
		Calendar currentDay = Calendar.getInstance(Locale.US);
		currentDay.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

		Calendar workDay = Calendar.getInstance(Locale.US);
		workDay.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		workDay.setTime(workDayDate);

		Calendar calendarBefore = Calendar.getInstance(Locale.US);
		calendarBefore.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		Calendar calendarAfter = Calendar.getInstance(Locale.US);
		calendarAfter.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

		// Both bounds are offsets from the same currentDay instant, so they share its time of day;
		// only their calendar days matter at the edges.
		long timeInMillis = currentDay.getTimeInMillis();
		timeInMillis -= ServerSettingsManager.getReleasedEntryBeforeDayLimit() * MILLIS_IN_DAY;
		calendarBefore.setTimeInMillis(timeInMillis);

		timeInMillis = currentDay.getTimeInMillis();
		timeInMillis += ServerSettingsManager.getReleasedEntryAfterDayLimit() * MILLIS_IN_DAY;
		calendarAfter.setTimeInMillis(timeInMillis);

		return Utils.isCalendarPeriodRange(calendarBefore, calendarAfter, workDay);
	}
	/**
	 * Same window test as isReleaseAllowed, using the create-entry limits and the work date
	 * derived from the current filter's start and end dates.
	 */
	public static boolean isAddEntryAllowed() {
		Calendar currentDay = Calendar.getInstance(Locale.US);
		currentDay.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

		Calendar workDay = Calendar.getInstance(Locale.US);
		workDay.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		// The work date comes from the filter's current start and end dates via
		// DateUtil.getWorkDate, so the answer changes whenever the filter does.
		workDay.setTime(DateUtil.getWorkDate(FilterManager.getFilterManager().getFilter().getStartDate(), FilterManager.getFilterManager().getFilter().getEndDate()));

		Calendar calendarBefore = Calendar.getInstance(Locale.US);
		calendarBefore.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		Calendar calendarAfter = Calendar.getInstance(Locale.US);
		calendarAfter.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

		long timeInMillis = currentDay.getTimeInMillis();
		timeInMillis -= ServerSettingsManager.getCreateEntryBeforeDayLimit() * MILLIS_IN_DAY;
		calendarBefore.setTimeInMillis(timeInMillis);

		timeInMillis = currentDay.getTimeInMillis();
		timeInMillis += ServerSettingsManager.getCreateEntryAfterDayLimit() * MILLIS_IN_DAY;
		calendarAfter.setTimeInMillis(timeInMillis);

		return Utils.isCalendarPeriodRange(calendarBefore, calendarAfter, workDay);
	}

	/**
	 * Checks run day first, then week, else month; isMonth is not consulted, so any span that is
	 * neither one day nor 6–7 days, such as 3 days, is reported as MONTH.
	 */
	public static Filter.FilterBy getFilterByForTwoDate(Calendar calendarFrom, Calendar calendarTo) {
		if (isDay(calendarFrom, calendarTo))
			return Filter.FilterBy.DAY;
		else if (isWeek(calendarFrom, calendarTo))
			return Filter.FilterBy.WEEK;
		else
			return Filter.FilterBy.MONTH;
	}

	/**
	 * True only if calendarFrom is the first day of its month and calendarTo the last day of its
	 * month; they need not be in the same month. Both inputs get the server zone through
	 * compareCalendar.
	 */
	public static boolean isMonth(Calendar calendarFrom, Calendar calendarTo) {
		Calendar calendaFirstDay = getCalendarWithFirstDayOfMonth(calendarFrom);
		Calendar calendarLastDay = getCalendarWithLastDayOfMonth(calendarTo);
		return compareCalendar(calendaFirstDay, calendarFrom) && compareCalendar(calendarLastDay, calendarTo);
	}

	public static boolean isWeek(Calendar calendarFrom, Calendar calendarTo) {
		// getDifferentDays counts inclusively, so Sunday to Saturday at the same time gives 6 + 1
		// = 7. 6 is also accepted, e.g. Sunday 12:00 to Saturday 08:00 is 5 days 20 hours,
		// truncated to 5, plus 1.
		int diffDays = getDifferentDays(calendarFrom, calendarTo);
		return (diffDays == 7 || diffDays == 6) ? true : false;
	}

	public static boolean isDay(Calendar calendarFrom, Calendar calendarTo) {
		// Same calendar day in the server zone, regardless of time of day.
		return compareCalendar(calendarFrom, calendarTo);
	}

	public static String getFormattedCalendarPeriod(Calendar calendarFrom, Calendar calendarTo) {
		// Reversed input is swapped using clones, so the caller's calendars are not reordered;
		// each side is rendered as day, translated short month, year.
		if (calendarTo.before(calendarFrom)) {
			Calendar buf = (Calendar)calendarTo.clone(); 
			calendarTo = (Calendar)calendarFrom.clone(); 
			calendarFrom = buf;
		}
		// The day and year come from the calendar's own fields and zone, unlike compareCalendar,
		// which switches to the server zone.
		String dayFrom = String.format("%1$td", calendarFrom);
		String monthFrom = TranslationsManager.getInstance().getTString(getMonthShortCaption(calendarFrom.get(Calendar.MONTH)));
		String yearFrom = String.format("%1$tY", calendarFrom);

		String dayTo = String.format("%1$td", calendarTo);
		String monthTo = TranslationsManager.getInstance().getTString(getMonthShortCaption(calendarTo.get(Calendar.MONTH)));
		String yearTo = String.format("%1$tY", calendarTo);

		return String.format("%s %s %s - %s %s %s", dayFrom, monthFrom, yearFrom, dayTo, monthTo, yearTo);
	}

	public static String getFormattedCalendarPeriod(Calendar date) {
		// Spans the whole month of date, e.g. a date in a 30-day month gives day 01 to day 30.
		// Only the start clone gets the server zone; the end clone keeps date's zone, and the
		// maximum day is read from date itself.
		Calendar dateFrom = (Calendar) date.clone();
		dateFrom.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		dateFrom.set(Calendar.DAY_OF_MONTH, 1);
		Calendar dateTo = (Calendar) date.clone();
		dateTo.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
		return String.format(Locale.US, PERIOD_FORMAT, dateFrom) + " - " 
				+ String.format(Locale.US, PERIOD_FORMAT, dateTo);
	}

	/**
	 * Unlike the Locale.US period formatter, the month here is the translated short caption.
	 */
	public static String getFormattedCalendar(Calendar date) {
		String day = String.format("%1$td", date);
		String month = TranslationsManager.getInstance().getTString(getMonthShortCaption(date.get(Calendar.MONTH)));
		String year = String.format("%1$tY", date);
		return String.format("%s %s %s", day, month, year);
	}

	public static String getFormattedCalendarShortDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(DateUtil.getLocalTimeZone());
		calendar.setTime(date);
		// %td on a Date uses the JVM default time zone, while the month comes from the calendar
		// set to DateUtil's local zone; output order is month, then day.
		String day = String.format("%1$td", date);
		String month = TranslationsManager.getInstance().getTString(getMonthShortCaption(calendar.get(Calendar.MONTH)));
		return String.format("%s %s", month, day);
	}

	/**
	 * Full translated month name followed by the plain year number.
	 */
	public static String getFormattedCalendarMonth(Calendar date) {
		return String.format("%s %s", TranslationsManager.getInstance().getTString(getMonthCaption(date.get(Calendar.MONTH))),
				date.get(Calendar.YEAR));
	}

	/**
	 * Maps Calendar.MONTH values 0–11 to full-name captions; any other value returns null.
	 */
	public static TranslationCaptions getMonthCaption(int month) {
		TranslationCaptions captions = null;
		switch (month) {
		case Calendar.JANUARY:
			captions = TranslationCaptions.JANUARY_CAPTION;
			break;
		case Calendar.FEBRUARY:
			captions = TranslationCaptions.FEBRUARY_CAPTION;
			break;
		case Calendar.MARCH:
			captions = TranslationCaptions.MARCH_CAPTION;
			break;
		case Calendar.APRIL:
			captions = TranslationCaptions.APRIL_CAPTION;
			break;
		case Calendar.MAY:
			captions = TranslationCaptions.MAY_CAPTION;
			break;
		case Calendar.JUNE:
			captions = TranslationCaptions.JUNE_CAPTION;
			break;
		case Calendar.JULY:
			captions = TranslationCaptions.JULY_CAPTION;
			break;
		case Calendar.AUGUST:
			captions = TranslationCaptions.AUGUST_CAPTION;
			break;
		case Calendar.SEPTEMBER:
			captions = TranslationCaptions.SEPTEMBER_CAPTION;
			break;
		case Calendar.OCTOBER:
			captions = TranslationCaptions.OCTOBER_CAPTION;
			break;
		case Calendar.NOVEMBER:
			captions = TranslationCaptions.NOVEMBER_CAPTION;
			break;
		case Calendar.DECEMBER:
			captions = TranslationCaptions.DECEMBER_CAPTION;
			break;
		}
		return captions;
	}

	/**
	 * Same mapping as getMonthCaption but to the short captions; also null outside 0–11.
	 */
	public static TranslationCaptions getMonthShortCaption(int month) {
		TranslationCaptions captions = null;
		switch (month) {
		case Calendar.JANUARY:
			captions = TranslationCaptions.JANUARY_SHORT_CAPTION;
			break;
		case Calendar.FEBRUARY:
			captions = TranslationCaptions.FEBRUARY_SHORT_CAPTION;
			break;
		case Calendar.MARCH:
			captions = TranslationCaptions.MARCH_SHORT_CAPTION;
			break;
		case Calendar.APRIL:
			captions = TranslationCaptions.APRIL_SHORT_CAPTION;
			break;
		case Calendar.MAY:
			captions = TranslationCaptions.MAY_SHORT_CAPTION;
			break;
		case Calendar.JUNE:
			captions = TranslationCaptions.JUNE_SHORT_CAPTION;
			break;
		case Calendar.JULY:
			captions = TranslationCaptions.JULY_SHORT_CAPTION;
			break;
		case Calendar.AUGUST:
			captions = TranslationCaptions.AUGUST_SHORT_CAPTION;
			break;
		case Calendar.SEPTEMBER:
			captions = TranslationCaptions.SEPTEMBER_SHORT_CAPTION;
			break;
		case Calendar.OCTOBER:
			captions = TranslationCaptions.OCTOBER_SHORT_CAPTION;
			break;
		case Calendar.NOVEMBER:
			captions = TranslationCaptions.NOVEMBER_SHORT_CAPTION;
			break;
		case Calendar.DECEMBER:
			captions = TranslationCaptions.DECEMBER_SHORT_CAPTION;
			break;
		}
		return captions;
	}

	/**
	 * Inclusive on both ends by calendar day: currentDate passes when it is on or after
	 * calendarFrom's day and on or before calendarTo's day. The inputs may have their zone
	 * replaced through compareCalendar.
	 */
	public static boolean isCalendarPeriodRange(Calendar calendarFrom, Calendar calendarTo, Calendar currentDate) {
		return (compareCalendar(calendarFrom, currentDate) || calendarFrom.before(currentDate))
				&& (compareCalendar(calendarTo, currentDate) || calendarTo.after(currentDate));
	}

	public static Calendar getCalendarFromBundle(String tag, Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		// getLong returns 0 for a missing key, so 0 doubles as "absent" and an epoch-zero
		// timestamp cannot round-trip; null comes back then, as for a null bundle.
		long milis = bundle.getLong(tag);
		Calendar calendar = Calendar.getInstance(Locale.US);
		calendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		if (milis != 0) {
			calendar.setTimeInMillis(milis);
		} else {
			calendar = null;
		}
		return calendar;
	}

	public static Calendar getCalendarWithLastDayOfWeek(Calendar calendar) {
		Calendar firstCalendar = (Calendar) calendar.clone();
		firstCalendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		// Moves the clone to Saturday within the same week as Calendar defines it, using the
		// clone's first-day-of-week setting; the input is untouched.
		firstCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		return firstCalendar;
	}

	public static Calendar getCalendarWithFirstDayOfWeek(Calendar calendar) {
		Calendar firstCalendar = (Calendar) calendar.clone();
		// Unlike the other boundary helpers, this clone keeps the input's time zone.
		firstCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return firstCalendar;
	}

	public static Calendar getCalendarWithFirstDayOfMonth(Calendar calendar) {
		Calendar firstCalendar = (Calendar) calendar.clone();
		firstCalendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		// Time of day is kept; only the day field changes.
		firstCalendar.set(Calendar.DAY_OF_MONTH, 1);
		return firstCalendar;
	}

	public static Calendar getCalendarWithLastDayOfMonth(Calendar calendar) {
		Calendar lastCalendar = (Calendar) calendar.clone();
		lastCalendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		// The day count comes from the input calendar, e.g. 29 for February in a leap year, 31 for
		// March.
		lastCalendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return lastCalendar;
	}

	/**
	 * Sums the amounts of all other entries on curEntry's work day, from the day's start to its
	 * end, skipping curEntry by a case-insensitive id match; returns 0 without an entry or work
	 * date.
	 */
	public static int getTotalTimeEntriesForDay(Entry curEntry) {
		if (curEntry != null && curEntry.getWorkdate() != null) {
			Date start = DateUtil.getDateStart(curEntry.getWorkdate());
			Date end = DateUtil.getDateEnd(curEntry.getWorkdate());
			long total = 0;
			try {
				List<Entry> list = DatabaseHelper.getHelper().getEntryDAO().getListEntriesByPeriod(start, end);
				for (Entry entry : list) {
					if (!curEntry.getId().equalsIgnoreCase(entry.getId()))
						total += entry.calculateAndSetAmount((List) null);
				}
			} catch (SQLException e1) {
				// A database error is logged and the sum so far, 0 when the query itself fails, is
				// returned; the long total is cast to int on return.
				Logger.getLogger().error(TAG, e1);
			}

			return (int) total;
		}
		return 0;
	}

	/**
	 * Both calendars are switched to the server default zone before their fields are read, so the
	 * caller's objects are modified; null on either side gives false. The same instant can be day
	 * 10 in one zone and day 9 in another; this always judges in the server zone.
	 */
	public static boolean compareCalendar(Calendar c1, Calendar c2) {
		boolean result = true;
		if ((c1 == null) || (c2 == null)) {
			result = false;
		} else {
			c1.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
			c2.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
			int dayC1 = c1.get(Calendar.DAY_OF_MONTH);
			int monthC1 = c1.get(Calendar.MONTH);
			int yearC1 = c1.get(Calendar.YEAR);

			int dayC2 = c2.get(Calendar.DAY_OF_MONTH);
			int monthC2 = c2.get(Calendar.MONTH);
			int yearC2 = c2.get(Calendar.YEAR);

			if ((dayC1 != dayC2) || (monthC1 != monthC2) || (yearC1 != yearC2))
				result = false;
		}
		return result;
	}

	/**
	 * Reads each calendar in its own zone and leaves both unchanged, so two calendars for the same
	 * instant in different zones can compare unequal.
	 */
	public static boolean compareCalendarWithOutTimeZone(Calendar c1, Calendar c2) {
		boolean result = true;
		if ((c1 == null) || (c2 == null)) {
			result = false;
		} else {
			int dayC1 = c1.get(Calendar.DAY_OF_MONTH);
			int monthC1 = c1.get(Calendar.MONTH);
			int yearC1 = c1.get(Calendar.YEAR);

			int dayC2 = c2.get(Calendar.DAY_OF_MONTH);
			int monthC2 = c2.get(Calendar.MONTH);
			int yearC2 = c2.get(Calendar.YEAR);

			if ((dayC1 != dayC2) || (monthC1 != monthC2) || (yearC1 != yearC2))
				result = false;
		}
		return result;
	}

	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * These six helpers mutate the given calendar in place; add carries over into month and year,
	 * e.g. adding a day to the last day of a month gives day 1 of the next.
	 */
	public static void incrementDayCalendar(Calendar calendar) {
		calendar.add(Calendar.DAY_OF_MONTH, 1);
	}

	public static void incrementMonthCalendar(Calendar calendar) {
		calendar.add(Calendar.MONTH, 1);
	}

	public static void incrementWeekCalendar(Calendar calendar) {
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
	}

	public static void decrementMonthCalendar(Calendar calendar) {
		calendar.add(Calendar.MONTH, -1);
	}

	public static void decrementDayCalendar(Calendar calendar) {
		calendar.add(Calendar.DAY_OF_MONTH, -1);
	}

	public static void decrementWeekCalendar(Calendar calendar) {
		calendar.add(Calendar.WEEK_OF_YEAR, -1);
	}

	public static Calendar getCalendarOfDatePicker(DatePicker datePicker) {
		int year = datePicker.getYear();
		int month = datePicker.getMonth();
		int day = datePicker.getDayOfMonth();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		// set(year, month, day) keeps the hour, minute and second of the current moment, so the
		// result is not midnight; DatePicker's month is 0-based like Calendar.MONTH.
		calendar.set(year, month, day);

		return calendar;
	}

	public static int getDifferentDays(Calendar calendarFrom, Calendar calendarTo) {
		if (calendarFrom == null || calendarTo == null)
			return 0;

		// Whole days by truncation, plus one to count both ends: 1.5 days apart gives 1 + 1 = 2,
		// the same instant gives 1, and an end earlier than the start by under a day also gives 1.
		int result = (int) ((calendarTo.getTimeInMillis() - calendarFrom.getTimeInMillis()) / (24 * 60 * 60 * 1000));
		return result + 1;
	}

	/**
	 * Returns false only for a null menu. Every item is first made visible, then the chosen mode
	 * hides or shows specific items; the default case leaves everything visible.
	 */
	public static boolean createMenu(Context context, Menu menu, boolean isTablet, BaseActivity.OptionMenu optionsMenu) {
		boolean result = false;
		if (menu != null) {
			for(int i=0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(true);
			}
			// The ids used in each case must exist in the menu, since findItem results are used
			// directly.
			switch (optionsMenu) {
			case ENTRIES: 
				menu.findItem(R.id.ab_item_filter).setVisible(true);
				menu.findItem(R.id.ab_item_add).setVisible(true);
				menu.findItem(R.id.ab_item_save).setVisible(isTablet);
				menu.findItem(R.id.ab_item_save_as_default).setVisible(isTablet);
				menu.findItem(R.id.ab_item_current_day).setVisible(false);
				menu.findItem(R.id.ab_item_synchronize).setVisible(true);

				break;
			case CALENDAR:
				menu.findItem(R.id.ab_item_filter).setVisible(false);
				menu.findItem(R.id.ab_item_add).setVisible(false);
				menu.findItem(R.id.ab_item_save).setVisible(false);
				menu.findItem(R.id.ab_item_save_as_default).setVisible(false);
				menu.findItem(R.id.ab_item_current_day).setVisible(true);
				menu.findItem(R.id.ab_item_synchronize).setVisible(true);
				break;
			case NARRATIVE_CODE:
				menu.findItem(R.id.ab_item_add).setVisible(true);
				menu.findItem(R.id.ab_item_save).setVisible(true);
				menu.findItem(R.id.ab_item_save_as_default).setVisible(false);
				menu.findItem(R.id.ab_item_current_day).setVisible(false);
				menu.findItem(R.id.ab_item_synchronize).setVisible(false);
				menu.findItem(R.id.ab_item_filter).setVisible(false);
				// Only this mode touches the manual-registration item; ENTRIES and CALENDAR leave
				// it visible from the loop above.
				menu.findItem(R.id.menu_manual_registration).setVisible(false);
				break;
			default:
				break;
			}
			result = true;
		}
		return result;
	}
	public static int getDesireHeight(View view){
		  int desiredHeight = -1;
		  try{
		    // getDeclaredMethod finds only a method declared by the view's exact runtime class,
		    // not an inherited one; when it throws, -1 is returned.
		    Method m = view.getClass().getDeclaredMethod("onMeasure", int.class,int.class);
		    m.setAccessible(true);
		    // UNSPECIFIED specs let the view report its unconstrained size; the current width and
		    // height are passed only as the spec sizes.
		    m.invoke(view,
		        View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.UNSPECIFIED),
		        View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.UNSPECIFIED));

		  }catch (Exception e){
			  return desiredHeight;
		  }
		  // Read after onMeasure has stored its result through setMeasuredDimension.
		  desiredHeight = view.getMeasuredHeight();
		return desiredHeight;
		  

		  }
	/**
	 * Same reflective measurement as getDesireHeight, returning the measured width or -1.
	 */
	public static int getDesireWidth(View view){
		  int desiredWidth = -1;
		  try{
		    Method m = view.getClass().getDeclaredMethod("onMeasure", int.class,int.class);
		    m.setAccessible(true);
		    m.invoke(view,
		        View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.UNSPECIFIED),
		        View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.UNSPECIFIED));

		  }catch (Exception e){
			  return desiredWidth;
		  }
		  desiredWidth = view.getMeasuredWidth();
		return desiredWidth;
		  

		  }
	public static void hideKeyboard(IBinder windowToken, Context context) {
		InputMethodManager imm = (InputMethodManager)
	            context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Flags 0 hide the keyboard however it was opened.
	    imm.hideSoftInputFromWindow(windowToken, 0);
	}
	
	public static void setFocus(EditText ed, Context context) {
		if(ed != null) {
			ed.requestFocus();
			// Puts the cursor after the last character, then hides the keyboard so focus moves
			// without showing it.
			ed.setSelection(ed.getText().length());
			Utils.hideKeyboard(ed.getWindowToken(), context);
		}
	}
	/**
	 * Unlike hideKeyboard, this changes the window's soft input mode so the keyboard stays hidden
	 * when the window gains focus, rather than closing it once.
	 */
	public static void hidekeyboard(Activity activity){
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);}
	public static String getVersion(Context context) {
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.getLogger().error(TAG, e);
		}
		// A failed lookup leaves version null, and formatting turns it into the string "null", so
		// callers never get a null reference.
		version = String.format("%s", version);
		return version;
	}
}
