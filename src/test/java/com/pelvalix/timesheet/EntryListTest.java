/*
 * Robolectric tests of the home screen's entry list. Each test signs in through Sheet and stores
 * entries with Sheet.entry. It then opens HomeActivity and checks the rows, the period title and
 * the unreleased, released and converted totals while the period steps back and forth. Entry
 * amounts are in milliseconds, and totals show as hours with two decimals, so 5400000 shows as
 * "1.50". shown reads a text of the list screen, and cell finds the grid position to click to
 * choose a day or its week.
 */
package com.pelvalix.timesheet;

import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.FilterFragmentActivity;
import com.pelvalix.entities.Entry;
import com.pelvalix.utils.CalendarDay;
import com.pelvalix.utils.SyncCallBackManager;
import com.pelvalix.utils.Utils;

/** The entry list of a period, its statistics, and stepping the period. */
@RunWith(RobolectricTestRunner.class)
public class EntryListTest extends Sheet {

    /** A text of the entry list screen (the calendar tab has views of the same ids). */
    static String shown(HomeActivity home, int id) {
        // Going two parents up from the list reaches the view that holds the list's own
        // statistics, so the lookup skips the calendar tab's views that share these ids.
        View screen = (View) home.findViewById(R.id.lvEntryList).getParent().getParent();
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sign-in adds a "resl" settings record named "Billed". After the filter screen is set and the
     * home screen reopened, the released label carries that name.
     */
    @Test
    public void theFirmsReleasedLabelNamesTheReleasedTotal() throws Exception {
        Sheet.signIn(",{\"t\":\"settings\",\"id\":\"resl\",\"name\":\"Billed\"}");
        Sheet.entry(Calendar.getInstance(Locale.US).getTime(), 5400000, true);
        HomeActivity home = Sheet.home();
        Sheet.entries(home, 1);
        shadowOf(home).clickMenuItem(R.id.ab_item_filter);
        Sheet.follow(home, FilterFragmentActivity.class).findViewById(R.id.btnSetFilter).performClick();
        HomeActivity reopened = Sheet.home();
        Sheet.entries(reopened, 1);
        assertEquals("Billed", shown(reopened, R.id.tvReleasedStatisticConst));
    }

    /**
     * A second entry is stored after the screen has paused and resumed. updateListeners then has
     * to reach the same list, which grows from one row to two.
     */
    @Test
    public void aSyncUpdateReloadsTheListAfterThePhonePausesAndResumes() throws Exception {
        Sheet.signIn();
        Sheet.entry(Calendar.getInstance(Locale.US).getTime(), 5400000, false);
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = Sheet.entries(screen.get(), 1);
        screen.pause().resume();
        Sheet.entry(Calendar.getInstance(Locale.US).getTime(), 3600000, false);
        SyncCallBackManager.getSyncManager().updateListeners();
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    /**
     * Today gets 1.5 h unreleased and 1 h released that is then marked converted, and the 3rd of
     * last month gets 2 h released. The month view lists today's two entries, and stepping back
     * and forward swaps between the months.
     */
    @Test
    public void listsTheMonthWithTotalsAndStepsMonths() throws Exception {
        Sheet.signIn();
        Calendar today = Calendar.getInstance(Locale.US);
        Calendar lastMonth = (Calendar) today.clone();
        lastMonth.set(Calendar.DAY_OF_MONTH, 3);
        lastMonth.add(Calendar.MONTH, -1);
        Sheet.entry(today.getTime(), 5400000, false);
        // This entry is stored released but counts only under the converted total, so this month
        // shows released 0.00 and converted 1.00.
        Entry converted = Sheet.entry(today.getTime(), 3600000, true);
        converted.setConverted(true);
        com.pelvalix.datalayer.DatabaseHelper.getHelper().getEntryDAO().update(converted);
        Sheet.entry(lastMonth.getTime(), 7200000, true);

        HomeActivity home = Sheet.home();
        ListView list = Sheet.entries(home, 2);
        assertEquals(Utils.getFormattedCalendarMonth(today), shown(home, R.id.tvEntryListDateperiod));
        // 5400000 ms is 1.5 h, the only unreleased entry of this month.
        assertEquals("1.50", shown(home, R.id.tvUnreleasedValue));
        assertEquals("0.00", shown(home, R.id.tvReleasedValue));
        assertEquals("1.00", shown(home, R.id.tvConvertedValue));
        assertEquals("Entries: 2", shown(home, R.id.tvPeriodCount));

        home.findViewById(R.id.btnDecrementPeriod).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Utils.getFormattedCalendarMonth(lastMonth), shown(home, R.id.tvEntryListDateperiod));
        // Last month holds one released entry of 7200000 ms, which is 2 h.
        assertEquals("2.00", shown(home, R.id.tvReleasedValue));
        assertEquals("Entries: 1", shown(home, R.id.tvPeriodCount));

        home.findViewById(R.id.btnIncrementPeriod).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Utils.getFormattedCalendarMonth(today), shown(home, R.id.tvEntryListDateperiod));
    }

