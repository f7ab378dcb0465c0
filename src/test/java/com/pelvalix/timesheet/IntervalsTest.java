/*
 * Tests an entry's intervals and its total time. open reaches the intervals screen from the home
 * list through the detail screen. times fills the time picker screen that the intervals screen
 * starts, and typeTotal enters a total on the numpad dialog. The total read from tvTotalTime, in
 * hours with two decimals, is checked after each edit and against what is stored on save. One test
 * sets a daily maximum and warning level at sign-in, and one uses the large layout, where the
 * panels open inside the home screen and the times come from a dialog.
 */
package com.pelvalix.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ChooseTimeFragmentActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.EntryIntervalsFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;

import org.holoeverywhere.widget.TimePicker;

/** Intervals and the total time of an entry, within the daily maximum. */
@RunWith(RobolectricTestRunner.class)
public class IntervalsTest extends Sheet {

    /** Opens the entry's intervals from the launcher (list row, then the time panel). */
    private static EntryIntervalsFragmentActivity open(int rows) {
        // rows is handed on to EditEntryTest.open together with a fresh home screen.
        DetailEntryFragmentActivity detail = EditEntryTest.open(Sheet.home(), rows);
        detail.findViewById(R.id.llDetailPanelTime).performClick();
        return Sheet.follow(detail, EntryIntervalsFragmentActivity.class);
    }

    /** Sets the times in the time picker screen the intervals screen opened, then Set. */
    private static void times(EntryIntervalsFragmentActivity intervals, int from, int to, int toMinute) {
        // Start is set to from:00 and stop to to:toMinute, so times(intervals, 11, 11, 30) gives a
        // half-hour interval.
        ChooseTimeFragmentActivity times = Sheet.follow(intervals, ChooseTimeFragmentActivity.class);
        TimePicker start = (TimePicker) times.findViewById(R.id.tpStart);
        start.setCurrentHour(from);
        start.setCurrentMinute(0);
        TimePicker stop = (TimePicker) times.findViewById(R.id.tpStop);
        stop.setCurrentHour(to);
        stop.setCurrentMinute(toMinute);
        times.findViewById(R.id.btnIntervalSet).performClick();
        assertTrue(times.isFinishing());
        Sheet.back(intervals);
    }

    /** Types a total on the numpad the total time opens, then Set. */
    private static void typeTotal(Activity intervals, int... keys) {
        intervals.findViewById(R.id.tvTotalTime).performClick();
        Sheet.settle();
        // The numpad is the latest dialog shown after the click on the total.
        android.app.Dialog numpad = ShadowDialog.getLatestDialog();
        for (int key : keys)
            numpad.findViewById(key).performClick();
        Sheet.press(DialogInterface.BUTTON_POSITIVE);
    }

    private static String total(Activity intervals) {
        return ((TextView) intervals.findViewById(R.id.tvTotalTime)).getText().toString();
    }

    /**
     * The stored interval runs 08:00 to 09:00 (1.00). It is edited to 08:00 to 10:00 (2.00), and
     * an added 11:00 to 11:30 makes 2.50. Deleting the first row leaves 0.50, typing a total gives
     * 1.50, and saving keeps only the 11:00 interval.
     */
    @Test
    public void editsAddsDeletesIntervalsTypesATotalAndSaves() throws Exception {
        Sheet.signIn();
        Entry entry = Sheet.entry(new Date(), 0, false);
        DatabaseHelper.getHelper().getIntervalsDAO().saveInterval(
                new EntryInterval(8 * 3600000L, 9 * 3600000L, true, entry));
        EntryIntervalsFragmentActivity intervals = open(1);
        ListView list = (ListView) intervals.findViewById(R.id.lvIntervals);
        assertEquals("1.00", total(intervals));

        list.performItemClick(list.getChildAt(0), 0, 0);
        times(intervals, 8, 10, 0);
        assertEquals("2.00", total(intervals));

        intervals.findViewById(R.id.btnInterval).performClick();
        times(intervals, 11, 11, 30);
        assertEquals("2.50", total(intervals));

        // Ticking the first row's box starts the action mode whose delete removes that row, the
        // 08:00 to 10:00 interval.
        list.getChildAt(0).findViewById(R.id.cbSelected).performClick();
        Sheet.settle();
        intervals.getWindow().getDecorView().findViewById(201).performClick(); // the action mode's delete
        assertEquals("0.50", total(intervals));

        typeTotal(intervals, R.id.btn_1, R.id.btn_colon, R.id.btn_5);
        assertEquals("1.50", total(intervals));

        shadowOf(intervals).clickMenuItem(R.id.ab_item_save);
        assertTrue(intervals.isFinishing());
        // 5400000 ms is the typed 1.5 h.
        Entry stored = Sheet.stored(entry);
        assertEquals(5400000, stored.getAmount());
        List<EntryInterval> kept = DatabaseHelper.getHelper().getIntervalsDAO().getIntervals(stored, true);
        assertEquals(1, kept.size());
        // Taking the start modulo one day's milliseconds leaves its time of day, 11 h.
        assertEquals(11 * 3600000L, kept.get(0).getStartStamp() % (24 * 3600000L));
    }

