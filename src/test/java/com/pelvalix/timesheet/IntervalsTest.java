package com.pelvalix.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.phone.activity.ChooseTimeFragmentActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.EntryIntervalsFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;

import org.holoeverywhere.widget.TimePicker;

/** Job 16: intervals and the total time of an entry, within the daily maximum. */
@RunWith(RobolectricTestRunner.class)
public class IntervalsTest extends Sheet {

    private static final String DAY_MAX_8 = ",{\"t\":\"settings\",\"id\":\"daymax\",\"name\":\"8\"}";

    /** Adds an interval through the time picker screen. */
    private static void addInterval(EntryIntervalsFragmentActivity intervals, int from, int to) {
        intervals.findViewById(R.id.btnInterval).performClick();
        ChooseTimeFragmentActivity times = Sheet.follow(intervals, ChooseTimeFragmentActivity.class);
        TimePicker start = (TimePicker) times.findViewById(R.id.tpStart);
        start.setCurrentHour(from);
        start.setCurrentMinute(0);
        TimePicker stop = (TimePicker) times.findViewById(R.id.tpStop);
        stop.setCurrentHour(to);
        stop.setCurrentMinute(30);
        times.findViewById(R.id.btnIntervalSet).performClick();
        assertTrue(times.isFinishing());
        Sheet.back(intervals);
    }

    private static String total(Activity intervals) {
        return ((TextView) intervals.findViewById(R.id.tvTotalTime)).getText().toString();
    }

    @Test
    public void addsAnIntervalTypesATotalAndSaves() throws Exception {
        Sheet.signIn(DAY_MAX_8);
        Entry entry = Sheet.entry(new Date(), 0, false);
        DetailEntryFragmentActivity detail = EditEntryTest.open(Sheet.home());
        detail.findViewById(R.id.llDetailPanelTime).performClick();
        EntryIntervalsFragmentActivity intervals = Sheet.follow(detail, EntryIntervalsFragmentActivity.class);

        addInterval(intervals, 9, 10);
        assertEquals("1.50", total(intervals));
        assertEquals(1, ((ListView) intervals.findViewById(R.id.lvIntervals)).getAdapter().getCount());

        intervals.findViewById(R.id.tvTotalTime).performClick();
        Sheet.settle();
        android.app.Dialog numpad = ShadowDialog.getLatestDialog();
        numpad.findViewById(R.id.btn_2).performClick();
        numpad.findViewById(R.id.btn_colon).performClick();
        numpad.findViewById(R.id.btn_5).performClick();
        Sheet.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2.50", total(intervals));

        shadowOf(intervals).clickMenuItem(R.id.ab_item_save);
        assertTrue(intervals.isFinishing());
        Sheet.back(detail);
        assertTrue(detail.isFinishing());
        Entry stored = DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId());
        assertEquals(9000000, stored.getAmount());
        List<EntryInterval> kept = DatabaseHelper.getHelper().getIntervalsDAO().getIntervals(stored, true);
        assertEquals(1, kept.size());
        assertEquals(5400000, kept.get(0).getStopStamp() - kept.get(0).getStartStamp());
    }

    @Test
    public void anIntervalOrTotalPastTheDailyMaximumWarnsAndIsRefused() throws Exception {
        Sheet.signIn(DAY_MAX_8);
        Sheet.entry(new Date(), 6 * 3600000, false);
        Sheet.entry(new Date(), 0, false);
        DetailEntryFragmentActivity detail = EditEntryTest.open(Sheet.home(), 2);
        detail.findViewById(R.id.llDetailPanelTime).performClick();
        EntryIntervalsFragmentActivity intervals = Sheet.follow(detail, EntryIntervalsFragmentActivity.class);

        addInterval(intervals, 9, 11); // 2.5 h over 6 h
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0.00", total(intervals));
        Sheet.press(DialogInterface.BUTTON_POSITIVE);

        intervals.findViewById(R.id.tvTotalTime).performClick();
        Sheet.settle();
        android.app.Dialog numpad = ShadowDialog.getLatestDialog();
        numpad.findViewById(R.id.btn_3).performClick();
        Sheet.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() != numpad && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0.00", total(intervals));
    }
}
