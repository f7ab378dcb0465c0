/*
 * Builds the cell list for a month grid of eight columns: seven day cells starting on Sunday, then
 * one week-total cell per row. initData runs from the constructor, setDate and scroll, and
 * rebuilds the list from date alone; updateData rebuilds it from day objects supplied by the
 * caller. getView sizes each cell from the parent's size and the row count implied by getCount. It
 * recycles CalendarDayView and CalendarWeekView instances by cell type.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.pelvalix.entities.Theme;
import com.pelvalix.utils.CalendarDay;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.CalendarDayView;
import com.pelvalix.view.CalendarWeekView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter implements ThemesManager.OnThemeChangedListener {
    private static final String TAG = CalendarAdapter.class.getSimpleName();

    private final Context context;
    /**
     * Any day in the month shown; the grid is always built from its month and year.
     */
    private Calendar date;
    /**
     * Starts from the current configuration and changes only through setOrientation; getView
     * passes it to recycled views.
     */
    private int mOrientation;
    /**
     * Cells in display order; each addPrevDays call replaces it with a new list, which is why both
     * rebuild paths begin with that call.
     */
    private List<CalendarDay> dataList;


    public CalendarAdapter(Context _context, Calendar _date) {
        this.context = _context;
        mOrientation = this.context.getResources().getConfiguration().orientation;
        date = _date;
        this.initData();
    }

    /**
     * Clones the argument, so later changes to the caller's Calendar don't move the grid, then
     * rebuilds and redraws.
     */
    public void setDate(Calendar _date) {
        date = (Calendar) _date.clone();
        initData();
        this.notifyDataSetChanged();
    }
    
    public Calendar getDate(){
    	return date;
    }
    
    /**
     * These bounds come from date through Utils; the leading and trailing cells from neighbouring
     * months fall outside this month's range.
     */
    public Calendar getCalendarFrom(){
    	return Utils.getCalendarWithFirstDayOfMonth(date);
    }
    
    public Calendar getCalendarTo(){
    	return Utils.getCalendarWithLastDayOfMonth(date);
    }

    /**
     * Where Utils.compareCalendar finds a matching entry in listDays, the previous-month and
     * next-month cells reuse it. All entries but the last are appended in between, and the last
     * entry goes at the very end, after the next-month cells. Unlike initData, this path adds no
     * totals.
     */
    public void updateData(ArrayList<CalendarDay> listDays, Calendar calendar) {
        this.addPrevDays(listDays);
        this.addCurrentMonthWithData(listDays);
        this.addNextDays(listDays);
        this.addLastWeekendWithData(listDays);
        this.notifyDataSetChanged();
    }

    /**
     * Order matters: addPrevDays creates a fresh list, addCurrentMonth places totals by list
     * position and so needs the leading cells in place, and the closing total goes after the
     * trailing next-month cells.
     */
    private void initData() {
        this.addPrevDays();
        this.addCurrentMonth();
        this.addNextDays();
        // The closing total starts from the first day of the following month, and addTotal steps
        // it back with decrementDayCalendar before reading its week number.
        Calendar nextTotalCalendar = (Calendar) date.clone();
        Utils.incrementMonthCalendar(nextTotalCalendar);
        nextTotalCalendar.set(Calendar.DATE, 1);
        this.addTotal(nextTotalCalendar, false);
    }

    private void addCurrentMonthWithData(ArrayList<CalendarDay> listDays) {
        ArrayList<CalendarDay> _listDays = new ArrayList<CalendarDay>();
        // Stops before the last entry, which addLastWeekendWithData appends after the next-month
        // cells; an empty list adds nothing here.
        for (int i = 0; i < listDays.size()-1; i++) {
            _listDays.add(listDays.get(i));
        }
        this.dataList.addAll(_listDays);
    }

    /**
     * A null or empty list adds nothing.
     */
    private void addLastWeekendWithData(ArrayList<CalendarDay> listDays) {
        if (listDays != null && listDays.size() > 0) {       	
            this.dataList.add(listDays.get(listDays.size()-1));
        }
    }

    /**
     * Fills days 1 to the month's length. Before each day it checks whether the last cell is a
     * row's seventh column; if so it appends a total and decrements i, so the same day is retried
     * in the next row. Example: with no leading cells, days 1 to 7 take indices 0 to 6, then day 8
     * first triggers a total at index 7 and lands at index 8.
     */
    private void addCurrentMonth() {
        int month = date.get(Calendar.MONTH);
        int year = date.get(Calendar.YEAR);

        int countDayOfMonth = date.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 1; i < countDayOfMonth + 1; i++) {
            Calendar bufCurrentCalendar = Calendar.getInstance();
            bufCurrentCalendar.set(year, month, i);
            if (isTotal(this.dataList.size() - 1)) {
                // roll moves DATE back one day without touching the month, so the total is stamped
                // with the Saturday that ends the row. i is at least 2 here, because at most six
                // leading cells come before day 1, so the roll never wraps to the month's end.
                this.addTotal(bufCurrentCalendar, true);
                i--;
            } else {
                this.dataList.add(new CalendarDay(bufCurrentCalendar, -1, -1, -1, CalendarDay.TypeDay.CURRENT_MONTH));
            }
        }

    }

    /**
     * Same leading-cell layout as addPrevDays(). When listDays holds a day with the same date,
     * that object is reused and retyped as NOT_CURRENT_MONTH instead of a blank cell being
     * created.
     */
    private void addPrevDays(ArrayList<CalendarDay> listDays) {
        this.dataList = new ArrayList<CalendarDay>();

        Calendar prevCalendar = (Calendar) date.clone();
        Utils.decrementMonthCalendar(prevCalendar);
        prevCalendar.set(Calendar.DAY_OF_MONTH, prevCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        int firstDayOfWeekInMonth = prevCalendar.get(Calendar.DAY_OF_WEEK);

        if (firstDayOfWeekInMonth != 7) {
            int prevYear = prevCalendar.get(Calendar.YEAR);
            int prevMonth = prevCalendar.get(Calendar.MONTH);

            int prevDeyCount = prevCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int currentPrevDay = prevDeyCount - firstDayOfWeekInMonth;

            for (int i = 1; i < firstDayOfWeekInMonth + 1; i++) {
                int pEndDay = currentPrevDay + 1;
                currentPrevDay++;
                Calendar prevCurrentDay = Calendar.getInstance();
                prevCurrentDay.set(prevYear, prevMonth, pEndDay);
                if (listDays != null) {
                    boolean isAdd = false;
                    for (CalendarDay cd : listDays) {
                        if (Utils.compareCalendar(prevCurrentDay, cd.getDate())) {
                            cd.setTypeDay(CalendarDay.TypeDay.NOT_CURRENT_MONTH);
                            this.dataList.add(cd);
                            isAdd = true;
                            break;
                        }
                    }
                    if (!isAdd) {
                        this.dataList.add(new CalendarDay(prevCurrentDay, -1, -1, -1, CalendarDay.TypeDay.NOT_CURRENT_MONTH));
                    }
                } else {
                    this.dataList.add(new CalendarDay(prevCurrentDay, -1, -1, -1, CalendarDay.TypeDay.NOT_CURRENT_MONTH));
                }
            }
        }
    }

    private void addPrevDays() {
        this.dataList = new ArrayList<CalendarDay>();

        Calendar prevCalendar = (Calendar) date.clone();
        Utils.decrementMonthCalendar(prevCalendar);
        prevCalendar.set(Calendar.DAY_OF_MONTH, prevCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // DAY_OF_WEEK of the previous month's last day, 1 for Sunday to 7 for Saturday, equals the
        // number of leading cells a Sunday-first row needs. At 7 the month starts on Sunday and
        // none are added.
        int firstDayOfWeekInMonth = prevCalendar.get(Calendar.DAY_OF_WEEK);

        if (firstDayOfWeekInMonth != 7) {
            int prevYear = prevCalendar.get(Calendar.YEAR);
            int prevMonth = prevCalendar.get(Calendar.MONTH);

            int prevDeyCount = prevCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Example: a 30-day previous month ending on Tuesday (3) starts currentPrevDay at 27,
            // and the loop adds days 28, 29 and 30.
            int currentPrevDay = prevDeyCount - firstDayOfWeekInMonth;

            for (int i = 1; i < firstDayOfWeekInMonth + 1; i++) {
                int pEndDay = currentPrevDay + 1;
                currentPrevDay++;
                Calendar prevCurrentDay = Calendar.getInstance();
                prevCurrentDay.set(prevYear, prevMonth, pEndDay);

                this.dataList.add(new CalendarDay(prevCurrentDay, -1, -1, -1, CalendarDay.TypeDay.NOT_CURRENT_MONTH));

            }
        }
    }

    /**
     * Appends the next month's first days so the last row runs up to Saturday.
     */
    private void addNextDays() {
        Calendar nextCalendar = (Calendar) date.clone();
        // Holds the month's length first, used to move the clone to the last day, and is then
        // reused for that day's DAY_OF_WEEK.
        int lastDayOfWeekInMonth = date.getActualMaximum(Calendar.DAY_OF_MONTH);
        nextCalendar.set(Calendar.DAY_OF_MONTH, lastDayOfWeekInMonth);

        lastDayOfWeekInMonth = nextCalendar.get(Calendar.DAY_OF_WEEK);
        if (lastDayOfWeekInMonth != 7) {
            Utils.incrementMonthCalendar(nextCalendar);
            nextCalendar.set(Calendar.DATE, 1);
            int nextMonth = nextCalendar.get(Calendar.MONTH);
            int nextYear = nextCalendar.get(Calendar.YEAR);
            int nextDay = 0;
            // Adds 7 minus that weekday in cells. Example: a month ending on Wednesday (4) gets
            // days 1, 2 and 3 of the next month, and a month ending on Saturday gets none.
            for (int i = lastDayOfWeekInMonth + 1; i < 8; i++) {
                Calendar nextCurrentDay = Calendar.getInstance();
                nextDay++;
                nextCurrentDay.set(nextYear, nextMonth, nextDay);

                this.dataList.add(new CalendarDay(nextCurrentDay, -1, -1, -1, CalendarDay.TypeDay.NOT_CURRENT_MONTH));

            }
        }
    }

    /**
     * Same trailing cells as addNextDays(), reusing a matching listDays entry retyped as
     * NOT_CURRENT_MONTH when one exists.
     */
    private void addNextDays(ArrayList<CalendarDay> listDays) {
        if (this.dataList != null) {
            Calendar nextCalendar = (Calendar) date.clone();
            int lastDayOfWeekInMonth = date.getActualMaximum(Calendar.DAY_OF_MONTH);
            nextCalendar.set(Calendar.DAY_OF_MONTH, lastDayOfWeekInMonth);

            lastDayOfWeekInMonth = nextCalendar.get(Calendar.DAY_OF_WEEK);
            if (lastDayOfWeekInMonth != 7) {
                Utils.incrementMonthCalendar(nextCalendar);
                nextCalendar.set(Calendar.DATE, 1);
                int nextMonth = nextCalendar.get(Calendar.MONTH);
                int nextYear = nextCalendar.get(Calendar.YEAR);
                int nextDay = 0;
                for (int i = lastDayOfWeekInMonth + 1; i < 8; i++) {
                    Calendar nextCurrentDay = Calendar.getInstance();
                    nextDay++;
                    nextCurrentDay.set(nextYear, nextMonth, nextDay);
                    if (listDays != null) {
                        boolean isAdd = false;
                        for (CalendarDay cd : listDays) {
                            if (Utils.compareCalendar(nextCurrentDay, cd.getDate())) {
                                cd.setTypeDay(CalendarDay.TypeDay.NOT_CURRENT_MONTH);
                                this.dataList.add(cd);
                                isAdd = true;
                                break;
                            }
                        }
                        if (!isAdd) {
                            this.dataList.add(new CalendarDay(nextCurrentDay, -1, -1, -1, CalendarDay.TypeDay.NOT_CURRENT_MONTH));
                        }
                    } else {
                        this.dataList.add(new CalendarDay(nextCurrentDay, -1, -1, -1, CalendarDay.TypeDay.NOT_CURRENT_MONTH));
                    }
                }
            }
        }
    }

    /**
     * Appends a TOTAL cell carrying the WEEK_OF_YEAR of the adjusted calendar. The calendar is
     * changed in place; both callers pass one they created just for this call.
     */
    private void addTotal(Calendar calendar, boolean decrement) {
        if (decrement) {
            calendar.roll(Calendar.DATE, false);
        } else {
            Utils.decrementDayCalendar(calendar);
        }
        int week = calendar.get(Calendar.WEEK_OF_YEAR);

        CalendarDay cd = new CalendarDay(calendar, -1, -1, -1, CalendarDay.TypeDay.TOTAL);
        cd.setWeek(week);

        this.dataList.add(cd);
    }

    /**
     * True at the index of a row's seventh day cell. Rows are eight cells wide, so 6, 14, ... 46
     * cover up to six rows, and the next cell added after that index must be the total.
     */
    private boolean isTotal(int position) {
        return position == 6 || position == 14 || position == 22 || position == 30 || position == 38 || position == 46;
    }

    /**
     * Moves date one month forward when isUp is true, otherwise one month back, then rebuilds and
     * redraws the grid.
     */
    public void scroll(boolean isUp) {
        if (isUp) {
            Utils.incrementMonthCalendar(date);
        } else {
            Utils.decrementMonthCalendar(date);
        }
        this.initData();
        this.notifyDataSetChanged();
    }

    @Override
    public CalendarDay getItem(int position) {
        // Position -1, or an index past the list, returns a new CURRENT_MONTH day for the current
        // time instead of throwing; the out-of-range case is also logged.
        if(position != -1){
            try {
                return this.dataList.get(position);
            }catch (IndexOutOfBoundsException e){
                Logger.getLogger().error(TAG, e);
            }
        }
        return new CalendarDay(Calendar.getInstance(Locale.US), -1, -1, -1, CalendarDay.TypeDay.CURRENT_MONTH);
    }

    @Override
    public int getCount() {
        return this.dataList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * day marks where the final row's span begins. With 40 cells it is 30, so day cells 32 to 38
     * get DAY_LAST_WEEK and earlier days get DAY (31 is a total). Totals get WEEK, except the
     * final cell, which gets LAST_WEEK.
     */
    private CalendarDayView.CalendarDayBackground getCalendarDayBackground(int position) {
        int day = this.getCount() - 10;
        return (this.getItem(position).getTypeDay() == CalendarDay.TypeDay.TOTAL) ?
                ((position != this.getCount() - 1) ? CalendarDayView.CalendarDayBackground.WEEK : CalendarDayView.CalendarDayBackground.LAST_WEEK) :
                ((position <= day) ? CalendarDayView.CalendarDayBackground.DAY : CalendarDayView.CalendarDayBackground.DAY_LAST_WEEK);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The grid has eight columns, and the row count follows from the cell count: 32 cells
        // means four rows, fewer than 41 (40 cells) five rows, otherwise six (48 cells).
        int width = parent.getWidth() / 8;
        int height, infelicity_height;
        if (this.getCount() == 32) {
            height = parent.getHeight() / 4;
            // infelicity_height is the pixels lost to integer division, and the last row receives
            // them. Example: a 503-pixel parent with five rows gives rows of 100, plus 0.6 * 5 = 3
            // extra, so the last row is 103 high.
            infelicity_height = (int) Math.round(Math.abs(parent.getHeight() / 4.0 - parent.getHeight() / 4) * 4);
        } else if (this.getCount() < 41) {
            height = parent.getHeight() / 5;
            infelicity_height = (int) Math.round(Math.abs(parent.getHeight() / 5.0 - parent.getHeight() / 5) * 5);
        } else {
            height = parent.getHeight() / 6;
            infelicity_height = (int) Math.round(Math.abs(parent.getHeight() / 6.0 - parent.getHeight() / 6) * 6);
        }

        CalendarDay calendarDay = this.getItem(position);
        CalendarDayView.CalendarDayBackground calendarDayBackground = this.getCalendarDayBackground(position);
        switch (this.getItem(position).getTypeDay()) {
            case TOTAL:
                // Only the total column takes the width remainder; for example, an 803-pixel
                // parent gives 100 per column and 103 for totals.
                int infelicity_width = parent.getWidth() % 8;
                if (isLastRow(position)) {
                    lp.height = height + infelicity_height;
                } else {
                    lp.height = height;
                }
                lp.width = width + infelicity_width;
                // A recycled view of the other cell type is dropped and a new view is built. A
                // view of the matching type is updated in place with size, orientation, day and
                // background.
                if (convertView == null || !(convertView instanceof CalendarWeekView)) {
                    convertView = new CalendarWeekView(this.context, calendarDay, width, height, calendarDayBackground);
                } else {
                    CalendarWeekView weekView = (CalendarWeekView) convertView;
                    weekView.updateView(width, height, mOrientation);
                    weekView.setCalendarDay(calendarDay);
                    weekView.setBackgroundType(calendarDayBackground);
                    weekView.updateData();
                }
                break;
            case CURRENT_MONTH:
            case NOT_CURRENT_MONTH:
                int count = this.getCount();
                if (isLastRow(position)) {
                    lp.height = height + infelicity_height;
                } else {
                    lp.height = height;
                }
                if (convertView == null || !(convertView instanceof CalendarDayView)) {
                    convertView = new CalendarDayView(this.context, calendarDay, CalendarDayView.CalendarDaySelect.NEVER_SELECT, width, height, calendarDayBackground, count);
                } else {
                    CalendarDayView dayView = (CalendarDayView) convertView;
                    dayView.updateView(width, height, mOrientation);
                    dayView.setCalendarDay(calendarDay);
                    dayView.setBackgroundType(calendarDayBackground);
                    dayView.setCount(count);
                    dayView.updateData();
                }
                break;
        }
        convertView.setLayoutParams(lp);

        return convertView;
    }

    /**
     * The last eight cells form the final row, including its total.
     */
    private boolean isLastRow(int position) {
        return position >= this.getCount() - 8;
    }

    /**
     * Only recycled views receive this value, through updateView in getView.
     */
    public void setOrientation(int orientation) {
    	mOrientation = orientation;
    }

	/**
	 * Makes the grid call getView again for its cells after a theme change.
	 */
	@Override
	public void onThemeChanged(Theme theme) {
		notifyDataSetChanged();
	}
	
}
