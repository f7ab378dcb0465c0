/*
 * Tests the home screen's month calendar. The month changes by a swipe, by the current-day menu
 * item and by the month picker, and then a tap on a day lists that day's entries. The totals under
 * the title show which month is loaded: last month holds a 2 h released entry and this month a 1.5
 * h unreleased one. assertCurrentMonthDaysDark checks the reused day cells after each change, and
 * the second test repeats the swipe and the picker on the large layout, where the picker is a
 * dialog.
 */
package com.pelvalix.timesheet;

import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ChooseMonthFragmentActivity;
import com.pelvalix.utils.CalendarDay;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.CalendarView;

import org.holoeverywhere.widget.DatePicker;

/** The month calendar. */
@RunWith(RobolectricTestRunner.class)
public class MonthCalendarTest extends Sheet {

    @Test
    public void swipePickMonthTodayAndTapADay() throws Exception {
        Sheet.signIn();
        Calendar today = Calendar.getInstance(Locale.US);
        Calendar lastMonth = (Calendar) today.clone();
        // Setting day 10 before stepping back a month fixes the date that the tap later looks for.
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        lastMonth.add(Calendar.MONTH, -1);
        Sheet.entry(lastMonth.getTime(), 7200000, true);
        Sheet.entry(today.getTime(), 5400000, false);
        HomeActivity home = Sheet.home();
        CalendarView calendar = (CalendarView) home.findViewById(R.id.clndrView);
        TextView title = (TextView) calendar.findViewById(R.id.tvCalendarDatePeriod);
        TextView unreleased = (TextView) calendar.findViewById(R.id.tvUnreleasedValue);
        TextView released = (TextView) calendar.findViewById(R.id.tvReleasedValue);
        assertEquals(Utils.getFormattedCalendarMonth(today), title.getText().toString());
        assertEquals("1.50", unreleased.getText().toString());

        // On a phone a sideways swipe turns the tab: a swipe down the days shows the month before.
        Sheet.swipe(calendar.findViewById(R.id.calendar), 0, 150);
        // The released total reaching 2.00 marks that last month has loaded.
        waitFor(() -> released.getText().toString().equals("2.00"));
        assertEquals(Utils.getFormattedCalendarMonth(lastMonth), title.getText().toString());
        assertCurrentMonthDaysDark(calendar);

        // Today's month again.
        shadowOf(home).clickMenuItem(R.id.ab_item_current_day);
        waitFor(() -> unreleased.getText().toString().equals("1.50"));
        assertEquals(Utils.getFormattedCalendarMonth(today), title.getText().toString());
        assertCurrentMonthDaysDark(calendar);

        // The month picker.
        calendar.findViewById(R.id.rlCalendarDatePeriod).performClick();
        // The intent is peeked before the picker is followed, so that its result can later be
        // handed back to the home screen with receiveResult.
        Intent asked = shadowOf(home).peekNextStartedActivityForResult().intent;
        ChooseMonthFragmentActivity picker = Sheet.follow(home, ChooseMonthFragmentActivity.class);
        ((DatePicker) picker.findViewById(R.id.dpChooseMonth)).updateDate(
                lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH), 1);
        // Rebuilt after a configuration change, the picker belongs to the new screen and keeps the month.
        picker = Sheet.recreate(picker);
        // The content fragment's view must have the recreated activity, not the old one, as its
        // context.
        assertSame(picker, picker.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().getContext());
        picker.findViewById(R.id.btnChooseMonthSet).performClick();
        assertEquals(100, shadowOf(picker).getResultCode());
        // The picker's result code and intent are delivered to the home screen as the answer to
        // the peeked request.
        shadowOf(home).receiveResult(asked, 100, shadowOf(picker).getResultIntent());
        waitFor(() -> released.getText().toString().equals("2.00"));
        assertEquals(Utils.getFormattedCalendarMonth(lastMonth), title.getText().toString());

        // Tapping the entry's day lists that day's entries.
        GridView grid = (GridView) calendar.findViewById(R.id.calendar);
        // day keeps the last matching current-month cell, and stays -1 if no cell matches.
        int day = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CalendarDay cell = (CalendarDay) grid.getAdapter().getItem(i);
            if (cell.getTypeDay() == CalendarDay.TypeDay.CURRENT_MONTH
                    && Utils.compareCalendar(cell.getDate(), lastMonth))
                day = i;
        }
        grid.performItemClick(null, day, day);
        ListView list = (ListView) home.findViewById(R.id.lvEntryList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // After the tap the action bar's navigation index is 1, where the entry list is shown.
        assertEquals(1, home.getSupportActionBar().getSelectedNavigationIndex());
        // The single row is the 7200000 ms entry, shown as 2.00.
        assertEquals("2.00", ((TextView) list.getChildAt(0).findViewById(R.id.tvEntryTotal)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletSwipesSidewaysAndPicksTheMonthInADialog() throws Exception {
        Sheet.signIn();
        Calendar nextMonth = Calendar.getInstance(Locale.US);
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        Calendar nextYear = Calendar.getInstance(Locale.US);
        nextYear.add(Calendar.YEAR, 1);
        HomeActivity home = Sheet.home();
        CalendarView calendar = (CalendarView) home.findViewById(R.id.clndrView);
        TextView title = (TextView) calendar.findViewById(R.id.tvCalendarDatePeriod);
        // On this layout a leftward swipe of 200 pixels shows the next month.
        Sheet.swipe(calendar.findViewById(R.id.calendar), -200, 0);
        assertEquals(Utils.getFormattedCalendarMonth(nextMonth), title.getText().toString());

        calendar.findViewById(R.id.rlCalendarDatePeriod).performClick();
        Sheet.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dpChooseMonth)).updateDate(
                nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH), 1);
        // The dialog's positive button applies the picked year and month directly, with no
        // activity result to hand over.
        Sheet.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Utils.getFormattedCalendarMonth(nextYear), title.getText().toString());
    }

    /** A reused day cell gives a day of the month shown its normal colour, not the other months' grey. */
    private static void assertCurrentMonthDaysDark(CalendarView calendar) {
        GridView grid = (GridView) calendar.findViewById(R.id.calendar);
        // This is the grey given to days of other months.
        int grey = grid.getResources().getColor(R.color.Calendar_other_month_dey);
        assertTrue(grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Child i shows the item at the first visible position plus i, so each visible cell is
            // checked against its own day.
            CalendarDay day = (CalendarDay) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
            // The failure message names the date of a cell that kept the grey.
            if (day.getTypeDay() == CalendarDay.TypeDay.CURRENT_MONTH)
                assertNotEquals(day.getDate().getTime().toString(), grey,
                        ((TextView) grid.getChildAt(i).findViewById(R.id.calendar_day)).getCurrentTextColor());
        }
    }
}
