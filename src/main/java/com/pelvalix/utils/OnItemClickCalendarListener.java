/*
 * Declares the callback that receives a chosen calendar start and end date.
 */
package com.pelvalix.utils;

import java.util.Calendar;

public interface OnItemClickCalendarListener {
	void onItemClickCalendar(Calendar startDate, Calendar endDate);
}