    /**
     * day is the first Wednesday on or after the 10th, so it falls on the 10th to 16th. The
     * Tuesday before it (9th to 15th) and the Wednesday a week before (3rd to 9th) therefore stay
     * in the same month, where their cells are current-month days.
     */
    @Test
    public void aDayStepsByADayAndAWeekBySevenDays() throws Exception {
        Sheet.signIn();
        Calendar day = Calendar.getInstance(Locale.US);
        day.set(Calendar.DAY_OF_MONTH, 10);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY)
            day.add(Calendar.DATE, 1);
        Calendar before = (Calendar) day.clone();
        before.add(Calendar.DATE, -1);
        Calendar weekBefore = (Calendar) day.clone();
        weekBefore.add(Calendar.DATE, -7);
        Sheet.entry(before.getTime(), 3600000, false);
        Sheet.entry(weekBefore.getTime(), 1800000, false);
        HomeActivity home = Sheet.home();
        GridView grid = (GridView) home.findViewById(R.id.calendar);
        ListView list = (ListView) home.findViewById(R.id.lvEntryList);

        // A Wednesday, then the Tuesday before it.
        grid.performItemClick(null, cell(grid, day, CalendarDay.TypeDay.CURRENT_MONTH), 0);
        // The chosen Wednesday has no entries. The null check covers the moment before the list
        // has an adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 0);
        assertEquals(Utils.getFormattedCalendar(day), shown(home, R.id.tvEntryListDateperiod));
        home.findViewById(R.id.btnDecrementPeriod).performClick();
        // One step back is the Tuesday, with its 3600000 ms entry shown as 1.00.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Utils.getFormattedCalendar(before), shown(home, R.id.tvEntryListDateperiod));
        assertEquals("1.00", shown(home, R.id.tvUnreleasedValue));

        // Its week, then the week before.
        home.getSupportActionBar().getTabAt(0).select();
        Sheet.settle();
        // The week's total cell lists the whole week, which holds only the Tuesday's 1 h entry.
        // One step back reaches the week holding the 1800000 ms (0.5 h) entry.
        grid.performItemClick(null, cell(grid, day, CalendarDay.TypeDay.TOTAL), 0);
        waitFor(() -> list.getAdapter().getCount() == 1 && "1.00".equals(shown(home, R.id.tvUnreleasedValue)));
        home.findViewById(R.id.btnDecrementPeriod).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1 && "0.50".equals(shown(home, R.id.tvUnreleasedValue)));
    }

    /** The grid position of the day's cell, or of the total cell of its week. */
    private static int cell(GridView grid, Calendar day, CalendarDay.TypeDay type) {
        // seen becomes true at the day's own cell, so the first TOTAL cell after it, the one
        // closing that week's row, is returned.
        boolean seen = false;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CalendarDay cell = (CalendarDay) grid.getAdapter().getItem(i);
            if (cell.getTypeDay() == CalendarDay.TypeDay.CURRENT_MONTH && Utils.compareCalendar(cell.getDate(), day)) {
                if (type == CalendarDay.TypeDay.CURRENT_MONTH)
                    return i;
                seen = true;
            }
            if (seen && cell.getTypeDay() == CalendarDay.TypeDay.TOTAL)
                return i;
        }
        // When no cell matches, the test fails here instead of clicking a wrong position.
        throw new AssertionError("no cell");
    }
}