    /**
     * Sign-in sets a daily maximum of 8 h and a warning level of 7 h, and another entry of the
     * same day already holds 6 h.
     */
    @Test
    public void theDailyMaximumRefusesAndItsWarningLevelWarns() throws Exception {
        Sheet.signIn(",{\"t\":\"settings\",\"id\":\"daymax\",\"name\":\"8\"}"
                + ",{\"t\":\"settings\",\"id\":\"daymaxwarn\",\"name\":\"7\"}");
        Sheet.entry(new Date(), 6 * 3600000, false);
        Sheet.entry(new Date(), 0, false);
        EntryIntervalsFragmentActivity intervals = open(2);

        // 2.5 h over the 6 h of the day: past the maximum, refused.
        intervals.findViewById(R.id.btnInterval).performClick();
        times(intervals, 9, 11, 30);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0.00", total(intervals));
        Sheet.press(DialogInterface.BUTTON_POSITIVE);

        // 1 h reaches the warning level: kept, with a warning.
        typeTotal(intervals, R.id.btn_1);
        // 6 h plus 1 h is 7 h, equal to the warning level and under the 8 h maximum, so the total
        // takes the value and a dialog shows the warning.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1.00", total(intervals));
        Sheet.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // 3 h: past the maximum, refused.
        typeTotal(intervals, R.id.btn_3);
        // 6 h plus 3 h is 9 h, over the 8 h maximum, so a dialog shows and the total keeps the
        // earlier 1.00.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1.00", total(intervals));
    }

    /**
     * On the large layout the time panel and the interval button are found on the home screen
     * itself, and the times come from a dialog. The home menu's save stores 3600000 ms, the 1 h
     * from 09:00 to 10:00.
     */
    @Test
    @Config(qualifiers = "large")
    public void tabletAddsAnIntervalInADialogAndSavesFromTheHomeMenu() throws Exception {
        Sheet.signIn();
        Entry entry = Sheet.entry(new Date(), 0, false);
        HomeActivity home = Sheet.home();
        ListView list = Sheet.entries(home, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Sheet.settle();
        home.findViewById(R.id.llDetailPanelTime).performClick();
        Sheet.settle();

        home.findViewById(R.id.btnInterval).performClick();
        Sheet.settle();
        android.app.Dialog times = ShadowDialog.getLatestDialog();
        ((TimePicker) times.findViewById(R.id.tpStart)).setCurrentHour(9);
        ((TimePicker) times.findViewById(R.id.tpStart)).setCurrentMinute(0);
        ((TimePicker) times.findViewById(R.id.tpStop)).setCurrentHour(10);
        ((TimePicker) times.findViewById(R.id.tpStop)).setCurrentMinute(0);
        Sheet.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.00", total(home));

        shadowOf(home).clickMenuItem(R.id.ab_item_save);
        Sheet.settle();
        assertEquals(3600000, Sheet.stored(entry).getAmount());
    }
}
