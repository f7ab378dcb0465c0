/*
 * Tests the entry list filter, both on the phone screen and in the tablet dialog. entries stores
 * three entries around this month's last day. Each test opens the filter, changes it, and checks
 * the list rows, the totals and the filter that PreferenceMapper keeps. On the large layout the
 * filter is a dialog reached with ShadowDialog instead of FilterFragmentActivity.
 */
package com.pelvalix.timesheet;

import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.FilterFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.utils.Filter;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.Utils;


/** Filtering the entry list. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest extends Sheet {

    /** This month's last day. */
    private static final Calendar LAST = Utils.getCalendarWithLastDayOfMonth(Calendar.getInstance(Locale.US));

    /**
     * Stores three entries: 1.5 h unreleased on the last day, 2 h released on the day before, and
     * 0.5 h unreleased on the last day moved to operator OP2. The last day and the day before
     * always share a month.
     */
    private static void entries() throws Exception {
        Calendar earlier = (Calendar) LAST.clone();
        earlier.add(Calendar.DATE, -1);
        Sheet.entry(LAST.getTime(), 5400000, false);
        Sheet.entry(earlier.getTime(), 7200000, true);
        Entry other = Sheet.entry(LAST.getTime(), 1800000, false);
        // The operator filter leaves out this reassigned entry.
        other.setOperator(DatabaseHelper.getHelper().getOperatorDAO().getDataById("OP2"));
        DatabaseHelper.getHelper().getEntryDAO().update(other);
    }

    @Test
    public void phoneFiltersByStateAndOperator() throws Exception {
        Sheet.signIn();
        entries();
        HomeActivity home = Sheet.home();
        ListView list = Sheet.entries(home, 3);

        shadowOf(home).clickMenuItem(R.id.ab_item_filter);
        FilterFragmentActivity filter = Sheet.follow(home, FilterFragmentActivity.class);
        // The click turns the released box off, as the stored filter then shows.
        filter.findViewById(R.id.chbFilterReleased).performClick();
        Spinner operators = (Spinner) filter.findViewById(R.id.spOpertor);
        operators.setSelection(0); // OP1, the first operator
        filter.findViewById(R.id.btnSetFilter).performClick();
        assertTrue(filter.isFinishing());

        // Of the three entries only the 1.5 h unreleased one remains: the 2 h entry is released
        // and the 0.5 h entry belongs to OP2.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("1.50", EntryListTest.shown(home, R.id.tvUnreleasedValue));
        Filter stored = PreferenceMapper.getFilter(RuntimeEnvironment.getApplication());
        assertFalse(stored.isReleased());
        assertTrue(stored.isUnReleased());
        assertEquals("OP1", stored.getOperator());
    }

    /**
     * With both the released and unreleased boxes off, only the entry marked converted is listed
     * out of the four.
     */
    @Test
    public void phoneShowsOnlyTheConvertedEntriesWhenOnlyConvertedIsTicked() throws Exception {
        Sheet.signIn();
        entries();
        Entry converted = Sheet.entry(LAST.getTime(), 900000, true);
        converted.setConverted(true);
        DatabaseHelper.getHelper().getEntryDAO().update(converted);
        HomeActivity home = Sheet.home();
        ListView list = Sheet.entries(home, 4);

        shadowOf(home).clickMenuItem(R.id.ab_item_filter);
        FilterFragmentActivity filter = Sheet.follow(home, FilterFragmentActivity.class);
        filter.findViewById(R.id.chbFilterReleased).performClick();
        filter.findViewById(R.id.chbFilterUnreleased).performClick();
        filter.findViewById(R.id.btnSetFilter).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(converted.getId(), ((Entry) list.getAdapter().getItem(0)).getId());
    }

    /**
     * The large qualifier gives the tablet layout, where the filter opens as a dialog.
     */
    @Test
    @Config(qualifiers = "large")
    public void tabletDialogNarrowsTheMonthToItsLastDayAndClears() throws Exception {
        Sheet.signIn();
        entries();
        HomeActivity home = Sheet.home();
        ListView list = Sheet.entries(home, 3);

        shadowOf(home).clickMenuItem(R.id.ab_item_filter);
        Sheet.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spFilter)).setSelection(Filter.FilterBy.DAY.getCode());
        // Choosing DAY narrows the list to the month's last day, where two of the three entries
        // lie.
        Sheet.press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Filter.FilterBy.DAY, PreferenceMapper.getFilter(home).getFilterBy());
        assertEquals(Utils.getFormattedCalendar(LAST),
                EntryListTest.shown(home, R.id.tvEntryListDateperiod));

        shadowOf(home).clickMenuItem(R.id.ab_item_filter);
        Sheet.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClearFilter).performClick();
        // Clearing the filter brings back all three entries and the month title.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(Utils.getFormattedCalendarMonth(Calendar.getInstance(Locale.US)),
                EntryListTest.shown(home, R.id.tvEntryListDateperiod));
    }
}
