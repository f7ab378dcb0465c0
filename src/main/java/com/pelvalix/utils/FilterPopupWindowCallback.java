/*
 * Receives the filter choices: status flags, grouping, operator and date range, to apply to a
 * filter.
 */
package com.pelvalix.utils;

import java.util.Calendar;

public interface FilterPopupWindowCallback
{
    public void refreshFilter(boolean unReleased,
               boolean released, boolean converted,
               Filter.FilterBy filterBy, String operator, Calendar calendarFrom, Calendar calendarTo);
}
