/*
 * Mutable holder for one day of a calendar view. It stores the date, three long totals
 * (unreleased, released, converted), a week number, a running-timer flag, three per-total entry
 * flags and a TypeDay that tells a day of the current month from one outside it, or marks it
 * TOTAL. It has no logic beyond getters and setters, so its values are only as consistent as the
 * code that fills it.
 */
package com.pelvalix.utils;

import java.util.Calendar;

/* класс дня календаря */
public class CalendarDay {

	public enum TypeDay {
		NOT_CURRENT_MONTH, CURRENT_MONTH, TOTAL
	}

	private Calendar date;
	private long unReleased;
	private long released;
	private long converted;
	private long week;
	private boolean isTimerRunning = false;

	private boolean isEnterForReleased = false;
	private boolean isEnterForUnReleased = false;
	private boolean isEnterForConverted = false;

	private TypeDay typeDay;

	public CalendarDay() {
	}

	/**
	 * Sets date, the three totals and the type; the week stays 0 and all flags stay false.
	 */
	public CalendarDay(Calendar _date, long _unReleased, long _released,
			long _converted, TypeDay _typeDay) {
		setDate(_date);
		setUnReleased(_unReleased);
		setReleased(_released);
		setConverted(_converted);
		setTypeDay(_typeDay);
	}

	/**
	 * Sets only date and type, leaving the totals and week at 0.
	 */
	public CalendarDay(Calendar _date, TypeDay _typeDay) {
		setDate(_date);
		setTypeDay(_typeDay);
	}

	/**
	 * Writes the same released flag that getIsEntryFor reads; it has no separate field of its own.
	 */
	public void setIsEntryFor(boolean is) {
		this.isEnterForReleased = is;
	}

	public boolean getIsEntryFor() {
		return this.isEnterForReleased;
	}

	public boolean isTimerRun() {
		return isTimerRunning;
	}

	public void setIsTimerRun(boolean isRun) {
		this.isTimerRunning = isRun;
	}

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public long getUnReleased() {
		return unReleased;
	}

	public void setUnReleased(long unReleased) {
		this.unReleased = unReleased;
	}

	public long getReleased() {
		return released;
	}

	public void setReleased(long released) {
		this.released = released;
	}

	public long getConverted() {
		return converted;
	}

	public void setConverted(long converted) {
		this.converted = converted;
	}

	public long getWeek() {
		return week;
	}

	/**
	 * Takes an int and stores it widened into the long week field.
	 */
	public void setWeek(int week) {
		this.week = week;
	}

	public CalendarDay.TypeDay getTypeDay() {
		return typeDay;
	}

	public void setTypeDay(CalendarDay.TypeDay typeDay) {
		this.typeDay = typeDay;
	}

	public boolean isEnterForUnReleased() {
		return isEnterForUnReleased;
	}

	public void setEnterForUnReleased(boolean isEnterForUnReleased) {
		this.isEnterForUnReleased = isEnterForUnReleased;
	}

	public boolean isEnterForConverted() {
		return isEnterForConverted;
	}

	public void setEnterForConverted(boolean isEnterForConverted) {
		this.isEnterForConverted = isEnterForConverted;
	}
}
