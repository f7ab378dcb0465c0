/*
 * Holds filter settings: three release-state flags, a grouping period, a start and end date, and
 * an operator id. The package-private constructor keeps the declared defaults: all three flags on,
 * MONTH, no dates and F_FILTER_ALL_OPERATORS_ID. The public constructor sets every field at once.
 * getCalendarFrom and getCalendarTo turn the range into calendars through Utils, using the current
 * moment for a missing date.
 */
package com.pelvalix.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Filter {

    /**
     * Operator value that stands for all operators; it is also the default for the operator field.
     */
    public static final String F_FILTER_ALL_OPERATORS_ID = "-1";
    /**
     * Each constant carries a fixed code: DAY 0, WEEK 1, MONTH 2. The constructor always replaces
     * the -1 initializer on code.
     */
    public static enum FilterBy {
        DAY(0),
        WEEK(1),
        MONTH(2);

    	private int code = -1;
    	private FilterBy(int code) {
    		this.code = code;
    	}

        public int getCode(){
            return code;
        }
    }

    private boolean unReleased = true;
    private boolean released = true;
    private boolean converted = true;

    private FilterBy filterBy = FilterBy.MONTH;
    private Date startDate;
    private Date endDate;

    private String operator = F_FILTER_ALL_OPERATORS_ID;

    /**
     * Package-private, so code outside the package must use the full constructor.
     */
    Filter(){
    }


    public Filter(boolean unReleased, boolean released, boolean converted,
                  FilterBy filterBy, Date startDate, Date endDate, String operator) {
        super();
        this.unReleased = unReleased;
        this.released = released;
        this.converted = converted;
        this.filterBy = filterBy;
        this.startDate = startDate;
        this.endDate = endDate;
        this.operator = operator;
    }

    public boolean isUnReleased() {
        return unReleased;
    }


    public void setUnReleased(boolean unReleased) {
        this.unReleased = unReleased;
    }


    public boolean isReleased() {
        return released;
    }


    public void setReleased(boolean released) {
        this.released = released;
    }


    public boolean isConverted() {
        return converted;
    }


    public void setConverted(boolean converted) {
        this.converted = converted;
    }


    public FilterBy getFilterBy() {
        return filterBy;
    }


    public void setFilterBy(FilterBy filterBy) {
        this.filterBy = filterBy;
    }


    public String getOperator() {
        return operator;
    }


    public void setOperator(String operator) {
        this.operator = operator;
    }


    public Date getStartDate() {
        return startDate;
    }


    public void setStartDate(Date stDate) {
        this.startDate = stDate;
    }


    public Date getEndDate() {
        return endDate;
    }


    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Calendar getCalendarFrom() {
        // Locale.US fixes the calendar's week rules, such as Sunday as the first day. With no
        // start date, the current moment is passed on.
        Calendar defaultDate = Calendar.getInstance(Locale.US);
        if(startDate != null) {
            defaultDate.setTime(startDate);
        }
        return Utils.getCalendarWithFirstDayOfMonth(defaultDate);
    }

    public Calendar getCalendarTo() {
        // A null end date leaves the current moment in place, as in getCalendarFrom.
        Calendar defaultDate = Calendar.getInstance(Locale.US);
        if(endDate != null) {
            defaultDate.setTime(endDate);
        }

        return Utils.getCalendarWithLastDayOfMonth(defaultDate);
    }
}
