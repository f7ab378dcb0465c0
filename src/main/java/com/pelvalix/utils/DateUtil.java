/*
 * Converts between times of day, durations and dates, and formats them as text, all through static
 * methods. Times of day travel as six-digit "HHmmss" strings: getDateToString produces them, and
 * getSeconndFromHHMMSS and getMillisecondFromHHMMSSToLong read them. Time stamps are millisecond
 * offsets from midnight, and getShotTimeStamp never returns one above MAX_STAMP. Zones come from
 * three sources: the shared UTC instance, the server default zone from ServerSettingsManager, and
 * a local zone fixed through setLocalTimeZone. That local zone is read as it stands by
 * getWorkDate, getDateStart, getDateEnd, getShotTimeStamp() and getNow, and it is null until it
 * has been set.
 */
package com.pelvalix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateUtil {

	public static final String SHORT_TIME = "mm:ss";

	/**
	 * "hh" is the 12-hour clock with no AM/PM marker, so 13:05:00 formats as 01:05:00.
	 */
	public static final String FULL_TIME = "hh:mm:ss";

	/**
	 * 24 * 3600 * 1000; getDifferenceDaysFromToday uses it to turn a millisecond gap into whole
	 * days.
	 */
	private static final int MILLISECONDS_IN_DAY = 86400000;
	/**
	 * Length of an "HHmmss" string; both parsers below reject any other length.
	 */
	private static final int TEMPLATE_DATE_LENGTH = 6;

	/**
	 * These patterns are meant for getStringDateTime, whose Locale.US formatter makes MMM and MMMM
	 * give English month names.
	 */
	public static final String US_DATE = "dd MMM y";
	public static final String US_DATE_AND_TIME = "dd MMMM y  hh:mm:ss a";

	public static final String US_TIME = "hh:mm:ss a";
	/**
	 * UTC time zone, shared so that it is not created several times.
	 */
	public static TimeZone UTC = new SimpleTimeZone(0, "UTC");
	/**
	 * Millisecond offset of 23:59:59: (23 * 3600 + 59 * 60 + 59) * 1000.
	 */
	public static final long MAX_STAMP = 86399000;

	/**
	 * 1 January 1900 for getDefaultDate; the month is one-based here and converted for Calendar
	 * there.
	 */
	private static final int DEFAULT_DATE_DAY = 1;
	private static final int DEFAULT_DATE_MONTH = 1;
	private static final int DEFAULT_DATE_YEAR = 1900;

	/**
	 * Written once by setLocalTimeZone and null until then.
	 */
	private static TimeZone localTimeZone = null;

	public static int TOTAL_HOUT_A_DAY = 20;

	public DateUtil() {
		super();
	}

	/**
	 * Parses a six-character "HHmmss" string into total seconds as text, e.g. "013005" gives 3600
	 * + 1800 + 5 = "5405". A null string or one of another length returns null, and non-digit
	 * parts make Integer.valueOf throw NumberFormatException.
	 */
	public static String getSeconndFromHHMMSS(String timeString) {
		String time = null;
		if (timeString != null && timeString.length() == TEMPLATE_DATE_LENGTH) {
			String hours = timeString.substring(0, 2);
			String minutes = timeString.substring(2, 4);
			String seconds = timeString.substring(4, 6);
			int totalSeconds = Integer.valueOf(hours) * 3600 + Integer.valueOf(minutes) * 60 + Integer.valueOf(seconds);
			time = String.valueOf(totalSeconds);
		}
		return time;

	}

	/**
	 * Expects whole seconds as decimal text, such as the output of getSeconndFromHHMMSS; null or
	 * non-numeric text makes Long.parseLong throw NumberFormatException.
	 */
	public static long getMillisecondFromSecond(String time) {
		return Long.parseLong(time) * 1000;
	}

	/**
	 * Parses like getSeconndFromHHMMSS, but returns milliseconds as a long and returns 0 rather
	 * than null for bad lengths; "013005" gives 5405000.
	 */
	public static long getMillisecondFromHHMMSSToLong(String timeString) {
		long totalMilliseconds = 0;
		if (timeString != null && timeString.length() == TEMPLATE_DATE_LENGTH) {
			String hours = timeString.substring(0, 2);
			String minutes = timeString.substring(2, 4);
			String seconds = timeString.substring(4, 6);
			long totalSeconds = Integer.valueOf(hours) * 3600 + Integer.valueOf(minutes) * 60 + Integer.valueOf(seconds);
			totalMilliseconds = totalSeconds * 1000;
		}
		return totalMilliseconds;
	}

	/**
	 * Returns the start of today when the current moment lies after startDate and before endDate,
	 * or when Utils.compareCalendar matches it to endDate. Otherwise it returns the start of
	 * startDate's day. Both branches switch the calendar to UTC before calling stripDate, as
	 * stripDate(Date) also does.
	 */
	public static Date getWorkDate(Date startDate, Date endDate) {
		Calendar curDate = Calendar.getInstance(getLocalTimeZone());
		Calendar from = Calendar.getInstance();
		from.setTime(startDate);
		Calendar to = Calendar.getInstance();
		to.setTime(endDate);

		Date retDate = null;
		if (curDate.after(from) && (curDate.before(to) || Utils.compareCalendar(curDate, to))) {
			curDate.setTimeZone(UTC);
			retDate = stripDate(curDate);
		} else {
			from.setTimeZone(UTC);
			retDate = stripDate(from);
		}
		return retDate;
	}

	/**
	 * Keeps the date fields, clears every time-of-day field and rebuilds the Date. The calendar
	 * passed in is changed in place.
	 */
	public static Date stripDate(Calendar dateAndTime) {
		// AM_PM is cleared too: left set, an afternoon time would strip to 12:00, not 00:00.
		dateAndTime.clear(Calendar.AM_PM);
		dateAndTime.clear(Calendar.HOUR);
		dateAndTime.clear(Calendar.HOUR_OF_DAY);
		dateAndTime.clear(Calendar.MINUTE);
		dateAndTime.clear(Calendar.SECOND);
		dateAndTime.clear(Calendar.MILLISECOND);
		return dateAndTime.getTime();
	}

	/**
	 * Clearing ZONE_OFFSET lets the UTC zone's own offset of zero apply when stripDate(Calendar)
	 * recomputes the time.
	 */
	public static Date stripDate(Date dateAndTime) {
		Calendar c = Calendar.getInstance();
		c.setTime(dateAndTime);
		c.setTimeZone(UTC);
		c.clear(Calendar.ZONE_OFFSET);
		return stripDate(c);
	}

	/**
	 * Produces six digits of 24-hour time in the server default zone, the form the HHMMSS parsers
	 * read; 14:05:30 gives "140530".
	 */
	public static String getDateToString(Date date) {
		Calendar userCalendar = Calendar.getInstance();
		userCalendar.setTime(date);

		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");

		formatter.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		return formatter.format(date);
	}

	/**
	 * A null date gives null. Locale.US keeps month and AM/PM text in English whatever the device
	 * locale, and the zone set through setLocalTimeZone supplies the wall-clock fields.
	 */
	public static String getStringDateTime(Date date, final String pattern) {
		String result = null;

		if (date == null) {
			result = null;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
			sdf.setTimeZone(getLocalTimeZone());
			result = sdf.format(date);
		}
		return result;
	}

	public static String getStringDateTime(Date date, final String pattern, TimeZone timeZone) {
		String result = null;

		if (date == null) {
			result = null;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
			sdf.setTimeZone(timeZone);
			result = sdf.format(date);
		}
		return result;
	}

	/**
	 * Builds "day month year" with a translated month. Pattern "M" gives 1 to 12, so subtracting 1
	 * yields the zero-based index passed to Utils.getMonthShortCaption; March gives "3" and index
	 * 2.
	 */
	public static String getEvenLogsShortDate(Date date, TimeZone timeZone) {
		String result = null;

		if (date == null) {
			result = null;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd");
			sdf.setTimeZone(timeZone);
			String day = sdf.format(date);

			sdf.applyPattern("M");
			sdf.setTimeZone(timeZone);
			String month = TranslationsManager.getInstance().getTString(Utils.getMonthShortCaption(Integer.parseInt(sdf.format(date)) - 1));

			sdf.applyPattern("yyyy");
			sdf.setTimeZone(timeZone);
			String year = sdf.format(date);

			result = String.format("%s %s %s", day, month, year);
		}
		return result;
	}

	/**
	 * Same layout as getEvenLogsShortDate, but with the full month caption and a 12-hour time with
	 * AM/PM after the year.
	 */
	public static String getEvenLogsFullDateTime(Date date, TimeZone timeZone) {
		String result = null;

		if (date == null) {
			result = null;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd");
			sdf.setTimeZone(timeZone);
			String day = sdf.format(date);

			sdf.applyPattern("M");
			sdf.setTimeZone(timeZone);
			String month = TranslationsManager.getInstance().getTString(Utils.getMonthCaption(Integer.parseInt(sdf.format(date)) - 1));

			sdf.applyPattern("yyyy hh:mm:ss a");
			sdf.setTimeZone(timeZone);
			String yearTime = sdf.format(date);

			result = String.format("%s %s %s", day, month, yearTime);
		}
		return result;
	}

	/**
	 * Return time string presentation of milliseconds as HH mm ss
	 * 
	 * @return string presentation of milliseconds
	 */
	public static String getDateTimeStringFromLong(long millis, boolean displaySeconds) {
		// Hours do not wrap at 24; 3725000 ms splits into 1 h, 2 min and 5 s and gives "01:02:05",
		// or "01:02" without seconds.
		final long second = millis / 1000;
		final long hour = second / (60 * 60);
		final long minute = (second - hour * 3600) / 60;
		final long seconds = (second - hour * 3600 - minute * 60);

		if (displaySeconds) {
			return String.format("%s:%s:%s", toTwoDigits(hour), toTwoDigits(minute), toTwoDigits(seconds));
		} else {
			return String.format("%s:%s", toTwoDigits(hour), toTwoDigits(minute));
		}

	}

	/**
	 * Formats the server-zone time of day and parses it back with the same formatter. Because the
	 * pattern has no date fields, the result falls on the formatter's default date of 1 January
	 * 1970 in that zone. A ParseException is logged and null is returned.
	 */
	public static Date getCurInterval(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		sdf.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		String time = sdf.format(date);
		Date result = null;
		try {
			result = sdf.parse(time);
		} catch (ParseException e) {
			Logger.getLogger().error("Parse date to time");
		}
		return result;
	}

	/**
	 * Return the number as a string padded with a leading zero to at least
	 * two digits
	 * 
	 * @param value
	 *            number to format
	 * @return String presentation
	 */
	private static String toTwoDigits(long value) {
		String ds = Long.toString(value);
		// Pads only up to two digits, so a value such as 125 passes through as "125".
		if (ds.length() < 2) {
			ds = "0" + ds;
		}
		return ds;
	}

	/**
	 * Server settings choose the form: "HH:mm" through getDateTimeStringFromLong, or decimal hours
	 * with one or two places. Locale.US makes the separator always a dot.
	 */
	public static String longToTimeString(long time) {
		String result = null;
		final boolean showHHMM = ServerSettingsManager.displayHHMM();
		if (showHHMM) {
			result = getDateTimeStringFromLong(time, false);
		} else {
			if (ServerSettingsManager.tenthsOnly()) {
				// 360000 ms is six minutes, a tenth of an hour, and any remainder rounds up to the
				// next tenth. For example, 5500000 has a remainder of 100000, becomes 5760000 and
				// prints "1.6".
				long hs = time % 360000;

				if (hs > 0) {
					time = time + 360000 - hs;
				}
				result = String.format(Locale.US, "%.1f", time / 3600000d);
			} else {
				result = String.format(Locale.US, "%.2f", time / 3600000d);
			}
		}
		return result;
	}

	/**
	 * A null input falls back to the current moment; the result is 00:00:00.000 of that day in the
	 * server default zone.
	 */
	public static Date getDateStart(Date dateWithNeedDate) {
		Calendar cal = Calendar.getInstance(localTimeZone);
		cal.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		cal.clear(Calendar.ZONE_OFFSET);
		if (dateWithNeedDate != null) {
			cal.setTimeInMillis(dateWithNeedDate.getTime());
		}
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * A null argument throws NullPointerException at getTime(); the comparison itself is delegated
	 * to Utils.compareCalendar on server-zone calendars.
	 */
	public static boolean equal(Date oldDate, Date newDate) {
		final Calendar oldCalendar = Calendar.getInstance();
		oldCalendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		oldCalendar.setTimeInMillis(oldDate.getTime());

		final Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		newCalendar.setTimeInMillis(newDate.getTime());

		return Utils.compareCalendar(oldCalendar, newCalendar);
	}

	/**
	 * Return date with last millisecond
	 */
	public static Date getDateEnd(Date dateWithNeedDate) {
		// Mirrors getDateStart, but ends at 23:59:59.999 of the server-zone day.
		Calendar cal = Calendar.getInstance(localTimeZone);
		cal.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		cal.clear(Calendar.ZONE_OFFSET);
		if (dateWithNeedDate != null) {
			cal.setTimeInMillis(dateWithNeedDate.getTime());
		}
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * Return time of day of the given date in milliseconds. Seconds are
	 * rounded to minutes when the server settings exclude seconds.
	 */
	public static long getShotTimeStamp(Date date) {
		long result = 0;
		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		cal.setTime(date);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		final int second = cal.get(Calendar.SECOND);
		if (ServerSettingsManager.noSeconds()) {
			result = getRoundeTimeStamp(hour, minute, second);
		} else {
			result = (hour * 3600 + minute * 60 + second) * 1000L;
		}
		return result;
	}

	/**
	 * Return current time of day in milliseconds. Seconds are rounded to
	 * minutes when the server settings exclude seconds.
	 */
	public static long getShotTimeStamp() {
		// Unlike getShotTimeStamp(Date), this reads the current time in the local zone rather than
		// the server default zone.
		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(localTimeZone);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		final int second = cal.get(Calendar.SECOND);
		long result = 0;
		if (ServerSettingsManager.noSeconds()) {
			result = getRoundeTimeStamp(hour, minute, second);
		} else {
			result = (hour * 3600 + minute * 60 + second) * 1000L;
		}
		return result;
	}

	/**
	 * Rounds to the nearest minute, with 30 seconds rounding up: 10:15:45 gives (36000 + 960) *
	 * 1000 = 36960000. At minute 59, the rounded minute becomes 60, and the arithmetic carries it
	 * into the next hour.
	 */
	private static long getRoundeTimeStamp(int hour, int minute, int seconds) {
		int hourResult = hour;
		int minuteResult = minute;
		int secondsResult = 0;
		// Without this case, 23:59:30 would round to 24:00, a full day; it is held at 23:59:59,
		// which equals MAX_STAMP.
		if ((hour == 23) && (minute == 59) && (seconds >= 30)) {
			hourResult = 23;
			minuteResult = 59;
			secondsResult = 59;
		} else if (seconds >= 30) {
			minuteResult = minuteResult + 1;
		}
		return (hourResult * 3600 + minuteResult * 60 + secondsResult) * 1000L;
	}

	public static Date getNow() {
		Calendar generatedDate = Calendar.getInstance(localTimeZone);
		generatedDate.setTimeZone(UTC);
		generatedDate.clear(Calendar.ZONE_OFFSET);
		return generatedDate.getTime();
	}

	/**
	 * Calendar months are zero-based, hence the minus one; the result is 00:00 on 1 January 1900
	 * in the server zone.
	 */
	public static Date getDefaultDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		cal.set(Calendar.YEAR, DEFAULT_DATE_YEAR);
		cal.set(Calendar.MONTH, DEFAULT_DATE_MONTH - 1);
		cal.set(Calendar.DAY_OF_MONTH, DEFAULT_DATE_DAY);

		return getDateStart(cal.getTime());
	}

	public static TimeZone getLocalTimeZone() {
		return localTimeZone;
	}

	/**
	 * Only the first call with a non-null zone takes effect. A null argument leaves the field open
	 * for a later call.
	 */
	public static void setLocalTimeZone(TimeZone localTimeZone) {
		if (DateUtil.localTimeZone == null) {
			DateUtil.localTimeZone = localTimeZone;
		}
	}

	/**
	 * Integer division truncates toward zero, and positive results are then raised by one. So 36
	 * hours ahead gives 2, 12 hours ahead stays 0 and 36 hours back gives -1.
	 */
	public static int getDifferenceDaysFromToday(Calendar dateFrom) {
		long diff = (dateFrom.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / MILLISECONDS_IN_DAY;
		if (diff > 0) {
			diff++;
		}
		return (int) diff;

	}

	/**
	 * Ignores the day of month: dateFrom in January of next year, against a current November,
	 * gives 12 + 0 - 10 = 2.
	 */
	public static int getDifferentMonthsFromToday(Calendar dateFrom) {
		Calendar wcDateTo = Calendar.getInstance();

		int diffYear = dateFrom.get(Calendar.YEAR) - wcDateTo.get(Calendar.YEAR);
		int diffMonth = diffYear * 12 + dateFrom.get(Calendar.MONTH) - wcDateTo.get(Calendar.MONTH);

		return diffMonth;

	}
}
