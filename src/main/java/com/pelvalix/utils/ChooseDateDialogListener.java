/*
 * Callback through which a date dialog returns its from, to and chosen dates with the picker id.
 */
package com.pelvalix.utils;

import java.util.Calendar;

public interface ChooseDateDialogListener
{
	public void setCalendarDataFromDialogListener(Calendar calendarFrom, Calendar calendarTo,Calendar calendarSatisfiedDate,int datePickerID);
}
