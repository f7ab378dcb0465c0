/*
 * Robolectric tests of a timer left running from the day before. An entry dated yesterday with an
 * open 09:00 interval raises a dialog, either at start-up or at the next time tick after a sync.
 * The positive button stops the timer at a chosen time, and the negative one moves the time after
 * midnight to a new entry for today. Both paths use throughToEditor, which walks home, entry,
 * intervals and time editor, pausing each screen before the next opens. back then resumes those
 * screens in reverse; the two share the detail and intervals fields, so back must follow
 * throughToEditor.
 */
package com.pelvalix.app.jobs;

import static com.pelvalix.Fixtures.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.pelvalix.Fixtures;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ChooseTimeFragmentActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.EntryIntervalsFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.timer.TimersController;
import com.pelvalix.view.BaseAlertDialog;

import org.holoeverywhere.widget.TimePicker;

@RunWith(RobolectricTestRunner.class)
public class OvernightTest {

    /** Worked yesterday, timer started at 09:00 and never stopped. */
    private static String yesterdayRunning() {
        return ",\"workdate\":\"" + Walk.day(-1) + "\",\"intervals\":\"090000\"";
    }

    /** At start-up: "forgot to stop" opens the locked interval editor and the chosen stop time closes the timer. */
    @Test
    public void timerLeftRunningIsStoppedAtTheChosenTime() throws Exception {
        // The entry is loaded before the home screen starts, so the dialog shows at start-up.
        Walk.entries(Walk.entry("E1", "C1", "M1", "Late work", yesterdayRunning()));
        ActivityController<HomeActivity> home = Walk.home();
        BaseAlertDialog dialog = (BaseAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Walk.idle();

        ActivityController<ChooseTimeFragmentActivity> time = throughToEditor(home);
        // The editor is locked: with the cancel button gone, a stop time must be set.
        assertEquals(View.GONE, time.get().findViewById(R.id.btnIntervalCancel).getVisibility());
        TimePicker stop = (TimePicker) time.get().findViewById(R.id.tpStop);
        stop.setCurrentHour(17);
        stop.setCurrentMinute(30);
        time.get().findViewById(R.id.btnIntervalSet).performClick();
        assertTrue(time.get().isFinishing());
        back();

        Entry entry = DatabaseHelper.getHelper().getEntryDAO().getDataById("E1");
        List<EntryInterval> intervals = DatabaseHelper.getHelper().getIntervalsDAO().getIntervals(entry, true);
        assertEquals(1, intervals.size());
        // Stamps count milliseconds from midnight, so 17:30 gives (17*3600 + 30*60) * 1000 =
        // 63,000,000.
        assertEquals((17 * 3600 + 30 * 60) * 1000L, intervals.get(0).getStopStamp());
        // No open entry from an earlier day is left once the timer is closed.
        assertNull(DatabaseHelper.getHelper().getEntryDAO().getOldOpenedEntryId());
    }

    /**
     * From the time tick: a timer a sync reports running since yesterday raises the dialog at
     * the next minute tick; "worked past midnight" moves the time after midnight to a new entry for today.
     */
    @Test
    public void timeTickOffersWorkPastMidnightAndSplitsTheEntry() throws Exception {
        ActivityController<HomeActivity> home = Walk.home();
        Walk.entries(Walk.entry("E2", "C1", "M1", "Night shift", yesterdayRunning()));
        TimersController.getInstance().onIntervalsInvalidated(); // as a sync does when intervals changed
        // The minute tick is what makes the app check the running timer that the sync loaded.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Walk.idle();
        BaseAlertDialog dialog = (BaseAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Walk.idle();

        ActivityController<ChooseTimeFragmentActivity> time = throughToEditor(home);
        // A sync lands while the editor is open, and its new client must be stored while the split
        // still works.
        Fixtures.validation("{\"validation\":[{\"t\":\"cl\",\"id\":\"C3\",\"name\":\"New client\"},"
                + "{\"t\":\"tr\",\"id\":\"Status\",\"list\":\"EN_US\",\"name\":\"State\"}]}"); // a sync meanwhile
        assertEquals("New client", DatabaseHelper.getHelper().getClientDAO().getDataById("C3").getName());
        TimePicker stop = (TimePicker) time.get().findViewById(R.id.tpStop);
        stop.setCurrentHour(1);
        stop.setCurrentMinute(15);
        time.get().findViewById(R.id.btnIntervalSet).performClick();
        back();

        // The original E2 and the new entry for today share this narrative.
        List<Entry> both = DatabaseHelper.getHelper().getEntryDAO().queryForEq("narrative", "Night shift");
        assertEquals(2, both.size());
        both.removeIf(e -> e.getId().equals("E2"));
        assertEquals(Walk.day(0), new SimpleDateFormat("yyyy-MM-dd'T'00:00:00").format(both.get(0).getWorkdate()));
        List<EntryInterval> after = DatabaseHelper.getHelper().getIntervalsDAO().getIntervals(both.get(0), true);
        assertEquals(1, after.size());
        assertEquals(0L, after.get(0).getStartStamp());
        // The new entry's interval runs from midnight, stamp 0, to 01:15, which is (1*3600 +
        // 15*60) * 1000 = 4,500,000.
        assertEquals((1 * 3600 + 15 * 60) * 1000L, after.get(0).getStopStamp());
        assertNull(DatabaseHelper.getHelper().getEntryDAO().getOldOpenedEntryId());
    }

    /**
     * Set by throughToEditor and resumed by back.
     */
    private ActivityController<DetailEntryFragmentActivity> detail;
    private ActivityController<EntryIntervalsFragmentActivity> intervals;

    /** From the home screen's jump to the entry, through its intervals, to the locked editor. */
    private ActivityController<ChooseTimeFragmentActivity> throughToEditor(ActivityController<HomeActivity> home) {
        // Each screen is paused before its successor is taken with next, mirroring a forward walk
        // through the app.
        home.pause();
        detail = next(home.get(), DetailEntryFragmentActivity.class);
        detail.pause();
        intervals = next(detail.get(), EntryIntervalsFragmentActivity.class);
        intervals.pause();
        return next(intervals.get(), ChooseTimeFragmentActivity.class);
    }

    /** Back from the editor: the intervals screen takes the result and closes, then the entry screen. */
    private void back() {
        // The intervals screen resumes first so it takes the editor's result, then the entry
        // screen resumes, and each must be finishing.
        intervals.resume();
        Walk.idle();
        assertTrue(intervals.get().isFinishing());
        detail.resume();
        Walk.idle();
        assertTrue(detail.get().isFinishing());
    }
}
